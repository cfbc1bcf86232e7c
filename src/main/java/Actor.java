/**
 * actionTiles holds 20 tile ids per kind, indexed by action + kind * 20. Kind 0 uses entries 0 to
 * 19 and kind 1 uses entries 20 to 39. Actions must therefore be in 0 to 19.
 */
public final class Actor {
	public short startX;
	public short startY;
	public byte moveSpeed;
	public byte energy;
	public int score;
	public int originX;
	public int originY;
	public byte lastAction;
	public byte animSpeed;
	public byte chargeLevel;
	public byte kind;
	public byte animLength;
	public byte animStep;
	public byte baseTile;
	public byte phase;
	public byte action;
	public byte moveFlag;
	public int[] actionTiles = new int[] { 42, 48, 49, 52, 53, 50, 51, 44, 58,
			46, 47, 45, 45, 43, 57, 54, 55, 56, 43, 42, 59, 65, 66, 69, 70,
			67, 68, 61, 75, 63, 64, 62, 62, 60, 74, 71, 72, 73, 60, 59 };

	public Actor(byte actorKind, int startX, int startY) {
		this.kind = actorKind;
		this.startX = (short) startX;
		this.startY = (short) startY;
		switch (actorKind) {
		case 0:
			moveSpeed = 5;
			animSpeed = 5;
			animLength = 5;
			animStep = 2;
			baseTile = (byte) Sprites.spriteH[124];
			break;
		// Any kind other than 0 gets kind 1 settings here. setKind instead leaves the settings
		// unchanged for kinds outside 0 and 1.
		default:
			moveSpeed = 7;
			animSpeed = 7;
			animLength = 3;
			animStep = 1;
			baseTile = (byte) Sprites.spriteH[124];
			break;
		}
		this.energy = 100;
		this.action = 0;
		this.phase = 0;
		this.originX = this.startX;
		this.originY = this.startY;
		this.lastAction = -1;
		this.score = 0;
		this.chargeLevel = 2;
		this.moveFlag = 0;
	}

	public final void setKind(byte kind) {
		this.kind = kind;
		switch (kind) {
		case 0:
			moveSpeed = 5;
			animSpeed = 5;
			animLength = 5;
			animStep = 2;
			baseTile = (byte) Sprites.spriteH[124];
			break;
		case 1:
			moveSpeed = 7;
			animSpeed = 7;
			animLength = 3;
			animStep = 1;
			baseTile = (byte) Sprites.spriteH[124];
		}
	}

	public final void setAction(byte newAct) {
		Sprites.resetUnit(this.actionTiles[newAct + this.kind * 20]);
		this.action = newAct;
	}

	public final void draw(Graphics2 g, int offsetX, int offsetY) {
		Sprites.drawUnit(g, this.actionTiles[this.action + this.kind * 20],
				this.startX - offsetX, this.startY - offsetY, 0);
		// Action 19 also draws tile 11 on top, at the same position.
		if (this.action == 19) {
			Sprites.drawUnit(g, 11, this.startX - offsetX, this.startY - offsetY,
					0);
		}
	}

	public final void act(byte newAct) {
		// Actions 12 and 13 switch in at once. Other requests take effect only when the current
		// action's tile is solid or a hazard.
		if ((newAct != this.action)
				&& ((newAct == 13) || (newAct == 12))) {
			setAction(newAct);
		}
		Sprites.advanceUnit(
				this.actionTiles[this.action + this.kind * 20], false);
		if (this.action == 19) {
			Sprites.advanceUnit(11, false);
		}
		switch (this.action) {
		case 11:
		case 3:
		case 4:
		case 12:
		case 14:
			// Below 30 the charge grows by 2 on every call, and by 4 more in action 14.
			if (this.chargeLevel < 30) {
				this.chargeLevel = (byte) (this.chargeLevel + 2);
			}
			if (this.action == 14 && this.chargeLevel < 30) {
				this.chargeLevel = (byte) (this.chargeLevel + 4);
			}
			break;
		default:
			// Any non-charging action drops the charge back to its starting value of 2.
			this.chargeLevel = 2;
		}
		if (Sprites.unitFinished[this.actionTiles[this.action + this.kind * 20]]
				|| Sprites.unitLoops[this.actionTiles[this.action + this.kind * 20]]) {
			// -1 means no action is requested. Without this check it would index outside this
			// kind's tiles.
			if ((newAct != -1) && (newAct != this.action)) {
				setAction(newAct);
			}
		}
	}
}
