// Renders text using a bitmap font with per-glyph metrics, colour/shadow/sprite tags, and wave effects.
public class BitmapFont extends PixelCanvas {

    /**
     * Height of the tallest glyph among character codes 0 to 127, raised during construction. The
     * draw methods subtract it from the y they are given, so that y marks the bottom of a line and
     * glyph tops sit lineHeight pixels above it.
     */
    public int lineHeight = 0;

    public int baseline;

    public int ascent;

    public int[] yOffsets;

    public int[] glyphHeights;

    public int[] xOffsets;

    public int[] glyphWidths;

    public int[] kernels;

    public byte[] scratch;

    /**
     * One mask per character code, stored row by row with width * height bytes. The plot methods
     * ink only the bytes that are non-zero.
     */
    public byte[][] glyphPixels = new byte[256][];

    /**
     * Pixels to move the pen right after each character code. This starts as the glyph width plus
     * 2 and loses one pixel for each nearly empty edge column.
     */
    public int[] advances;

    /**
     * Images that sprite tags draw inline; the number in the tag indexes this array. If it is null
     * or the index is out of range, the exception is caught and the tag draws nothing.
     */
    public Sprite[] sprites;

    /**
     * Entry [0] names a resource shared by all fonts; entry [1] is a suffix appended to the font
     * name to find this font's own entry.
     */
    private static final String[] resourceNames = {decode(""), decode("")};

    public static String nbspTag = decode("");

    public static String alphaPrefix = decode("");

    public static String shadowOff = decode("");

    public static String shadowReset = decode("");

    public static String gtTag = decode("");

    public static String percentMax = Integer.toString(100);

    public static String underlineOff = decode("");

    public static String euroTag = decode("");

    public static String colourPrefix = decode("");

    public static String resetTag = decode("");

    public static String underlinePrefix = decode("");

    public static String colourReset = decode("");

    public static String spritePrefix = decode("");

    public static String strikeOff = decode("");

    public static String underlineOn = decode("");

    public static String shadowPrefix = decode("");

    public static String ltTag = decode("");

    public static String shyTag = decode("");

    public static String copyTag = decode("");

    public static String alphaReset = decode("");

    public static String timesTag = decode("");

    public static String strikePrefix = decode("");

    public static String strikeOn = "";

    public static String regTag = decode("");

    /**
     * Style state below is static, so every BitmapFont instance shares it, and colour, shadow,
     * underline and strike tags stay in force from one draw call to the next until something
     * resets them.
     */
    public static String[] textLines = new String[100];

    public static int defaultColour;

    /**
     * A value of -1 turns the one-pixel drop shadow off; any other value is the colour the shadow
     * is drawn in.
     */
    public static int shadowColour = -1;

    /**
     * A value of -1 turns underlining off. Strike colour below follows the same rule.
     */
    public static int underlineColour = -1;

    public static int defaultAlpha = 256;

    /**
     * Fraction of a pixel, in 1/256 units, left over from extraSpacing on earlier spaces. It is
     * carried forward so fractional spacing adds up across a line.
     */
    public static int spacingCarry = 0;

    public static int strikeColour = -1;

    public static int defaultShadow = -1;

    /**
     * Extra width for each space, in 1/256 of a pixel; zero adds nothing.
     */
    public static int extraSpacing = 0;

    /**
     * Current blend level out of 256. At exactly 256 glyphs take the opaque path; any other value
     * is blended. Every draw method puts this back to 256 when it ends, so alpha tags last only
     * one call.
     */
    public static int alpha = 256;

    public static int colour;

    // Decodes a string constant by XOR-ing each character with a repeating five-value key.
    private static String decode(String encoded) {
        // Each character is XOR-ed with one of five key values chosen by its position modulo 5.
        // Running the result through again gives back the input. An empty input returns an empty
        // string.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning hands back the canonical String instance for this text.
        return new String(chars).intern();
    }

    public BitmapFont(boolean supportsUpperGlyphs, String fontName, PackedResources resources) {
        this.glyphWidths = new int[256];
        this.glyphHeights = new int[256];
        this.xOffsets = new int[256];
        this.yOffsets = new int[256];
        this.advances = new int[256];
        // Glyph pixel bytes are read in order from this buffer, after the leading short. Its value
        // sets where the glyph records start in the shared buffer.
        ByteBuffer2 metricsBuffer = new ByteBuffer2(resources.readEntry(fontName + resourceNames[1]));
        ByteBuffer2 fileBuffer = new ByteBuffer2(resources.readEntry(resourceNames[0]));
        // The shared buffer is moved to the value read from this font's entry, plus 4. It is then
        // moved past a further 3 bytes for each counted item after the first.
        fileBuffer.position = metricsBuffer.readShort() + 4;
        int totalKernels = fileBuffer.readUnsignedByte();
        if (totalKernels > 0) {
            fileBuffer.position += 3 * (totalKernels - 1);
        }
        // Each of the 256 records holds two offset bytes, a short width, a short height and an
        // image-type byte, in that order.
        for (int i = 0; i < 256; ++i) {
            this.xOffsets[i] = fileBuffer.readUnsignedByte();
            this.yOffsets[i] = fileBuffer.readUnsignedByte();
            int width = this.glyphWidths[i] = fileBuffer.readShort();
            int height = this.glyphHeights[i] = fileBuffer.readShort();
            int imageType = fileBuffer.readUnsignedByte();
            int area = width * height;
            this.glyphPixels[i] = new byte[area];
            // Type 0 pixels arrive row by row; type 1 arrive column by column and are transposed
            // into row order. Any other type leaves the mask all zero.
            if (imageType == 0) {
                for (int j = 0; j < area; ++j) {
                    this.glyphPixels[i][j] = metricsBuffer.readByte();
                }
            } else if (imageType == 1) {
                for (int k = 0; k < width; ++k) {
                    for (int j = 0; j < height; ++j) {
                        this.glyphPixels[i][k + j * width] = metricsBuffer.readByte();
                    }
                }
            }
            // Only codes below 128 count toward the line height, so taller glyphs above that range
            // do not grow it.
            if (height > this.lineHeight && i < 128) {
                this.lineHeight = height;
            }
            // The offset just read is replaced with a fixed one-pixel left margin. Each glyph also
            // starts with a one-pixel margin on each side (width + 2).
            this.xOffsets[i] = 1;
            this.advances[i] = width + 2;
            // Drop one pixel of spacing on each side whose edge column is nearly empty.
            int leftAlpha = 0;
            // The top seventh of the column is skipped. Example: height 14 and width 6 give an
            // advance of 8; rows 2 to 13 of column 0 are summed, and a sum of 2 or less cuts the
            // advance to 7 and the left margin to 0.
            for (int j = height / 7; j < height; ++j) {
                leftAlpha += this.glyphPixels[i][j * width];
            }
            if (leftAlpha <= height / 7) {
                --this.advances[i];
                this.xOffsets[i] = 0;
            }
            int rightAlpha = 0;
            for (int j = height / 7; j < height; ++j) {
                // The right edge sits at index width - 1 of each row; a sum of at most height / 7
                // trims one more pixel from the advance.
                rightAlpha += this.glyphPixels[i][width - 1 + j * width];
            }
            if (rightAlpha <= height / 7) {
                --this.advances[i];
            }
        }
        // A space is given the advance of another glyph, code 73 or code 105 depending on the
        // flag, rather than its own measured width.
        if (supportsUpperGlyphs) {
            this.advances[32] = this.advances[73];
        } else {
            this.advances[32] = this.advances[105];
        }
    }

    // Centred wave whose amplitude shrinks as elapsed grows.
    public void drawShake(String text, int x, int y, int c, int shadowCol, int phase, int elapsed) {
        if (text == null) {
            return;
        }
        this.resetStyle(c, shadowCol);
        // Amplitude falls by one pixel for every 8 of elapsed: elapsed 16 gives 5.0, and from 56
        // on it is clamped to 0, so the text settles flat.
        double amplitude = 7.0 - elapsed / 8.0;
        if (amplitude < 0.0) {
            amplitude = 0.0;
        }
        int[] yOff = new int[text.length()];
        for (int i = 0; i < text.length(); ++i) {
            // Each offset is truncated toward zero. The array is indexed by glyph and sprite
            // count, which can never exceed the string length.
            yOff[i] = (int) (Math.sin(i / 1.5 + phase) * amplitude);
        }
        // The text is centred on x using measureWidth. That width covers advances and sprite
        // widths only, so wave offsets do not affect centring.
        this.drawTextWaved(text, x - this.measureWidth(text) / 2, y, null, yOff);
    }

    public void drawCentredColoured(String text, int x, int y, int c, int shadowCol) {
        if (text == null) {
            return;
        }
        // Every style setting is reset first: colour, shadow and alpha 256, with underline, strike
        // and extra spacing cleared. This makes the result independent of earlier tags.
        this.resetStyle(c, shadowCol);
        this.drawText(text, x - this.measureWidth(text) / 2, y);
    }

    public int advance(int c) {
        return this.advances[c & 255];
    }

    /**
     * Sets both the current and the default values, so later reset tags return to these.
     * Underline, strike and spacing are left as they are.
     */
    public void setColours(int shadowCol, int c, int alpha) {
        BitmapFont.defaultShadow = BitmapFont.shadowColour = shadowCol;
        BitmapFont.defaultColour = BitmapFont.colour = c;
        BitmapFont.defaultAlpha = BitmapFont.alpha = alpha;
    }

    /**
     * Unlike resetStyle, this keeps the alpha it is given as the default. A reset tag calls it to
     * restore the defaults.
     */
    public void resetAll(int c, int shadowCol, int alphaValue) {
        underlineColour = -1;
        strikeColour = -1;
        BitmapFont.defaultShadow = BitmapFont.shadowColour = shadowCol;
        BitmapFont.defaultColour = BitmapFont.colour = c;
        BitmapFont.defaultAlpha = BitmapFont.alpha = alphaValue;
        extraSpacing = 0;
        spacingCarry = 0;
    }

    // Returns the negated smallest summed edge depth over the range where two glyph slots overlap.
    public static int measureOverlap(byte[][] glyphs, byte[][] targets, int[] advs, int[] leftEdges, int[] rightEdges, int c1, int c2) {
        // The c1 slot spans columns [advs[c1], advs[c1] + rightEdges[c1]); the c2 slot is formed
        // the same way. The scan covers only where the two spans intersect.
        int leftXOff = advs[c1];
        int rightXOff = leftXOff + rightEdges[c1];
        int leftXOff1 = advs[c2];
        int rightXOff1 = leftXOff1 + rightEdges[c2];
        int scanStart = leftXOff > leftXOff1 ? leftXOff : leftXOff1;
        int scanEnd = rightXOff < rightXOff1 ? rightXOff : rightXOff1;
        // Depth starts at the smaller of the two leftEdges values, so the result is never below
        // minus that value. Example: spans [2,7) and [4,10) give a scan from 4 to 7, reading
        // targets[c1] from index 2 and glyphs[c2] from index 0.
        int minDepth = leftEdges[c1] < leftEdges[c2] ? leftEdges[c1] : leftEdges[c2];
        byte[] aFrame = targets[c1];
        byte[] bFrame = glyphs[c2];
        int aScanPos = scanStart - leftXOff;
        int bScanPos = scanStart - leftXOff1;
        for (int i = scanStart; i < scanEnd; ++i) {
            // Both arrays hold signed bytes, so each sum is formed from values in the range -128
            // to 127.
            int sum = aFrame[aScanPos++] + bFrame[bScanPos++];
            if (sum < minDepth) {
                minDepth = sum;
            }
        }
        return -minDepth;
    }

    public void drawRipple(String text, int x, int y, int c, int shadowCol, int phase) {
        if (text == null) {
            return;
        }
        this.resetStyle(c, shadowCol);
        int len = text.length();
        int[] xOff = new int[len];
        int[] yOff = new int[len];
        for (int i = 0; i < text.length(); ++i) {
            // Horizontal and vertical offsets use different spatial rates (i/5 and i/3) but share
            // one time term, phase/5.0. Each is at most 5 pixels either way.
            xOff[i] = (int) (5.0 * Math.sin(i / 5.0 + phase / 5.0));
            yOff[i] = (int) (5.0 * Math.sin(i / 3.0 + phase / 5.0));
        }
        this.drawTextWaved(text, x - this.measureWidth(text) / 2, y, xOff, yOff);
    }

    // Centred text with a vertical sine wave.
    public void drawSway(String text, int x, int y, int c, int shadowCol, int phase) {
        if (text == null) {
            return;
        }
        this.resetStyle(c, shadowCol);
        int[] xOff = new int[text.length()];
        for (int i = 0; i < text.length(); ++i) {
            // The array is passed as the vertical offsets and horizontal offsets are null, so
            // glyphs only move up and down, by up to 5 pixels.
            xOff[i] = (int) (5.0 * Math.sin(i / 2.0 + phase / 5.0));
        }
        this.drawTextWaved(text, x - this.measureWidth(text) / 2, y, null, xOff);
    }

    public void setSprites(Sprite[] sprites) {
        this.sprites = sprites;
    }

    // Draws tagged text with y as the baseline.
    public void drawText(String text, int x, int y) {
        // tagStart holds the index of an open '<', or -1 while outside a tag. Characters inside an
        // open tag are not drawn, so a '<' that is never closed hides the rest of the string.
        int tagStart = -1;
        int spriteIndex = -1;
        y = y - this.lineHeight;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // Only codes 0 to 255 have glyphs; anything higher is drawn as a space so array
            // indexing stays in range.
            if (c > '\u00ff') {
                c = ' ';
            }
            if (c != '<') {
                // A '>' counts as a closing bracket only while a tag is open; otherwise it is
                // drawn as an ordinary glyph.
                if (!(c != '>' || tagStart == -1)) {
                    String tag = text.substring(tagStart + 1, i);
                    tagStart = -1;
                    // Entity tags swap in a character code, which then falls through and is drawn
                    // like any other glyph.
                    if (tag.equals(BitmapFont.ltTag)) {
                        c = '<';
                    } else if (tag.equals(BitmapFont.gtTag)) {
                        c = '>';
                    } else if (tag.equals(BitmapFont.nbspTag)) {
                        c = 160;
                    } else if (tag.equals(BitmapFont.shyTag)) {
                        c = 173;
                    } else if (tag.equals(BitmapFont.timesTag)) {
                        c = 215;
                    } else if (tag.equals(BitmapFont.euroTag)) {
                        c = 128;
                    } else if (tag.equals(BitmapFont.copyTag)) {
                        c = 169;
                    } else if (tag.equals(BitmapFont.regTag)) {
                        c = 174;
                    } else if (tag.startsWith(BitmapFont.spritePrefix)) {
                        try {
                            // The sprite index is parsed from after the first four characters of
                            // the tag. A bad number, missing sprite array or out-of-range index
                            // throws, and the tag is skipped with no width.
                            spriteIndex = Integer.valueOf(tag.substring(4));
                            Sprite sprite = this.sprites[spriteIndex];
                            int drawY = sprite.height;
                            if (alpha == 256) {
                                // The sprite's bottom edge is placed on the line bottom (the y
                                // passed in), and the pen moves by the sprite width.
                                sprite.draw(x, y + this.lineHeight - drawY);
                            } else {
                                sprite.drawAlpha(x, y + this.lineHeight - drawY, alpha);
                            }
                            x += sprite.width;
                            spriteIndex = -1;
                            continue;
                        } catch (Exception e) {
                            continue;
                        }
                    } else {
                        // Any other closed tag changes the shared style state and draws nothing
                        // itself.
                        this.applyTag(tag);
                        continue;
                    }
                }
                if (tagStart != -1) continue;
                int glyphWidth = this.glyphWidths[c];
                int glyphHeight = this.glyphHeights[c];
                if (c == ' ') {
                    // Spaces are never plotted. Their extra spacing goes through the carry: with
                    // extraSpacing 384, the first space adds 1 pixel and keeps 128, and the second
                    // adds 2 and keeps 0.
                    if (extraSpacing > 0) {
                        spacingCarry += extraSpacing;
                        x += spacingCarry >> 8;
                        spacingCarry &= 255;
                    }
                } else if (alpha == 256) {
                    if (shadowColour != -1) {
                        // The shadow is plotted one pixel right and down before the glyph, so the
                        // glyph covers it wherever the two overlap.
                        this.plotOpaque(c, x + this.xOffsets[c] + 1, y + this.yOffsets[c] + 1, glyphWidth, glyphHeight, shadowColour, true);
                    }
                    this.plotOpaque(c, x + this.xOffsets[c], y + this.yOffsets[c], glyphWidth, glyphHeight, colour, false);
                } else {
                    if (shadowColour != -1) {
                        this.plotAlpha(c, x + this.xOffsets[c] + 1, y + this.yOffsets[c] + 1, glyphWidth, glyphHeight, shadowColour, alpha, true);
                    }
                    this.plotAlpha(c, x + this.xOffsets[c], y + this.yOffsets[c], glyphWidth, glyphHeight, colour, alpha, false);
                }
                int advance = this.advances[c];
                if (underlineColour != -1) {
                    // Underline and strike-through use the full advance, so adjacent glyphs join
                    // into one unbroken line. The underline sits at 70% of the line height below
                    // the top, and the strike at the line bottom.
                    PixelCanvas2.fillHLine(x, y + (int) (this.lineHeight * 0.7), advance, underlineColour);
                }
                if (strikeColour != -1) {
                    PixelCanvas2.fillHLine(x, y + this.lineHeight, advance, strikeColour);
                }
                x += advance;
                continue;
            }
            tagStart = i;
        }
        // Alpha lasts only for this call; colour, shadow, underline and strike tags are not reset
        // here.
        alpha = 256;
    }

    // Draws tagged text, first moving it left by 9 or 6 pixels when requested.
    public void drawTextWithOffset(boolean wideShift, boolean shiftLeft, String text, int x, int y) {
        int tagStart = -1;
        int spriteIndex = -1;
        y = y - this.lineHeight;
        if (shiftLeft) {
            // The shift is applied once, before any character, so it moves the whole line.
            x -= wideShift ? 9 : 6;
        }
label111:
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c > 255) {
                c = 32;
            }
            if (c != '<') {
                if (!(c != '>' || tagStart == -1)) {
                    String tag = text.substring(tagStart + 1, i);
                    tagStart = -1;
                    if (tag.equals(BitmapFont.ltTag)) {
                        c = 60;
                    } else if (tag.equals(BitmapFont.gtTag)) {
                        c = 62;
                    } else if (tag.equals(BitmapFont.nbspTag)) {
                        c = 160;
                    } else if (tag.equals(BitmapFont.shyTag)) {
                        c = 173;
                    } else if (tag.equals(BitmapFont.timesTag)) {
                        c = 215;
                    } else if (tag.equals(BitmapFont.euroTag)) {
                        c = 128;
                    } else if (tag.equals(BitmapFont.copyTag)) {
                        c = 169;
                    } else if (tag.equals(BitmapFont.regTag)) {
                        c = 174;
                    } else if (tag.startsWith(BitmapFont.spritePrefix)) {
                        try {
                            spriteIndex = Integer.valueOf(tag.substring(4));
                            Sprite sprite = this.sprites[spriteIndex];
                            int drawY = sprite.height;
                            if (alpha == 256) {
                                sprite.draw(x, y + this.lineHeight - drawY);
                            } else {
                                sprite.drawAlpha(x, y + this.lineHeight - drawY, alpha);
                            }
                            x += sprite.width;
                            spriteIndex = -1;
                            continue label111;
                        } catch (Exception e) {
                            continue label111;
                        }
                    } else {
                        this.applyTag(tag);
                        continue label111;
                    }
                }
                // Characters are drawn only outside an open tag. The rest matches drawText: entity
                // substitution, sprite placement, shadow first, then the decorations across the
                // advance.
                if (tagStart == -1) {
                        int glyphWidth = this.glyphWidths[c];
                        int glyphHeight = this.glyphHeights[c];
                        if (c == ' ') {
                            if (extraSpacing > 0) {
                                spacingCarry += extraSpacing;
                                x += spacingCarry >> 8;
                                spacingCarry &= 255;
                            }
                        } else if (alpha == 256) {
                            if (shadowColour != -1) {
                                this.plotOpaque(c, x + this.xOffsets[c] + 1, y + this.yOffsets[c] + 1, glyphWidth, glyphHeight, shadowColour, true);
                            }
                            this.plotOpaque(c, x + this.xOffsets[c], y + this.yOffsets[c], glyphWidth, glyphHeight, colour, false);
                        } else {
                            if (shadowColour != -1) {
                                this.plotAlpha(c, x + this.xOffsets[c] + 1, y + this.yOffsets[c] + 1, glyphWidth, glyphHeight, shadowColour, alpha, true);
                            }
                            this.plotAlpha(c, x + this.xOffsets[c], y + this.yOffsets[c], glyphWidth, glyphHeight, colour, alpha, false);
                        }
                        int advance = this.advances[c];
                        if (underlineColour != -1) {
                            PixelCanvas2.fillHLine(x, y + (int) (this.lineHeight * 0.7), advance, underlineColour);
                        }
                        if (strikeColour != -1) {
                            PixelCanvas2.fillHLine(x, y + this.lineHeight, advance, strikeColour);
                        }
                        x += advance;
                }
                continue;
            }
            tagStart = i;
        }
        alpha = 256;
    }

    // Draws tagged text with per-glyph x and y offsets.
    public void drawTextWaved(String text, int x, int y, int[] xOffsets, int[] yOffsets) {
        // When the flag is set, the first bounds check is skipped and the branches below fall through.
        boolean enabled = Settings2.enabled;
        // glyphIndex counts drawn glyphs, spaces and sprites, but not tag characters. It indexes
        // both offset arrays, which must be at least that long.
        int tagStart = -1;
        int spriteIndex = -1;
        int glyphIndex = 0;
        y = y - this.lineHeight;
        // With the flag clear, the loop runs once per character, as in drawText.
        for (int i = 0; i < text.length() || enabled && i == 0; ++i) {
            char c = text.charAt(i);
            if (c > 255) {
                c = 32;
            }
            if (c == '<') {
                tagStart = i;
                if (!enabled) continue;
            }
            resolveTag:
            if (!(c != '>' || tagStart == -1)) {
                String tag = text.substring(tagStart + 1, i);
                tagStart = -1;
                if (tag.equals(BitmapFont.ltTag)) {
                    c = 60;
                    if (!enabled) break resolveTag;
                }
                if (tag.equals(BitmapFont.gtTag)) {
                    c = 62;
                    if (!enabled) break resolveTag;
                }
                if (tag.equals(BitmapFont.nbspTag)) {
                    c = 160;
                    if (!enabled) break resolveTag;
                }
                if (tag.equals(BitmapFont.shyTag)) {
                    c = 173;
                    if (!enabled) break resolveTag;
                }
                if (tag.equals(BitmapFont.timesTag)) {
                    c = 215;
                    if (!enabled) break resolveTag;
                }
                if (tag.equals(BitmapFont.euroTag)) {
                    c = 128;
                    if (!enabled) break resolveTag;
                }
                if (tag.equals(BitmapFont.copyTag)) {
                    c = 169;
                    if (!enabled) break resolveTag;
                }
                if (tag.equals(BitmapFont.regTag)) {
                    c = 174;
                    if (!enabled) break resolveTag;
                }
                if (tag.startsWith(BitmapFont.spritePrefix)) {
                    try {
                        int offsetX = 0;
                        // A sprite uses the offset slot of its position and consumes one index,
                        // like a glyph, so later glyphs keep their place in the wave.
                        if (xOffsets != null) {
                            offsetX = xOffsets[glyphIndex];
                            if (enabled) {
                                offsetX = 0;
                            }
                        }
                        int offsetY = 0;
                        if (yOffsets != null) {
                            offsetY = yOffsets[glyphIndex];
                            if (enabled) {
                                offsetY = 0;
                            }
                        }
                        ++glyphIndex;
                        spriteIndex = Integer.valueOf(tag.substring(4));
                        Sprite sprite = this.sprites[spriteIndex];
                        int drawY = sprite.height;
                        if (alpha == 256) {
                            // The offsets move the sprite, but the pen still advances by the plain
                            // sprite width, so the wave never changes the spacing.
                            sprite.draw(x + offsetX, y + this.lineHeight - drawY + offsetY);
                        }
                        if (alpha != 256 || enabled) {
                            sprite.drawAlpha(x + offsetX, y + this.lineHeight - drawY + offsetY, alpha);
                        }
                        x += sprite.width;
                        spriteIndex = -1;
                        continue;
                    } catch (Exception e) {
                        if (!enabled) continue;
                    }
                }
                this.applyTag(tag);
                if (!enabled) continue;
            }
            if (tagStart != -1) continue;
            int glyphWidth = this.glyphWidths[c];
            int glyphHeight = this.glyphHeights[c];
            // A null offset array means no offset on that axis. Offsets apply to the glyph and its
            // shadow but not to the underline or strike.
            int offsetX = 0;
            if (xOffsets != null) {
                offsetX = xOffsets[glyphIndex];
                if (enabled) {
                    offsetX = 0;
                }
            }
            int offsetY = 0;
            if (yOffsets != null) {
                offsetY = yOffsets[glyphIndex];
                if (enabled) {
                    offsetY = 0;
                }
            }
            ++glyphIndex;
            if (c != ' ') {
                if (alpha == 256) {
                    if (shadowColour != -1) {
                        this.plotOpaque(c, x + this.xOffsets[c] + 1 + offsetX, y + this.yOffsets[c] + 1 + offsetY, glyphWidth, glyphHeight, shadowColour, true);
                    }
                    this.plotOpaque(c, x + this.xOffsets[c] + offsetX, y + this.yOffsets[c] + offsetY, glyphWidth, glyphHeight, colour, false);
                }
                if (alpha != 256 || enabled) {
                    if (shadowColour != -1) {
                        this.plotAlpha(c, x + this.xOffsets[c] + 1 + offsetX, y + this.yOffsets[c] + 1 + offsetY, glyphWidth, glyphHeight, shadowColour, alpha, true);
                    }
                    this.plotAlpha(c, x + this.xOffsets[c] + offsetX, y + this.yOffsets[c] + offsetY, glyphWidth, glyphHeight, colour, alpha, false);
                }
            }
            // With the flag clear, only spaces use the fractional spacing carry; they are not
            // plotted, but they still take an offset index.
            if ((c == ' ' || enabled) && extraSpacing > 0) {
                spacingCarry += extraSpacing;
                x += spacingCarry >> 8;
                spacingCarry &= 255;
            }
            int advance = this.advances[c];
            if (underlineColour != -1) {
                PixelCanvas2.fillHLine(x, y + (int) (this.lineHeight * 0.7), advance, underlineColour);
            }
            if (strikeColour != -1) {
                PixelCanvas2.fillHLine(x, y + this.lineHeight, advance, strikeColour);
            }
            x += advance;
        }
        // Alpha is reset to opaque for the next call, as in the other draw methods.
        alpha = 256;
    }

    // Applies one style tag (colour, alpha, underline, strike, shadow or reset); malformed values are ignored.
    public void applyTag(String tag) {
        // Prefix and exact-match checks run in this order and the first match wins. Any parse
        // failure is swallowed, so a malformed number leaves the state unchanged.
        try {
            if (tag.startsWith(colourPrefix)) {
                // Each numeric tag is parsed from after a fixed count of leading characters (4, 6,
                // 4, 2 or 5 depending on the branch).
                colour = Integer.valueOf(tag.substring(4));
            } else if (tag.equals(colourReset)) {
                colour = defaultColour;
            } else if (tag.startsWith(alphaPrefix)) {
                alpha = Integer.valueOf(tag.substring(6));
            } else if (tag.equals(alphaReset)) {
                alpha = defaultAlpha;
            } else if (tag.startsWith(underlinePrefix)) {
                underlineColour = Integer.valueOf(tag.substring(4));
            } else if (tag.equals(underlineOn)) {
                // Turning underlining on without a value uses this fixed colour; turning
                // strike-through on uses 0.
                underlineColour = 8388608;
            } else if (tag.equals(underlineOff)) {
                underlineColour = -1;
            } else if (tag.startsWith(strikePrefix)) {
                strikeColour = Integer.valueOf(tag.substring(2));
            } else if (tag.equals(strikeOn)) {
                strikeColour = 0;
            } else if (tag.equals(strikeOff)) {
                strikeColour = -1;
            } else if (tag.startsWith(shadowPrefix)) {
                BitmapFont.shadowColour = Integer.valueOf(tag.substring(5));
            } else if (tag.equals(shadowOff)) {
                BitmapFont.shadowColour = 0;
            } else if (tag.equals(shadowReset)) {
                BitmapFont.shadowColour = BitmapFont.defaultShadow;
            } else if (tag.equals(resetTag)) {
                // Resets colour, shadow and alpha to their defaults and clears underline, strike
                // and spacing.
                this.resetAll(defaultColour, BitmapFont.defaultShadow, defaultAlpha);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as resetAll, but the alpha is forced to 256, so the default alpha becomes opaque as
     * well.
     */
    public void resetStyle(int c, int shadowCol) {
        underlineColour = -1;
        strikeColour = -1;
        BitmapFont.defaultShadow = BitmapFont.shadowColour = shadowCol;
        BitmapFont.defaultColour = BitmapFont.colour = c;
        BitmapFont.defaultAlpha = BitmapFont.alpha = 256;
        extraSpacing = 0;
        spacingCarry = 0;
    }

    /**
     * Returns the sum of glyph advances and sprite widths in pixels, or 0 for null. Style tags are
     * skipped without being applied, so measuring never changes the shared state. Extra spacing
     * and any offset shift are not counted.
     */
    public int measureWidth(String text) {
        if (text == null) {
            return 0;
        }
        int tagStart = -1;
        int spriteIndex = -1;
        int totalWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c > 255) {
                c = 32;
            }
            if (c != '<') {
                // Entity tags fall through and add the advance of their substituted character.
                // Sprite tags add the sprite width, or nothing if the lookup throws.
                if (!(c != '>' || tagStart == -1)) {
                    String tag = text.substring(tagStart + 1, i);
                    tagStart = -1;
                    if (tag.equals(BitmapFont.ltTag)) {
                        c = 60;
                    } else if (tag.equals(BitmapFont.gtTag)) {
                        c = 62;
                    } else if (tag.equals(BitmapFont.nbspTag)) {
                        c = 160;
                    } else if (tag.equals(BitmapFont.shyTag)) {
                        c = 173;
                    } else if (tag.equals(BitmapFont.timesTag)) {
                        c = 215;
                    } else if (tag.equals(BitmapFont.euroTag)) {
                        c = 128;
                    } else if (tag.equals(BitmapFont.copyTag)) {
                        c = 169;
                    } else if (tag.equals(BitmapFont.regTag)) {
                        c = 174;
                    } else {
                        if (tag.startsWith(BitmapFont.spritePrefix)) {
                            try {
                                spriteIndex = Integer.valueOf(tag.substring(4));
                                Sprite sprite = this.sprites[spriteIndex];
                                totalWidth += sprite.width;
                                spriteIndex = -1;
                            } catch (Exception e) {
                            }
                        }
                        continue;
                    }
                }
                // Characters inside a tag that is never closed add nothing, matching what drawText
                // draws.
                if (tagStart != -1) continue;
                int advance = this.advances[c];
                totalWidth += advance;
                continue;
            }
            tagStart = i;
        }
        return totalWidth;
    }

    public void drawColoured(String text, int x, int y, int c, int shadowCol) {
        if (text == null) {
            return;
        }
        this.resetStyle(c, shadowCol);
        this.drawText(text, x, y);
    }

    /**
     * Keeps whatever style is current instead of resetting it, so earlier tags still apply.
     */
    public void drawCentred(String text, int x, int y) {
        if (text == null) {
            return;
        }
        this.drawText(text, x - this.measureWidth(text) / 2, y);
    }

    public void drawCentredStyled(String text, int x, int y, int c, int shadowCol) {
        if (text == null) {
            return;
        }
        this.resetStyle(c, shadowCol);
        this.drawText(text, x - this.measureWidth(text) / 2, y);
    }

    /**
     * Sets every tag string and the line table to null. Later tag matching uses these fields, so
     * this belongs only after text drawing is finished.
     */
    public static void clearTags() {
        BitmapFont.ltTag = null;
        BitmapFont.gtTag = null;
        BitmapFont.nbspTag = null;
        BitmapFont.shyTag = null;
        BitmapFont.timesTag = null;
        BitmapFont.euroTag = null;
        BitmapFont.copyTag = null;
        BitmapFont.regTag = null;
        BitmapFont.spritePrefix = null;
        BitmapFont.resetTag = null;
        BitmapFont.colourPrefix = null;
        BitmapFont.colourReset = null;
        BitmapFont.alphaPrefix = null;
        BitmapFont.alphaReset = null;
        BitmapFont.strikePrefix = null;
        BitmapFont.strikeOn = null;
        BitmapFont.strikeOff = null;
        BitmapFont.shadowPrefix = null;
        BitmapFont.shadowOff = null;
        BitmapFont.shadowReset = null;
        BitmapFont.underlinePrefix = null;
        BitmapFont.underlineOn = null;
        BitmapFont.underlineOff = null;
        BitmapFont.percentMax = null;
        BitmapFont.textLines = null;
    }

    public static void blendGlyph(int[] pixels, byte[] mask, int srcColor, int maskIndex, int screenIndex, int w, int h, int screenStep, int maskStep, int alpha) {
        // The colour is packed as 0xRRGGBB. Red and blue are scaled together under mask 0xFF00FF
        // and green alone under 0xFF00, so one multiply serves two channels without carries
        // crossing. Example: alpha 128 turns red 255 into 127. This is done once for the whole
        // glyph.
        int srcBlend = ((srcColor & 16711935) * alpha & -16711936) + ((srcColor & 65280) * alpha & 16711680) >> 8;
        int ialpha = 256 - alpha;
        for (int y = 0; y < h; ++y) {
            for (int i = 0; i < w; ++i) {
                if (mask[maskIndex++] != 0) {
                    int dst = pixels[screenIndex];
                    // The destination keeps 256 - alpha of its value and the pre-scaled source is
                    // added. Pixels whose mask byte is 0 are skipped unchanged.
                    pixels[screenIndex++] = (((dst & 16711935) * ialpha & -16711936) + ((dst & 65280) * ialpha & 16711680) >> 8) + srcBlend;
                    continue;
                }
                screenIndex += 1;
            }
            // After each row, screenStep moves to the next canvas row and maskStep skips mask
            // columns cut off by clipping.
            screenIndex += screenStep;
            maskIndex += maskStep;
        }
    }

    // Blends a glyph mask into the canvas at (x, y), clipped to the clip rectangle.
    public void plotAlpha(int c, int x, int y, int w, int h, int colour, int alpha, boolean shadow) {
        byte[] mask = this.glyphPixels[c];
        int[] canvasPixels = PixelCanvas.pixels;
        // The canvas is a single row-major array of PixelCanvas.width ints, so (x, y) maps to x +
        // y * width.
        int pixelIndex = x + y * PixelCanvas.width;
        int maskIndex = 0;
        int screenStep = PixelCanvas.width - w;
        int maskStep = 0;
        if (y < PixelCanvas.clipTop) {
            // Rows above clipTop are dropped from the height, and both indices move down past
            // them. clipBottom is exclusive: the height is trimmed until y + h equals it.
            int offset = PixelCanvas.clipTop - y;
            h -= offset;
            y = PixelCanvas.clipTop;
            maskIndex += offset * w;
            pixelIndex += offset * PixelCanvas.width;
        }
        if (y + h > PixelCanvas.clipBottom) {
            h -= y + h - PixelCanvas.clipBottom;
        }
        if (x < PixelCanvas.clipLeft) {
            // Example: x = -3, w = 8, clipLeft 0 gives offset 3, w 5, and both indices start 3 in.
            // maskStep grows by 3 and screenStep becomes width - 5, so each row still covers a
            // full canvas width.
            int offset = PixelCanvas.clipLeft - x;
            w -= offset;
            x = PixelCanvas.clipLeft;
            maskIndex += offset;
            pixelIndex += offset;
            maskStep += offset;
            screenStep += offset;
        }
        if (x + w > PixelCanvas.clipRight) {
            int offset = x + w - PixelCanvas.clipRight;
            w -= offset;
            maskStep += offset;
            screenStep += offset;
        }
        // A glyph wholly outside the clip rectangle gives a zero or negative size and nothing is
        // drawn.
        if (w <= 0 || h <= 0) {
            return;
        }
        blendGlyph(canvasPixels, mask, colour, maskIndex, pixelIndex, w, h, screenStep, maskStep, alpha);
    }

    /**
     * Each mask pixel that is non-zero is set to the colour, with no blending; zero bytes leave
     * the canvas pixel alone.
     */
    public static void fillMasked(int[] pixels, byte[] mask, int colour, int maskIndex, int screenIndex, int w, int h, int screenStep, int maskStep) {
        for (int y = 0; y < h; ++y) {
            // Each row is unrolled four pixels at a time for w >> 2 groups, then the w & 3
            // remaining pixels follow. Example: w = 7 gives one group of four and three single
            // steps.
            for (int x = -(w >> 2); x < 0; ++x) {
                if (mask[maskIndex++] != 0) {
                    pixels[screenIndex++] = colour;
                } else {
                    screenIndex += 1;
                }
                if (mask[maskIndex++] != 0) {
                    pixels[screenIndex++] = colour;
                } else {
                    screenIndex += 1;
                }
                if (mask[maskIndex++] != 0) {
                    pixels[screenIndex++] = colour;
                } else {
                    screenIndex += 1;
                }
                if (mask[maskIndex++] != 0) {
                    pixels[screenIndex++] = colour;
                    continue;
                }
                screenIndex += 1;
            }
            for (int i2 = -(w & 3); i2 < 0; ++i2) {
                if (mask[maskIndex++] != 0) {
                    pixels[screenIndex++] = colour;
                    continue;
                }
                screenIndex += 1;
            }
            screenIndex += screenStep;
            maskIndex += maskStep;
        }
    }

    /**
     * Same clipping as plotAlpha, but hands off to the opaque fill, so the colour replaces canvas
     * pixels outright.
     */
    public void plotOpaque(int c, int x, int y, int w, int h, int colour, boolean shadow) {
        int offset;
        byte[] mask = this.glyphPixels[c];
        int[] canvasPixels = PixelCanvas.pixels;
        int pixelIndex = x + y * PixelCanvas.width;
        int maskIndex = 0;
        int screenStep = PixelCanvas.width - w;
        int maskStep = 0;
        // The top and bottom clip trims match plotAlpha exactly, so both paths draw the same pixel
        // area for a given glyph.
        if (y < PixelCanvas.clipTop) {
            offset = PixelCanvas.clipTop - y;
            h -= offset;
            y = PixelCanvas.clipTop;
            maskIndex += offset * w;
            pixelIndex += offset * PixelCanvas.width;
        }
        if (y + h > PixelCanvas.clipBottom) {
            h -= y + h - PixelCanvas.clipBottom;
        }
        // Left and right clip trims widen both row steps by the columns dropped, keeping mask and
        // canvas rows in step.
        if (x < PixelCanvas.clipLeft) {
            offset = PixelCanvas.clipLeft - x;
            w -= offset;
            x = PixelCanvas.clipLeft;
            maskIndex += offset;
            pixelIndex += offset;
            maskStep += offset;
            screenStep += offset;
        }
        if (x + w > PixelCanvas.clipRight) {
            offset = x + w - PixelCanvas.clipRight;
            w -= offset;
            maskStep += offset;
            screenStep += offset;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        // The adjusted start indices and steps already account for every clipped edge, so the fill
        // loop needs no bounds checks.
        fillMasked(canvasPixels, mask, colour, maskIndex, pixelIndex, w, h, screenStep, maskStep);
    }

}
