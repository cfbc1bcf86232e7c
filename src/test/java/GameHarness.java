import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator inside the test JVM (memory record stores) and drives it the
 * way a phone user does: commands on the form, keys on the canvas. Surefire gives every test class
 * its own JVM, because the emulator and the game keep static state.
 */
public final class GameHarness {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	public interface Condition {
		boolean holds();
	}

	private GameHarness() {
	}

	/** Starts the MIDlet as the emulator does and returns it, showing its trial form. */
	public static GameMidlet start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
						&& display((GameMidlet) MIDletBridge.getCurrentMIDlet()).getCurrent() != null;
			}
		}, 10000);
		return (GameMidlet) MIDletBridge.getCurrentMIDlet();
	}

	public static DisplayAccess display(GameMidlet midlet) {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Chooses a command on the form, as the soft key that shows it does. */
	public static void command(GameMidlet midlet, Command c) {
		display(midlet).commandAction(c, midlet.mainForm);
	}

	/** Starts the trial and waits until loading (scene 15) has handed over to the sound prompt. */
	public static GameScreen startTrial(final GameMidlet midlet) {
		command(midlet, midlet.trialCommand);
		check("the game starts", new Condition() {
			public boolean holds() {
				return midlet.gameCanvas != null && midlet.gameCanvas.getCurrentScene() == 0;
			}
		}, 30000);
		return midlet.gameCanvas;
	}

	/** Presses and releases a key, leaving the game loop a few frames to act on it. */
	public static void press(GameMidlet midlet, int key) {
		display(midlet).keyPressed(key);
		sleep(150);
		display(midlet).keyReleased(key);
		sleep(250);
	}

	public static void hold(GameMidlet midlet, int key, int ms) {
		display(midlet).keyPressed(key);
		sleep(ms);
		display(midlet).keyReleased(key);
	}

	public static void waitForScene(final GameScreen canvas, final int scene) {
		check("scene " + scene, new Condition() {
			public boolean holds() {
				return canvas.getCurrentScene() == scene;
			}
		}, 15000);
	}

	public static GameScreen2 play(GameScreen canvas) {
		return (GameScreen2) canvas.scenes[11];
	}

	public static boolean waitFor(Condition c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (c.holds()) return true;
			sleep(50);
		}
		return c.holds();
	}

	public static void check(String what, Condition c, long ms) {
		if (!waitFor(c, ms)) throw new AssertionError("timed out waiting for: " + what);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets the game loop's frame period (100 ms as shipped), so that long stretches of play pass sooner. */
	public static void setFramePeriod(GameScreen canvas, int ms) {
		try {
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("framePeriodMs");
			f.setAccessible(true);
			f.setInt(canvas, ms);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the trial, answers NO to the sound prompt and presses a key on the splash: the title (scene 3). */
	public static GameScreen toTitle(GameMidlet midlet) {
		GameScreen canvas = startTrial(midlet);
		press(midlet, RIGHT_SOFT);
		waitForScene(canvas, 2);
		press(midlet, FIRE);
		waitForScene(canvas, 3);
		return canvas;
	}

	public static void waitForPhase(final GameScreen2 p, final int phase, long ms) {
		check("phase " + phase, new Condition() {
			public boolean holds() {
				return p.phase == phase;
			}
		}, ms);
	}

	/** From a fresh title: STORY MODE, NEW GAME, the intro, the first player; returns the scene once it plays (phase 3). */
	public static GameScreen2 storyPlay(GameMidlet midlet, GameScreen canvas) {
		press(midlet, FIRE);
		press(midlet, FIRE);
		waitForScene(canvas, 13);
		press(midlet, FIRE);
		waitForScene(canvas, 11);
		GameScreen2 p = play(canvas);
		press(midlet, FIRE);
		waitForPhase(p, 3, 15000);
		return p;
	}
}
