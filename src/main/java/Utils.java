import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Opens class-path resources and converts between ints and their 4 big-endian bytes.
 */
public final class Utils {
	/**
	 * Returns a stream over a resource such as "/x.dat", or null when the resource is absent.
	 */
	public static DataInputStream openResource(String path) {
		InputStream stream = Utils.class.getResourceAsStream(path);
		if (stream == null) {
			return null;
		}
		return new DataInputStream(stream);
	}

	// The first byte is the most significant, as in PNG chunk lengths and the network packets.
	public static int toInt(byte b0, byte b1, byte b2, byte b3) {
		return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | b3 & 0xFF;
	}

	public static byte[] toBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
