/**
 * Produces pseudo-random ints with the ISAAC scheme. The constructor copies the seed words into
 * results, and initState mixes them into the 256-word state. initState then runs generate once and
 * sets index to 256. nextValue hands out results from the top index down and calls generate to
 * refill the batch each time the 256 values run out. All fields are public and mutable, so outside
 * writes change the sequence.
 */
public final class RandomGenerator {

    /**
     * Holds the current batch of 256 outputs, and holds the seed words until initState has read
     * them.
     */
    public int[] results;

    public int[] state;

    /**
     * Carries the last output word into the next step, so each result depends on the one before
     * it.
     */
    public int accumulator;

    public int mixer;

    /**
     * Incremented once per generate call, so two batches never start from the same accumulator.
     */
    public int counter;

    public int index;

    public RandomGenerator(final int[] seeds) {
        this.state = new int[256];
        this.results = new int[256];
        // Seeds shorter than 256 words leave the rest as zero; more than 256 words makes arraycopy
        // throw IndexOutOfBoundsException.
        System.arraycopy(seeds, 0, this.results, 0, seeds.length);
        this.initState();
    }

    public int nextValue() {
        // Post-decrement: after initState sets index to 256, the first call returns results[255],
        // and the next 255 calls walk down to results[0]. The call after that sees 0, refills the
        // batch and restarts at 255, so each batch yields exactly 256 values.
        if (this.index-- == 0) {
            this.generate();
            this.index = 255;
        }
        return this.results[this.index];
    }

    public void generate() {
        this.accumulator += ++this.counter;
        for (int i = 0; i < 256; ++i) {
            final int val = this.state[i];
            // The shift changes with i & 3; for example, i = 5 gives 1, so mixer is XORed with
            // itself shifted right by 6.
            if ((i & 0x3) == 0x0) {
                this.mixer ^= this.mixer << 13;
            }
            else if ((i & 0x3) == 0x1) {
                this.mixer ^= this.mixer >>> 6;
            }
            else if ((i & 0x3) == 0x2) {
                this.mixer ^= this.mixer << 2;
            }
            else if ((i & 0x3) == 0x3) {
                this.mixer ^= this.mixer >>> 16;
            }
            // Adds the word half the array away: (i + 128) & 0xFF maps i = 200 to index 72.
            this.mixer += this.state[i + 128 & 0xFF];
            // Bits 2..9 of the old word choose an index from 0 to 255; for example, val = 0x1234
            // gives 0x234 >> 2 = 141.
            this.state[i] = this.state[(val & 0x3FC) >> 2] + this.mixer + this.accumulator;
            // Bits 10..17 of the new state word choose a second index. The output is stored in
            // results and also becomes the accumulator for the next i.
            this.results[i] = this.accumulator = this.state[(this.state[i] >> 8 & 0x3FC) >> 2] + val;
        }
    }

    // ISAAC seeding: scramble the eight words, then fold in the seed and the state in two passes
    public void initState() {
        // All eight words start from the same constant and are stirred four times before any seed
        // word is added.
        int a = -1640531527;
        int b = -1640531527;
        int c = -1640531527;
        int d = -1640531527;
        int e = -1640531527;
        int f = -1640531527;
        int g = -1640531527;
        int h = -1640531527;
        for (int i = 0; i < 4; ++i) {
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
        }
        // First pass: adds the seed words eight at a time, scrambles them and writes the mixed
        // words into state.
        for (int i = 0; i < 256; i += 8) {
            a += this.results[i];
            b += this.results[i + 1];
            c += this.results[i + 2];
            d += this.results[i + 3];
            e += this.results[i + 4];
            f += this.results[i + 5];
            g += this.results[i + 6];
            h += this.results[i + 7];
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
            this.state[i] = a;
            this.state[i + 1] = b;
            this.state[i + 2] = c;
            this.state[i + 3] = d;
            this.state[i + 4] = e;
            this.state[i + 5] = f;
            this.state[i + 6] = g;
            this.state[i + 7] = h;
        }
        // Second pass: folds the state back in, so every seed word affects every state word,
        // including ones stored before it.
        for (int i = 0; i < 256; i += 8) {
            a += this.state[i];
            b += this.state[i + 1];
            c += this.state[i + 2];
            d += this.state[i + 3];
            e += this.state[i + 4];
            f += this.state[i + 5];
            g += this.state[i + 6];
            h += this.state[i + 7];
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
            this.state[i] = a;
            this.state[i + 1] = b;
            this.state[i + 2] = c;
            this.state[i + 3] = d;
            this.state[i + 4] = e;
            this.state[i + 5] = f;
            this.state[i + 6] = g;
            this.state[i + 7] = h;
        }
        this.generate();
        // Setting index to 256 makes the first nextValue return results[255] of this batch without
        // calling generate again.
        this.index = 256;
    }
}
