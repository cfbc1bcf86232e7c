/**
 * Holds the position, speed, fall and animation state of one game character. The kind picks a row
 * in actionTiles, and the action picks the tile within that row. setAction resets the Keypad unit
 * for a new tile. Each call to act advances the current tile's animation, updates fallSpeed, and
 * only switches to a requested action once Keypad marks the current unit finished or looping. draw
 * renders the current tile relative to the camera offset.
 */
public final class Actor {
	public short x;
	public short y;
	public byte speedX;
	public byte energy;
	public int score;
	public int nextX;
	public int nextY;
	public byte groundType;
	public byte walkSpeed;
	public byte fallSpeed;
	public byte kind;
	public byte animLength;
	public byte strength;
	public byte height;
	public byte items;
	public byte action;
	public byte groundTime;
	/**
	 * Two rows of 20 tile ids, one row per kind; the tile for action a of kind k sits at a + k *
	 * 20, so kind 1 in action 3 reads index 23, which is 69.
	 */
	public int[] actionTiles = new int[] { 42, 48, 49, 52, 53, 50, 51, 44, 58,
			46, 47, 45, 45, 43, 57, 54, 55, 56, 43, 42, 59, 65, 66, 69, 70,
			67, 68, 61, 75, 63, 64, 62, 62, 60, 74, 71, 72, 73, 60, 59 };

	public Actor(byte actorKind, int x, int y) {
		this.kind = actorKind;
		this.x = (short) x;
		this.y = (short) y;
		// Kind 0 gets the slower walk speed (5) and the longer animation length; any other kind
		// passed to the constructor gets the kind 1 values.
		switch (actorKind) {
		case 0:
			speedX = 5;
			walkSpeed = 5;
			animLength = 5;
			strength = 2;
			height = (byte) Keypad.spriteH[124];
			break;
		default:
			speedX = 7;
			walkSpeed = 7;
			animLength = 3;
			strength = 1;
			height = (byte) Keypad.spriteH[124];
			break;
		}
		this.energy = 100;
		this.action = 0;
		this.items = 0;
		this.nextX = this.x;
		this.nextY = this.y;
		this.groundType = -1;
		this.score = 0;
		this.fallSpeed = 2;
		this.groundTime = 0;
	}

	public final void setKind(byte kind) {
		this.kind = kind;
		// Only kinds 0 and 1 are handled here; for any other kind the speed, animation and
		// strength fields keep their previous values.
		switch (kind) {
		case 0:
			speedX = 5;
			walkSpeed = 5;
			animLength = 5;
			strength = 2;
			height = (byte) Keypad.spriteH[124];
			break;
		case 1:
			speedX = 7;
			walkSpeed = 7;
			animLength = 3;
			strength = 1;
			height = (byte) Keypad.spriteH[124];
		}
	}

	public final void setAction(byte newAct) {
		// The tile is looked up from the new action before the field changes, so the unit reset is
		// the one that draw and act will use next.
		Keypad.resetUnit(this.actionTiles[newAct + this.kind * 20]);
		this.action = newAct;
	}

	public final void draw(Graphics2 g, int offsetX, int offsetY) {
		Keypad.drawUnit(g, this.actionTiles[this.action + this.kind * 20],
				this.x - offsetX, this.y - offsetY, 0);
		// Action 19 overlays unit 11 at the same spot, and act advances unit 11 alongside the main
		// tile.
		if (this.action == 19) {
			Keypad.drawUnit(g, 11, this.x - offsetX, this.y - offsetY,
					0);
		}
	}

	public final void act(byte newAct) {
		// Actions 12 and 13 switch in at once. Other requests take effect only when the current
		// action's animation has finished or loops.
		if ((newAct != this.action)
				&& ((newAct == 13) || (newAct == 12))) {
			setAction(newAct);
		}
		Keypad.advanceUnit(
				this.actionTiles[this.action + this.kind * 20], false);
		if (this.action == 19) {
			Keypad.advanceUnit(11, false);
		}
		switch (this.action) {
		case 11:
		case 3:
		case 4:
		case 12:
		case 14:
			// Below 30 the fall speed grows by 2 on every call, and by 4 more in action 14.
			if (this.fallSpeed < 30) {
				this.fallSpeed = (byte) (this.fallSpeed + 2);
			}
			// Starting from 2 in action 14, the values run 8, 14, 20, 26, 32 and then stop; in the
			// other falling actions they run 4, 6 and so on up to 30.
			if (this.action == 14 && this.fallSpeed < 30) {
				this.fallSpeed = (byte) (this.fallSpeed + 4);
			}
			break;
		default:
			// Any action other than these falls drops the fall speed back to its starting value of 2.
			this.fallSpeed = 2;
		}
		if (Keypad.unitFinished[this.actionTiles[this.action + this.kind * 20]]
				|| Keypad.unitLoops[this.actionTiles[this.action + this.kind * 20]]) {
			if ((newAct != -1) && (newAct != this.action)) {
				setAction(newAct);
			}
		}
	}
}
