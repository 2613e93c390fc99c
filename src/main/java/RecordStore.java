/*
 * Stores variable-length records as chains of fixed-size sectors in a data file, found through one
 * 6-byte entry per record id in an index file. read looks up the entry, then follows each sector's
 * next-sector link, checking the header's id, chunk number and store id before copying the
 * payload. write first tries to overwrite the record's existing chain in place. If that fails, it
 * rewrites the record by appending new sectors at the end of the data file. Headers pass through
 * one static buffer, positioning goes through seek, and read and write are synchronized per
 * instance.
 */
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stores records in a data file made of 520-byte sectors (8-byte header plus up to 512 bytes of payload),
 * indexed by a file of 6-byte entries holding the record size and its first sector.
 */
public class RecordStore {
	/**
	 * Written into every sector header and checked on read, so a sector tagged with another
	 * store's id is rejected; only its low 8 bits are stored.
	 */
	protected final int storeId;
	protected final RandomAccessFile dataFile;
	protected final RandomAccessFile indexFile;
	/**
	 * A single scratch array for all instances, since it is static, sized 521 to hold the
	 * subclass's 9-byte header plus 512 payload bytes.
	 */
	protected static final byte buffer[] = new byte[521];

	public RecordStore(RandomAccessFile dataFile, RandomAccessFile indexFile, int storeId) {
		this.storeId = storeId;
		this.dataFile = dataFile;
		this.indexFile = indexFile;
	}

	public synchronized byte[] read(final int recordId) {
		try {
			this.seek(this.indexFile, recordId * 6);
			for (int off = 0; off < 6;) {
				final int len = this.indexFile.read(RecordStore.buffer, off, 6 - off);
				if (len == -1) {
					return null;
				}
				off += len;
			}
			// Size and first sector are 24-bit big-endian values, so a record holds at most
			// 16777215 bytes.
			int size = ((RecordStore.buffer[0] & 0xFF) << 16) + ((RecordStore.buffer[1] & 0xFF) << 8) + (RecordStore.buffer[2] & 0xFF);
			int sector = ((RecordStore.buffer[3] & 0xFF) << 16) + ((RecordStore.buffer[4] & 0xFF) << 8) + (RecordStore.buffer[5] & 0xFF);
			if (sector <= 0 || sector > this.dataFile.length() / 520L) {
				return null;
			}
			final byte[] recordData = new byte[size];
			int offset = 0;
			for (int chunk = 0; offset < size; chunk++) {
				if (sector == 0) {
					return null;
				}
				// Sector n starts at byte n*520, so sector 3 starts at 1560.
				this.seek(this.dataFile, sector * 520);
				int received = 0;
				int chunkSize = size - offset;
				if (chunkSize > 512) {
					chunkSize = 512;
				}
				// RandomAccessFile.read may return fewer bytes than requested, so reading repeats
				// until the header and this chunk's payload are all buffered.
				while (received < chunkSize + 8) {
					final int count = this.dataFile.read(RecordStore.buffer, received, chunkSize + 8 - received);
					if (count == -1) {
						return null;
					}
					received += count;
				}
				// The two-byte record id limits this layout to ids 0-65535. Bytes 2-3 hold the
				// chunk number, 4-6 the next sector and 7 the store id.
				final int headerRecordId = ((RecordStore.buffer[0] & 0xFF) << 8) + (RecordStore.buffer[1] & 0xFF);
				final int headerChunk = ((RecordStore.buffer[2] & 0xFF) << 8) + (RecordStore.buffer[3] & 0xFF);
				final int nextSector = ((RecordStore.buffer[4] & 0xFF) << 16) + ((RecordStore.buffer[5] & 0xFF) << 8) + (RecordStore.buffer[6] & 0xFF);
				final int headerStoreId = RecordStore.buffer[7] & 0xFF;
				if (headerRecordId != recordId || headerChunk != chunk || headerStoreId != this.storeId) {
					return null;
				}
				if (nextSector < 0 || nextSector > this.dataFile.length() / 520L) {
					return null;
				}
				for (int i = 0; i < chunkSize; i++) {
					recordData[offset++] = RecordStore.buffer[i + 8];
				}
				sector = nextSector;
			}
			return recordData;
		} catch (final IOException ex) {
			return null;
		}
	}

	/**
	 * Each 6-byte index entry is one record slot, so a 600-byte index gives 100. -1 signals no
	 * index file or a failed length query.
	 */
	public long count() {
		try {
			return this.indexFile == null ? -1 : this.indexFile.length() / 6L;
		} catch (final Exception e) {
			e.printStackTrace();
			return -1L;
		}
	}

	/**
	 * The first pass reuses the existing chain. If any index entry, sector bound or header check
	 * fails, the second pass ignores the old chain and appends every sector at the end of the data
	 * file. Returns true if either pass completes.
	 */
	public synchronized boolean write(final int size, final byte[] data, final int recordId) {
		boolean written = this.writeRecord(true, recordId, size, data);
		if (!written) {
			written = this.writeRecord(false, recordId, size, data);
		}
		return written;
	}

	protected synchronized boolean writeRecord(boolean exists, final int recordId, final int size, final byte[] data) {
		final boolean loggedIn = Flags.loggedIn;
		try {
			int sector;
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
				if (sector <= 0 || sector > this.dataFile.length() / 520L) {
					return false;
				}
			} else {
				sector = (int) ((this.dataFile.length() + 519L) / 520L);
				if (sector == 0) {
					++sector;
				}
			}
			// The index entry, a 24-bit size and 24-bit first sector, is written before any data
			// sector.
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
				// On the reuse path the old header tells where the next chunk goes; a short read
				// past end of file leaves next at 0 and switches to appending.
				if (exists) {
					this.seek(this.dataFile, sector * 520);
					int received = 0;
					while (received < 8) {
						final int count = this.dataFile.read(RecordStore.buffer, received, 8 - received);
						if (count == -1) {
							break;
						}
						received += count;
					}
					if (received == 8) {
						final int headerRecordId = ((RecordStore.buffer[0] & 0xFF) << 8) + (RecordStore.buffer[1] & 0xFF);
						final int headerChunk = ((RecordStore.buffer[2] & 0xFF) << 8) + (RecordStore.buffer[3] & 0xFF);
						next = ((RecordStore.buffer[4] & 0xFF) << 16) + ((RecordStore.buffer[5] & 0xFF) << 8) + (RecordStore.buffer[6] & 0xFF);
						final int headerStoreId = RecordStore.buffer[7] & 0xFF;
						if (headerRecordId != recordId || headerChunk != chunk || headerStoreId != this.storeId) {
							return false;
						}
						if (next < 0 || next > this.dataFile.length() / 520L) {
							return false;
						}
					}
				}
				// With nothing to reuse, this and later chunks append, starting at the first
				// sector beyond end of file.
				if (next == 0) {
					exists = false;
					next = (int) ((this.dataFile.length() + 519L) / 520L);
					if (next == 0) {
						++next;
					}
					// On an empty file the first chunk goes to sector 1, and the computed next
					// sector, also 1, is bumped to 2.
					if (next == sector) {
						++next;
					}
				}
				// A remainder of 512 bytes or less fits in this sector, so its link is 0 and the
				// chain ends here.
				if (size - offset <= 512) {
					next = 0;
				}
				RecordStore.buffer[0] = (byte) (recordId >> 8);
				RecordStore.buffer[1] = (byte) recordId;
				RecordStore.buffer[2] = (byte) (chunk >> 8);
				RecordStore.buffer[3] = (byte) chunk;
				RecordStore.buffer[4] = (byte) (next >> 16);
				RecordStore.buffer[5] = (byte) (next >> 8);
				RecordStore.buffer[6] = (byte) next;
				RecordStore.buffer[7] = (byte) this.storeId;
				this.seek(this.dataFile, sector * 520);
				this.dataFile.write(RecordStore.buffer, 0, 8);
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

	/**
	 * The subclass also positions both files through this synchronized method.
	 */
	protected synchronized void seek(final RandomAccessFile file, final int position) throws IOException {
		file.seek(position);
	}
}
