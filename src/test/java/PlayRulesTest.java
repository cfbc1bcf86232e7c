import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the platforms in a running story stage: seesaw, crumbling step, item, damage and refill. */
public class PlayRulesTest {
	static GameMidlet midlet;
	static GameScreen canvas;
	static GameScreen2 p;

	@BeforeClass
	public static void playStory() {
		midlet = GameHarness.start();
		canvas = GameHarness.toTitle(midlet);
		p = GameHarness.storyPlay(midlet, canvas);
	}

	/** Clears the stage and puts the player on one platform of the type, offset by dx, with a plain one 100 px lower. */
	static Obstacle stand(int type, int state, int dx) {
		synchronized (canvas) {
			for (int i = 0; i < p.obstacles.length; i++)
				p.obstacles[i].type = -1;
			Obstacle o = p.obstacles[0], floor = p.obstacles[1];
			Actor a = p.actors[0];
			o.type = (byte) type;
			o.state = (byte) state;
			o.x = (short) (a.x + dx);
			o.y = (short) (p.scrollY + 180);
			floor.type = 0;
			floor.state = 0;
			floor.x = a.x;
			floor.y = (short) (o.y + 100);
			a.y = (short) (o.y + 1);
			a.energy = 100;
			return o;
		}
	}

	static int[] snapshot() {
		synchronized (canvas) {
			return new int[] { p.frame, p.actors[0].energy, p.actors[0].y };
		}
	}

	@Test
	public void seesawTiltsUnderItsLowEndAndCrumblingStepBreaks() {
		// standing 5 px from its left end: one step a frame down to 2, the player sinking 8 px
		Obstacle seesaw = stand(1, 10, 24);
		GameHarness.sleep(300);
		int s = seesaw.state;
		assertTrue(s > 2 && s < 10);
		GameHarness.sleep(1000);
		assertEquals(2, seesaw.state);
		assertEquals(seesaw.y + 9, p.actors[0].y);
		assertEquals(1, p.actors[0].groundType);

		// a crumbling step counts the frames stood on it, breaks after ten and lets the player through
		Obstacle step = stand(7, 0, 0);
		GameHarness.sleep(300);
		assertTrue(step.state > 0 && step.state <= 10);
		assertEquals(7, p.actors[0].groundType);
		GameHarness.sleep(2000);
		assertEquals(11, step.state);
		assertEquals(p.obstacles[1].y + 1, p.actors[0].y);
		assertEquals(0, p.actors[0].groundType);
	}

	@Test
	public void damagingPlatformDrainsEnergyRefillPadRestoresItAndItemIsTaken() {
		stand(8, 0, 0);
		GameHarness.sleep(300);
		int[] a = snapshot();
		GameHarness.sleep(500);
		int[] b = snapshot();
		assertTrue(b[0] > a[0]);
		// kind 0 loses 3 a frame
		assertEquals(3 * (b[0] - a[0]), a[1] - b[1]);

		stand(6, 0, 0);
		synchronized (canvas) {
			p.actors[0].energy = 50;
		}
		GameHarness.sleep(3800);
		assertEquals(100, p.actors[0].energy);
		assertEquals(3, p.phase);

		int score = p.actors[0].score;
		Obstacle item = stand(10, 8, 0);
		GameHarness.sleep(1500);
		assertEquals(16, p.actors[0].items & 16);
		assertEquals(4, item.state & 12);
		assertEquals(1, p.itemCount);
		assertTrue(p.actors[0].score >= score + 20000);
	}
}
