import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: a story stage from NEW GAME to game over, and CONTINUE from the saved stage. */
public class StoryTest {
	@Test
	public void newGamePlaysUntilAFallEndsItThenContinueResumes() {
		GameMidlet midlet = GameHarness.start();
		GameScreen canvas = GameHarness.toTitle(midlet);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(canvas, 12);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(canvas, 13);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(canvas, 11);
		final GameScreen2 p = GameHarness.play(canvas);
		assertEquals(0, p.phase);
		GameHarness.press(midlet, GameHarness.RIGHT);
		GameHarness.press(midlet, GameHarness.FIRE);
		assertEquals(2, p.phase);
		assertEquals(1, p.actors[0].kind);
		GameHarness.waitForPhase(p, 3, 15000);

		// rows of platforms appear below as the stage scrolls up, and the player stands on one
		final int scroll = p.scrollY, bottom = lowest(p);
		GameHarness.check("a new row", new GameHarness.Condition() {
			public boolean holds() {
				return lowest(p) > bottom;
			}
		}, 8000);
		assertTrue(p.scrollY > scroll);
		assertTrue(p.actors[0].groundType != -1);
		int x = p.actors[0].x;
		GameHarness.hold(midlet, GameHarness.LEFT, 300);
		assertTrue(p.actors[0].x < x);

		// idle on the platforms, the top edge takes the energy and the player falls out
		GameHarness.setFramePeriod(canvas, 10);
		GameHarness.waitForPhase(p, 7, 60000);
		GameHarness.setFramePeriod(canvas, 100);
		assertEquals("GAME OVER", p.title);
		assertTrue(p.actors[0].energy < 0);
		// the stage (0 unless a checkpoint was passed), the items and the player are saved
		assertArrayEquals(new byte[] { (byte) (p.limit / 1800 - 1), p.actors[0].items, 1 }, SaveStore.read("STAGE", 1));
		GameHarness.press(midlet, GameHarness.FIRE);
		if (canvas.getCurrentScene() == 10) GameHarness.press(midlet, GameHarness.FIRE);
		assertEquals(17, canvas.getCurrentScene());

		// NO leads to the title; STORY MODE, CONTINUE goes in at the saved stage
		GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
		assertEquals(3, canvas.getCurrentScene());
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(canvas, 12);
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(canvas, 11);
		final GameScreen2 q = GameHarness.play(canvas);
		assertEquals(9, q.phase);
		assertEquals(p.limit, q.limit);
		assertEquals(1, q.actors[0].kind);
		GameHarness.waitForPhase(q, 3, 15000);
	}

	static int lowest(GameScreen2 p) {
		int y = 0;
		for (int i = 0; i < p.obstacles.length; i++)
			if (p.obstacles[i].type != -1) y = Math.max(y, p.obstacles[i].y);
		return y;
	}
}
