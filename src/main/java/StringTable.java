/**
 * Builds decodedStrings once, at class load. Each entry's characters are XORed with a key that
 * repeats every five positions, and the results are interned into an array of stringCount slots.
 * flags is filled with 26 true values.
 */
final class StringTable {
	public static int stringCount = 25;
	public static String[] decodedStrings;
	public static boolean[] flags;

	static {
		/* decode string table */
		String[] strArray=new String[stringCount];
		int entries=0;String tmp="";
		int decodeStep=-1;
		do {
			/* decode one table entry */
			char[] chars=tmp.toCharArray();
			int elementCount=chars.length;
			// The key depends only on a character's position, so XORing the result again restores
			// the input.
			for(int idx=0;idx<elementCount;idx++) {
				int key;
				switch(idx%5) {
				case 0:
					key=14;break;
				case 1:
					key=55;break;
				case 2:
					key=22;break;
				case 3:
					key=54;break;
				default:
					key=74;break;
				}
				chars[idx]^=key;
			}
			// The first entry comes from tmp's initial value; each later entry is loaded by the
			// switch below, selected by decodeStep.
			strArray[entries]=new String(chars).intern();
			entries++;

			/* load the next table entry */
			decodeStep++;
			// decodeStep is at least 0 after this increment, so the loop ends once entries reaches
			// stringCount.
			switch(decodeStep) {
			case 0:
				tmp="";break;
			case 1:
				tmp="";break;
			case 2:
				tmp="";break;
			case 3:
				tmp="";break;
			case 4:
				tmp="";break;
			case 5:
				tmp="";break;
			case 6:
				tmp="";break;
			case 7:
				tmp="";break;
			case 8:
				tmp="";break;
			case 9:
				tmp="";break;
			case 10:
				tmp="";break;
			case 11:
				tmp="";break;
			case 12:
				tmp="";break;
			case 13:
				tmp="";break;
			case 14:
				tmp="";break;
			case 15:
				tmp="";break;
			case 16:
				tmp="";break;
			case 17:
				tmp="";break;
			case 18:
				tmp="";break;
			case 19:
				tmp="";break;
			case 20:
				tmp="";break;
			case 21:
				tmp="";break;
			case 22:
				tmp="";break;
			case 23:
				tmp="";break;
			default:
				tmp="";break;
			}
		} while(entries<stringCount&decodeStep>=0);

		/* save decoded string table */
		decodedStrings=strArray;
		flags = new boolean[] { true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, true, true };
	}
}
