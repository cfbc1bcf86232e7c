/*
 * Wraps one L2CAP link for BtManager. startReader starts a thread that polls for packets, strips
 * the 3-byte header and passes the type and content to manager.notifyListener. send writes the
 * same header in front of outgoing data. An exception in either direction ends in manager.stop(2).
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.L2CAPConnection;

public final class BtConnection implements Runnable {

	private BtManager manager;
	private L2CAPConnection connection;
	private DataInputStream input;
	private DataOutputStream output;
	/**
	 * Each packet is a fixed 150 bytes, leaving 147 for content; a longer message makes arraycopy
	 * throw, and that exception is handled as a connection error.
	 */
	private byte[] sendBuffer = new byte[150];
	private byte[] receiveBuffer = new byte[150];

	protected BtConnection(L2CAPConnection connection, BtManager manager) {
		this.connection = connection;
		this.manager = manager;
	}
	
	/**
	 * Probes for the JSR-82 UUID class; catching Error also covers the class being absent from the
	 * runtime.
	 */
	public static boolean isSupported() {
	    try {
	      Class.forName("javax.bluetooth.UUID");
	      return true;
	    } catch (Exception e) {
	    	return false;
	    } catch (Error e) {
	        return false;
	    }
	}


	public final void run() {
		try {
			do {
				while (connection.ready()) {
					// Receive a packet: 2 length bytes, 1 type byte, then the content
					int received = connection.receive(receiveBuffer);
					if (received < 3) {
						continue;
					}

					// Big-endian length: header bytes 0x01, 0x02 give 258. Packets shorter than
					// the header, or whose declared length exceeds the bytes received, are
					// dropped.
					int messageLength = ((receiveBuffer[0] & 0xFF) << 8)
							+ (receiveBuffer[1] & 0xFF);
					if (messageLength > received - 3) {
						continue;
					}
					byte[] messageContent = new byte[messageLength];
					System.arraycopy(receiveBuffer, 3, messageContent, 0,
							messageContent.length);
					manager.notifyListener(receiveBuffer[2], messageContent);
				}// while
				Thread.sleep(5); // Reduce the impact of the cpu
			} while (true);
		} catch (Exception ex) {
			// Connection closed or error
			manager.stop((byte) 2);
		}
	}

	protected final void send(byte messageType, byte[] message) {
		try {

			sendBuffer[0] = (byte) ((message.length >> 8) & 0xFF);
			sendBuffer[1] = (byte) (message.length & 0xFF);
			sendBuffer[2] = messageType;
			System.arraycopy(message, 0, sendBuffer, 3, message.length);
			// The whole buffer goes out whatever the message length; the receiver relies on the
			// length header, so bytes left over from earlier messages are ignored.
			connection.send(sendBuffer); // Send the message
		} catch (Exception ex) {
			// Connection closed or error
			manager.stop((byte) 2);
		}

	}

	protected final void startReader() {
		new Thread(this).start();
	}

	protected final void close() {
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
		} catch (Exception ex) {
		}
	}
}
