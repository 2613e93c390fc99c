/*
 * Hashes byte arrays with one MessageDigest created when the class loads and renders the digest as
 * lowercase hex. The static block looks up the algorithm through decode, so the digest exists
 * before any call to hashHex. Every call shares that single digest instance.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    private static MessageDigest messageDigest;

    static {
        try {
            HashUtil.messageDigest = MessageDigest.getInstance(decode(""));
        }
        catch (NoSuchAlgorithmException e) {
            // If the algorithm lookup fails, the trace is printed and messageDigest stays null, so
            // any later hashHex call throws NullPointerException.
            e.printStackTrace();
        }
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 75;
                    break;
            }
            // The key cycles with the index modulo 5; for example, index 7 gives 7 % 5 = 2, so
            // that character is XORed with 6.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static String hashHex(final byte[] data) {
        // digest(data) hashes the whole array and resets the shared digest, so each call starts
        // from a clean state.
        final byte[] digest = HashUtil.messageDigest.digest(data);
        final StringBuffer sb = new StringBuffer();
        for (final byte b : digest) {
            // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and prints as
            // "ff".
            final int v = b & 0xFF;
            // Pads single hex digits so every byte takes two characters; byte 10 becomes "0a" and
            // not "a".
            if (v < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }
}
