/**
 * One platform of the play scene: 58 px wide and 12 px tall, centred on x with its top at y. Type
 * -1 marks a free slot. The static tables describe 21 pattern rows of 10 cells each.
 */
public final class Obstacle {
	/**
	 * x centre of each cell, row after row. Each row starts at 88, under the player's start, except
	 * row 5, which the scene never uses as a first row. Rows end at 59 or 117, and neighbouring
	 * cells are 29 to 87 px apart, so walking off either end reaches the next one.
	 */
	public static final short[] xOffsets = {
		88, 30, 146, 88, 146, 88, 204, 146, 88, 117,
		88, 146, 30, 88, 117, 175, 59, 117, 175, 117,
		88, 30, 146, 88, 117, 59, 175, 117, 88, 59,
		88, 146, 30, 88, 146, 204, 88, 146, 88, 117,
		88, 30, 146, 88, 117, 175, 59, 117, 59, 117,
		146, 88, 204, 146, 117, 59, 175, 117, 175, 117,
		88, 146, 88, 30, 59, 117, 175, 204, 146, 117,
		88, 30, 88, 146, 204, 175, 117, 59, 30, 59,
		88, 146, 88, 146, 204, 146, 88, 30, 88, 117,
		88, 59, 117, 175, 204, 146, 117, 59, 30, 59,
		88, 146, 204, 175, 117, 59, 30, 88, 146, 117,
		88, 30, 59, 117, 175, 146, 88, 146, 175, 117,
		88, 175, 117, 30, 88, 146, 204, 117, 175, 117,
		88, 146, 59, 117, 204, 146, 59, 30, 88, 59,
		88, 117, 175, 204, 146, 88, 59, 30, 88, 117,
		88, 30, 88, 175, 117, 204, 146, 88, 146, 117,
		88, 146, 117, 59, 30, 88, 175, 204, 146, 117,
		88, 59, 30, 88, 146, 175, 117, 204, 146, 59,
		88, 175, 204, 146, 88, 30, 117, 175, 88, 117,
		88, 30, 117, 59, 146, 204, 117, 175, 88, 59,
		88, 146, 204, 117, 30, 59, 146, 88, 175, 117,
	};

	/**
	 * y step of each cell from the one before. Every step is 50, except that rows 0 to 5 put cells 2
	 * and 6 beside the cell before (step 0), with steps of 100 before and after each pair, so that
	 * ten slots always hold what is on screen. Steps that are multiples of 50 make every story
	 * stage hit its end window exactly once.
	 */
	public static final byte[] offsetsY = new byte[210];
	static {
		for (int i = 0; i < offsetsY.length; i++) {
			int cell = i % 10;
			if (i < 60 && (cell == 2 || cell == 6))
				offsetsY[i] = 0;
			else if (i < 60 && cell % 2 == 1 && cell < 8)
				offsetsY[i] = 100;
			else
				offsetsY[i] = 50;
		}
	}

	/**
	 * Type of each column: ten per story stage, then the task stages 3 (items), 1 (score pads), 0
	 * (race to the bottom) and 4 (refill pads). Columns 0 and 1 are plain, as the players start on
	 * them. The goal 15 is not here: the scene places it itself at the end of the last stage.
	 */
	public static final byte[] tileTypes = {
		0, 0, 6, 1, 0, 5, 0, 7, 8, 0,
		0, 2, 6, 0, 3, 5, 4, 7, 8, 1,
		0, 8, 6, 1, 9, 5, 3, 7, 2, 4,
		0, 7, 6, 9, 8, 5, 1, 7, 2, 3,
		0, 8, 6, 7, 9, 5, 1, 8, 7, 4,
		0, 0, 10, 11, 0, 12, 13, 0, 14, 0,
		0, 0, 5, 0, 5, 2, 5, 0, 5, 1,
		0, 0, 2, 0, 3, 1, 4, 0, 9, 0,
		0, 0, 6, 0, 6, 3, 6, 4, 6, 0,
	};

	/**
	 * Animation unit of each type. Type 7 uses unit 17, which the scene resets when a
	 * crumbled platform is freed. Types 10 to 14 are the items alone.
	 */
	public static final byte[] spriteIndex = { 16, 18, 19, 21, 22, 23, 24, 17, 25, 27, 28, 29, 30, 31, 32, 33 };

	public byte type;
	public short x;
	public short y;
	/**
	 * Flag bits, negative while pressed; the tilt 2..18 of a seesaw (10 level, below 10 the left
	 * end is lower); the crack count of a crumbling platform, broken above 10.
	 */
	public byte state;
	// Carried onto an actor standing here every frame.
	public byte dx;
	public byte dy;
	// Frames a broken crumbling platform has been drawn; from 2 on nothing can stand on it.
	public byte brokenFrames;
	// How far the pieces of a broken crumbling platform have fallen.
	public short fallDistance;
	// Toggled by each crack so that a cracking platform shakes.
	public boolean shaken;

	public Obstacle(byte type, short x, short y, byte state) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.state = state;
	}

	/**
	 * Called while an actor is on the platform. A seesaw tilts one step toward the side asked (code
	 * 5 left, 7 right, 10 level), a crumbling platform cracks once, and type 9 drags against the
	 * walk (code 2 left, 4 right, 1 still) at half the given speed.
	 */
	public final void trigger(byte code, byte speed) {
		switch (type) {
		case 1:
			// A seesaw carries nothing, whatever the slot held before.
			dx = 0;
			dy = 0;
			if (state < 2 || state > 18)
				break;
			byte target = code == 5 ? (byte) 2 : code == 7 ? (byte) 18 : (byte) 10;
			if (state < target)
				state++;
			else if (state > target)
				state--;
			break;
		case 7:
			if (state >= 0 && state <= 10) {
				state++;
				shaken = !shaken;
			}
			break;
		case 9:
			int drag = (speed < 0 ? -speed : speed) / 2;
			dx = (byte) (code == 2 ? drag : code == 4 ? -drag : 0);
			dy = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the type's unit at (x - offX, y - offY). An item is drawn on a plain platform until it
	 * is taken.
	 */
	public final void draw(Graphics2 g, int offX, int offY) {
		int drawX = x - offX;
		int drawY = y - offY;
		if (type == 7) {
			if (state > 10 && state < 32) {
				// The scene stops calling trigger once the count passes 10, so the break runs
				// here: two frames with the broken look, then it falls away.
				if (brokenFrames < 2)
					brokenFrames++;
				else if (fallDistance < 400)
					fallDistance += 6;
				drawY += fallDistance;
			} else if (state > 0 && shaken)
				drawX++;
		}
		if (type >= 10 && type <= 14) {
			Keypad.drawUnit(g, spriteIndex[0], drawX, drawY, 0);
			if (((state < 0 ? -state : state) & 8) == 8)
				Keypad.drawUnit(g, spriteIndex[type], drawX, drawY, 0);
			return;
		}
		Keypad.drawUnit(g, spriteIndex[type], drawX, drawY, 0);
	}
}
