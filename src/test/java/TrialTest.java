/*
 * Starts the trial and puts tickCount five ticks short of GameMidlet.trialTicks, so expiry comes
 * within the 5 s wait. After that, mainForm must be showing, inTrial must be cleared, and the form
 * must offer the exit label but not the play label. Firing exitCommand must then end the MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** Jobs 3 and 4: the trial runs until trialTicks, then the expiry form's 結束 ends the MIDlet. */
public class TrialTest {
	@Test
	public void trialExpiresToFormWhoseExitEndsTheMidlet() {
		final GameMidlet midlet = GameHarness.start();
		GameScreen canvas = GameHarness.startTrial(midlet);
		assertTrue(midlet.inTrial);
		assertSame(canvas, GameHarness.display(midlet).getCurrent());

		midlet.tickCount = GameMidlet.trialTicks - 5;
		GameHarness.check("the expiry form", new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.display(midlet).getCurrent() == midlet.mainForm;
			}
		}, 5000);
		assertFalse(midlet.inTrial);
		assertTrue(midlet.messageItem.getText().startsWith("Treasure Hunt Fever試用版之試用期已過"));
		// The emulator's UI for the current screen holds its commands, so their labels are
		// gathered here for the checks below.
		Vector commands = GameHarness.display(midlet).getCurrentUI().getCommandsUI();
		Vector labels = new Vector();
		for (int i = 0; i < commands.size(); i++)
			labels.addElement(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
		assertTrue(labels.contains("結束"));
		assertFalse(labels.contains("試玩"));

		GameHarness.command(midlet, midlet.exitCommand);
		GameHarness.check("the MIDlet ends", new GameHarness.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 5000);
	}
}
