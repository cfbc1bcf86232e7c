import static org.junit.Assert.*;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Job 10's error paths and link rules on BlueCove's in-process emulated air: a JOIN whose host
 * never answers ends in DISCONNECTED, and one that then finds only a phone without the game's
 * service ends in REJECTED; a HOST left and chosen again, which stops the first server, takes no
 * client until it hosts again; then, as HOST, the game frames its packets (2 length bytes, type,
 * content) and drops frames too short for the length they declare.
 */
public class BtLinkTest {
	private static final String UUID_TEXT = "60606060606012345678901234567890";
	private final L2CAPConnection[] peer = new L2CAPConnection[1];

	@Test(timeout = 180000)
	public void joinWithoutHostIsRejectedAndHostFramesPackets() throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		// A connect to a service that never accepts fails after this many ms.
		System.setProperty("bluecove.connect.timeout", "2000");
		// The game's threads use this thread's emulated device; the peer below gets its own.
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		final String address = LocalDevice.getLocalDevice().getBluetoothAddress();
		GameMidlet midlet = GameHarness.start();
		GameScreen2 play = BluetoothVersusTest.toVersusMenu(midlet);
		final Object withdraw = new Object();
		final boolean[] offered = new boolean[1];
		Thread phone = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() { // a phone in range whose game never accepts, then offers no game
				try {
					synchronized (withdraw) {
						Connection service = Connector.open("btl2cap://localhost:" + UUID_TEXT);
						offered[0] = true;
						withdraw.notify();
						withdraw.wait(60000);
						service.close();
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		synchronized (withdraw) {
			while (!offered[0])
				withdraw.wait();
		}

		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		BluetoothVersusTest.waitState(play, 2, 60000);
		assertEquals("DISCONNECTED", play.messageLines[0]);
		assertFalse(play.linkOpen);
		synchronized (withdraw) {
			withdraw.notify();
		}
		phone.join();

		GameHarness.press(midlet, GameHarness.FIRE);
		BluetoothVersusTest.waitState(play, 6, 60000);
		GameHarness.sleep(500);
		assertEquals(6, play.linkState);
		assertEquals("REJECTED", play.messageLines[0]);
		assertFalse(play.linkOpen);

		GameHarness.press(midlet, GameHarness.UP);
		GameHarness.press(midlet, GameHarness.FIRE);
		BluetoothVersusTest.waitState(play, 7, 10000);
		// Back to the task menu and BLUETOOTH VS again: this HOST finds the first server still
		// waiting and stops it, so a phone that joins now is not taken.
		GameHarness.press(midlet, GameHarness.RIGHT_SOFT);
		GameHarness.waitForScene(midlet.gameCanvas, 14);
		GameHarness.press(midlet, GameHarness.DOWN);
		GameHarness.press(midlet, GameHarness.FIRE);
		GameHarness.waitForScene(midlet.gameCanvas, 11);
		play = GameHarness.play(midlet.gameCanvas);
		GameHarness.waitForPhase(play, 10, 5000);
		GameHarness.press(midlet, GameHarness.FIRE);
		BluetoothVersusTest.waitState(play, 3, 10000);
		joinFrom(address);
		assertNull("a server that was stopped took a client", peer[0]);

		GameHarness.press(midlet, GameHarness.FIRE);
		BluetoothVersusTest.waitState(play, 7, 10000);
		joinFrom(address);
		L2CAPConnection link = peer[0];
		assertFrame(link, 3, 1); // ID 1 for the only client
		GameHarness.waitForPhase(play, 11, 5000);
		assertFrame(link, 4, 1, 11);

		// {5, stage} (the joiner's stage ack) would move the host on to phase 0.
		link.send(new byte[] { 0, 2 });
		link.send(new byte[] { 0, 3, 4, 5, 1 });
		GameHarness.sleep(1000);
		assertEquals(11, play.phase);
		link.send(new byte[] { 0, 2, 4, 5, 1 });
		GameHarness.waitForPhase(play, 0, 5000);
		assertFrame(link, 4, 1, 0);
	}

	/** A new phone joins the game's service on the device at address; peer[0] keeps the link, or null. */
	private void joinFrom(final String address) throws Exception {
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					peer[0] = join(address);
				} catch (Exception e) {
					peer[0] = null;
				}
			}
		}).join(10000);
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
					new UUID[] { new UUID(UUID_TEXT, false) }, new RemoteDevice(address) {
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
