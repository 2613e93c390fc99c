/*
 * Finds the hardware address of the interface bound to the local host address, formats it byte by
 * byte and keeps it in a static field for getMacAddress. Both the format pattern and the fallback
 * address come from decode in the static block. Until loadMacAddress succeeds, getMacAddress
 * returns that fallback value.
 */
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NetworkUtil {

    private static final String hexFormat;

    /**
     * Starts as the decoded fallback and is replaced only when loadMacAddress finds a hardware
     * address.
     */
    private static String macAddress;

    public static String getMacAddress() {
        return NetworkUtil.macAddress;
    }

    public static void loadMacAddress() throws UnknownHostException, SocketException {
        final InetAddress localhostAddr = InetAddress.getLocalHost();
        // getByInetAddress can return null when no interface carries the local host address, which
        // the next line handles.
        final NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localhostAddr);
        final byte[] hardwareAddr = networkInterface == null ? null : networkInterface.getHardwareAddress();
        // With no interface or no hardware address, the method returns early and leaves macAddress
        // unchanged.
        if (hardwareAddr == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hardwareAddr.length; ++i) {
            // Each byte is formatted with the decoded pattern and passed as a boxed Byte, together
            // with one extra string argument.
            sb.append(String.format(NetworkUtil.hexFormat, new Object[] { hardwareAddr[i], (i < hardwareAddr.length - 1) ? "" : "" }));
        }
        NetworkUtil.macAddress = sb.toString();
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 62;
                    break;
            }
            // The key cycles with the index modulo 5; for example, index 3 gives 3 % 5 = 3, so
            // that character is XORed with 26.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // These run when the class loads, so hexFormat is set before loadMacAddress formats any
        // byte.
        hexFormat = decode("");
        macAddress = decode("");
    }
}
