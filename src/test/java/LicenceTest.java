/*
 * Starts the game without a licence and checks that the trial form shows with its message and
 * ticker, and that licence state and record "bb" stay -1. Choosing buy leaves all of these
 * unchanged and never creates the game canvas.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1 and 2: the unlicensed start shows the trial form, and a purchase is refused. */
public class LicenceTest {
	@Test
	public void unlicensedStartShowsTrialFormAndBuyIsRefused() {
		GameMidlet midlet = GameHarness.start();
		assertSame(midlet.mainForm, GameHarness.display(midlet).getCurrent());
		assertTrue(midlet.messageItem.getText().startsWith("多謝使用Treasure Hunt Fever試用版"));
		GameHarness.sleep(300);
		assertSame(midlet.ticker, midlet.mainForm.getTicker());
		assertEquals(-1, midlet.licenseState);
		assertEquals(-1, SaveStore.read("bb", 1)[0]);

		GameHarness.command(midlet, midlet.buyCommand);
		GameHarness.sleep(500);
		assertFalse(midlet.buyRequested);
		assertEquals(0, midlet.licenseClient.getStatus());
		assertEquals(-1, SaveStore.read("bb", 1)[0]);
		assertFalse(midlet.checkLicensed());
		assertSame(midlet.mainForm, GameHarness.display(midlet).getCurrent());
		assertNull(midlet.gameCanvas);
	}
}
