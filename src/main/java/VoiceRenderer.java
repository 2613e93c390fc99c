/**
 * Synthesizes one instrument voice into 16-bit PCM samples from envelope-controlled tones.
 */
final class VoiceRenderer {

    /**
     * Shared by every instance: render clears, fills and returns this same array, so a returned
     * result is overwritten by the next render call on any voice, and sampleCount must not exceed
     * its 220500 entries.
     */
    private static int[] outBuffer;
    /**
     * Random +1 and -1 values read by waveform type 4.
     */
    private static int[] noiseTable;
    /**
     * One full sine cycle over 32768 entries scaled to ±16384, because 32768 / 5215.1903 is about
     * 2π.
     */
    private static int[] sineTable;
    /**
     * Percentage of the delayed signal added back in the echo stage; readFrom replaces the
     * default.
     */
    private int feedback = 100;

    /**
     * Per-tone volume, where 0 disables the tone; render synthesizes at most these five tones.
     */
    private final int[] toneOn = new int[5];
    /**
     * Per-tone exponent applied to the pitch multiplier in render.
     */
    private final int[] toneOctave = new int[5];
    /**
     * Per-tone start delay in milliseconds, converted to a sample offset in render.
     */
    private final int[] toneDelay = new int[5];
    /**
     * Present only when readFrom saw a nonzero presence byte; render checks tremoloRate for null
     * and then uses tremoloDepth without its own check.
     */
    private PointSeries tremoloRate;
    private PointSeries gateOff;
    private PointSeries volumeEnvelope;
    private PointSeries tremoloDepth;
    /**
     * Echo delay in milliseconds; the echo stage runs only when this and feedback are both
     * positive.
     */
    private int delayTime;
    private FilterBank filter;
    private PointSeries pitchEnvelope;
    /**
     * Tested for null in render; vibratoDepth is read alongside it and used without its own check.
     */
    private PointSeries vibratoRate;
    /**
     * Filled by the filter's read and interpolated in the filter stage to drive its coefficients.
     */
    private PointSeries lfo;
    /**
     * Paired with gateOff; both exist only if the gate's presence byte was nonzero.
     */
    private PointSeries gateOn;
    private PointSeries vibratoDepth;
    int decayMs = 500;
    int sustainMs;

    /**
     * Per-tone scratch state shared by all instances; render recomputes it for each enabled tone
     * before use.
     */
    private static final int[] phases = new int[5];
    private static final int[] delayOffsets = new int[5];
    private static final int[] amplitudes = new int[5];
    private static final int[] steps = new int[5];
    private static final int[] drifts = new int[5];
    /**
     * Must run before any render, because the tables and outBuffer stay null until then; each call
     * rebuilds the noise table with new random values.
     */
    public static void initTables() {
        int i;
        noiseTable = new int[32768];
        for (i = 0; i < 32768; ++i) {
            if (Math.random() > 0.5D) {
                noiseTable[i] = 1;
            } else {
                noiseTable[i] = -1;
            }
        }

        sineTable = new int[32768];
        for (i = 0; i < 32768; ++i) {
            sineTable[i] = (int)(Math.sin(i / 5215.1903D) * 16384.0D);
        }
        // Fixes the largest sampleCount that render can handle.
        outBuffer = new int[220500];
    }

    /**
     * Processing order: clear, sum the tones with vibrato and tremolo, gate, echo, filter, clip to
     * 16-bit. The result is the shared outBuffer, and durations under 10 ms return it cleared.
     */
    public int[] render(int sampleCount, int durationMs) {
        boolean controlFlag = Settings2.controlFlag;
        // Clearing is needed because later stages accumulate into the shared buffer with +=.
        for (int sample = 0; sample < sampleCount || controlFlag && sample == 0; sample++) {
            outBuffer[sample] = 0;
        }

        if (durationMs < 10) {
            return outBuffer;
        }
        // For example, 22050 samples over 1000 ms gives 22.05 samples per millisecond, which turns
        // per-millisecond values into per-sample ones.
        double samplesPerMs = sampleCount / (durationMs + 0.0D);
        this.pitchEnvelope.reset();
        volumeEnvelope.reset();

        int vibratoStep = 0;
        int vibratoBase = 0;
        int vibratoPhase = 0;
        if (vibratoRate != null) {
            vibratoRate.reset();
            this.vibratoDepth.reset();
            // Phase runs in units where 32768 is one waveform cycle; dividing by samplesPerMs
            // turns the rate into a per-sample phase step.
            vibratoStep = (int) ((vibratoRate.deltaValue - vibratoRate.initialValue) * 32.768D / samplesPerMs);
            vibratoBase = (int) (vibratoRate.initialValue * 32.768D / samplesPerMs);
        }

        int tremoloStep = 0;
        int tremoloBase = 0;
        int tremoloPhase = 0;
        if (tremoloRate != null) {
            tremoloRate.reset();
            tremoloDepth.reset();
            tremoloStep = (int) ((tremoloRate.deltaValue - tremoloRate.initialValue) * 32.768D / samplesPerMs);
            tremoloBase = (int) (tremoloRate.initialValue * 32.768D / samplesPerMs);
        }

        for (int tone = 0; tone < 5; tone++) {
            if (this.toneOn[tone] != 0) {
                phases[tone] = 0;
                // For example, a 10 ms delay at 22.05 samples per ms starts the tone 220 samples
                // late.
                delayOffsets[tone] = (int) (toneDelay[tone] * samplesPerMs);
                // Volume 100 gives amplitude 16384, and volume 50 gives 8192.
                amplitudes[tone] = (this.toneOn[tone] << 14) / 100;
                steps[tone] = (int) ((pitchEnvelope.deltaValue - pitchEnvelope.initialValue) * 32.768D * Math.pow(1.0057929410678534D, toneOctave[tone]) / samplesPerMs);
                drifts[tone] = (int) (pitchEnvelope.initialValue * 32.768D * Math.pow(1.0057929410678534D, toneOctave[tone]) / samplesPerMs);
            }
        }

        // Tone synthesis with optional vibrato and tremolo
        for (int sample = 0; sample < sampleCount || controlFlag && sample == 0; sample++) {
            // Each envelope is advanced once per sample by interpolate.
            int pitch = this.pitchEnvelope.interpolate(sampleCount);
            int volume = volumeEnvelope.interpolate(sampleCount);
            if (vibratoRate != null) {
                int rate = vibratoRate.interpolate(sampleCount);
                // Half of the vibrato wave's value is added to the pitch envelope value.
                pitch += this.waveform(this.vibratoDepth.interpolate(sampleCount), vibratoPhase, vibratoRate.mode) >> 1;
                vibratoPhase += (rate * vibratoStep >> 16) + vibratoBase;
            }

            if (tremoloRate != null) {
                int rate = tremoloRate.interpolate(sampleCount);
                // Volume is scaled by (wave/2 + 32768) / 32768: a wave value of 0 leaves it
                // unchanged, and +16384 gives (8192 + 32768) >> 15, a factor of 1.25.
                volume = (int) ((long) volume * ((this.waveform(tremoloDepth.interpolate(sampleCount), tremoloPhase, tremoloRate.mode) >> 1) + 32768) >> 15);
                tremoloPhase += (rate * tremoloStep >> 16) + tremoloBase;
            }

            for (int tone = 0; tone < 5; tone++) {
                if (this.toneOn[tone] != 0) {
                    // A delayed tone writes ahead of the current sample; samples pushed past the
                    // end are dropped, and that tone's phase then stops advancing.
                    int position = sample + delayOffsets[tone];
                    if (position < sampleCount) {
                        outBuffer[position] += this.waveform(volume * amplitudes[tone] >> 15, phases[tone], this.pitchEnvelope.mode);
                        phases[tone] += (pitch * steps[tone] >> 16) + drifts[tone];
                    }
                }
            }
        }

        // Gate: alternately silences and passes the signal
        if (this.gateOn != null) {
            this.gateOn.reset();
            this.gateOff.reset();
            // The counter grows by 256 per sample and flips between muted and passing when it
            // reaches the threshold. Starting with initial 1000, delta 3000 and envelope value
            // 128, the threshold is 1000 + (2000*128 >> 8) = 2000, so the state flips on the 8th
            // sample.
            int counter = 0;
            boolean muted = true;
            for (int sample = 0; sample < sampleCount || controlFlag && sample == 0; sample++) {
                int onValue = this.gateOn.interpolate(sampleCount);
                int offValue = this.gateOff.interpolate(sampleCount);
                int threshold;
                if (muted) {
                    // Both thresholds are interpolated between gateOn's initialValue and
                    // deltaValue; the muted state uses gateOn's envelope value and the passing
                    // state uses gateOff's.
                    threshold = this.gateOn.initialValue + ((this.gateOn.deltaValue - this.gateOn.initialValue) * onValue >> 8);
                    if (controlFlag) {
                        threshold = this.gateOn.initialValue
                                + ((this.gateOn.deltaValue - this.gateOn.initialValue) * offValue >> 8);
                    }
                } else {
                    threshold = this.gateOn.initialValue + ((this.gateOn.deltaValue - this.gateOn.initialValue) * offValue >> 8);
                }

                counter += 256;
                if (counter >= threshold) {
                    counter = 0;
                    muted = !muted;
                }

                if (muted) {
                    outBuffer[sample] = 0;
                }
            }
        }

        // Echo
        if (delayTime > 0 && feedback > 0) {
            // The loop runs forward in place, so echoes of echoes build up: with feedback 50,
            // sample 2*delay gets half of sample delay, which already holds half of sample 0.
            int delay = (int) (delayTime * samplesPerMs);
            for (int sample = delay; sample < sampleCount || controlFlag && sample == delay; sample++) {
                outBuffer[sample] += outBuffer[sample - delay] * feedback / 100;
            }
        }

        // Filter whose coefficients follow the LFO envelope
        if (filter.sectionCounts[0] > 0 || filter.sectionCounts[1] > 0) {
            this.lfo.reset();
            // Calls to interpolate here pass sampleCount + 1 as their argument.
            int lfoValue = this.lfo.interpolate(sampleCount + 1);
            // The two return values serve as the feed-forward and feedback tap counts read from
            // FilterBank.fixedCoefficients, in 16.16 fixed point.
            int forward = this.filter.computeFilter(0, lfoValue / 65536.0F);
            int backward = this.filter.computeFilter(1, lfoValue / 65536.0F);
            // The filter is skipped entirely when there are fewer samples than taps.
            if (sampleCount >= forward + backward) {
                int index = 0;
                int limit = backward;
                boolean skipCheck = false;
                if (limit > sampleCount - forward) {
                    limit = sampleCount - forward;
                    skipCheck = controlFlag;
                }

                // Start: feedback taps limited to the samples already written
                for (; skipCheck || index < limit; index++) {
                    skipCheck = false;
                    int value = (int) ((long) outBuffer[index + forward] * FilterBank.fixedGain >> 16);
                    for (int tap = 0; tap < forward || controlFlag && tap == 0; tap++) {
                        value += (int) ((long) outBuffer[index + forward - 1 - tap] * FilterBank.fixedCoefficients[0][tap] >> 16);
                    }
                    for (int tap = 0; tap < index || controlFlag && tap == 0; tap++) {
                        value -= (int) ((long) outBuffer[index - 1 - tap] * FilterBank.fixedCoefficients[1][tap] >> 16);
                    }
                    outBuffer[index] = value;
                    lfoValue = this.lfo.interpolate(sampleCount + 1);
                }

                // Middle: blocks of 128 samples, coefficients refreshed after each block
                int chunk = 128;
                int chunkEnd = chunk;
                boolean tailSkipCheck = false;
                while (true) {
                    skipCheck = false;
                    // The block end is capped at sampleCount - forward so that index + forward
                    // stays inside the signal.
                    if (chunkEnd > sampleCount - forward) {
                        chunkEnd = sampleCount - forward;
                        skipCheck = controlFlag;
                    }
                    for (; skipCheck || index < chunkEnd; index++) {
                        skipCheck = false;
                        int value = (int) ((long) outBuffer[index + forward] * FilterBank.fixedGain >> 16);
                        for (int tap = 0; tap < forward || controlFlag && tap == 0; tap++) {
                            value += (int) ((long) outBuffer[index + forward - 1 - tap] * FilterBank.fixedCoefficients[0][tap] >> 16);
                        }
                        for (int tap = 0; tap < backward || controlFlag && tap == 0; tap++) {
                            value -= (int) ((long) outBuffer[index - 1 - tap] * FilterBank.fixedCoefficients[1][tap] >> 16);
                        }
                        outBuffer[index] = value;
                        lfoValue = this.lfo.interpolate(sampleCount + 1);
                    }

                    if (index >= sampleCount - forward && !controlFlag) {
                        break;
                    }
                    forward = this.filter.computeFilter(0, lfoValue / 65536.0F);
                    backward = this.filter.computeFilter(1, lfoValue / 65536.0F);
                    chunkEnd += chunk;
                    if (controlFlag) {
                        tailSkipCheck = true;
                        break;
                    }
                }

                // End: feed-forward taps limited to the samples that exist
                for (; tailSkipCheck || index < sampleCount; index++) {
                    tailSkipCheck = false;
                    int value = 0;
                    int start = index + forward - sampleCount;
                    for (int tap = start; tap < forward || controlFlag && tap == start; tap++) {
                        value += (int) ((long) outBuffer[index + forward - 1 - tap] * FilterBank.fixedCoefficients[0][tap] >> 16);
                    }
                    for (int tap = 0; tap < backward || controlFlag && tap == 0; tap++) {
                        value -= (int) ((long) outBuffer[index - 1 - tap] * FilterBank.fixedCoefficients[1][tap] >> 16);
                    }
                    outBuffer[index] = value;
                    // The LFO is still advanced here, but its value is not used.
                    this.lfo.interpolate(sampleCount + 1);
                }
            }
        }

        // clip
        for (int sample = 0; sample < sampleCount || controlFlag && sample == 0; sample++) {
            if (outBuffer[sample] < -32768) {
                outBuffer[sample] = -32768;
            }
            if (outBuffer[sample] > 32767) {
                outBuffer[sample] = 32767;
            }
        }
        return outBuffer;
    }

    /**
     * The low 15 bits of phase give the position within one cycle. Type 1 is a square wave, type 2
     * a sine, type 3 a sawtooth rising from -amplitude at phase 0 through 0 at 16384, and type 4 a
     * noise sample held for 2607 phase units. Any other type returns silence.
     */
    private int waveform(int amplitude, int phase, int type) {
        if (type == 1) {
            return (phase & 32767) < 16384 ? amplitude : -amplitude;
        } else if (type == 2) {
            return sineTable[phase & 32767] * amplitude >> 14;
        } else if (type == 3) {
            return ((phase & 32767) * amplitude >> 14) - amplitude;
        } else if (type == 4) {
            return noiseTable[phase / 2607 & 32767] * amplitude;
        } else {
            return 0;
        }
    }

    /**
     * Pitch and volume envelopes are read unconditionally. Each optional pair is preceded by a
     * byte: zero is consumed and the pair is skipped, while nonzero is rewound so that readHeader
     * reads it as part of the header.
     */
    public void readFrom(ByteBuffer2 buffer) {
        this.pitchEnvelope = new PointSeries();
        this.pitchEnvelope.readHeader(buffer);
        volumeEnvelope = new PointSeries();
        volumeEnvelope.readHeader(buffer);
        if (buffer.readUnsignedByte() != 0) {
            buffer.position--;
            this.vibratoRate = new PointSeries();
            this.vibratoRate.readHeader(buffer);
            this.vibratoDepth = new PointSeries();
            this.vibratoDepth.readHeader(buffer);
        }

        if (buffer.readUnsignedByte() != 0) {
            buffer.position--;
            this.tremoloRate = new PointSeries();
            this.tremoloRate.readHeader(buffer);
            this.tremoloDepth = new PointSeries();
            this.tremoloDepth.readHeader(buffer);
        }

        if (buffer.readUnsignedByte() != 0) {
            buffer.position--;
            this.gateOn = new PointSeries();
            this.gateOn.readHeader(buffer);
            this.gateOff = new PointSeries();
            this.gateOff.readHeader(buffer);
        }

        // Reads up to ten tone records and stops at a zero volume.
        for(int i = 0; i < 10; ++i) {
            int volume = buffer.readSmartUnsigned();
            if (volume == 0) {
                break;
            }

            int octave = buffer.readSmartSigned();
            int delay = buffer.readSmartUnsigned();
            // Records past the fifth are still read so that the stream stays aligned, but they are
            // discarded.
            if (i < this.toneOn.length) {
                this.toneOn[i] = volume;
                this.toneOctave[i] = octave;
                this.toneDelay[i] = delay;
            }
        }

        this.delayTime = buffer.readSmartUnsigned();
        this.feedback = buffer.readSmartUnsigned();
        this.decayMs = buffer.readUnsignedShort();
        this.sustainMs = buffer.readUnsignedShort();
        this.filter = new FilterBank();
        this.lfo = new PointSeries();
        // The filter read also fills the LFO series that render uses.
        this.filter.read(buffer, this.lfo);
    }

    /**
     * readFrom must be called before render, because pitchEnvelope, volumeEnvelope and filter are
     * null until it runs.
     */
    public VoiceRenderer() {
    }
}
