/*
 * Provides a growable-by-position byte cursor over one array for writing and reading big-endian,
 * little-endian and byte-transformed integers, text lines, variable-length smart values and bit
 * fields. Every reader and writer advances the shared position field, so the order of calls must
 * match the byte layout exactly on both sides. Bit reads sit between startBitAccess and
 * endBitAccess, which convert position to bitPosition and back. Buffers come from a static
 * synchronized pool or a fresh 250000-byte array, and encryptRsa rewrites the written bytes in
 * place as a length-prefixed modPow result.
 */
import java.math.BigInteger;

public final class ByteBuffer2 extends Settings2 {
   private static final String[] strings = new String[]{
      decode(""),
      decode(""),
      decode(""),
      decode("")
   };
   public byte[] data;
   /**
    * Index of the next byte to read or write; it is never bounds-checked here, so overruns surface
    * as ArrayIndexOutOfBoundsException.
    */
   public int position;
   /**
    * Bit offset from the start of data, meaningful only between startBitAccess and endBitAccess.
    */
   public int bitPosition;
   /**
    * Entry n has the n low bits set, so entry 5 is 31 and entry 32 (-1) keeps all bits.
    */
   private static final int[] bitMasks = new int[]{
      0,
      1,
      3,
      7,
      15,
      31,
      63,
      127,
      255,
      511,
      1023,
      2047,
      4095,
      8191,
      16383,
      32767,
      65535,
      131071,
      262143,
      524287,
      1048575,
      2097151,
      4194303,
      8388607,
      16777215,
      33554431,
      67108863,
      134217727,
      268435455,
      536870911,
      1073741823,
      2147483647,
      -1
   };
   /**
    * Must be assigned before writeByteOffset is called, since that method draws one value from it
    * per byte.
    */
   public RandomGenerator isaacCipher;
   /**
    * Count of buffers in pool, read and changed only while holding the pool lock so it stays in
    * step with pops.
    */
   private static int poolSize;
   private static final ObjectPool pool = new ObjectPool();

   // Strings are stored XOR-masked with a five-byte repeating key.
   private static String decode(String value) {
      char[] chars = value.toCharArray();

      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 113;
               break;
            case 1:
               key = 80;
               break;
            case 2:
               key = 27;
               break;
            case 3:
               key = 37;
               break;
            default:
               key = 92;
               break;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      // XOR with the same key is its own inverse, and interning makes equal results share one
      // instance.
      return new String(chars).intern();
   }

   public static ByteBuffer2 acquire() {
      ByteBuffer2 buffer;
      // Checking poolSize and popping happen under one lock so two threads cannot take the same
      // buffer.
      synchronized(pool) {
         buffer = null;
         if(poolSize > 0) {
            --poolSize;
            buffer = (ByteBuffer2)pool.pop();
         }
      }

      if(buffer != null) {
         // A reused buffer keeps its old bytes and bitPosition; only the cursor is rewound.
         buffer.position = 0;
         return buffer;
      } else {
         buffer = new ByteBuffer2();
         buffer.position = 0;
         buffer.data = new byte[250000];
         return buffer;
      }
   }

   private ByteBuffer2() {
   }

   public int readSignedShortWrap() {
      this.position += 2;
      int value = ((this.data[this.position - 2] & 255) << 8)
         + (this.data[this.position - 1] & 255);
      return value > 60000 ? value - 65535 : value;
   }

   public ByteBuffer2(byte[] data) {
      this.data = data;
      this.position = 0;
   }

   public void writeByte(int value) {
      this.data[this.position++] = (byte)value;
   }

   public void writeByteOffset(int value) {
      // Adds the cipher's next value to the byte, so the reader must subtract values from a cipher
      // at the same state in the same order.
      this.data[this.position++] = (byte)(value + this.isaacCipher.nextValue());
   }

   public void writeByteCopy(int value) {
      this.data[this.position++] = (byte)value;
   }

   public String readCString() {
      int startPos = this.position;

      while(this.data[this.position++] != 0) {
         ;
      }

      // The terminating zero is consumed but excluded; bytes are decoded with the platform default
      // charset.
      return new String(this.data, startPos, this.position - startPos - 1);
   }

   public int readBigSmart() {
      int value;
      int total;

      // Each smart equal to 32767 adds 32767 and reads another, so smarts 32767 then 5 give 32772.
      for(total = 0; (value = this.readSmartUnsigned()) == 32767; total += 32767) {
         ;
      }

      return total + value;
   }

   public void writeShort(int value) {
      this.data[this.position++] = (byte)(value >> 8);
      this.data[this.position++] = (byte)value;
   }

   /**
    * Low byte first: 0x1234 is written as 0x34 then 0x12.
    */
   public void writeShortLE(int value) {
      this.data[this.position++] = (byte)value;
      this.data[this.position++] = (byte)(value >> 8);
   }

   public void writeMedium(int value) {
      this.data[this.position++] = (byte)(value >> 16);
      this.data[this.position++] = (byte)(value >> 8);
      this.data[this.position++] = (byte)value;
   }

   public void writeInt(int value) {
      this.data[this.position++] = (byte)(value >> 24);
      this.data[this.position++] = (byte)(value >> 16);
      this.data[this.position++] = (byte)(value >> 8);
      this.data[this.position++] = (byte)value;
   }

   public void writeIntLE(int value) {
      this.data[this.position++] = (byte)value;
      this.data[this.position++] = (byte)(value >> 8);
      this.data[this.position++] = (byte)(value >> 16);
      this.data[this.position++] = (byte)(value >> 24);
   }

   public void writeLong(long value) {
      try {
         this.data[this.position++] = (byte)(value >> 56);
         this.data[this.position++] = (byte)(value >> 48);
         this.data[this.position++] = (byte)(value >> 40);
         this.data[this.position++] = (byte)(value >> 32);
         this.data[this.position++] = (byte)(value >> 24);
         this.data[this.position++] = (byte)(value >> 16);
         this.data[this.position++] = (byte)(value >> 8);
         this.data[this.position++] = (byte)value;
      } catch (RuntimeException e) {
         Logger.reportError(
            new StringBuilder(strings[0]).append(value).append(strings[1]).append(e.toString())
               .toString()
         );
         throw new RuntimeException();
      }
   }

   public void writeJstr(String value) {
      System.arraycopy(value.getBytes(), 0, this.data, this.position, value.length());
      this.position += value.length();
      // A byte 10 ends the text, the same terminator readLine and readLineBytes stop at.
      this.data[this.position++] = 10;
   }

   public void writeBytesRange(byte[] src, int length, int offset) {
      for(int index = offset; index < offset + length; ++index) {
         this.data[this.position++] = src[index];
      }
   }

   public void putByteAt(int value) {
      // Backfills a length placeholder: after a placeholder at 10 and 5 payload bytes, position is
      // 16 and 16 - 5 - 1 writes 5 at index 10.
      this.data[this.position - value - 1] = (byte)value;
   }

   public int readUnsignedByte() {
      return this.data[this.position++] & 255;
   }

   public byte readByte() {
      return this.data[this.position++];
   }

   public int readUnsignedShort() {
      this.position += 2;
      return ((this.data[this.position - 2] & 255) << 8)
         + (this.data[this.position - 1] & 255);
   }

   public int readShort() {
      this.position += 2;
      int value = ((this.data[this.position - 2] & 255) << 8)
         + (this.data[this.position - 1] & 255);
      // Reinterprets as two's complement, so 0xFFFF reads as -1 and 0x8000 as -32768.
      return value > 32767 ? value - 65536 : value;
   }

   public int readMedium() {
      this.position += 3;
      return ((this.data[this.position - 3] & 255) << 16)
         + ((this.data[this.position - 2] & 255) << 8)
         + (this.data[this.position - 1] & 255);
   }

   public int readInt() {
      this.position += 4;
      return ((this.data[this.position - 4] & 255) << 24)
         + ((this.data[this.position - 3] & 255) << 16)
         + ((this.data[this.position - 2] & 255) << 8)
         + (this.data[this.position - 1] & 255);
   }

   public long readLong() {
      // Masking stops sign extension; without it a negative low int would set all 32 high bits of
      // the result.
      long high = this.readInt() & 4294967295L;
      long low = this.readInt() & 4294967295L;
      return low + (high << 32);
   }

   public String readLine() {
      int startPos = this.position;

      try {
         while(this.data[this.position++] != 10) {
            ;
         }

         return new String(this.data, startPos, this.position - startPos - 1);
      } catch (RuntimeException e) {
         // The catch only rethrows, so a buffer with no byte 10 still ends in an index exception.
         throw e;
      }
   }

   public byte[] readLineBytes() {
      int startPos = this.position;

      while(this.data[this.position++] != 10) {
         ;
      }

      // Length excludes the terminator, which has already been consumed.
      byte[] bytes = new byte[this.position - startPos - 1];
      System.arraycopy(this.data, startPos, bytes, 0, this.position - 1 - startPos);
      return bytes;
   }

   public void readBytesRange(int length, int offset, byte[] dest) {
      for(int index = offset; index < offset + length; ++index) {
         dest[index] = this.data[this.position++];
      }
   }

   public void startBitAccess() {
      // Bit access starts at the current byte boundary.
      this.bitPosition = this.position * 8;
   }

   public int readBits(int count) {
      boolean flag = Settings2.controlFlag;
      // The byte holding the next bit and how many of its bits remain unread.
      int byteIndex = this.bitPosition >> 3;
      int bitsLeft = 8 - (this.bitPosition & 7);
      int value = 0;
      this.bitPosition += count;
      boolean check = !flag;

      while(true) {
         // Bits come most significant first; with controlFlag clear, a field that fits in the
         // current byte is shifted down and masked in one step.
         if (check && count <= bitsLeft) {
            if (count == bitsLeft) {
               value += this.data[byteIndex] & bitMasks[bitsLeft];
               if (!flag) {
                  return value;
               }
            }

            value += this.data[byteIndex] >> bitsLeft - count & bitMasks[count];
            return value;
         }

         // Otherwise the rest of the current byte forms the high part; e.g. 10 bits at bit 3 take
         // 5 bits here, shifted left 5, then the top 5 bits of the next byte.
         value += (this.data[byteIndex++] & bitMasks[bitsLeft]) << count - bitsLeft;
         count -= bitsLeft;
         bitsLeft = 8;
         check = true;
      }
   }

   public void endBitAccess() {
      // Rounds up to a whole byte, so bitPosition 83 gives position 11 and partly used bytes are
      // skipped.
      this.position = (this.bitPosition + 7) / 8;
   }

   public int readSmartSigned() {
      // The top bit of the first byte picks the width without consuming it.
      int peek = this.data[this.position] & 255;

      try {
         if (peek < 128) {
            // One-byte form covers -64..63.
            return this.readUnsignedByte() - 64;
         }
      } catch (RuntimeException e) {
         throw e;
      }

      // Two-byte form starts at 0x8000, so subtracting 49152 maps it to -16384..16383.
      return this.readUnsignedShort() - 49152;
   }

   public int readSmartUnsigned() {
      int peek = this.data[this.position] & 255;

      try {
         if (peek < 128) {
            return this.readUnsignedByte();
         }
      } catch (RuntimeException e) {
         throw e;
      }

      // Two-byte form gives 0..32767, while one byte gives 0..127.
      return this.readUnsignedShort() - 32768;
   }

   public void encryptRsa() {
      int length = this.position;
      this.position = 0;
      byte[] raw = new byte[length];
      // Copies every byte written so far, from 0 to the old position, before the buffer is
      // overwritten.
      this.readBytesRange(length, 0, raw);
      // BigInteger(raw) reads the bytes as signed two's complement, and exponent and modulus come
      // from the class's string table.
      byte[] encoded = new BigInteger(raw).modPow(new BigInteger(strings[2]), new BigInteger(strings[3])).toByteArray();
      this.position = 0;
      // The result length goes out as one byte, followed by the result bytes starting at index 0.
      this.writeByteCopy(encoded.length);
      this.writeBytesRange(encoded, encoded.length, 0);
   }

   public void writeNegByte(int value) {
      this.data[this.position++] = (byte)(-value);
   }

   public void writeComplementByte(int value) {
      this.data[this.position++] = (byte)(128 - value);
   }

   public int readUnsignedByteSub() {
      // Undoes a +128 shift: stored 0x85 reads as 5.
      return this.data[this.position++] - 128 & 255;
   }

   public int readUnsignedByteNeg() {
      // Inverse of writeNegByte: a stored -7 reads back as 7.
      return -this.data[this.position++] & 255;
   }

   public int readUnsignedByteComplement() {
      // Inverse of writeComplementByte, since 128 - (128 - v) is v modulo 256.
      return 128 - this.data[this.position++] & 255;
   }

   public byte readByteNeg() {
      return (byte)(-this.data[this.position++]);
   }

   public byte readByteComplement() {
      return (byte)(128 - this.data[this.position++]);
   }

   public void writeShortLEAlt(int value) {
      this.data[this.position++] = (byte)value;
      this.data[this.position++] = (byte)(value >> 8);
   }

   public void writeShortAdd(int value) {
      this.data[this.position++] = (byte)(value >> 8);
      // High byte plain, low byte shifted by 128; readUnsignedShortSub undoes this order.
      this.data[this.position++] = (byte)(value + 128);
   }

   public void writeShortLEAdd(int value) {
      // Low byte shifted by 128 first, then high byte, matching readUnsignedShortLESub.
      this.data[this.position++] = (byte)(value + 128);
      this.data[this.position++] = (byte)(value >> 8);
   }

   public int readUnsignedShortLE() {
      this.position += 2;
      return ((this.data[this.position - 1] & 255) << 8)
         + (this.data[this.position - 2] & 255);
   }

   public int readUnsignedShortSub() {
      this.position += 2;
      return ((this.data[this.position - 2] & 255) << 8)
         + (this.data[this.position - 1] - 128 & 255);
   }

   public int readUnsignedShortLESub() {
      this.position += 2;
      return ((this.data[this.position - 1] & 255) << 8)
         + (this.data[this.position - 2] - 128 & 255);
   }

   public int readShortLE() {
      this.position += 2;
      int value = ((this.data[this.position - 1] & 255) << 8)
         + (this.data[this.position - 2] & 255);
      if (value > 32767) {
         value -= 65536;
      }

      return value;
   }

   public int readShortLESub() {
      this.position += 2;
      int value = ((this.data[this.position - 1] & 255) << 8)
         + (this.data[this.position - 2] - 128 & 255);
      if (value > 32767) {
         value -= 65536;
      }

      return value;
   }

   public int readIntMixedA() {
      this.position += 4;
      // Stream bytes b0 b1 b2 b3 form b2 b3 b0 b1 from most to least significant.
      return ((this.data[this.position - 2] & 255) << 24)
         + ((this.data[this.position - 1] & 255) << 16)
         + ((this.data[this.position - 4] & 255) << 8)
         + (this.data[this.position - 3] & 255);
   }

   public int readIntMixedB() {
      this.position += 4;
      // Stream bytes b0 b1 b2 b3 form b1 b0 b3 b2 from most to least significant.
      return ((this.data[this.position - 3] & 255) << 24)
         + ((this.data[this.position - 4] & 255) << 16)
         + ((this.data[this.position - 1] & 255) << 8)
         + (this.data[this.position - 2] & 255);
   }

   public void writeBytesReversed(int offset, byte[] src, int length) {
      boolean flag = Settings2.controlFlag;
      int index = offset + length - 1;
      boolean check = !flag;

      while(true) {
         if (check && index < offset) {
            return;
         }

         // Each byte is written from the end of the range backwards, shifted by 128.
         this.data[this.position++] = (byte)(src[index] + 128);
         index--;
         check = true;
      }
   }

   public void readBytesReversed(int length, int offset, byte[] dest) {
      for(int index = offset + length - 1; index >= offset; --index) {
         // Fills dest from its last index down to offset, copying bytes without change.
         dest[index] = this.data[this.position++];
      }

   }

   /**
    * The parameter is not read; the result matches readMedium.
    */
   final int readMediumPacked(int unused) {
      this.position += 3;
      return ((this.data[this.position - 3] & 255) << 16)
         + ((this.data[this.position - 2] & 255) << 8)
         + (255 & this.data[this.position - 1]);
   }

   public int readIntBigEndian() {
      this.position += 4;
      return ((this.data[this.position - 4] & 255) << 24)
         + ((this.data[this.position - 3] & 255) << 16)
         + ((this.data[this.position - 2] & 255) << 8)
         + (this.data[this.position - 1] & 255);
   }

   public byte readSignedByteRaw() {
      return this.data[this.position++];
   }

   public int readShortSigned() {
      this.position += 2;
      // The short cast sign-extends, giving the same result as readShort.
      return (short)(
         ((this.data[this.position - 2] & 255) << 8)
            + (this.data[this.position - 1] & 255)
      );
   }
}
