/*
 * Builds binary definition tables with ByteBuffer2 or java.nio.ByteBuffer, wraps each table as a
 * one-entry archive through Archives.single, and checks what EntityTable, ShapeData, Palette and
 * Tint load from it. The shape test also places hand-made Models in Model.loaded, so that the
 * model-id checks flip from false to true and the face colours of the built shapes can be
 * compared. All four classes keep their loaded results in static fields, which the assertions read
 * directly.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DefinitionsTest {

    @Test
    void entityTableReadsEveryFieldOfPresentEntries() throws Exception {
        ByteBuffer2 b = Archives.buffer();
        b.writeShort(3);
        // Entry 1 is marked absent, so no field data is written for it and it must load as null.
        int[] present = {1, 0, 1};
        for (int p : present) {
            b.writeByte(p);
        }
        // one loop per field over the present entries: entry 0, then entry 2
        int[][] fields = {{1, 0}, {0, 1}, {1, 1}, {-3, 4}, {5, -6}, {7, 8}, {-9, 10}};
        for (int[] f : fields) {
            b.writeByte(f[0]);
            b.writeByte(f[1]);
        }
        // Frames are two bytes wide; 40000 is beyond the signed 16-bit range, so the assertion
        // masks e.frame with 0xffff instead of expecting 40000 directly.
        b.writeShort(40000);
        b.writeShort(12);
        // The same column-wise order continues for speed, direction, two flags, kind, three more
        // flags and x; x's 200 comes back as 200, while signed fields keep values such as -2 and
        // -5.
        int[][] more = {{-2, 3}, {1, -4}, {1, 0}, {0, 1}, {-5, 6}, {1, 0}, {0, 1}, {1, 1}, {200, 17}};
        for (int[] f : more) {
            b.writeByte(f[0]);
            b.writeByte(f[1]);
        }
        b.writeInt(-70000);
        b.writeInt(123456);
        // The id byte 250 reads back as 250, so ids are read without sign.
        b.writeByte(250);
        b.writeByte(3);
        EntityTable.load(Archives.single(b));

        EntityTable e = EntityTable.entities[0];
        EntityTable g = EntityTable.entities[2];
        assertNull(EntityTable.entities[1]);
        assertEquals(3, EntityTable.entities.length);
        assertTrue(e.isVisible && !e.isEnabled && e.isSolid);
        assertTrue(!g.isVisible && g.isEnabled && g.isSolid);
        assertEquals(-3, e.width);
        assertEquals(4, g.width);
        assertEquals(5, e.height);
        assertEquals(-6, g.height);
        assertEquals(7, e.offsetX);
        assertEquals(-9, e.offsetY);
        assertEquals(10, g.offsetY);
        assertEquals(40000, e.frame & 0xffff);
        assertEquals(12, g.frame);
        assertEquals(-2, e.speed);
        assertEquals(-4, g.direction);
        assertTrue(e.flipped && !g.flipped);
        assertTrue(!e.hidden && g.hidden);
        assertEquals(-5, e.kind);
        assertEquals(6, g.kind);
        assertTrue(e.active && !g.active);
        assertTrue(!e.dead && g.dead);
        assertTrue(e.blocked && g.blocked);
        assertEquals(200, e.x);
        assertEquals(17, g.x);
        assertEquals(-70000, e.y);
        assertEquals(123456, g.y);
        assertEquals(250, e.id);
        assertEquals(3, g.id);
    }

    /**
     * Builds a bare model whose vertex arrays have one zero entry per face colour, which is enough
     * for the shape builders to merge and recolour.
     */
    private static Model model(int... colors) {
        Model model = new Model(0, new Model[0]);
        model.faceColors = colors;
        model.verticesX = new int[colors.length];
        model.verticesY = new int[colors.length];
        model.verticesZ = new int[colors.length];
        return model;
    }

    @Test
    void shapeDefinitionsBuildTheirModels() throws Exception {
        ByteBuffer2 b = Archives.buffer();
        // Four shapes follow, each a run of opcodes ended by 0. Shape 0 sets kind 10, lists models
        // 501 and 502, maps colour 7 to 8 through the 40/50 pair and names extra model 503. Shape
        // 1 is just the 0 terminator. Shapes 2 and 3 both use model 102, but only shape 2 maps
        // 3000 to 3333.
        b.writeShort(4);
        b.writeByte(1);
        b.writeByte(10);
        b.writeByte(2);
        b.writeByte(2);
        b.writeShort(501);
        b.writeShort(502);
        b.writeByte(40);
        b.writeShort(7);
        b.writeByte(50);
        b.writeShort(8);
        b.writeByte(3);
        b.writeByte(99);
        b.writeByte(61);
        b.writeShort(503);
        b.writeByte(0);
        b.writeByte(0);
        b.writeByte(2);
        b.writeByte(1);
        b.writeShort(102);
        b.writeByte(40);
        b.writeShort(3000);
        b.writeByte(50);
        b.writeShort(3333);
        b.writeByte(0);
        b.writeByte(2);
        b.writeByte(1);
        b.writeShort(102);
        b.writeByte(0);
        // Clears the static table before loading, and Model.loaded is emptied just after, so
        // models 501 to 503 start out missing.
        ShapeData.instances = null;
        ShapeData.loadAll(Archives.single(b));
        Model.loaded.clear();

        ShapeData shape = ShapeData.instances[0];
        assertEquals(4, ShapeData.count);
        assertEquals(10, shape.kind);
        assertTrue(shape.hidden);
        // Neither check can pass until the referenced models are present in Model.loaded.
        assertFalse(shape.allIdsValid());
        assertFalse(shape.extraIdsValid());
        Model.loaded.put(501, model(7, 55232));
        Model.loaded.put(502, model(25485, 9));
        Model.loaded.put(503, model(7, 1));
        assertTrue(shape.allIdsValid());
        assertTrue(shape.extraIdsValid());
        // The faces of 501 and 502 are merged in list order, and 7 becomes 8; the expected array
        // also fixes how the other two colours change.
        assertArrayEquals(new int[] {8, 6798, 25238, 9}, shape.buildShape().faceColors);
        assertArrayEquals(new int[] {8, 1}, shape.buildExtraShape().faceColors);

        ShapeData plain = ShapeData.instances[1];
        assertEquals(-1, plain.kind);
        assertFalse(plain.hidden);
        assertTrue(plain.allIdsValid());
        // A shape with no model ids passes the check but builds null, while its extra shape is an
        // empty model.
        assertNull(plain.buildShape());
        assertEquals(0, plain.buildExtraShape().faceColors.length);

        Model.loaded.put(102, model(3000, 4000, 55232));
        assertArrayEquals(new int[] {3333, 4000, 6798}, ShapeData.instances[2].buildShape().faceColors);
        // 55232 turns into 6798 in both shapes, even in shape 3, which has no recolour pair, so
        // that change does not come from the 40/50 opcodes.
        assertArrayEquals(new int[] {3000, 4000, 6798}, ShapeData.instances[3].buildShape().faceColors);
        // Building shapes left the cached model 102 unchanged, so recolouring works on a copy.
        assertArrayEquals(new int[] {3000, 4000, 55232}, Model.loaded.get(102).faceColors);
    }

    /**
     * Checks a packed colour whose bits from 10 up hold hue, bits 7 to 9 saturation and the low 7
     * bits lightness; each field is scaled back to 0-255 and compared loosely, since packing
     * coarsens it.
     */
    private static void assertHsl(int packed, int hue, int saturation, int lightness) {
        assertTrue(Math.abs((packed >> 10) * 4 - hue) <= 11, "hue");
        assertTrue(Math.abs((packed & 127) * 2 - lightness) <= 25, "lightness");
        assertTrue((packed >> 7 & 7) * 32 <= saturation + 24, "saturation");
    }

    @Test
    void palettesDecodeColoursAndOpcodes() throws Exception {
        ByteBuffer2 b = Archives.buffer();
        b.writeShort(3);
        b.writeByte(1);
        b.writeMedium(0x32cd32);
        b.writeByte(2);
        b.writeByte(77);
        b.writeByte(0);
        b.writeByte(5);
        b.writeByte(3);
        b.writeByte(6);
        b.writeJstr("a name");
        b.writeByte(0);
        b.writeByte(1);
        b.writeMedium(0xff0000);
        b.writeByte(7);
        b.writeMedium(0x0000ff);
        b.writeByte(0);
        Palette.palettes = null;
        Palette.load(Archives.single(b));

        Palette green = Palette.palettes[0];
        // 0x32cd32 has hue 120 degrees, which is 85 on a 0-255 scale, saturation 155 / 255 and
        // lightness (205 + 50) / 2 rounded down to 127.
        assertEquals(85, green.hue);
        assertEquals(155, green.saturation);
        assertEquals(127, green.lightness);
        assertHsl(green.packedColor, 85, 155, 127);
        assertEquals(77, green.spriteId);
        assertTrue(green.visible);
        // No opcode in this palette sets colorRgb, and it loads as 0xffffff.
        assertEquals(16777215, green.colorRgb);

        Palette hidden = Palette.palettes[1];
        assertFalse(hidden.visible);
        assertEquals(-1, hidden.spriteId);

        Palette red = Palette.palettes[2];
        assertEquals(0, red.hue);
        assertEquals(255, red.saturation);
        assertEquals(127, red.lightness);
        // hue 170 on the 0-255 scale is blue, so packedColor follows the 0x0000ff given after
        // opcode 7, while hue, saturation and lightness remain those of red.
        assertHsl(red.packedColor, 170, 255, 127);
        assertEquals(red.chromaStep, red.range);
    }

    @Test
    void tintsReadEachOpcode() throws Exception {
        ByteBuffer dat = ByteBuffer.allocate(64);
        dat.putShort((short) 2);
        // Each opcode byte is followed by its data: 7 with 1, 2, 3 and 13 with 4, 5, 6 match the
        // expected fadeRgb and glowRgb, 14 with 33 matches width, 15 with 0xff 0xff matches height
        // -1, and 16 with 99 matches opacity.
        dat.put(new byte[] {1, 0x32, (byte) 0xcd, 0x32, 2, 9, 4, 5, 6, 7, 1, 2, 3, 8, 9, 1, 0, 10, 11, 4, 12,
            13, 4, 5, 6, 14, 33, 15, (byte) 255, (byte) 255, 16, 99, 0});
        dat.put(new byte[] {3, (byte) 255, (byte) 255, 0});
        // Only the bytes written so far are passed, so the buffer's unused tail is not stored.
        Tint.load(Archives.single(Arrays.copyOf(dat.array(), dat.position())));

        Tint tint = Tint.tints[0];
        assertEquals(0x32cd32, tint.rgb);
        assertEquals(85, tint.hue);
        assertHsl(tint.packedColor, 85, 155, 127);
        assertEquals(9, tint.spriteId);
        assertFalse(tint.enabled);
        assertEquals(0x010203, tint.fadeRgb);
        assertEquals(256, tint.scale);
        assertFalse(tint.tiled);
        assertEquals(4, tint.frames);
        assertTrue(tint.looped);
        assertEquals(0x040506, tint.glowRgb);
        assertEquals(33, tint.width);
        assertEquals(-1, tint.height);
        assertEquals(99, tint.opacity);

        Tint plain = Tint.tints[1];
        // The second tint's spriteId, enabled and tiled values show what a tint loads when almost
        // no opcodes are given.
        assertEquals(-1, plain.spriteId);
        assertTrue(plain.enabled);
        assertTrue(plain.tiled);
    }
}
