import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 11: a qualifying story score asks for a name, is ranked and saved, and the HIGH SCORE pages show it. */
public class ScoreTest {
	@Test
	public void qualifyingScoreIsNamedRankedAndShown() throws Exception {
		GameMidlet midlet = GameHarness.start();
		GameScreen canvas = GameHarness.toTitle(midlet);
		GameScreen2 play = GameHarness.storyPlay(midlet, canvas);
		play.actors[0].score += 7000; // as if treasure worth 7000 had been taken
		GameHarness.setFramePeriod(canvas, 10);
		GameHarness.waitForPhase(play, 7, 60000);
		GameHarness.setFramePeriod(canvas, 100);
		int score = GameScreen.score; // treasure taken on the way may lift it past 10000 into first place
		assertTrue("score " + score, score >= 7000);
		int rank = score >= 10000 ? 0 : 1;

		GameHarness.press(midlet, GameHarness.FIRE);
		assertEquals(10, canvas.getCurrentScene());
		int[] keys = { GameHarness.DOWN, GameHarness.DOWN, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.FIRE };
		for (int i = 0; i < keys.length; i++)
			GameHarness.press(midlet, keys[i]);
		assertEquals(17, canvas.getCurrentScene());
		assertArrayEquals(rank == 0 ? new int[] { score, 10000, 6000 } : new int[] { 10000, score, 6000 }, GameScreen.highestMark);
		assertEquals("CAB", GameScreen.highestMarkBy[rank]);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(SaveStore.read("HIGHSCORE", 1)));
		for (int i = 0; i < rank; i++) {
			saved.readUTF();
			saved.readInt();
		}
		assertEquals("CAB", saved.readUTF());
		assertEquals(score, saved.readInt());

		// NO to the retry, then HIGH SCORE from the title: left and right turn its three pages
		GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
		assertEquals(3, canvas.getCurrentScene());
		for (int i = 0; i < 3; i++)
			GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		assertEquals(7, canvas.getCurrentScene());
		GameMenu table = (GameMenu) canvas.scenes[7];
		assertEquals(0, table.selected);
		GameHarness.press(midlet, GameHarness.RIGHT);
		assertEquals(1, table.selected);
		GameHarness.press(midlet, GameHarness.LEFT);
		GameHarness.press(midlet, GameHarness.LEFT);
		assertEquals(2, table.selected);
		GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
		assertEquals(3, canvas.getCurrentScene());
	}
}
