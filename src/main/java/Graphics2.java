/*
 * Wraps a MIDP Graphics target and an image table whose PNGs are either packed end to end in the
 * /image.dat resource or stored as separate /<id>.png resources. The constructor reads only the
 * blob's offset header; getImage decodes an id on first use through loadImage, and every draw call
 * forwards to the Graphics last passed to setGraphics, which must be called before drawing.
 * recolorImage edits the palette chunk of one packed PNG in the loaded blob, decodes it under a
 * new id and then restores or drops the blob. setCacheEnabled decides whether the blob stays in
 * memory between loads.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Graphics2 {
	/**
	 * Decoded images indexed by id; a slot stays null until loadImage fills it, and also stays
	 * null if loading fails.
	 */
	protected Image[] images;
	private Graphics graphics;
	/**
	 * When true the blob stays in data after each load; when false every load releases it again.
	 */
	private boolean cacheEnabled;
	/**
	 * Payload of image.dat after its header, holding all packed PNGs back to back; null while not
	 * loaded.
	 */
	private byte[] data;
	/**
	 * Header table with one more entry than there are images: image id spans offsets[id] up to
	 * offsets[id + 1], and the last entry is the payload size.
	 */
	private int[] offsets;
	/**
	 * Index in data of the palette chunk's type field found by the last findPalette call, or -1
	 * when none was found.
	 */
	private int paletteOffset = -1;
	private int paletteLength;
	/**
	 * Chunk type, colors and CRC (paletteLength + 8 bytes) copied before recoloring, so a cached
	 * blob can be put back as it was.
	 */
	private byte[] savedPalette;
	private int[] crcTable;

	protected Graphics2(short imageCount) {
		this.images = new Image[imageCount];
		// Only the header is read here, so loadImage can tell packed ids from file-based ones
		// without loading the payload.
		this.readOffsets();
	}

	private void readOffsets() {
		try {
			// A missing resource leaves offsets null, which sends every id to its own PNG file.
			DataInputStream reader = Utils.openResource("/image.dat");
			if (reader != null) {
				// The stored count is one less than the number of offsets; a stored 3 gives four
				// offsets bounding three images.
				int count = reader.readInt() + 1;
				this.offsets = new int[count];
				for (int index = 0; index < count; ++index) {
					this.offsets[index] = reader.readInt();
				}
				reader.close();
			}
		} catch (Exception e) {
		}
	}

	public final void loadImage(int id) {
		// Falls back to the separate PNG when there is no offset table, the id lies past it, or
		// its slice is empty; offsets {0, 120, 120, 300} send id 1 to /1.png.
		if (offsets == null || id >= offsets.length - 1 || offsets[id + 1] - offsets[id] <= 0) {
			try {
				images[id] = Image.createImage("/" + id + ".png");
			} catch (Exception e) {
			}
			return;
		}
		this.loadData();
		this.images[id] = Image.createImage(this.data, offsets[id], offsets[id + 1] - offsets[id]);
		// Without caching the payload is released right after decoding, so the next packed load
		// reads the file again.
		if (!cacheEnabled) {
			this.data = null;
		}
	}

	private Image getImage(int id) {
		if (images[id] == null)
			this.loadImage(id);
		return images[id];
	}

	private int getWidth(int id) {
		return this.getImage(id).getWidth();
	}

	private int getHeight(int id) {
		return this.getImage(id).getHeight();
	}

	protected final void setGraphics(Graphics g) {
		graphics = g;
	}

	public final void drawImage(int id, int x, int y) {
		graphics.drawImage(this.getImage(id), x, y, 0);
	}

	/**
	 * Clips to the target rectangle and draws the whole image offset by (dx, dy) from its corner,
	 * so only the part under the clip shows; the clip stays set afterwards.
	 */
	public final void drawSprite(int id, int orgX, int orgY, int orgWidth, int orgHeight, int dx, int dy) {
		this.setClip(orgX, orgY, orgWidth, orgHeight);
		this.drawImage(id, orgX + dx, orgY + dy);
	}

	public final void drawString(String text, int x, int y) {
		graphics.drawString(text, x, y, 0);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void resetClip() {
		graphics.setClip(0, 0, 1000, 1000);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void translate(int x, int y) {
		graphics.translate(x, y);
	}

	/**
	 * Shows the same slice drawSprite would, but mirrored in place: transform 1 mirrors
	 * horizontally, 2 vertically and 0 not at all, while other values set the clip and draw
	 * nothing.
	 */
	public final void drawTransformed(int id, int orgX, int orgY, int orgWidth, int orgHeight, int dx, int dy,
			int transform) {
		this.setClip(orgX, orgY, orgWidth, orgHeight);
		if (transform == 0) {
			this.drawImage(id, orgX + dx, orgY + dy);
			return;
		}
		int srcX;
		int srcY;
		int srcWidth = orgWidth - dx;
		int srcHeight = orgHeight - dy;
		// Nothing is drawn when the offset pushes the image past the clip's right or bottom edge,
		// or past its left or top edge by more than the image size.
		if (srcWidth >= 0 && srcHeight >= 0) {
			int width = this.getWidth(id);
			int height = this.getHeight(id);
			if (-dx <= width && -dy <= height) {
				srcX = dx < 0 ? -dx : 0;
				srcY = dy < 0 ? -dy : 0;
				// With image width 40, orgWidth 10 and dx -20: srcWidth 30, srcX 20, destWidth 40
				// - 20 = 20, and case 1 sets destX to orgX - 10, so mirrored source columns 20 to
				// 30 land on orgX to orgX + 10, the columns an untransformed draw shows there.
				int destWidth = dx >= 0 && width >= srcWidth ? srcWidth : width - srcX;
				int destHeight = dy >= 0 && height >= srcHeight ? srcHeight : height - srcY;
				switch (transform) {
				case 1: {
					int destX = dx >= 0 && width >= srcWidth ? orgX : orgX - width + srcWidth;
					int destY = dy < 0 ? orgY : orgY + dy;
					graphics.drawRegion(this.getImage(id), srcX, srcY, destWidth, destHeight, Sprite.TRANS_MIRROR, destX,
							destY, 0);
					break;
				}
				case 2: {
					int destX = dx < 0 ? orgX : orgX + dx;
					int destY = dy >= 0 && height >= srcHeight ? orgY : orgY - height + srcHeight;
					// Mirroring and turning by 180 degrees flips the image vertically.
					graphics.drawRegion(this.getImage(id), srcX, srcY, destWidth, destHeight, Sprite.TRANS_MIRROR_ROT180,
							destX, destY, 0);
					break;
				}
				}
			}
		}
	}

	public final void drawKeepingClip(int id, int x, int y, int transform) {
		// The clip is saved because drawTransformed replaces it; zero offsets with the image's own
		// size draw the whole image at (x, y).
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		this.drawTransformed(id, x, y, this.getWidth(id), this.getHeight(id), 0, 0, transform);
		this.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void fillRoundRect(int x, int y, int width, int height, int arcX, int arcY) {
		graphics.fillRoundRect(x, y, width, height, arcX, arcY);
	}

	/**
	 * Enabling loads the payload at once; disabling frees it, so later packed loads reread the
	 * file.
	 */
	public final void setCacheEnabled(boolean enabled) {
		this.cacheEnabled = enabled;
		if (this.cacheEnabled) {
			this.loadData();
		} else {
			this.data = null;
		}
	}

	private void loadData() {
		// A payload already in memory is reused; read errors are swallowed, leaving data null.
		if (this.data == null) {
			try {
				DataInputStream reader = Utils.openResource("/image.dat");
				int count = reader.readInt() + 1;
				this.offsets = new int[count];
				for (int index = 0; index < count; ++index) {
					this.offsets[index] = reader.readInt();
				}
				// The last offset is the payload length, so the read covers every packed image and
				// nothing more.
				this.data = new byte[this.offsets[count - 1]];
				reader.readFully(this.data);
				reader.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The prototype's bytes are recolored inside the shared payload, decoded as idNew, then
	 * undone: with caching the saved chunk is copied back, without it the payload is dropped.
	 * oldRgb and newRgb are parallel 0xRRGGBB lists, and newRgb must be at least as long.
	 */
	public final void recolorImage(int idProto, int idNew, int[] oldRgb, int[] newRgb) {
		this.loadData();
		int start = this.offsets[idProto];
		int length = this.offsets[idProto + 1] - this.offsets[idProto];
		if (length == 0)
			return;
		this.findPalette(start, length);
		this.recolorPalette(oldRgb, newRgb);
		try {
			images[idNew] = Image.createImage(this.data, start, length);
		} catch (Exception e) {
		}
		if (!cacheEnabled) {
			this.data = null;
		} else if (this.paletteOffset != -1) {
			System.arraycopy(this.savedPalette, 0, this.data, this.paletteOffset, this.paletteLength + 8);
		}
		this.savedPalette = null;
	}

	/**
	 * Each old color replaces only the first matching entry and the scan restarts per color, so
	 * replacements chain: with old {red, green} and new {green, blue}, a palette holding only red
	 * ends with blue.
	 */
	private void recolorPalette(int[] oldRgb, int[] newRgb) {
		if (this.paletteOffset != -1) {
			int count = oldRgb.length;
			for (int i = 0; i < count; ++i) {
				// PNG palette colors follow the 4-byte chunk type as RGB triples filling
				// paletteLength bytes.
				int position = this.paletteOffset + 4;
				while (position < this.paletteLength + this.paletteOffset + 4) {
					if ((this.data[position] & 0xFF) == (oldRgb[i] >> 16 & 0xFF)
							&& (this.data[position + 1] & 0xFF) == (oldRgb[i] >> 8 & 0xFF)
							&& (this.data[position + 2] & 0xFF) == (oldRgb[i] & 0xFF)) {
						this.data[position] = (byte) (newRgb[i] >> 16 & 0xFF);
						this.data[position + 1] = (byte) (newRgb[i] >> 8 & 0xFF);
						this.data[position + 2] = (byte) (newRgb[i] & 0xFF);
						break;
					}
					position += 3;
				}
			}
			// The PNG chunk CRC covers type plus colors, paletteLength + 4 bytes, and is rewritten
			// so it matches the edited colors.
			this.writeCrc(this.data, this.paletteOffset, this.paletteLength + 4);
		}
	}

	private void findPalette(int offset, int length) {
		byte[] PLTE = new byte[] { 80, 76, 84, 69 };
		// The search is limited to this image's slice; in PNG the chunk length is the four bytes
		// before the type field.
		this.paletteOffset = Graphics2.indexOf(this.data, offset, length, PLTE);
		if (this.paletteOffset != -1) {
			this.paletteLength = Utils.toInt(data[paletteOffset - 4], this.data[this.paletteOffset - 3],
					this.data[this.paletteOffset - 2], this.data[this.paletteOffset - 1]);
			this.savedPalette = new byte[this.paletteLength + 8];
			System.arraycopy(this.data, paletteOffset, savedPalette, 0, this.paletteLength + 8);
		}
	}

	// Computes the CRC-32 over the given range and stores it right after it.
	private void writeCrc(byte[] data, int offset, int length) {
		// Standard reflected CRC-32 table, eight shift steps per byte value, built once and kept.
		if (this.crcTable == null) {
			this.crcTable = new int[256];
			for (int value = 0; value < 256; ++value) {
				int n = value;
				int i = 8;
				while (--i >= 0) {
					if ((n & 1) != 0) {
						n = 0xEDB88320 ^ n >>> 1;
					} else {
						n >>>= 1;
					}
				}
				this.crcTable[value] = n;
			}
		}
		int crc = -1;
		while (--length >= 0) {
			crc = this.crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
		}
		// The loop leaves offset at the range end and length at -1, so offset + length + 1 is the
		// first byte after the range.
		System.arraycopy(Utils.toBytes(~crc), 0, data, (offset + length + 1), 4);
	}

	private static int indexOf(byte[] data, int offset, int length, byte[] find) {
		// Candidates run up to offset + length - find.length, exclusive; only four bytes of find
		// are compared, and the result is an absolute index into data or -1.
		int end = offset + length - find.length;
		for (int idx = offset; idx < end; idx++) {
			if (data[idx] == find[0] && data[idx + 1] == find[1] && data[idx + 2] == find[2]
					&& data[idx + 3] == find[3])
				return idx;
		}
		return -1;
	}

}
