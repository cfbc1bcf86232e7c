import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * Singleton. Listener events: 0 client connected, 1 no device or service found, 2 error or abort,
 * 3 ID assignment, 5 Bluetooth unavailable or not permitted.
 */
public final class BtManager implements Runnable, DiscoveryListener {
	private byte state;
	// 狀態 0:空閒
	// 1:server端等待client連線
	// 2:client尋找device
	private Vector devices; // Devices found
	private ServiceRecord serviceRecord; // Service found
	private int deviceIndex = 0; // Next found device whose services get searched
	private L2CAPConnectionNotifier notifier;
	private BtConnection[] links; // Connected devices
	private String serviceUuid; // UUID for L2CAP connection
	private GameScreen2 listener; // Messages are sent to the listener
	private static BtManager INSTANCE;

	private BtManager() {
	}
	
	private boolean startInquiry() {
		// Reset so the service search walks the found devices from the first one.
		deviceIndex = 0;
		try {
			return LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC,this);
		} catch (Exception ex) {
			return false;
		}
	}// startInquiry


	private void searchServices(int index) {
		// Start searching services on the specified device
		RemoteDevice remoteDevice = (RemoteDevice) devices.elementAt(index);

		try {
			// false selects the long UUID form when parsing serviceUuid.
			LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null, new UUID[] { new UUID(this.serviceUuid, false) },remoteDevice,this);
		} catch (Exception ex) {
			// No search runs, so none completes: go on as if this device had none.
			serviceSearchCompleted(0, DiscoveryListener.SERVICE_SEARCH_ERROR);
		}
	}// searchServices

	public final boolean startServer(int numberOfClients, String serviceUuid,GameScreen2 listener) {
		// Only an idle manager can start. Otherwise this returns false and changes nothing.
		if (state == 0) {
			// Check the availability of Bluetooth
			if (!isBluetoothAvailable()) {
				listener.onMessage(5, null);
				return false;
			}

			state = 1;
			this.listener = listener;
			this.serviceUuid = serviceUuid;
			// The server waits until every one of these slots has a connected client.
			this.links = new BtConnection[numberOfClients];
			// acceptAndOpen blocks, so accepting runs on its own thread.
			new Thread(this).start();
			return true;
		} else
			return false;
	}// startServer

	public final boolean startClient(String serviceUuid, GameScreen2 listener) {
		if (state == 0) {
			// Check the availability of Bluetooth
			if (!isBluetoothAvailable()) {
				listener.onMessage(5, null);
				return false;
			}
			state = 2;
			this.listener = listener;
			this.serviceUuid = serviceUuid;
			// A client holds exactly one link, the one to the server.
			this.links = new BtConnection[1];
			this.devices = new Vector();
			this.serviceRecord = null;
			if (this.startInquiry()) // Start device search
				return true;
			// The inquiry did not start: the manager is idle again and the caller hears false.
			state = 0;
			return false;
		} else
			return false;
	}// startClient

	private static boolean isBluetoothAvailable() {
		try {
			LocalDevice.getLocalDevice().getBluetoothAddress();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Once state is back to 0, further calls do nothing. The listener hears only the first event
	 * until the next start.
	 */
	protected final void stop(byte event) {
		// Stop the Manager
		if (state != 0) {
			// Close connection to devices
			for (int i = 0; i < links.length; i++) {
				if (links != null && links[i] != null)
					links[i].close();
			}
			state = 0;
			// Closing the notifier ends a server's pending acceptAndOpen.
			if (notifier != null) {
				try {
					notifier.close();
				} catch (IOException ex) {
				}
				notifier = null;
			}
			listener.onMessage(event, null);
		}
	}// stop

	public final void abort() {
		stop((byte) 2);
	}

	public static BtManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new BtManager();
		}
		return INSTANCE;
	}

	public final void run() {
		/* Server side */
		try {
			// The notifier stays open until stop closes it.
			if (this.notifier == null) {
				StringBuffer sb = new StringBuffer();
				sb.append("btl2cap://localhost:");
				sb.append(this.serviceUuid);
				sb
						.append(";name=BTManager;authorize=false;authenticate=false;encrypt=false;TransmitMTU=150");
				// Open server connection (L2CAP connection)
				this.notifier = (L2CAPConnectionNotifier) Connector.open(sb
						.toString());
			}

			// Accept L2CAP connections up to 'links'
			for (int i = 0; i < links.length; i++) {
				// Wait for client connection
				L2CAPConnection con = this.notifier.acceptAndOpen();
				// Links fill in accept order, which fixes each client's ID.
				links[i] = new BtConnection(con, this);
				links[i].startReader();
			}
			// Notify clients of their IDs
			for (int i = 0; i < links.length; i++) {
				if (links[i] != null) {
					// Client i receives ID i + 1. The server takes ID 0 through the zero byte sent
					// below.
					links[i].send((byte) 3, new byte[] { (byte) (i + 1) });
				}
			}
			// Notify to listener of self ID
			notifyListener((byte) 3, new byte[1]);
		} catch (SecurityException ex) { // Service registration not allowed
			stop((byte) 5);
		} catch (Exception ex) {
			stop((byte) 2);
		}
	}// run

	/**
	 * Synchronized so messages from several reader threads reach the listener one at a time.
	 */
	protected final synchronized void notifyListener(byte type, byte[] content) {
		listener.onMessage(type, content);
	}

	/**
	 * The sender's own listener also receives the message, through the same path as remote
	 * messages.
	 */
	public final synchronized void broadcast(byte messageType, byte[] message) {
		// Send to all connected devices
		for (int i = 0; i < links.length; i++) {
			if (links[i] != null) {
				links[i].send(messageType, message);
			}
		}
		// Deliver to itself
		this.notifyListener(messageType, message);
	}// broadcast

	// DiscoveryListener methods
	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// Save the device found
		devices.addElement(btDevice);
	}

	/**
	 * Services are searched on one device at a time. serviceSearchCompleted moves on to the next
	 * device.
	 */
	public final void inquiryCompleted(int discType) {
		// Inquiry has completed the search for devices

		// Start searching for services on remote devices
		if (devices.size() > deviceIndex)
			searchServices(deviceIndex++);
		else
			stop((byte) 1);
	}// inquiryCompleted

	public final void servicesDiscovered(int transID,
			ServiceRecord[] serRecord) {
		// We're only searching for one service
		if (serRecord.length > 0) {
			// Save the first service record found
			this.serviceRecord = serRecord[0];
		}
	}

	public final void serviceSearchCompleted(int transID, int respCode) {
		if (this.serviceRecord != null) {
			try {
				// connect to the L2CAP service
				String connURL = this.serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				// The same MTU as the server side, so both ends agree on the 150-byte frames.
				L2CAPConnection connection = (L2CAPConnection) Connector.open(connURL
						+ ";TransmitMTU=150");
				links[0] = new BtConnection(connection, this);

				// Now that the device is connected warn to the listener
				listener.onMessage(0, null);

				// Start reading
				links[0].startReader();
			} catch (SecurityException ex) { // Service registration not allowed
				stop((byte) 5);
			} catch (IOException ex) {
				// Connection error
				stop((byte) 2);
			} catch (Exception ex) {
				stop((byte) 2);
			}
		} else {
			// Start searching for services on remote devices
			if (devices.size() > deviceIndex)
				searchServices(deviceIndex++);
			else
				stop((byte) 1);
		}
	}// serviceSearchCompleted
}// BtManager
