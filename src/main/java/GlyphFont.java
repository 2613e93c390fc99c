/*
 * Loads a 256-glyph bitmap font from packed resources and draws marked-up strings into the shared
 * PixelCanvas pixel buffer. The constructor reads each glyph's metrics and coverage mask, then
 * trims advance widths by how much ink each glyph's edge columns hold. The drawing loops walk a
 * string one character at a time and treat text between angle brackets as a tag. A tag stands for
 * a special character, draws a sprite from the sprite list, or changes the static color, alpha,
 * shadow, underline and strike state through applyTag. Glyphs are clipped to the canvas clip
 * rectangle, then written by fillMask when opaque or by blendAlphaMask when translucent; that
 * render state is static, so every instance shares it.
 */
import java.awt.Color;
import java.util.ArrayList;

/**
 * Reads the static PixelCanvas.width, pixels and clip bounds directly, so glyphs land wherever the
 * canvas currently points.
 */
public class GlyphFont extends PixelCanvas {

	/**
	 * lineHeight is the tallest glyph among codes 0 to 127. The drawing loops subtract it from the
	 * y argument, so y marks the bottom of the line.
	 */
	public int lineHeight = 0, baseline, descent;

	/**
	 * Per-glyph tables indexed by character code 0 to 255; width and height give the mask size and
	 * the offsets shift the mask inside the glyph's cell.
	 */
	public int[] yOffsets, glyphHeights, xOffsets, glyphWidths, glyphOrigins;

	public byte[] pixelData;

	/**
	 * One coverage mask per character code, stored row-major with glyphWidth * glyphHeight bytes;
	 * a nonzero byte means the pixel is drawn.
	 */
	public byte[][] glyphPixels = new byte[256][];

	/**
	 * Horizontal distance the pen moves after each glyph. It starts at the glyph width plus two
	 * and loses one for each nearly blank edge column.
	 */
	public int advanceWidths[];

	/**
	 * Sprites that sprite tags refer to by their position in this list. It is null until
	 * setSprites runs.
	 */
	public ArrayList<Sprite> sprites;

	public static String nbspTag, alphaTag, shadowOffTag, resetShadowTag, gtTag, defaultNumber,

			underlineOffTag, euroTag, colorTag, resetAllTag, underlineColorTag, resetColorTag, spriteTag, strikeOffTag,
			underlineOnTag, shadowColorTag, ltTag, softHyphenTag, copyrightTag, defaultAlphaTag, timesTag,
			strikeColorTag, strikeOnTag, registeredTag;

	public static String[] tagStack;

	/**
	 * Render state shared by all fonts and changed while tags are parsed. An alpha of 256 means
	 * opaque. A value of -1 disables the shadow, underline or strike.
	 */
	public static int defaultColor, shadowColor, underlineColor, defaultAlpha, spacingCarry, strikeColor,
			defaultShadow, extraSpacing, alpha, currentColor;
	private static final String[] tagStrings;

	/**
	 * The second resource holds the per-glyph headers and the first holds the pixel bytes. The two
	 * are read in step, glyph by glyph.
	 */
	public GlyphFont(boolean replaceSpace, String fontName, PackedResources packedResources) {
		yOffsets = new int[256];
		glyphHeights = new int[256];
		xOffsets = new int[256];
		glyphWidths = new int[256];
		advanceWidths = new int[256];

		ByteBuffer2 metricsBuffer = new ByteBuffer2(packedResources.readEntry(fontName + tagStrings[69]));

		ByteBuffer2 glyphBuffer = new ByteBuffer2(packedResources.readEntry(tagStrings[70]));

		// The first unsigned short of the first resource selects where this font's headers begin
		// in the shared header resource; the extra 4 skips bytes that come before them.
		glyphBuffer.position = metricsBuffer.readUnsignedShort() + 4;

		// The byte after that counts 3-byte entries. All of them except the first are skipped
		// before the 256 glyph headers begin.
		int baseDataOffset = glyphBuffer.readUnsignedByte();
		if (baseDataOffset > 0) {
			glyphBuffer.position += 3 * (baseDataOffset - 1);
		}

		for (int glyphIndex = 0; glyphIndex < 256; glyphIndex++) {

			xOffsets[glyphIndex] = glyphBuffer.readUnsignedByte();
			yOffsets[glyphIndex] = glyphBuffer.readUnsignedByte();

			int glyphWidth = glyphWidths[glyphIndex] = glyphBuffer.readUnsignedShort();
			int glyphHeight = glyphHeights[glyphIndex] = glyphBuffer.readUnsignedShort();

			// Type 0 stores pixels row by row. Type 1 stores them column by column. Any other type
			// leaves the mask all zero, so the glyph draws nothing but still has a size.
			int imageType = glyphBuffer.readUnsignedByte();
			int pixelCount = glyphWidth * glyphHeight;
			glyphPixels[glyphIndex] = new byte[pixelCount];
			if (imageType == 0) {
				for (int pixel = 0; pixel < pixelCount; pixel++) {
					glyphPixels[glyphIndex][pixel] = metricsBuffer.readByte();
				}

			} else if (imageType == 1) {
				for (int x = 0; x < glyphWidth; x++) {
					for (int y = 0; y < glyphHeight; y++) {
						// Column-major input is transposed here so every mask ends up row-major,
						// which is the layout the drawing code indexes.
						glyphPixels[glyphIndex][x + y * glyphWidth] = metricsBuffer.readByte();
					}
				}

			}

			// Only codes below 128 set the line height, so taller glyphs in the upper half can
			// extend past the line.
			if (glyphHeight > lineHeight && glyphIndex < 128) {
				lineHeight = glyphHeight;
			}

			xOffsets[glyphIndex] = 1;
			advanceWidths[glyphIndex] = glyphWidth + 2;

			// Sums the left column from row height/7 down. If that sum is no more than height/7,
			// the column counts as nearly empty. For a glyph 14 tall, rows 2 to 13 are summed
			// against a threshold of 2; the glyph then loses one advance pixel and draws flush at
			// offset 0.
			int thickness = 0;

			for (int y = glyphHeight / 7; y < glyphHeight; y++) {
				thickness += glyphPixels[glyphIndex][y * glyphWidth];
			}

			if (thickness <= glyphHeight / 7) {
				advanceWidths[glyphIndex]--;
				xOffsets[glyphIndex] = 0;

			}

			// Same test for the rightmost column; a nearly empty right edge only shortens the
			// advance.
			thickness = 0;

			for (int y = glyphHeight / 7; y < glyphHeight; y++) {
				thickness += glyphPixels[glyphIndex][glyphWidth - 1 + y * glyphWidth];
			}

			if (thickness <= glyphHeight / 7) {
				advanceWidths[glyphIndex]--;

			}
		}

		// The space glyph's advance is copied from character 73 or 105, that is 'I' or 'i',
		// depending on the flag.
		if (replaceSpace) {
			advanceWidths[32] = advanceWidths[73];

		} else {
			advanceWidths[32] = advanceWidths[105];
		}

	}

	/**
	 * Draws centered text whose characters bob on a sine wave. The amplitude falls from 7 as
	 * elapsed grows: elapsed 24 gives 7 - 3 = 4, and elapsed 56 or more gives 0, so the text lies
	 * flat.
	 */
	public void drawText(String text, int x, int y, int color, int shadow, int tick, int elapsed) {
		if (text == null) {
			return;
		} else {
			setDefaults(color, shadow);

			double amplitude = 7D - elapsed / 8D;

			if (amplitude < 0.0D) {
				amplitude = 0.0D;
			}
			// One offset per character of the raw string. drawOffsetText advances its index only
			// for drawn glyphs and sprites, so a tag-heavy string uses just the first entries.
			int[] yOffsets = new int[text.length()];

			for (int i = 0; i < text.length(); i++) {
				yOffsets[i] = (int) (Math.sin(i / 1.5D + tick) * amplitude);
			}

			drawOffsetText(text, x - measureWidth(text) / 2, y, null, yOffsets);
		}

	}

	public int getAdvance(int character) {
		// Masking with 255 keeps any int inside the 256-entry table.
		return advanceWidths[character & 255];
	}

	/**
	 * Sets both the default and current values, so later reset tags return to these. It also
	 * clears underline, strike and extra spacing, including the fractional carry.
	 */
	public void resetColors(int newColor, int newShadow, int newAlpha) {
		underlineColor = -1;
		strikeColor = -1;
		defaultShadow = newShadow;
		shadowColor = newShadow;
		defaultColor = newColor;
		currentColor = newColor;
		defaultAlpha = newAlpha;
		alpha = newAlpha;
		extraSpacing = 0;
		spacingCarry = 0;

	}

	/**
	 * Finds how far two masks' overlapping column ranges dig into each other and returns that as a
	 * positive amount. The result starts at the smaller of the two yOffsets and drops to the
	 * smallest per-column sum of mask values. For example, offsets 3 and 5 and a worst column sum
	 * of 1 give a result of -1. With no overlapping columns the result is minus the smaller
	 * offset.
	 */
	public static int overlapDepth(byte[][] masks2, byte[][] masks1, int[] xOffsets, int[] yOffsets, int[] widths,
			int indexA, int indexB) {
		int startX1 = xOffsets[indexA];
		int endX1 = startX1 + widths[indexA];
		int startX2 = xOffsets[indexB];
		int endX2 = startX2 + widths[indexB];
		int startX = startX1;
		if (startX2 > startX1) {
			startX = startX2;
		}
		int endX = endX1;
		if (endX2 < endX1) {
			endX = endX2;
		}
		int minDepth = yOffsets[indexA];
		if (yOffsets[indexB] < minDepth) {
			minDepth = yOffsets[indexB];
		}
		byte[] mask1 = masks2[indexA];
		byte[] mask2 = masks1[indexB];
		// Both indices start at the first shared column, each measured from its own start, so the
		// two masks are read column-aligned.
		int startIndex1 = startX - startX1;
		int startIndex2 = startX - startX2;
		for (int col = startX; col < endX; col++) {
			int depth = mask1[startIndex1++] + mask2[startIndex2++];
			if (depth < minDepth) {
				minDepth = depth;
			}
		}

		return -minDepth;
	}

	/**
	 * Right-aligns the text so it ends at x, after resetting the state to the given color and
	 * shadow.
	 */
	public void drawNumberedText(String text, int x, int y, int color, int shadowColor) {
		if (text != null) {
			setDefaults(color, shadowColor);
			drawText(text, x - measureWidth(text), y);
		}
	}

	/**
	 * Centers the text and moves each character on two sine waves of period 5 and 3 characters
	 * with amplitude 5. Both waves move with tick, so successive ticks animate the text.
	 */
	public void drawTwinWaveText(String text, int x, int y, int color, int shadowColor, int tick) {
		if (text != null) {
			setDefaults(color, shadowColor);
			int[] xOffsets = new int[text.length()];
			int[] yOffsets = new int[text.length()];

			for (int i = 0; i < text.length(); i++) {
				xOffsets[i] = (int) (Math.sin(i / 5D + tick / 5D) * 5D);
				yOffsets[i] = (int) (Math.sin(i / 3D + tick / 5D) * 5D);
			}

			drawOffsetText(text, x - measureWidth(text) / 2, y, xOffsets, yOffsets);
		}
	}

	public void drawSingleWaveText(String text, int x, int y, int color, int shadowColor, int tick) {
		if (text != null) {
			setDefaults(color, shadowColor);
			int[] yOffsets = new int[text.length()];

			for (int i = 0; i < text.length(); i++) {
				yOffsets[i] = (int) (Math.sin(i / 2D + tick / 5D) * 5D);
			}

			drawOffsetText(text, x - measureWidth(text) / 2, y, null, yOffsets);
		}
	}

	/**
	 * Replaces the sprite list and drops null entries, so tag indices count only the non-null
	 * sprites.
	 */
	public void setSprites(Sprite[] sprites) {
		this.sprites = new ArrayList<Sprite>();
		for (Sprite sprite : sprites) {
			if (sprite != null) {
				this.sprites.add(sprite);
			}
		}
	}

	/**
	 * Appends to the list that setSprites created. It must run after setSprites, because the list
	 * is null before then.
	 */
	public void addSprites(Sprite[] sprites) {
		for (Sprite sprite : sprites) {
			if (sprite != null) {
				this.sprites.add(sprite);
			}
		}
	}

	/**
	 * Draws with whatever render state is current; unlike the other wrappers it does not call
	 * setDefaults.
	 */
	public void drawText(String text, int x, int y) {
		drawTagged(text, x, y, false);
	}

	public void drawTagged(String text, int x, int y, boolean ignoreSprites) {
		boolean enabled = Flags.enabled;

		// Each pair checks for a marker and then rewrites with String.replaceAll. The first
		// argument is therefore a regular expression, and the rewrites run in this fixed order, so
		// a later rule sees the output of earlier ones.
		if (text.contains(tagStrings[45])) {
			text = text.replaceAll(tagStrings[29], tagStrings[16]);
		}

		if (text.contains(tagStrings[52])) {
			text = text.replaceAll(tagStrings[65], tagStrings[59]);
		}

		if (text.contains(tagStrings[50])) {
			text = text.replaceAll(tagStrings[14], tagStrings[18]);
		}

		if (text.contains(tagStrings[9])) {
			text = text.replaceAll(tagStrings[15], tagStrings[62]);
		}

		if (text.contains(tagStrings[57])) {
			text = text.replaceAll(tagStrings[27], tagStrings[32]);
		}

		if (text.contains(tagStrings[53])) {
			text = text.replaceAll(tagStrings[40], tagStrings[64]);
		}

		if (text.contains(tagStrings[43])) {
			text = text.replaceAll(tagStrings[33], tagStrings[44]);
		}

		if (text.contains(tagStrings[42])) {
			text = text.replaceAll(tagStrings[37], tagStrings[17]);
		}

		if (text.contains(tagStrings[13])) {
			text = text.replaceAll(tagStrings[58], tagStrings[38]);
		}

		if (text.contains(tagStrings[54])) {
			text = text.replaceAll(tagStrings[39], tagStrings[35]);
		}

		if (text.contains(tagStrings[26])) {
			text = text.replaceAll(tagStrings[48], tagStrings[10]);
		}

		if (text.contains(tagStrings[30])) {
			text = text.replaceAll(tagStrings[36], tagStrings[31]);
		}

		if (text.contains(tagStrings[20])) {
			text = text.replaceAll(tagStrings[61], tagStrings[23]);
		}

		if (text.contains(tagStrings[8])) {
			text = text.replaceAll(tagStrings[60], tagStrings[47]);
		}

		if (text.contains(tagStrings[49])) {
			text = text.replaceAll(tagStrings[55], tagStrings[34]);
		}

		if (text.contains(tagStrings[19])) {
			text = text.replaceAll(tagStrings[12], tagStrings[41]);
		}

		if (text.contains(tagStrings[56])) {
			text = text.replaceAll(tagStrings[28], tagStrings[25]);
		}

		if (text.contains(tagStrings[22])) {
			text = text.replaceAll(tagStrings[21], tagStrings[24]);
		}

		if (text.contains(tagStrings[63])) {
			text = text.replaceAll(tagStrings[11], tagStrings[51]);

		}

		// The appended suffix is parsed like the rest of the text, so any tag in it takes effect
		// at the end of the string.
		text = text + tagStrings[46];
		int baseY = y - lineHeight;
		int tagStart = -1;
		// when the flag is set, the first character is read without a length check
		for (int i = 0; (enabled && i == 0) || i < text.length(); i++) {
			char c = text.charAt(i);
			// Characters above 255 have no glyph and are drawn as spaces.
			if (c > 255) {
				c = 32;
			}

			// An opening bracket starts a tag, and nothing is drawn until a closing bracket ends
			// it. If no closing bracket follows, the rest of the string is never drawn.
			if (c == '<') {
				tagStart = i;
				continue;
			}

			if (c == '>' && tagStart != -1) {
				String tag = text.substring(tagStart + 1, i);
				tagStart = -1;
				resolve: {
					// Entity tags turn into a character code (60 is '<', 62 is '>') and drop
					// through to the glyph drawing below. When Flags.enabled is set, the later
					// checks and applyTag still run before the glyph is drawn.
					if (tag.equals(ltTag)) {
						c = 60;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(gtTag)) {
						c = 62;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(nbspTag)) {
						c = 160;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(softHyphenTag)) {
						c = 173;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(timesTag)) {
						c = 215;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(euroTag)) {
						c = 128;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(copyrightTag)) {
						c = 169;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(registeredTag)) {
						c = 174;
						if (!enabled) {
							break resolve;
						}
					}

					// The sprite index is the number after the tag's first four characters. The
					// sprite's bottom is placed at baseY + lineHeight, which is the caller's y,
					// and the pen moves by the sprite's width. A bad number, a missing list or an
					// out-of-range index is caught, and with the flag off the tag is then skipped.
					if (tag.startsWith(spriteTag) && !ignoreSprites) {
						try {
							int spriteIndex = Integer.valueOf(tag.substring(4));
							Sprite sprite = sprites.get(spriteIndex);
							int height = sprite.height;
							sprite.draw(x, baseY + lineHeight - height);
							x += sprite.width;
							continue;
						} catch (Exception exception) {
							if (!enabled) {
								continue;
							}
						}
					}

					// Any other tag only changes state; with the flag off, no glyph is drawn for
					// it.
					applyTag(tag);
					if (!enabled) {
						continue;
					}
				}
			}
			// Only text outside any tag is drawn; characters between '<' and '>' are skipped.
			if (tagStart == -1) {
				int width = glyphWidths[c];
				int height = glyphHeights[c];
				if (c != 32) {
					// At full alpha the shadow is drawn first, one pixel right and down, so the
					// glyph itself lands on top.
					if (alpha == 256) {
						if (shadowColor != -1) {
							drawGlyph(c, x + xOffsets[c] + 1, baseY + yOffsets[c] + 1, width, height,
									shadowColor, true);

						}
						drawGlyph(c, x + xOffsets[c], baseY + yOffsets[c], width, height, currentColor,
								false);
					}
					if (alpha != 256 || enabled) {
						if (shadowColor != -1) {
							drawGlyphAlpha(c, x + xOffsets[c] + 1, baseY + yOffsets[c] + 1, width, height,
									shadowColor, alpha, true);

						}
						drawGlyphAlpha(c, x + xOffsets[c], baseY + yOffsets[c], width, height, currentColor,
								alpha, false);
					}
				}
				// extraSpacing is in 1/256 pixel steps, and the remainder carries from one space
				// to the next. With 384, the first space gains 1 pixel and carries 128; the next
				// sums to 512 and gains 2 with nothing left.
				if ((c == 32 || enabled) && extraSpacing > 0) {
					spacingCarry += extraSpacing;
					x += spacingCarry >> 8;
					spacingCarry &= 255;
				}
				int advance = advanceWidths[c];
				if (underlineColor != -1) {
					// The underline sits 70 percent of the line height below the top. The other
					// line sits at baseY + lineHeight, the caller's y. Each covers the glyph's
					// full advance.
					PixelCanvas2.fillHLine(x, baseY + (int) (lineHeight * 0.7D), advance, underlineColor);

				}

				if (strikeColor != -1) {
					PixelCanvas2.fillHLine(x, baseY + lineHeight, advance, strikeColor);

				}

				x += advance;

			}
		}

		// Alpha is reset after every call so an alpha tag lasts only for this string, while color,
		// shadow and line settings stay until something resets them.
		alpha = 256;
	}

	/**
	 * Same tag handling as drawTagged, but without the text rewrites or the appended suffix. Each
	 * drawn glyph or sprite is shifted by the next entry of the offset arrays; a null array means
	 * no shift on that axis.
	 */
	public void drawOffsetText(String text, int x, int y, int[] xOffsets, int[] yOffsets) {
		int baseY = y - lineHeight;
		int tagStart = -1;
		int glyphIndex = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c > 255) {
				c = 32;
			}
			if (c == '<') {
				tagStart = i;
				continue;
			} else if (c == '>' && tagStart != -1) {
				String tag = text.substring(tagStart + 1, i);
				tagStart = -1;
				if (tag.equals(ltTag)) {
					c = 60;
				} else if (tag.equals(gtTag)) {
					c = 62;
				} else if (tag.equals(nbspTag)) {
					c = 160;
				} else if (tag.equals(softHyphenTag)) {
					c = 173;
				} else if (tag.equals(timesTag)) {
					c = 215;
				} else if (tag.equals(euroTag)) {
					c = 128;
				} else if (tag.equals(copyrightTag)) {
					c = 169;
				} else if (tag.equals(registeredTag)) {
					c = 174;
				} else if (tag.startsWith(spriteTag)) {

					try {
						int offsetX;
						if (xOffsets != null) {
							offsetX = xOffsets[glyphIndex];
						} else {
							offsetX = 0;
						}

						int offsetY;
						if (yOffsets != null) {
							offsetY = yOffsets[glyphIndex];
						} else {
							offsetY = 0;
						}

						// Sprites use up one offset slot, so the wave continues evenly across
						// inline images.
						glyphIndex++;
						int spriteIndex = Integer.valueOf(tag.substring(4));
						Sprite sprite = sprites.get(spriteIndex);
						int baseOffset = sprite.height;
						sprite.draw(x + offsetX, baseY + lineHeight - baseOffset + offsetY);
						x += sprite.width;
					} catch (Exception exception) {
					}
					// A sprite tag never draws a glyph, whether or not the sprite could be drawn.
					continue;
				} else {
					applyTag(tag);
					continue;
				}
			}
			if (tagStart == -1) {
				int glyphWidth = glyphWidths[c];
				int glyphHeight = glyphHeights[c];
				int offsetX;
				if (xOffsets != null) {
					offsetX = xOffsets[glyphIndex];
				} else {
					offsetX = 0;
				}

				int offsetY;
				if (yOffsets != null) {
					offsetY = yOffsets[glyphIndex];
				} else {
					offsetY = 0;
				}

				glyphIndex++;
				if (c != 32) {
					if (alpha == 256) {
						if (shadowColor != -1) {
							drawGlyph(c, x + this.xOffsets[c] + 1 + offsetX,
									baseY + this.yOffsets[c] + 1 + offsetY, glyphWidth, glyphHeight, shadowColor,
									true);
						}
						drawGlyph(c, x + this.xOffsets[c] + offsetX, baseY + this.yOffsets[c] + offsetY,
								glyphWidth, glyphHeight, currentColor, false);
					} else {
						if (shadowColor != -1) {
							drawGlyphAlpha(c, x + this.xOffsets[c] + 1 + offsetX,
									baseY + this.yOffsets[c] + 1 + offsetY, glyphWidth, glyphHeight, shadowColor,
									alpha, true);
						}
						drawGlyphAlpha(c, x + this.xOffsets[c] + offsetX, baseY + this.yOffsets[c] + offsetY,
								glyphWidth, glyphHeight, currentColor, alpha, false);
					}
				} else if (extraSpacing > 0) {
					spacingCarry += extraSpacing;
					x += spacingCarry >> 8;
					spacingCarry &= 255;
				}
				int advance = advanceWidths[c];
				if (underlineColor != -1) {
					PixelCanvas2.fillHLine(x, baseY + (int) (lineHeight * 0.7D), advance, underlineColor);

				}

				if (strikeColor != -1) {
					PixelCanvas2.fillHLine(x, baseY + lineHeight, advance, strikeColor);

				}

				x += advance;

			}
		}

		alpha = 256;

	}

	/**
	 * The checks run in this order and the first match wins, so a tag that starts with an earlier
	 * prefix never reaches later checks. A malformed number throws, the catch swallows it, and the
	 * state stays as it was.
	 */
	public void applyTag(String tag) {
		try {

			if (tag.startsWith(colorTag)) {
				String string = tag.substring(4);
				int newColor;
				// Values shorter than six characters go through Color.decode, which accepts
				// decimal, 0x or # forms and returns the color with an opaque alpha byte: "255"
				// becomes 0xFF0000FF. Six or more characters are read as plain hex, so "ff0000"
				// becomes 16711680.
				if (string.length() < 6) {
					newColor = Color.decode(string).getRGB();
				} else {
					newColor = Integer.parseInt(string, 16);
				}

				currentColor = newColor;
			} else if (tag.equals(resetColorTag)) {
				currentColor = defaultColor;
			} else if (tag.startsWith(alphaTag)) {
				// The alpha value is the number after the tag's first six characters; 256 is
				// opaque and is the value the drawing code tests for.
				alpha = Integer.valueOf(tag.substring(6));
			} else if (tag.equals(defaultAlphaTag)) {
				alpha = defaultAlpha;
			} else if (tag.startsWith(underlineColorTag)) {
				String string = tag.substring(4);
				int newUnderline;
				if (string.length() < 6) {
					newUnderline = Color.decode(string).getRGB();
				} else {
					newUnderline = Integer.parseInt(string, 16);
				}

				underlineColor = newUnderline;
			} else if (tag.equals(underlineOnTag)) {
				// 8388608 is 0x800000, a dark red in packed RGB.
				underlineColor = 8388608;
			} else if (tag.equals(underlineOffTag)) {
				underlineColor = -1;
			} else if (tag.startsWith(strikeColorTag)) {
				// Unlike the other color tags, the strike color is read after only two characters.
				String string = tag.substring(2);
				int newStrike;
				if (string.length() < 6) {
					newStrike = Color.decode(string).getRGB();
				} else {
					newStrike = Integer.parseInt(string, 16);
				}

				strikeColor = newStrike;
			} else if (tag.equals(strikeOnTag)) {
				strikeColor = 0;
			} else if (tag.equals(strikeOffTag)) {
				strikeColor = -1;
			} else if (tag.startsWith(shadowColorTag)) {
				String string = tag.substring(5);
				int newShadow;
				if (string.length() < 6) {
					newShadow = Color.decode(string).getRGB();
				} else {
					newShadow = Integer.parseInt(string, 16);
				}

				shadowColor = newShadow;
			} else if (tag.equals(shadowOffTag)) {
				shadowColor = 0;
			} else if (tag.equals(resetShadowTag)) {
				shadowColor = defaultShadow;
			} else if (tag.equals(resetAllTag)) {
				// Restores the defaults and also clears underline, strike and extra spacing.
				resetColors(defaultColor, defaultShadow, defaultAlpha);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Like resetColors, but the alpha is always 256, so the text starts opaque.
	 */
	public void setDefaults(int color, int shadowColor) {
		underlineColor = -1;
		strikeColor = -1;
		defaultShadow = shadowColor;
		this.shadowColor = shadowColor;
		defaultColor = color;
		currentColor = color;
		defaultAlpha = 256;
		alpha = 256;
		extraSpacing = 0;
		spacingCarry = 0;
	}

	/**
	 * Sums advance widths, plus sprite widths for resolvable sprite tags. Other tags, unresolvable
	 * sprites and any text after an unclosed '<' add nothing. It measures the string as given,
	 * without drawTagged's rewrites or the extra spacing.
	 */
	public int measureWidth(String text) {
		if (text == null) {
			return 0;
		}

		int tagStart = -1;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c > 255) {
				c = 32;
			}

			if (c == '<') {
				tagStart = i;
			} else if (c == '>' && tagStart != -1) {
				String tag = text.substring(tagStart + 1, i);
				tagStart = -1;
				if (tag.equals(ltTag)) {
					c = 60;
				} else if (tag.equals(gtTag)) {
					c = 62;
				} else if (tag.equals(nbspTag)) {
					c = 160;
				} else if (tag.equals(softHyphenTag)) {
					c = 173;
				} else if (tag.equals(timesTag)) {
					c = 215;
				} else if (tag.equals(euroTag)) {
					c = 128;
				} else if (tag.equals(copyrightTag)) {
					c = 169;
				} else if (tag.equals(registeredTag)) {
					c = 174;
				} else if (tag.startsWith(spriteTag)) {
					try {
						int spriteIndex = Integer.valueOf(tag.substring(4));
						Sprite sprite = sprites.get(spriteIndex);
						width += sprite.width;
						continue;
					} catch (Exception exception) {
						continue;
					}
				} else {
					continue;
				}
			}
			if (tagStart == -1) {
				width += advanceWidths[c];

			}
		}

		return width;
	}

	/**
	 * Returns the tallest glyph height in the string, counting entity tags as their characters.
	 * Sprites and other tags are ignored, and empty or null text gives 0.
	 */
	public int measureHeight(String text) {
		if (text == null) {
			return 0;
		}

		int tagStart = -1;
		int maxHeight = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c > 255) {
				c = 32;
			}

			if (c == '<') {
				tagStart = i;
			} else if (c == '>' && tagStart != -1) {
				String tag = text.substring(tagStart + 1, i);
				tagStart = -1;
				if (tag.equals(ltTag)) {
					c = 60;
				} else if (tag.equals(gtTag)) {
					c = 62;
				} else if (tag.equals(nbspTag)) {
					c = 160;
				} else if (tag.equals(softHyphenTag)) {
					c = 173;
				} else if (tag.equals(timesTag)) {
					c = 215;
				} else if (tag.equals(euroTag)) {
					c = 128;
				} else if (tag.equals(copyrightTag)) {
					c = 169;
				} else if (tag.equals(registeredTag)) {
					c = 174;
				} else {
					continue;
				}
			}
			if (tagStart == -1) {
				if (maxHeight < glyphHeights[c]) {
					maxHeight = glyphHeights[c];
				}

			}
		}

		return maxHeight;
	}

	public void drawColoredText(String text, int x, int y, String color1, String color2) {
		if (text != null) {
			// Wraps the text in tag text built from the two color strings and ends with a closing
			// piece, all passed to drawText.
			drawText(tagStrings[68] + color1 + tagStrings[67] + color2 + "" + text + tagStrings[66], x, y);
		}
	}

	public void drawIndexedText(String text, int x, int y, String color, int index) {
		if (text != null) {
			drawText(tagStrings[2] + color + tagStrings[0] + index + "" + text + tagStrings[1], x, y);
		}
	}

	public void drawCenteredNumberedText(String text, int x, int y, int color, int shadowColor) {
		if (text != null) {
			// The colors are turned into decimal strings, and replaceFirst treats its first
			// argument as a regular expression. Centering uses the width of the bare text only,
			// not of the added tags.
			String colorText = color + "";
			String shadowText = shadowColor + "";
			drawText(tagStrings[6] + colorText.replaceFirst(tagStrings[4], "") + tagStrings[3]
					+ shadowText.replaceFirst(tagStrings[7], "") + "" + text + tagStrings[5], x - measureWidth(text) / 2, y);
		}
	}

	/**
	 * Nulls the static tag strings; tagStrings is final and keeps its values. After this, parsing
	 * a tag reaches startsWith with a null prefix, which throws NullPointerException.
	 */
	public static void clearTags() {
		ltTag = null;
		underlineOffTag = null;
		nbspTag = null;
		softHyphenTag = null;
		timesTag = null;
		euroTag = null;
		copyrightTag = null;
		registeredTag = null;
		spriteTag = null;
		resetAllTag = null;
		colorTag = null;
		resetColorTag = null;
		alphaTag = null;
		defaultAlphaTag = null;
		shadowColorTag = null;
		strikeOnTag = null;
		strikeOffTag = null;
		strikeColorTag = null;
		shadowOffTag = null;
		resetShadowTag = null;
		underlineColorTag = null;
		underlineOnTag = null;
		gtTag = null;
		defaultNumber = null;
		tagStack = null;
	}

	/**
	 * Blends color into target wherever the mask is nonzero, with opacity from 0 to 256. Red and
	 * blue share one multiply through the 0xFF00FF mask, and green gets its own. For red 0xFF0000
	 * at opacity 128, 0xFF0000 * 128 is masked to 0x7F000000, which shifts to 0x7F0000. The row
	 * and column counters run from negative values up to zero.
	 */
	public static void blendAlphaMask(int[] target, byte[] mask, int color, int maskStart, int targetStart, int width,
			int height, int targetSkip, int maskSkip, int opacity) {
		int redBlue = (color & 16711935) * opacity & -16711936;
		int green = (color & 65280) * opacity & 16711680;
		int inverse = 256 - opacity;

		for (int rows = -height; rows < 0; rows++) {
			for (int cols = -width; cols < 0; cols++) {
				if (mask[maskStart++] != 0) {
					int dst = target[targetStart];
					int dstRedBlue = (dst & 16711935) * inverse & -16711936;
					int dstGreen = (dst & 65280) * inverse & 16711680;
					// Addition binds tighter than the shift, so each pair is summed before it is
					// divided by 256.
					target[targetStart++] = (dstRedBlue + dstGreen >> 8) + (redBlue + green >> 8);

				} else {
					targetStart++;
				}
			}

			// The skips move both pointers from the end of the visible span to the start of the
			// next row.
			targetStart += targetSkip;
			maskStart += maskSkip;
		}
	}

	public void drawGlyphAlpha(int glyphCode, int x, int y, int width, int height, int color, int alpha, boolean shadow) {
		// Top clipping runs first because it multiplies by the unclipped glyph width, which is the
		// mask's row length. Clipping 2 rows off a glyph 8 wide skips 16 mask bytes and 2 canvas
		// rows. Left and right clipping then narrow the span and add the cut columns to both
		// per-row skips.
		int targetOffset = x + y * PixelCanvas.width;
		int targetStep = PixelCanvas.width - width;
		int sourceStep = 0;
		int sourceOffset = 0;
		if (y < PixelCanvas.clipTop) {
			int clipDelta = PixelCanvas.clipTop - y;
			height -= clipDelta;
			y = PixelCanvas.clipTop;
			sourceOffset += clipDelta * width;
			targetOffset += clipDelta * PixelCanvas.width;
		}
		if (y + height > PixelCanvas.clipBottom) {
			height -= y + height - PixelCanvas.clipBottom;
		}
		if (x < PixelCanvas.clipLeft) {
			int clipDelta = PixelCanvas.clipLeft - x;
			width -= clipDelta;
			x = PixelCanvas.clipLeft;
			sourceOffset += clipDelta;
			targetOffset += clipDelta;
			sourceStep += clipDelta;
			targetStep += clipDelta;
		}
		if (x + width > PixelCanvas.clipRight) {
			int clipDelta = x + width - PixelCanvas.clipRight;
			width -= clipDelta;
			sourceStep += clipDelta;
			targetStep += clipDelta;
		}
		// A glyph fully outside the clip rectangle ends up with a zero or negative size and is not
		// drawn.
		if (width <= 0 || height <= 0) {
			return;
		}
		byte[] mask = glyphPixels[glyphCode];

		blendAlphaMask(PixelCanvas.pixels, mask, color, sourceOffset, targetOffset, width, height, targetStep, sourceStep, alpha);
	}

	/**
	 * Writes color as-is wherever the mask is nonzero. Each row is unrolled four pixels at a time,
	 * then the leftover pixels are handled one by one; a width of 10 gives 2 groups of four plus 2
	 * single pixels.
	 */
	public static void fillMask(int[] target, byte[] mask, int color, int maskStart, int targetStart, int width,
			int height, int targetSkip, int maskSkip) {
		int widthQuads = -(width >> 2);
		int widthRemainder = -(width & 3);

		for (int rows = -height; rows < 0; rows++) {
			int q;
			for (q = widthQuads; q < 0; q++) {
				if (mask[maskStart++] != 0) {
					target[targetStart++] = color;
				} else {
					targetStart++;
				}
				if (mask[maskStart++] != 0) {
					target[targetStart++] = color;
				} else {
					targetStart++;
				}
				if (mask[maskStart++] != 0) {
					target[targetStart++] = color;
				} else {
					targetStart++;
				}
				if (mask[maskStart++] != 0) {
					target[targetStart++] = color;
				} else {
					targetStart++;
				}
			}

			for (q = widthRemainder; q < 0; q++) {
				if (mask[maskStart++] != 0) {
					target[targetStart++] = color;
				} else {
					targetStart++;
				}
			}

			targetStart += targetSkip;
			maskStart += maskSkip;
		}
	}

	/**
	 * Uses the same clipping as drawGlyphAlpha but writes opaque pixels through fillMask.
	 */
	public void drawGlyph(int glyphCode, int x, int y, int width, int height, int color, boolean shadow) {
		int targetOffset = x + y * PixelCanvas.width;
		int targetStep = PixelCanvas.width - width;
		int sourceStep = 0;
		int sourceOffset = 0;
		if (y < PixelCanvas.clipTop) {
			int clipDelta = PixelCanvas.clipTop - y;
			height -= clipDelta;
			y = PixelCanvas.clipTop;
			sourceOffset += clipDelta * width;
			targetOffset += clipDelta * PixelCanvas.width;
		}
		if (y + height > PixelCanvas.clipBottom) {
			height -= y + height - PixelCanvas.clipBottom;
		}
		if (x < PixelCanvas.clipLeft) {
			int clipDelta = PixelCanvas.clipLeft - x;
			width -= clipDelta;
			x = PixelCanvas.clipLeft;
			sourceOffset += clipDelta;
			targetOffset += clipDelta;
			sourceStep += clipDelta;
			targetStep += clipDelta;
		}
		if (x + width > PixelCanvas.clipRight) {
			int clipDelta = x + width - PixelCanvas.clipRight;
			width -= clipDelta;
			sourceStep += clipDelta;
			targetStep += clipDelta;
		}
		if (width <= 0 || height <= 0) {
			return;
		}
		byte[] mask = glyphPixels[glyphCode];

		fillMask(PixelCanvas.pixels, mask, color, sourceOffset, targetOffset, width, height, targetStep, sourceStep);
	}

	// XOR-decodes a string with a rolling five-value key
	private static String decode(String encoded) {
		char[] source = encoded.toCharArray();
		int index = 0;
		while (index < source.length) {
			int key;
			// The key depends only on the position modulo 5, so decoding is independent for each
			// string.
			switch (index % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 25;
				break;
			case 2:
				key = 123;
				break;
			case 3:
				key = 42;
				break;
			default:
				key = 78;
				break;
			}
			source[index] = (char) (source[index] ^ key);
			index++;
		}
		// Interning makes equal results share one String instance.
		return new String(source).intern();
	}

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"" };
		// Decodes the 71 tag strings that the constructor and the drawing methods look up by
		// index.
		String[] tempTags = new String[71];
		for (int index = 0; index < tempTags.length; index++) {
			tempTags[index] = decode(encoded[index]);
		}
		tagStrings = tempTags;

		resetShadowTag = decode("");
		underlineOffTag = decode("");
		alphaTag = decode("");
		underlineColorTag = decode("");
		shadowOffTag = decode("");
		colorTag = decode("");
		resetAllTag = decode("");
		underlineOnTag = decode("");
		strikeOffTag = decode("");
		spriteTag = decode("");
		shadowColorTag = decode("");
		strikeColorTag = decode("");
		resetColorTag = decode("");
		strikeOnTag = "";
		defaultAlphaTag = decode("");
		defaultNumber = Integer.toString(100);
		nbspTag = decode("");
		registeredTag = decode("");
		timesTag = decode("");
		softHyphenTag = decode("");
		copyrightTag = decode("");
		gtTag = decode("");
		euroTag = decode("");
		ltTag = decode("");

		// Starting state: opaque, no shadow, no underline, no strike, black text and no extra
		// spacing.
		defaultAlpha = 256;
		defaultShadow = -1;
		spacingCarry = 0;
		shadowColor = -1;
		currentColor = 0;
		defaultColor = 0;
		underlineColor = -1;
		tagStack = new String[100];
		strikeColor = -1;
		extraSpacing = 0;
		alpha = 256;
	}
}
