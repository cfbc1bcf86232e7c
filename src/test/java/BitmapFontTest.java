import static org.junit.Assert.*;

import org.junit.Test;

/** BitmapFont's widths and line wrapping. */
public class BitmapFontTest {
	// 'a' 5, 'b' 3, ' ' 4 pixels wide; '?' has no glyph
	static BitmapFont font() {
		return new BitmapFont((short) 0, new byte[] { 5, 3, 4 }, (byte) 10, "ab ".toCharArray());
	}

	@Test
	public void measureAddsWidthsLessSpacingPerGap() {
		BitmapFont f = font();
		assertEquals(12, f.measureString("ab "));
		assertEquals(8, f.measureString("a?b"));
		f.setLetterSpacing(1);
		assertEquals(11, f.measureString("aab"));
		assertEquals(0, f.measureString(""));
	}

	@Test
	public void wrapBreaksAtNewlineSpaceOrMidWord() {
		BitmapFont f = font();
		char[] text = "ab\nba".toCharArray();
		assertArrayEquals(new String[] { "ab ", "ba" }, f.wrapText(text, 100));
		assertEquals(' ', text[2]);
		// "ab ab ab" is 8+4+8+4+8 wide: each line ends after the last space before the overflow
		assertArrayEquals(new String[] { "ab ", "ab ", "ab" }, f.wrapText("ab ab ab".toCharArray(), 15));
		// exactly the width still fits
		assertArrayEquals(new String[] { "ab ab" }, f.wrapText("ab ab".toCharArray(), 20));
		assertArrayEquals(new String[] { "aa", "aa", "a" }, f.wrapText("aaaaa".toCharArray(), 12));
		// a glyph wider than the whole line stands alone
		assertArrayEquals(new String[] { "a", "a", "b" }, f.wrapText("aab".toCharArray(), 4));
		f.setLetterSpacing(2);
		assertArrayEquals(new String[] { "aaaa", "a" }, f.wrapText("aaaaa".toCharArray(), 12));
		assertEquals(0, f.wrapText(new char[0], 50).length);
	}
}
