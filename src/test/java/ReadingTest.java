import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: INSTRUCTIONS and ABOUT show their text wrapped to the panel, and it scrolls. */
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
	}
}
