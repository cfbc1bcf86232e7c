/**
 * Draws text from one glyph strip, or from one image per glyph when fixedWidth is set, mapping
 * each character through charToGlyph to a glyph index. offsets holds each glyph's running start
 * position in the strip, built from advanceWidths. drawChars, measureRange and wrapText all use
 * the same per-glyph advance minus letterSpacing. The aligned draw therefore shifts by the same
 * width it measures. Characters without a glyph are skipped when drawing and count as width 0 when
 * measuring.
 */
public final class BitmapFont {
	private byte[] advanceWidths;
	private short[] offsets;
	private byte glyphHeight;
	private short firstGlyphId;
	private int letterSpacing;
	private short[] charToGlyph;
	private boolean fixedWidth;

	public BitmapFont(short firstGlyphId, byte[] advanceWidths, byte height,
			char[] chars) {
		this.firstGlyphId = firstGlyphId;
		this.advanceWidths = advanceWidths;
		glyphHeight = height;
		this.offsets = new short[advanceWidths.length];

		for (int i = 1; i < advanceWidths.length; i++) {
			// Prefix sum over the zero-filled array: widths {4, 6, 3} give offsets {0, 4, 10}.
			this.offsets[i] += this.offsets[i - 1] + advanceWidths[i - 1];
		}

		// An empty chars array throws here.
		char maxChar = chars[0];
		for (int i = 1; i < chars.length; i++) {
			if (maxChar < chars[i]) {
				maxChar = chars[i];
			}
		}

		// Characters above maxChar, or absent from chars, stay -1 and are skipped when drawn. For a
		// duplicated character the first index wins.
		charToGlyph = new short[maxChar + 1];
		for (int i = 0; i < this.charToGlyph.length; i++) {
			charToGlyph[i] = -1;
			for (int j = 0; j < chars.length; j++) {
				if (i == chars[j]) {
					charToGlyph[i] = (short) j;
					break;
				}
			}
		}
	}

	public final void drawString(Graphics2 g, int x, int y, String s) {
		drawChars(g, x, y, s.toCharArray(), 0, s.length());
	}

	private void drawChars(Graphics2 g, int x, int y, char[] chars, int first,
			int count) {
		g.resetClip();
		for (int i = first; i < first + count; i++) {
			if ((chars[i] >= charToGlyph.length) || (charToGlyph[chars[i]] == -1)) {
				continue;
			}
			if (fixedWidth) {
				g.drawImage(firstGlyphId + charToGlyph[chars[i]], x, y);
			} else {
				// Passes the glyph's width and the font height, and the glyph's strip offset
				// negated, so the strip is shifted left by that glyph's start.
				g.drawSprite(firstGlyphId, x, y,
						advanceWidths[charToGlyph[chars[i]]], glyphHeight,
						-offsets[charToGlyph[chars[i]]], 0);
			}
			// A positive letterSpacing pulls glyphs together: a 5-pixel glyph with spacing 1
			// advances x by 4.
			x += this.advanceWidths[charToGlyph[chars[i]]] - letterSpacing;
		}
		g.resetClip();
	}

	public final void drawStringAligned(Graphics2 g, int x, int y, String s,
			byte alignment) {
		drawCharsAligned(g, x, y, s.toCharArray(), 0, s.length(), alignment);
	}

	public final void drawCharsAligned(Graphics2 g, int x, int y, char[] chars,
			int first, int count, byte alignment) {
		switch (alignment) {
		case 1:
			// Centre (1) or right (2) alignment: a 20-pixel string drawn at x 100 starts at 90 or
			// at 80.
			x -= measureRange(chars, first, count) / 2;
			break;
		case 2:
			x -= measureRange(chars, first, count);
			break;
		default:
			break;
		}
		drawChars(g, x, y, chars, first, count);
	}

	private int charWidth(char c) {
		if ((c >= this.charToGlyph.length) || (this.charToGlyph[c] == -1)) {
			return 0;
		}
		return this.advanceWidths[this.charToGlyph[c]];
	}

	private int measureChars(char[] chars) {
		return measureRange(chars, 0, chars.length);
	}

	private int measureRange(char[] chars, int first, int count) {
		int w = 0;
		for (int i = first; i < first + count; i++) {
			int cw = charWidth(chars[i]);
			if (cw == -1) {
				continue;
			}
			w += cw;
		}
		if (count > 0) {
			// Spacing is removed once per gap, not per character: "ab" with widths 5 and 6 and
			// spacing 1 measures 10.
			w -= (count - 1) * this.letterSpacing;
		}
		return w;
	}

	public final int measureString(String s) {
		return measureChars(s.toCharArray());
	}

	public final int getGlyphHeight() {
		return this.glyphHeight;
	}

	/**
	 * Returns lines split at line stops, which are exclusive end indices. Newlines in the caller's
	 * array are overwritten with spaces. With 5-pixel glyphs, spacing 0 and maxWidth 20, "ab cd
	 * ef" becomes "ab ", "cd " and "ef"; the space stays at the end of the earlier line.
	 */
	public final String[] wrapText(char[] text, int maxWidth) {
		int[] lineStops = new int[text.length];
		int nextLineStop = 0;
		int lineStart = 0;
		while (lineStart < text.length) {
			int curWidth = 0;
			int lastSpace = 0;
			int i = lineStart;
			while (i < text.length) {
				if (text[i] == '\n') {
					text[i] = ' ';
					lineStops[nextLineStop++] = i + 1;
					lineStart = i + 1;
					break;
				}
				curWidth += charWidth(text[i]) - this.letterSpacing;
				if (curWidth > maxWidth) {
					// A space at the line start does not count, so an over-long word is cut at i. A
					// glyph wider than the whole line stands alone on its line.
					if (lastSpace > lineStart) {
						lineStops[nextLineStop++] = lastSpace + 1;
						lineStart = lastSpace + 1;
					} else {
						if (i == lineStart) {
							i++;
						}
						lineStops[nextLineStop++] = i;
						lineStart = i;
					}
					break;
				}

				if (text[i] == ' ') {
					lastSpace = i;
				}
				i++;
			}
			if (i == text.length) {
				break;
			}
		}
		// Text left after the last break becomes the final line; empty text yields no lines.
		if (lineStart != text.length) {
			lineStops[nextLineStop++] = text.length;
		}
		String[] lines = new String[nextLineStop];
		int prevIndex = 0;
		for (int i = 0; i < nextLineStop; i++) {
			int index = lineStops[i];
			lines[i] = new String(text, prevIndex, index - prevIndex);
			prevIndex = index;
		}
		return lines;
	}

	public final void setLetterSpacing(int space) {
		this.letterSpacing = space;
	}
}
