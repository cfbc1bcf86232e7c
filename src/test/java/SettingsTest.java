import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Job 6 (and job 4's title EXIT): settings toggled from the title survive a restart of the MIDlet. */
public class SettingsTest {
	@Test
	public void soundAndVibrationChoicesSurviveRestart() throws Exception {
		final GameMidlet midlet = GameHarness.start();
		final GameScreen canvas = GameHarness.toTitle(midlet);
		for (int i = 0; i < 4; i++)
			GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		assertEquals(4, canvas.getCurrentScene());
		GameMenu settings = (GameMenu) canvas.scenes[4];
		assertEquals("SOUND OFF", settings.items[0]);
		assertEquals("VIBRATION ON", settings.items[1]);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		assertEquals("SOUND ON", settings.items[0]);
		assertEquals("VIBRATION OFF", settings.items[1]);
		GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
		GameHarness.waitForScene(canvas, 3);
		assertTrue(SoundManager.isSoundEnabled());
		assertFalse(SoundManager.isVibrateEnabled());

		// EXIT on the title stops the canvas loop, which ends the MIDlet.
		GameHarness.display(midlet).keyPressed(GameHarness.RIGHT_SOFT);
		GameHarness.check("the MIDlet ends", new GameHarness.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 5000);

		// The emulator keeps SoundManager loaded; turn its fields against the choice so that only the
		// record store "GameEffect" can bring it back, as on a phone, then start the MIDlet again.
		for (String name : new String[] { "sound", "vibrate" }) {
			Field f = SoundManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setBoolean(null, name.equals("vibrate"));
		}
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		GameMidlet again = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		assertNotSame(midlet, again);
		GameHarness.startTrial(again);
		assertTrue(SoundManager.isSoundEnabled());
		assertFalse(SoundManager.isVibrateEnabled());
	}
}
