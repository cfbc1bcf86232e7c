/*
 * Fires the trial command, then follows the scenes in order: loading (15), the sound prompt (0),
 * logo (1) and splash (2), ending at the title menu (3) with its seven entries.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 5: loading, the sound prompt, logo, splash and the title menu. */
public class TitleTest {
	@Test
	public void loadingLeadsThroughPromptLogoAndSplashToTitle() {
		final GameMidlet midlet = GameHarness.start();
		GameHarness.command(midlet, midlet.trialCommand);
		GameHarness.check("loading", new GameHarness.Condition() {
			public boolean holds() {
				return midlet.gameCanvas != null && midlet.gameCanvas.getCurrentScene() == 15;
			}
		}, 10000);
		final GameScreen canvas = midlet.gameCanvas;
		GameHarness.waitForScene(canvas, 0);
		// Every one of the 207 viewport images must be loaded by the time scene 0 appears.
		for (int id = 0; id < 207; id++)
			assertNotNull("image " + id, canvas.getViewport().images[id]);

		// The right soft key turns sound off, and that choice is saved as byte 0 in record 1 of
		// "GameEffect".
		GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
		assertFalse(SoundManager.isSoundEnabled());
		assertEquals(0, SaveStore.read("GameEffect", 1)[0]);
		assertEquals(1, canvas.getCurrentScene());
		GameHarness.waitForScene(canvas, 2);
		GameHarness.press(midlet, '5');
		assertEquals(3, canvas.getCurrentScene());
		assertEquals(Arrays.asList("STORY MODE", "SURVIVAL MODE", "TASK MODE", "HIGH SCORE", "SETTINGS",
				"INSTRUCTIONS", "ABOUT"), Arrays.asList(((GameMenu) canvas.scenes[3]).items));
	}
}
