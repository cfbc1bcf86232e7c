/*
 * Holds layout and animation tables read from /x.dat into fixed-size static arrays and draws from
 * them through Graphics2. Nested records are flattened: groups own consecutive parts, units own
 * consecutive frames, and each frame owns consecutive components and rects, with start arrays one
 * entry longer than their owners bounding each run. drawFrame and drawGroup turn components or
 * parts into drawTransformed calls, mirroring the layout when flip is 1 or 2. unitFrame, unitTick
 * and unitFinished hold per-unit playback that advanceUnit steps and resetUnit rewinds; load must
 * run before anything reads the tables.
 */
import java.io.DataInputStream;

public final class Keypad {
	/**
	 * Full image size per sprite id, used when a component draws a whole sprite; sprite ids are
	 * passed to Graphics2 as image ids.
	 */
	public static final short[] spriteW = new short[212];
	public static final short[] spriteH = new short[212];

	// x.dat
	public static final int[] entryId = new int[19];
	public static final byte[] entryKind = new byte[19];

	public static final short[] entryWidth = new short[19];
	public static final short[] entryHeight = new short[19];
	public static final short[] entrySpan = new short[19];
	public static final byte[] entryFlag = new byte[19];

	// Group
	public static final short[] groupWidth = new short[22];
	public static final short[] groupHeight = new short[22];
	/**
	 * Group g owns parts groupStart[g] up to groupStart[g + 1]; entry 22 holds the total part
	 * count.
	 */
	public static final short[] groupStart = new short[23];

	/**
	 * Parallel part tables: kind 0 draws a whole sprite, any other kind uses its own source
	 * position and size, and partDx, partDy place it inside the group box.
	 */
	public static final byte[] partKind = new byte[192];
	public static final short[] partSprite = new short[192];
	public static final short[] partSrcX = new short[192];
	public static final short[] partSrcY = new short[192];
	public static final short[] partW = new short[192];
	public static final short[] partH = new short[192];
	public static final short[] partDx = new short[192];
	public static final short[] partDy = new short[192];
	public static final byte[] partTransform = new byte[192];

	public static final short[] unitOriginX = new short[76];
	public static final short[] unitWidth = new short[76];
	public static final short[] unitHeight = new short[76];
	/**
	 * Unit u owns frames unitFrameStart[u] up to unitFrameStart[u + 1], with the closing entry at
	 * 76.
	 */
	public static final short[] unitFrameStart = new short[77];

	/**
	 * Indexed by global frame number; the closing entries at 320 line up with the last frame's end
	 * only when the file holds exactly 320 frames.
	 */
	public static final short[] frameCompStart = new short[321];
	public static final short[] frameRectStart = new short[321];
	/**
	 * Number of ticks a frame stays current before advanceUnit moves on.
	 */
	public static final byte[] frameDuration = new byte[320];

	/**
	 * Empty, so load can store only frames that declare zero rects.
	 */
	public static final byte[] rectX = new byte[0];
	public static final byte[] rectY = new byte[0];
	public static final byte[] rectW = new byte[0];
	public static final byte[] rectH = new byte[0];

	/**
	 * Pivot inside the unit box that drawFrame places at the requested x, y.
	 */
	public static final byte[] unitAnchorX = new byte[76];
	public static final byte[] unitAnchorY = new byte[76];
	public static final boolean[] unitLoops = new boolean[76];

	public static final byte[] compKind = new byte[686];
	public static final short[] compSprite = new short[686];
	public static final short[] compSrcX = new short[686];
	public static final short[] compSrcY = new short[686];
	public static final short[] compW = new short[686];
	public static final short[] compH = new short[686];
	public static final short[] compX = new short[686];
	public static final short[] compY = new short[686];
	public static final byte[] compFlip = new byte[686];

	/**
	 * Ticks spent on the current frame; with unitFrame and unitFinished it forms each unit's
	 * playback state.
	 */
	private static byte[] unitTick = new byte[76];
	public static final byte[] unitFrame = new byte[76];

	public static final boolean[] unitFinished = new boolean[76];
	static {
		for (int index = 0; index < 76; ++index) {
			unitLoops[index] = false;
		}
	}

	public static void load() {
		// Fields are read in exactly this order; any read error, including an index past a table,
		// is swallowed and leaves the remaining tables at zero.
		DataInputStream reader = Utils.openResource("/x.dat");
		try {
			int index;
			for (index = 0; index < 19; ++index) {
				entryId[index] = reader.readInt();
				entryKind[index] = reader.readByte();
				entryWidth[index] = reader.readShort();
				entryHeight[index] = reader.readShort();
				entrySpan[index] = reader.readShort();
				entryFlag[index] = reader.readByte();
			}
			// Running counters turn each owner's item count into its start index: groups with 3
			// and 5 parts start at 0 and 3, and the next one at 8.
			short partStart = 0;
			for (index = 0; index < 22; ++index) {
				groupWidth[index] = reader.readShort();
				groupHeight[index] = reader.readShort();
				groupStart[index] = partStart;
				short parts = reader.readShort();
				for (int part = 0; part < parts; ++part) {
					partKind[partStart + part] = reader.readByte();
					partSprite[partStart + part] = reader.readShort();
					partSrcX[partStart + part] = reader.readShort();
					partSrcY[partStart + part] = reader.readShort();
					partW[partStart + part] = reader.readShort();
					partH[partStart + part] = reader.readShort();
					partDx[partStart + part] = reader.readShort();
					partDy[partStart + part] = reader.readShort();
					partTransform[partStart + part] = reader.readByte();
				}
				partStart += parts;
			}
			groupStart[22] = partStart;
			short frameStart = 0;
			short compStart = 0;
			short rectStart = 0;
			for (index = 0; index < 76; ++index) {
				unitOriginX[index] = reader.readShort();
				unitWidth[index] = reader.readShort();
				unitHeight[index] = reader.readShort();
				unitAnchorX[index] = reader.readByte();
				unitAnchorY[index] = reader.readByte();
				// Only the byte value 1 marks a looping unit.
				unitLoops[index] = reader.readByte() == 1;
				short frames = reader.readShort();
				unitFrameStart[index] = frameStart;
				for (int frame = 0; frame < frames; ++frame) {
					frameDuration[frameStart + frame] = reader.readByte();
					frameRectStart[frameStart + frame] = rectStart;
					short rects = reader.readShort();
					int rect = 0;
					while (rect < rects) {
						rectX[rectStart + rect] = reader.readByte();
						rectY[rectStart + rect] = reader.readByte();
						rectW[rectStart + rect] = reader.readByte();
						rectH[rectStart + rect] = reader.readByte();
						++rect;
					}
					rectStart += rects;
					short comps = reader.readShort();
					frameCompStart[frameStart + frame] = compStart;
					for (int comp = 0; comp < comps; ++comp) {
						compKind[compStart + comp] = reader.readByte();
						compSprite[compStart + comp] = reader.readShort();
						compSrcX[compStart + comp] = reader.readShort();
						compSrcY[compStart + comp] = reader.readShort();
						compW[compStart + comp] = reader.readShort();
						compH[compStart + comp] = reader.readShort();
						compX[compStart + comp] = reader.readShort();
						compY[compStart + comp] = reader.readShort();
						compFlip[compStart + comp] = reader.readByte();
					}
					compStart += comps;
				}
				frameStart += frames;
			}
			// Closing entries let the last unit and last frame compute run lengths the same way as
			// all others.
			unitFrameStart[76] = frameStart;
			frameCompStart[320] = compStart;
			frameRectStart[320] = rectStart;
			for (index = 0; index < 212; ++index) {
				spriteW[index] = reader.readShort();
			}
			for (index = 0; index < 212; ++index) {
				spriteH[index] = reader.readShort();
			}
			reader.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A unit with four frames reports true while its unitFrame is 3.
	 */
	public static boolean isLastFrame(int unit) {
		short frameStart = unitFrameStart[unit];
		int frames = unitFrameStart[unit + 1] - frameStart;
		if (unitFrame[unit] == frames - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Edges are inclusive, so touching boxes count: (0, 0, 10, 10) and (10, 0, 5, 5) intersect
	 * because 10 <= 0 + 10.
	 */
	public static boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		if (x1 <= x2 + width2 && y1 <= y2 + height2 && x2 <= x1 + width1 && y2 <= y1 + height1) {
			return true;
		}
		return false;
	}

	public static void drawUnit(Graphics2 graphics, int unit, int x, int y, int flip) {
		Keypad.drawFrame(graphics, unit, Keypad.unitFrame[unit], x, y, flip);
	}

	/**
	 * frame counts from the unit's own first frame, not from the global frame table.
	 */
	public static void drawFrame(Graphics2 graphics, int unit, byte frame, int x, int y, int flip) {
		short unitWidth = Keypad.unitWidth[unit];
		short unitHeight = Keypad.unitHeight[unit];
		int realX = 0;
		int realY = 0;
		int anchorX = unitAnchorX[unit];
		int anchorY = unitAnchorY[unit];
		// Flip 1 mirrors horizontally and 2 vertically, so the anchor is mirrored inside the unit
		// box; other values leave it as stored.
		if (flip == 1) {
			anchorX = unitWidth - anchorX;
		} else if (flip == 2) {
			anchorY = unitHeight - anchorY;
		}
		short frameStart = unitFrameStart[unit];
		short compEnd = frameCompStart[frameStart + frame + 1];
		for (short comp = frameCompStart[frameStart + frame]; comp < compEnd; ++comp) {
			int transform;
			int width;
			int height;
			int srcX;
			int srcY;
			short sprite = compSprite[comp];
			// Kind 0 draws the whole sprite at its table size, kind 1 a source area from the
			// component tables; other kinds read the rect tables at the component index.
			if (compKind[comp] == 0) {
				width = Keypad.spriteW[sprite];
				height = Keypad.spriteH[sprite];
				srcX = 0;
				srcY = 0;
			} else if (compKind[comp] == 1) {
				srcX = compSrcX[comp];
				srcY = compSrcY[comp];
				width = compW[comp];
				height = compH[comp];
			} else {
				srcX = rectX[comp];
				srcY = rectY[comp];
				width = rectW[comp];
				height = rectH[comp];
			}
			// With unitWidth 40, anchorX 10, compX 5 and width 8, flip 0 draws at x - 5, while
			// flip 1 gives realX 40 - 5 - 8 = 27 and anchor 30, drawing at x - 3.
			if (flip == 0) {
				realX = compX[comp];
				realY = compY[comp];
			} else if (flip == 1) {
				realX = unitWidth - compX[comp] - width;
				realY = compY[comp];
			} else if (flip == 2) {
				realX = compX[comp];
				realY = unitHeight - compY[comp] - height;
			}
			// XOR merges the component's own mirroring with the requested one, so a component
			// stored as 1 drawn with flip 1 comes out unmirrored.
			transform = compFlip[comp] ^ flip;
			graphics.drawTransformed(sprite, realX - anchorX + x, realY - anchorY + y, width, height, srcX, srcY,
					transform);
		}
	}

	/**
	 * Rewinds playback and clears the finished mark, which is the only way a finished unit
	 * advances again.
	 */
	public static void resetUnit(int unit) {
		unitFrame[unit] = 0;
		unitTick[unit] = 0;

		unitFinished[unit] = false;
	}

	private static void finishUnit(int unit) {
		unitFinished[unit] = true;
	}

	/**
	 * Each call is one tick. When reverse is true the animation runs backwards.
	 */
	public static void advanceUnit(int unit, boolean reverse) {
		// A finished unit stays frozen on the frame it ended on.
		if (unitFinished[unit]) {
			return;
		}
		byte frame = unitFrame[unit];
		byte tick = unitTick[unit];
		short frameStart = unitFrameStart[unit];
		int frames = unitFrameStart[unit + 1] - frameStart;
		// The duration is that of the frame being left, read before the index moves.
		byte duration = frameDuration[frameStart + frame];
		++tick;
		if (reverse) {
			if (tick >= duration) {
				// Subtracting rather than zeroing keeps any leftover ticks; from tick 0 with
				// duration 3 the frame changes on the third call.
				tick -= duration;
				if (unitLoops[unit]) {
					// Looping units wrap: with 4 frames, frame 0 steps back to (0 - 1 + 4) % 4 =
					// 3; a non-looping unit at frame 0 finishes without moving.
					frame = (byte) ((frame - 1 + frames) % frames);
				} else if (frame <= 0) {
					Keypad.finishUnit(unit);
				} else {
					--frame;
				}
			}
		} else if (tick >= duration) {
			tick -= duration;
			if (unitLoops[unit]) {
				// With 4 frames, frame 3 wraps to 0; a non-looping unit on its last frame finishes
				// and stays there.
				frame = (byte) ((frame + 1) % frames);
			} else if (frame >= frames - 1) {
				Keypad.finishUnit(unit);
			} else {
				++frame;
			}
		}
		unitFrame[unit] = frame;
		unitTick[unit] = tick;
	}

	/**
	 * Applies one forward tick to the passed values without touching any stored unit state, so
	 * callers can keep a separate playback. The result is {frame, tick, running}, where running is
	 * 1 while playing and 0 once finished, the opposite sense of the finished argument.
	 */
	public static byte[] nextFrameState(int unit, byte frame, byte tick, boolean finished) {
		if (finished) {
			// Finished input comes back unchanged with running 0.
			return new byte[] { frame, tick, 0 };
		}
		short frameStart = unitFrameStart[unit];
		int frames = unitFrameStart[unit + 1] - frameStart;
		byte duration = Keypad.frameDuration[frameStart + frame];
		++tick;
		if (tick >= duration) {
			tick -= duration;
			if (Keypad.unitLoops[unit]) {
				frame = (byte) ((frame + 1) % frames);
			} else if (frame >= frames - 1) {
				finished = true;
			} else {
				++frame;
			}
		}
		byte[] state = new byte[3];
		state[0] = frame;
		state[1] = tick;
		state[2] = finished ? (byte) 0 : (byte) 1;
		return state;
	}

	/**
	 * Works like drawFrame but has no anchor, and the group is mirrored across its groupWidth and
	 * groupHeight.
	 */
	public static void drawGroup(Graphics2 graphics, int group, int x, int y, int flip) {
		short groupWidth = Keypad.groupWidth[group];
		short groupHeight = Keypad.groupHeight[group];
		int realX = 0;
		int realY = 0;
		short partStart = groupStart[group];
		// Parts are bounded by the next group's start, as frames are in the unit tables.
		int parts = groupStart[group + 1] - partStart;
		for (short part = partStart; part < partStart + parts; ++part) {
			int transform;
			int width;
			int height;
			int srcX;
			int srcY;
			short sprite = partSprite[part];
			if (partKind[part] == 0) {
				width = Keypad.spriteW[sprite];
				height = Keypad.spriteH[sprite];
				srcX = 0;
				srcY = 0;
			} else {
				srcX = partSrcX[part];
				srcY = partSrcY[part];
				width = partW[part];
				height = partH[part];
			}
			if (flip == 0) {
				realX = partDx[part];
				realY = partDy[part];
			} else if (flip == 1) {
				// With groupWidth 30, partDx 4 and width 6, the mirrored part is drawn at 20.
				realX = groupWidth - partDx[part] - width;
				realY = partDy[part];
			} else if (flip == 2) {
				realX = partDx[part];
				realY = groupHeight - partDy[part] - height;
			}
			transform = partTransform[part] ^ flip;
			graphics.drawTransformed(sprite, realX + x, realY + y, width, height, srcX, srcY, transform);
		}
	}
}
