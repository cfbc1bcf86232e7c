import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: the title left idle starts the attract demo, which the computer plays until a key is pressed. */
public class DemoTest {
	@Test
	public void idleTitleStartsComputerPlayedStageUntilAKey() {
		GameMidlet midlet = GameHarness.start();
		final GameScreen canvas = GameHarness.toTitle(midlet);
		GameHarness.setFramePeriod(canvas, 20);
		GameHarness.waitForScene(canvas, 11);
		final GameScreen2 p;
		// the game loop changes the scene: read it once the change is done
		synchronized (canvas) {
			p = GameHarness.play(canvas);
		}
		assertEquals(-2, p.phase);
		assertEquals(1, p.actorCount);
		assertEquals(0, p.limit % 1800);
		assertTrue(p.scrollY >= p.limit - 1800);

		// with no key pressed, the computer steers the player over the scrolling platforms
		final int x = p.actors[0].x, scroll = p.scrollY;
		GameHarness.check("the computer moves the player", new GameHarness.Condition() {
			public boolean holds() {
				return (p.movingLeft[0] || p.movingRight[0]) && p.actors[0].x != x;
			}
		}, 20000);
		assertTrue(p.scrollY > scroll);
		assertEquals(-2, p.phase);
		GameHarness.setFramePeriod(canvas, 100);

		GameHarness.press(midlet, '5');
		assertEquals(3, canvas.getCurrentScene());
	}
}
