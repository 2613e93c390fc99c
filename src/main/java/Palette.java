/**
 * Holds palette entries decoded from two opcode streams in a packed resource, each with an RGB
 * color, derived HSL values, a jittered 16-bit packed color and a sprite id. load fills the shared
 * static array, taking the leading entries from one stream and the remaining slots from the other.
 * It then sets every entry's stored RGB to white but keeps the values already derived from it.
 * decode reads opcodes until a zero and passes colors to setColor, whose hue and range math
 * depends on Settings2.flowFlag.
 */
public final class Palette {

    /**
     * Shared by all loads. It is allocated once from the index stream's count and reused on later
     * calls.
     */
    public static Palette[] palettes;
    public int colorRgb;
    public int spriteId;
    public boolean visible;
    public int hue;
    public int saturation;
    public int lightness;
    public int chromaStep;
    public int range;
    /**
     * A 16-bit HSL value with hue in 6 bits, saturation in 3 and lightness in 7, built by packHsl
     * from jittered values.
     */
    public int packedColor;
    private static final String[] messages = new String[] { "", "", "" };
    
	public static void load(PackedResources resources) {
	   
		// The entry names come from messages. The index stream supplies the array size and, after
		// its count, the data for the later entries.
		ByteBuffer2 dataIndex = new ByteBuffer2(resources.readEntry(messages[1]));
		ByteBuffer2 dataPalettes = new ByteBuffer2(resources.readEntry(messages[2]));
		int indexedPaletteCount = dataIndex.readUnsignedShort();
		int paletteCount = dataPalettes.readUnsignedShort();
		
	    try {
            // The array is allocated only on the first call. A later load writes into the existing
            // array and keeps its length.
            if (palettes == null) 
                palettes = new Palette[indexedPaletteCount];
        } catch (Exception e) {
            throw e;
        }
        
		// Entries below paletteCount are decoded from dataPalettes. A failure in one entry is
		// printed, and the loop goes on to the next entry.
		for (int i = 0; i < paletteCount; i++) {
		    try {
		        try {
	                if ((palettes[i] == null)) 
						palettes[i] = new Palette();
	            } catch (Exception e) {
	                throw e;
	            }
			    palettes[i].decode(dataPalettes);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
		
		try {
    		// Slots from paletteCount up to indexedPaletteCount are decoded from dataIndex,
    		// continuing right after its count. If paletteCount is the larger count, this loop
    		// does nothing.
    		for (int v = paletteCount; v < indexedPaletteCount; v++) {
    		    try {
    			    try {
    	                if (palettes[v] == null) 
    	                    palettes[v] = new Palette();
                    } catch (Exception e) {
                        throw e;
                    }
    			    palettes[v].decode(dataIndex);
    		    } catch (Exception e) {
    		        e.printStackTrace();
    		    }
    		}
	
		// This runs after all decoding, so setColor has already used the decoded RGB. Only
		// colorRgb is overwritten, with 0xFFFFFF.
		resetColors();
	        
        } catch (Exception e) {
            throw e;
        }
    }

    private static void resetColors() {
            	  
        for (Palette palette : palettes) {
            if (palette != null)
                palette.colorRgb = 16777215;
        }
    }

    /**
     * Reads opcode and payload pairs until opcode 0. An unknown opcode is printed and consumes no
     * payload, so the bytes after it are read as further opcodes.
     */
    private void decode(ByteBuffer2 dat) {
        while (true) {
            int opcode = dat.readUnsignedByte();

            if (opcode == 0)
                break;

            if (opcode == 1) {
                colorRgb = dat.readMedium();
						
				// When Display's color filter is on, any color in this fixed set is replaced by
				// white before the HSL values are derived.
				if(Display.isColorFilterEnabled() && (   
                        colorRgb==3502602||
                        colorRgb==5269515||
                        colorRgb==7890955||
                        colorRgb==7121936||
                        colorRgb==8492337||
                        colorRgb==5793803||
                        colorRgb==3692079||
                        colorRgb==5284024||
                        colorRgb==22632||
                        colorRgb==8697796||
                        colorRgb==13351542||
                        colorRgb==3760661||
                        colorRgb==4008715||
                        colorRgb==6697728||
                        colorRgb==6702097||
                        colorRgb==13351542||
                        colorRgb==2583847||
                        colorRgb==4008715||
                        colorRgb==6573598||
                        colorRgb==6638859||
                        colorRgb==6697728||
                        colorRgb==6702097
                ))
							colorRgb=16777215;
                
                setColor(colorRgb);
            } else if (opcode == 2) {
                spriteId = dat.readUnsignedByte();
            } else if (opcode == 3) {
                // no payload
            } else if (opcode == 5) {
                visible = false;
            } else if (opcode == 6) {
                // The text is read only to move past it.
                dat.readLine();
            } else if (opcode == 7) {
                // Opcode 7 takes its new packedColor from this color, then restores the earlier
                // hue, saturation, lightness and chroma step, and sets range to that chroma step.
                int savedHue = hue;
                int savedSaturation = saturation;
                int savedLightness = lightness;
                int savedChromaStep = chromaStep;
                setColor(dat.readMedium());
                hue = savedHue;
                saturation = savedSaturation;
                lightness = savedLightness;
                range = chromaStep = savedChromaStep;
            } else {
                System.out.println(messages[0] + opcode);
            }
        }

    }

    /**
     * Converts RGB to HSL, dividing each channel by 256 so every value stays below 1. Example for
     * 0xFF0000 with the flag clear: r is 0.996, g and b are 0, l is 0.498, s is 1 and h is 0,
     * giving hue 0, saturation 256 clamped to 255, lightness 127, range 255 and chromaStep 0.
     */
    private void setColor(int colorRgb) {
        boolean flow = Settings2.flowFlag;
        double r = ((colorRgb >> 16) & 0xFF) / 256.0;
        double g = ((colorRgb >> 8) & 0xFF) / 256.0;
        double b = (colorRgb & 0xFF) / 256.0;
        double min = r;
        if (g < min)
            min = g;
        if (b < min)
            min = b;
        double max = r;
        if (g > max)
            max = g;
        if (b > max)
            max = b;
        double h = 0.0;
        double s = 0.0;
        double l = (min + max) / 2.0;
        hueCalc:
        if (min != max) {
            if (l < 0.5)
                s = (max - min) / (max + min);
            if (l >= 0.5)
                s = (max - min) / (2.0 - max - min);

            // with the flag set, the later hue cases are checked as well
            if (r == max) {
                h = (g - b) / (max - min);
                // Only a tie between red and blue as the maximum changes the result. For 0xFF00FF,
                // with the flag clear h stays -1 and hue is -42, while with the flag set the blue
                // case gives h 5 and hue 213.
                if (!flow)
                    break hueCalc;
            }
            if (g == max) {
                h = 2.0 + (b - r) / (max - min);
                if (!flow)
                    break hueCalc;
            }
            if (b == max) {
                h = 4.0 + (r - g) / (max - min);
            }
        }
        // Grey inputs skip the block above, leaving h and s at 0. hue is not clamped, so a
        // negative h from the red case gives a negative hue.
        h /= 6.0d;
        hue = (int) (h * 256.0);
        saturation = (int) (s * 256.0);
        lightness = (int) (l * 256.0);
        if (saturation < 0) {
            saturation = 0;
        } else if (saturation > 255) {
            saturation = 255;
        }
        if (lightness < 0) {
            lightness = 0;
        } else if (lightness > 255) {
            lightness = 255;
        }
        // With the flag set, light colors use l instead of 1 - l, so range grows with lightness.
        if (l > 0.5) {
            range = (int) ((1.0 - l) * s * 512.0);
            if (flow)
                range = (int) (l * s * 512.0);
        } else {
            range = (int) (l * s * 512.0);
        }
        // A floor of 1 keeps range positive for greys and very dark colors.
        if (range < 1) {
            range = 1;
        }
        chromaStep = (int) (h * range);
        // The random offsets run from -8 to 7 for hue and from -24 to 23 for saturation and
        // lightness. They are drawn again on every call, so the same RGB can give different
        // packedColor values.
        int jitterHue = hue + (int) (Math.random() * 16.0) - 8;
        if (jitterHue < 0) {
            jitterHue = 0;
        } else if (jitterHue > 255) {
            jitterHue = 255;
        }

        int jitterSaturation = saturation + (int) (Math.random() * 48.0) - 24;
        if (jitterSaturation < 0) {
            jitterSaturation = 0;
        } else if (jitterSaturation > 255) {
            jitterSaturation = 255;
        }
        int jitterLightness = lightness + (int) (Math.random() * 48.0) - 24;
        if (jitterLightness < 0) {
            jitterLightness = 0;
        } else if (jitterLightness > 255) {
            jitterLightness = 255;
        }
        packedColor = packHsl(jitterHue, jitterSaturation, jitterLightness);
    }

    /**
     * Saturation is halved once for each lightness threshold passed, so at lightness 250 a
     * saturation of 200 drops to 12. Hue goes in bits 10 to 15, saturation in bits 7 to 9 and
     * lightness in bits 0 to 6; for example, 0, 255 and 127 pack to 959.
     */
    private int packHsl(int hue, int saturation, int light) {
        if (light > 179)
            saturation /= 2;
        if (light > 192)
            saturation /= 2;
        if (light > 217)
            saturation /= 2;
        if (light > 243)
            saturation /= 2;
        return (hue / 4 << 10) + (saturation / 32 << 7) + light / 2;
    }

    /**
     * The constructor is private, so only load creates entries. Sprite id -1 and visible true are
     * the defaults before any opcode is read.
     */
    private Palette() {
        spriteId = -1;
        visible = true;
    }
}
