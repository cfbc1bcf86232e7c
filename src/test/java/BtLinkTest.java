import static org.junit.Assert.*;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Job 10's error path and link rules on BlueCove's in-process emulated air: a JOIN that finds no
 * host, only a phone without the game's service, ends in REJECTED; then, as HOST, the game frames its packets (2 length bytes, type, content)
 * and drops frames too short for the length they declare.
 */
public class BtLinkTest {
	private final L2CAPConnection[] peer = new L2CAPConnection[1];

	@Test(timeout = 120000)
	public void joinWithoutHostIsRejectedAndHostFramesPackets() throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		// The game's threads use this thread's emulated device; the peer below gets its own.
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		final String address = LocalDevice.getLocalDevice().getBluetoothAddress();
		GameMidlet midlet = GameHarness.start();
		GameScreen2 play = BluetoothVersusTest.toVersusMenu(midlet);
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() { // a phone in range that offers no game
			}
		}).join();

		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		BluetoothVersusTest.waitState(play, 6, 60000);
		GameHarness.sleep(500);
		assertEquals(6, play.pendingAction);
		assertEquals("REJECTED", play.messageLines[0]);
		assertFalse(play.waiting);

		GameHarness.press(midlet, GameHarness.UP);
		GameHarness.press(midlet, GameHarness.FIRE);
		BluetoothVersusTest.waitState(play, 7, 10000);
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					peer[0] = join(address);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}).join(10000);
		L2CAPConnection link = peer[0];
		assertFrame(link, 3, 1); // ID 1 for the only client
		GameHarness.waitForMode(play, 11, 5000);
		assertFrame(link, 4, 1, 11);

		// {5, stage} (the joiner's stage ack) would move the host on to phase 0.
		link.send(new byte[] { 0, 2 });
		link.send(new byte[] { 0, 3, 4, 5, 1 });
		GameHarness.sleep(1000);
		assertEquals(11, play.mode);
		link.send(new byte[] { 0, 2, 4, 5, 1 });
		GameHarness.waitForMode(play, 0, 5000);
		assertFrame(link, 4, 1, 0);
	}

	private static void assertFrame(L2CAPConnection link, int type, int... content) throws Exception {
		byte[] frame = new byte[150];
		assertEquals(150, link.receive(frame));
		assertEquals(content.length, (frame[0] << 8) + frame[1]);
		assertEquals(type, frame[2]);
		for (int i = 0; i < content.length; i++)
			assertEquals(content[i], frame[3 + i]);
	}

	/** Finds the game's service on the device at address and opens its L2CAP link. */
	private static L2CAPConnection join(String address) throws Exception {
		final String[] url = new String[1];
		final Object done = new Object();
		synchronized (done) {
			LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null,
					new UUID[] { new UUID("60606060606012345678901234567890", false) }, new RemoteDevice(address) {
					}, new DiscoveryListener() {
						public void deviceDiscovered(RemoteDevice d, DeviceClass c) {
						}

						public void inquiryCompleted(int r) {
						}

						public void servicesDiscovered(int id, ServiceRecord[] records) {
							url[0] = records[0].getConnectionURL(0, false);
						}

						public void serviceSearchCompleted(int id, int r) {
							synchronized (done) {
								done.notify();
							}
						}
					});
			done.wait(5000);
		}
		return (L2CAPConnection) Connector.open(url[0]);
	}
}
