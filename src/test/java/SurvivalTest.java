import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: survival mode runs without end, counts the depth, speeds up with it, and checks the record at game over. */
public class SurvivalTest {
	@Test
	public void depthGrowsSpeedRisesAndGameOverChecksTheRecord() {
		GameMidlet midlet = GameHarness.start();
		final GameScreen canvas = GameHarness.toTitle(midlet);
		// unlocked by a story score of 20,000
		GameScreen.highestMark[0] = 20000;
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(canvas, 13);
		assertEquals(1, GameScreen.gameState);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(canvas, 11);
		final GameScreen2 p = GameHarness.play(canvas);
		assertEquals("SURVIVAL MODE", p.title);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForPhase(p, 3, 15000);

		// the depth in m grows as the player goes down
		GameHarness.setFramePeriod(canvas, 10);
		final int depth = p.depth;
		GameHarness.check("depth grows", new GameHarness.Condition() {
			public boolean holds() {
				return p.depth > depth + 20;
			}
		}, 20000);
		assertEquals(2, p.speed);
		synchronized (canvas) {
			p.depth = 650;
		}
		GameHarness.check("speed rises", new GameHarness.Condition() {
			public boolean holds() {
				return p.speed == 4;
			}
		}, 2000);

		// the fall out ends the run; a score above the record table's last entry asks for a name
		GameHarness.check("game over", new GameHarness.Condition() {
			public boolean holds() {
				return p.phase == 6 || p.phase == 7;
			}
		}, 60000);
		GameHarness.setFramePeriod(canvas, 100);
		assertEquals(p.actors[0].score, GameScreen.score);
		assertTrue(GameScreen.score >= GameScreen.survivalMark[2]);
		assertEquals(6, p.phase);
		assertEquals("CONGRATULATION!", p.title);
		GameHarness.press(midlet, GameHarness.FIRE);
		assertEquals(10, canvas.getCurrentScene());
	}
}
