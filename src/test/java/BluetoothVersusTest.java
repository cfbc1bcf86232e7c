import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 10: HOST here, JOIN in a second JVM (BtManager is a singleton), over BlueCove's emulated air
 * whose RMI registry this JVM starts. One BONUS HIT match: the joiner gets the host's row table,
 * both players move, and each phone shows the other's result.
 */
public class BluetoothVersusTest {
	/** Unlocks BONUS HIT, starts the trial and walks the title menu to TASK MODE, BLUETOOTH VS. */
	static GameScreen2 toVersusMenu(GameMidlet midlet) {
		SaveStore.write("TASK", new byte[] { 2 });
		GameScreen canvas = GameHarness.startTrial(midlet);
		GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
		while (canvas.getCurrentScene() != 3)
			GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(canvas, 14);
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(canvas, 11);
		GameScreen2 play = GameHarness.play(canvas);
		GameHarness.waitForPhase(play, 10, 5000);
		return play;
	}

	static void waitState(final GameScreen2 play, final int state, long ms) {
		GameHarness.check("connection state " + state, new GameHarness.Condition() {
			public boolean holds() {
				return play.linkState == state;
			}
		}, ms);
	}

	static boolean over(GameScreen2 play) {
		return play.phase == 6 || play.phase == 7 || play.phase == 17;
	}

	private static String expect(BufferedReader joiner, String prefix) throws Exception {
		String line;
		while ((line = joiner.readLine()) != null)
			if (line.startsWith(prefix))
				return line.substring(prefix.length());
		throw new AssertionError("the joiner ended before " + prefix);
	}

	@Test(timeout = 200000)
	public void hostAndJoinerPlayOneBonusHitMatch() throws Exception {
		ServerSocket free = new ServerSocket(0);
		String port = "" + free.getLocalPort();
		free.close();
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		System.setProperty("bluecove.emu.rmiRegistryPort", port);
		GameMidlet midlet = GameHarness.start();
		final GameScreen2 host = toVersusMenu(midlet);
		GameHarness.press(midlet, GameHarness.FIRE);
		waitState(host, 7, 15000);
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port,
				"-cp", System.getProperty("java.class.path"), "BluetoothVersusTest").redirectErrorStream(true).start();
		try {
			BufferedReader joiner = new BufferedReader(new InputStreamReader(process.getInputStream()));
			GameHarness.waitForPhase(host, 11, 90000); // the joiner found the service and took ID 1
			GameHarness.press(midlet, GameHarness.FIRE);
			GameHarness.waitForPhase(host, 0, 10000);
			GameHarness.press(midlet, GameHarness.FIRE);
			assertEquals(Arrays.toString(host.rowPatterns), expect(joiner, "rows "));
			assertEquals(1, GameScreen.game_stageType);

			GameHarness.waitForPhase(host, 3, 10000);
			GameHarness.hold(midlet, GameHarness.LEFT, 600);
			assertTrue(host.actors[0].x < 30);
			String[] x = expect(joiner, "moved ").split(" ");
			assertTrue(Integer.parseInt(x[1]) > Integer.parseInt(x[0]));

			GameHarness.check("the host's result", new GameHarness.Condition() {
				public boolean holds() {
					return over(host);
				}
			}, 90000);
			// The joiner shows the mirror: win 6 against lose 7, draw 17 on both, the scores swapped.
			String[] score = host.lines[0].trim().split(" VS ");
			assertEquals((host.phase == 17 ? 17 : 13 - host.phase) + " " + score[1] + " VS " + score[0],
					expect(joiner, "result ").trim());
		} finally {
			process.destroy();
		}
	}

	/** The joiner: JOIN, then report the row table it plays with, its move and its result. */
	public static void main(String[] args) {
		GameMidlet midlet = GameHarness.start();
		final GameScreen2 join = toVersusMenu(midlet);
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForPhase(join, 3, 120000);
		System.out.println("rows " + Arrays.toString(join.rowPatterns));
		// Once the host's state packets scroll the track, they place this player in actors[0].
		GameHarness.check("the host's state", new GameHarness.Condition() {
			public boolean holds() {
				return join.scrollY > 30;
			}
		}, 20000);
		int x = join.actors[0].x;
		GameHarness.hold(midlet, GameHarness.RIGHT, 600);
		GameHarness.sleep(300);
		System.out.println("moved " + x + " " + join.actors[0].x);
		GameHarness.check("the joiner's result", new GameHarness.Condition() {
			public boolean holds() {
				return over(join);
			}
		}, 120000);
		System.out.println("result " + join.phase + " " + join.lines[0]);
		System.exit(0);
	}
}
