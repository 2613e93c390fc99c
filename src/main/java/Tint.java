/*
 * Decodes tint entries from one packed resource entry into a newly allocated static array. Each
 * entry holds colors, a sprite id, a size, animation settings and display flags. load reads a
 * big-endian count and then decodes each entry from the same buffer in order. decode reads opcodes
 * until a zero, and setColor derives HSL values and a jittered packed color from the main RGB in
 * the same way as Palette.
 */
import java.nio.ByteBuffer;

public class Tint {

    public static Tint[] tints;
    public int frames;
    public boolean looped;
    public int height;
    public int width;
    public int spriteId = -1;
    public boolean enabled = true;
    public int scale;
    public int rgb;
    public int opacity;
    public int hue;
    public int saturation;
    public boolean tiled = true;
    public int hueStep;
    public int lightness;
    public int packedColor;
    public int range;
    public int fadeRgb;
    public int glowRgb;
    public boolean visible;
    private static final String[] messages = new String[] { "", "" };
	
	public static void load(PackedResources resources) {
		ByteBuffer dat = ByteBuffer.wrap(resources.readEntry(messages[1]));
		// getShort is signed, and ByteBuffer defaults to big-endian. This count also sets the
		// array length.
		int count = dat.getShort();
		tints = new Tint[count];
		
		// Entries are stored back to back, so each decode must consume exactly its own bytes for
		// the next entry to start at the right position.
		for(int i = 0; i < count; i++) {
			if(tints[i] == null)
				tints[i] = new Tint();
			
			tints[i].decode(dat);
		}
	}
	
	/**
	 * opcode is a signed byte, so values of 128 and above compare as negative and fall to the
	 * unknown case. That case prints to stderr and consumes no payload.
	 */
	private void decode(ByteBuffer dat) {
		while(true) {
			byte opcode = dat.get();
			
			if(opcode == 0)
				break;
			
			if(opcode == 1) {
				// Three unsigned bytes form a 24-bit RGB, high byte first. Only this color feeds
				// setColor; the fade and glow colors are stored as read.
				rgb = (((dat.get() & 0xFF) << 16) + ((dat.get() & 0xFF) << 8) + ((dat.get() & 0xFF)));
				setColor(rgb);
			} else if(opcode == 2) {
				spriteId = dat.get() & 0xFF;
			} else if(opcode == 3) {
				// 65535 means no sprite and maps to -1, matching the field default.
				spriteId = dat.getShort() & 0xFFFF;
				if(spriteId == 65535)
					spriteId = -1;
			} else if(opcode == 4) {
				// no payload
			} else if(opcode == 5) {
				enabled = false;
			} else if(opcode == 6) {
				// no payload
			} else if(opcode == 7) {
				fadeRgb = (((dat.get() & 0xFF) << 16) + ((dat.get() & 0xFF) << 8) + ((dat.get() & 0xFF)));
			} else if(opcode == 8) {
				// no payload
			} else if(opcode == 9) {
				scale = (dat.getShort() & 0xFFFF);
			} else if(opcode == 10) {
				tiled = false;
			} else if(opcode == 11) {
				frames = (dat.get() & 0xFF);
			} else if(opcode == 12) {
				looped = true;
			} else if(opcode == 13) {
				glowRgb = (((dat.get() & 0xFF) << 16) + ((dat.get() & 0xFF) << 8) + ((dat.get() & 0xFF)));
			} else if(opcode == 14) {
				width = (dat.get() & 0xFF);
			} else if(opcode == 15) {
				height = (dat.getShort() & 0xFFFF);
				// 65535 likewise maps to -1 here.
				if(height == 65535)
					height = -1;
			} else if(opcode == 16) {
				opacity = (dat.get() & 0xFF);
			} else {
				System.err.println(messages[0] + opcode);
			}
		}
	}
	
    /**
     * Uses the same conversion as Palette.setColor but stores the chroma step in hueStep. For
     * 0x808080, min equals max, so h and s stay 0, lightness is 128, range is raised to the floor
     * of 1 and hueStep is 0.
     */
    private void setColor(int colorRgb) {
    	boolean flow = Settings2.flowFlag;
    	double r = ((colorRgb >> 16) & 0xFF) / 256.0D;
        double g = ((colorRgb >> 8) & 0xFF) / 256.0D;
        double b = (colorRgb & 0xFF) / 256.0D;
        double min = r;
        double max;
        if (g < min)
            min = g;
        if (b < min)
            min = b;
        max = r;
        if (g > max)
            max = g;
        if (b > max)
            max = b;
        double h = 0.0D;
        double s = 0.0D;
        double l = (min + max) / 2.0D;
        hueCalc:
        if (min != max) {
            if (l < 0.5D) {
                s = (max - min) / (max + min);
            }
            if (l >= 0.5D)
                s = (max - min) / (2.0D - max - min);
            // with the flag set, the later hue cases are checked as well
            if (r == max) {
                h = (g - b) / (max - min);
                // As in Palette, only a red-blue tie gives different results with the flag:
                // 0xFF00FF gives hue -42 with the flag clear and 213 with it set.
                if (!flow) {
                    break hueCalc;
                }
            }
            if (g == max) {
                h = 2.0D + (b - r) / (max - min);
                if (!flow) {
                    break hueCalc;
                }
            }
            if (b == max) {
                h = 4.0D + (r - g) / (max - min);
            }
        }
        h /= 6.0D;
        hue = (int) (h * 256.0D);
        saturation = (int) (s * 256.0D);
        lightness = (int) (l * 256.0D);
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
        // The flag replaces 1 - l with l for light colors. For example, with l 0.75 and s 1, range
        // becomes 384 instead of 128.
        if (l > 0.5D) {
            range = (int) ((1.0D - l) * s * 512.0D);
            if (flow) {
                range = (int) (l * s * 512.0D);
            }
        } else {
            range = (int) (l * s * 512.0D);
        }
        if (range < 1) {
            range = 1;
        }
        hueStep = (int) (h * range);
        // The random offsets make packedColor differ between loads of the same data.
        int jitterHue = hue + (int) (Math.random() * 16.0D) - 8;
        if (jitterHue < 0) {
            jitterHue = 0;
        } else if (jitterHue > 255) {
            jitterHue = 255;
        }
        int jitterSaturation = saturation + (int) (Math.random() * 48.0D) - 24;
        if (jitterSaturation < 0) {
            jitterSaturation = 0;
        } else if (jitterSaturation > 255) {
            jitterSaturation = 255;
        }
        int jitterLightness = lightness + (int) (Math.random() * 48.0D) - 24;
        if (jitterLightness < 0) {
            jitterLightness = 0;
        } else if (jitterLightness > 255) {
            jitterLightness = 255;
        }
        packedColor = packHsl(jitterHue, jitterSaturation, jitterLightness);
    }
	
	/**
	 * Halves s at each lightness threshold above 179, then packs hue/4, s/32 and l/2 into bits 10
	 * to 15, 7 to 9 and 0 to 6.
	 */
	public final int packHsl(int hue, int s, int l) {
        if (l > 179)
            s /= 2;
        if (l > 192)
            s /= 2;
        if (l > 217)
            s /= 2;
        if (l > 243)
            s /= 2;
        return (hue / 4 << 10) + (s / 32 << 7) + l / 2;
    }
}
