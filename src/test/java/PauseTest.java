import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 13: pause in play, an interruption, RESUME, SETTINGS, BACK TO TITLE and RESUME from the title. */
public class PauseTest {
	@Test
	public void pausedStoryResumesFromPauseMenuAndFromTitle() {
		final GameMidlet midlet = GameHarness.start();
		final GameScreen canvas = GameHarness.toTitle(midlet);
		GameScreen2 play = GameHarness.storyPlay(midlet, canvas);

		// an interruption hides the canvas: play stops and the pause menu waits on return
		GameHarness.display(midlet).setCurrent(midlet.mainForm);
		int scroll = play.scrollY;
		GameHarness.sleep(500);
		assertEquals(scroll, play.scrollY);
		GameHarness.display(midlet).setCurrent(canvas);
		GameHarness.waitForScene(canvas, 6);
		assertEquals(Arrays.asList("RESUME", "SETTINGS", "BACK TO TITLE"), Arrays.asList(((GameMenu) canvas.scenes[6]).items));
		GameHarness.press(midlet, GameHarness.FIRE);
		inPlay(canvas, play);

		// the right soft key pauses; SETTINGS returns to the pause menu
		GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
		assertEquals(6, canvas.getCurrentScene());
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		assertEquals(5, canvas.getCurrentScene());
		GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
		assertEquals(6, canvas.getCurrentScene());

		// BACK TO TITLE parks the game: the title offers RESUME, another mode asks to quit it first
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		assertEquals(3, canvas.getCurrentScene());
		assertEquals("RESUME", ((GameMenu) canvas.scenes[3]).items[0]);
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		assertEquals(19, canvas.getCurrentScene());
		GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
		assertEquals(3, canvas.getCurrentScene());
		GameHarness.press(midlet, GameHarness.FIRE);
		inPlay(canvas, play);
	}

	/** The same play scene runs its stage again: scene 11, phase 3, and the stage scrolls. */
	static void inPlay(final GameScreen canvas, final GameScreen2 play) {
		GameHarness.check("play", new GameHarness.Condition() {
			public boolean holds() {
				return canvas.getCurrentScene() == 11 && play.phase == 3;
			}
		}, 15000);
		assertSame(play, canvas.scenes[11]);
		final int scroll = play.scrollY;
		GameHarness.check("the stage scrolls", new GameHarness.Condition() {
			public boolean holds() {
				return play.scrollY > scroll;
			}
		}, 3000);
	}
}
