import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under jobs 11 and 5: which scores qualify and where they rank, and a locked mode picked on the title. */
public class MenuRulesTest {
	static GameMidlet midlet;
	static GameScreen canvas;

	@BeforeClass
	public static void startGame() {
		midlet = GameHarness.start();
		canvas = GameHarness.startTrial(midlet);
	}

	@Test
	public void recordsQualifyAndRankPerMode() throws Exception {
		// story: a tie with the last entry qualifies, a tie ranks above the older entry, a best pushes all down
		GameScreen.gameState = 0;
		GameScreen.score = 1999;
		assertFalse(GameScreen.isRecordQualified());
		GameScreen.score = 2000;
		assertTrue(GameScreen.isRecordQualified());
		GameScreen.score = 6000;
		assertTrue(canvas.recordScore("TIE"));
		GameScreen.score = 12000;
		canvas.recordScore("TOP");
		assertArrayEquals(new int[] { 12000, 10000, 6000 }, GameScreen.highestMark);
		assertArrayEquals(new String[] { "TOP", "", "TIE" }, GameScreen.highestMarkBy);

		// survival keeps its own table
		GameScreen.gameState = 1;
		GameScreen.score = 700;
		canvas.recordScore("RUN");
		assertArrayEquals(new int[] { 1000, 700, 600 }, GameScreen.survivalMark);
		assertArrayEquals(new String[] { "", "RUN", "" }, GameScreen.survivalMarkBy);

		// tasks: TIME MATCH, ITEM HUNTING, POWER UP keep the lowest time (a zero time does not count for
		// the last two), BONUS HIT and REVERSED CONTEST the highest count; each task has one entry
		GameScreen.gameState = 2;
		int[][] cases = { { 0, 999, 1 }, { 0, 1000, 0 }, { 1, 998, 0 }, { 2, 999, 1 }, { 3, 0, 0 }, { 4, 1000, 0 } };
		for (int i = 0; i < cases.length; i++) {
			GameScreen.game_stageType = (byte) cases[i][0];
			GameScreen.score = cases[i][1];
			assertEquals("task " + cases[i][0] + " score " + cases[i][1], cases[i][2] == 1, GameScreen.isRecordQualified());
		}
		GameScreen.score = 57;
		canvas.recordScore("PWR");
		assertEquals(57, GameScreen.taskRecord[4]);
		assertEquals("PWR", GameScreen.taskRecordBy[4]);
		GameScreen.game_stageType = 3;
		canvas.recordScore(null);
		assertEquals(999, GameScreen.taskRecord[3]);

		// the tables are saved in that order, then the task tally
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(SaveStore.read("HIGHSCORE", 1)));
		for (int i = 0; i < 11; i++) {
			String[] by = i < 3 ? GameScreen.highestMarkBy : i < 6 ? GameScreen.survivalMarkBy : GameScreen.taskRecordBy;
			int[] mark = i < 3 ? GameScreen.highestMark : i < 6 ? GameScreen.survivalMark : GameScreen.taskRecord;
			int k = i < 3 ? i : i < 6 ? i - 3 : i - 6;
			assertEquals(by[k], in.readUTF());
			assertEquals(mark[k], in.readInt());
		}
		for (int i = 0; i < 6; i++)
			assertEquals(GameScreen.vsResults[i], in.readInt());
		assertEquals(0, in.available());
	}

	@Test
	public void lockedModeOnTitleOnlyExplainsItself() {
		GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
		GameHarness.waitForScene(canvas, 2);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameMenu title = (GameMenu) canvas.scenes[3];
		assertTrue(GameScreen.highestMark[0] < 20000);
		byte state = GameScreen.gameState;
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		assertEquals(3, canvas.getCurrentScene());
		assertEquals("To unlock this mode, score 20,000 points or more in Story Mode.", title.message);
		assertNotNull(GameMenu.messageLines);
		// while the message shows, other keys are swallowed; a confirm key only dismisses it
		GameHarness.press(midlet, GameHarness.DOWN);
		assertEquals(1, title.selected);
		GameHarness.press(midlet, GameHarness.FIRE);
		assertNull(GameMenu.messageLines);
		assertEquals(3, canvas.getCurrentScene());
		assertEquals(state, GameScreen.gameState);
	}
}
