/*
 * Extends the sector-chain record store to record ids above 65535 by widening the id in each
 * sector header from two bytes to three, which gives 9-byte headers and 521-byte sectors. Ids up
 * to 65535 are passed to the base class unchanged. Both layouts use the same index and data files.
 * Reading follows the index entry to a first sector and walks the chain of next-sector links.
 * Writing rewrites the index entry, then lays chunks over the existing chain or at the end of the
 * data file.
 */
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Record store that handles record ids above 65535 with 521-byte sectors and a 9-byte sector header.
 */
public class LargeRecordStore extends RecordStore {
	public LargeRecordStore(final RandomAccessFile dataFile, final RandomAccessFile indexFile, final int storeId) {
		super(dataFile, indexFile, storeId);
	}

	@Override
	public synchronized byte[] read(final int recordId) {
		// The boundary matches the base header's two-byte id field, whose largest value is 65535.
		if (recordId <= 65535) {
			return super.read(recordId);
		}
		try {
			// Each index entry is 6 bytes, a 24-bit big-endian size followed by a 24-bit first
			// sector; record 70000 starts at offset 420000.
			this.seek(this.indexFile, recordId * 6);
			for (int off = 0; off < 6;) {
				final int len = this.indexFile.read(RecordStore.buffer, off, 6 - off);
				if (len == -1) {
					return null;
				}
				off += len;
			}
			int size = ((RecordStore.buffer[0] & 0xFF) << 16) + ((RecordStore.buffer[1] & 0xFF) << 8) + (RecordStore.buffer[2] & 0xFF);
			int sector = ((RecordStore.buffer[3] & 0xFF) << 16) + ((RecordStore.buffer[4] & 0xFF) << 8) + (RecordStore.buffer[5] & 0xFF);
			// Sector 0 is never allocated, so zero or a sector past the file's end means there is
			// no valid record.
			if (sector <= 0 || sector > this.dataFile.length() / 521L) {
				return null;
			}
			final byte[] recordData = new byte[size];
			int offset = 0;
			// Each pass consumes one sector of up to 512 payload bytes; a 1300-byte record spans
			// chunks 0, 1 and 2 holding 512, 512 and 276 bytes.
			for (int chunk = 0; offset < size; ++chunk) {
				// A zero link before all bytes are read means the chain ended early.
				if (sector == 0) {
					return null;
				}
				this.seek(this.dataFile, sector * 521);
				int received = 0;
				int chunkSize = size - offset;
				if (chunkSize > 512) {
					chunkSize = 512;
				}
				while (received < chunkSize + 9) {
					final int count = this.dataFile.read(RecordStore.buffer, received, chunkSize + 9 - received);
					if (count == -1) {
						return null;
					}
					received += count;
				}
				// Header layout is bytes 0-2 record id, 3-4 chunk number, 5-7 next sector and 8
				// store id; all three checks must pass or the sector belongs to another record.
				final int headerRecordId = ((RecordStore.buffer[0] & 0xFF) << 16) + ((RecordStore.buffer[1] & 0xFF) << 8) + (RecordStore.buffer[2] & 0xFF);
				final int headerChunk = ((RecordStore.buffer[3] & 0xFF) << 8) + (RecordStore.buffer[4] & 0xFF);
				final int nextSector = ((RecordStore.buffer[5] & 0xFF) << 16) + ((RecordStore.buffer[6] & 0xFF) << 8) + (RecordStore.buffer[7] & 0xFF);
				final int headerStoreId = RecordStore.buffer[8] & 0xFF;
				if (headerRecordId != recordId || headerChunk != chunk || headerStoreId != this.storeId) {
					return null;
				}
				if (nextSector < 0 || nextSector > this.dataFile.length() / 521L) {
					return null;
				}
				for (int i = 0; i < chunkSize; ++i) {
					recordData[offset++] = RecordStore.buffer[i + 9];
				}
				sector = nextSector;
			}
			return recordData;
		} catch (final Exception e) {
			e.printStackTrace();
			return super.read(recordId);
		}
	}

	@Override
	protected synchronized boolean writeRecord(boolean exists, final int recordId, final int size, final byte[] data) {
		final boolean loggedIn = Flags.loggedIn;
		// Ids that fit in two bytes keep the base layout.
		if (recordId <= 65535) {
			return super.writeRecord(exists, recordId, size, data);
		}
		try {
			int sector;
			// When overwriting, the existing index entry supplies the first sector so the old
			// chain can be reused.
			if (exists) {
				this.seek(this.indexFile, recordId * 6);
				int offset = 0;
				while (offset < 6) {
					final int count = this.indexFile.read(RecordStore.buffer, offset, 6 - offset);
					if (count == -1) {
						return false;
					}
					offset += count;
				}
				sector = ((RecordStore.buffer[3] & 0xFF) << 16) + ((RecordStore.buffer[4] & 0xFF) << 8) + (RecordStore.buffer[5] & 0xFF);
				if (sector <= 0 || sector > this.dataFile.length() / 521L) {
					return false;
				}
			} else {
				// Ceiling division gives the first sector at or beyond end of file: a 1042-byte
				// file gives 2, a 1043-byte file gives 3. Sector 0 is skipped so that 0 can mark
				// the end of a chain.
				sector = (int) ((this.dataFile.length() + 520L) / 521L);
				if (sector == 0) {
					++sector;
				}
			}
			RecordStore.buffer[0] = (byte) (size >> 16);
			RecordStore.buffer[1] = (byte) (size >> 8);
			RecordStore.buffer[2] = (byte) size;
			RecordStore.buffer[3] = (byte) (sector >> 16);
			RecordStore.buffer[4] = (byte) (sector >> 8);
			RecordStore.buffer[5] = (byte) sector;
			this.seek(this.indexFile, recordId * 6);
			this.indexFile.write(RecordStore.buffer, 0, 6);
			int offset = 0;
			int chunk = 0;
			// with the flag set, one chunk is written before the size is checked
			boolean writeFirst = loggedIn;
			while (writeFirst || offset < size) {
				writeFirst = false;
				int next = 0;
				// While walking the old chain, the current header yields the sector to reuse next;
				// a header cut off by end of file leaves next at 0.
				if (exists) {
					this.seek(this.dataFile, sector * 521);
					int received = 0;
					while (received < 9) {
						final int count = this.dataFile.read(RecordStore.buffer, received, 9 - received);
						if (count == -1) {
							break;
						}
						received += count;
					}
					if (received == 9) {
						final int headerRecordId = ((RecordStore.buffer[0] & 0xFF) << 16) + ((RecordStore.buffer[1] & 0xFF) << 8) + (RecordStore.buffer[2] & 0xFF);
						final int headerChunk = ((RecordStore.buffer[3] & 0xFF) << 8) + (RecordStore.buffer[4] & 0xFF);
						next = ((RecordStore.buffer[5] & 0xFF) << 16) + ((RecordStore.buffer[6] & 0xFF) << 8) + (RecordStore.buffer[7] & 0xFF);
						final int headerStoreId = RecordStore.buffer[8] & 0xFF;
						if (headerRecordId != recordId || headerChunk != chunk || headerStoreId != this.storeId) {
							return false;
						}
						if (next < 0 || next > this.dataFile.length() / 521L) {
							return false;
						}
					}
				}
				// With no link to reuse, the rest of the record is appended, starting at the first
				// sector beyond end of file.
				if (next == 0) {
					exists = false;
					next = (int) ((this.dataFile.length() + 520L) / 521L);
					if (next == 0) {
						++next;
					}
					// The current sector may itself be the unwritten end of file, so next must lie
					// past it; on an empty file the first chunk goes to sector 1 and next becomes
					// 2.
					if (next == sector) {
						++next;
					}
				}
				// A remainder of 512 bytes or less fits in this sector, so its link is 0, which
				// ends the chain for read.
				if (size - offset <= 512) {
					next = 0;
				}
				RecordStore.buffer[0] = (byte) (recordId >> 16);
				RecordStore.buffer[1] = (byte) (recordId >> 8);
				RecordStore.buffer[2] = (byte) recordId;
				RecordStore.buffer[3] = (byte) (chunk >> 8);
				RecordStore.buffer[4] = (byte) chunk;
				RecordStore.buffer[5] = (byte) (next >> 16);
				RecordStore.buffer[6] = (byte) (next >> 8);
				RecordStore.buffer[7] = (byte) next;
				RecordStore.buffer[8] = (byte) this.storeId;
				this.seek(this.dataFile, sector * 521);
				this.dataFile.write(RecordStore.buffer, 0, 9);
				int chunkSize = size - offset;
				if (chunkSize > 512) {
					chunkSize = 512;
				}
				this.dataFile.write(data, offset, chunkSize);
				offset += chunkSize;
				sector = next;
				++chunk;
			}
			return true;
		} catch (final IOException i) {
			return false;
		}
	}
}
