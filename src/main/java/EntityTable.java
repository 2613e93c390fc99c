/**
 * Holds a global table of entity records decoded from one packed resource: load fills the static
 * entities array, and reset clears it. load looks up the entry named by the XOR-decoded
 * resourceName, reads a record count, then reads one column of presence bytes followed by one
 * column per field. Every record's width is therefore read before any record's height. Slots whose
 * presence byte is not 1 stay null and take no bytes in any later column. Callers must run load
 * before reading entities, and again after reset.
 */
public final class EntityTable
{
    byte width;
    byte height;
    byte offsetX;
    byte offsetY;
    /**
     * Filled from an unsigned 16-bit value cast to short, so stored values from 32768 to 65535
     * read back negative; 40000 becomes -25536.
     */
    short frame;
    byte speed;
    byte direction;
    boolean flipped;
    boolean hidden;
    byte kind;
    boolean active;
    boolean dead;
    boolean blocked;
    /**
     * Read as one unsigned byte, so it is always 0 to 255, while y below takes a full four-byte
     * int.
     */
    int x;

    int y;
    /**
     * Read as one unsigned byte, range 0 to 255.
     */
    int id;
    boolean isVisible;
    boolean isEnabled;
    boolean isSolid;

    /**
     * Indexed by record position in the resource; null before load and after reset, and null at
     * any slot whose presence byte was not 1.
     */
    public static EntityTable[] entities;

    /**
     * Entry name that load looks up in PackedResources; it is fixed once, when the class
     * initialises.
     */
    private static final String resourceName;
    
    static {
        final char[] charArray = "".toCharArray();
        
        // Each character is XORed with a key chosen by its position modulo 5, so the key pattern
        // repeats every five characters; the character at index 7 falls in case 2 and takes 37.
        for (int length = charArray.length, i=0, j = length; j > i; i++) {
        	int keyId;
        	switch (i % 5) {
                case 0: {
                    keyId = 74;
                    break;
                }
                case 1: {
                    keyId = 11;
                    break;
                }
                case 2: {
                    keyId = 37;
                    break;
                }
                case 3: {
                    keyId = 121;
                    break;
                }
                default: {
                    keyId = 46;
                    break;
                }
            }
        	charArray[i] ^= keyId;
        }
        
        // Interned so the decoded name shares one String instance with any equal literal.
        resourceName = new String(charArray).intern();
    }
    
    /**
     * Private so records are created only by load.
     */
    private EntityTable() {
    }

    /**
     * Replaces the whole table from the resource. The order of the column loops below is the byte
     * layout of the entry: swapping two loops would make every later field read bytes meant for
     * another.
     */
    public static void load(final PackedResources resources) {
    	boolean setting = Settings2.flowFlag;
    	
    	int i = 0;
        int k = 0;
        int l = 0;
        int j1 = 0;
        int l1 = 0;
        int j2 = 0;
        int l2 = 0;
        int i3 = 0;
        
        final byte[] resource = resources.readEntry(resourceName);
        final ByteBuffer2 stream = new ByteBuffer2(resource);
        
        // Record count as an unsigned short, 0 to 65535; it sizes the array and bounds every
        // column loop.
        final int size = stream.readUnsignedShort();
        EntityTable.entities = new EntityTable[size];
        
        // when the flag is set, every loop runs its first pass before checking its bound
        boolean skipCheck = setting;
        while (skipCheck || i != size) {
            skipCheck = false;
            // Only a presence byte equal to 1 creates a record. With size 3 and bytes 1,0,1, slot
            // 1 stays null, and each later one-byte column consumes two bytes.
            if (stream.readUnsignedByte() == 1) {
            	entities[i] = new EntityTable();
            }
            i++;
        }
        
        skipCheck = setting;
        while (skipCheck || k != size) {
            skipCheck = false;
        	/* bool isVisible */
            if (entities[k] != null) {
                // Any byte other than 1, including 2 or 255, yields false; the same holds for
                // every boolean column.
                entities[k].isVisible = (stream.readUnsignedByte() == 1);
            }
            k++;
        }
        
        skipCheck = setting;
        while (skipCheck || l != size) {
            skipCheck = false;
        	/* bool isEnabled */
            if (entities[l] != null) {
                entities[l].isEnabled = (stream.readUnsignedByte() == 1);
            }
            l++;
        }
        
        skipCheck = setting;
        while (skipCheck || j1 != size) {
            skipCheck = false;
        	/* bool isSolid */
            if (entities[j1] != null) {
                entities[j1].isSolid = (stream.readUnsignedByte() == 1);
            }
            j1++;
        }
        
        skipCheck = setting;
        while (skipCheck || l1 != size) {
            skipCheck = false;
        	/* byte width (signed) */
            if (entities[l1] != null) {
                // Signed read, so a stored 0xFF gives -1; the other signed byte columns behave the
                // same way.
                entities[l1].width = stream.readByte();
            }
            l1++;
        }
        
        skipCheck = setting;
        while (skipCheck || j2 != size) {
            skipCheck = false;
        	/* byte height (signed) */
            if (entities[j2] != null) {
                entities[j2].height = stream.readByte();
            }
            j2++;
        }
        
        skipCheck = setting;
        while (skipCheck || l2 != size) {
            skipCheck = false;
        	/* byte offsetX (signed) */
            if (entities[l2] != null) {
                entities[l2].offsetX = stream.readByte();
            }
            l2++;
        }
        
        skipCheck = setting;
        while (skipCheck || i3 != size) {
            skipCheck = false;
        	/* byte offsetY (signed) */
            if (entities[i3] != null) {
                entities[i3].offsetY = stream.readByte();
            }
            i3++;
        }
        
        int n = 0;
        skipCheck = setting;
        while (skipCheck || n != size) {
            skipCheck = false;
        	/* short frame */
            if (entities[n] != null) {
                entities[n].frame = (short)stream.readUnsignedShort();
            }
            n++;
        }
        
        int n2 = 0;
        skipCheck = setting;
        while (skipCheck || n2 != size) {
            skipCheck = false;
        	/* byte speed (signed) */
            if (entities[n2] != null) {
                entities[n2].speed = stream.readByte();
            }
            n2++;
        }
        
        int n3 = 0;
        skipCheck = setting;
        while (skipCheck || n3 != size) {
            skipCheck = false;
        	/* byte direction (signed) */
            if (entities[n3] != null) {
                entities[n3].direction = stream.readByte();
            }
            n3++;
        }
        
        int n4 = 0;
        skipCheck = setting;
        while (skipCheck || n4 != size) {
            skipCheck = false;
        	/* bool flipped */
            if (entities[n4] != null) {
                entities[n4].flipped = (stream.readUnsignedByte() == 1);
            }
            n4++;
        }
        
        int n5 = 0;
        skipCheck = setting;
        while (skipCheck || n5 != size) {
            skipCheck = false;
        	/* bool hidden */
            if (entities[n5] != null) {
                entities[n5].hidden = (stream.readUnsignedByte() == 1);
            }
            n5++;
        }
        
        int n6 = 0;
        skipCheck = setting;
        while (skipCheck || n6 != size) {
            skipCheck = false;
        	/* byte kind (signed) */
            if (entities[n6] != null) {
                entities[n6].kind = stream.readByte();
            }
            n6++;
        }
        
        int n7 = 0;
        skipCheck = setting;
        while (skipCheck || n7 != size) {
            skipCheck = false;
        	/* bool active */
            if (entities[n7] != null) {
                entities[n7].active = (stream.readUnsignedByte() == 1);
            }
            n7++;
        }
        
        int n8 = 0;
        skipCheck = setting;
        while (skipCheck || n8 != size) {
            skipCheck = false;
        	/* bool dead */
            if (entities[n8] != null) {
                entities[n8].dead = (stream.readUnsignedByte() == 1);
            }
            n8++;
        }
        
        int n9 = 0;
        skipCheck = setting;
        while (skipCheck || n9 != size) {
            skipCheck = false;
        	/* bool blocked */
            if (entities[n9] != null) {
                entities[n9].blocked = (stream.readUnsignedByte() == 1);
            }
            n9++;
        }
        
        int n10 = 0;
        skipCheck = setting;
        while (skipCheck || n10 != size) {
            skipCheck = false;
        	/* unsigned byte x */
            if (entities[n10] != null) {
                entities[n10].x = stream.readUnsignedByte();
            }
            n10++;
        }
        
        int n11 = 0;
        skipCheck = setting;
        while (skipCheck || n11 != size) {
            skipCheck = false;
        	/* int y */
            if (entities[n11] != null) {
                // Takes four bytes per present record, so this column is four times as long as a
                // one-byte column.
                entities[n11].y = stream.readInt();
            }
            n11++;
        }
        
        int n12 = 0;
        skipCheck = setting;
        while (skipCheck || n12 != size) {
            skipCheck = false;
        	/* unsigned byte id */
            if (entities[n12] != null) {
                // Last column read; any bytes after it in the entry are left unread.
                entities[n12].id = stream.readUnsignedByte();
            }
            n12++;
        }
    }
    
    public static void reset() {
        // Drops the table; until load runs again, readers of entities see null.
        EntityTable.entities = null;
    }
}
