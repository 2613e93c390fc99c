import java.awt.Color;
import java.util.ArrayList;

public class GlyphFont extends PixelCanvas {

	public int lineHeight = 0, baseline, descent;

	public int[] yOffsets, glyphHeights, xOffsets, glyphWidths, glyphOrigins;

	public byte[] pixelData;

	public byte[][] glyphPixels = new byte[256][];

	public int advanceWidths[];

	public ArrayList<Sprite> sprites;

	public static String nbspTag, alphaTag, resetShadowTag, resetOutlineTag, gtTag, defaultNumber,

			noShadowTag, euroTag, colorTag, resetAllTag, shadowColorTag, resetColorTag, spriteTag, resetUnderlineTag,
			shadowDefaultTag, outlineColorTag, ltTag, softHyphenTag, copyrightTag, defaultAlphaTag, timesTag,
			underlineColorTag, underlineOff, registeredTag;

	public static String[] tagStack;

	public static int defaultColor, outlineColor, shadowColor, defaultAlpha, shakeRemainder, underlineOutline,
			defaultOutline, shakeSpeed, alpha, currentColor;
	private static final String[] tagStrings;

	public GlyphFont(boolean replaceSpace, String fontName, PackedResources packedResources) {
		yOffsets = new int[256];
		glyphHeights = new int[256];
		xOffsets = new int[256];
		glyphWidths = new int[256];
		advanceWidths = new int[256];

		ByteBuffer2 metricsBuffer = new ByteBuffer2(packedResources.readEntry(fontName + tagStrings[69]));

		ByteBuffer2 glyphBuffer = new ByteBuffer2(packedResources.readEntry(tagStrings[70]));

		glyphBuffer.position = metricsBuffer.readUnsignedShort() + 4;

		int baseDataOffset = glyphBuffer.readUnsignedByte();
		if (baseDataOffset > 0) {
			glyphBuffer.position += 3 * (baseDataOffset - 1);
		}

		for (int glyphIndex = 0; glyphIndex < 256; glyphIndex++) {

			xOffsets[glyphIndex] = glyphBuffer.readUnsignedByte();
			yOffsets[glyphIndex] = glyphBuffer.readUnsignedByte();

			int glyphWidth = glyphWidths[glyphIndex] = glyphBuffer.readUnsignedShort();
			int glyphHeight = glyphHeights[glyphIndex] = glyphBuffer.readUnsignedShort();

			int flag = glyphBuffer.readUnsignedByte();
			int pixelCount = glyphWidth * glyphHeight;
			glyphPixels[glyphIndex] = new byte[pixelCount];
			if (flag == 0) {
				for (int pixel = 0; pixel < pixelCount; pixel++) {
					glyphPixels[glyphIndex][pixel] = metricsBuffer.readByte();
				}

			} else if (flag == 1) {
				for (int x = 0; x < glyphWidth; x++) {
					for (int y = 0; y < glyphHeight; y++) {
						glyphPixels[glyphIndex][x + y * glyphWidth] = metricsBuffer.readByte();
					}
				}

			}

			if (glyphHeight > lineHeight && glyphIndex < 128) {
				lineHeight = glyphHeight;
			}

			xOffsets[glyphIndex] = 1;
			advanceWidths[glyphIndex] = glyphWidth + 2;

			int thickness = 0;

			for (int y = glyphHeight / 7; y < glyphHeight; y++) {
				thickness += glyphPixels[glyphIndex][y * glyphWidth];
			}

			if (thickness <= glyphHeight / 7) {
				advanceWidths[glyphIndex]--;
				xOffsets[glyphIndex] = 0;

			}

			thickness = 0;

			for (int y = glyphHeight / 7; y < glyphHeight; y++) {
				thickness += glyphPixels[glyphIndex][glyphWidth - 1 + y * glyphWidth];
			}

			if (thickness <= glyphHeight / 7) {
				advanceWidths[glyphIndex]--;

			}
		}

		if (replaceSpace) {
			advanceWidths[32] = advanceWidths[73];

		} else {
			advanceWidths[32] = advanceWidths[105];
		}

	}

	public void drawText(String text, int x, int y, int color, int shadow, int tick, int shakeAmount) {
		if (text == null) {
			return;
		} else {
			setDefaults(color, shadow);

			double amplitude = 7D - (double) shakeAmount / 8D;

			if (amplitude < 0.0D) {
				amplitude = 0.0D;
			}
			int[] yOffsets = new int[text.length()];

			for (int i = 0; i < text.length(); i++) {
				yOffsets[i] = (int) (Math.sin((double) i / 1.5D + tick) * amplitude);
			}

			drawOffsetText(text, x - measureWidth(text) / 2, y, null, yOffsets);
		}

	}

	public int getAdvance(int character) {
		return advanceWidths[character & 255];
	}

	public void resetColors(int newColor, int newOutline, int newAlpha) {
		shadowColor = -1;
		underlineOutline = -1;
		defaultOutline = newOutline;
		outlineColor = newOutline;
		defaultColor = newColor;
		currentColor = newColor;
		defaultAlpha = newAlpha;
		alpha = newAlpha;
		shakeSpeed = 0;
		shakeRemainder = 0;

	}

	public static int overlapDepth(byte[][] masks1, byte[][] masks2, int[] xOffsets, int[] yOffsets, int[] widths,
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

	public void drawNumberedText(String text, int x, int y, int color, int shadowColor) {
		if (text != null) {
			setDefaults(color, shadowColor);
			drawText(text, x - measureWidth(text), y);
		}
	}

	public void drawTwinWaveText(String text, int x, int y, int color, int shadowColor, int tick) {
		if (text != null) {
			setDefaults(color, shadowColor);
			int[] xOffsets = new int[text.length()];
			int[] yOffsets = new int[text.length()];

			for (int i = 0; i < text.length(); i++) {
				xOffsets[i] = (int) (Math.sin((double) i / 5D + (double) tick / 5D) * 5D);
				yOffsets[i] = (int) (Math.sin((double) i / 3D + (double) tick / 5D) * 5D);
			}

			drawOffsetText(text, x - measureWidth(text) / 2, y, xOffsets, yOffsets);
		}
	}

	public void drawSingleWaveText(String text, int x, int y, int color, int shadowColor, int tick) {
		if (text != null) {
			setDefaults(color, shadowColor);
			int[] yOffsets = new int[text.length()];

			for (int i = 0; i < text.length(); i++) {
				yOffsets[i] = (int) (Math.sin((double) i / 2D + (double) tick / 5D) * 5D);
			}

			drawOffsetText(text, x - measureWidth(text) / 2, y, null, yOffsets);
		}
	}

	public void setSprites(Sprite[] sprites) {
		this.sprites = new ArrayList<Sprite>();
		for (Sprite sprite : sprites) {
			if (sprite != null) {
				this.sprites.add(sprite);
			}
		}
	}

	public void addSprites(Sprite[] sprites) {
		for (Sprite sprite : sprites) {
			if (sprite != null) {
				this.sprites.add(sprite);
			}
		}
	}

	public void drawText(String text, int x, int y) {
		drawTagged(text, x, y, false);
	}

	public void drawTagged(String text, int x, int y, boolean ignoreSprites) {
		boolean enabled = Flags.enabled;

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

		text = text + tagStrings[46];
		int baseY = y - lineHeight;
		int targetIndex = -1;
		// when the flag is set, the first character is read without a length check
		for (int i = 0; (enabled && i == 0) || i < text.length(); i++) {
			char char0 = text.charAt(i);
			if (char0 > 255) {
				char0 = 32;
			}

			if (char0 == '<') {
				targetIndex = i;
				continue;
			}

			if (char0 == '>' && targetIndex != -1) {
				String tag = text.substring(targetIndex + 1, i);
				targetIndex = -1;
				resolve: {
					if (tag.equals(ltTag)) {
						char0 = 60;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(gtTag)) {
						char0 = 62;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(nbspTag)) {
						char0 = 160;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(softHyphenTag)) {
						char0 = 173;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(timesTag)) {
						char0 = 215;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(euroTag)) {
						char0 = 128;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(copyrightTag)) {
						char0 = 169;
						if (!enabled) {
							break resolve;
						}
					}

					if (tag.equals(registeredTag)) {
						char0 = 174;
						if (!enabled) {
							break resolve;
						}
					}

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

					applyTag(tag);
					if (!enabled) {
						continue;
					}
				}
			}
			if (targetIndex == -1) {
				int width = glyphWidths[char0];
				int height = glyphHeights[char0];
				if (char0 != 32) {
					if (alpha == 256) {
						if (outlineColor != -1) {
							drawGlyph(char0, x + xOffsets[char0] + 1, baseY + yOffsets[char0] + 1, width, height,
									outlineColor, true);

						}
						drawGlyph(char0, x + xOffsets[char0], baseY + yOffsets[char0], width, height, currentColor,
								false);
					}
					if (alpha != 256 || enabled) {
						if (outlineColor != -1) {
							drawGlyphAlpha(char0, x + xOffsets[char0] + 1, baseY + yOffsets[char0] + 1, width, height,
									outlineColor, alpha, true);

						}
						drawGlyphAlpha(char0, x + xOffsets[char0], baseY + yOffsets[char0], width, height, currentColor,
								alpha, false);
					}
				}
				if ((char0 == 32 || enabled) && shakeSpeed > 0) {
					shakeRemainder += shakeSpeed;
					x += shakeRemainder >> 8;
					shakeRemainder &= 255;
				}
				int advance = advanceWidths[char0];
				if (shadowColor != -1) {
					PixelCanvas2.fillHLine(x, baseY + (int) ((double) lineHeight * 0.7D), advance, shadowColor);

				}

				if (underlineOutline != -1) {
					PixelCanvas2.fillHLine(x, baseY + lineHeight, advance, underlineOutline);

				}

				x += advance;

			}
		}

		alpha = 256;
	}

	public void drawOffsetText(String text, int x, int y, int[] xOffsets, int[] yOffsets) {
		int baseY = y - lineHeight;
		int targetIndex = -1;
		int shakeIndex = 0;
		for (int i = 0; i < text.length(); i++) {
			char char0 = text.charAt(i);
			if (char0 > 255) {
				char0 = 32;
			}
			if (char0 == '<') {
				targetIndex = i;
				continue;
			} else if (char0 == '>' && targetIndex != -1) {
				String tag = text.substring(targetIndex + 1, i);
				targetIndex = -1;
				if (tag.equals(ltTag)) {
					char0 = 60;
				} else if (tag.equals(gtTag)) {
					char0 = 62;
				} else if (tag.equals(nbspTag)) {
					char0 = 160;
				} else if (tag.equals(softHyphenTag)) {
					char0 = 173;
				} else if (tag.equals(timesTag)) {
					char0 = 215;
				} else if (tag.equals(euroTag)) {
					char0 = 128;
				} else if (tag.equals(copyrightTag)) {
					char0 = 169;
				} else if (tag.equals(registeredTag)) {
					char0 = 174;
				} else if (tag.startsWith(spriteTag)) {

					try {
						int shakeX;
						if (xOffsets != null) {
							shakeX = xOffsets[shakeIndex];
						} else {
							shakeX = 0;
						}

						int shakeY;
						if (yOffsets != null) {
							shakeY = yOffsets[shakeIndex];
						} else {
							shakeY = 0;
						}

						shakeIndex++;
						int spriteIndex = Integer.valueOf(tag.substring(4));
						Sprite sprite = sprites.get(spriteIndex);
						int baseOffset = sprite.height;
						sprite.draw(x + shakeX, baseY + lineHeight - baseOffset + shakeY);
						x += sprite.width;
					} catch (Exception exception) {
					}
					continue;
				} else {
					applyTag(tag);
					continue;
				}
			}
			if (targetIndex == -1) {
				int glyphWidth = glyphWidths[char0];
				int glyphHeight = glyphHeights[char0];
				int shakeX;
				if (xOffsets != null) {
					shakeX = xOffsets[shakeIndex];
				} else {
					shakeX = 0;
				}

				int shakeY;
				if (yOffsets != null) {
					shakeY = yOffsets[shakeIndex];
				} else {
					shakeY = 0;
				}

				shakeIndex++;
				if (char0 != 32) {
					if (alpha == 256) {
						if (outlineColor != -1) {
							drawGlyph(char0, x + this.xOffsets[char0] + 1 + shakeX,
									baseY + this.yOffsets[char0] + 1 + shakeY, glyphWidth, glyphHeight, outlineColor,
									true);
						}
						drawGlyph(char0, x + this.xOffsets[char0] + shakeX, baseY + this.yOffsets[char0] + shakeY,
								glyphWidth, glyphHeight, currentColor, false);
					} else {
						if (outlineColor != -1) {
							drawGlyphAlpha(char0, x + this.xOffsets[char0] + 1 + shakeX,
									baseY + this.yOffsets[char0] + 1 + shakeY, glyphWidth, glyphHeight, outlineColor,
									alpha, true);
						}
						drawGlyphAlpha(char0, x + this.xOffsets[char0] + shakeX, baseY + this.yOffsets[char0] + shakeY,
								glyphWidth, glyphHeight, currentColor, alpha, false);
					}
				} else if (shakeSpeed > 0) {
					shakeRemainder += shakeSpeed;
					x += shakeRemainder >> 8;
					shakeRemainder &= 255;
				}
				int advance = advanceWidths[char0];
				if (shadowColor != -1) {
					PixelCanvas2.fillHLine(x, baseY + (int) ((double) lineHeight * 0.7D), advance, shadowColor);

				}

				if (underlineOutline != -1) {
					PixelCanvas2.fillHLine(x, baseY + lineHeight, advance, underlineOutline);

				}

				x += advance;

			}
		}

		alpha = 256;

	}

	public void applyTag(String tag) {
		try {

			if (tag.startsWith(colorTag)) {
				String string = tag.substring(4);
				int newColor;
				if (string.length() < 6) {
					newColor = Color.decode(string).getRGB();
				} else {
					newColor = Integer.parseInt(string, 16);
				}

				currentColor = newColor;
			} else if (tag.equals(resetColorTag)) {
				currentColor = defaultColor;
			} else if (tag.startsWith(alphaTag)) {
				alpha = Integer.valueOf(tag.substring(6));
			} else if (tag.equals(defaultAlphaTag)) {
				alpha = defaultAlpha;
			} else if (tag.startsWith(shadowColorTag)) {
				String string = tag.substring(4);
				int newShadow;
				if (string.length() < 6) {
					newShadow = Color.decode(string).getRGB();
				} else {
					newShadow = Integer.parseInt(string, 16);
				}

				shadowColor = newShadow;
			} else if (tag.equals(shadowDefaultTag)) {
				shadowColor = 8388608;
			} else if (tag.equals(noShadowTag)) {
				shadowColor = -1;
			} else if (tag.startsWith(underlineColorTag)) {
				String string = tag.substring(2);
				int newUnderline;
				if (string.length() < 6) {
					newUnderline = Color.decode(string).getRGB();
				} else {
					newUnderline = Integer.parseInt(string, 16);
				}

				underlineOutline = newUnderline;
			} else if (tag.equals(underlineOff)) {
				underlineOutline = 0;
			} else if (tag.equals(resetUnderlineTag)) {
				underlineOutline = -1;
			} else if (tag.startsWith(outlineColorTag)) {
				String string = tag.substring(5);
				int newOutline;
				if (string.length() < 6) {
					newOutline = Color.decode(string).getRGB();
				} else {
					newOutline = Integer.parseInt(string, 16);
				}

				outlineColor = newOutline;
			} else if (tag.equals(resetShadowTag)) {
				outlineColor = 0;
			} else if (tag.equals(resetOutlineTag)) {
				outlineColor = defaultOutline;
			} else if (tag.equals(resetAllTag)) {
				resetColors(defaultColor, defaultOutline, defaultAlpha);
			}
		} catch (Exception exception) {
		}
	}

	public void setDefaults(int color, int shadowColor) {
		this.shadowColor = -1;
		underlineOutline = -1;
		defaultOutline = shadowColor;
		outlineColor = shadowColor;
		defaultColor = color;
		currentColor = color;
		defaultAlpha = 256;
		alpha = 256;
		shakeSpeed = 0;
		shakeRemainder = 0;
	}

	public int measureWidth(String text) {
		if (text == null) {
			return 0;
		}

		int targetIndex = -1;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char char0 = text.charAt(i);
			if (char0 > 255) {
				char0 = 32;
			}

			if (char0 == '<') {
				targetIndex = i;
			} else if (char0 == '>' && targetIndex != -1) {
				String tag = text.substring(targetIndex + 1, i);
				targetIndex = -1;
				if (tag.equals(ltTag)) {
					char0 = 60;
				} else if (tag.equals(gtTag)) {
					char0 = 62;
				} else if (tag.equals(nbspTag)) {
					char0 = 160;
				} else if (tag.equals(softHyphenTag)) {
					char0 = 173;
				} else if (tag.equals(timesTag)) {
					char0 = 215;
				} else if (tag.equals(euroTag)) {
					char0 = 128;
				} else if (tag.equals(copyrightTag)) {
					char0 = 169;
				} else if (tag.equals(registeredTag)) {
					char0 = 174;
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
			if (targetIndex == -1) {
				width += advanceWidths[char0];

			}
		}

		return width;
	}

	public int measureHeight(String text) {
		if (text == null) {
			return 0;
		}

		int targetIndex = -1;
		int maxHeight = 0;
		for (int i = 0; i < text.length(); i++) {
			char char0 = text.charAt(i);
			if (char0 > 255) {
				char0 = 32;
			}

			if (char0 == '<') {
				targetIndex = i;
			} else if (char0 == '>' && targetIndex != -1) {
				String tag = text.substring(targetIndex + 1, i);
				targetIndex = -1;
				if (tag.equals(ltTag)) {
					char0 = 60;
				} else if (tag.equals(gtTag)) {
					char0 = 62;
				} else if (tag.equals(nbspTag)) {
					char0 = 160;
				} else if (tag.equals(softHyphenTag)) {
					char0 = 173;
				} else if (tag.equals(timesTag)) {
					char0 = 215;
				} else if (tag.equals(euroTag)) {
					char0 = 128;
				} else if (tag.equals(copyrightTag)) {
					char0 = 169;
				} else if (tag.equals(registeredTag)) {
					char0 = 174;
				} else {
					continue;
				}
			}
			if (targetIndex == -1) {
				if (maxHeight < glyphHeights[char0]) {
					maxHeight = glyphHeights[char0];
				}

			}
		}

		return maxHeight;
	}

	public void drawColoredText(String text, int x, int y, String color1, String color2) {
		if (text != null) {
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
			String string1 = color + "";
			String s1 = shadowColor + "";
			drawText(tagStrings[6] + string1.replaceFirst(tagStrings[4], "") + tagStrings[3]
					+ s1.replaceFirst(tagStrings[7], "") + "" + text + tagStrings[5], x - measureWidth(text) / 2, y);
		}
	}

	public static void clearTags() {
		ltTag = null;
		noShadowTag = null;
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
		outlineColorTag = null;
		underlineOff = null;
		resetUnderlineTag = null;
		underlineColorTag = null;
		resetShadowTag = null;
		resetOutlineTag = null;
		shadowColorTag = null;
		shadowDefaultTag = null;
		gtTag = null;
		defaultNumber = null;
		tagStack = null;
	}

	public static void blendAlphaMask(int[] target, byte[] mask, int color, int maskStart, int targetStart, int width,
			int height, int targetSkip, int maskSkip, int opacity) {
		int red = (color & 16711935) * opacity & -16711936;
		int green = (color & 65280) * opacity & 16711680;
		int intensity = 256 - opacity;

		for (int rows = -height; rows < 0; rows++) {
			for (int cols = -width; cols < 0; cols++) {
				if (mask[maskStart++] != 0) {
					int color2 = target[targetStart];
					int red2 = (color2 & 16711935) * intensity & -16711936;
					int green2 = (color2 & 65280) * intensity & 16711680;
					target[targetStart++] = (red2 + green2 >> 8) + (red + green >> 8);

				} else {
					targetStart++;
				}
			}

			targetStart += targetSkip;
			maskStart += maskSkip;
		}
	}

	public void drawGlyphAlpha(int glyphCode, int x, int y, int width, int height, int color, int alpha, boolean shadow) {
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

		blendAlphaMask(PixelCanvas.pixels, mask, color, sourceOffset, targetOffset, width, height, targetStep, sourceStep, alpha);
	}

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
		String[] tempTags = new String[71];
		for (int index = 0; index < tempTags.length; index++) {
			tempTags[index] = decode(encoded[index]);
		}
		tagStrings = tempTags;

		resetOutlineTag = decode("");
		noShadowTag = decode("");
		alphaTag = decode("");
		shadowColorTag = decode("");
		resetShadowTag = decode("");
		colorTag = decode("");
		resetAllTag = decode("");
		shadowDefaultTag = decode("");
		resetUnderlineTag = decode("");
		spriteTag = decode("");
		outlineColorTag = decode("");
		underlineColorTag = decode("");
		resetColorTag = decode("");
		underlineOff = "";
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

		defaultAlpha = 256;
		defaultOutline = -1;
		shakeRemainder = 0;
		outlineColor = -1;
		currentColor = 0;
		defaultColor = 0;
		shadowColor = -1;
		tagStack = new String[100];
		underlineOutline = -1;
		shakeSpeed = 0;
		alpha = 256;
	}
}
