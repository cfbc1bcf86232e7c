public final class GameScreen2
		implements Scene {

	// =====================================================================
	// Instance fields
	// =====================================================================
	public GameScreen game;
	public long startTime = 0L;
	public byte mode = -1;
	public String title;
	public String[] lines;
	public String[] options;
	public byte[] tileData;
	public byte cursor;
	public byte phase2;
	public boolean dirty2;
	public boolean actionPending;
	public boolean active2;
	public boolean active3;
	public byte level;
	public int score;
	public int bonus;
	public int ticks;
	public byte attackMaskA;
	public byte attackMaskB;
	public byte attackMaskC;
	public int counter;
	public int frame;
	public byte[] buffer;
	public int scrollY;
	public Actor[] actors;
	public boolean[] movingLeft;
	public boolean[] movingRight;
	public byte actorCount;
	public Obstacle[] obstacles;
	public byte[] payload;
	public boolean autoPlay = false;
	boolean exitRequested;
	boolean dirty;
	byte direction = 1;
	public int cellStart;
	public byte bonusKind = 0;

	// =====================================================================
	// State variables
	// =====================================================================
	public byte localState = -1;
	public String[] messageLines = null;
	public byte result = 0;
	public byte opponentHint = 0;

	// =====================================================================
	// Static fields
	// =====================================================================
	public static String[] modeNames;

	// =====================================================================
	// Utility methods
	// =====================================================================
	private static byte mapDirection(int keyCode) {
		byte dir;
		switch (keyCode) {
			case 2:
				dir = 3;
				break;
			case 4:
				dir = 2;
				break;
			case 8:
				dir = 1;
				break;
			case 16:
				dir = 0;
				break;
			default:
				dir = 4;
				break;
		}
		return dir;
	}

	private void drawBonusTitle(Graphics2 g) {
		drawScene(g);
		if (GameScreen.mode != 0) {
			GameScreen.mediumFont.drawStringAligned(g, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - 14, title, (byte) 1);
		} else {
			g.drawSprite(6, GameScreen.screenWidth - Keypad.spriteWidths[6] >> 1, (GameScreen.screenHeight >> 1) - Keypad.spriteHeights[6] - 2);
		}
		if (bonus > 0) {
			GameScreen.mediumFont.drawStringAligned(g, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, new StringBuffer().append("+").append(bonus).toString(), (byte) 1);
		}
	}

	private void drawHeader(Graphics2 g) {
		drawScene(g);
		Keypad.drawIcon(g, 4, GameScreen.screenWidth >> 1, GameScreen.screenHeight - Keypad.iconHeights[4] >> 1, 0);
	}

	private void drawResultItems(Graphics2 g) {
		GameScreen.drawTitle(g, "RESULT");
		GameScreen.drawSoftKeys(g, "NEXT", null);
		g.drawSprite(19, 45, 75);
		if (actors[0].kind == 1) {
			g.drawSprite(20, 102, 90);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.screenWidth >> 1, 130, title, (byte) 1);
		score = 2;
		for (int idx = cursor; idx < cursor + score + 1 && idx < lines.length; idx++) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.screenWidth >> 1, 169 + Keypad.spriteHeights[77] + 2 + (idx - cursor) * (GameScreen.largeFont.getGlyphHeight() + 2) - level, lines[idx], (byte) 1);
		}
		if ((actors[0].phase & 16) == 16) {
			g.drawSprite(77, 50, 159);
		} else {
			g.drawSprite(35, 50, 159);
		}
		if ((actors[0].phase & 8) == 8) {
			g.drawSprite(84, 81, 155);
		} else {
			g.drawSprite(36, 81, 155);
		}
		if ((actors[0].phase & 4) == 4) {
			g.drawSprite(93, 106, 151);
		} else {
			g.drawSprite(37, 106, 151);
		}
		if ((actors[0].phase & 2) == 2) {
			g.drawSprite(101, 132, 148);
		} else {
			g.drawSprite(38, 132, 148);
		}
		if ((actors[0].phase & 1) == 1) {
			g.drawSprite(105, 154, 149);
		} else {
			g.drawSprite(39, 154, 149);
		}
		if (lines.length > score) {
			if (cursor != 0 || level > 0) {
				Keypad.drawIcon(g, 7, (GameScreen.screenWidth >> 1) - Keypad.iconWidths[7] / 2, 67 + Keypad.iconOffsets[14] - Keypad.iconHeights[7] - 60, 0);
			}
			if (cursor < lines.length - score) {
				Keypad.drawIcon(g, 8, (GameScreen.screenWidth >> 1) - Keypad.iconWidths[8] / 2, 67 + Keypad.iconOffsets[14] - Keypad.iconHeights[8], 0);
			}
		}
		g.flush();
		GameScreen.drawPopup(g, modeNames);
	}

	private void drawSurvivalResult(Graphics2 g) {
		if (frame < 20) {
			drawScene(g);
			g.flush();
			Keypad.drawIcon(g, 14, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0);
			return;
		}
		GameScreen.drawTitle(g, "RESULT");
		GameScreen.drawSoftKeys(g, "NEXT", null);
		g.drawSprite(19, 45, 75);
		if (actors[0].kind == 1) {
			g.drawSprite(20, 102, 90);
		}
		int yOffset = 136;
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.screenWidth >> 1, 136, title, (byte) 1);
		yOffset += 19;
		int n = lines.length;
		for (int i = 0; i < n; i++) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.screenWidth >> 1, yOffset, lines[i], (byte) 1);
			yOffset += 14;
		}
		yOffset += 5;
		GameScreen.largeFont.drawStringAligned(g, GameScreen.screenWidth >> 1, yOffset, "SURVIVAL MODE", (byte) 1);
		yOffset += 17;
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.screenWidth >> 1, yOffset, new StringBuffer().append("").append(actors[0].score).toString(), (byte) 1);
	}

	private void drawResultSimple(Graphics2 g) {
		GameScreen.drawTitle(g, "RESULT");
		if (GameScreen.prevScene != 1 || bonusKind != 2) {
			GameScreen.drawSoftKeys(g, "NEXT", null);
		}
		g.flush();
		if (actors[0].kind == 0) {
			g.drawSprite(24, 45, 75);
		} else {
			g.drawSprite(23, 45, 75);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.screenWidth >> 1, 131, title, (byte) 1);
		int i = 0;
		int line = 159;
		int n = lines.length;
		for (; i < n; ) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.screenWidth >> 1, line, lines[i], (byte) 1);
			i++;
			line += 14;
		}
	}

	private void drawResultWithScroll(Graphics2 g) {
		if (frame < 20) {
			drawScene(g);
			Keypad.drawIcon(g, 14, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0);
			return;
		}
		GameScreen.drawTitle(g, "RESULT");
		GameScreen.drawSoftKeys(g, "NEXT", null);
		g.drawSprite(21, 45, 75);
		if (actors[0].kind == 0) {
			g.drawSprite(22, 83, 85);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.screenWidth >> 1, 125, title, (byte) 1);
		score = 2;
		for (int idx = cursor; idx < cursor + score + 1 && idx < lines.length; idx++) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.screenWidth >> 1, 172 + Keypad.spriteHeights[77] + 2 + (idx - cursor) * 14 - level, lines[idx], (byte) 1);
		}
		if ((actors[0].phase & 16) == 16) {
			g.drawSprite(77, 50, 159);
		} else {
			g.drawSprite(35, 50, 159);
		}
		if ((actors[0].phase & 8) == 8) {
			g.drawSprite(84, 81, 155);
		} else {
			g.drawSprite(36, 81, 155);
		}
		if ((actors[0].phase & 4) == 4) {
			g.drawSprite(93, 106, 151);
		} else {
			g.drawSprite(37, 106, 151);
		}
		if ((actors[0].phase & 2) == 2) {
			g.drawSprite(101, 132, 148);
		} else {
			g.drawSprite(38, 132, 148);
		}
		if ((actors[0].phase & 1) == 1) {
			g.drawSprite(105, 154, 149);
		} else {
			g.drawSprite(39, 154, 149);
		}
		if (lines.length > score) {
			if (cursor != 0 || level > 0) {
				Keypad.drawIcon(g, 7, (GameScreen.screenWidth >> 1) - Keypad.iconWidths[7] / 2, 67 + Keypad.iconOffsets[14] - Keypad.iconHeights[7] - 60, 0);
			}
			if (cursor < lines.length - score) {
				Keypad.drawIcon(g, 8, (GameScreen.screenWidth >> 1) - Keypad.iconWidths[8] / 2, 67 + Keypad.iconOffsets[14] - Keypad.iconHeights[8], 0);
			}
		}
		g.flush();
		GameScreen.drawPopup(g, modeNames);
	}

	private void drawSurvivalSimple(Graphics2 g) {
		if (frame < 20) {
			drawScene(g);
			g.flush();
			Keypad.drawIcon(g, 14, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0);
			return;
		}
		GameScreen.drawTitle(g, "RESULT");
		GameScreen.drawSoftKeys(g, "NEXT", null);
		g.drawSprite(21, 45, 75);
		if (actors[0].kind == 0) {
			g.drawSprite(22, 83, 85);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.screenWidth >> 1, 136, title, (byte) 1);
		GameScreen.largeFont.drawStringAligned(g, GameScreen.screenWidth >> 1, 162, "SURVIVAL MODE", (byte) 1);
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.screenWidth >> 1, 174, new StringBuffer().append("").append(actors[0].score).toString(), (byte) 1);
	}

	private void drawResultSimpleAlt(Graphics2 g) {
		GameScreen.drawTitle(g, "RESULT");
		if (GameScreen.prevScene != 1 || bonusKind != 2) {
			GameScreen.drawSoftKeys(g, "NEXT", null);
		}
		g.flush();
		g.drawSprite(21, 45, 75);
		if (actors[0].kind == 0) {
			g.drawSprite(22, 83, 85);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.screenWidth >> 1, 131, title, (byte) 1);
		int i = 0;
		int line = 159;
		int n = lines.length;
		for (; i < n; ) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.screenWidth >> 1, line, lines[i], (byte) 1);
			i++;
			line += 14;
		}
	}

	// =====================================================================
	// Input handling - Keys pressed
	// =====================================================================
	public final void onKeyPressed(int keyCode) {
		cellStart = keyCode;

		if (localState == 2 && mode != 10) {
			GameScreen.sceneState = 0;
			returnToMenu();
			return;
		}

		switch (mode) {
			case -3:
			case 14:
				break;

			case -2:
				returnToMenu();
				break;

			case 0:
				handleOptionKey(keyCode);
				break;

			case 2:
				break;

			case 8:
				handleMode8Key(keyCode);
				break;

			default:
				switch (keyCode) {
					case -7:
						SoundManager.stopAll();
						GameScreen.sceneState = 5;
						game.setScene((byte) 6);
						break;
					case -6:
						GameScreen.sceneState = 3;
						returnToMenu();
						break;
				}
				break;

			case 3:
			case 4:
			case 5:
			case 15:
				handleGameKey(keyCode);
				break;

			case 6:
			case 7:
			case 17:
				handleNavKey(keyCode);
				break;

			case 10:
				handleMenuKey(keyCode);
				break;

			case 11:
				handleListKey(keyCode);
				break;

			case 12:
				handleSelectKey(keyCode);
				break;
		}
	}

	// Menu/navigation key handling

	private void handleMenuKey(int keyCode) {
		switch (keyCode) {
			case -7:
				GameScreen.sceneState = 7;
				game.setScene((byte) 14);
				break;

			case -6:
			case -5:
			case 53:
				actionPending = true;
				break;

			case -2:
			case 56:
				if (cursor != 2 && !exitRequested) {
					messageLines = null;
					cursor = 2;
					dirty2 = true;
				}
				break;

			case -1:
			case 50:
				if (cursor != 1 && !exitRequested) {
					messageLines = null;
					cursor = 1;
					dirty2 = true;
				}
				break;
		}
	}

	private void handleListKey(int keyCode) {
		if (GameScreen.prevScene == 0 || bonusKind == 1) {
			switch (keyCode) {
				case -4:
				case 54:
					if (cursor < tileData.length - 1) {
						cursor = (byte) (cursor + 1);
						dirty2 = true;
					}
					break;

				case -3:
				case 52:
					if (cursor > 0) {
						cursor = (byte) (cursor - 1);
						dirty2 = true;
					}
					break;

				case -2:
				case 56:
					active3 = true;
					break;

				case -1:
				case 50:
					active2 = true;
					break;

				case -6:
				case -5:
				case 53:
					actionPending = true;
					break;

				case -7:
					GameScreen.sceneState = 7;
					game.setScene((byte) 14);
					if (bonusKind == 1) {
						setLocalState((byte) 2);
					}
					break;
			}
		} else {
			switch (keyCode) {
				case -2:
				case 56:
					active3 = true;
					break;

				case -1:
				case 50:
					active2 = true;
					break;

				case -7:
					GameScreen.sceneState = 7;
					game.setScene((byte) 14);
					if (bonusKind == 2) {
						setLocalState((byte) 2);
					}
					break;
			}
		}
	}

	private void handleSelectKey(int keyCode) {
		switch (keyCode) {
			case -6:
			case -5:
			case 53:
				actionPending = true;
				break;
		}
	}

	private void handleNavKey(int keyCode) {
		if (modeNames != null) {
			if (keyCode == 53 || keyCode == -5 || keyCode == -6 || keyCode == -7) {
				setStatusText((String) null);
			}
			return;
		}
		switch (keyCode) {
			case -2:
			case 56:
				active3 = true;
				break;

			case -1:
			case 50:
				active2 = true;
				break;

			case -6:
			case -5:
			case 53:
				actionPending = true;
				break;
		}
	}

	private void handleOptionKey(int keyCode) {
		if (GameScreen.mode == 2 && GameScreen.prevScene == 1 && bonusKind != 1) {
			switch (keyCode) {
				case -7:
					GameScreen.mode = 2;
					GameScreen.sceneState = 7;
					game.setScene((byte) 14);
					if (bonusKind == 2) {
						setLocalState((byte) 2);
					}
					break;
			}
		} else {
			switch (keyCode) {
				case -7:
					GameScreen.sceneState = 0;
					if (GameScreen.mode == 2) {
						GameScreen.mode = 2;
						GameScreen.sceneState = 7;
						game.setScene((byte) 14);
					} else {
						GameScreen.sceneState = 2;
						game.setScene((byte) 13);
					}
					if (bonusKind == 1) {
						setLocalState((byte) 2);
					}
					break;

				case -4:
				case 54:
					if (cursor != 1) {
						cursor = 1;
						GameScreen.pad = 1;
						dirty2 = true;
					}
					break;

				case -3:
				case 52:
					if (cursor != 0) {
						cursor = 0;
						GameScreen.pad = 0;
						dirty2 = true;
					}
					break;

				case -6:
				case -5:
				case 53:
					actionPending = true;
					break;
			}
		}
	}

	private void handleGameKey(int keyCode) {
		if (GameScreen.mode == 2 && bonusKind != 0 && localState == 2) {
			GameScreen.sceneState = 0;
			returnToMenu();
			return;
		}

		if (GameScreen.mode == 2 && bonusKind == 2) {
			switch (keyCode) {
				case -4:
				case 54:
					sendPacket(new byte[]{});
					break;

				case -3:
				case 52:
					sendPacket(new byte[]{});
					break;

				case -7:
					sendPacket(new byte[]{18});
					resetState();
					SoundManager.stopAll();
					GameScreen.sceneState = 5;
					game.setScene((byte) 6);
					break;

				case -6:
					sendPacket(new byte[]{18});
					resetState();
					GameScreen.sceneState = 3;
					returnToMenu();
					break;
			}
			return;
		}

		switch (keyCode) {
			case -4:
			case 54:
				if (movingLeft[0]) {
					break;
				}
				if (GameScreen.mode == 2 && GameScreen.stageType == 2) {
					if (!movingRight[0]) {
						movingLeft[0] = true;
					}
				} else {
					movingRight[0] = true;
				}
				break;

			case -3:
			case 52:
				if (movingRight[0]) {
					break;
				}
				if (GameScreen.mode == 2 && GameScreen.stageType == 2) {
					movingRight[0] = true;
				} else {
					movingLeft[0] = true;
				}
				break;

			case 35:
				autoPlay = !autoPlay;
				direction = -1;
				break;

			case 42:
				break;

			case -7:
				if (GameScreen.mode == 2 && bonusKind == 1) {
					sendPacket(new byte[]{17});
				}
				resetState();
				SoundManager.stopAll();
				GameScreen.sceneState = 5;
				game.setScene((byte) 6);
				break;

			case -6:
				if (GameScreen.mode == 2 && bonusKind == 1) {
					sendPacket(new byte[]{17});
				}
				resetState();
				GameScreen.sceneState = 3;
				returnToMenu();
				break;
		}
	}

	public final void onKeyReleased(int keyCode) {
		cellStart = -9999;
		if (GameScreen.mode == 2 && bonusKind == 2) {
			if (mode != 3) {
				return;
			}
			switch (keyCode) {
				case -4:
				case 54:
					sendPacket(new byte[]{});
					break;

				case -3:
				case 52:
					sendPacket(new byte[]{});
					break;
			}
			return;
		}

		if (mode == 3 || mode == 4 || mode == 5 || mode == 15) {
			switch (keyCode) {
				case -4:
				case 54:
					if (GameScreen.mode == 2 && GameScreen.stageType == 2) {
						movingLeft[0] = false;
					} else {
						movingRight[0] = false;
					}
					break;

				case -3:
				case 52:
					if (GameScreen.mode == 2 && GameScreen.stageType == 2) {
						movingRight[0] = false;
					} else {
						movingLeft[0] = false;
					}
					break;
			}
		}
	}

	private void resetState() {
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				movingLeft[i] = false;
				movingRight[i] = false;
			}
		}
		dirty2 = false;
		actionPending = false;
		dirty = false;
	}

	// =====================================================================
	// Network events
	// =====================================================================
	public final synchronized void onMessage(int event, byte[] data) {
		switch (event) {
			case 0:
				setLocalState((byte) 4);
				break;
			case 1:
				setLocalState((byte) 6);
				exitRequested = false;
				break;
			case 2:
				setLocalState((byte) 2);
				exitRequested = false;
				break;
			case 3:
				setLocalState((byte) 1);
				break;
			case 4:
				if (bonusKind == 1) {
					handleEventPacket(data);
				} else if (bonusKind == 2) {
					handleServerPacket(data);
				}
				break;
			case 5:
				setLocalState((byte) 5);
				exitRequested = false;
				break;
		}
	}

	private synchronized void handleServerPacket(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		switch (data[0]) {
			case 1:
				if (data.length < 2) {
					break;
				}
				switch (data[1]) {
					case 0:
						if (mode == 11) {
							setMode((byte) 0);
							sendPacket(new byte[]{2, mode});
						}
						break;
					case 2:
						if (mode == 13) {
							setMode((byte) 2);
							sendPacket(new byte[]{2, mode});
						}
						break;
					case 4:
						if (mode == 3) {
							setMode((byte) 4);
							sendPacket(new byte[]{2, mode});
						} else if (mode == 14) {
							setMode((byte) 4);
							sendPacket(new byte[]{2, mode});
						}
						break;
					case 11:
						if (mode == 10) {
							setMode((byte) 11);
							sendPacket(new byte[]{2, mode});
						} else {
							setMode((byte) 11);
							sendPacket(new byte[]{2, mode});
						}
						break;
					case 13:
						if (mode == 0) {
							setMode((byte) 13);
							sendPacket(new byte[]{2, mode});
						}
						break;
				}
				break;
			case 3:
				if (data.length < 2) {
					break;
				}
				cursor = data[1];
				dirty2 = true;
				phase2 = 0;
				sendPacket(new byte[]{});
				break;
			case 4:
				actionPending = true;
				break;
			case 6:
				if (data.length < 2) {
					break;
				}
				cursor = (byte) ((data[1] + 1) % 2);
				dirty2 = true;
				sendPacket(new byte[]{});
				break;
			case 7:
				actionPending = true;
				sendPacket(new byte[]{8, cursor});
				break;
			case 9: {
				for (int i = 1; i < data.length && i - 1 < payload.length; i++) {
					payload[i - 1] = data[i];
				}
				sendPacket(new byte[]{});
				break;
			}
			case 13: {
				if (data.length < 4) {
					break;
				}
				attackMaskA = data[1];
				attackMaskB = data[2];
				attackMaskC = data[3];
				sendPacket(new byte[]{11, 13});
				break;
			}
			case 14: {
				sendPacket(new byte[]{11, 14});
				break;
			}
			case 19:
				setLocalState((byte) 12);
				break;
			case 17:
				setLocalState((byte) 10);
				break;
			case 21: {
				if (data.length < 16 || data.length < 2 + 5 * actorCount || actorCount > actors.length) {
					break;
				}
				result = data[1];
				int j = actorCount - 1;
				for (int i = 0; i < actorCount; i++) {
					actors[j].score = ByteUtil.toInt(data[2 + 5 * i], data[3 + 5 * i], data[4 + 5 * i], data[5 + 5 * i]);
					actors[j].energy = data[6 + 5 * i];
					j--;
				}
				ticks = ByteUtil.toInt(data[12], data[13], data[14], data[15]);
				sendPacket(new byte[]{11, 21});
				break;
			}
			case 12: {
				if (data.length < 3 + 14 * actorCount || actorCount > actors.length || actorCount > buffer.length) {
					break;
				}
				scrollY = bytesToShort(data[1], data[2]);
				int j = actorCount - 1;
				for (int i = 0; i < actorCount; i++) {
					actors[j].startX = bytesToShort(data[3 + 14 * i], data[4 + 14 * i]);
					actors[j].startY = bytesToShort(data[5 + 14 * i], data[6 + 14 * i]);
					actors[j].action = data[7 + 14 * i];
					actors[j].moveFlag = data[8 + 14 * i];
					actors[j].lastAction = data[9 + 14 * i];
					buffer[j] = data[10 + 14 * i];
					actors[j].phase = data[11 + 14 * i];
					actors[j].energy = data[12 + 14 * i];
					actors[j].score = ByteUtil.toInt(data[13 + 14 * i], data[14 + 14 * i], data[15 + 14 * i], data[16 + 14 * i]);
					j--;
				}
				int idx = 31;
				int k = 0;
				while (idx < data.length && k < obstacles.length) {
					obstacles[k].state = data[idx];
					idx++;
					k++;
				}
				sendPacket(new byte[]{11, 12});
				break;
			}
		}
	}

	private void handleEventPacket(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		switch (data[0]) {
			case 2:
				if (data.length < 2) {
					break;
				}
				switch (data[1]) {
					case 4:
						dirty = true;
						break;
					case 13:
						dirty = true;
						break;
					case 3:
						dirty = true;
						break;
				}
				break;
			case 5:
				dirty = true;
				break;
			case 8:
				dirty = true;
				break;
			case 11:
				if (data.length < 2) {
					break;
				}
				switch (data[1]) {
					case 3:
						break;
					case 9:
						opponentHint = data[1];
						dirty = true;
						break;
					case 10:
						opponentHint = data[1];
						dirty = true;
						break;
					case 12:
						opponentHint = data[1];
						dirty = true;
						break;
					case 14:
						opponentHint = data[1];
						dirty = true;
						break;
					case 13:
						opponentHint = data[1];
						dirty = true;
						break;
					case 6:
						break;
				}
				break;
			case 15:
				if (data.length < 2) {
					break;
				}
				switch (mode) {
					case 3:
					case 14:
						switch (data[1]) {
							case 1:
								movingLeft[1] = true;
								break;
							case 2:
								movingRight[1] = true;
								break;
						}
						break;
				}
				break;
			case 16:
				if (data.length < 2) {
					break;
				}
				switch (mode) {
					case 3:
					case 14:
						switch (data[1]) {
							case 1:
								movingLeft[1] = false;
								break;
							case 2:
								movingRight[1] = false;
								break;
						}
						break;
				}
				break;
			case 18:
				setLocalState((byte) 11);
				break;
			case 20:
				setLocalState((byte) 13);
				break;
		}
	}

	// =====================================================================
	// Network helpers
	// =====================================================================

	// Busy-waits until at least 25 ms have passed since the previous send.
	private void throttleSend() {
		if (startTime == 0L) {
			startTime = System.currentTimeMillis();
		}
		while (System.currentTimeMillis() - startTime < 25L) {
		}
		startTime = System.currentTimeMillis();
	}

	private void sendPacket(byte[] payload) {
		throttleSend();
		BtManager.getInstance().broadcast((byte) 4, payload);
	}

	private static byte[] shortToBytes(short v) {
		byte[] buf = new byte[2];
		buf[0] = (byte) (v >> 8 & 255);
		buf[1] = (byte) (v & 255);
		return buf;
	}

	private static short bytesToShort(byte hi, byte lo) {
		return (short) ((hi & 255) << 8 | lo & 255);
	}

}
