/*
 * Synthesises short sounds with VoiceRenderer from hand-built byte buffers. It checks pitch,
 * waveform, clipping, modulators, echo and filtering by counting zero crossings and comparing
 * samples. voice writes a pitch envelope, a volume envelope and the modulator sections. play
 * appends the octave entries, echo settings and filter bytes, rewinds the buffer, parses it and
 * renders 100 ms. The tables are built once before any test renders.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SoundTest {

    /**
     * A 1000 Hz tone gives about 200 crossings over 100 ms in 2205 samples, so 2205 samples make
     * 100 ms at 22050 samples per second.
     */
    static final int SAMPLES = 2205;

    @BeforeAll
    static void tables() {
        VoiceRenderer.initTables();
    }

    /**
     * Each envelope is a mode byte, an int base, an int delta, a point count, then a short for
     * each value; the values pair up as position and level.
     */
    static void envelope(ByteBuffer2 b, int mode, int base, int delta, int... points) {
        b.writeByte(mode);
        b.writeInt(base);
        b.writeInt(delta);
        b.writeByte(points.length / 2);
        for (int point : points) {
            b.writeShort(point);
        }
    }

    // pitch envelope from low to high Hz at half way, full volume, then the modulator sections
    static ByteBuffer2 voice(int mode, int low, int high, ByteBuffer2 modulators) {
        ByteBuffer2 b = Archives.buffer();
        // Points (0, 32768) and (65535, 32768) hold the pitch half way between low and high the
        // whole time. The second envelope holds volume at 65535.
        envelope(b, mode, low, high, 0, 32768, 65535, 32768);
        envelope(b, 0, 0, 0, 0, 65535, 65535, 65535);
        b.writeBytesRange(modulators.data, modulators.position, 0);
        return b;
    }

    /**
     * Three zero bytes stand for the empty modulator sections.
     */
    static ByteBuffer2 none() {
        ByteBuffer2 b = Archives.buffer();
        b.writeByte(0);
        b.writeByte(0);
        b.writeByte(0);
        return b;
    }

    /**
     * Each octave entry is a volume byte, the octave offset plus 49152 as a short, and a zero
     * byte, and a further zero ends the list. Then come the echo delay, the echo feedback and the
     * shorts 500 and 0, followed by the filter bytes, or a single zero when there are none.
     */
    static int[] play(ByteBuffer2 b, int volume, int[] octaves, int echo, int feedback, int... filter) {
        for (int octave : octaves) {
            b.writeByte(volume);
            b.writeShort(octave + 49152);
            b.writeByte(0);
        }
        b.writeByte(0);
        b.writeByte(echo);
        b.writeByte(feedback);
        b.writeShort(500);
        b.writeShort(0);
        for (int f : filter) {
            b.writeByte(f);
        }
        if (filter.length == 0) {
            b.writeByte(0);
        }
        b.position = 0;
        VoiceRenderer voice = new VoiceRenderer();
        voice.readFrom(b);
        return Arrays.copyOf(voice.render(SAMPLES, 100), SAMPLES);
    }

    static int[] tone(int mode, int octave) {
        return play(voice(mode, 1000, 1000, none()), 100, new int[] {octave}, 0, 0);
    }

    /**
     * Counts sign changes. A pure tone crosses zero twice per cycle, so 1000 Hz over 100 ms gives
     * about 200.
     */
    static int crossings(int[] samples) {
        int count = 0;
        for (int i = 1; i < samples.length; i++) {
            if (samples[i - 1] < 0 != samples[i] < 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    void squareToneSoundsAtItsPitchAndOctave() {
        int[] tone = tone(1, 0);
        assertTrue(Math.abs(crossings(tone) - 200) <= 2, "1000 Hz for 100 ms");
        assertEquals(32767, Arrays.stream(tone).max().getAsInt());
        // Offsets of 120 and -120 double and halve the crossings, so 120 units make one octave.
        assertTrue(Math.abs(crossings(tone(1, 120)) - 400) <= 2, "one octave up");
        assertTrue(Math.abs(crossings(tone(1, -120)) - 100) <= 2, "one octave down");
        int[] swept = play(voice(1, 500, 1500, none()), 100, new int[] {0}, 0, 0);
        assertTrue(Math.abs(crossings(swept) - 200) <= 4, "half way between 500 and 1500 Hz");
    }

    @Test
    void eachWaveformClipsToSixteenBitsAndShortSoundsAreSilent() {
        // Mode 0 renders silence.
        assertArrayEquals(new int[SAMPLES], tone(0, 0));
        int[] sine = tone(2, 0);
        assertTrue(Arrays.stream(sine).max().getAsInt() > 32000);
        assertTrue(Arrays.stream(sine).distinct().count() > 20);
        int[] saw = tone(3, 0);
        int rising = 0;
        for (int i = 1; i < SAMPLES; i++) {
            rising += saw[i] > saw[i - 1] ? 1 : 0;
        }
        // A sawtooth rises on most steps, so more than 80 percent of them must go up.
        assertTrue(rising > SAMPLES * 8 / 10);
        int[] noise = tone(4, 0);
        // Noise uses only full-scale values of either sign, and still changes sign.
        assertTrue(Arrays.stream(noise).allMatch(v -> Math.abs(v) == 32767));
        assertTrue(crossings(noise) > 0);

        // Two full-volume voices add up beyond 16 bits and must clip to 32767 and -32768.
        int[] loud = play(voice(1, 1000, 1000, none()), 100, new int[] {0, 0}, 0, 0);
        assertEquals(32767, Arrays.stream(loud).max().getAsInt());
        assertEquals(-32768, Arrays.stream(loud).min().getAsInt());

        // Parsing the same buffer again gives the same voice; rendered with 9 as the second
        // argument, it yields 100 zero samples.
        ByteBuffer2 b = voice(1, 1000, 1000, none());
        play(b, 100, new int[] {0}, 0, 0);
        VoiceRenderer voice = new VoiceRenderer();
        b.position = 0;
        voice.readFrom(b);
        assertArrayEquals(new int[100], Arrays.copyOf(voice.render(100, 9), 100));
    }

    @Test
    void modulatorsShapeTheTone() {
        ByteBuffer2 tremolo = Archives.buffer();
        tremolo.writeByte(0);
        // An amplitude section with base and delta 20 makes the level dip, so at volume 50 over a
        // third of the samples are near zero. At pitch 500 the first sample still reaches full
        // scale.
        envelope(tremolo, 1, 20, 20, 0, 65535, 65535, 65535);
        envelope(tremolo, 0, 0, 0, 0, 65535, 65535, 65535);
        tremolo.writeByte(0);
        int[] trembling = play(voice(1, 1000, 1000, tremolo), 50, new int[] {0}, 0, 0);
        assertTrue(Arrays.stream(trembling).filter(v -> Math.abs(v) < 10).count() > SAMPLES / 3);
        assertEquals(32767, play(voice(1, 500, 500, tremolo), 100, new int[] {0}, 0, 0)[0], "upper half at full volume");

        ByteBuffer2 vibrato = Archives.buffer();
        // A section written first with mode 2 makes the pitch waver, which changes the swept
        // tone's crossing count.
        envelope(vibrato, 2, 20, 20, 0, 65535, 65535, 65535);
        envelope(vibrato, 0, 0, 0, 0, 65535, 65535, 65535);
        vibrato.writeByte(0);
        vibrato.writeByte(0);
        int[] plain = play(voice(1, 500, 1500, none()), 100, new int[] {0}, 0, 0);
        int[] wavering = play(voice(1, 500, 1500, vibrato), 100, new int[] {0}, 0, 0);
        assertNotEquals(crossings(plain), crossings(wavering));

        ByteBuffer2 gate = Archives.buffer();
        gate.writeByte(0);
        gate.writeByte(0);
        // Sections with base 25600 and points at level 0 switch the tone off and on, giving
        // silence in samples 0-98, sound in 100-198 and silence again in 200-298.
        envelope(gate, 1, 25600, 25600, 0, 0, 65535, 0);
        envelope(gate, 0, 0, 0, 0, 0, 65535, 0);
        int[] gated = play(voice(1, 1000, 1000, gate), 100, new int[] {0}, 0, 0);
        assertArrayEquals(new int[99], Arrays.copyOfRange(gated, 0, 99));
        assertTrue(Arrays.stream(Arrays.copyOfRange(gated, 100, 199)).allMatch(v -> v != 0));
        assertArrayEquals(new int[99], Arrays.copyOfRange(gated, 200, 299));
    }

    @Test
    void echoAndFilterWorkOnTheRenderedTone() {
        int[] dry = play(voice(1, 1000, 1000, none()), 50, new int[] {0}, 0, 0);
        int[] echoed = play(voice(1, 1000, 1000, none()), 50, new int[] {0}, 10, 50);
        // Echo delay 10 at 22.05 samples per ms is 220 samples. Before that point the echoed tone
        // equals the dry one, and at it feedback 50 adds half of sample 0.
        int delay = (int) (10 * (SAMPLES / 100.0));
        assertArrayEquals(Arrays.copyOf(dry, delay), Arrays.copyOf(echoed, delay));
        assertEquals(dry[delay] + dry[0] / 2, echoed[delay]);

        // one fixed forward section: no LFO points follow
        int[] fixed = play(voice(1, 1000, 1000, none()), 50, new int[] {0}, 0, 0,
            0x10, 0, 0, 0, 0, 0, 0x20, 0, 0x30, 0);
        assertFalse(Arrays.equals(dry, fixed));
        // a moving section reads its LFO points
        int[] moving = play(voice(1, 1000, 1000, none()), 50, new int[] {0}, 0, 0,
            0x01, 0, 0, 0, 0, 0x10, 0x20, 0, 0x30, 0, 0x40, 0, 0x10, 0, 2, 0, 0, 0, 0, 0xff, 0xff, 0xff, 0xff);
        assertFalse(Arrays.equals(dry, moving));
        assertFalse(Arrays.equals(fixed, moving));
    }

    @Test
    void recorderCapturesUntilSwitchedOff() throws Exception {
        // Recorder.record keeps capturing while Recorder.recording is true. The thread must still
        // be alive after 400 ms and end within three seconds of the flag being cleared.
        Recorder.recording = true;
        byte[][] captured = new byte[1][];
        Thread capture = new Thread(() -> captured[0] = Recorder.record());
        capture.start();
        Thread.sleep(400);
        assertTrue(capture.isAlive());
        Recorder.recording = false;
        capture.join(3000);
        assertFalse(capture.isAlive());
        // the null device captures silence, which is handed back
        assertTrue(captured[0].length > 0);
    }
}
