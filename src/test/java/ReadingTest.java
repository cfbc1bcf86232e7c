import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 12: INSTRUCTIONS and ABOUT show their text wrapped to the panel, and it scrolls; a part of a line draws as its own text. */
public class ReadingTest {
	@Test
	public void instructionsAndAboutShowWrappedTextThatScrolls() {
		GameMidlet midlet = GameHarness.start();
		GameScreen canvas = GameHarness.toTitle(midlet);
		for (int scene = 8; scene <= 9; scene++) {
			for (int i = 0; i < scene - 3; i++)
				GameHarness.press(midlet, GameHarness.DOWN);
			GameHarness.press(midlet, GameHarness.FIRE);
			assertEquals(scene, canvas.getCurrentScene());
			GameMenu text = (GameMenu) canvas.scenes[scene];
			assertTrue(text.items.length > text.visibleCount);
			for (int i = 0; i < text.items.length; i++)
				assertTrue(text.items[i], GameScreen.largeFont.measureString(text.items[i].trim()) <= text.contentWidth - 15);
			assertEquals(0, text.selected);
			GameHarness.hold(midlet, GameHarness.DOWN, 1500);
			GameHarness.sleep(500);
			assertTrue("scrolled in scene " + scene, text.selected > 0);
			GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
			assertEquals(3, canvas.getCurrentScene());
		}
		// A range that starts past the first character draws its own glyphs, as drawString does.
		int[] b = pixels(canvas, "B", 0, 1);
		assertFalse(java.util.Arrays.equals(pixels(canvas, "B", 0, 0), b));
		assertArrayEquals(b, pixels(canvas, "AB", 1, 1));
	}

	private static int[] pixels(GameScreen canvas, String s, int first, int count) {
		Image image = Image.createImage(40, 20);
		synchronized (canvas) {
			Graphics2 g = canvas.getViewport();
			g.setGraphics(image.getGraphics());
			GameScreen.largeFont.drawCharsAligned(g, 0, 0, s.toCharArray(), first, count, (byte) 0);
		}
		int[] rgb = new int[40 * 20];
		image.getRGB(rgb, 0, 40, 0, 0, 40, 20);
		return rgb;
	}
}
