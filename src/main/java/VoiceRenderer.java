/**
 * Synthesizes one instrument voice into 16-bit PCM samples from envelope-controlled tones.
 */
final class VoiceRenderer {

    private static int[] outBuffer;
    private static int[] noiseTable;
    private static int[] sineTable;
    private int feedback = 100;

    private final int[] toneOn = new int[5];
    private final int[] toneOctave = new int[5];
    private final int[] toneDelay = new int[5];
    private PointSeries envE;
    private PointSeries envH;
    private PointSeries envB;
    private PointSeries envF;
    private int delayTime;
    private FilterBank filter;
    private PointSeries envA;
    private PointSeries envC;
    private PointSeries lfo;
    private PointSeries envG;
    private PointSeries envCDecay;
    int decayMs = 500;
    int sustainMs;

    private static final int[] phases = new int[5];
    private static final int[] delayOffsets = new int[5];
    private static final int[] amplitudes = new int[5];
    private static final int[] steps = new int[5];
    private static final int[] drifts = new int[5];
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
            sineTable[i] = (int)(Math.sin((double)i / 5215.1903D) * 16384.0D);
        }
        outBuffer = new int[220500];
    }

    public int[] render(int sampleCount, int durationMs) {
        boolean cc = Settings2.controlFlag;
        for (int sample = 0; sample < sampleCount || cc && sample == 0; sample++) {
            outBuffer[sample] = 0;
        }

        if (durationMs < 10) {
            return outBuffer;
        }
        double samplesPerMs = sampleCount / (durationMs + 0.0D);
        this.envA.reset();
        envB.reset();

        int cPhase = 0;
        int cPhaseInit = 0;
        int cPhaseDelta = 0;
        if (envC != null) {
            envC.reset();
            this.envCDecay.reset();
            cPhase = (int) ((envC.deltaValue - envC.initialValue) * 32.768D / samplesPerMs);
            cPhaseInit = (int) (envC.initialValue * 32.768D / samplesPerMs);
        }

        int ePhaseDelta = 0;
        int eBase = 0;
        int ePhase = 0;
        if (envE != null) {
            envE.reset();
            envF.reset();
            ePhaseDelta = (int) ((envE.deltaValue - envE.initialValue) * 32.768D / samplesPerMs);
            eBase = (int) (envE.initialValue * 32.768D / samplesPerMs);
        }

        for (int tone = 0; tone < 5; tone++) {
            if (this.toneOn[tone] != 0) {
                phases[tone] = 0;
                delayOffsets[tone] = (int) ((double) toneDelay[tone] * samplesPerMs);
                amplitudes[tone] = (this.toneOn[tone] << 14) / 100;
                steps[tone] = (int) ((double) (envA.deltaValue - envA.initialValue) * 32.768D * Math.pow(1.0057929410678534D, (double) toneOctave[tone]) / samplesPerMs);
                drifts[tone] = (int) ((double) envA.initialValue * 32.768D * Math.pow(1.0057929410678534D, (double) toneOctave[tone]) / samplesPerMs);
            }
        }

        // Tone synthesis with optional vibrato (envC) and tremolo (envE)
        for (int sample = 0; sample < sampleCount || cc && sample == 0; sample++) {
            int pitch = this.envA.interpolate(sampleCount);
            int volume = envB.interpolate(sampleCount);
            if (envC != null) {
                int rate = envC.interpolate(sampleCount);
                pitch += this.waveform(this.envCDecay.interpolate(sampleCount), cPhaseDelta, envC.mode) >> 1;
                cPhaseDelta += (rate * cPhase >> 16) + cPhaseInit;
            }

            if (envE != null) {
                int rate = envE.interpolate(sampleCount);
                volume = (int) ((long) volume * ((this.waveform(envF.interpolate(sampleCount), ePhase, envE.mode) >> 1) + 32768) >> 15);
                ePhase += (rate * ePhaseDelta >> 16) + eBase;
            }

            for (int tone = 0; tone < 5; tone++) {
                if (this.toneOn[tone] != 0) {
                    int position = sample + delayOffsets[tone];
                    if (position < sampleCount) {
                        outBuffer[position] += this.waveform(volume * amplitudes[tone] >> 15, phases[tone], this.envA.mode);
                        phases[tone] += (pitch * steps[tone] >> 16) + drifts[tone];
                    }
                }
            }
        }

        // Gate: alternately silences and passes the signal
        if (this.envG != null) {
            this.envG.reset();
            this.envH.reset();
            int counter = 0;
            boolean flag = true;
            for (int sample = 0; sample < sampleCount || cc && sample == 0; sample++) {
                int onValue = this.envG.interpolate(sampleCount);
                int offValue = this.envH.interpolate(sampleCount);
                int threshold;
                if (flag) {
                    threshold = this.envG.initialValue + ((this.envG.deltaValue - this.envG.initialValue) * onValue >> 8);
                    if (cc) {
                        threshold = this.envG.initialValue
                                + ((this.envG.deltaValue - this.envG.initialValue) * offValue >> 8);
                    }
                } else {
                    threshold = this.envG.initialValue + ((this.envG.deltaValue - this.envG.initialValue) * offValue >> 8);
                }

                counter += 256;
                if (counter >= threshold) {
                    counter = 0;
                    flag = !flag;
                }

                if (flag) {
                    outBuffer[sample] = 0;
                }
            }
        }

        // Echo
        if (delayTime > 0 && feedback > 0) {
            int delay = (int) ((double) delayTime * samplesPerMs);
            for (int sample = delay; sample < sampleCount || cc && sample == delay; sample++) {
                outBuffer[sample] += outBuffer[sample - delay] * feedback / 100;
            }
        }

        // Filter whose coefficients follow the LFO envelope
        if (filter.sectionCounts[0] > 0 || filter.sectionCounts[1] > 0) {
            this.lfo.reset();
            int lfoValue = this.lfo.interpolate(sampleCount + 1);
            int forward = this.filter.computeFilter(0, lfoValue / 65536.0F);
            int backward = this.filter.computeFilter(1, lfoValue / 65536.0F);
            if (sampleCount >= forward + backward) {
                int index = 0;
                int limit = backward;
                boolean skipCheck = false;
                if (limit > sampleCount - forward) {
                    limit = sampleCount - forward;
                    skipCheck = cc;
                }

                // Start: feedback taps limited to the samples already written
                for (; skipCheck || index < limit; index++) {
                    skipCheck = false;
                    int value = (int) ((long) outBuffer[index + forward] * FilterBank.fixedGain >> 16);
                    for (int tap = 0; tap < forward || cc && tap == 0; tap++) {
                        value += (int) ((long) outBuffer[index + forward - 1 - tap] * FilterBank.fixedCoefficients[0][tap] >> 16);
                    }
                    for (int tap = 0; tap < index || cc && tap == 0; tap++) {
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
                    if (chunkEnd > sampleCount - forward) {
                        chunkEnd = sampleCount - forward;
                        skipCheck = cc;
                    }
                    for (; skipCheck || index < chunkEnd; index++) {
                        skipCheck = false;
                        int value = (int) ((long) outBuffer[index + forward] * FilterBank.fixedGain >> 16);
                        for (int tap = 0; tap < forward || cc && tap == 0; tap++) {
                            value += (int) ((long) outBuffer[index + forward - 1 - tap] * FilterBank.fixedCoefficients[0][tap] >> 16);
                        }
                        for (int tap = 0; tap < backward || cc && tap == 0; tap++) {
                            value -= (int) ((long) outBuffer[index - 1 - tap] * FilterBank.fixedCoefficients[1][tap] >> 16);
                        }
                        outBuffer[index] = value;
                        lfoValue = this.lfo.interpolate(sampleCount + 1);
                    }

                    if (index >= sampleCount - forward && !cc) {
                        break;
                    }
                    forward = this.filter.computeFilter(0, lfoValue / 65536.0F);
                    backward = this.filter.computeFilter(1, lfoValue / 65536.0F);
                    chunkEnd += chunk;
                    if (cc) {
                        tailSkipCheck = true;
                        break;
                    }
                }

                // End: feed-forward taps limited to the samples that exist
                for (; tailSkipCheck || index < sampleCount; index++) {
                    tailSkipCheck = false;
                    int value = 0;
                    int start = index + forward - sampleCount;
                    for (int tap = start; tap < forward || cc && tap == start; tap++) {
                        value += (int) ((long) outBuffer[index + forward - 1 - tap] * FilterBank.fixedCoefficients[0][tap] >> 16);
                    }
                    for (int tap = 0; tap < backward || cc && tap == 0; tap++) {
                        value -= (int) ((long) outBuffer[index - 1 - tap] * FilterBank.fixedCoefficients[1][tap] >> 16);
                    }
                    outBuffer[index] = value;
                    this.lfo.interpolate(sampleCount + 1);
                }
            }
        }

        // clip
        for (int sample = 0; sample < sampleCount || cc && sample == 0; sample++) {
            if (outBuffer[sample] < -32768) {
                outBuffer[sample] = -32768;
            }
            if (outBuffer[sample] > 32767) {
                outBuffer[sample] = 32767;
            }
        }
        return outBuffer;
    }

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

    public void readFrom(ByteBuffer2 buffer) {
        this.envA = new PointSeries();
        this.envA.readHeader(buffer);
        envB = new PointSeries();
        envB.readHeader(buffer);
        if (buffer.readUnsignedByte() != 0) {
            buffer.position--;
            this.envC = new PointSeries();
            this.envC.readHeader(buffer);
            this.envCDecay = new PointSeries();
            this.envCDecay.readHeader(buffer);
        }

        if (buffer.readUnsignedByte() != 0) {
            buffer.position--;
            this.envE = new PointSeries();
            this.envE.readHeader(buffer);
            this.envF = new PointSeries();
            this.envF.readHeader(buffer);
        }

        if (buffer.readUnsignedByte() != 0) {
            buffer.position--;
            this.envG = new PointSeries();
            this.envG.readHeader(buffer);
            this.envH = new PointSeries();
            this.envH.readHeader(buffer);
        }

        for(int i = 0; i < 10; ++i) {
            int volume = buffer.readSmartUnsigned();
            if (volume == 0) {
                break;
            }

            int octave = buffer.readSmartSigned();
            int delay = buffer.readSmartUnsigned();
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
        this.filter.read(buffer, this.lfo);
    }

    public VoiceRenderer() {
    }
}
