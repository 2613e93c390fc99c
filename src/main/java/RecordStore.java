import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stores records in a data file made of 520-byte sectors (8-byte header plus up to 512 bytes of payload),
 * indexed by a file of 6-byte entries holding the record size and its first sector.
 */
public class RecordStore {
	protected final int storeId;
	protected final RandomAccessFile dataFile;
	protected final RandomAccessFile indexFile;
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
				this.seek(this.dataFile, sector * 520);
				int chunkSize = 0;
				int chunkSize2 = size - offset;
				if (chunkSize2 > 512) {
					chunkSize2 = 512;
				}
				while (chunkSize < chunkSize2 + 8) {
					final int count2 = this.dataFile.read(RecordStore.buffer, chunkSize, chunkSize2 + 8 - chunkSize);
					if (count2 == -1) {
						return null;
					}
					chunkSize += count2;
				}
				final int store = ((RecordStore.buffer[0] & 0xFF) << 8) + (RecordStore.buffer[1] & 0xFF);
				final int next = ((RecordStore.buffer[2] & 0xFF) << 8) + (RecordStore.buffer[3] & 0xFF);
				final int type = ((RecordStore.buffer[4] & 0xFF) << 16) + ((RecordStore.buffer[5] & 0xFF) << 8) + (RecordStore.buffer[6] & 0xFF);
				final int id = RecordStore.buffer[7] & 0xFF;
				if (store != recordId || next != chunk || id != this.storeId) {
					return null;
				}
				if (type < 0 || type > this.dataFile.length() / 520L) {
					return null;
				}
				for (int i = 0; i < chunkSize2; i++) {
					recordData[offset++] = RecordStore.buffer[i + 8];
				}
				sector = type;
			}
			return recordData;
		} catch (final IOException ex) {
			return null;
		}
	}

	public long count() {
		try {
			return this.indexFile == null ? -1 : this.indexFile.length() / 6L;
		} catch (final Exception e) {
			e.printStackTrace();
			return -1L;
		}
	}

	public synchronized boolean write(final int size, final byte[] data, final int recordId) {
		boolean empty = this.writeRecord(true, recordId, size, data);
		if (!empty) {
			empty = this.writeRecord(false, recordId, size, data);
		}
		return empty;
	}

	protected synchronized boolean writeRecord(boolean exists, final int recordId, final int size, final byte[] data) {
		final boolean loggedIn = Flags.loggedIn;
		try {
			int previous;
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
				previous = ((RecordStore.buffer[3] & 0xFF) << 16) + ((RecordStore.buffer[4] & 0xFF) << 8) + (RecordStore.buffer[5] & 0xFF);
				if (previous <= 0 || previous > this.dataFile.length() / 520L) {
					return false;
				}
			} else {
				previous = (int) ((this.dataFile.length() + 519L) / 520L);
				if (previous == 0) {
					++previous;
				}
			}
			RecordStore.buffer[0] = (byte) (size >> 16);
			RecordStore.buffer[1] = (byte) (size >> 8);
			RecordStore.buffer[2] = (byte) size;
			RecordStore.buffer[3] = (byte) (previous >> 16);
			RecordStore.buffer[4] = (byte) (previous >> 8);
			RecordStore.buffer[5] = (byte) previous;
			this.seek(this.indexFile, recordId * 6);
			this.indexFile.write(RecordStore.buffer, 0, 6);
			int offset = 0;
			int chunk = 0;
			// with the flag set, one chunk is written before the size is checked
			boolean writeFirst = loggedIn;
			while (writeFirst || offset < size) {
				writeFirst = false;
				int next = 0;
				if (exists) {
					this.seek(this.dataFile, previous * 520);
					int count2 = 0;
					while (count2 < 8) {
						final int count3 = this.dataFile.read(RecordStore.buffer, count2, 8 - count2);
						if (count3 == -1) {
							break;
						}
						count2 += count3;
					}
					if (count2 == 8) {
						final int store = ((RecordStore.buffer[0] & 0xFF) << 8) + (RecordStore.buffer[1] & 0xFF);
						final int chunk2 = ((RecordStore.buffer[2] & 0xFF) << 8) + (RecordStore.buffer[3] & 0xFF);
						next = ((RecordStore.buffer[4] & 0xFF) << 16) + ((RecordStore.buffer[5] & 0xFF) << 8) + (RecordStore.buffer[6] & 0xFF);
						final int id = RecordStore.buffer[7] & 0xFF;
						if (store != recordId || chunk2 != chunk || id != this.storeId) {
							return false;
						}
						if (next < 0 || next > this.dataFile.length() / 520L) {
							return false;
						}
					}
				}
				if (next == 0) {
					exists = false;
					next = (int) ((this.dataFile.length() + 519L) / 520L);
					if (next == 0) {
						++next;
					}
					if (next == previous) {
						++next;
					}
				}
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
				this.seek(this.dataFile, previous * 520);
				this.dataFile.write(RecordStore.buffer, 0, 8);
				int chunkSize = size - offset;
				if (chunkSize > 512) {
					chunkSize = 512;
				}
				this.dataFile.write(data, offset, chunkSize);
				offset += chunkSize;
				previous = next;
				++chunk;
			}
			return true;
		} catch (final IOException i) {
			return false;
		}
	}

	protected synchronized void seek(final RandomAccessFile file, final int position) throws IOException {
		file.seek(position);
	}
}
