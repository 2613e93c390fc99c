/*
 * Writes the current display and option settings to a binary file under the logger's directory, in
 * the field order that StateLoader.load reads back. Any error is silently dropped.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

class StateSaver implements Runnable {
	private static final String fileSuffix;

	@Override
	public void run() {
		try (final DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(new File(String.valueOf(Logger.getDirectory()) + fileSuffix)))) {
			dataOutputStream.writeInt(Display.version);
			dataOutputStream.writeInt(Display.log.level);
			dataOutputStream.writeInt(Display.fastMode ? 1 : 0);
			dataOutputStream.writeInt(Display.soundOn ? 1 : 0);
			// write keeps only the low 8 bits, so this index, mode and alpha are each stored as
			// one byte. 0 marks no current selection.
			dataOutputStream.write((Display.current() == null) ? 0 : Display.current().getIndex());
			dataOutputStream.write(Display.mode);
			dataOutputStream.writeBoolean(Display.locked);
			dataOutputStream.writeInt(Display.timeout);
			dataOutputStream.writeBoolean(Display.muted);
			dataOutputStream.writeBoolean(Display.visible);
			// -1 is written as byte 255, which the loader turns back into -1.
			dataOutputStream.write(Display.alpha);
			dataOutputStream.writeBoolean(Display.debug);
			dataOutputStream.writeBoolean(Options2.showHints);
			dataOutputStream.writeBoolean(Options2.showTips);
			dataOutputStream.writeBoolean(Display.compact);
			dataOutputStream.writeBoolean(Display.large);
		}
		catch (final Exception ex) {}
	}

	static {
		// the file suffix is stored XOR-encoded
		final char[] chars = "".toCharArray();
		// Uses the same position-modulo-5 XOR scheme as the loader, with its own keys.
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0:
					key = 79;
					break;
				case 1:
					key = 125;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 65;
					break;
				default:
					key = 31;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		fileSuffix = new String(chars).intern();
	}
}
