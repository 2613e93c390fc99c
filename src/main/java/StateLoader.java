/*
 * Restores saved display and option settings from a binary file in the logger's directory. It
 * reads fields in the same order that StateSaver writes them and starts saves on a background
 * thread. A missing file or read error is swallowed, leaving any field not yet reached at its
 * current value.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class StateLoader {
	private static final String fileSuffix;

	public static void saveAsync() {
		// Returns at once; the file is written later on the new thread.
		new Thread(new StateSaver()).start();
	}

	public static void load() {
		try (final DataInputStream dataInputStream = new DataInputStream(new FileInputStream(new File(String.valueOf(Logger.getDirectory()) + fileSuffix)))) {
			Display.version = dataInputStream.readInt();
			// Only the listed versions are kept; any other value becomes 0.
			if (Display.version != 562 && Display.version != 525 && Display.version != 535 && Display.version != 474) {
				Display.version = 0;
			}
			Display.log.setLevel(dataInputStream.readInt());
			Display.fastMode = (dataInputStream.readInt() == 1);
			Display.soundOn = (dataInputStream.readInt() == 1);
			// A one-byte, 1-based index into Display.history; 0 or an out-of-range value selects
			// nothing.
			final int n = dataInputStream.read();
			if (n <= Display.history.size() && n > 0) {
				Display.select(Display.history.get(n - 1));
			}
			Display.mode = dataInputStream.read();
			Display.locked = dataInputStream.readBoolean();
			Display.timeout = dataInputStream.readInt();
			Display.muted = dataInputStream.readBoolean();
			Display.visible = dataInputStream.readBoolean();
			Display.alpha = dataInputStream.read();
			Display.debug = dataInputStream.readBoolean();
			Options2.showHints = dataInputStream.readBoolean();
			Options2.showTips = dataInputStream.readBoolean();
			Display.compact = dataInputStream.readBoolean();
			Display.large = dataInputStream.readBoolean();
			// alpha is saved as a single byte, so -1 comes back as 255 and is mapped back to -1
			// here.
			if (Display.alpha < -1 || Display.alpha >= 255) {
				Display.alpha = -1;
			}
		}
		catch (final Exception ex) {}
	}

	static {
		// the file suffix is stored XOR-encoded
		final char[] chars = "".toCharArray();
		// Each character is XORed with a key chosen by its position modulo 5.
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 20;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 123;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		fileSuffix = new String(chars).intern();
	}
}
