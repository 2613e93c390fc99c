/*
 * Builds a table of shape definitions from one packed resource entry and turns each definition
 * into a Model. loadAll reads a count and then one opcode stream per instance through readFields.
 * Before building, allIdsValid and extraIdsValid tell the caller whether every referenced model is
 * ready; buildShape and buildExtraShape then fetch the models, combine them and apply recolours.
 * saveAll and logAll append a text dump of every instance to files. All labels, file names and the
 * entry name come from the strings table decoded when the class loads.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;

public final class ShapeData {

    public int kind;

    /**
     * Set by loadAll from the resource header; it can differ from instances.length when the array
     * already existed.
     */
    public static int count;

    private int[] modelIds;

    private final int[] recolorFrom;

    private final int[] recolorTo;

    /**
     * Slots hold -1 when unused; opcodes 60 to 64 fill them, and the extra-model methods skip
     * every -1.
     */
    private final int[] extraModelIds = { -1, -1, -1, -1, -1 };

    public boolean hidden;

    public static ShapeData[] instances;

    private static final String[] strings;

    private ShapeData() {
        this.kind = -1;
        this.recolorFrom = new int[6];
        this.recolorTo = new int[6];
        this.hidden = false;
    }

    public static void loadAll(final PackedResources resources) {
        final ByteBuffer2 buf = new ByteBuffer2(resources.readEntry(ShapeData.strings[18]));
        ShapeData.count = buf.readUnsignedShort();
        // An existing array is kept, and its existing entries are reused, so a second load reads
        // into the same objects.
        if (ShapeData.instances == null) {
            ShapeData.instances = new ShapeData[ShapeData.count];
        }
        for (int i = 0; i < ShapeData.count; ++i) {
            if (ShapeData.instances[i] == null) {
                ShapeData.instances[i] = new ShapeData();
            }
            ShapeData.instances[i].readFields(buf);
        }
    }

    private void readFields(final ByteBuffer2 buf) {
        while (true) {
            final int opcode = buf.readUnsignedByte();
            // Opcode 0 ends one instance's definition. The stream then continues straight into the
            // next instance.
            if (opcode == 0) {
                break;
            }
            if (opcode == 1) {
                this.kind = buf.readUnsignedByte();
            }
            else if (opcode == 2) {
                // Opcode 2 is followed by a one-byte count and then that many unsigned shorts; for
                // example, count 3 reads three ids.
                final int length = buf.readUnsignedByte();
                this.modelIds = new int[length];
                for (int i = 0; i < length; ++i) {
                    this.modelIds[i] = buf.readUnsignedShort();
                }
            }
            else if (opcode == 3) {
                this.hidden = true;
            }
            else if (opcode >= 40 && opcode < 50) {
                // The opcode chooses the slot: opcode 42 writes recolorFrom[2], and a matching
                // opcode 52 writes recolorTo[2].
                this.recolorFrom[opcode - 40] = buf.readUnsignedShort();
            }
            else if (opcode >= 50 && opcode < 60) {
                this.recolorTo[opcode - 50] = buf.readUnsignedShort();
            }
            else if (opcode >= 60 && opcode < 70) {
                this.extraModelIds[opcode - 60] = buf.readUnsignedShort();
            }
            else {
                // Unknown opcodes are printed and read no operand, so the next byte is treated as
                // the following opcode.
                System.out.println(ShapeData.strings[17] + opcode);
            }
        }
    }

    public boolean allIdsValid() {
        if (this.modelIds == null) {
            return true;
        }
        boolean allValid = true;
        // The loop checks every id even after one fails; the result is true only when
        // Model.isReady accepts them all.
        for (int i = 0; i < this.modelIds.length; ++i) {
            if (!Model.isReady(this.modelIds[i])) {
                allValid = false;
            }
        }
        return allValid;
    }

    public Model buildShape() {
        // A definition without opcode 2 has no shape, so the caller gets null.
        if (this.modelIds == null) {
            return null;
        }
        final Model[] leaves = new Model[this.modelIds.length];
        for (int i = 0; i < this.modelIds.length; ++i) {
            leaves[i] = Model.get(this.modelIds[i]);
        }
        Model shape;
        // A single model is used as it is; two or more are combined through the Model constructor
        // that takes a count and an array.
        if (leaves.length == 1) {
            shape = leaves[0];
        }
        else {
            shape = new Model(leaves.length, leaves);
        }
        // Pairs are applied in order until the first zero source colour; for example, recolorFrom
        // {5, 0, 7} applies only pair 0.
        for (int i = 0; i < 6 && this.recolorFrom[i] != 0; ++i) {
            shape.recolor(this.recolorFrom[i], this.recolorTo[i]);
        }
        // These two fixed recolours are applied to every built shape, after the definition's own
        // pairs.
        shape.recolor(55232, 6798);
        shape.recolor(25485, 25238);
        return shape;
    }

    public boolean extraIdsValid() {
        boolean allValid = true;
        for (int i = 0; i < 5; ++i) {
            // -1 marks an empty slot and is skipped, so an instance with no extra ids reports
            // true.
            if (this.extraModelIds[i] != -1 && !Model.isReady(this.extraModelIds[i])) {
                allValid = false;
            }
        }
        return allValid;
    }

    public Model buildExtraShape() {
        final Model[] leaves = new Model[5];
        int j = 0;
        // Packs the used slots to the front; ids {-1, 12, -1, 30, -1} give leaves[0] = model 12,
        // leaves[1] = model 30 and j = 2.
        for (int i = 0; i < 5; ++i) {
            if (this.extraModelIds[i] != -1) {
                leaves[j++] = Model.get(this.extraModelIds[i]);
            }
        }
        // Only the first j entries are filled, so j is passed as the count; a new Model is built
        // even when j is 0 or 1.
        final Model shape = new Model(j, leaves);
        for (int i = 0; i < 6 && this.recolorFrom[i] != 0; ++i) {
            shape.recolor(this.recolorFrom[i], this.recolorTo[i]);
        }
        shape.recolor(55232, 6798);
        shape.recolor(25485, 25238);
        return shape;
    }

    public static void saveAll() {
        for (int i = 0; i < ShapeData.instances.length; ++i) {
            final ShapeData shape = ShapeData.instances[i];
            System.out.println(ShapeData.strings[2] + i);
            // Reopens the file in append mode for each instance, so entries pile up across calls
            // and runs. The try-with-resources closes the file every time.
            try (final BufferedWriter writer = new BufferedWriter(new FileWriter(ShapeData.strings[12], true))) {
                writer.write(ShapeData.strings[4] + i);
                writer.newLine();
                writer.write(ShapeData.strings[5] + shape.kind + "");
                writer.newLine();
                writer.write(ShapeData.strings[1]);
                if (shape.modelIds != null) {
                    for (final int id : shape.modelIds) {
                        writer.write(id + ShapeData.strings[9]);
                    }
                }
                writer.newLine();
                writer.write(ShapeData.strings[11]);
                if (shape.extraModelIds != null) {
                    for (final int id : shape.extraModelIds) {
                        writer.write(id + ShapeData.strings[6]);
                    }
                }
                writer.newLine();
                writer.write(ShapeData.strings[0]);
                if (shape.recolorFrom != null) {
                    for (final int color : shape.recolorFrom) {
                        writer.write(color + ShapeData.strings[8]);
                    }
                }
                writer.newLine();
                writer.write(ShapeData.strings[3]);
                if (shape.recolorTo != null) {
                    for (final int color : shape.recolorTo) {
                        writer.write(color + ShapeData.strings[7]);
                    }
                }
                writer.newLine();
                // Writes the inverse of hidden, so a definition carrying opcode 3 is written as
                // false.
                writer.write(ShapeData.strings[10] + !shape.hidden);
                writer.newLine();
                writer.newLine();
                writer.flush();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void logAll() {
        for (int i = 0; i < ShapeData.instances.length; ++i) {
            final ShapeData shape = ShapeData.instances[i];
            System.out.println(ShapeData.strings[13] + i);
            try (final BufferedWriter writer = new BufferedWriter(new FileWriter(ShapeData.strings[16], true))) {
                // Appends one short record per instance, made of its index and kind, followed by a
                // blank line.
                writer.write("" + i + ShapeData.strings[15] + shape.kind + ShapeData.strings[14]);
                writer.newLine();
                writer.newLine();
                writer.flush();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static {
        // Holds nineteen entries, indexed 0 to 18; loadAll uses entries 17 and 18, and the dump
        // methods use the rest.
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; ++i) {
            decoded[i] = decode(encoded[i]);
        }
        // Assigned in the static block, so the table is ready before any static method runs.
        strings = decoded;
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 47;
                    break;
            }
            // The key cycles with the index modulo 5; for example, index 4 gives 4 % 5 = 4, so
            // that character is XORed with 47.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
