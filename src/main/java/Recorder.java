/*
 * Records mono audio from the default capture line that matches an 8000 Hz, 16-bit signed
 * little-endian format. record blocks in a read loop on the calling thread and checks the static
 * recording flag before each read. The loop never changes that flag, so it ends only when the flag
 * is set to false elsewhere. It then returns the accumulated raw PCM bytes, or null if the line
 * cannot be opened or any exception occurs.
 */
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class Recorder {

    /**
     * Decoded once and passed as the first argument to Display.log.print when no line is
     * available.
     */
    private static final String tag = decode("");
    /**
     * Read before each capture step; the first time it is false, record returns what it has
     * gathered so far.
     */
    public static boolean recording = false;

    /**
     * Uses the same XOR scheme as the cache's decoder, with a different cycle of five keys.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * One channel of 2-byte samples at 8000 samples per second gives 16000 bytes of audio per
     * second.
     */
    private static AudioFormat createFormat() {
        float sampleRate = 8000.0F;
        int sampleSizeInBits = 16;
        int channels = 1;
        boolean signed = true;
        boolean bigEndian = false;
        return new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
    }

    public static byte[] record() {
        // Captures microphone input until recording is switched off and returns it.
        boolean readFirst = Settings2.controlFlag;

        try {
            AudioFormat format = createFormat();
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            AudioSystem.isLineSupported(info);
            TargetDataLine line;

            try {
                line = (TargetDataLine) AudioSystem.getLine(info);
                line.open(format);

            } catch (LineUnavailableException e) {
                Display.log.print(tag, 0, "");
                return null;
            }
            ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream();

            // Read a fifth of the line's buffer at a time
            int bufferSize = line.getBufferSize();
            // For example, a 16000-byte line buffer gives 3200-byte reads, which is 0.2 seconds of
            // audio at this format.
            byte[] buffer = new byte[bufferSize/5];

            // Start capturing; the line is closed when recording is switched off or reading fails
            try (line) {
                line.start();

                // Keep reading while recording is switched on
                while (true){
                    if (!readFirst && !recording) return audioBuffer.toByteArray();
                    readFirst = false;

                    int n  = line.read(buffer, 0, buffer.length); // Get up to N bytes of data from microphone
                    // Only the n bytes actually read are kept, because read can return fewer than
                    // requested.
                    audioBuffer.write(buffer, 0, n);
                }
            }

        } catch (Exception e) {
            // Any failure, including one in mid-recording, discards the partial audio and returns
            // null.
            e.printStackTrace();
            return null;
        }
    }
}
