/*
 * Exercises ByteBuffer2 by writing a sequence with paired write methods, rewinding position to 0
 * and reading it back in the same order. It also covers fixed byte layouts, bit access,
 * variable-length values, the cipher-keyed byte writer and BlockReader. Reads must follow the
 * writes in exactly the same order, because every call advances the one shared position.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ByteBufferTest {

    @Test
    void readsGiveBackWhatTheirWriteTwinsWrote() {
        ByteBuffer2 b = Archives.buffer();
        b.writeByte(200);
        b.writeByte(-5);
        // 65000 read unsigned, while -2 and -300 read back signed through two different readers of
        // the same two-byte form.
        b.writeShort(65000);
        b.writeShort(-2);
        b.writeShort(-300);
        b.writeShortLE(0x1234);
        b.writeShortLE(-3);
        b.writeMedium(0xabcdef);
        b.writeMedium(0x123456);
        // readInt and readIntBigEndian both read what writeInt wrote, so both use writeInt's byte
        // order.
        b.writeInt(-123456789);
        b.writeInt(987654321);
        b.writeLong(-1234567890123456789L);
        // The same string form is read once as a String and once as raw bytes.
        b.writeJstr("line one");
        b.writeJstr("line two");
        // Array, length 2, offset 1: the writer takes source bytes 8 and 7, and the reader puts
        // them back at positions 1 and 2, leaving positions 0 and 3 at 0.
        b.writeBytesRange(new byte[] {9, 8, 7, 6}, 2, 1);
        b.writeNegByte(77);
        b.writeNegByte(77);
        b.writeComplementByte(20);
        b.writeComplementByte(20);
        // Writing 158 and reading 30 with readUnsignedByteSub shows that the reader takes 128 off
        // the byte.
        b.writeByte(30 + 128);
        // writeShortLEAlt is read by the plain little-endian readers, so it lays out bytes the
        // same way as writeShortLE.
        b.writeShortLEAlt(0xbeef);
        b.writeShortLEAlt(-4);
        b.writeShortAdd(0x4321);
        b.writeShortLEAdd(0x5678);
        b.writeShortLEAdd(-6);
        b.writeByteCopy(5);
        b.position = 0;
        assertEquals(200, b.readUnsignedByte());
        assertEquals(-5, b.readByte());
        assertEquals(65000, b.readUnsignedShort());
        assertEquals(-2, b.readShort());
        assertEquals(-300, b.readShortSigned());
        assertEquals(0x1234, b.readUnsignedShortLE());
        assertEquals(-3, b.readShortLE());
        assertEquals(0xabcdef, b.readMedium());
        assertEquals(0x123456, b.readMediumPacked(0));
        assertEquals(-123456789, b.readInt());
        assertEquals(987654321, b.readIntBigEndian());
        assertEquals(-1234567890123456789L, b.readLong());
        assertEquals("line one", b.readLine());
        assertArrayEquals("line two".getBytes(), b.readLineBytes());
        byte[] range = new byte[4];
        b.readBytesRange(2, 1, range);
        assertArrayEquals(new byte[] {0, 8, 7, 0}, range);
        assertEquals(77, b.readUnsignedByteNeg());
        assertEquals(77, b.readByteNeg());
        assertEquals(20, b.readUnsignedByteComplement());
        assertEquals(20, b.readByteComplement());
        assertEquals(30, b.readUnsignedByteSub());
        assertEquals(0xbeef, b.readUnsignedShortLE());
        assertEquals(-4, b.readShortLE());
        assertEquals(0x4321, b.readUnsignedShortSub());
        assertEquals(0x5678, b.readUnsignedShortLESub());
        assertEquals(-6, b.readShortLESub());
        assertEquals(5, b.readSignedByteRaw());
    }

    @Test
    void fixedLayoutsAndStrings() {
        // Bytes 1 to 4 appear twice so that both mixed-order int readers see the same input;
        // 0xea60 is 60000 and 0xea61 is 60001.
        ByteBuffer2 b = new ByteBuffer2(new byte[] {1, 2, 3, 4, 1, 2, 3, 4, (byte) 0xea, 0x60, (byte) 0xea, 0x61,
            'h', 'i', 0, 5, 6, 7});
        // readIntMixedA puts the second byte pair on top, giving 0x0304 high and 0x0102 low;
        // readIntMixedB gives byte order 2, 1, 4, 3.
        assertEquals(0x03040102, b.readIntMixedA());
        assertEquals(0x02010403, b.readIntMixedB());
        assertEquals(60000, b.readSignedShortWrap());
        // 60000 stays as it is, but 60001 wraps to 60001 - 65535, which is -5534, so the cut-off
        // sits between the two.
        assertEquals(60001 - 65535, b.readSignedShortWrap());
        // Reads up to the 0 byte and consumes it, so the reversed read starts at 5.
        assertEquals("hi", b.readCString());
        byte[] reversed = new byte[3];
        b.readBytesReversed(3, 0, reversed);
        assertArrayEquals(new byte[] {7, 6, 5}, reversed);

        ByteBuffer2 w = Archives.buffer();
        // Offset 1, length 3: source bytes 1, 2, 3 are written in reverse with 128 added to each,
        // giving 131, 130, 129.
        w.writeBytesReversed(1, new byte[] {0, 1, 2, 3}, 3);
        // Little-endian, so 0x01020304 lands as 4, 3, 2, 1.
        w.writeIntLE(0x01020304);
        w.writeByte(0);
        w.putByteAt(0);
        assertArrayEquals(new byte[] {(byte) 131, (byte) 130, (byte) 129, 4, 3, 2, 1, 0}, Arrays.copyOf(w.data, 8));
    }

    @Test
    void bitsAndSmartValues() {
        ByteBuffer2 b = new ByteBuffer2(new byte[] {(byte) 0b10110011, (byte) 0b01011100, (byte) 0xff, 0});
        b.position = 0;
        b.startBitAccess();
        // Bits are read most significant first: 101 and 10 use five bits of 0b10110011, and the
        // next four take its last 011 plus the first 0 of the second byte.
        assertEquals(0b101, b.readBits(3));
        assertEquals(0b10, b.readBits(2));
        assertEquals(0b0110, b.readBits(4));
        assertEquals(0b1011100, b.readBits(7));
        assertEquals(0xff, b.readBits(8));
        b.endBitAccess();
        // 24 bits were read, so ending bit access leaves position at byte 3.
        assertEquals(3, b.position);

        ByteBuffer2 s = new ByteBuffer2(new byte[] {100, (byte) 0x80, (byte) 200, 10, (byte) 0xc0, 5,
            (byte) 0xff, (byte) 0xff, (byte) 0x80, 3});
        // 100 is below 0x80 and takes one byte, while 0x80 followed by 200 is a two-byte form that
        // gives 0x80c8 - 0x8000 = 200.
        assertEquals(100, s.readSmartUnsigned());
        assertEquals(200, s.readSmartUnsigned());
        // The signed forms subtract half their range: the single byte 10 gives 10 - 64 = -54, and
        // 0xc0 followed by 5 gives 5.
        assertEquals(-54, s.readSmartSigned());
        assertEquals(5, s.readSmartSigned());
        // The bytes 0xff, 0xff carry 32767 and the following 0x80, 3 carry 3, and the expected
        // value is their sum.
        assertEquals(32767 + 3, s.readBigSmart());
    }

    @Test
    void isaacCipherIsUndoneBySameSeedAndBlockReaderReadsBlocks() {
        int[] seed = {1, 2, 3, 4};
        ByteBuffer2 b = ByteBuffer2.acquire();
        assertNotNull(b.data);
        b.isaacCipher = new RandomGenerator(seed);
        byte[] plain = new byte[600];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) i;
            // Each byte is written with the next cipher value added, so subtracting the values of
            // a second generator with the same seed restores it.
            b.writeByteOffset(plain[i]);
        }
        assertNotEquals(Arrays.toString(plain), Arrays.toString(Arrays.copyOf(b.data, 600)));
        RandomGenerator undo = new RandomGenerator(seed);
        for (int i = 0; i < plain.length; i++) {
            assertEquals(plain[i], (byte) (b.data[i] - undo.nextValue()));
        }

        ByteBuffer2 r = Archives.buffer();
        r.writeShort(3);
        r.writeByte(1);
        r.writeByte(2);
        // the key's hidden strings are blank: the block is refused, not passed on unencrypted
        assertThrows(NumberFormatException.class, r::encryptRsa);

        ByteBuffer2 blocks = Archives.buffer();
        // Layout: a block count of 2, the sizes 10 and 20, then each block as a length followed by
        // its values, here 1 then 7, and 2 then 8 and 9.
        for (int v : new int[] {2, 10, 20, 1, 2, 7, 8, 9}) {
            blocks.writeShort(v);
        }
        blocks.position = 0;
        BlockReader reader = new BlockReader(blocks);
        assertArrayEquals(new int[] {10, 20}, reader.sizes);
        assertArrayEquals(new int[] {7}, reader.data[0]);
        assertArrayEquals(new int[] {8, 9}, reader.data[1]);
    }
}
