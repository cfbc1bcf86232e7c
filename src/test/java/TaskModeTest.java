import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: task mode against the computer, and the five task rules that decide a match. */
public class TaskModeTest {
	static GameMidlet midlet;
	static GameScreen canvas;

	@BeforeClass
	public static void startWithTwoTasksUnlocked() {
		midlet = GameHarness.start();
		// TIME MATCH (bit 0) and POWER UP (bit 4), as story mode saves them
		SaveStore.write("TASK", new byte[] { 0x11 });
		canvas = GameHarness.toTitle(midlet);
	}

	@Test
	public void singlePlayMatchEndsAndIsCounted() throws Exception {
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(canvas, 14);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(canvas, 11);
		final GameScreen2 p = GameHarness.play(canvas);
		GameHarness.waitForPhase(p, 11, 5000);
		assertArrayEquals(new String[] { "TIME MATCH", "POWER UP" }, p.options);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForPhase(p, 12, 5000);
		assertEquals(0, GameScreen.game_stageType);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForPhase(p, 0, 5000);
		int[] before = tally();
		GameHarness.setFramePeriod(canvas, 25);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForPhase(p, 3, 15000);
		GameHarness.check("the match ends", new GameHarness.Condition() {
			public boolean holds() {
				return p.phase == 6 || p.phase == 7 || p.phase == 17;
			}
		}, 30000);
		int k = p.phase == 6 ? 0 : p.phase == 7 ? 1 : 2;
		int[] after = tally();
		for (int i = 0; i < 3; i++) {
			assertEquals(before[i] + (i == k ? 1 : 0), after[i]);
			assertEquals(before[i + 3] + (i == k ? 1 : 0), after[i + 3]);
		}
		assertEquals(new String[] { "YOU WIN", "YOU LOSE", "DRAW GAME" }[k], p.title);
		assertEquals(GameScreen.wins + " WIN : " + GameScreen.losses + " LOSE ", p.lines[2]);

		GameHarness.press(midlet, GameHarness.FIRE);
		if (canvas.getCurrentScene() == 10) GameHarness.press(midlet, GameHarness.FIRE);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(SaveStore.read("HIGHSCORE", 1)));
		for (int i = 0; i < 11; i++) {
			in.readUTF();
			in.readInt();
		}
		for (int i = 0; i < 6; i++)
			assertEquals(GameScreen.vsResults[i], in.readInt());
		assertEquals(0x11, SaveStore.read("TASK", 1)[0]);
	}

	@Test
	public void eachTaskRuleDecidesWinLoseOrDraw() throws Exception {
		synchronized (canvas) {
			byte scene = GameScreen.game_sceneState, state = GameScreen.gameState, old = GameScreen.playMode;
			GameScreen.game_sceneState = 7;
			GameScreen.gameState = 2;
			GameScreen.playMode = 0;
			try {
				GameScreen2 p = new GameScreen2(canvas);
				p.actorCount = 2;
				p.limit = 1200;
				int[] before = tally();

				// TIME MATCH: both on the goal, the time nearer 10.0 s wins
				actor(p, 0, 15, 20, 100, 0);
				actor(p, 1, 15, 35, 100, 0);
				assertEquals(4, end(p, 0));
				assertEquals(6, decide(p));
				assertEquals(2, p.result);
				// one still falling at tick 150 goes on; at tick 200 it is timed as 10.0 s off
				actor(p, 0, 0, 0, 100, 0);
				p.ticks = 150;
				assertEquals(3, end(p, 0));
				p.ticks = 200;
				assertEquals(4, end(p, 0));
				assertEquals(100, p.actors[0].score);
				assertEquals(7, decide(p));

				// BONUS HIT: at the limit a higher score without energy loses to a live opponent
				actor(p, 0, 0, 500, 0, 0);
				actor(p, 1, 0, 300, 50, 0);
				p.scrollY = 1100;
				assertEquals(3, end(p, 1));
				p.scrollY = 1200;
				assertEquals(4, end(p, 1));
				assertEquals(7, decide(p));
				assertEquals("YOU LOSE ", p.lines[0]);

				// REVERSED CONTEST: the opponent falling off the screen loses
				p.scrollY = 0;
				actor(p, 0, 0, 0, 50, 0);
				actor(p, 1, -1, 900, 50, 0);
				p.actors[1].y = (short) (GameScreen.SCREEN_HEIGHT + p.actors[1].height + 1);
				assertEquals(4, end(p, 2));
				assertEquals(0, p.actors[1].energy);
				assertEquals(6, decide(p));

				// ITEM HUNTING: the opponent holding all three asked items wins
				p.targetItemA = 0x10;
				p.targetItemB = 0x08;
				p.targetItemC = 0x04;
				actor(p, 0, 0, 0, 100, 0x13);
				actor(p, 1, 0, 0, 100, 0x1c);
				assertEquals(4, end(p, 3));
				assertEquals(7, decide(p));
				assertEquals(1, p.result);

				// POWER UP: neither full before the limit, equal energy at the limit is a draw
				actor(p, 0, 0, 0, 60, 0);
				actor(p, 1, 0, 0, 60, 0);
				p.scrollY = 1100;
				assertEquals(3, end(p, 4));
				p.scrollY = 1200;
				assertEquals(4, end(p, 4));
				assertEquals(17, decide(p));
				assertEquals(3, p.result);

				int[] after = tally();
				int[] won = { 2, 3, 1 };
				for (int i = 0; i < 3; i++) {
					assertEquals(before[i] + won[i], after[i]);
					assertEquals(before[i + 3] + won[i], after[i + 3]);
				}
			} finally {
				GameScreen.game_sceneState = scene;
				GameScreen.gameState = state;
				GameScreen.playMode = old;
			}
		}
	}

	/** wins, losses, draws as the result screens count them, then vsResults 0..2 */
	static int[] tally() {
		return new int[] { GameScreen.wins, GameScreen.losses, GameScreen.draws, GameScreen.vsResults[0],
				GameScreen.vsResults[1], GameScreen.vsResults[2] };
	}

	static void actor(GameScreen2 p, int i, int last, int score, int energy, int items) {
		Actor a = p.actors[i];
		a.groundType = (byte) last;
		a.score = score;
		a.energy = (byte) energy;
		a.items = (byte) items;
		a.y = (short) (p.scrollY + 200);
	}

	/** one checkStageEnd in play (phase 3) of the given task; returns the phase it leaves */
	static byte end(GameScreen2 p, int task) throws Exception {
		GameScreen.game_stageType = (byte) task;
		p.phase = 3;
		Method m = GameScreen2.class.getDeclaredMethod("checkStageEnd");
		m.setAccessible(true);
		m.invoke(p);
		return p.phase;
	}

	/** the result phase's frame that leaves it (updateResult past frame 30) */
	static byte decide(GameScreen2 p) {
		p.frame = 30;
		p.update();
		return p.phase;
	}
}
