//---------------------------------------------------------------------------------
// Game Screen
//---------------------------------------------------------------------------------
public final class GameScreen implements Screen {
	public Game game;
	public long lastTime = 0L;
	public byte state = -1;
	public String message;
	public String[] lines;
	public byte menuIndex;
	public boolean paused;
	public byte subState;
	public int timer;
	public int ticks;
	public byte targetItemA;
	public byte targetItemB;
	public byte targetItemC;
	public int itemCount;
	public byte[] currentObstacle;
	public int scrollY;
	public byte endReason;
	public Actor[] actors;
	public boolean[] movingLeft;
	public boolean[] movingRight;
	public boolean[] collecting;
	public byte actorCount;
	public Obstacle[] obstacles;
	public int stageLength;
	public boolean celebrating;
	public byte sparkleFrame = 0;
	public short[] sparkles;

//---------------------------------------------------------------------------------
// Obstacle Collisions
//---------------------------------------------------------------------------------
	// Resolve an Actor Touching an Obstacle, Returns the Animation to Show (-1 for None)
	private byte collideObstacle(int player, int obstacle) {
		int anim = -1;
		int left = actors[player].originX - 2;
		int top = actors[player].originY - 25;
		int obstacleLeft = obstacles[obstacle].x - 29;
		short obstacleY = obstacles[obstacle].y;
		switch (obstacles[obstacle].type) {
		case 0:
		case 3:
		case 4:
		case 7:
			if (!movingLeft[player] && !movingRight[player])
				anim = 0;
			if (obstacles[obstacle].type == 7) {
				// Above state 10 a type 7 obstacle no longer reacts and only shows animation 14.
				if (obstacles[obstacle].state > 10) {
					anim = 14;
					if (player == 0)
						playEffect((byte)7);
					break;
				}
				obstacles[obstacle].trigger((byte)1, actors[player].facing);
				break;
			}
			// Conveyors Push the Actor
			if (obstacles[obstacle].type == 3) {
				if (movingRight[player])
					actors[player].originX++;
				break;
			}
			if (obstacles[obstacle].type == 4 && movingLeft[player])
				actors[player].originX--;
			break;
		case 1:
			{
				// Order matters: an actor touching both the left and middle zones counts as on the
				// left. Touching no zone triggers the same level state as the middle.
				boolean onLeft = Keypad.rectsOverlap(actors[player].originX, actors[player].originY - 25, 10, 25, obstacleLeft, obstacleY, 25, 12);
				boolean onRight = Keypad.rectsOverlap(actors[player].originX, actors[player].originY - 25, 10, 25, obstacleLeft + 58 - 23, obstacleY, 25, 12);
				boolean onMiddle = Keypad.rectsOverlap(actors[player].originX, actors[player].originY - 25, 1, 25, obstacleLeft + 25, obstacleY, 8, 12);
				if (onLeft) {
					if (!movingLeft[player] && !movingRight[player])
						anim = 5;
					obstacles[obstacle].trigger((byte)5, (byte)0);
				} else if (onRight) {
					if (!movingLeft[player] && !movingRight[player])
						anim = 6;
					obstacles[obstacle].trigger((byte)7, (byte)0);
				} else if (onMiddle) {
					obstacles[obstacle].trigger((byte)10, (byte)0);
					if (!movingLeft[player] && !movingRight[player])
						anim = 0;
				} else {
					obstacles[obstacle].trigger((byte)10, (byte)0);
					if (!movingLeft[player] && !movingRight[player])
						anim = 0;
				}
				// Seesaw Tilt: Raise the Actor by the Tilt of its Side
				int risingSide = 0;
				int sinkingSide = 0;
				// The cases fall through on purpose, so each case adds its steps to every case
				// below it. States 2 to 9 also get one more sinking step after the switch. State 2
				// ends with rising 4 and sinking 8, state 8 with 1 and 2, and state 9 with 0 and
				// 1. Adding a break anywhere changes these heights.
				switch (obstacles[obstacle].state) {
				case 2:
					risingSide += 0;
					sinkingSide++;
				case 3:
					risingSide++;
					sinkingSide++;
				case 4:
					risingSide += 0;
					sinkingSide++;
				case 5:
					risingSide++;
					sinkingSide++;
				case 6:
					risingSide += 0;
					sinkingSide++;
				case 7:
					risingSide++;
					sinkingSide++;
				case 8:
					risingSide++;
					sinkingSide++;
					break;
				case 9:
					break;
				// State 10 is level, so the actor stands one pixel below the top and the tilt code
				// is skipped.
				case 10:
					actors[player].originY = obstacles[obstacle].y + 1;
					return (byte)anim;
				// States 18 down to 11 mirror states 2 to 9. State 18 ends with rising 4 and
				// sinking 8, and state 11 with 0 and 1. Here the sinking side is the right end of
				// the seesaw.
				case 18:
					risingSide += 0;
					sinkingSide++;
				case 17:
					risingSide++;
					sinkingSide++;
				case 16:
					risingSide += 0;
					sinkingSide++;
				case 15:
					risingSide++;
					sinkingSide++;
				case 14:
					risingSide += 0;
					sinkingSide++;
				case 13:
					risingSide++;
					sinkingSide++;
				case 12:
					risingSide++;
					sinkingSide++;
				case 11:
					risingSide += 0;
					sinkingSide++;
					if (actors[player].originX > obstacleLeft + 58 - 11) {
						actors[player].originY = obstacles[obstacle].y + 1 + sinkingSide;
						return (byte)anim;
					}
					actors[player].originY = obstacles[obstacle].y + 1 + risingSide;
					return (byte)anim;
				// Any other state leaves originY untouched.
				default:
					return (byte)anim;
				}
				risingSide += 0;
				sinkingSide++;
				// The left 11 pixels of the 58 pixel seesaw take the sinking offset. In state 2 an
				// actor there stands at y + 9, and anywhere else at y + 5.
				if (actors[player].originX < obstacleLeft + 11) {
					actors[player].originY = obstacles[obstacle].y + 1 + sinkingSide;
					break;
				}
				actors[player].originY = obstacles[obstacle].y + 1 + risingSide;
				break;
			}
		case 2:
		case 8:
		case 9:
			if (!movingLeft[player] && !movingRight[player])
				anim = 0;
			if (movingLeft[player] || movingRight[player]) {
				anim = 7;
				if (obstacles[obstacle].type == 9) {
					anim = 8;
					if (player == 0)
						playEffect((byte)7);
				}
			}
			if (obstacles[obstacle].type == 9) {
				if (movingLeft[player])
					obstacles[obstacle].trigger((byte)2, actors[player].moveSpeed);
				if (movingRight[player])
					obstacles[obstacle].trigger((byte)4, actors[player].moveSpeed);
				if (!movingLeft[player] && !movingRight[player])
					obstacles[obstacle].trigger((byte)1, actors[player].moveSpeed);
				break;
			}
			// Ice: Accelerate and Slide
			if (obstacles[obstacle].type == 2) {
				// Speed starts at animSpeed in the pressed direction and grows by one per call up
				// to twice animSpeed. The cap is tested before the step, so with animSpeed 3 the
				// speeds run 4, 5, 6 and stop. With no input the speed decays by one per call
				// towards zero.
				if (movingLeft[player]) {
					if (actors[player].moveSpeed == 0)
						actors[player].moveSpeed = (byte)(-1 * actors[player].animSpeed);
					anim = 1;
					if (actors[player].moveSpeed > -1 * actors[player].animSpeed * 2)
						actors[player].moveSpeed--;
					break;
				}
				if (movingRight[player]) {
					if (actors[player].moveSpeed == 0)
						actors[player].moveSpeed = (byte)(1 * actors[player].animSpeed);
					anim = 2;
					if (actors[player].moveSpeed < 1 * actors[player].animSpeed * 2)
						actors[player].moveSpeed++;
					break;
				}
				if (actors[player].moveSpeed > 0) {
					actors[player].moveSpeed--;
					anim = 15;
					break;
				}
				if (actors[player].moveSpeed < 0) {
					actors[player].moveSpeed++;
					anim = 16;
				}
				break;
			}
			// Energy Loss
			if (Game.mode != 2 || Game.stageType != 0)
				actors[player].energy += (byte)(1 * (-5 + actors[player].animStep));
			if (player == 0)
				playEffect((byte)7);
			if (actors[player].energy < 0)
				actors[player].energy = 0;
			anim = 17;
			break;
		case 5:
		case 6:
			if (!movingLeft[player] && !movingRight[player])
				anim = 0;
			// Energy Refill
			if (obstacles[obstacle].type == 6) {
				// The actor must be at least 7 pixels inside both ends of the pad. Leaving that
				// zone resets durationCount to -1, so the refill count starts again.
				if (left > obstacleLeft + 7 && left + 5 < obstacleLeft + 58 - 7) {
					if (!movingLeft[player] && !movingRight[player])
						anim = 13;
					// The refill runs on every third tick of durationCount. Below 95 it adds 5, or
					// 3 in mode 2, so energy never passes 100 here: 94 goes to 99, then to 100.
					if (actors[player].durationCount % 3 == 2) {
						if (actors[player].energy < 95) {
							if (Game.mode != 2)
								actors[player].energy += 5;
							else
								actors[player].energy += 3;
						} else
							actors[player].energy = 100;
						if (player == 0)
							playEffect((byte)5);
					}
				} else {
					actors[player].durationCount = -1;
					if (!movingLeft[player] && !movingRight[player])
						anim = 0;
				}
			}
			// Score Pad
			if (obstacles[obstacle].type == 5) {
				// The payout grows by 200 every 5 ticks on the pad. Ticks 0, 2 and 5 pay 200, 200
				// and 400, and tick 10 pays 600. Only actions 0 to 2 and 13 score.
				int multiplier = actors[player].durationCount / 5 + 1;
				if (actors[player].durationCount % 5 == 0 && (actors[player].action <= 2 || actors[player].action == 13))
					addScore(player, 200 * multiplier);
				else if (actors[player].durationCount == 2 && (actors[player].action <= 2 || actors[player].action == 13))
					addScore(player, 200 * multiplier);
				if (!movingLeft[player] && !movingRight[player])
					anim = 13;
				if (left >= obstacleLeft && left + 5 <= obstacleLeft + 58) {
					if (player == 0 && state != 4 && actors[player].action != 5 && actors[player].action != 6)
						playEffect((byte)6);
					break;
				}
				actors[player].durationCount = -1;
			}
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			if (!movingLeft[player] && !movingRight[player] && !collecting[player])
				anim = 0;
			// Pick Up an Item
			if ((obstacles[obstacle].state & 8) == 8 && obstacles[obstacle].state > 0) {
				short width = Keypad.frameWidth[Obstacle.spriteIndex[obstacles[obstacle].type]];
				short height = Keypad.frameHeight[Obstacle.spriteIndex[obstacles[obstacle].type]];
				short itemLeft = (short)(obstacles[obstacle].x - Keypad.frameOffsetX[Obstacle.spriteIndex[obstacles[obstacle].type]]);
				short itemTop = (short)(obstacles[obstacle].y - Keypad.frameOffsetY[Obstacle.spriteIndex[obstacles[obstacle].type]]);
				if (Keypad.rectsOverlap(actors[player].originX, top, 1, 25, itemLeft, itemTop, width, height)) {
					// Types 10 to 14 map to item bits 16, 8, 4, 2 and 1. The same table appears
					// below and, reversed, in updateAi, so all three must agree.
					int itemBit = 16;
					if (obstacles[obstacle].type == 11)
						itemBit = 8;
					else if (obstacles[obstacle].type == 12)
						itemBit = 4;
					else if (obstacles[obstacle].type == 13)
						itemBit = 2;
					else if (obstacles[obstacle].type == 14)
						itemBit = 1;
					actors[player].phase |= itemBit;
					obstacles[obstacle].state &= ~8;
					obstacles[obstacle].state |= 4;
					collecting[player] = true;
					if (player == 0)
						playEffect((byte)6);
					if (Game.mode == 0 || Game.mode == 1) {
						// Count Collected Items of the First Player
						itemCount = 0;
						int mask = actors[0].phase;
						for (int k = 0; k < 5; k++) {
							if (mask % 2 == 1)
								itemCount++;
							mask >>= 1;
						}
						// Sparkles: x, y, size for Each of 15
						celebrating = true;
						// The sparkles array needs at least 45 entries. Each sparkle starts below
						// the visible screen, with a size of 15 plus a multiple of 5.
						for (int k = 0; k < 15; k++) {
							sparkles[k * 3 + 0] = (short)(5 + Game.screenWidth / 15 * k);
							sparkles[k * 3 + 1] = (short)(Game.randomInt(Game.screenHeight - 40) + Game.screenHeight);
							sparkles[k * 3 + 2] = (short)(Game.randomInt(5) * 5 + 15);
						}
						Keypad.playSound(13);
						sparkleFrame = 0;
					}
					Keypad.playSound(actors[player].sounds[13 + actors[player].character * 20]);
					anim = 13;
					actors[player].durationCount = 0;
				}
			}
			// Finish the Pick Up
			if ((obstacles[obstacle].state & 4) == 4 && actors[player].durationCount >= 4) {
				if (actors[player].durationCount == 5) {
					int itemBit = 16;
					if (obstacles[obstacle].type == 11)
						itemBit = 8;
					else if (obstacles[obstacle].type == 12)
						itemBit = 4;
					else if (obstacles[obstacle].type == 13)
						itemBit = 2;
					else if (obstacles[obstacle].type == 14)
						itemBit = 1;
					if ((actors[player].phase & itemBit) == itemBit)
						addScore(player, 20000);
				}
				if (!movingLeft[player] && !movingRight[player])
					anim = 0;
				collecting[player] = false;
			}
			break;
		default:
			break;
		}
		return (byte)anim;
	}

//---------------------------------------------------------------------------------
// Computer Player
//---------------------------------------------------------------------------------
	// Steer a Computer Actor Towards the Next Obstacle
	private void updateAi(byte player) {
		if (actors[player].energy <= 0)
			return;
		int strategy = 4;
		byte targetType = 5;
		int found = 0;
		byte targetIndex = 0;
		// Strategy 4 stays, and so does the score pad target of type 5, in three cases: energy of
		// 30 or less on a type 8 obstacle, energy of 80 or more outside mode 2, or an unknown
		// stage type. Below 80 outside mode 2 the actor seeks the type 6 refill pad.
		if (actors[player].energy > 30 || actors[player].standType != 8) {
			if (Game.mode == 2) {
				switch (Game.stageType) {
				case 0:
					strategy = 5;
					break;
				case 1:
					strategy = 1;
					break;
				case 2:
					strategy = 1;
					break;
				case 3:
					strategy = 2;
					break;
				case 4:
					strategy = 3;
					break;
				default:
					break;
				}
			} else if (actors[player].energy < 80)
				strategy = 3;
		}
		switch (strategy) {
		case 1:
			if (actors[player].standType == 5) {
				targetType = -1;
				break;
			}
			targetType = 5;
			break;
		case 2:
			{
				// Nearest Item Still Missing
				int hasA = (targetItemA & actors[player].phase) == targetItemA ? 1 : 0;
				int hasB = (targetItemB & actors[player].phase) == targetItemB ? 1 : 0;
				int hasC = (targetItemC & actors[player].phase) == targetItemC ? 1 : 0;
				short nearestY = 0;
				byte nearestType = -1;
				for (int k = 0; k < 3; k++) {
					if (k == 0) {
						if (hasA != 0)
							continue;
						targetType = targetItemA;
					} else if (k == 1) {
						if (hasB != 0)
							continue;
						targetType = targetItemB;
					} else if (k == 2) {
						if (hasC != 0)
							continue;
						targetType = targetItemC;
					}
					// Item Bit to Obstacle Type
					switch (targetType) {
					case 1:
						targetType = 14;
						break;
					case 2:
						targetType = 13;
						break;
					case 4:
						targetType = 12;
						break;
					case 8:
						targetType = 11;
						break;
					case 16:
						targetType = 10;
						break;
					default:
						break;
					}
					// The inner loop stops at the first live obstacle of that type, so only the
					// first one in array order is compared for nearness. Ten obstacle slots are
					// assumed here and below.
					for (byte o = 0; o < 10; o++) {
						if (obstacles[o].type == targetType && (obstacles[o].state & 8) == 8 && obstacles[o].state > 0 && obstacles[o].y - scrollY < Game.screenHeight + 20
								&& obstacles[o].y + 12 > actors[player].y) {
							if (nearestType == -1) {
								nearestType = targetType;
								nearestY = obstacles[o].y;
								break;
							}
							if (nearestY > obstacles[o].y) {
								nearestType = targetType;
								nearestY = obstacles[o].y;
							}
							break;
						}
					}
				}
				targetType = nearestType;
				break;
			}
		case 3:
			if (actors[player].standType == 6 && actors[player].energy < 100) {
				targetType = -1;
				break;
			}
			targetType = 6;
			break;
		case 5:
			if (ticks >= 30) {
				targetType = 15;
				break;
			}
			targetType = -1;
			break;
		default:
			break;
		}
		// Fall Back to Any Obstacle When the Target is Not in Sight
		if (targetType != 15) {
			if (targetType != -1 || actors[player].y - scrollY >= 120) {
				int inSight = 0;
				for (byte o = 0; o < 10; o++) {
					if (obstacles[o].type == targetType && obstacles[o].y - scrollY < Game.screenHeight + 20 && obstacles[o].y + 12 > actors[player].y
							&& (obstacles[o].y - scrollY > 100 || o != currentObstacle[player])) {
						inSight = 1;
						break;
					}
				}
				if (inSight == 0)
					targetType = 0;
			} else
				targetType = 0;
		}
		if (targetType == actors[player].standType && actors[player].y - scrollY >= 100 || targetType == -1) {
			targetIndex = currentObstacle[player];
			found = 1;
		} else {
			for (byte o = 0; o < 10; o++) {
				if (obstacles[o].type != -1) {
					if (targetType == 0) {
						if (obstacles[o].y - scrollY <= Game.screenHeight - 20 && obstacles[o].y - scrollY >= 50 && obstacles[o].y >= actors[player].y - 2
								&& Math.abs(obstacles[o].x - obstacles[currentObstacle[player]].x) - 58 < actors[player].animSpeed * (obstacles[o].y - obstacles[currentObstacle[player]].y <= 50 ? 8 : 11)) {
							if (obstacles[o].type != 8 && obstacles[o].type != 7) {
								if (obstacles[o].y - scrollY < Game.screenHeight + 25) {
									if (obstacles[currentObstacle[player]].type != -1 && obstacles[o].y > obstacles[currentObstacle[player]].y) {
										targetIndex = o;
										found = 1;
										break;
									}
									if (obstacles[o].y > actors[player].y) {
										targetIndex = o;
										found = 1;
										break;
									}
								}
							} else if (actors[player].energy >= 50 && obstacles[o].type == 8) {
								targetIndex = o;
								found = 1;
							} else if (obstacles[o].type == 7 && obstacles[o].y - scrollY < 80) {
								targetIndex = o;
								found = 1;
							}
						}
					} else {
						if (targetType == obstacles[o].type && obstacles[o].y - scrollY < Game.screenHeight + 25 && obstacles[o].y - scrollY > 50 && actors[player].y <= obstacles[o].y + 12) {
							targetIndex = o;
							found = 1;
							break;
						}
						if (targetType == 15 && obstacles[o].y - scrollY < Game.screenHeight + 25) {
							if (obstacles[currentObstacle[player]].type != -1 && obstacles[o].y > obstacles[currentObstacle[player]].y) {
								targetIndex = o;
								found = 1;
								break;
							}
							if (obstacles[o].y > actors[player].y) {
								targetIndex = o;
								found = 1;
								break;
							}
						}
					}
				}
			}
		}
		if (found == 0) {
			// Stay on the Current Obstacle
			if (actors[player].x <= obstacles[currentObstacle[player]].x + 3 && actors[player].x >= obstacles[currentObstacle[player]].x - 3) {
				movingLeft[player] = false;
				movingRight[player] = false;
			} else {
				if (actors[player].x < obstacles[currentObstacle[player]].x) {
					movingRight[player] = true;
					movingLeft[player] = false;
				}
				if (actors[player].x > obstacles[currentObstacle[player]].x) {
					movingLeft[player] = true;
					movingRight[player] = false;
				}
			}
			if (targetType == 15) {
				short obstacleLeft = (short)(obstacles[currentObstacle[player]].x - 36);
				short actorLeft = (short)(actors[player].x - 9);
				if (obstacleLeft <= actorLeft + 18 && actorLeft <= obstacleLeft + 72) {
					if (obstacleLeft < actorLeft) {
						movingRight[player] = true;
						movingLeft[player] = false;
						return;
					}
					if (obstacleLeft <= actorLeft && obstacles[currentObstacle[player]].x == 30) {
						movingRight[player] = true;
						movingLeft[player] = false;
						return;
					}
					movingLeft[player] = true;
					movingRight[player] = false;
				}
				return;
			}
		} else if (actors[player].standType != -1 && currentObstacle[player] != targetIndex) {
			// Move Towards the Target Obstacle
			short currentLeft = (short)(obstacles[currentObstacle[player]].x - 29);
			short targetLeft = (short)(obstacles[targetIndex].x - 29);
			if (currentLeft > targetLeft + 58 || targetLeft > currentLeft + 58) {
				if (actors[player].x < obstacles[targetIndex].x) {
					movingRight[player] = true;
					movingLeft[player] = false;
				}
				if (actors[player].x > obstacles[targetIndex].x) {
					movingLeft[player] = true;
					movingRight[player] = false;
				}
				return;
			}
			if (currentLeft < targetLeft) {
				movingRight[player] = true;
				movingLeft[player] = false;
			} else if (currentLeft > targetLeft) {
				movingLeft[player] = true;
				movingRight[player] = false;
			} else if (obstacles[currentObstacle[player]].x == 30) {
				movingRight[player] = true;
				movingLeft[player] = false;
			} else {
				movingLeft[player] = true;
				movingRight[player] = false;
			}
		} else {
			if (actors[player].x > obstacles[targetIndex].x + 3 || actors[player].x < obstacles[targetIndex].x - 3) {
				if (actors[player].x < obstacles[targetIndex].x) {
					movingRight[player] = true;
					movingLeft[player] = false;
				}
				if (actors[player].x > obstacles[targetIndex].x) {
					movingLeft[player] = true;
					movingRight[player] = false;
				}
				// Bit 0x20 on a positive state of the current obstacle keeps the actor walking
				// towards the target.
				int flagged = (obstacles[currentObstacle[player]].state & 0x20) == 32 && obstacles[currentObstacle[player]].state > 0 ? 1 : 0;
				if (actors[player].standType != -1 || flagged != 0)
					return;
				short obstacleLeft = (short)(obstacles[currentObstacle[player]].x - 29);
				short nextLeft = (short)(actors[player].x - 8 + (movingLeft[player] ? -actors[player].animSpeed : movingRight[player] ? (int)actors[player].animSpeed : 0));
				if ((obstacleLeft > nextLeft + 16 || nextLeft > obstacleLeft + 58 || obstacles[currentObstacle[player]].y + 12 <= actors[player].y) && obstacles[targetIndex].y >= actors[player].y)
					return;
			}
			movingLeft[player] = false;
			movingRight[player] = false;
		}
	}

//---------------------------------------------------------------------------------
// Stage End
//---------------------------------------------------------------------------------
	// End the Stage When its Goal is Reached or an Actor Falls off the Screen
	private void checkStageEnd() {
		// Nothing stops the loop after setState, so a later actor can set the state again in the
		// same call.
		for (int i = 0; i < actorCount; i++) {
			switch (Game.stageType) {
			case 0:
				// This stage reads both actors, so it expects at least two. An actor not on type
				// 15 when ticks reach 200 gets a time bonus equal to the distance of ticks from
				// 100, which is 100 at tick 200.
				if (actors[0].standType == 15 && actors[1].standType == 15 || ticks >= 200) {
					if (actors[0].standType != 15)
						actors[0].timeBonus = Math.abs(ticks - 100);
					if (actors[1].standType != 15)
						actors[1].timeBonus = Math.abs(ticks - 100);
					endReason = 0;
					setState((byte)4);
				}
				break;
			case 1:
				if (scrollY >= stageLength) {
					endReason = 0;
					setState((byte)4);
				}
				break;
			case 3:
				if (!matchesMask((byte)i) && scrollY < stageLength)
					break;
				endReason = 0;
				setState((byte)4);
				break;
			case 4:
				if (actors[i].energy < 100 && scrollY < stageLength)
					break;
				endReason = 0;
				setState((byte)4);
				break;
			default:
				break;
			}
			// An actor whose top has passed the bottom of the view loses all its energy. In stage
			// types 0, 1 and 3, if the first actor falls while the second still has energy, the
			// state goes to 14 in play mode 1 and to 4 otherwise. A fall by the second actor ends
			// the stage only when the first is out of energy.
			if (actors[i].y - actors[i].height > scrollY + Game.screenHeight) {
				actors[i].energy = 0;
				switch (Game.stageType) {
				case 0:
				case 1:
				case 3:
					if (i == 0 && actors[1].energy > 0) {
						if (Game.playMode == 1) {
							setState((byte)14);
							continue;
						}
						setState((byte)4);
						continue;
					}
					if (actors[0].energy <= 0)
						break;
					continue;
				case 4:
					// In stage type 4 with play mode 1, a fall leads to state 14 while the second
					// actor still has energy, and to state 4 once it has none.
					if (Game.playMode == 1) {
						if (actors[1].energy <= 0)
							break;
						setState((byte)14);
						continue;
					}
					setState((byte)4);
					continue;
				default:
					break;
				}
				setState((byte)4);
			}
		}
	}
}
