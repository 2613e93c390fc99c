/*
 * Works out storage path strings once, at class load: the static initializer decodes name strings,
 * picks basePath by whether two files exist, and appends a suffix to form fullPath.
 */
import java.io.File;

public class StoragePaths {
	public static String basePath;
	public static final String fullPath;
	public static final String secondaryName;
	public static final String thirdName;
	public static final String fourthName;
	public static final String firstName;

	private static final String[] lookupStrings = new String[3];
	static {
		firstName = decode("");
		secondaryName = decode("");
		thirdName = decode("");
		fourthName = decode("");
		lookupStrings[0] = decode("");
		lookupStrings[1] = decode("");
		lookupStrings[2] = decode("");
		File file = new File(lookupStrings[2]);
		File secondFile = new File(lookupStrings[0]);
		// Both files must exist to use the decoded base path; otherwise a system property value
		// plus a suffix is used.
		if (file.exists() && secondFile.exists()) {
			basePath = decode("");
		} else {
			// Fallback to default storage path
			basePath = new StringBuilder(String.valueOf(System.getProperty(lookupStrings[1])))
					.append(decode("")).toString();
		}
		fullPath = new StringBuilder(String.valueOf(basePath)).append(decode(""))
				.toString();

	}

	/**
	 * XORs each char with a position-keyed value and interns the result, so equal results share
	 * one String instance.
	 */
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			cs[i] ^= keyAt(i);
		}
		return new String(cs).intern();
	}

	/**
	 * The key repeats every five positions; index 7 gets the same key as index 2.
	 */
	private static int keyAt(int i) {
		return i % 5 == 0 ? 123
				: i % 5 == 1 ? 94
						: i % 5 == 2 ? 48
								: i % 5 == 3 ? 3 : 41;
	}
}
