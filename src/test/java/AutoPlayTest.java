import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: key # in play keeps the player's energy full and brings a fall back to its last footing. */
public class AutoPlayTest {
	@Test
	public void hashKeyKeepsEnergyAndStopsTheFallOut() {
		GameMidlet midlet = GameHarness.start();
		final GameScreen canvas = GameHarness.toTitle(midlet);
		final GameScreen2 p = GameHarness.storyPlay(midlet, canvas);
		GameHarness.press(midlet, '#');
		assertTrue(p.autoPlay);

		// no platform below: the player falls, but is held at the bottom edge, alive and full
		synchronized (canvas) {
			for (int i = 0; i < p.obstacles.length; i++)
				p.obstacles[i].type = -1;
			p.actors[0].energy = 40;
		}
		GameHarness.sleep(100);
		boolean held = false;
		for (int i = 0; i < 40; i++) {
			synchronized (canvas) {
				assertEquals(3, p.phase);
				assertEquals(100, p.actors[0].energy);
				int bottom = p.scrollY + GameScreen.SCREEN_HEIGHT;
				assertTrue(p.actors[0].y <= bottom);
				held |= p.actors[0].y > bottom - 30;
			}
			GameHarness.sleep(50);
		}
		assertTrue(held);

		// # again gives the control back, and the same fall ends the game
		GameHarness.press(midlet, '#');
		assertFalse(p.autoPlay);
		synchronized (canvas) {
			for (int i = 0; i < p.obstacles.length; i++)
				p.obstacles[i].type = -1;
		}
		GameHarness.waitForPhase(p, 7, 5000);
	}
}
