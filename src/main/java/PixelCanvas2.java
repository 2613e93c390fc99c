/**
 * Draws into a shared static packed-RGB int array laid out row by row with stride width2.
 * attachBuffer binds that array and opens the clip to the whole buffer. Most fill, line and blend
 * routines first trim their work to the clip, whose left and top are inclusive and right and
 * bottom exclusive. drawSpans and clear do not clip. Blending weights the new colour by alpha out
 * of 256 and the old pixel by 256 minus alpha. Every clip setter drops the edge arrays, so
 * setEdges must be called again after any clip change.
 */
public class PixelCanvas2 extends PixelCanvas {
	/**
	 * Pixel (x, y) lives at index x + y*width2, which every routine uses to compute its write
	 * position.
	 */
	public static int[] pixels2;
	public static int width2;
	public static int height2;
	public static int clipLeft2 = 0;
	public static int clipTop2 = 0;
	public static int clipRight2 = 0;
	public static int clipBottom2 = 0;
	/**
	 * Set only through setEdges with one entry per clip row; cleared by each clip change so they
	 * never outlive the clip height they were checked against.
	 */
	public static int[] leftEdges;
	public static int[] rightEdges;

	/**
	 * Keeps the caller's array itself, not a copy, so later drawing shows up directly in that
	 * array; the clip is then opened to the full buffer.
	 */
	public static void attachBuffer(final int[] pixels, final int width, final int height) {
		PixelCanvas2.pixels2 = pixels;
		width2 = width;
		height2 = height;
		setClip2(0, 0, width, height);
	}
	
	/**
	 * Gives the same bounds setClip2(0, 0, width2, height2) would, without clamping.
	 */
	public static void resetClip2() {
		clipLeft2 = 0;
		clipTop2 = 0;
		clipRight2 = width2;
		clipBottom2 = height2;
		clearEdges();
	}

	/**
	 * Clears eight pixels per pass while at least eight remain, then finishes one by one; for a
	 * 10-pixel buffer end starts at 3, the first loop clears indices 0..7 and the second loop
	 * clears 8 and 9.
	 */
	public static void clear() {
		int i = 0;
		int end = width2*height2-7;
		for (; i < end;) {
			pixels2[i++] = 0;
			pixels2[i++] = 0;
			pixels2[i++] = 0;
			pixels2[i++] = 0;
			pixels2[i++] = 0;
			pixels2[i++] = 0;
			pixels2[i++] = 0;
			pixels2[i++] = 0;
		}
		for (end += 7; i<end; ) {
			pixels2[i++] = 0;
		}
	}

	/**
	 * Writes left, top, right, bottom in the same order setClipBounds reads them, so a saved clip
	 * can be restored later.
	 */
	public static void getClip(int[] rectOut) {
		rectOut[0] = clipLeft2;
		rectOut[1] = clipTop2;
		rectOut[2] = clipRight2;
		rectOut[3] = clipBottom2;
	}

	/**
	 * Takes the bounds as given with no clamping to the buffer.
	 */
	public static void setClipBounds(final int[] rectIn) {
		clipLeft2 = rectIn[0];
		clipTop2 = rectIn[1];
		clipRight2 = rectIn[2];
		clipBottom2 = rectIn[3];
		clearEdges();
	}

	public static void clearEdges() {
		leftEdges = null;
		rightEdges = null;
	}

	/**
	 * Both arrays must have exactly one entry per clip row, for example 40 entries when clipTop2
	 * is 10 and clipBottom2 is 50; otherwise IllegalArgumentException is thrown.
	 */
	public static void setEdges(final int[] leftIn, final int[] rightIn) {
		if (leftIn.length != clipBottom2-clipTop2 ||
				rightIn.length != clipBottom2-clipTop2) {
			throw new IllegalArgumentException();
		}
		leftEdges = leftIn;
		rightEdges = rightIn;
	}

	public static void releaseBuffers() {
		pixels2 = null;
		leftEdges = null;
		rightEdges = null;
	}
	
	/**
	 * Row y is filled on buffer row top+y from column left+xStarts[y] for widths[y] pixels,
	 * counting a negative counter up to zero; a width of zero or less writes nothing, and no
	 * clipping is done.
	 */
	public static void drawSpans(final int left, final int top, final int color, final int[] xStarts, final int[] widths) {
		int p = left + top * width2;
		for (int y = 0; y < xStarts.length; ++y) {
			int x = p + xStarts[y];
			int end = -widths[y];
			while (end < 0) {
				pixels2[x++] = color;
				++end;
			}
			p += width2;
		}
	}

	public static void setPixel(int x, int y, int color) {
		if (x < clipLeft2 || y < clipTop2 || x >= clipRight2 || y >= clipBottom2)
			return;
		pixels2[x + y*width2] = color;
	}
    
    /**
     * Radius 0 goes through setPixel so the single pixel is still clipped, and a negative radius
     * is mirrored. Rows are clamped to the clip. For radius 2 centred at (10,10) the rows 8 to 12
     * get spans of 3, 5, 5, 5 and 3 pixels.
     */
    public static void fillCircle(int x0, int y0, int radius, int color) {
    	if (radius==0) {
    		setPixel(x0, y0, color);
    		return;
    	}
    	if(radius < 0) radius = -radius;
    	int top = y0 - radius;
    	if (top < clipTop2) top = clipTop2;
    	int bottom = y0 + radius + 1;
    	if (bottom > clipBottom2) bottom = clipBottom2;
    	int y = top;
    	int radSquared = radius*radius;
    	int x = 0;
    	int dy = y0 - y;
    	int ysq = dy*dy;
        int cy1 = ysq - dy;
    	// When the centre lies below the clip, the upper loop stops at the clipped bottom instead.
    	if (y0 > bottom) y0 = bottom;
    	// upper half: widen the span with incremental error terms until it leaves the circle
    	while (y < y0) {
    		// Keeps ysq equal to dy² + x² − x and cy1 equal to dy² − dy + x², growing x until both
    		// exceed r². With radius 2 at dy 2 this stops at x 2, giving the exclusive span 9..12.
    		while (cy1 <= radSquared || ysq <= radSquared) {
    			ysq += x + x;
    			cy1 += x++ + x;
    		}
    		int left = x0 - x + 1;
    		if (left < clipLeft2) left = clipLeft2;
    		int right = x0 + x;
    		if (right > clipRight2) right = clipRight2;
    		int pos = left + y * width2;
    		for (int k = left; k < right; k++)
    			pixels2[pos++] = color;
    		y++;
    		// Moving one row down turns dy² into (dy−1)², so x is carried over and only grows
    		// toward the centre.
    		ysq -= dy-- + dy;
    		cy1 -= dy + dy;
    	}
    	// lower half: narrow the span while it lies outside the circle
    	x = radius;
    	// x restarts at the full radius on the centre row and only shrinks from there.
    	int dy2 = y - y0;
    	int rowSq = dy2*dy2 + radSquared;
        int circumSqr = rowSq - x;
        int cx0 = rowSq - dy2;
        while (y < bottom) {
        	// Shrinks x while the row lies outside the circle. The span here is inclusive, which
        	// is why the right edge clamps to clipRight2 − 1 rather than clipRight2.
        	while (cx0 > radSquared && circumSqr > radSquared) {
    			cx0 -= x-- + x;
    			circumSqr -= x + x;
        	}
        	int left = x0 - x;
        	if (left < clipLeft2) left = clipLeft2;
        	int right = x0 + x;
        	if (right > clipRight2 - 1) right = clipRight2 - 1;
        	int pos = left + y*width2;
    		for (int i = left; i <= right; i++)
    			pixels2[pos++] = color;
    		y++;
    		cx0 += dy2 + dy2;
    		circumSqr += dy2++ + dy2;
   		}
    }
    
    public static void fillBlendRect(int left, int top, int w, int h, int color, int alpha) {
    	if (left < clipLeft2) { w -= clipLeft2 - left; left = clipLeft2; }
    	if (top < clipTop2) { h -= clipTop2 - top; top = clipTop2; }
    	if (left+w > clipRight2) w = clipRight2 - left;
    	if (top+h > clipBottom2) h = clipBottom2 - top;
    	// Red and blue share one multiply because each product fits between their bytes; the masks
    	// drop the bits shifted out of the lower channel and the sign bits from the red product.
    	int alpha_c = ((color & 0xff00ff) * alpha >> 8 & 0xff00ff)
        	+ ((color & 0xff00) * alpha >> 8 & 0xff00);
        int oneMinusAlpha = 256 - alpha;
        int x, p = left + top*width2, increment = width2-w;
    	// Width and height are negated so the loops count up to zero; after clipping leaves them
    	// non-positive nothing is written.
    	w = -w;
    	h = -h;
        for (int y = h; y < 0; ++y) {
        	for (x = w; x < 0; ++x) {
            	int alpha_f = pixels2[p];
            	alpha_f = ((alpha_f & 0xff00ff) * oneMinusAlpha >> 8 & 0xff00ff)
                    	+ ((alpha_f & 0xff00) * oneMinusAlpha >> 8 & 0xff00);
            	pixels2[p++] = alpha_c+alpha_f;
        	}
          	p += increment;
    	}
    }
    
    public static void fillGradientRect(int left, int top, int w, int h, int topColor, int bottomColor) {
    	// The step comes from the unclipped height, so the gradient spans the whole requested
    	// rectangle; h must not be zero.
    	int delta = 65536/h;
    	int accum = 0;
    	if (left < clipLeft2) { w -= clipLeft2 - left; left = clipLeft2; }
    	// Rows cut off at the top still advance the blend weight, so the visible part keeps its
    	// place in the gradient.
    	if (top < clipTop2) { accum += (clipTop2 - top) * delta; h -= clipTop2 - top; top = clipTop2; }
    	if (left+w > clipRight2) w = clipRight2 - left;
    	if (top+h > clipBottom2) h = clipBottom2 - top;
    	int x, p = left+top*width2, increment = width2-w;
    	for(int y = -h; y < 0; y ++) {
    		// Weights out of 256: with h 4, row 0 is pure topColor, row 2 an even mix, and the
    		// last row is 64 parts top to 192 parts bottom, so bottomColor itself is never reached
    		// exactly.
    		int r = 65536 - accum >> 8;
    		int g = accum >> 8;
    		int c = (topColor & 0xff00ff)*r + (bottomColor & 0xff00ff)*g & 0xff00ff00;
    		c += (topColor & 0xff00)*r + (bottomColor & 0xff00)*g & 0xff0000;
    		// The red and blue products end up in bits 8 to 31 and are masked to their top bytes,
    		// so an unsigned shift brings every channel back into place.
    		c >>>= 8;
    		for (x = -w; x < 0; ++x) pixels2[p++] = c;
    		p += increment;
    		accum += delta;
    	}
    }

   /**
    * Only ever narrows the current clip, and the result can be empty.
    */
   public static void intersectClip(int left, int top, int right, int bottom) {
    	if (clipLeft2 < left) clipLeft2 = left;
    	if (clipTop2 < top) clipTop2 = top;
    	if (clipRight2 > right) clipRight2 = right;
    	if (clipBottom2 > bottom) clipBottom2 = bottom;
    	clearEdges();
    }

   /**
    * Clamps to the buffer but does not check that left is below right or top is below bottom.
    */
   public static void setClip2(final int left, final int top, final int right, final int bottom) {
		int localLeft = left;
		int localTop = top;
		int localRight = right;
		int localBottom = bottom;
		if(localLeft < 0) localLeft = 0;
		if(localTop < 0) localTop = 0;
		if(localRight > width2) localRight = width2;
		if(localBottom > height2) localBottom = height2;
		clipLeft2 = localLeft;
		clipTop2 = localTop;
		clipRight2 = localRight;
		clipBottom2 = localBottom;
		clearEdges();
	}

   /**
    * Trims the run to the clip; for example, with clipLeft2 0, a run starting at −3 of length 10
    * becomes 7 pixels from column 0, and a run of length zero or less writes nothing.
    */
   public static void fillHLine(final int left, final int y, final int origLen, final int color) {
	   if (y < clipTop2 || y >= clipBottom2)
		   return;
	   int len = origLen;
	   int x;
	   if (left < clipLeft2) {
		   x = clipLeft2;
		   len -= x - left;
	   } else x = left;
	   if (x + len > clipRight2) len = clipRight2 - x;

	   int p = x + y*width2;
	   for (int i = 0; i < len; ++i) pixels2[p+i] = color;
   }

   /**
    * Each channel becomes (old*(256−alpha) + new*alpha) >> 8, for example red 100 under red 200 at
    * alpha 128 gives 150. The top byte of the result is always zero.
    */
   public static void blendHLine2(final int left, final int y, final int origLen, final int color, final int alpha) {
	   if (y < clipTop2 || y >= clipBottom2)
		   return;
	   int len = origLen;
	   int x;
	   if (left < clipLeft2) {
		   x = clipLeft2;
		   len -= x - left;
	   } else x = left;
	   if (x + len > clipRight2) len = clipRight2 - x;

	   int p = x + y*width2;
	   int alpha_c = 256 - alpha;
	   int r_c = (color >> 16 & 0xff) * alpha;
	   int g_c = (color >> 8 & 0xff) * alpha;
	   int b_c = (color & 0xff) * alpha;

	   for (int i = 0; i < len; ++i, ++p) {
		   int r_f = (pixels2[p] >> 16 & 0xff) * alpha_c;
		   int g_f = (pixels2[p] >> 8 & 0xff) * alpha_c;
		   int b_f = (pixels2[p] & 0xff) * alpha_c;
		   pixels2[p] = (((r_f + r_c) >> 8) << 16) 
			   + (((g_f + g_c) >> 8) << 8)
			   + ((b_f + b_c) >> 8);
	   }
   }

   /**
    * Same per-channel blend as blendHLine2, stepping one row per pixel.
    */
   public static void blendVLine2(final int x, final int origTop, final int origLen, final int color, final int alpha) {
	   if (x < clipLeft2 || x >= clipRight2)
		   return;
	   int len = origLen;
	   int y;
	   if (origTop < clipTop2) {
		   y = clipTop2;
		   len -= y - origTop;
	   } else y = origTop;
	   if (y + len > clipBottom2) len = clipBottom2 - y;

	   int p = x + y*width2;
	   int alpha_c = 256 - alpha;
	   int r_c = (color >> 16 & 0xff) * alpha;
	   int g_c = (color >> 8 & 0xff) * alpha;
	   int b_c = (color & 0xff) * alpha;

	   for (int i = 0; i < len; ++i, p+=width2) {
		   pixels2[p] = ((r_c + (pixels2[p] >> 16 & 0xff) * alpha_c >> 8) << 16) 
			   	+ ((g_c + (pixels2[p] >> 8 & 0xff) * alpha_c >> 8) << 8)
			   	+ (b_c + (pixels2[p] & 0xff) * alpha_c >> 8);

	   }
   }

   public static void fillVLine(final int x, final int origTop, final int origLen, final int color) {
	   if (x < clipLeft2 || x >= clipRight2)
		   return;
	   int len = origLen;
	   int y;
	   if (origTop < clipTop2) {
		   y = clipTop2;
		   len -= y - origTop;
	   } else y = origTop;
	   if (y + len > clipBottom2) len = clipBottom2 - y;

	   int p = x + y*width2;
	   for (int i = 0; i < len; ++i, p+=width2)
		   pixels2[p] = color;
   }
   
   /**
    * Both endpoints are drawn. Horizontal and vertical lines use the fill routines with length
    * |delta| + 1.
    */
   public static void drawLine(int x0, int y0, int x1,int y1, int color) {
    	int dx = x1 - x0, dy = y1 - y0;
    	try {
	    	if (dy == 0) {
	    		if (dx >= 0) fillHLine(x0, y0, dx+1, color);
	    		else fillHLine(x0+dx, y0, 1-dx, color);
	    		return;
	    	}
	    	if (dx == 0) {
	    		if (dy >= 0) fillVLine(x0, y0, dy+1, color);
	    		else fillVLine(x0, y0+dy, 1-dy, color);
	    		return;
	    	}
    	} catch (IllegalArgumentException e) {
    		throw e;
    	}
		// Swapping the endpoints when dx + dy is negative makes the longer axis's delta positive,
		// so the main loop always advances.
		if (dx+dy < 0) {
			x0 += dx;
			dx = -dx;
			y0 += dy;
			dy = -dy;
		}
		if (dx > dy) {
			// Uses 16.16 fixed point and starts half a pixel in so the shift rounds. From (0,0) to
			// (4,2) the step is 32768 and the rows come out as 0, 1, 1, 2, 2.
			int y = (y0 << 16) + 32768;
			final int increment = (int) Math.floor((double) (dy << 16) / dx + 0.5);
			final int start=x0, end=dx+x0;
			// Columns left of the clip are skipped while still advancing y, keeping the slope
			// exact; rows are clipped pixel by pixel below.
			if (start < clipLeft2) {
				y += increment*(clipLeft2-start);
				x0 = clipLeft2;
			}
			final int finalEnd;
			finalEnd = (end >= clipRight2) ? clipRight2-1 : end;
			for (int x = x0; x <= finalEnd; ++x) {
				int dy1 = y >> 16;
				if (dy1 >= clipTop2 && dy1 < clipBottom2)
					pixels2[x + dy1 * width2] = color;
				y += increment;
			}
		} else {
			int x = (x0 << 16) + 32768;
			final int increment = (int) Math.floor((double) (dx << 16) / dy + 0.5);
			final int finalEnd, start=y0, end=dy+y0;
			if (start < clipTop2) {
				x += increment*(clipTop2-start);
				y0 = clipTop2;
			}
			
			finalEnd = (end >= clipBottom2) ? clipBottom2-1 : end;
			for (int y = y0; y <= finalEnd; ++y) {
				int dx1 = x >> 16;
				if (dx1 >= clipLeft2 && dx1 < clipRight2)
					pixels2[dx1 + y * width2] = color;
				x += increment;
			}
		}
	}

	/**
	 * Both width and height count the edge pixels, and the corners are written twice.
	 */
	public static void drawRect(int left, int top, int width, int height, int color) {
		fillHLine(left, top, width, color);
		fillHLine(left, top + height-1, width, color);
		fillVLine(left, top, height, color);
		fillVLine(left + width -1, top, height, color);
	}

    public static void fillRect2(int left, int top, int w, int h, int color) {
    	if (left < clipLeft2) { w -= clipLeft2 - left; left = clipLeft2; }
    	if (top < clipTop2) { h -= clipTop2 - top; top = clipTop2; }
    	if (left+w > clipRight2) w = clipRight2 - left;
    	if (top+h > clipBottom2) h = clipBottom2 - top;
        int x, p = left + top*width2, increment = width2-w;
    	w = -w;
    	h = -h;
        for (int y = h; y < 0; ++y) {
        	for (x = w; x < 0; ++x) {
            	pixels2[p++] = color;
        	}
          	p += increment;
    	}
    }

    /**
     * Alpha 0 draws nothing and alpha 256 hands off to fillCircle. Other values walk the same
     * spans as fillCircle and blend each pixel as blendHLine2 does.
     */
    public static void blendCircle(int x0, int y0, int radius, int color, int alpha) {
		if (alpha == 0) {
	    	return;
	    }
		if (alpha == 256) {
	    	fillCircle(x0, y0, radius, color);
	    	return;
	    }
		if(radius < 0) radius = -radius;
		int alpha_c = 256 - alpha;
		int r_c = (color >> 16 & 0xff) * alpha;
		int g_c = (color >> 8 & 0xff) * alpha;
		int b_c = (color & 0xff) * alpha;
		int top = y0 - radius;
		if (top < clipTop2) top = clipTop2;
		int bottom = y0 + radius + 1;
		if (bottom > clipBottom2) bottom = clipBottom2;
		int y = top;
		int radSquared = radius*radius;
		int x = 0;
		int dy = y0 - y;
		int ysq = dy*dy;
		int cy1 = ysq - dy;
		if (y0 > bottom) y0 = bottom;
		// same span stepping as fillCircle, blending each pixel
		while (y < y0) {
			while (cy1 <= radSquared || ysq <= radSquared) {
				ysq += x + x;
				cy1 += x++ + x;
			}
			int left = x0 - x + 1;
			if (left < clipLeft2) left = clipLeft2;
			int right = x0 + x;
			if (right > clipRight2) right = clipRight2;
			int pos = left + y * width2;
			for (int k = left; k < right; k++) {
				int r_f = (pixels2[pos] >> 16 & 0xff) * alpha_c;
				int g_f = (pixels2[pos] >> 8 & 0xff) * alpha_c;
				int b_f = (pixels2[pos] & 0xff) * alpha_c;
				pixels2[pos++] = ((r_c + r_f >> 8) << 16) 
					   	+ ((g_c + g_f >> 8) << 8)
						 + (b_c + b_f >> 8);
			}
			y++;
			ysq -= dy-- + dy;
			cy1 -= dy + dy;
		}
		x = radius;
		// After the upper loop dy equals y0 − y, so negating it gives the distance below the
		// centre, as in fillCircle.
		int dy2 = -dy;
		int rowSq = dy2*dy2 + radSquared;
	    int circumSqr = rowSq - x;
	    int cx0 = rowSq - dy2;
	    while (y < bottom) {
	    	while (cx0 > radSquared && circumSqr > radSquared) {
	   			cx0 -= x-- + x;
	   			circumSqr -= x + x;
		    }
			int left = x0 - x;
			if (left < clipLeft2) left = clipLeft2;
			int right = x0 + x;
			if (right > clipRight2 - 1) right = clipRight2 - 1;
			int pos = left + y * width2;
			for (int k = left; k <= right; k++) {
				int r_f = (pixels2[pos] >> 16 & 0xff) * alpha_c;
				int g_f = (pixels2[pos] >> 8 & 0xff) * alpha_c;
				int b_f = (pixels2[pos] & 0xff) * alpha_c;
				pixels2[pos++] = ((r_c + r_f >> 8) << 16) 
					   	+ ((g_c + g_f >> 8) << 8)
						 + (b_c + b_f >> 8);
			}
			y++;
			cx0 += dy2 + dy2;
			circumSqr += dy2++ + dy2;
	    }
	}

    /**
     * The sides cover only the rows between the top and bottom edges, so corner pixels are blended
     * just once. A rectangle of height 1 blends its single row twice.
     */
    public static void drawBlendRect(int x, int y, int width, int height, int color, int alpha) {
        try {
			blendHLine2(x, y, width, color, alpha);
			blendHLine2(x, y + height-1, width, color, alpha);
			if (height >= 3) {
			    blendVLine2(x, y + 1, height - 2, color, alpha);
			    blendVLine2(x + width -1, y + 1, height-2, color, alpha);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
    }
}
