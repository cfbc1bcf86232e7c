public final class GameScreen2 implements Scene {
	public GameScreen game;
	public long startTime = 0L;
	/**
	 * Starts at -1, which draw() has no case for, so only the black clear and any prompt text are
	 * drawn until a mode is set.
	 */
	public byte mode = -1;
	public String title;
	public String[] lines;
	public String[] options;
	public byte[] tileData;
	/**
	 * The meaning of cursor varies by screen: pattern row, menu item (1-based in renderModeMenu)
	 * or player slot (0 or 1).
	 */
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
	/**
	 * Ten triples of distinct bits taken from 0x10, 0x8, 0x4, 0x2 and 0x1, each listed highest bit
	 * first.
	 */
	public static final byte[] codeTable = {
		(byte)0x10, (byte)0x08, (byte)0x04, (byte)0x10, (byte)0x08, (byte)0x02, (byte)0x10, (byte)0x08, (byte)0x01,
		(byte)0x10, (byte)0x04, (byte)0x02, (byte)0x10, (byte)0x04, (byte)0x01, (byte)0x10, (byte)0x02, (byte)0x01,
		(byte)0x08, (byte)0x04, (byte)0x02, (byte)0x08, (byte)0x04, (byte)0x01, (byte)0x08, (byte)0x02, (byte)0x01,
		(byte)0x04, (byte)0x02, (byte)0x01,
	};
	public int frame;
	public byte[] buffer;
	/**
	 * Entries are indices into Sprites.groupHeight. The tile search in drawTrack finds a tile only
	 * for offsets within the sum of their heights; beyond that, idx and start stay 0.
	 */
	public final byte[] pattern = {2, 3, 2, 3};
	public int scrollY;
	public byte speed;
	public byte subPhase;
	public short depth;
	public boolean blackout;
	/**
	 * Permuted in place by spawnFalling and never reset; it is static, so all instances share one
	 * order.
	 */
	public static byte[] sequence = { 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14};
	/**
	 * Pairs of x then y per hazard slot; x == 0 means the slot is free.
	 */
	public short[] slots;
	public boolean ready;
	public byte selected;
	public Actor[] actors;
	public boolean[] movingLeft;
	public boolean[] movingRight;
	public boolean[] collected;
	public byte actorCount;
	public static final short START_X[] = { 88, 88, 88, 88, 88};
	public static final short START_Y[] = { 295, 295, 295, 295, 295};
	/*
	 * Per-actor flicker counter: an actor is drawn while its value is even
	 */
	public static int[] cooldowns;
	public Obstacle[] obstacles;
	public byte[] randomEnemies;
	public short cellIndex;
	public short cursorY;
	public int limit;
	public boolean bonusActive;
	public byte waitCount = 0;
	/**
	 * Star data uses three shorts per star with y at offset 1; 15 stars need at least 45 entries.
	 */
	public short[] history;
	public BitmapFont banner;
	public boolean autoPlay = false;
	public int introSpeed1 = 5;
	public int introY1;
	public int introX1;
	public int introTarget1;
	public int introSpeed2 = 5;
	public int introY2;
	public int introX2;
	public int introTarget2;
	public boolean introDone;
	public int bossIndex;
	public int countValue;
	public byte countdown = -1;
	boolean waiting;
	boolean dirty;
	public final static int MARGIN = GameScreen.SCREEN_WIDTH - 10;
	public final static int BORDER = GameScreen.SCREEN_WIDTH-26;
	public final static int CENTER_Y = GameScreen.SCREEN_HEIGHT - 66;
	/**
	 * Reduces to a constant: SCREEN_WIDTH - (SCREEN_WIDTH - 26) + 5 = 31, whatever the width.
	 */
	public final static int RIGHT_EDGE = GameScreen.SCREEN_WIDTH - BORDER + 5;
	/**
	 * Also constant: SCREEN_HEIGHT - (SCREEN_HEIGHT - 66) - 15 + 25 = 76.
	 */
	public final static int BOTTOM_EDGE = GameScreen.SCREEN_HEIGHT - CENTER_Y - 15 + 25;
	byte direction = 1;
	public final static int ROW_COUNT = Obstacle.xOffsets.length / 10;
	public int shakeX = 0;
	/**
	 * Computed once when the class initializes, from whatever GameScreen.SCREEN_HEIGHT holds at
	 * that moment.
	 */
	public final static int THIRD_HEIGHT = GameScreen.SCREEN_HEIGHT / 3;
	public int cellStart;
	/**
	 * Connection role set by startConnection: 0 none, 1 server, 2 client.
	 */
	public byte bonusKind = 0;
	public byte pendingAction = -1;
	/**
	 * prompt message
	 */
	public String[] messageLines = null;
	public boolean menuOpen;
	/**
	 * Set by updateResult: 1 lose, 2 win, 3 draw, 0 before any outcome.
	 */
	public byte result = 0;
	public byte opponentHint = 0;
	public int bannerX = 0;
	public int bannerY = 0;
	public int boxWidth = 42;
	public int boxHeight = 59;
	public String statusText;
	public static String[] textTable;
	public int charIndex;

	public GameScreen2 (GameScreen owner ) {
		game = owner;
		initObjects();
	}

	private void initObjects() {
		actors = new Actor[2];
		actors[0] = new Actor((byte) 0, 0, 0);
		actors[1] = new Actor((byte) 1, 0, 0);
		cooldowns = new int[2];
		movingLeft = new boolean[2];
		movingRight = new boolean[2];
		collected = new boolean[2];
		buffer = new byte[2];
		buffer[0] = 9;
		buffer[1] = 9;
		obstacles = new Obstacle[10];
		for ( int i = 0; i < 10; i++ ) {
			// A type of -1 marks a slot as free for findFreeCell.
			obstacles[i] = new Obstacle((byte) -1, (short) 0, (short) 0, (byte) 0);
		}
		slots = new short[16];
		depth = -18;
		history = new short[45];
	}

	// Switches the screen to the given phase and prepares its state.
	final private void setPhase(byte mode) {
		// Requesting the current phase again does nothing, except phase 0, which always rebuilds
		// the menu.
		if ( mode == this.mode && mode != 0 )
			return;
		// While game_sceneState is 0, every phase except -2 sends the player back to the menu instead.
		if ( game.game_sceneState == 0 && mode != -2 ) {
			returnToMenu();
			return;
		}
		frame = 0;
		switch ( mode ) {
		case -3: // credits
			lines = game.largeFont.wrapText ("Developer & Publisher:\nExamplesoft\n\nGame Development:\nAlex Porter\nSam Reed\nLee Morgan\nMax\nJordan Hale\nRobin Lake\n\nGraphic Design:\nCasey Bloom\nKit\nDrew Stone\n\nMusic:\nTaylor Brook\n\nScript:\nJamie North\n\n\n\n\n\n\n\n\nThank you for playing!\nExamplesoft(c) 2007".toCharArray(), GameScreen.SCREEN_WIDTH - 30);
			cursor = 0;
			charIndex = 0;
			setAction((byte)4);
			if ( !SoundManager.isFlashEnabled() )
				SoundManager.setFlashEnabled(true);
			// The image set at slot 212 is loaded only once and reused on later visits to the
			// credits.
			if ( game.getViewport().images[212] == null )
				game.getViewport().recolorImage(10, 212, new int[] { 13672800, 11567943, 5388306 }, new int[] { 1, 1, 16777214 });
			banner = new BitmapFont ((short)212, game.largeAdvances, (byte)12, game.largeChars);
			actorCount = 2;
			for ( int i = 0; i < actorCount; i++ ) {
				actors[i].setKind((byte)i);
				actors[i].startX = -20;
				actors[i].startY = 190;
			}
			for ( int i = 0; i < obstacles.length; i++ )
				obstacles[i].type = -1;
			scrollY = 0;
			break;
		case -2: // going out game
			if ( !SoundManager.isFlashEnabled() )
				SoundManager.setFlashEnabled(true);
			SoundManager.stopAll();
			resetState();
			actorCount = 1;
			actors[0].setKind((byte)game.randomInt(2));
			byte difficulty = (byte)game.randomInt(5);
			// Each difficulty starts a 1800-unit band at difficulty * 1800 and ends it 1800 later.
			// For example, difficulty 2 gives scrollY 3600 and limit 5400.
			switch ( difficulty ) {
			case 0:
				scrollY = 0;
				limit = 1800;
				break;
			case 1:
				scrollY = 1800;
				limit = 3600;
				break;
			case 2:
				scrollY = 3600;
				limit = 5400;
				break;
			case 3:
				scrollY = 5400;
				limit = 7200;
				break;
			case 4:
				scrollY = 7200;
				limit = 9000;
				break;
			}
			// Difficulties 0 and 1 scroll at speed 2, and 2 to 4 at speed 3.
			speed = (difficulty < 2) ? (byte)2 : (byte)3;
			cellIndex = 0;
			// The first row starts 245 below the scroll position. Difficulty 1 gives cursorY 2045.
			cursorY = (short)(scrollY + 130 + 115);
			randomEnemies = new byte[15];
			for ( int i = 0; i < randomEnemies.length; i++ ) {
				randomEnemies[i] = (byte)game.randomInt(21);
				if ( randomEnemies[i] == 5 )
					randomEnemies[i] = 0;
			}
			fillRowsAhead();
			actors[0].startX = START_X[difficulty];
			actors[0].startY = (short)(START_Y[difficulty] + scrollY);
			actionPending = true;
			break;
		case 0: // main menu
			resetState();
			cursor = 0;
			switch (game.gameState) {
			case 0:
				title = "STORY MODE";
				break;
			case 1:
				title = "SURVIVAL MODE";
				break;
			case 2:
				title = "TASK MODE";
				if ( bonusKind == 2 )
					cursor = 1;
				break;
			default:
				game.gameState = 0;
				title = "STORY MODE";
				break;
			}
			messageLines = null;
			break;
		case 1: // Main-GAME
			actorCount = 1;
			if ( game.gameState == 1 && game.playerCursor != -1 )
				cursor = game.playerCursor;
			game.playerKind = cursor;
			actors[0].setKind(cursor);
			randomEnemies = new byte[15];
			for ( int i = 0; i < randomEnemies.length; i++ ) {
				randomEnemies[i] = (byte)game.randomInt(21);
				if ( randomEnemies[i] == 5 )
					randomEnemies[i] = 0;
			}
			actors[0].startX = START_X[0];
			actors[0].startY = START_Y[0];
			limit = 1800;
			speed = 2;
			scrollY = 0;
			cellIndex = 0;
			cursorY = 245;
			ticks = 0;
			if ( game.gameState == 1 ) {
				bossIndex = 0;
				ticks = 180;
			}
			depth = 0;
			fillRowsAhead();
			// Phase 1 chains straight into the intro, so mode is recorded as 2 and never
			// as 1.
			setPhase((byte)2);
			return;
		case 2: //level intro
			introX1 = -40;
			introY1 = 49;
			introX2 = GameScreen.SCREEN_WIDTH + 40;
			introY2 = 65;
			resetState();
			Sprites.resetUnit(3);
			messageLines = null;
			title = "";
			introDone = false;
			if ( game.gameState == 2 ) {
				// In task mode the two characters slide toward X 30 and 146, the start columns
				// used in phase 13. In versus, bonusKind 1 and the other role get mirrored sides.
				switch ( game.playMode ) {
				case 0: // practice mode
					if ( actors[0].kind == 0 ) {
						introTarget1 = 30;
						introTarget2 = 146;
					}
					else {
						introTarget1 = 146;
						introTarget2 = 30;
					}
					break;
				case 1: // versus mode
					if ( bonusKind == 1 ) {
						if ( actors[0].kind == 0 ) {
							introTarget1 = 30;
							introTarget2 = 146;
						}
						else {
							introTarget1 = 146;
							introTarget2 = 30;
						}
					}
					else {
						if ( actors[0].kind == 0 ) {
							introTarget1 = 146;
							introTarget2 = 30;
						}
						else {
							introTarget1 = 30;
							introTarget2 = 146;
						}
					}
					break;
				}
				fillRowsAhead();
			}
			else {
				// Outside task mode, only the chosen character walks to START_X[0]. The other
				// one's target is its own off-screen start, so it stays hidden.
				if ( actors[0].kind == 0 ) {
					introTarget1 = START_X[0];
					introTarget2 = introX2;
				}
				else {
					introTarget2 = START_X[0];
					introTarget1 = introX1;
				}
			}
			setAction((byte)1);
			break;
		case 4: // check point event
			if ( game.gameState == 0 ) {
				bonus = 10000;
				title = "CHECK POINT";
			}
			else if ( game.gameState == 2 ) {
				// TIME UP is shown only once the scroll has passed limit and the stage type is
				// not 2.
				if ( scrollY > limit && game.game_stageType != 2 )
					title = "TIME UP";
				else title = "";
			}
			actionPending = false;
			dirty = false;
			result = 0;
			break;
		case 5: // beating stage 1 boss
			Sprites.resetUnit(4);
			resetState();
			setAction((byte)2);
			break;
		case 10: // host or join
			cursor = 1;
			lines = new String[] { "HOST", "JOIN" };
			break;
		case 6:
			// user won the game
			cursor = 0;
			resetState();
			switch (game.gameState) {
			case 0:
				title = "CONGRATULATION!";
				lines = game.largeFont.wrapText("The winner of the World Treasure Hunt Contest finally is born! Everyone claps and admires the courage of the winner. \nHope you will continue exploring this adventurous world!".toCharArray(), GameScreen.SCREEN_WIDTH - 65);
				// Integer division. A count of 420 gives 420 / 3 / 14 = 10 frames.
				score = Sprites.groupHeight[15] / 3 / 14;
				game.savedStage = 0;
				game.savedItems = 0;
				game.saveStage();
				break;
			case 1: // Survival mode
				title = "CONGRATULATION!";
				lines = game.largeFont.wrapText("You have broken the record.".toCharArray(), GameScreen.SCREEN_WIDTH - 65);
				Sprites.resetUnit(14);
				break;
			case 2: // Task Mode
				title = "YOU WIN";
				// playMode 0 counts in vsResults 0..2 and playMode 1 in vsResults 3..5, for win,
				// loss and draw in that order.
				if ( game.playMode == 0 )
					game.vsResults[0]++;
				else if ( game.playMode == 1 )
					game.vsResults[3]++;
				game.wins++;

				String st = game.wins + " " + "WIN" + " : " + game.losses + " " + "LOSE" + "\n" + (game.draws > 0 ? (game.draws + " " + "DRAW") : "");
				// The text already in lines[0] is kept as the first line, with the running
				// win/lose/draw tally after it. The draw count is shown only once it is above
				// zero.
				lines = game.largeFont.wrapText((lines[0] + "\n" + "Match Result:" + "\n" + st).toCharArray(), GameScreen.SCREEN_WIDTH - 20 );
				setAction((byte)2);
				break;
			}
			break;
		case 7:
			// user lost the game
			cursor = 0;
			resetState();
			switch ( game.gameState ) {
			case 0:
				lines = game.largeFont.wrapText("The participant failed the mission as the challenging tasks were too servere!".toCharArray(), GameScreen.SCREEN_WIDTH - 65);
				score = Sprites.groupHeight[15] / 3 / 14;
				applyTimeLimit();
				title = "GAME OVER";
				Sprites.resetUnit(14);
				break;
			case 1: // Survival mode
				title = "GAME OVER";
				Sprites.resetUnit(14);
				break;
			case 2:
				title = "YOU LOSE";
				if ( game.playMode == 0 )
					game.vsResults[1]++;
				else if ( game.playMode == 1 )
					game.vsResults[4]++;
				game.losses++;

				String st = game.wins + " " + "WIN" + " : " + game.losses + " " + "LOSE" + "\n" + (game.draws > 0 ? (game.draws + " " + "DRAW") : "");

				lines = game.largeFont.wrapText((lines[0] + "\n" + "Match Result:" + "\n" + st).toCharArray(), GameScreen.SCREEN_WIDTH - 20 );
				setAction((byte)3);
				break;
			}
			break;
		case 8: // boss show
			obstacles[9].type = 0;
			obstacles[9].x = (short)(GameScreen.SCREEN_WIDTH >> 1);
			obstacles[9].y = 88;
			if ( direction == -1 )
				direction = 0;
			break;
		case 9: // going in game
			switch ( (difficulty = game.savedStage) ) {
			case 0:
				scrollY = 0;
				limit = 1800;
				break;
			case 1:
				scrollY = 1800;
				limit = 3600;
				break;
			case 2:
				scrollY = 3600;
				limit = 5400;
				break;
			case 3:
				scrollY = 5400;
				limit = 7200;
				break;
			case 4:
				scrollY = 7200;
				limit = 9000;
				break;
			}
			speed = (difficulty < 2) ? (byte)2 : (byte)3;
			cellIndex = 0;
			cursorY = (short)(scrollY + 130 + 115);
			randomEnemies = new byte[15];
			for ( int i = 0; i < randomEnemies.length; i++ ) {
				randomEnemies[i] = (byte)game.randomInt(21);
				if ( randomEnemies[i] == 5 )
					randomEnemies[i] = 0;
			}
			fillRowsAhead();

			actorCount = 1;
			actors[0].setKind(game.playerKind);
			actors[0].startX = START_X[difficulty];
			actors[0].startY = (short)(START_Y[difficulty] + scrollY);
			actors[0].phase = game.savedItems;
			resetState();
			Sprites.resetUnit(3);
			break;
		case 11: // stage selection
			if ( !SoundManager.isFlashEnabled() && game.playMode == 1 && bonusKind == 2 )
				SoundManager.setFlashEnabled(true);
			resetState();
			cursor = 0;
			phase2 = 0;
			if ( game.playMode != 0 && bonusKind != 1 ) {
				options = game.taskNames;
				tileData = new byte[] { 0, 1, 2, 3, 4 };
				lines = game.largeFont.wrapText(game.taskIntros[tileData[cursor]].toCharArray(), GameScreen.SCREEN_WIDTH - 70);
			}
			else {
				// only the unlocked stages are offered
				int unlockedCount = 0;
				for ( int stage = 0; stage < 5; stage++ ) {
					if ( game.taskUnlocked[stage] )
						unlockedCount++;
				}
				if ( unlockedCount > 0 ) {
					options = new String[unlockedCount];
					tileData = new byte[unlockedCount];
					int slot = 0;
					for ( int stage = 0; stage < 5; stage++ ) {
						if ( game.taskUnlocked[stage] ) {
							tileData[slot] = (byte)stage;
							options[slot++] = game.taskNames[stage];
						}
					}
					lines = game.largeFont.wrapText(game.taskIntros[tileData[cursor]].toCharArray(), GameScreen.SCREEN_WIDTH - 70);
				}
			}
			messageLines = null;
			score = 5;
			break;
		case 13:
			resetState();
			game.playerKind = cursor;
			game.score = 0;
			actorCount = 2;
			actors[0].setKind(game.playerKind);
			actors[0].startX = 30;
			actors[0].startY = START_Y[0];
			actors[0].score = 0;
			actors[0].energy = 100;
			actors[0].phase = 0;
			actors[0].score = 0;
			actors[0].lastAction = -1;
			actors[0].chargeLevel = 0;
			actors[0].action = 0;
			actors[0].moveFlag = 0;
			collected[0] = false;
			buffer[0] = 9;
			// The second player always gets the other kind: (playerKind + 1) % 2.
			actors[1].setKind((byte)((game.playerKind + 1) % 2));
			actors[1].startX = 146;
			actors[1].startY = START_Y[0];
			actors[1].score = 0;
			actors[1].energy = 100;
			actors[1].phase = 0;
			actors[1].score = 0;
			actors[1].lastAction = -1;
			actors[1].chargeLevel = 0;
			actors[1].action = 0;
			actors[1].moveFlag = 0;
			collected[1] = false;
			buffer[1] = 9;
			ticks = 0;
			depth = 0;
			scrollY = 0;
			cellIndex = 0;
			cursorY = 245;
			switch (game.game_stageType) {
			case 0:
			case 1:
				randomEnemies = new byte[8];
				if ( game.game_stageType == 1 )
					randomEnemies[0] = 6;
				else if ( game.game_stageType == 0 )
					randomEnemies[0] = 7;
				for ( int i = 1; i < randomEnemies.length; i++ ) {
					randomEnemies[i] = (byte)game.randomInt(21);
				}
				limit = 1200;
				speed = 2;
				break;
			// The survival stage type leaves limit at whatever it was before.
			case 2: // survival
				randomEnemies = new byte[8];
				randomEnemies[0] = (byte)(game.randomInt(3) + 6);
				for ( int i = 1; i < randomEnemies.length; i++ ) {
					randomEnemies[i] = (byte)game.randomInt(21);
				}
				speed = 2;
				break;
			case 3:
				randomEnemies = new byte[8];
				randomEnemies[0] = (byte)(game.randomInt(3) + 6);
				for ( int i = 1; i < randomEnemies.length; i++ ) {
					randomEnemies[i] = (byte)game.randomInt(21);
				}
				limit = 1200;
				speed = 2;
				// Each group of three codeTable entries is read together. rand 0..9 selects
				// entries rand*3 to rand*3+2, so rand 4 reads 12, 13 and 14.
				byte rand = (byte)game.randomInt(10);
				attackMaskA = codeTable[ (rand * 3) ];
				attackMaskB = codeTable[ (rand * 3) + 1];
				attackMaskC = codeTable[ (rand * 3) + 2];
				break;
			case 4:
				randomEnemies = new byte[8];
				randomEnemies[0] = (byte)(game.randomInt(3) + 6);
				for ( int i = 1; i < randomEnemies.length; i++ ) {
					randomEnemies[i] = (byte)game.randomInt(21);
				}
				limit = 1200;
				speed = 2;
				actors[0].energy = 5;
				actors[1].energy = 5;
				break;
			default:
				break;
			}
			for ( int i = 0; i < obstacles.length; i++ )
				obstacles[i].type = -1;
			if ( game.playMode != 0 ) {
				opponentHint = 0;
				// With bonusKind 2 the two start columns are swapped compared with the defaults
				// set above.
				if ( bonusKind == 2 ) {
					actors[1].startX = 30;
					actors[0].startX = 146;
				}
			}
			actionPending = true;
			messageLines = null;
			break;
		case 14: // enter survival screen
			title = "SURVIVAL SCREEN";
			SoundManager.stopAll();
			countValue = 0;
			countdown = -1;
			break;
		case 15:
			actors[0].phase = 31;
			limit = 9000;
			speed = 127;
			autoPlay = true;
			break;
		case 17: // draw event
			resetState();
			title = "DRAW GAME";
			if ( game.playMode == 0 )
				game.vsResults[2]++;
			else if ( game.playMode == 1 )
				game.vsResults[5]++;
			game.draws++;
			String st = game.wins + " " + "WIN" + " : " + game.losses + " " + "LOSE" + "\n" + (game.draws > 0 ? (game.draws + " " + "DRAW") : "");

			lines = game.largeFont.wrapText((lines[0] + "\n" + "Match Result:" + "\n" + st  ).toCharArray(), GameScreen.SCREEN_WIDTH - 20 );
			setAction((byte)3);
			break;
		}

		this.mode = mode;
	}

	// Builds obstacle rows until the screen ahead of the scroll position is filled.
	private void fillRowsAhead() {
		// The loop only stops once buildCell has moved cursorY past the screen bottom plus 50.
		// buildCell always sets cursorY from the new obstacle's y.
		while (cursorY < scrollY + GameScreen.SCREEN_HEIGHT + 50) {
			int index = findFreeCell();
			buildCell(index, cellIndex++);
			// The step counter wraps two short of the full table. That is 148 with 15 rows and 78
			// with 8 rows, so buildCell never reads past randomEnemies.
			if (cellIndex >= randomEnemies.length * 10 - 2)
				cellIndex = 0;
		}

	}

	private int findFreeCell() {
		for (int c = 0; c < obstacles.length; c++) {
			if (obstacles[c].type == -1)
				return c;
		}
		// When no slot is free, slot 0 is reused and its current obstacle is overwritten.
		return 0;
	}

	private void buildCell(int cell, int step) {
		byte row = randomEnemies[step / 10];
		int col = step % 10;
		// obstacleIndex selects a column of the row chosen by randomEnemies[step / 10]. For
		// example, step 23 with randomEnemies[2] == 7 gives column 3 and obstacleIndex 73.
		int obstacleIndex = row * 10 + col;
		int tileIndex = 0;
		if (game.gameState == 0) {
			switch (limit) {
			case 1800: tileIndex = 0 + col; break;
			case 3600: tileIndex = 10 + col; break;
			case 5400: tileIndex = 20 + col; break;
			case 7200: tileIndex = 30 + col; break;
			case 9000: tileIndex = 40 + col; break;
			}
			// Story-mode tiles come from a block of ten per stage. limit 3600 uses entries
			// 10..19.
			obstacles[cell].type = Obstacle.tileTypes[tileIndex];
		} else if (game.gameState == 2 && game.game_stageType != 2) {
			switch (game.game_stageType) {
			case 0: tileIndex = 70 + col; break;
			case 1: tileIndex = 60 + col; break;
			case 3: tileIndex = 50 + col; break;
			case 4: tileIndex = 80 + col; break;
			}
			obstacles[cell].type = Obstacle.tileTypes[tileIndex];
		} else {
			obstacles[cell].type = Obstacle.tileTypes[obstacleIndex % Obstacle.tileTypes.length];
			if (game.gameState == 1) {
				if (obstacles[cell].type >= 10)
					obstacles[cell].type = 5;
				// In survival mode every 30th step (29, 59, ...) becomes a boss tile 10..14. The
				// bossIndex cycles through 0..4 and carries over between rows.
				if (step % 30 == 29) {
					obstacles[cell].type = (byte)(10 + bossIndex);
					bossIndex = (bossIndex + 1) % 5;
				} else if (step == 0)
					obstacles[cell].type = 0;
			}
		}

		if (autoPlay && direction == 0 && cursor != -1 && (cursor != 7 || step % 2 == 0))
			obstacles[cell].type = cursor;

		// the boss row is placed shortly before the end of the stage
		if (cursorY - 115 > limit - 250 && cursorY - 115 < limit - 200 && game.gameState == 0) {
			switch (limit) {
			case 1800: obstacles[cell].type = 10; break;
			case 3600: obstacles[cell].type = 11; break;
			case 5400: obstacles[cell].type = 12; break;
			case 7200: obstacles[cell].type = 13; break;
			case 9000: obstacles[cell].type = 14; break;
			}
			// A boss tile with no vertical offset of its own pushes the row cursor down by an
			// extra 50.
			if (Obstacle.offsetsY[obstacleIndex] == 0)
				cursorY += 50;
		}

		obstacles[cell].x = Obstacle.xOffsets[obstacleIndex];
		obstacles[cell].y = (short)(cursorY + Obstacle.offsetsY[obstacleIndex]);
		if (game.gameState == 2) {
			if (step == 0)
				obstacles[cell].x = 30;
			else if (step == 1) {
				obstacles[cell].x = 146;
				obstacles[cell].y = cursorY;
			}
		}

		obstacles[cell].state = 0;
		// The extra 50-pixel drop needs tileIndex > 0. tileIndex only leaves 0 in mode 0 and mode
		// 2, and mode 2 is excluded here, so only story mode can get this gap. The tileIndex > 0
		// check also keeps tileTypes[tileIndex - 1] in bounds.
		if (game.randomInt(100) > 95 && game.gameState != 2
				&& cursorY + 100 > obstacles[cell].y
				&& cursorY > 200
				&& obstacles[cell].type < 7
				&& step % 24 != 0
				&& step != 16
				&& tileIndex > 0
				&& Obstacle.tileTypes[tileIndex - 1] < 7
				&& cursorY < limit - 400) {
			obstacles[cell].y += 50;
		}

		// The next row is placed relative to this obstacle's final Y, so every drop and offset
		// above carries forward to the rest of the stage.
		cursorY = obstacles[cell].y;

		if (blackout) {
			if (game.gameState == 0) {
				obstacles[cell].type = 15;
				obstacles[cell].x = 0;
			} else
				obstacles[cell].type = 0;
		}

		// Tiles 1, 3 and 4 return before dx is reset. Tiles 3 and 4 move at -4 and +4. Boss
		// tiles 10..14 get 8 hit points. Every other tile ends with dx 0.
		switch (obstacles[cell].type) {
		case 1: obstacles[cell].state = 10; return;
		case 3: obstacles[cell].dx = -4; return;
		case 4: obstacles[cell].dx = 4; return;
		case 10: case 11: case 12: case 13: case 14:
			obstacles[cell].state = 8; break;
		}

		obstacles[cell].dx = 0;
	}

	public final void load() {

		switch ( game.game_sceneState ) {
		case 0:
			game.gameState = 0;
			setPhase((byte)-2);
			return;
		case 2:
			setPhase((byte)0);
			return;
		case 4:
		case 6:
			// In versus mode the peer is told the outcome, 19 or 20 depending on bonusKind, before
			// the scene changes to 9.
			if ( game.gameState == 2 && game.playMode == 1 ) {
				if ( bonusKind == 1 )
					sendPacket(new byte[] { 19 });
				else if ( bonusKind == 2 )
					sendPacket(new byte[] { 20 });
			}
			game.game_sceneState = 9;
			return;
		case 7:
			// Local play goes to stage selection and networked play goes to the host/join choice.
			switch ( game.playMode ) {
			case 0: setPhase((byte)11); return;
			case 1: setPhase((byte)10); break;
			}
			return;
		case 8:
			switch ( game.gameState ) {
			case 0:
				setPhase((byte)9);
				return;
			case 1: //survival
				setPhase((byte)1);
				return;
			}
			return;
		}

	}

	public final void pause() {
		// In the intro, checkpoint and boss-cleared phases, pausing resets the state and acts as a
		// -7 key press. Elsewhere, a versus game sends message 17 or 18 depending on bonusKind.
		switch ( mode ) {
		case 2: // level intro
		case 3:
		case 4: // check point
		case 5: // beating stage 1 boss
			resetState();
			onKeyPressed( -7 );
			return;
		default:
			if ( game.playMode == 1 ) { // versus mode
				if ( bonusKind == 1 ) {
					sendPacket(new byte[] { 17 });
					return;
				}
				if ( bonusKind == 2 ) {
					sendPacket(new byte[] { 18 });
				}
			}
			return;
		}
	}

    public final void resume() {
        // Modes 2 to 5 resume without notifying the other side.
        switch (mode) {
            case 2:
            case 3:
            case 4:
            case 5:
                return;

            default:
                // After a networked session, bonusKind 1 sends packet 19 and bonusKind 2 sends
                // packet 20.
                if (GameScreen.playMode == 1) {
                    if (bonusKind == 1) {
                        sendPacket(new byte[] {19});
                        return;
                    }
                    if (bonusKind == 2) {
                        sendPacket(new byte[] {20});
                    }
                }
                return;
        }
    }

    private void updateAction() {
        if (SoundManager.isSoundEnabled()) {
            // Play is issued again whenever the current sound differs from the requested one; 4
            // and 6 are the looping sounds.
            if (SoundManager.getCurrentId() != countdown && countdown != -1) {
                byte action = countdown;

                if (countdown != 4 && countdown != 6) {
                    SoundManager.play(action, false);
                } else {
                    SoundManager.play(action, true);
                }
            }
            if (countdown == -1 && (SoundManager.getCurrentId() == 6 ||
                    SoundManager.getCurrentId() == 4)) {
                SoundManager.stopAll();
            }
            if (countdown != -1) countValue++;
            // countValue counts frames since the sound started; 999 is the limit for ids without
            // their own case.
            int duration = 999;

            switch (countdown) {
                case 0:
                case 5:
                    duration = 5;
                    break;
                case 1: duration = 50; break;
                case 4:
                case 6:
                    // Looping sounds effectively never time out here; they stop through the checks
                    // below.
                    duration = 9999;
                    break;
                case 7: duration = 10; break;
                default:
                    break;
            }

            // When the limit passes, countdown returns to -1, so the sound can be requested again.
            if (countValue > duration) {
                countValue = 0;
                countdown = -1;
            }
            // ループ再生の条件が外れたら停止
            if ((countdown == 6 || SoundManager.getCurrentId() == 6) && (actors[0].lastAction != 5 || actors[0].moveFlag <= 0 || actors[0].energy <= 0 || actors[0].action == 6 || actors[0].action == 5)) {
                SoundManager.stopAll();
                countValue = 0;
                countdown = -1;
            }
        }
    }

    private void setAction(byte soundId) {
        // In modes -2 and 14 only sound 0 is allowed through.
        if (mode == -2 || mode == 14) {
            if (soundId != 0) return;
        }

        // The same sound is never restarted, and while sound 1 plays only 2, 3 or 4 may replace
        // it.
        if (countdown == soundId) return;
        if (countdown == 1 && soundId != 2 && soundId != 3 && soundId != 4) return;
        countdown = soundId;
        SoundManager.play(countdown, false);
        countValue = 0;
    }

    public final void update() {
        // frame advances before any mode logic, so every frame threshold below sees the updated
        // value.
        frame++;
        updateAction();

        switch (mode) {
            case -3:
                updateScene();
                return;

            case -2:
                if (actionPending) {
                    updateAi((byte) 0);
                    update2();
                    if (bonusActive) {
                        Sprites.advanceUnit(0x0D, false);

                        // Stars rise by a random amount each frame; more than 20 frames with unit 0x0D on
                        // its last frame end the bonus effect.
                        for (int i = 0; i < 15; i++)
                            history[i * 3 + 1] -= (short) (GameScreen.randomInt(15) + 15);
                        if (Sprites.isLastFrame(0x0D)) {
                            waitCount++;
                            if (waitCount > 20) {
                                bonusActive = false;
                                return;
                            }
                        }
                    }
                }
                break;

            case 0:
                if (bonusKind == 1) sendStateUpdate();
                handleStart();
                dirty2 = false;
                return;

            case 1:
                return;

            case 2:
                updateIntro();
                return;

            case 3:
            case 14:
                if (GameScreen.gameState != 0 && GameScreen.gameState != 1) {
                    if (GameScreen.gameState == 2 && GameScreen.playMode == 1) {
                        // The message is dropped every tenth frame while pendingAction is 1.
                        if (frame % 10 == 0 && pendingAction == 1) messageLines = null;
                        if (bonusKind == 1 && pendingAction == 1) {
                            // As bonusKind 1 the actors update only on odd frames, but state is
                            // sent every frame.
                            if (frame % 2 == 1) checkStageEnd();
                            update2();
                            sendStateUpdate();
                        } else if (bonusKind == 2 && pendingAction == 1) {
                            // speed 0 would divide by zero, so ticks keeps its last value while
                            // stopped.
                            if (speed != 0) ticks = scrollY / speed;
                            spawnObstacles();
                            for (int f = 0; f < actorCount; f++) {
                                actors[f].act(actors[f].action);
                                if (actors[f].action == 12 && actors[f].moveFlag < 1) {
                                    Sprites.resetUnit(1);
                                }
                            }
                            // Running out of energy moves mode 3 to mode 14, where setAction
                            // accepts only sound 0.
                            if (actors[0].energy <= 0 && mode == 3) {
                                setPhase((byte) 14);
                            }
                            switch (actors[0].lastAction) {
                                case -1:
                                    if (actors[0].action == 14 && actors[0].moveFlag >= 1) setAction((byte) 7);

                                    if (actors[0].energy <= 0) setAction((byte) 7);

                                    break;
                                case 5:
                                    if (actors[0].action > 2 && actors[0].action != 13 || actors[0].moveFlag % 10 != 1) break;
                                    setAction((byte) 6);
                                    break;
                                case 6:
                                    if (actors[0].action > 2 && actors[0].action != 13 || actors[0].moveFlag % 3 != 2) break;
                                    setAction((byte) 5);
                                    break;
                                case 8:
                                    setAction((byte) 7);
                                    break;
                                case 9:
                                    if (actors[0].action == 8) setAction((byte) 7);
                                    break;
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    if (actors[0].action == 13) setAction((byte) 6);

                                    break;
                                default:
                                    break;
                            }
                        } else if (pendingAction == 2 && cellStart != -9999) {
                            GameScreen.game_sceneState = 0;
                            returnToMenu();
                        }
                    } else {
                        checkStageEnd();
                        updateAi((byte) 1);
                        update2();
                    }
                } else {
                    if (!collected[0]) {
                        update2();
                    } else if (frame % 2 == 0) {
                        update2();
                    }

                    if (bonusActive) {
                        Sprites.advanceUnit(0x0D, false);

                        for (int i = 0; i < 15; i++)
                            history[i * 3 + 1] -= (short) (GameScreen.randomInt(15) + 15);
                        if (Sprites.isLastFrame(0x0D)) {
                            waitCount++;
                            if (waitCount > 20)
                                bonusActive = false;
                        }
                    }
                }
                // Unit 5 is advanced on every frame of modes 3 and 14 after all paths above.
                Sprites.advanceUnit(5, false);
                return;

            case 4:
                if (GameScreen.gameState != 2) {
                    update2();
                    updateResult();
                    return;
                }
                if (GameScreen.playMode == 1) {
                    if (bonusKind == 1) {
                        sendStateUpdate();
                        updateResult();
                        return;
                    }
                    lines = new String[1];
                    lines[0] = "";
                    String str = "";
                    int code = 0;

                    // code is the mode entered after the result: 6 win, 7 lose, 17 draw.
                    switch (result) {
                        case 1:
                            lines[0] = "YOU WIN";
                            str = "YOU WIN";
                            code = 6;
                            actors[0].act((byte) 18);
                            break;
                        case 2:
                            lines[0] = "YOU LOSE";
                            str = "YOU LOSE";
                            code = 7;
                            actors[1].act((byte) 18);
                            break;
                        case 3:
                            lines[0] = "DRAW GAME";
                            str = "DRAW GAME";
                            code = 17;
                            break;
                        default:
                            break;
                    }

                    switch (GameScreen.game_stageType) {
                        case 0:
                            if (actors[0].score != 0 && actors[1].score != 0) {
                                // Scores are tenths of a second; 123 prints as "12.3s".
                                lines[0] = "1P. " + actors[0].score / 10 + "." + actors[0].score % 10 + "s VS 2P. " + actors[1].score / 10 + "." + actors[1].score % 10 + "s";
                            } else if (actors[1].score == 0 && actors[0].score != 0) {
                                lines[0] = "1P. " + actors[0].score / 10 + "." + actors[0].score % 10 + "s" + "";
                            }
                            break;
                        case 1:
                            lines[0] = actors[0].score + " VS " + actors[1].score;
                            break;
                        case 2:
                            switch (result) {
                                case 1:
                                    lines[0] = "" + actors[0].score;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (result) {
                                case 1:
                                    lines[0] = "1P. " + ticks / 10 + "." + ticks % 10 + "s";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            lines[0] = "1P. " + actors[0].energy + " VS 2P. " + actors[1].energy;
                            break;
                        default:
                            break;
                    }
                    if (result != 0) {
                        // The title shows during frames 11 to 19 and the mode changes after frame
                        // 20; at frame 20 itself nothing happens.
                        if (frame > 10 && frame < 20) {
                            title = str;
                            return;
                        }
                        if (frame > 20) {
                            setPhase((byte) code);
                        }
                    }
                    return;
                }
                updateResult();
                return;

            case 5:
                update2();
                Sprites.advanceUnit(4, false);
                if (Sprites.unitFinished[4] && frame > 50) {
                    unlockTasks(actors[0].score);
                    return;
                }
                break;

            case 6:
            case 7:
            case 17:
                Sprites.advanceUnit(8, false);
                Sprites.advanceUnit(7, false);
                Sprites.advanceUnit(14, false);
                if (actionPending && bonusKind == 1) sendStateUpdate();

                // At exactly frame 20 the win sound 2 plays, only when GameScreen.gameState is 1, or
                // the lose sound 3 plays in mode 7.
                if (GameScreen.gameState != 2 && frame == 20) {
                    if (mode == 6) {
                        if (GameScreen.gameState == 1) setAction((byte) 2);

                    } else if (mode == 7) setAction((byte) 3);

                }
                handleMenu();
                break;

            case 9:
                if (frame > 10) Sprites.advanceUnit(3, false);
                if (Sprites.unitFinished[3]) {
                    setPhase((byte) 3);
                    return;
                }
                break;

            case 10:
                Sprites.advanceUnit(6, false);
                animateArrows();
                if (actionPending) {
                    if (cursor == 1) {
                        // waiting keeps the result of the request; while it is set and
                        // bonusKind is 1, the frame ends after sending state.
                        waiting = startConnection((byte) 1);
                    } else if (cursor == 2) {
                        waiting = startConnection((byte) 2);
                    }

                    actionPending = false;
                }
                if (waiting && bonusKind == 1) {
                    sendStateUpdate();
                    return;
                }
                break;

            case 11:
                if (frame % 10 == 9 && pendingAction == 1) messageLines = null;

                Sprites.advanceUnit(8, false);
                Sprites.advanceUnit(7, false);
                Sprites.advanceUnit(9, false);
                Sprites.advanceUnit(10, false);

                if (dirty2) {
                    if (bonusKind == 2) SoundManager.flashBacklight();
                    phase2 = 0;
                    level = 0;

                    // Wrapping width is the screen width minus 70 pixels, and the scroll position
                    // resets with each new selection.
                    lines = GameScreen.largeFont.wrapText(GameScreen.taskIntros[tileData[cursor]].toCharArray(), GameScreen.SCREEN_WIDTH - 70);
                }
                if (actionPending) {
                    GameScreen.game_stageType = tileData[cursor];
                    if (GameScreen.playMode == 0) {
                        setPhase((byte) 12);
                    } else if (bonusKind == 2) sendPacket(new byte[] {5, GameScreen.game_stageType});
                }
                if (bonusKind == 1) {
                    sendStateUpdate();
                }
                dirty2 = false;
                actionPending = false;
                if (lines != null) {
                    // level moves 6 per frame against a step of 12, so the text scrolls one
                    // line every 2 frames.
                    if (active2 && (phase2 > 0 || (phase2 == 0 && level > 0))) {
                        level -= 6;
                        if (level <= 0 && phase2 > 0) {
                            phase2--;
                            level = 12;
                        }
                    }
                    // Scrolling stops when the last line becomes visible, at lines.length -
                    // score.
                    if (active3 && phase2 < lines.length - score) {
                        level += 6;
                        if (level >= 12) {
                            phase2++;
                            level = 0;
                        }
                    }
                }
                // cellStart -9999 cancels both scroll directions.
                if (cellStart == -9999) {
                    active2 = false;
                    active3 = false;
                    return;
                }
                break;

            case 12:
                sendStateUpdate();
                if (actionPending) setPhase((byte) 0);

                actionPending = false;
                return;

            case 13:
                if (actionPending) {
                    if (bonusKind == 1) sendStateUpdate();

                    if (GameScreen.playMode == 0) {
                        setPhase((byte) 2);
                        return;
                    }
                }
                break;

            case 15:
                update2();
                if (bonusActive) {
                    Sprites.advanceUnit(0x0D, false);

                    for (int i = 0; i < 15; i++)
                        history[i * 3 + 1] -= (short) (GameScreen.randomInt(15) + 15);
                    if (Sprites.isLastFrame(0x0D)) {
                        waitCount++;
                        if (waitCount > 20)
                            bonusActive = false;
                    }
                }
                // Once the goal comes within one screen, a moving scroll drops to speed 3; a
                // stopped one stays stopped.
                if (scrollY + GameScreen.SCREEN_HEIGHT > limit && speed != 0) {
                    speed = 3;
                    return;
                }
                break;

            default:
                break;
        }
    }

    private void handleStart() {
        Sprites.advanceUnit(8, false);

        if (dirty2 && bonusKind == 2) {
            SoundManager.flashBacklight();
        }
        // The cursor decides which of units 43 and 60 is animated; the other one is reset.
        if (cursor == 0) {
            Sprites.advanceUnit(43, false);
            Sprites.resetUnit(60);
        } else {
            Sprites.advanceUnit(60, false);
            Sprites.resetUnit(43);
        }
        if (actionPending) {
            // GameScreen.gameState 0 and 1 go to mode 1; gameState 2 goes to mode 13 only when playMode is
            // 0.
            switch (GameScreen.gameState) {
                case 0:
                case 1:
                    setPhase((byte) 1);
                    return;
                case 2:
                    if (GameScreen.playMode == 0) setPhase((byte) 13);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleMenu() {
        if (actionPending) {
            switch (GameScreen.gameState) {
                case 0:
                    if (mode == 6) {
                        setPhase((byte) -3);
                        break;
                    }
                    if (mode == 7) {
                        GameScreen.game_sceneState = 0;
                        if (GameScreen.isRecordQualified()) {
                            game.setScene((byte) 10);
                            break;
                        }
                        game.setScene((byte) 17);
                    }
                    break;
                case 1:
                    GameScreen.game_sceneState = 0;
                    if (GameScreen.isRecordQualified()) {
                        game.setScene((byte) 10);
                        break;
                    }
                    game.setScene((byte) 16);
                    break;
                case 2:
                    if (GameScreen.playMode == 0) {
                        if (GameScreen.isRecordQualified()) {
                            GameScreen.game_sceneState = 0;
                            game.setScene((byte) 10);
                            break;
                        }
                        game.recordScore(null);
                        setPhase((byte) 11);
                        break;
                    }
                    game.recordScore(null);
                    // While waiting is set, the score is recorded but the menu is not entered.
                    if (!waiting) {
                        GameScreen.game_sceneState = 0;
                        returnToMenu();
                    }
                    break;
                default:
                    break;
            }
            // With bonusKind 2, actionPending stays set, so the choice is handled again on the
            // next frame.
            if (bonusKind != 2) actionPending = false;

        }
        if (lines != null) {
            // Same 2-frame line scrolling as in mode 11, but driven by cursor instead of phase2.
            if (active2 && (cursor > 0 || (cursor == 0 && level > 0))) {
                level -= 6;
                if (level <= 0 && cursor > 0) {
                    cursor--;
                    level = 12;
                }
            }
            if (active3 && cursor < lines.length - score) {
                level += 6;
                if (level >= 12) {
                    cursor++;
                    level = 0;
                }
            }
        }
        if (cellStart == -9999) {
            active2 = false;
            active3 = false;
        }
    }

    private boolean matchesMask(byte index) {
        // True only when every bit set in each of the three masks is also set in the actor's
        // phase; a zero mask matches any phase.
        if ((this.attackMaskA & actors[index].phase) == this.attackMaskA && (this.attackMaskB & actors[index].phase) == this.attackMaskB && (this.attackMaskC & actors[index].phase) == this.attackMaskC) {
            return true;
        }
        return false;
    }

    private byte spawnFalling() {
        // --- 落ちてくるもの生成・更新・当たり判定 ---
        int result = -1;
        if (scrollY > 1800 && !ready && !blackout && frame % 10 == 9) {

            // In mode 0 nothing spawns while scrollY is within one screen height of 3600.
            boolean inNoSpawnZone = GameScreen.gameState == 0 && scrollY > 3600 - GameScreen.SCREEN_HEIGHT && scrollY < 3600 + GameScreen.SCREEN_HEIGHT;
            // 密度調整
            int slotLimit = depth / 300 < 10 ? depth / 300 : 10;
            if (GameScreen.randomInt(50) > 46 - slotLimit && !inNoSpawnZone) {
                // At depth 300 or less exactly one hazard spawns; deeper, between 1 and slotLimit.
                byte spawnCount = (byte) (depth > 300 ? GameScreen.randomInt(slotLimit) + 1 : 1);
                for (int index = 0; index < spawnCount; index++) {
                    ready = true;
                    // Partial Fisher-Yates shuffle: the picked column is swapped to the tail, so
                    // columns within one burst never repeat, and the static table stays permuted
                    // into the next burst.
                    int swapPos = GameScreen.randomInt(15 - index);
                    byte column = sequence[swapPos];
                    sequence[swapPos] = sequence[15 - index - 1];
                    sequence[15 - index - 1] = column;
                    // Column x is -2 + column * 12, plus 1 past column 6 (column 0 gives -2,
                    // column 7 gives 83), so no column yields 0 and 0 can mark a free slot.
                    slots[index * 2 + 0] = (short) (-2 + column * 12 + (column > 6 ? 1 : 0));
                    slots[index * 2 + 1] = (short) (scrollY + 20);
                }
                if (ready) {
                    SoundManager.vibrate();
                    selected = 0;
                }
            }
        }
        if (ready) {
            selected++;
            // Hazards stay frozen for the first 10 frames after a spawn before they move or can
            // hit.
            if (selected > 10) {
                byte emptySlots = 0;
                short hazardW = Sprites.spriteW[7];
                short hazardH = Sprites.spriteH[7];
                short playerW = Sprites.spriteW[120];
                byte playerH = actors[0].baseTile;
                int playerX = actors[0].startX - playerW / 2;
                int playerY = actors[0].startY - playerH;
                for (int index = 0; index < 8; index++) {
                    if (slots[index * 2 + 0] == 0) {
                        emptySlots++;
                    } else {
                        int xSlot = index * 2 + 0;
                        int ySlot = index * 2 + 1;
                        // cooldowns[0] must be 0, so a hit is ignored until another part of the
                        // code counts it back down from 8.
                        if (cooldowns[0] == 0 && Sprites.intersects(slots[xSlot], slots[ySlot], hazardW, hazardH, playerX, playerY, playerW, playerH)) {
                            // Energy change is 5 * (animStep - 5); animStep 2 gives -15, animStep
                            // 5 gives 0. The sum is narrowed to byte.
                            actors[0].energy += (byte) (5 * (-5 + actors[0].animStep));
                            SoundManager.vibrate();
                            cooldowns[0] = 8;
                            // The hazard that hit is pushed one screen down so it drops off after
                            // its next move instead of hitting again.
                            slots[ySlot] += GameScreen.SCREEN_HEIGHT;
                            result = 12;
                            Sprites.resetUnit(1);
                        }

                        slots[ySlot] += (short) (speed + GameScreen.randomInt(10) + 10);
                        // A hazard below the visible area is cleared to 0, 0 and counted as free.
                        if (slots[ySlot] > scrollY + GameScreen.SCREEN_HEIGHT) {
                            slots[xSlot] = 0;
                            slots[ySlot] = 0;
                            emptySlots++;
                        }
                    }
                }
                // Spawning resumes only after all 8 slots are free again, since ready blocks new
                // bursts.
                if (emptySlots >= 8) ready = false;
            }
        }
        return (byte) result;
    }

    private void addScore(int actorIndex, int amount) {
        if (GameScreen.gameState != 2 || GameScreen.game_stageType == 1 || GameScreen.game_stageType == 2) {

            // Scores saturate at 2147483646 instead of growing further; only modes other than 2,
            // or stage types 1 and 2, score at all.
            if (actors[actorIndex].score + amount <= 2147483646) {
                actors[actorIndex].score += amount;
                return;
            }
            actors[actorIndex].score = 2147483646;
        }
    }

   private void   update2(){
      // The cooldown is set to 8 on a top-edge hit.
      for(int v=0;v<actorCount;v++) if(cooldowns[v] > 0) cooldowns[v]--;

      scrollY+=speed;

      if(GameScreen.gameState != 1){
         depth=(short)(actors[0].startY/10-18-11);
         // Skipped when speed is 0 to avoid dividing by zero.
         if(GameScreen.gameState == 2 && speed != 0) ticks = scrollY/speed;
      }
      else{//distance counted every 10 px, speed rises with it
         // Distance is counted in 10 px steps; ticks keeps the last counted startY rounded down,
         // so the remainder carries over. For example, startY 137 and ticks 120 give dy 1 and
         // ticks 130. A gap of exactly 10 waits a frame.
         if(actors[0].startY-ticks > 10){
            final int dy = (actors[0].startY-ticks)/10;
            ticks = actors[0].startY/10*10;
            depth+=dy;
            if(depth >= 9999) depth = 9999;
         }
         if(depth > 300){
            // Runs on every frame while depth is 301 to 304, 600 to 604 or 900 to 904.
            if(depth%300 < 5 && depth < 1200) setAction((byte)1);
            // Scroll speed rises by 1 every 300 units of depth: depth 650 gives 4, and it is
            // capped at 10.
            speed = (byte)(2 + depth/300);
            if(speed > 10) speed = 10;
         }
      }

      spawnObstacles();
      // One slot per player: index i writes here and the loop after the actors reads two entries,
      // so actorCount must not exceed 2.
      final int[] _avoid = new int[]{-1,-1};
      for(int i=0;i<actorCount;i++){
         // startX/startY hold the committed position and originX/originY this frame's attempt; setting originX back
         // to startX undoes the move.
         actors[i].originX = actors[i].startX;
         actors[i].originY = actors[i].startY;
         byte stepA = -1;
         if(actors[i].energy > 0 && frame%5==0) addScore(i, 10);

         if(!collected[i]){
            if(actors[i].lastAction != 2){
               if(movingLeft[i] && actors[i].energy > 0){
                  actors[i].moveSpeed = (byte)(-1*actors[i].animSpeed);
                  stepA = 1;
               }
               else if(movingRight[i] && actors[i].energy > 0){
                  actors[i].moveSpeed = (byte)(1*actors[i].animSpeed);
                  stepA = 2;
               }
               else actors[i].moveSpeed = 0;
            }
         }
         else actors[i].moveSpeed = 0;
         actors[i].originX += actors[i].moveSpeed;

         // Movement is clamped to 10..MARGIN.
         if(actors[i].originX <= 10) actors[i].originX = 10;
         if(actors[i].originX >= MARGIN) actors[i].originX = MARGIN;

         if(actors[i].energy > 0) actors[i].originY += actors[i].chargeLevel;
         else if(actors[i].startY - actors[i].baseTile < scrollY + GameScreen.SCREEN_HEIGHT
              && actors[i].startX < GameScreen.SCREEN_WIDTH) actors[i].originY += actors[i].chargeLevel;
         else if(i==1 || (GameScreen.gameState == 2 && GameScreen.playMode != 1)){
            // Parked past the right edge; later checks on startX < SCREEN_WIDTH then skip this
            // actor.
            actors[i].startX = (short)(GameScreen.SCREEN_WIDTH+30);//out of screen
         }

         if(autoPlay && i == 0){
            actors[i].energy = 100;
            if(actors[i].originY > scrollY + GameScreen.SCREEN_HEIGHT) actors[i].originY = actors[i].startY;
         }
         // In mode 2 with game_stageType 0, a live actor 303 px or more below scrollY takes the landed
         // branch.
         if(GameScreen.gameState != 2 || GameScreen.game_stageType != 0 || actors[i].originY - scrollY < 303 || actors[i].energy <= 0){
            actors[i].lastAction = -1;
            final int foot_left = actors[i].originX - 2;
            for(int k=0;k < obstacles.length; k++){
               // Bit 0x20 is set after the actor loop on the obstacle an actor stood on when it
               // hit the top edge; such an obstacle is skipped here and can no longer be stood on.
               final boolean advancing = (obstacles[k].state & 0x20) == 32 && obstacles[k].state > 0;

               if(obstacles[k].type != -1 && !advancing){
                  final boolean breaking = obstacles[k].type == 7 && obstacles[k].timer >= 2;

                  // A negative state is a pending flip; it turns positive once the actor has held
                  // its action more than 2 frames, or is no longer in action 9 or 10.
                  if(obstacles[k].state <= -1
                  && (actors[i].moveFlag > 2 || (actors[i].action != 9 && actors[i].action != 10))){
                     obstacles[k].state = (byte)-obstacles[k].state;
                  }
                  // Bit 1 marks an obstacle stood on this frame; it is cleared every frame and set
                  // again on contact, except for types 1 and 7.
                  if((obstacles[k].state & 1) == 1
                  && obstacles[k].type != 1
                  && obstacles[k].type != 7) obstacles[k].state &= ~1;

                  // Once a type 15 obstacle is within 25 px of the screen bottom, scrolling stops
                  // and the old speed kept in subPhase pulls the other obstacles up by that much
                  // each frame.
                  if(obstacles[k].type == 15){//stops the scroll and pulls the other obstacles up
                     if(obstacles[k].y < scrollY + GameScreen.SCREEN_HEIGHT - 25){
                        // The guard keeps later frames from overwriting the saved speed with 0.
                        if(speed != 0){
                           subPhase = speed;
                           speed = 0;
                        }
                        for(int e = 0; e < obstacles.length; e++){
                           if(obstacles[e].type != -1
                           && obstacles[e].type != 15 && obstacles[e].y > scrollY) obstacles[e].y -= subPhase;
                        }
                     }
                     if(actors[i].originY >= obstacles[k].y){
                        actors[i].lastAction = obstacles[k].type;
                        buffer[i] = (byte)k;
                        actors[i].originY = obstacles[k].y+1;
                        if(!movingLeft[i] && !movingRight[i]) stepA = 13;
                        if(actors[i].moveFlag > 3 && mode != 5) setPhase((byte)5);
                        Sprites.advanceUnit(2,false);
                     }
                  }
                  else if(!breaking && actors[i].energy > 0){
                     // Obstacle box: 58 px wide centred on x, 12 px tall starting at
                     // y.
                     final int xx = obstacles[k].x - 29;
                     final short yy = obstacles[k].y;
                     final boolean overlap = Sprites.intersects(foot_left,actors[i].originY,5,1,xx,yy,58,12);
                     // Sweeps from last frame's startY down to the new originY, so a fall faster than
                     // the 12 px platform height still lands instead of passing through.
                     final boolean overlap2 = Sprites.intersects(foot_left,actors[i].startY,5,actors[i].originY-actors[i].startY,xx,yy,58,12);
                     //side walls block horizontal movement
                     if(actors[i].startX+2 < obstacles[k].x-29
                     && actors[i].originX+2 >= obstacles[k].x-29){
                        if(obstacles[k].type != 1){
                           if(actors[i].originY > obstacles[k].y+3
                           && actors[i].originY-25 < obstacles[k].y){
                              actors[i].originX = actors[i].startX;
                              break;
                           }
                        }
                        else if(actors[i].originY > obstacles[k].y+12
                             && actors[i].originY-25 < obstacles[k].y){
                           actors[i].originX = actors[i].startX;
                           break;
                        }
                     }
                     else if(actors[i].startX-2 > obstacles[k].x+29
                          && actors[i].originX-2 <= obstacles[k].x+29){
                        if(obstacles[k].type != 1){
                           if(actors[i].originY > obstacles[k].y+3
                           && actors[i].originY-25 < obstacles[k].y){
                              actors[i].originX = actors[i].startX;
                              break;
                           }
                        }
                        else if(actors[i].originY > obstacles[k].y+12
                             && actors[i].originY-25 < obstacles[k].y){
                           actors[i].originX = actors[i].startX;
                           break;
                        }
                     }
                     if((overlap || overlap2) && actors[i].energy > 0){
                        actors[i].lastAction = obstacles[k].type;
                        buffer[i] = (byte)k;
                        // Type 1 neither snaps the actor onto its top nor gets marked occupied;
                        // type 7 is snapped but not marked.
                        if(obstacles[k].type != 1){
                           if(obstacles[k].type != 7) obstacles[k].state |= 1;
                           actors[i].originY = obstacles[k].y+1;
                        }

                        byte step;
                        if((step=collideObstacle(i,k)) != -1) stepA = step;
                        if(   !collected[i]
                        &&  !movingLeft[i] && !movingRight[i]
                        &&  obstacles[k].type != 1 && obstacles[k].type != 7
                        &&  obstacles[k].type != 8){
                           //standing on an edge
                           if(Sprites.intersects(actors[i].originX-2,actors[i].originY-25,5,25,xx-1,yy,3,12)) stepA = 5;
                           if(Sprites.intersects(actors[i].originX-2,actors[i].originY-25,5,25,xx+58-2,yy,3,12)) stepA = 6;
                        }

                        if(!collected[i] && obstacles[k].type != 1
                                         && obstacles[k].type != 7
                                         && obstacles[k].type < 10){
                           if(actors[i].action == 3){
                              stepA = 9;
                              obstacles[k].state *= -1;
                           }
                           else if(actors[i].action == 4){
                              stepA = 10;
                              obstacles[k].state *= -1;
                           }
                        }
                        // Carries the actor along with a moving obstacle.
                        actors[i].originX += obstacles[k].dx;
                        actors[i].originY += obstacles[k].dy;
                     }
                  }
               }
            }
            if(actors[i].lastAction == -1){//not standing on anything
               // buffer value 9 means no remembered obstacle; the lines below index obstacles with
               // it unguarded, so obstacles needs at least ten slots.
               if(buffer[i] < 9 && obstacles[buffer[i]].type == 5) actors[i].moveFlag = 0;
               if(!collected[i]){
                  if(movingLeft[i]) stepA = 3;
                  else if(movingRight[i]) stepA = 4;
                  else if(actors[i].action != 14){
                     if(actors[i].action != 3 && actors[i].action != 4) stepA = 11;
                     else stepA = actors[i].action;
                  }
               }
               // Stepping off sideways flips the obstacle's state (0 becomes -1) and lifts the
               // actor 2 px.
               if( (   movingLeft[i] && actors[i].action == 1
                     ||movingRight[i]&& actors[i].action == 2)
                     && obstacles[buffer[i]].type != 1){
                  if(obstacles[buffer[i]].state == 0) obstacles[buffer[i]].state = -1;
                  else obstacles[buffer[i]].state *= -1;
                  actors[i].originY -= 2;
               }
               if(obstacles[buffer[i]].type == 1) buffer[i] = 9;
            }

            //reached the top edge of the screen
            if(   actors[i].originY - actors[i].baseTile + 2 < scrollY + Sprites.spriteH[2]
            &&  actors[i].startX < GameScreen.SCREEN_WIDTH){
               if(actors[i].action != 12){
                  if(cooldowns[i]==0){
                     if(GameScreen.gameState != 2 || GameScreen.game_stageType == 2 || GameScreen.game_stageType == 4) actors[i].energy += 10*(-5+actors[i].animStep);
                     SoundManager.vibrate();
                     // When vibration is off, player 0 gets setAction(7) instead.
                     if(!SoundManager.isVibrateEnabled() && i == 0) setAction((byte)7);
                     cooldowns[i] = 8;
                  }
                  if(actors[i].energy < 0) actors[i].energy = 0;
                  if(collected[i]){
                     collected[i]=false;
                     addScore(i, 20000);
                  }
                  stepA = 12;
                  Sprites.resetUnit(1);
               }
               _avoid[i] = buffer[i];
               // Pushes the actor down one pixel more than the scroll advanced.
               actors[i].originY += speed+1;
            }

            byte pending;
            if(GameScreen.gameState != 2 && (pending = spawnFalling()) != -1 && !collected[i]) stepA = pending;
            if(actors[i].energy <= 0){
               if(i == 0) setAction((byte)7);
               actors[i].act((byte)12);
            }
            else if(stepA != -1 && stepA != actors[i].action && (actors[i].action != 12 || actors[i].moveFlag >= 3)){
               if(actors[i].action == 14){
                  actors[i].moveFlag++;
                  if(actors[i].moveFlag > 2){
                     // Leaving action 14 drops the actor 32 px, only on the frame moveFlag
                     // becomes 3.
                     actors[i].originY += actors[i].moveFlag == 3 ? 32 : 0;
                     if(movingLeft[i]) stepA = 3;
                     else if(movingRight[i]) stepA = 4;
                  }
               }
               else if(actors[i].lastAction != 6 && actors[i].lastAction != 5 && actors[i].lastAction < 10) actors[i].moveFlag = 0;
               else if(actors[i].action != 3 && actors[i].action != 4 && actors[i].action != 11
                    && actors[i].action != 5 && actors[i].action != 6) actors[i].moveFlag++;
               else actors[i].moveFlag = 0;
               actors[i].act(stepA);
            }
            else{
               // moveFlag saturates at 127.
               if(actors[i].moveFlag < 127) actors[i].moveFlag++;
               if(actors[i].action == 14 && actors[i].moveFlag > 2){
                  actors[i].action = 4;
                  actors[i].originY += 32;
               }
               actors[i].act((byte)-1);
            }
            // In mode 2 the commit happens after the player-to-player check below, which needs
            // startX as last frame's position.
            if(GameScreen.gameState != 2){
               // startX is committed only inside the playfield and while alive, so a parked actor
               // keeps its off-screen startX.
               if(actors[i].originX >= 10
               && actors[i].originX <= GameScreen.SCREEN_WIDTH-10
               && actors[i].energy > 0) actors[i].startX = (short)actors[i].originX;
               actors[i].startY = (short)actors[i].originY;
            }

            final byte height = actors[i].baseTile;
            switch(GameScreen.gameState){
            case 0:
                  // limit steps 1800, 3600, 5400, 7200, 9000, with setPhase(4) at each step; at
                  // 9000 blackout is set instead.
                  if(scrollY >= limit-GameScreen.SCREEN_HEIGHT){
                     if(limit < 9000){
                        setPhase((byte)4);
                        switch(limit){
                        case 1800:limit=3600;break;
                        case 3600:limit=5400;break;
                        case 5400:limit=7200;break;
                        case 7200:limit=9000;break;
                        default:break;
                        }
                        if(limit >= 5400) speed=3;
                        if(limit==5400) setAction((byte)1);
                     }
                     else if(scrollY >= limit-Sprites.groupHeight[5]/2) blackout=true;
                  }
                  // Falling below the screen ends the run: score goes to unlockTasks and energy
                  // becomes -1.
                  if(actors[i].startY - height > scrollY + GameScreen.SCREEN_HEIGHT){
                     unlockTasks(actors[i].score);
                     actors[i].energy = -1;
                  }
            break;
            case 1:
                  if(actors[i].startY - height > scrollY + GameScreen.SCREEN_HEIGHT){
                     // unlockTasks runs only when energy is already negative, so not on the frame
                     // energy is first set to -1.
                     if(actors[i].energy < 0) unlockTasks(actors[i].score);
                     actors[i].energy = -1;
                  }
                  if((scrollY >> 2) + GameScreen.SCREEN_HEIGHT > Sprites.groupHeight[6] + Sprites.groupHeight[7] + Sprites.groupHeight[7]){//map bottom
                     wrapScroll();
                  }
            break;
            case 2:
                  if(actors[i].startY - height > scrollY + GameScreen.SCREEN_HEIGHT){
                     actors[i].energy = 0;
                     buffer[i] = 9;
                  }
            break;
            default:break;
            }
         }
         else{//landed on the ground
            actors[i].originY = 303 + scrollY;
            // Set once: ticks 130 gives score 30.
            if(actors[i].score == 0) actors[i].score = Math.abs(ticks-100);
            actors[i].lastAction = 15;
            actors[i].moveFlag = -1;

            if(!movingLeft[i] && !movingRight[i]) stepA = 0;
            actors[i].act(stepA);
            actors[i].chargeLevel = speed;
            if(actors[i].originX >= 10
            && actors[i].originX <= GameScreen.SCREEN_WIDTH-10
            && actors[i].energy > 0) actors[i].startX = (short)actors[i].originX;
            actors[i].startY = (short)actors[i].originY;
         }
      }
      for(int i=0;i<2;i++){
         if(_avoid[i] != -1
         && obstacles[_avoid[i]].type != -1
         && (obstacles[_avoid[i]].state & 0x20) != 32){
            obstacles[_avoid[i]].state |= 0x20;
         }
      }

      // Mode 2: player boxes are 14 px wide centred on originX and baseTile tall. When both startX are
      // equal, both blocks below run.
      if(GameScreen.gameState == 2){//players collision-check
            final int xx1=actors[0].originX-7;
            final int xx2=actors[1].originX-7;
            final byte height =  actors[0].baseTile;
            final byte height2 = actors[1].baseTile;
            if(Sprites.intersects(xx1,actors[0].originY-height
                              ,14,height
                              ,xx2,actors[1].originY-height2
                              ,14,height2
            )){
               if(actors[0].startX >= actors[1].startX){
                  //limit the step of both players
                  if(actors[0].originX <= actors[1].originX){
                     int lp;
                     // Once the players have crossed, each one's step is limited to 5 px for
                     // player 0 and 7 px for player 1.
                     if( (lp=actors[0].originX-actors[0].startX) > 5) actors[0].originX = actors[0].startX+5;
                     else if(lp < -5) actors[0].originX = actors[0].startX-5;
                     if( (lp=actors[1].originX-actors[1].startX) > 7) actors[1].originX = actors[1].startX+7;
                     else if(lp < -7) actors[1].originX = actors[1].startX-7;
                  }
                  if(movingLeft[0] && movingRight[1]){
                     // Moving toward each other: both are placed 20 px apart around their midpoint
                     // and stopped.
                     final int n = (actors[0].startX+actors[1].startX)/2;
                     if(actors[0].startX > actors[1].startX){
                         actors[0].originX = n+10;
                         actors[1].originX = n-10;
                     }
                     else{
                         actors[0].originX = n-10;
                         actors[1].originX = n+10;
                     }
                     actors[0].moveSpeed = 0;
                     actors[1].moveSpeed = 0;
                  }
                  else if(movingLeft[0]){
                     // The pushed player stays 14 px away; at the left wall it stops at 10 and the
                     // pusher is held 14 px from it.
                     actors[1].originX = actors[0].originX-14;
                     if(actors[1].originX <= 10){
                        actors[1].originX = 10;
                        actors[0].originX = actors[1].startX+14;
                     }
                     if(actors[1].startX == actors[0].startX) actors[0].originX = actors[0].startX;
                  }
                  else if(movingRight[1]){
                     actors[0].originX = actors[1].originX+14;
                     if(actors[0].originX >= GameScreen.SCREEN_WIDTH-10){
                        actors[0].originX = GameScreen.SCREEN_WIDTH-10;
                        actors[1].originX = actors[0].startX-14;
                     }
                  }
                  else{
                     // p from 0 to 14 means player 1 is within 14 px of the right limit.
                     int p = GameScreen.SCREEN_WIDTH-(actors[1].startX+10);
                     if(p >= 0 && p <= 14){
                        actors[0].originX = GameScreen.SCREEN_WIDTH-10;
                        actors[1].originX = actors[0].originX-14;
                     }
                     else if(actors[1].startX == actors[0].startX) actors[0].originX = actors[0].startX;
                     else actors[0].originX = actors[1].startX+14;
                  }
               }
               if(actors[1].startX >= actors[0].startX){
                  //limit the step of both players
                  if(actors[0].originX >= actors[1].originX){
                     int lp;
                     if( (lp=actors[0].originX-actors[0].startX) > 5) actors[0].originX = actors[0].startX+5;
                     else if(lp < -5) actors[0].originX = actors[0].startX-5;
                     if( (lp=actors[1].originX-actors[1].startX) > 7) actors[1].originX = actors[1].startX+7;
                     else if(lp < -7) actors[1].originX = actors[1].startX-7;
                  }
                  if(movingLeft[1] && movingRight[0]){
                     if(actors[0].originX+14 >= actors[1].originX){
                        final int n = (actors[0].startX+actors[1].startX)/2;
                        if(actors[0].startX > actors[1].startX){
                            actors[0].originX = n+10;
                            actors[1].originX = n-10;
                        }
                        else{
                            actors[0].originX = n-10;
                            actors[1].originX = n+10;
                        }
                     }
                  }
                  else if(movingLeft[1]){
                     actors[0].originX = actors[1].originX-14;
                     if(actors[0].originX <= 10){
                        actors[0].originX = 10;
                        actors[1].originX = actors[0].startX+14;
                     }
                  }
                  else if(movingRight[0]){
                     actors[1].originX = actors[0].originX+14;
                     if(actors[1].originX >= GameScreen.SCREEN_WIDTH-10){
                        actors[1].originX = GameScreen.SCREEN_WIDTH-10;
                        actors[0].originX = actors[1].startX-14;
                     }
                  }
                  else{
                     int p  = GameScreen.SCREEN_WIDTH-(actors[1].startX+10);
                     int p2 = GameScreen.SCREEN_WIDTH-(actors[0].originX+10);
                     if(p >= 0 && p <= 14 && p2 <= p){
                        actors[0].originX = GameScreen.SCREEN_WIDTH-10;
                        actors[1].originX = actors[0].originX-14;
                     }
                     else if(actors[1].originX >= 0 && actors[1].originX <= 21){
                        actors[0].originX = 10;
                        actors[1].originX = actors[0].originX+14;
                     }
                     else actors[0].originX = actors[1].startX-14;
                  }
               }
            }
            for(int i = 0; i < actorCount;i++){
               if(actors[i].originX >= 10
               && actors[i].originX <= GameScreen.SCREEN_WIDTH-10
               && actors[i].energy > 0) actors[i].startX = (short)actors[i].originX;
               actors[i].startY = (short)actors[i].originY;
            }
      }
   }

   private void  spawnObstacles(){

      for(int i = 0; i < 16; i++){
         Sprites.advanceUnit(Obstacle.spriteIndex[i],false);
         if(i == 3)       Sprites.advanceUnit(36,false);
         else if(i == 4)  Sprites.advanceUnit(38,false);
         else if(i == 5){ Sprites.advanceUnit(2,false);Sprites.advanceUnit(20,false);}
         else if(i == 10){Sprites.advanceUnit(12,false);Sprites.advanceUnit(26,false);}
      }
      //free the obstacles that scrolled out at the top
      for(int i = 0;i < obstacles.length; i++){
         if(obstacles[i].type != -1){
            // A type 1 obstacle that neither player stands on gets trigger code 10.
            if(obstacles[i].type == 1 && buffer[0] != i && buffer[1] != i){
               obstacles[i].trigger((byte)10,(byte)0);
            }
            // Obstacles more than 40 px above the top bound are freed; a type 7 also gets its
            // timers and flag reset.
            if(obstacles[i].y < scrollY + Sprites.spriteH[2]-40){
               if(obstacles[i].type == 7){
                  Sprites.resetUnit(17);
                  obstacles[i].timer = 0;
                  obstacles[i].timer2 = 0;
                  obstacles[i].flag = false;
               }
               obstacles[i].type = -1;
               obstacles[i].state = 0;
            }
         }
      }

      //fill the area below the screen with new cells
      if(scrollY % 50 <= speed){
         // Nothing here advances cursorY, so the loop ends only through the calls below.
         while(cursorY < scrollY + GameScreen.SCREEN_HEIGHT + 50){
            final int buf_x = findFreeCell();
            buildCell(buf_x, cellIndex++);
            // cellIndex wraps at ten times the randomEnemies length.
            if(cellIndex >= randomEnemies.length * 10) cellIndex = 0;
            // After blackout in mode 2, three type 0 platforms at x 30, 88 and 146 are placed 10
            // px above cursorY, once.
            if(blackout && GameScreen.gameState == 2){
               obstacles[buf_x].x = 30;obstacles[buf_x].y = (short)(cursorY-10);
               final int buf_x2 = findFreeCell();
               obstacles[buf_x2].x = 88;obstacles[buf_x2].y = (short)(cursorY-10);
               obstacles[buf_x2].type = 0;
               obstacles[buf_x2].state = 0;obstacles[buf_x2].dx = 0;
               final int buf_x3 = findFreeCell();
               obstacles[buf_x3].x = 146;obstacles[buf_x3].y = (short)(cursorY-10);
               obstacles[buf_x3].type = 0;
               obstacles[buf_x3].state = 0;obstacles[buf_x3].dx = 0;
               blackout=false;
            }
         }
      }
   }

    /**
     * Runs once per frame while a round ends. Each outcome sets result at once, shows its title
     * only on frames 11..19, and leaves frames 20..30 unchanged. After frame 30 it moves to phase
     * 6 (win), 7 (lose) or 17 (draw); draw() renders 17 with the lose screens.
     */
    private void updateResult() {
        switch (GameScreen.gameState) {
            case 0:
            {
                // Moves the bonus into the player's score 1000 per call. A bonus of 2500 takes
                // three calls and ends at -500, which the `bonus <= 0` test below still accepts.
                if (bonus > 0) {
                    bonus -= 1000;
                    actors[0].score += 1000;
                }
                // Refills 5 energy per call: 90 reaches 100 in two calls, and 98 overshoots to
                // 103, which still passes the `>= 100` test.
                if (actors[0].energy < 100) {
                    actors[0].energy += 5;
                    setAction((byte) 5);
                }
                // Phase 3 waits until both the bonus drain and the energy refill are done,
                // whichever finishes last.
                if (actors[0].energy >= 100 && bonus <= 0) {
                    setPhase((byte) 3);
                }
                break;
            }
            case 2:
            {
                lines = new String[1];
                switch (GameScreen.game_stageType) {
                    case 0:
                    {
                        // Scores here are tenths of a second, so 123 prints as "12.3s".
                        lines[0] = "1P. " + (actors[0].score / 10) + "." + (actors[0].score % 10) + "s" + " VS " + "2P" + ". " + (actors[1].score / 10) + "." + (actors[1].score % 10) + "s";
                        unlockTasks(actors[0].score);
                        // The smaller absolute time wins, so the sign of either score does not
                        // count.
                        if (abs(actors[0].score) < abs(actors[1].score)) {
                            result = 2;
                            actors[0].act((byte) 18);
                            if (frame > 10 && frame < 20) {
                                title = "YOU WIN";
                            } else if (frame > 30) {
                                setPhase((byte) 6);
                            }
                        } else if (abs(actors[0].score) > abs(actors[1].score)) {
                            result = 1;
                            actors[1].act((byte) 18);
                            if (frame > 10 && frame < 20) {
                                title = "YOU LOSE";
                            } else if (frame > 30) {
                                setPhase((byte) 7);
                            }
                        } else {
                            result = 3;
                            lines[0] = "DRAW GAME";
                            if (frame > 10 && frame < 20) {
                                title = "DRAW GAME";
                            } else if (frame > 30) {
                                setPhase((byte) 17);
                            }
                        }
                        break;
                    }
                    case 1:
                    {
                        lines[0] = actors[0].score + " VS " + actors[1].score;
                        unlockTasks(actors[0].score);
                        // Higher score wins only if the player still has energy or both sides are
                        // out of energy.
                        if (actors[0].score > actors[1].score
                                && (actors[0].energy > 0
                                || (actors[0].energy <= 0 && actors[1].energy <= 0))) {
                            result = 2;
                            unlockTasks(actors[0].score);
                            actors[0].act((byte) 18);
                            if (frame > 10 && frame < 20) {
                                title = "YOU WIN";
                            } else if (frame > 30) {
                                setPhase((byte) 6);
                            }
                        } else if (actors[0].score >= actors[1].score
                                && (actors[0].energy > 0
                                || actors[1].energy <= 0)) {
                            result = 3;
                            if (frame > 10 && frame < 20) {
                                title = "DRAW GAME";
                            } else if (frame > 30) {
                                setPhase((byte) 17);
                            }
                        } else {
                            if (actors[0].energy <= 0 && actors[1].energy > 0) {
                                lines[0] = "YOU LOSE";
                            }
                            result = 1;
                            actors[1].act((byte) 18);
                            if (frame > 10 && frame < 20) {
                                title = "YOU LOSE";
                            } else if (frame > 30) {
                                setPhase((byte) 7);
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        unlockTasks(actors[0].score);
                        // A knockout on energy decides first; the score comparison below is used
                        // only when both or neither side is out.
                        if (actors[1].energy <= 0 && actors[0].energy > 0) {
                            lines[0] = "YOU WIN";
                            result = 2;
                            actors[0].act((byte) 18);
                            if (frame > 10 && frame < 20) {
                                title = "YOU WIN";
                            } else if (frame > 30) {
                                setPhase((byte) 6);
                            }
                        } else if (actors[0].energy <= 0 && actors[1].energy > 0) {
                            lines[0] = "YOU LOSE";
                            result = 1;
                            actors[1].act((byte) 18);
                            if (frame > 10 && frame < 20) {
                                title = "YOU LOSE";
                            } else if (frame > 30) {
                                setPhase((byte) 7);
                            }
                        } else {
                            lines[0] = actors[0].score + " VS " + actors[1].score;
                            if (actors[0].score > actors[1].score) {
                                lines[0] = "YOU WIN";
                                result = 2;
                                actors[0].act((byte) 18);
                                if (frame > 10 && frame < 20) {
                                    title = "YOU WIN";
                                } else if (frame > 30) {
                                    setPhase((byte) 6);
                                }
                            } else if (actors[0].score < actors[1].score) {
                                lines[0] = "YOU LOSE";
                                result = 1;
                                actors[1].act((byte) 18);
                                if (frame > 10 && frame < 20) {
                                    title = "YOU LOSE";
                                } else if (frame > 30) {
                                    setPhase((byte) 7);
                                }
                            } else {
                                lines[0] = "DRAW GAME";
                                result = 3;
                                if (frame > 10 && frame < 20) {
                                    title = "DRAW GAME";
                                } else if (frame > 30) {
                                    setPhase((byte) 17);
                                }
                            }
                        }
                        break;
                    }
                    case 3:
                    {
                        if (matchesMask((byte) 0)) {
                            result = 2;
                            unlockTasks(ticks);
                            // ticks is in tenths of a second, as in the stage 0 format.
                            lines[0] = "1P. " + (ticks / 10) + "." + (ticks % 10) + "s";
                            actors[0].act((byte) 18);
                            if (frame > 10 && frame < 20) {
                                title = "YOU WIN";
                            } else if (frame > 30) {
                                setPhase((byte) 6);
                            }
                        } else if (matchesMask((byte) 1)
                                || (actors[0].energy <= 0 && actors[1].energy > 0)) {
                            result = 1;
                            lines[0] = "YOU LOSE";
                            actors[1].act((byte) 18);
                            if (frame > 10 && frame < 20) {
                                title = "YOU LOSE";
                            } else if (frame > 30) {
                                setPhase((byte) 7);
                            }
                        } else {
                            result = 3;
                            lines[0] = "DRAW GAME";
                            if (frame > 10 && frame < 20) {
                                title = "DRAW GAME";
                            } else if (frame > 30) {
                                setPhase((byte) 17);
                            }
                        }
                        break;
                    }
                    case 4:
                    {
                        lines[0] = "1P. " + actors[0].energy + " VS " + "2P" + ". " + actors[1].energy;
                        if (actors[0].energy > actors[1].energy) {
                            result = 2;
                            unlockTasks(ticks);
                            actors[0].act((byte) 18);
                            if (frame > 10 && frame < 20) {
                                title = "YOU WIN";
                            } else if (frame > 30) {
                                setPhase((byte) 6);
                            }
                        } else if (actors[0].energy < actors[1].energy) {
                            result = 1;
                            actors[1].act((byte) 18);
                            if (frame > 10 && frame < 20) {
                                title = "YOU LOSE";
                            } else if (frame > 30) {
                                setPhase((byte) 7);
                            }
                        } else {
                            result = 3;
                            if (frame > 10 && frame < 20) {
                                title = "DRAW GAME";
                            } else if (frame > 30) {
                                setPhase((byte) 17);
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps limit 1800, 3600, 5400, 7200, 9000 to indexes 0..4 (limit / 1800 - 1). Any other value
     * leaves the stored index unchanged before saving.
     */
    private void applyTimeLimit() {
        // Recorded before saveStage() so the save includes the player's phase bits.
        GameScreen.savedItems = actors[0].phase;
        switch (limit) {
            case 1800:
                GameScreen.savedStage = 0;
                break;
            case 3600:
                GameScreen.savedStage = 1;
                break;
            case 5400:
                GameScreen.savedStage = 2;
                break;
            case 7200:
                GameScreen.savedStage = 3;
                break;
            case 9000:
                GameScreen.savedStage = 4;
                break;
        }
        GameScreen.saveStage();
    }

    /**
     * Stores s as the global score first in every mode. In mode 2 that is all it does, so leaving
     * the result screen falls to updateResult's frame windows.
     */
    private void unlockTasks(int s) {
        GameScreen.score = s;

        switch (GameScreen.gameState) {
            case 0:
            {
                //each phase bit of the player unlocks one task
                if (actors[0].phase > 0) {
                	StringBuffer tmp = new StringBuffer();
                	// Each task is reported once: its flag is set as it is appended, so a later
                	// call skips it.
                	if ((actors[0].phase & 0x10) != 0
                			&& !GameScreen.taskUnlocked[0]) {
                		tmp.append("TIME MATCH\n");
                        GameScreen.taskUnlocked[0] = true;
                	}
                	if ((actors[0].phase & 8) != 0
            			&& !GameScreen.taskUnlocked[1]) {
            			tmp.append("BONUS HIT\n");
            			GameScreen.taskUnlocked[1] = true;
                	}
                    if ((actors[0].phase & 4) != 0
                            && !GameScreen.taskUnlocked[2]) {
                        tmp.append("REVERSED CONTEST\n");
                        GameScreen.taskUnlocked[2] = true;
                    }
                    if ((actors[0].phase & 2) != 0
                            && !GameScreen.taskUnlocked[3]) {
                        tmp.append("ITEM HUNTING\n");
                        GameScreen.taskUnlocked[3] = true;
                    }
                	if ((actors[0].phase & 1) != 0
                        		&& !GameScreen.taskUnlocked[4]) {
                        	tmp.append("POWER UP\n");
                            GameScreen.taskUnlocked[4] = true;
                	}
                	// Images are reloaded and the header is prepended only if at least one new
                	// task was unlocked this call.
                	if (tmp.length() != 0) {
                        GameScreen.saveTasks();
                        tmp.insert(0, "Task unlocked\n");
                        setMessage(tmp.toString());
                	}
                }
                // Here mode means this screen's own mode, not GameScreen.gameState.
                if (mode == 5) {
                    setPhase((byte) 6);
                } else {
                    setPhase((byte) 7);
                }
                break;
            }
            case 2:
            {
                break;
            }
            default:
                if (GameScreen.isRecordQualified()) {
                    setPhase((byte) 6);
                } else {
                    setPhase((byte) 7);
                }
        }
    }

    private void returnToMenu() {
        setAction((byte) 0);
        game.setScene((byte) 3);
    }

    /**
     * Clears the whole screen to black each frame, then draws the current mode's screen. Prompt
     * lines are drawn last, over any mode.
     */
    public final synchronized void draw(Graphics2 g2d) {

        g2d.setColor(0x000000);
        g2d.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);

        switch (mode) {
            case -3:
            {
                // The backlight is flashed once every 50 frames, on frame 25 of each cycle.
                if(frame % 50 == 25) {
                    SoundManager.flashBacklight();
                }
                renderStartScreen(g2d);
                g2d.setColor(16711782);
                if (autoPlay) {
                    g2d.drawString(""
                    		+ countdown + "/" + SoundManager.getCurrentId()
                    		+ " cnt : " + countValue, GameScreen.SCREEN_WIDTH - 80, GameScreen.SCREEN_HEIGHT - 15);
                }
                break;
            }
            case -2:
            {
                if (actionPending) {
                    String message = "DEMO ";

                    if(frame % 50 == 25) {
                        SoundManager.flashBacklight();
                    }
                    drawScene(g2d);
                    // Ten 1-pixel lines at random rows within a 17-pixel band start at
                    // (SCREEN_HEIGHT - 14) >> 1. Minus binds tighter than the shift, so a height of
                    // 320 gives 153.
                    for(int i = 0; i < 10; i++) {
                        int offsetY = GameScreen.randomInt(17);
                        g2d.setColor(0xFFB314);
                        g2d.fillRect(0, (GameScreen.SCREEN_HEIGHT - 14 >> 1) + offsetY, GameScreen.SCREEN_WIDTH, 1);
                    }
                    GameScreen.mediumFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT - 14 >> 1, message, (byte) 1);
                }
                break;
            }
            case 0:
            {
                renderPlayerSelect(g2d);
                break;
            }
            case 2:
            {
                drawGround(g2d);
                break;
            }
            case 3:
            case 14:
            {
                drawScene(g2d);
                if (autoPlay) {
                    //preview of the current platform pattern
                    if (direction == 1) {
                        g2d.setColor(0xffffff);
                        g2d.fillRect(GameScreen.SCREEN_WIDTH - (GameScreen.SCREEN_WIDTH >> 3) - 1, 40, (GameScreen.SCREEN_WIDTH >> 3), (GameScreen.SCREEN_HEIGHT >> 3) + 6);
                        g2d.setColor(0);
                        g2d.drawRect(GameScreen.SCREEN_WIDTH - (GameScreen.SCREEN_WIDTH >> 3) - 1, 40, (GameScreen.SCREEN_WIDTH >> 3), (GameScreen.SCREEN_HEIGHT >> 3) + 6);
                        g2d.setColor(0x009900);
                        int fillHeight = -1;
                        for(int i = 0; i < 10; i++) {
                            // From pattern 6 on, every slot moves down a row. In earlier patterns
                            // only slots with a non-zero tile flag move down, so flagless slots
                            // share the row above. fillHeight starts at -1, so the first moving
                            // slot lands on row 0.
                            if(cursor >= 6 || Obstacle.offsetsY[cursor * 10 + i] != 0) {
                                fillHeight++;
                            }
                            // x offsets are scaled down by 8 to fit the preview box, which is one
                            // eighth of the screen width.
                            g2d.fillRect(GameScreen.SCREEN_WIDTH - (GameScreen.SCREEN_WIDTH >> 3) - 1 + Obstacle.xOffsets[cursor * 10 + i] / 8 - 3, 42 + fillHeight * 3, 7, 1);
                        }
                    }
                }
                if (GameScreen.gameState == 2) {
                    // The band only appears while a title longer than one character is shown.
                    if (title.length() > 1) {
                        for (int i = 0; i < 10; i++) {
                            int offsetY = GameScreen.randomInt(17);
                            g2d.setColor(0xFFB314);
                            g2d.fillRect(0, (GameScreen.SCREEN_HEIGHT - 14 >> 1) + offsetY, GameScreen.SCREEN_WIDTH, 1);
                        }
                    }
                    GameScreen.mediumFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT - 14 >> 1, title, (byte) 1);
                }
                break;
            }
            case 4:
            {
                drawBonusTitle(g2d);
                break;
            }
            case 5:
            {
                drawHeader(g2d);
                break;
            }
            case 6:
            {
                switch (GameScreen.gameState) {
                    case 0:
                    {
                        drawResultItems(g2d);
                        break;
                    }
                    case 1:
                    {
                        drawSurvivalResult(g2d);
                        break;
                    }
                    case 2:
                    {
                        drawResultSimple(g2d);
                        break;
                    }
                }
                break;
            }
            case 7:
            case 17:
            {
                switch (GameScreen.gameState) {
                    case 0:
                    {
                        drawResultWithScroll(g2d);
                        break;
                    }
                    case 1:
                    {
                        drawSurvivalSimple(g2d);
                        break;
                    }
                    case 2:
                    {
                        drawResultSimpleAlt(g2d);
                        break;
                    }
                }
                break;
            }
            case 8:
                renderCheatMode(g2d);
                break;
            case 9:
            {
                renderShowStart(g2d);
                break;
            }
            case 10:
            {
                renderModeMenu(g2d);
                break;
            }
            case 11:
            {
                renderTaskSelect(g2d);
                break;
            }
            case 12:
            {
                renderHighScore(g2d);
                break;
            }
            case 13:
            {
                renderLoading(g2d);
                break;
            }
            case 15:
            {
                drawScene(g2d);
                for(int i = 0; i < 10; i++) {
                    int offsetY = GameScreen.randomInt(17);
                    g2d.setColor(0xFFB314);
                    g2d.fillRect(0, (GameScreen.SCREEN_HEIGHT - 14 >> 1) + offsetY, GameScreen.SCREEN_WIDTH, 1);
                }
                GameScreen.mediumFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT - 14 >> 1, "SKIP", (byte) 1);
                break;
            }
        }
        if (messageLines != null
        		&& (!menuOpen || frame % 4 > 1)) {
            for (int i = 0; i < messageLines.length; i++) {
                GameScreen.mediumFont.drawStringAligned(g2d
                		, GameScreen.SCREEN_WIDTH >> 1
                		, 257 - messageLines.length * 13 / 2 + i * 16
                		, messageLines[i]
                		, (byte) 1);
            }
        }
    }

    private void renderModeMenu(Graphics2 g2d) {
        GameScreen.drawTextPanel(g2d, "TASK MODE");
        GameScreen.mediumFont.drawString(g2d, 36, 77, "GAME MODE:");
        for (int i = 0, yOffset, width = lines.length; i < width; i++) {
            yOffset = 115 + i * 64;
            g2d.drawImage(31
            		, 34
            		, yOffset);
            g2d.drawKeepingClip(31
            		, 34 + Sprites.spriteW[31]
            		, yOffset, 1);
            GameScreen.mediumFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, yOffset + 10, lines[i], (byte) 1);
        }
        drawArrows(g2d);
        // cursor is 1-based here: item 1 sits at y 115 and each later item is 64 pixels lower.
        Sprites.drawUnit(g2d, 6, 29, 115 + (cursor - 1) * 64, 0);
        GameScreen.drawTitleBar(g2d, "SELECT", "BACK");
    }

    private void renderTaskSelect(Graphics2 g2d) {
        GameScreen.drawTextPanel(g2d, "TASK MODE");
        GameScreen.mediumFont.drawString(g2d, RIGHT_EDGE + 2 + 8, BOTTOM_EDGE + 2 + 2, "TASK SELECTION");
        
        //stage levels background
        g2d.drawImage(31, GameScreen.SCREEN_WIDTH - 207, BOTTOM_EDGE + 6 + 17);
        g2d.drawKeepingClip(31, GameScreen.SCREEN_WIDTH - 207 + Sprites.spriteW[31], BOTTOM_EDGE + 6 + 17, 1);
        
        //stage type in center
        GameScreen.mediumFont.setLetterSpacing(2);
        GameScreen.mediumFont.drawStringAligned(g2d
        		, GameScreen.SCREEN_WIDTH >> 1
        		, -5 + BOTTOM_EDGE + 38
        		, options[cursor]
        		, (byte) 1);
        GameScreen.mediumFont.setLetterSpacing(0);
        // Shows a window of score + 1 task lines starting at phase2. level shifts the window up by
        // that many pixels for smooth scrolling.
        for (int taskLineIndex = phase2; taskLineIndex < lines.length && taskLineIndex < phase2 + score + 1; taskLineIndex++) {
            GameScreen.largeFont.drawString(g2d, RIGHT_EDGE + 8, 15 + BOTTOM_EDGE + 60 + (taskLineIndex - phase2) * 14 - level, lines[taskLineIndex]);
        }
        g2d.drawSprite(33, 26
                , 122 + Sprites.spriteH[33] - 4 - 12
                , Sprites.spriteW[33]
                , 12, 0, -(Sprites.spriteH[33] - 4 - 12));
        g2d.drawTransformed(33, 26 + Sprites.spriteW[33]
                , 122 + Sprites.spriteH[33] - 4 - 12
                , Sprites.spriteW[33]
        		, 12, 0, -(Sprites.spriteH[33] - 4 - 12)
        		, 1);
        //bottom layout of screen
        g2d.resetClip();
        g2d.drawImage(34, 28, 221);
        g2d.drawKeepingClip(34, 28 + Sprites.spriteW[34], 221, 1);
        
        // Arrows appear only when there are more lines than the window. With 8 lines and score 5,
        // phase2 runs 0..3 and the down arrow hides at 3.
        if (lines.length > score) {
            if (phase2 != 0 || level > 0) {
                Sprites.drawUnit(g2d, 7, -20 + RIGHT_EDGE + BORDER / 2 - Sprites.unitWidth[7] / 2, -20 + BOTTOM_EDGE + 68, 0);
            }
            if (phase2 != (lines.length - score)) {
                Sprites.drawUnit(g2d, 8, -20 + RIGHT_EDGE + BORDER / 2 - Sprites.unitWidth[8] / 2, -90 + BOTTOM_EDGE + CENTER_Y - Sprites.unitHeight[8], 0);
            }
        }

        if (cursor > 0) {
            Sprites.drawUnit(g2d, 9, -12 + RIGHT_EDGE, BOTTOM_EDGE + 38 - 2, 0);
        }
        if (cursor < options.length - 1) {
            Sprites.drawUnit(g2d, 10, -25 + RIGHT_EDGE + BORDER - Sprites.unitWidth[10], BOTTOM_EDGE + 38 - 2, 0);
        }
        
        // Coming from scene 1 with bonusKind 2, only BACK is offered.
        if (GameScreen.playMode == 1 && bonusKind == 2) {
            GameScreen.drawTitleBar(g2d, null, "BACK");
        } else {
            GameScreen.drawTitleBar(g2d, "SELECT", "BACK");
        }
    }

    private static void renderHighScore(Graphics2 g2d) {
        GameScreen.drawMessagePanel(g2d, "TASK MODE", GameScreen.taskNames[GameScreen.game_stageType]);
        // (240 - width) >> 1 centres the image in a 240-pixel span, since minus binds before the
        // shift.
        g2d.drawImage(18, 240 - Sprites.spriteW[18] >> 1, 67 + (Sprites.groupHeight[13] - Sprites.spriteH[18] >> 1));
        GameScreen.largeFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, 191, "HIGH SCORE", (byte) 1);
        GameScreen.largeFont.drawString(g2d, 46, 217, "1." + GameScreen.taskRecordBy[GameScreen.game_stageType]);
        String recordNumber;
        // Stage types 0, 3 and 4 keep best records in tenths of a second, shown as "12.3s"; the
        // rest show the count followed by a dot.
        switch (GameScreen.game_stageType) {
            default:
            {
                recordNumber = GameScreen.taskRecord[GameScreen.game_stageType] + ".";
                break;
            }
            case 0:
            case 3:
            case 4:
            {
                //time records are kept in tenths of a second
                recordNumber = (GameScreen.taskRecord[GameScreen.game_stageType] / 10) + "." + (GameScreen.taskRecord[GameScreen.game_stageType]) % 10 + "s";
                break;
            }
        }

        GameScreen.largeFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH - 46, 217, recordNumber, (byte) 2);

        GameScreen.drawTitleBar(g2d, "NEXT", null);
    }

    private static void renderLoading(Graphics2 g2d) {
        g2d.setColor(1);
        g2d.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        GameScreen.largeFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT - 10 >> 1, "LOADING", (byte) 1);
    }

    private void renderPlayerSelect(Graphics2 g2d) {
        GameScreen.drawMessagePanel(g2d, title, "PLAYER SELECTION");
        g2d.drawImage(18, 240 - Sprites.spriteW[18] >> 1, 67 + (Sprites.groupHeight[13] - Sprites.spriteH[18] >> 1));
        Sprites.drawUnit(g2d, 43, 26 + Sprites.groupWidth[13] / 3, GameScreen.SCREEN_HEIGHT - 70, 0);
        GameScreen.largeFont.drawStringAligned(g2d, 26 + Sprites.groupWidth[13] / 3, GameScreen.SCREEN_HEIGHT - 70, "Conroy", (byte) 1);
        Sprites.drawUnit(g2d, 60, 26 + Sprites.groupWidth[13] * 2 / 3, GameScreen.SCREEN_HEIGHT - 70, 0);
        GameScreen.largeFont.drawStringAligned(g2d, 26 + Sprites.groupWidth[13] * 2 / 3, GameScreen.SCREEN_HEIGHT - 70, "Josie", (byte) 1);
        // The two choices sit at one third and two thirds of the frame width; cursor 0 or 1 moves
        // the marker to (1 + cursor) / 3.
        Sprites.drawUnit(g2d, 8, 26 + Sprites.groupWidth[13] * (1 + cursor) / 3 - Sprites.unitWidth[8] / 2, GameScreen.SCREEN_HEIGHT - 48 - 45 - 65 + 30, 0);
        if (GameScreen.playMode == 1 && bonusKind == 2) {
            GameScreen.drawTitleBar(g2d, null, "BACK");
        } else {
            GameScreen.drawTitleBar(g2d, "SELECT", "BACK");
        }
    }

    private void renderCheatMode(Graphics2 g2d) {
        GameScreen.drawTextPanel(g2d, "CHEATMODE");
        GameScreen.drawTitleBar(g2d, "YES", "NO");
        // direction is 0 or 1 here and is shown as page "1/2" or "2/2".
        GameScreen.largeFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH * 7 / 8, GameScreen.SCREEN_HEIGHT - 50, (direction + 1) + "/2", (byte) 2);
        /*
         * cheat stage info.
         */
        switch (direction) {
            case 0:
            {
            	GameScreen.largeFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, 77, "ONE PLATFORM:", (byte) 1);
                obstacles[obstacles.length - 1].draw(g2d, 0, 0);
                break;
            }
            case 1:
            {
            	GameScreen.largeFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, 77, "PLATFORM PATTERN: ", (byte) 1);
            	GameScreen.largeFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, 91, "PATTERN " + cursor, (byte) 1);
                g2d.setColor(0xffffff);
                g2d.fillRect(GameScreen.SCREEN_WIDTH >> 2, 107, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT >> 1);
                g2d.setColor(0);
                g2d.drawRect(GameScreen.SCREEN_WIDTH >> 2, 107, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT >> 1);
                g2d.setColor(0x009900);
                int fillHeight = -1;
                for (int i = 0; i < 10; i++) {
                    // Same row rule as the in-game preview, drawn larger: x offsets are halved and
                    // rows are 10 pixels apart.
                    if(cursor >= 6 || Obstacle.offsetsY[cursor * 10 + i] != 0) {
                        fillHeight++;
                    }

                    g2d.fillRect(((GameScreen.SCREEN_WIDTH) >> 2) + Obstacle.xOffsets[cursor * 10 + i] / 2 - 15, 107 + fillHeight * 10 + 5, 29, 6);
                }
                if (cursor > 0) {
                    Sprites.drawUnit(g2d, 9, (GameScreen.SCREEN_WIDTH) / 8, 89, 0);
                    Sprites.advanceUnit(9, false);
                }
                // ROW_COUNT - 1 is the last pattern, so the right arrow hides there.
                if (cursor < ROW_COUNT - 1) {
                    Sprites.drawUnit(g2d, 10, ((GameScreen.SCREEN_WIDTH) * 7 / 8 - Sprites.unitWidth[10]), 89, 0);
                    Sprites.advanceUnit(10, false);
                }
                break;
            }
        }
    }

    private void renderStartScreen(Graphics2 g2d) {
        Sprites.drawGroup(g2d, 5, 0, GameScreen.SCREEN_HEIGHT - Sprites.groupHeight[5], 0);

        Sprites.drawUnit(g2d, 5, 100, 158 + GameScreen.SCREEN_HEIGHT - Sprites.groupHeight[5], 0);

        Sprites.drawUnit(g2d, 15, -5, 270, 0);
        for (int i = 0; i < obstacles.length; i++) {
            if(obstacles[i].type != -1) {
                obstacles[i].draw(g2d, 0, scrollY);
            }
        }
        g2d.resetClip();
        // Drawn from last to first so actor 0 ends up on top.
        for (int i = (actorCount - 1); i >= 0; i--) {
            actors[i].draw(g2d, 0, scrollY);
        }
        g2d.resetClip();
        drawHud(g2d, 0, 0);
        
        g2d.resetClip();
        // Covers the whole screen with a 16-pixel grid of tile 206 over the scene, so the text
        // below sits on top of it.
        for (int i = 0; i < GameScreen.SCREEN_WIDTH; i += 16) {
            for (int j = 0; j < GameScreen.SCREEN_HEIGHT; j += 16) {
                g2d.drawImage(206, i, j);
            }
        }
        //current line is typed out up to charIndex, earlier lines scroll upwards
        int height = 90;
        // A negative charIndex skips the line being typed, and earlier lines then start at y 90
        // instead of 77.
        if (charIndex >= 0) {
            banner.drawCharsAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, 90, lines[cursor].toCharArray(), 0, charIndex, (byte) 1);
            height -= 13;
        }
        // Earlier lines stack upward 13 pixels apart and stop once y reaches 0 or below.
        for (int i = (cursor - 1); i >= 0 && height > 0; i--, height -= 13) {
            banner.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, height, lines[i], (byte) 1);
        }
    }

    private void renderShowStart(Graphics2 g2d) {
        drawTrack(g2d, 0);
        // The world is drawn only on frames where frame % 10 is 6..9, giving a flashing start
        // screen.
        if (frame % 10 > 5) {
            for (int i = 0; i < obstacles.length; i++) {
                if (obstacles[i].type != -1) {
                    obstacles[i].draw(g2d, 0, scrollY);
                }
            }
            for (int i = (actorCount - 1); i >= 0; i--) {
                if (cooldowns[i] == 0 || (cooldowns[i] % 2) == 0) {
                    actors[i].draw(g2d, 0, scrollY);
                }
            }
        }
        Sprites.drawUnit(g2d, 3, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT - Sprites.unitHeight[3] >> 1, 0);
        byte visible;
        // The HUD slides down 2 pixels per frame from minus half the image height at frame 20 and
        // is held at 0 once it turns positive. A 40-pixel image starts at -20 and settles at frame
        // 30.
        if ((visible = (byte) (-Sprites.spriteH[2] / 2 + 2 * (frame - 20))) > 0) {
            visible = 0;
        }
        drawHud(g2d, 0, visible);
    }

    private void drawGround(Graphics2 g) {
        drawTrack(g, 0);
        // Subtraction binds tighter than >>, so the y is (SCREEN_HEIGHT - unitHeight[3]) / 4,
        // rounded down.
        Sprites.drawUnit(g, 3, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT - Sprites.unitHeight[3] >> 2, 0);
        Sprites.drawUnit(g, introY1, introX1, 295, 0);
        Sprites.drawUnit(g, introY2, introX2, 295, 0);
        g.resetClip();
        if (!introDone) {
            g.drawImage(40, 60, 295);
            g.drawImage(40, 0, 295);
            g.drawImage(40, 120, 295);
            g.drawImage(40, 180, 295);
        } else if (GameScreen.gameState != 2) {
            g.drawImage(40, 60, 295);
            // The image at x 60 stays; the other three show when frame % 3 is 1 or 2 and are
            // hidden when it is 0.
            if (frame % 3 >= 1) {
                g.drawImage(40, 0, 295);
                g.drawImage(40, 120, 295);
                g.drawImage(40, 180, 295);
            }
        } else {
            g.drawImage(40, 0, 295);
            g.drawImage(40, 120, 295);
            // In mode 2 the images at x 0 and 120 stay, and the other two blink on the same
            // three-tick cycle.
            if (frame % 3 >= 1) {
                g.drawImage(40, 60, 295);
                g.drawImage(40, 180, 295);
            }
        }
        g.resetClip();
        byte hudY;
        // The HUD starts half its height above the screen and slides down 2 px per frame tick
        // after tick 20, then stays at 0. With spriteH[2] at 20, frame 22 gives -6 and 25
        // gives 0.
        if ((hudY = (byte) (-Sprites.spriteH[2] / 2 + 2 * (frame - 20))) > 0)
            hudY = 0;
        drawHud(g, 0, hudY);
    }

    // Draws the scrolling background; frm is the horizontal shake offset.
    private void drawTrack(Graphics2 g, int frm) {
        if (GameScreen.gameState == 0) {
            // The mode-0 track moves at a sixth of scrollY and goes through five stages. First
            // background 1 alone, then background 1 followed by the first two loop tiles, then the
            // repeating loop. Next comes the last loop screen followed by end pieces 4 and 5, and
            // last the end pieces scroll until piece 5 sits on the screen bottom.
            int pos = scrollY / 6;
            // Integer division gives the number of whole 1028-px loops; with groupHeight[1] at 300,
            // (1500 - 300) / 1028 is 1.
            int loops = (1500 - Sprites.groupHeight[1]) / 1028;
            if (pos < Sprites.groupHeight[1] - GameScreen.SCREEN_HEIGHT) {
                Sprites.drawGroup(g, 1, 0 + frm, -pos, 0);
            } else {
                if (pos >= Sprites.groupHeight[1]) {
                    if (pos < Sprites.groupHeight[1] + 1028 * loops - GameScreen.SCREEN_HEIGHT) {
                        int offset = (pos - Sprites.groupHeight[1]) % 1028;
                        int top = 0;
                        int start = 0;
                        int idx = 0;
                        for (int k = 0; k < pattern.length; k++) {
                            // With <=, an offset exactly on a tile boundary picks the tile ending
                            // there, which lands fully above the screen. The do-while then covers
                            // the screen with the following tiles.
                            if (offset <= top + Sprites.groupHeight[pattern[k]]) {
                                idx = k;
                                start = top;
                                break;
                            }
                            top += Sprites.groupHeight[pattern[k]];
                        }
                        int y = start - offset;
                        do {
                            g.resetClip();
                            g.setColor(0xFF0000);
                            // The red line is filled before the tile, so it shows only through
                            // transparent pixels in the tile's last two rows.
                            g.fillRect(2 + frm, y + Sprites.groupHeight[pattern[idx]] - 2, 172, 2);
                            Sprites.drawGroup(g, pattern[idx], 0 + frm, y, 0);
                            y += Sprites.groupHeight[pattern[idx]];
                            idx = (idx + 1) % pattern.length;
                        } while (y <= GameScreen.SCREEN_HEIGHT);
                        return;
                    }
                    byte[] hw = {4, 5};
                    int endHeight = Sprites.groupHeight[4] + Sprites.groupHeight[5];
                    if (pos < Sprites.groupHeight[1] + 1028 * loops) {
                        int offset = (pos - Sprites.groupHeight[1]) % 1028;
                        int top = 0;
                        int start = 0;
                        int idx = 0;
                        for (int k = 0; k < pattern.length; k++) {
                            if (offset < top + Sprites.groupHeight[pattern[k]]) {
                                idx = k;
                                start = top;
                                break;
                            }
                            if (offset >= 708 && offset <= 712)
                                top += Sprites.groupHeight[pattern[k]] - 3;
                            else
                                top += Sprites.groupHeight[pattern[k]];
                        }
                        int y = start - offset;
                        Sprites.drawGroup(g, pattern[idx], 0 + frm, y, 0);
                        // Only one loop tile is drawn here; the end pieces fill the space below it
                        // when it ends above the screen bottom.
                        if (y + Sprites.groupHeight[pattern[idx]] < GameScreen.SCREEN_HEIGHT) {
                            int endY = y + Sprites.groupHeight[pattern[idx]];
                            Sprites.drawGroup(g, hw[0], 0 + frm, endY, 0);
                            Sprites.drawGroup(g, hw[1], 0 + frm, endY + Sprites.groupHeight[hw[0]], 0);
                        }
                        return;
                    }
                    int past;
                    // past counts pixels scrolled beyond the loop. While both end pieces still
                    // reach below the screen they scroll; otherwise piece 5 is pinned to the
                    // bottom.
                    if (-(past = pos - Sprites.groupHeight[1] - 1028 * loops) + endHeight > GameScreen.SCREEN_HEIGHT) {
                        g.resetClip();
                        // Piece 4 is skipped once it lies entirely above the screen.
                        if (-past + Sprites.groupHeight[hw[0]] > 0)
                            Sprites.drawGroup(g, hw[0], 0 + frm, 0 - past, 0);
                        if (-past + Sprites.groupHeight[hw[0]] + Sprites.groupHeight[hw[1]] > 0) {
                            Sprites.drawGroup(g, hw[1], 0 + frm, Sprites.groupHeight[hw[0]] - past, 0);
                            // Animation 5 sits 158 px below the top of piece 5 in both branches,
                            // so it does not jump when piece 5 becomes pinned.
                            Sprites.drawUnit(g, 5, 100, 158 + Sprites.groupHeight[hw[0]] - past, 0);
                            return;
                        }
                    } else {
                        g.resetClip();
                        Sprites.drawGroup(g, 5, 0 + frm, GameScreen.SCREEN_HEIGHT - Sprites.groupHeight[5], 0);
                        Sprites.drawUnit(g, 5, 100, 158 + GameScreen.SCREEN_HEIGHT - Sprites.groupHeight[5], 0);
                    }
                    return;
                }
                Sprites.drawGroup(g, 1, 0 + frm, -pos, 0);
                g.resetClip();
                g.setColor(0xFF0000);
                // Same as in the loop: the line shows only through transparent rows at the bottom
                // of the tile drawn over it.
                g.fillRect(0 + frm, Sprites.groupHeight[pattern[0]] + Sprites.groupHeight[1] - pos - 2, 176, 2);
                Sprites.drawGroup(g, pattern[0], 0 + frm, Sprites.groupHeight[1] - pos, 0);
                if (Sprites.groupHeight[pattern[0]] + Sprites.groupHeight[1] - pos < GameScreen.SCREEN_HEIGHT) {
                    Sprites.drawGroup(g, pattern[1], 0 + frm, Sprites.groupHeight[pattern[0]] + Sprites.groupHeight[1] - pos, 0);
                }
                g.resetClip();
            }
        } else if (GameScreen.gameState == 1 || GameScreen.gameState == 2) {
            // Modes 1 and 2 scroll at a quarter of scrollY; in mode 2 with game_stageType 0 the
            // background stands still.
            int screenScroll = scrollY >> 2;
            if (GameScreen.gameState == 2 && GameScreen.game_stageType == 0)
                screenScroll = 0;
            if (screenScroll < Sprites.groupHeight[6] - GameScreen.SCREEN_HEIGHT) {
                Sprites.drawGroup(g, 6, 0 + frm, -screenScroll, 0);
                return;
            }
            if (screenScroll < Sprites.groupHeight[6]) {
                Sprites.drawGroup(g, 6, 0 + frm, -screenScroll, 0);
                Sprites.drawGroup(g, 7, -1 + frm, -screenScroll + Sprites.groupHeight[6], 0);
                return;
            }
            // Once background 6 has left the screen, background 7 repeats with period
            // groupHeight[7]. The two copies drawn here fill the screen only while groupHeight[7] is
            // at least SCREEN_HEIGHT.
            int tileOffset = (screenScroll - Sprites.groupHeight[6]) % Sprites.groupHeight[7];
            Sprites.drawGroup(g, 7, -1 + frm, -tileOffset, 0);
            if (-tileOffset + Sprites.groupHeight[7] < GameScreen.SCREEN_HEIGHT) {
                Sprites.drawGroup(g, 7, -1 + frm, -tileOffset + Sprites.groupHeight[7], 0);
            }
        }
    }

    // Shifts the scroll position and everything placed on the track up by four tile heights
    private void wrapScroll() {
        // Subtracting four tile heights from scrollY lowers scrollY >> 2 by exactly one
        // groupHeight[7], so the repeating tile in drawTrack stays on the same pixel. With
        // groupHeight[7] at 100, wrap is 400 and the tile offset is unchanged.
        int wrap = Sprites.groupHeight[7] << 2;
        scrollY = (short) (scrollY - wrap);
        // Each value shifted here is drawn at its y minus scrollY, so it must drop by the same
        // wrap or it jumps on screen by wrap pixels.
        actors[0].startY -= wrap;
        ticks -= wrap;
        for (int i = 0; i < obstacles.length; i++) {
            // Obstacles with type -1 are not drawn, so their y is left as is.
            if (obstacles[i].type != -1)
                obstacles[i].y -= wrap;
        }
        cursorY -= wrap;
        if (ready) {
            // Slots whose x is 0 are empty and keep their y.
            for (int i = 0; i < slots.length; i += 2) {
                if (slots[i + 0] != 0)
                    slots[i + 1] -= wrap;
            }
        }
    }

    private void drawHud(Graphics2 g, int frm, int offsetY) {
        if (GameScreen.gameState != 2) {
            g.resetClip();
            g.drawImage(2, 0 + frm, offsetY);
            g.drawKeepingClip(2, Sprites.spriteW[2] + frm, offsetY, 1);
            g.drawImage(3, (GameScreen.SCREEN_WIDTH - Sprites.spriteW[3] >> 1) + frm, offsetY + 1);
            // Bar width scales with energy out of 100, so a 40-px bar at energy 55 is 22 px wide.
            g.drawSprite(4, (GameScreen.SCREEN_WIDTH - Sprites.spriteW[4] >> 1) + frm, offsetY + 5, Sprites.spriteW[4] * actors[0].energy / 100, Sprites.spriteH[4], 0, 0);
            g.resetClip();
            // Scores are shortened with K / M suffixes
            byte len;
            String scoreText;
            // Outside mode 2, scores under six digits show in full. 123456 shows as "123.4K",
            // 1234567 as "1234K" and 12345678 as "12.3M". Nine digits show in whole millions, and
            // ten or more as "9999M".
            if ((len = (byte) new StringBuffer().append("").append(actors[0].score).toString().length()) < 6) {
                scoreText = new StringBuffer().append("").append(actors[0].score).toString();
            } else if (len < 8) {
                String head = new StringBuffer().append("").append(actors[0].score / 1000).toString();
                if (len < 7)
                    head = new StringBuffer().append(head).append(".").append(actors[0].score % 1000 / 100).toString();
                scoreText = new StringBuffer().append(head).append("K").toString();
            } else if (len < 10) {
                String head = new StringBuffer().append("").append(actors[0].score / 1000000).toString();
                if (len < 9)
                    head = new StringBuffer().append(head).append(".").append(actors[0].score % 1000000 / 100000).toString();
                scoreText = new StringBuffer().append(head).append("M").toString();
            } else {
                scoreText = "9999M";
            }
            String depthText;
            if (depth <= 9999)
                depthText = new StringBuffer().append(depth < 0 ? 0 : (int) depth).append("m").toString();
            else
                depthText = new StringBuffer().append(depth / 1000).append("K").append("m").toString();
            GameScreen.mediumFont.drawStringAligned(g, 2 + (Sprites.spriteW[3] >> 1), offsetY + 3, depthText, (byte) 1);
            GameScreen.mediumFont.drawStringAligned(g, -7 + GameScreen.SCREEN_WIDTH - (Sprites.spriteW[3] >> 1), offsetY + 3, scoreText, (byte) 1);
            return;
        }
        g.resetClip();
        g.drawImage(2, 0 + frm, offsetY + 0);
        g.drawKeepingClip(2, Sprites.spriteW[2] + frm, offsetY + 0, 1);
        g.drawKeepingClip(189, (GameScreen.SCREEN_WIDTH >> 1) - Sprites.spriteW[189] + frm, offsetY + 0, 1);
        g.drawImage(189, (GameScreen.SCREEN_WIDTH >> 1) + frm, offsetY + 0);
        // largeFont is shared, so letter spacing 1 is set back to 0 once the timer is drawn.
        GameScreen.largeFont.setLetterSpacing(1);
        GameScreen.largeFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + frm, offsetY + 0, "time", (byte) 1);
        // The timer shows ticks divided by 10, so ticks 137 shows as 13.
        GameScreen.largeFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + frm, offsetY + 10, new StringBuffer().append("").append(ticks / 10).toString(), (byte) 1);
        GameScreen.largeFont.setLetterSpacing(0);
        switch (GameScreen.game_stageType) {
            case 0:
                GameScreen.mediumFont.drawStringAligned(g, 40 + frm, offsetY + 4, "1P", (byte) 1);
                GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH - 40 + frm, offsetY + 4, "2P", (byte) 1);
                return;
            case 1: {
                byte len;
                String scoreText;
                // Mode 2 abbreviates one digit earlier than the single-player HUD. 12345 shows as
                // "12.3K", 123456 as "123K" and 1234567 as "1.2M", and nine or more digits as
                // "9999M".
                if ((len = (byte) new StringBuffer().append("").append(actors[0].score).toString().length()) < 5) {
                    scoreText = new StringBuffer().append("").append(actors[0].score).toString();
                } else if (len < 7) {
                    String head = new StringBuffer().append("").append(actors[0].score / 1000).toString();
                    if (len < 6)
                        head = new StringBuffer().append(head).append(".").append(actors[0].score % 1000 / 100).toString();
                    scoreText = new StringBuffer().append(head).append("K").toString();
                } else if (len < 9) {
                    String head = new StringBuffer().append("").append(actors[0].score / 1000000).toString();
                    if (len < 8)
                        head = new StringBuffer().append(head).append(".").append(actors[0].score % 1000000 / 100000).toString();
                    scoreText = new StringBuffer().append(head).append("M").toString();
                } else {
                    scoreText = "9999M";
                }
                GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH - 30 >> 2) + frm, offsetY + 4, new StringBuffer().append("1P:").append(scoreText).toString(), (byte) 1);
                byte len2;
                String scoreText2;
                if ((len2 = (byte) new StringBuffer().append("").append(actors[1].score).toString().length()) < 5) {
                    scoreText2 = new StringBuffer().append("").append(actors[1].score).toString();
                } else if (len2 < 7) {
                    String head = new StringBuffer().append("").append(actors[1].score / 1000).toString();
                    if (len2 < 6)
                        head = new StringBuffer().append(head).append(".").append(actors[1].score % 1000 / 100).toString();
                    scoreText2 = new StringBuffer().append(head).append("K").toString();
                } else if (len2 < 9) {
                    String head = new StringBuffer().append("").append(actors[1].score / 1000000).toString();
                    if (len2 < 8)
                        head = new StringBuffer().append(head).append(".").append(actors[1].score % 1000000 / 100000).toString();
                    scoreText2 = new StringBuffer().append(head).append("M").toString();
                } else {
                    scoreText2 = "9999M";
                }
                GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + 15 + (GameScreen.SCREEN_WIDTH - 30 >> 2) + frm, offsetY + 4, new StringBuffer().append("2P:").append(scoreText2).toString(), (byte) 1);
                return;
            }
            case 2:
            case 4:
                GameScreen.mediumFont.drawString(g, 3 + frm, offsetY + 4, "1P");
                GameScreen.mediumFont.drawString(g, 164 + frm, offsetY + 4, "2P");
                g.drawImage(3, 22 + frm, offsetY + 1);
                g.drawImage(3, 188 + frm, offsetY + 1);
                g.drawSprite(4, 23 + frm, offsetY + 5, Sprites.spriteW[4] * actors[0].energy / 100, Sprites.spriteH[4], 0, 0);
                g.drawSprite(4, 189, offsetY + 5, Sprites.spriteW[4] * actors[1].energy / 100, Sprites.spriteH[4], 0, 0);
                break;
            case 3: {
                GameScreen.mediumFont.drawString(g, 3 + frm, offsetY + 4, "1P");
                GameScreen.mediumFont.drawString(g, 166, offsetY + 4, "2P");
                // Two icons per direction: the second one when the player's phase contains the mask
                int[] icons;
                // icons holds five pairs, so mapDirection must return 0 to 4. A mask of 0 always
                // matches and picks the second icon of its pair.
                int iconA = (icons = new int[]{195, 190, 196, 191, 197, 192, 198, 193, 199, 194})[mapDirection((int) attackMaskA) * 2 + ((attackMaskA & actors[0].phase) == attackMaskA ? 1 : 0)];
                int iconB = icons[mapDirection((int) attackMaskB) * 2 + ((attackMaskB & actors[0].phase) == attackMaskB ? 1 : 0)];
                int iconC = icons[mapDirection((int) attackMaskC) * 2 + ((attackMaskC & actors[0].phase) == attackMaskC ? 1 : 0)];
                // The icons share a bottom edge at offsetY + 17 and sit side by side with 1-px
                // gaps.
                g.drawImage(iconA, 22 + frm, offsetY + 17 - Sprites.spriteH[iconA]);
                g.drawImage(iconB, 22 + Sprites.spriteW[iconA] + 1 + frm, offsetY + 17 - Sprites.spriteH[iconB]);
                g.drawImage(iconC, 22 + Sprites.spriteW[iconA] + Sprites.spriteW[iconB] + 2 + frm, offsetY + 17 - Sprites.spriteH[iconC]);
                int iconA2 = icons[mapDirection((int) attackMaskA) * 2 + ((attackMaskA & actors[1].phase) == attackMaskA ? 1 : 0)];
                int iconB2 = icons[mapDirection((int) attackMaskB) * 2 + ((attackMaskB & actors[1].phase) == attackMaskB ? 1 : 0)];
                int iconC2 = icons[mapDirection((int) attackMaskC) * 2 + ((attackMaskC & actors[1].phase) == attackMaskC ? 1 : 0)];
                g.drawImage(iconA2, 188, offsetY + 17 - Sprites.spriteH[iconA2]);
                g.drawImage(iconB2, 188 + Sprites.spriteW[iconA2] + 1, offsetY + 17 - Sprites.spriteH[iconB2]);
                g.drawImage(iconC2, 188 + Sprites.spriteW[iconA2] + Sprites.spriteW[iconB2] + 2, offsetY + 17 - Sprites.spriteH[iconC2]);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Layers go back to front: track, bonus backdrop, obstacles, actor effects, actors, target
     * markers, items and HUD. Floating texts and the bonus and countdown overlays come last.
     */
    private void drawScene(Graphics2 g) {
        // Screen shake during the first frames of a spawn phase
        if (ready && selected < 10)
            shakeX = (selected % 3 - 1) * 3;
        else
            shakeX = 0;

        // shakeX cycles -3, 0, 3 as selected runs from 0 to 9.
        drawTrack(g, shakeX);
        if (bonusActive) {
            g.resetClip();
            for (int ty = 0; ty < GameScreen.SCREEN_HEIGHT; ty += Sprites.spriteH[118]) {
                g.drawImage(118, 0 + shakeX, ty);
                g.drawKeepingClip(118, Sprites.spriteW[118] + shakeX, ty, 1);
            }
            // history holds x, y and length for 15 streaks, so it needs at least 45 entries.
            for (int i = 0; i < 15; i++) {
                g.setColor(16777214);
                g.fillRect(history[i * 3 + 0] + shakeX, history[i * 3 + 1], 1, history[i * 3 + 2]);
            }
        }
        for (int i = 0; i < obstacles.length; i++) {
            // In mode 2 with game_stageType 0, obstacles lower than 303 px on screen are hidden; the
            // row of image 40 is drawn along that line right after.
            if (obstacles[i].type != -1 && (GameScreen.gameState != 2 || GameScreen.game_stageType != 0 || obstacles[i].y - scrollY <= 303)) {
                if (obstacles[i].state > -1)
                    obstacles[i].draw(g, 0 + shakeX, scrollY);
                else
                    obstacles[i].draw(g, 0 + shakeX, scrollY - 2);
            }
        }
        if (GameScreen.gameState == 2 && GameScreen.game_stageType == 0) {
            g.drawImage(40, 60 + shakeX, 303);
            g.drawImage(40, 0 + shakeX, 303);
            g.drawImage(40, 120 + shakeX, 303);
            g.drawImage(40, 180 + shakeX, 303);
        }
        g.setColor(0xFF0066);
        if (autoPlay) {
            g.drawString(new StringBuffer().append("").append(scrollY).append(" / ").append(limit - 200).toString(), 15 + shakeX, GameScreen.SCREEN_HEIGHT - 15);
            g.drawString(new StringBuffer().append("").append(countdown).append("/").append(SoundManager.getCurrentId()).append(" cnt : ").append(countValue).toString(), GameScreen.SCREEN_WIDTH - 80 + shakeX, GameScreen.SCREEN_HEIGHT - 15);
        }
        // Counting down draws actor 0 last, above the others. All effects are drawn in this first
        // pass, so no effect covers any actor.
        for (int d = actorCount - 1; d >= 0; d--) {
            switch (actors[d].lastAction) {
                case 5:
                    if (actors[d].moveFlag > 0 && (actors[d].action <= 2 || actors[d].action == 13))
                        Sprites.drawUnit(g, 2, actors[d].startX + shakeX, actors[d].startY - 30 - scrollY, 0);
                    break;
                case 6:
                    g.resetClip();
                    if (actors[d].moveFlag > 4) {
                        g.setColor(-12584253);
                        g.fillRect(actors[d].startX - 10 + shakeX, 0, 20, actors[d].startY + 2 - scrollY);
                        g.setColor(-13575485);
                        g.fillRect(actors[d].startX - 11 + shakeX, 0, 1, actors[d].startY + 2 - scrollY);
                        g.fillRect(actors[d].startX + 10 + shakeX, 0, 1, actors[d].startY + 2 - scrollY);
                        break;
                    }
                    if (actors[d].moveFlag <= 4 && actors[d].moveFlag > 0) {
                        g.setColor(-12584253);
                        // Below moveFlag 5 the beam narrows to 1 + 4 * moveFlag px centred on the
                        // actor; moveFlag 3 gives 13 px starting 6 px left of startX. It runs from
                        // the screen top to 2 px below startY.
                        g.fillRect(actors[d].startX - actors[d].moveFlag * 2 + shakeX, 0, 1 + actors[d].moveFlag * 4, actors[d].startY + 2 - scrollY);
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    if (actors[d].action == 13) {
                        Sprites.drawUnit(g, Obstacle.spriteIndex[actors[d].lastAction], actors[d].startX + shakeX, actors[d].startY - 35 - actors[d].moveFlag * 3 - scrollY, 0);
                        g.resetClip();
                    }
                    break;
                default:
                    break;
            }
            if (actors[d].action == 12) {
                // Kind 0 is raised 6 px, any other kind 1 px.
                int lift = actors[d].kind == 0 ? 6 : 1;
                Sprites.drawUnit(g, 1, actors[d].startX - 0 + shakeX, actors[d].startY - (byte) lift - scrollY, 0);
                Sprites.advanceUnit(1, false);
            }
            g.resetClip();
        }
        for (int d = actorCount - 1; d >= 0; d--) {
            // Blink while invincible
            if (cooldowns[d] == 0 || cooldowns[d] % 2 == 0)
                actors[d].draw(g, 0 + shakeX, scrollY);
            g.resetClip();
            if (autoPlay) {
                g.setColor(0xFF0000);
                g.fillRect(actors[d].startX - 10 + shakeX, actors[d].startY - actors[d].baseTile - 5 - scrollY, 20 * actors[d].energy / 100, 3);
                g.drawString(new StringBuffer().append("").append(actors[d].energy).toString(), actors[d].startX + 15 + shakeX, actors[d].startY - actors[d].baseTile - 5 - scrollY);
                g.drawString(new StringBuffer().append("").append(actors[d].score).toString(), actors[d].startX - 5 + shakeX, actors[d].startY - actors[d].baseTile - 15 - scrollY);
                g.setColor(0x666666);
                g.drawRect(actors[d].startX - 10 + shakeX, actors[d].startY - actors[d].baseTile - 5 - scrollY, 20, 3);
            }
        }
        // buffer is read only when lastAction is 3 or 4, so it must hold a valid obstacle
        // index then.
        if (actors[0].lastAction == 3 && obstacles[buffer[0]].state > -1) {
            Sprites.drawUnit(g, 36, obstacles[buffer[0]].x - 0 + shakeX, obstacles[buffer[0]].y - scrollY, 0);
        } else if (actors[0].lastAction == 4 && obstacles[buffer[0]].state > -1) {
            Sprites.drawUnit(g, 38, obstacles[buffer[0]].x - 0 + shakeX, obstacles[buffer[0]].y - scrollY, 0);
        }
        if (GameScreen.gameState == 2) {
            // Player 2's marker is drawn only in mode 2.
            if (actors[1].lastAction == 3 && obstacles[buffer[1]].state > -1) {
                Sprites.drawUnit(g, 36, obstacles[buffer[1]].x - 0 + shakeX, obstacles[buffer[1]].y - scrollY, 0);
            } else if (actors[1].lastAction == 4 && obstacles[buffer[1]].state > -1) {
                Sprites.drawUnit(g, 38, obstacles[buffer[1]].x - 0 + shakeX, obstacles[buffer[1]].y - scrollY, 0);
            }
        }
        g.resetClip();
        g.setColor(0xFFFF00);
        if (ready) {
            for (int i = 0; i < slots.length; i += 2) {
                if (slots[i + 0] != 0)
                    g.drawImage(7, slots[i + 0] - 0 + shakeX, slots[i + 1] - scrollY);
            }
        }
        // Drawn after actors and items, so the HUD covers them.
        drawHud(g, shakeX, 0);
        // Floating bonus text is skipped in mode 2 with game_stageType 3, where the HUD shows attack
        // icons.
        if (GameScreen.gameState != 2 || GameScreen.game_stageType != 3) {
            for (int d = actorCount - 1; d >= 0; d--) {
                switch (actors[d].lastAction) {
                    case 5:
                        if (actors[d].moveFlag > 0 && (actors[d].action <= 2 || actors[d].action == 13)) {
                            // moveFlag 7 gives multiplier 2 and "+400", raised 6 px. The text is
                            // hidden while moveFlag % 5 is 3 or 4.
                            int multiplier = actors[d].moveFlag / 5 + 1;
                            int rise = 3 * (actors[d].moveFlag % 5);
                            if (actors[d].moveFlag % 5 < 3) {
                                String bonusText = new StringBuffer().append("+").append(200 * multiplier).toString();
                                int halfWidth = GameScreen.mediumFont.measureString(bonusText) / 2;
                                int textX;
                                // The text is kept on screen with a 2-px margin.
                                if (actors[d].startX < halfWidth) {
                                    textX = halfWidth + 2;
                                } else if (actors[d].startX + halfWidth > GameScreen.SCREEN_WIDTH) {
                                    textX = GameScreen.SCREEN_WIDTH - halfWidth - 2;
                                } else {
                                    textX = actors[d].startX;
                                }
                                GameScreen.mediumFont.drawStringAligned(g, textX + shakeX, actors[d].startY - 40 - rise - scrollY, bonusText, (byte) 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (bonusActive) {
            Sprites.drawUnit(g, 13, (GameScreen.SCREEN_WIDTH >> 1) - 10, THIRD_HEIGHT, 0);
            // The bonus lines appear only after animation 13 has finished, and they rise 2 px per
            // waitCount.
            if (Sprites.isLastFrame(13)) {
                int textRise = 2 * waitCount;
                if (GameScreen.gameState == 0) {
                    GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 10 + THIRD_HEIGHT + 12 - textRise, "+20000", (byte) 1);
                    GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + shakeX, THIRD_HEIGHT - textRise, new StringBuffer().append("").append(counter).append(" OF 5").toString(), (byte) 1);
                    GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, -10 + THIRD_HEIGHT - 12 - textRise, "FETCH THE STONE!", (byte) 1);
                } else if (GameScreen.gameState == 1) {
                    GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 10 + THIRD_HEIGHT + 12 - textRise, "+20000", (byte) 1);
                    GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + shakeX, THIRD_HEIGHT - textRise, "FETCH THE STONE!", (byte) 1);
                }
            }
        }
        // The unqualified mode is this screen's own byte field, not GameScreen.gameState. The countdown
        // needs GameScreen.gameState 2 with game_stageType 0 and this field at 3.
        if (GameScreen.gameState == 2 && GameScreen.game_stageType == 0 && mode == 3) {
            g.resetClip();
            g.setColor(16777214);
            // Countdown pie with tenths of a second
            if (100 - ticks >= 0) {
                // The pie starts at 90 degrees and loses 3.6 degrees per ticks tick. The text
                // shows the remaining 100 - ticks in tenths, so ticks 25 gives a 270-degree
                // sweep and "7.5".
                g.fillArc((GameScreen.SCREEN_WIDTH >> 1) - 20 + shakeX, (GameScreen.SCREEN_HEIGHT >> 1) - 20, 40, 40, 90, 360 - ticks * 36 / 10 % 360);
                GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + shakeX, GameScreen.SCREEN_HEIGHT - 17 >> 1, new StringBuffer().append("").append((100 - ticks) / 10).append(".").append((100 - ticks) % 10).toString(), (byte) 1);
                return;
            }
            g.fillArc((GameScreen.SCREEN_WIDTH >> 1) - 20 + shakeX, (GameScreen.SCREEN_HEIGHT >> 1) - 20, 40, 40, 0, 360);
            GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + shakeX, GameScreen.SCREEN_HEIGHT - 17 >> 1, new StringBuffer().append("").append((100 - ticks) / 10).append(".").append((100 - ticks) % 10).toString(), (byte) 1);
        }
    }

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
		if (GameScreen.gameState != 0) {
			GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, (GameScreen.SCREEN_HEIGHT >> 1) - 14, title, (byte) 1);
		} else {
			g.drawImage(6, GameScreen.SCREEN_WIDTH - Sprites.spriteW[6] >> 1, (GameScreen.SCREEN_HEIGHT >> 1) - Sprites.spriteH[6] - 2);
		}
		if (bonus > 0) {
			GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT >> 1, new StringBuffer().append("+").append(bonus).toString(), (byte) 1);
		}
	}

	private void drawHeader(Graphics2 g) {
		drawScene(g);
		Sprites.drawUnit(g, 4, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT - Sprites.unitHeight[4] >> 1, 0);
	}

	private void drawResultItems(Graphics2 g) {
		GameScreen.drawTextPanel(g, "RESULT");
		GameScreen.drawTitleBar(g, "NEXT", null);
		g.drawImage(19, 45, 75);
		if (actors[0].kind == 1) {
			g.drawImage(20, 102, 90);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 130, title, (byte) 1);
		score = 2;
		for (int idx = cursor; idx < cursor + score + 1 && idx < lines.length; idx++) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 169 + Sprites.spriteH[77] + 2 + (idx - cursor) * (GameScreen.largeFont.getGlyphHeight() + 2) - level, lines[idx], (byte) 1);
		}
		if ((actors[0].phase & 16) == 16) {
			g.drawImage(77, 50, 159);
		} else {
			g.drawImage(35, 50, 159);
		}
		if ((actors[0].phase & 8) == 8) {
			g.drawImage(84, 81, 155);
		} else {
			g.drawImage(36, 81, 155);
		}
		if ((actors[0].phase & 4) == 4) {
			g.drawImage(93, 106, 151);
		} else {
			g.drawImage(37, 106, 151);
		}
		if ((actors[0].phase & 2) == 2) {
			g.drawImage(101, 132, 148);
		} else {
			g.drawImage(38, 132, 148);
		}
		if ((actors[0].phase & 1) == 1) {
			g.drawImage(105, 154, 149);
		} else {
			g.drawImage(39, 154, 149);
		}
		if (lines.length > score) {
			if (cursor != 0 || level > 0) {
				Sprites.drawUnit(g, 7, (GameScreen.SCREEN_WIDTH >> 1) - Sprites.unitWidth[7] / 2, 67 + Sprites.groupHeight[14] - Sprites.unitHeight[7] - 60, 0);
			}
			if (cursor < lines.length - score) {
				Sprites.drawUnit(g, 8, (GameScreen.SCREEN_WIDTH >> 1) - Sprites.unitWidth[8] / 2, 67 + Sprites.groupHeight[14] - Sprites.unitHeight[8], 0);
			}
		}
		g.resetClip();
		GameScreen.drawMenuPanel(g, textTable);
	}

	private void drawSurvivalResult(Graphics2 g) {
		if (frame < 20) {
			drawScene(g);
			g.resetClip();
			Sprites.drawUnit(g, 14, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT >> 1, 0);
			return;
		}
		GameScreen.drawTextPanel(g, "RESULT");
		GameScreen.drawTitleBar(g, "NEXT", null);
		g.drawImage(19, 45, 75);
		if (actors[0].kind == 1) {
			g.drawImage(20, 102, 90);
		}
		int yOffset = 136;
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 136, title, (byte) 1);
		yOffset += 19;
		int n = lines.length;
		for (int i = 0; i < n; i++) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, yOffset, lines[i], (byte) 1);
			yOffset += 14;
		}
		yOffset += 5;
		GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, yOffset, "SURVIVAL MODE", (byte) 1);
		yOffset += 17;
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, yOffset, new StringBuffer().append("").append(actors[0].score).toString(), (byte) 1);
	}

	private void drawResultSimple(Graphics2 g) {
		GameScreen.drawTextPanel(g, "RESULT");
		if (GameScreen.playMode != 1 || bonusKind != 2) {
			GameScreen.drawTitleBar(g, "NEXT", null);
		}
		g.resetClip();
		if (actors[0].kind == 0) {
			g.drawImage(24, 45, 75);
		} else {
			g.drawImage(23, 45, 75);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 131, title, (byte) 1);
		int i = 0;
		int line = 159;
		int n = lines.length;
		for (; i < n; ) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, line, lines[i], (byte) 1);
			i++;
			line += 14;
		}
	}

	private void drawResultWithScroll(Graphics2 g) {
		if (frame < 20) {
			drawScene(g);
			Sprites.drawUnit(g, 14, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT >> 1, 0);
			return;
		}
		GameScreen.drawTextPanel(g, "RESULT");
		GameScreen.drawTitleBar(g, "NEXT", null);
		g.drawImage(21, 45, 75);
		if (actors[0].kind == 0) {
			g.drawImage(22, 83, 85);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 125, title, (byte) 1);
		score = 2;
		for (int idx = cursor; idx < cursor + score + 1 && idx < lines.length; idx++) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 172 + Sprites.spriteH[77] + 2 + (idx - cursor) * 14 - level, lines[idx], (byte) 1);
		}
		if ((actors[0].phase & 16) == 16) {
			g.drawImage(77, 50, 159);
		} else {
			g.drawImage(35, 50, 159);
		}
		if ((actors[0].phase & 8) == 8) {
			g.drawImage(84, 81, 155);
		} else {
			g.drawImage(36, 81, 155);
		}
		if ((actors[0].phase & 4) == 4) {
			g.drawImage(93, 106, 151);
		} else {
			g.drawImage(37, 106, 151);
		}
		if ((actors[0].phase & 2) == 2) {
			g.drawImage(101, 132, 148);
		} else {
			g.drawImage(38, 132, 148);
		}
		if ((actors[0].phase & 1) == 1) {
			g.drawImage(105, 154, 149);
		} else {
			g.drawImage(39, 154, 149);
		}
		if (lines.length > score) {
			if (cursor != 0 || level > 0) {
				Sprites.drawUnit(g, 7, (GameScreen.SCREEN_WIDTH >> 1) - Sprites.unitWidth[7] / 2, 67 + Sprites.groupHeight[14] - Sprites.unitHeight[7] - 60, 0);
			}
			if (cursor < lines.length - score) {
				Sprites.drawUnit(g, 8, (GameScreen.SCREEN_WIDTH >> 1) - Sprites.unitWidth[8] / 2, 67 + Sprites.groupHeight[14] - Sprites.unitHeight[8], 0);
			}
		}
		g.resetClip();
		GameScreen.drawMenuPanel(g, textTable);
	}

	private void drawSurvivalSimple(Graphics2 g) {
		if (frame < 20) {
			drawScene(g);
			g.resetClip();
			Sprites.drawUnit(g, 14, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT >> 1, 0);
			return;
		}
		GameScreen.drawTextPanel(g, "RESULT");
		GameScreen.drawTitleBar(g, "NEXT", null);
		g.drawImage(21, 45, 75);
		if (actors[0].kind == 0) {
			g.drawImage(22, 83, 85);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 136, title, (byte) 1);
		GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 162, "SURVIVAL MODE", (byte) 1);
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 174, new StringBuffer().append("").append(actors[0].score).toString(), (byte) 1);
	}

	private void drawResultSimpleAlt(Graphics2 g) {
		GameScreen.drawTextPanel(g, "RESULT");
		if (GameScreen.playMode != 1 || bonusKind != 2) {
			GameScreen.drawTitleBar(g, "NEXT", null);
		}
		g.resetClip();
		g.drawImage(21, 45, 75);
		if (actors[0].kind == 0) {
			g.drawImage(22, 83, 85);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 131, title, (byte) 1);
		int i = 0;
		int line = 159;
		int n = lines.length;
		for (; i < n; ) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, line, lines[i], (byte) 1);
			i++;
			line += 14;
		}
	}

	// =====================================================================
	// Input handling - Keys pressed
	// =====================================================================
	public final void onKeyPressed(int keyCode) {
		cellStart = keyCode;

		if (pendingAction == 2 && mode != 10) {
			GameScreen.game_sceneState = 0;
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
				handleKey(keyCode);
				break;

			default:
				switch (keyCode) {
					case -7:
						SoundManager.stopAll();
						GameScreen.game_sceneState = 5;
						game.setScene((byte) 6);
						break;
					case -6:
						GameScreen.game_sceneState = 3;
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
				GameScreen.game_sceneState = 7;
				game.setScene((byte) 14);
				break;

			case -6:
			case -5:
			case 53:
				actionPending = true;
				break;

			case -2:
			case 56:
				if (cursor != 2 && !waiting) {
					messageLines = null;
					cursor = 2;
					dirty2 = true;
				}
				break;

			case -1:
			case 50:
				if (cursor != 1 && !waiting) {
					messageLines = null;
					cursor = 1;
					dirty2 = true;
				}
				break;
		}
	}

	private void handleListKey(int keyCode) {
		if (GameScreen.playMode == 0 || bonusKind == 1) {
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
					GameScreen.game_sceneState = 7;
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
					GameScreen.game_sceneState = 7;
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
		if (textTable != null) {
			if (keyCode == 53 || keyCode == -5 || keyCode == -6 || keyCode == -7) {
				setMessage((String) null);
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
		if (GameScreen.gameState == 2 && GameScreen.playMode == 1 && bonusKind != 1) {
			switch (keyCode) {
				case -7:
					GameScreen.gameState = 2;
					GameScreen.game_sceneState = 7;
					game.setScene((byte) 14);
					if (bonusKind == 2) {
						setLocalState((byte) 2);
					}
					break;
			}
		} else {
			switch (keyCode) {
				case -7:
					GameScreen.game_sceneState = 0;
					if (GameScreen.gameState == 2) {
						GameScreen.gameState = 2;
						GameScreen.game_sceneState = 7;
						game.setScene((byte) 14);
					} else {
						GameScreen.game_sceneState = 2;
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
						GameScreen.playerCursor = 1;
						dirty2 = true;
					}
					break;

				case -3:
				case 52:
					if (cursor != 0) {
						cursor = 0;
						GameScreen.playerCursor = 0;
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
		if (GameScreen.gameState == 2 && bonusKind != 0 && pendingAction == 2) {
			GameScreen.game_sceneState = 0;
			returnToMenu();
			return;
		}

		if (GameScreen.gameState == 2 && bonusKind == 2) {
			switch (keyCode) {
				case -4:
				case 54:
					sendPacket(new byte[]{15, 2});
					break;

				case -3:
				case 52:
					sendPacket(new byte[]{15, 1});
					break;

				case -7:
					sendPacket(new byte[]{18});
					resetState();
					SoundManager.stopAll();
					GameScreen.game_sceneState = 5;
					game.setScene((byte) 6);
					break;

				case -6:
					sendPacket(new byte[]{18});
					resetState();
					GameScreen.game_sceneState = 3;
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
				if (GameScreen.gameState == 2 && GameScreen.game_stageType == 2) {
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
				if (GameScreen.gameState == 2 && GameScreen.game_stageType == 2) {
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
				if (GameScreen.gameState == 2 && bonusKind == 1) {
					sendPacket(new byte[]{17});
				}
				resetState();
				SoundManager.stopAll();
				GameScreen.game_sceneState = 5;
				game.setScene((byte) 6);
				break;

			case -6:
				if (GameScreen.gameState == 2 && bonusKind == 1) {
					sendPacket(new byte[]{17});
				}
				resetState();
				GameScreen.game_sceneState = 3;
				returnToMenu();
				break;
		}
	}

	public final void onKeyReleased(int keyCode) {
		cellStart = -9999;
		if (GameScreen.gameState == 2 && bonusKind == 2) {
			if (mode != 3) {
				return;
			}
			switch (keyCode) {
				case -4:
				case 54:
					sendPacket(new byte[]{16, 2});
					break;

				case -3:
				case 52:
					sendPacket(new byte[]{16, 1});
					break;
			}
			return;
		}

		if (mode == 3 || mode == 4 || mode == 5 || mode == 15) {
			switch (keyCode) {
				case -4:
				case 54:
					if (GameScreen.gameState == 2 && GameScreen.game_stageType == 2) {
						movingLeft[0] = false;
					} else {
						movingRight[0] = false;
					}
					break;

				case -3:
				case 52:
					if (GameScreen.gameState == 2 && GameScreen.game_stageType == 2) {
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
				waiting = false;
				break;
			case 2:
				setLocalState((byte) 2);
				waiting = false;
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
				waiting = false;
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
							setPhase((byte) 0);
							sendPacket(new byte[]{2, mode});
						}
						break;
					case 2:
						if (mode == 13) {
							setPhase((byte) 2);
							sendPacket(new byte[]{2, mode});
						}
						break;
					case 4:
						if (mode == 3) {
							setPhase((byte) 4);
							sendPacket(new byte[]{2, mode});
						} else if (mode == 14) {
							setPhase((byte) 4);
							sendPacket(new byte[]{2, mode});
						}
						break;
					case 11:
						if (mode == 10) {
							setPhase((byte) 11);
							sendPacket(new byte[]{2, mode});
						} else {
							setPhase((byte) 11);
							sendPacket(new byte[]{2, mode});
						}
						break;
					case 13:
						if (mode == 0) {
							setPhase((byte) 13);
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
				sendPacket(new byte[]{11, 3});
				break;
			case 4:
				cursor = data[1];
				actionPending = true;
				break;
			case 6:
				if (data.length < 2) {
					break;
				}
				cursor = (byte) ((data[1] + 1) % 2);
				dirty2 = true;
				sendPacket(new byte[]{11, 6});
				break;
			case 7:
				actionPending = true;
				sendPacket(new byte[]{8, cursor});
				break;
			case 9: {
				for (int i = 1; i < data.length && i - 1 < randomEnemies.length; i++) {
					randomEnemies[i - 1] = data[i];
				}
				sendPacket(new byte[]{11, 9});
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
					actors[j].score = Utils.toInt(data[2 + 5 * i], data[3 + 5 * i], data[4 + 5 * i], data[5 + 5 * i]);
					actors[j].energy = data[6 + 5 * i];
					j--;
				}
				ticks = Utils.toInt(data[12], data[13], data[14], data[15]);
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
					actors[j].score = Utils.toInt(data[13 + 14 * i], data[14 + 14 * i], data[15 + 14 * i], data[16 + 14 * i]);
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


    /** Send the packet that belongs to the current phase. */
    private void sendStateUpdate() {
        switch (mode) {
            case 3:
            case 14: {
                // Host: build 41-byte state packet with actor and obstacle data
                final byte[] array = new byte[41];
                array[0] = 12;
                final byte[] array2 = shortToBytes((short) scrollY);
                array[1] = array2[0];
                array[2] = array2[1];

                for (int i = 0; i < actorCount; ++i) {
                    final byte[] array3 = shortToBytes(actors[i].startX);
                    array[3 + i * 14] = array3[0];
                    array[3 + i * 14 + 1] = array3[1];

                    final byte[] array4 = shortToBytes(actors[i].startY);
                    array[5 + i * 14] = array4[0];
                    array[5 + i * 14 + 1] = array4[1];

                    array[7 + i * 14] = actors[i].action;
                    array[8 + i * 14] = actors[i].moveFlag;

                    array[9 + i * 14] = actors[i].lastAction;
                    array[10 + i * 14] = buffer[i];
                    array[11 + i * 14] = actors[i].phase;
                    array[12 + i * 14] = actors[i].energy;

                    final byte[] array5 = intToBytes(actors[i].score);
                    array[13 + i * 14] = array5[0];
                    array[14 + i * 14] = array5[1];
                    array[15 + i * 14] = array5[2];
                    array[16 + i * 14] = array5[3];
                }
                // This is the first byte after two 14-byte actor blocks: 3 + 2 × 14 = 31.
                byte b = 31;
                for (byte b2 = 0; b2 < obstacles.length; ++b2) {
                    final byte[] array6 = array;
                    final int index = b++;
                    final byte frameByte = obstacles[b2].state;
                    array6[index] = frameByte;
                }
                sendPacket(array);
                return;
            }

            case 13: {
                // Phase 13 sends nothing until dirty is set. opponentHint then picks the reply,
                // and any other hint sends nothing.
                if (!dirty) {
                    break;
                }
                switch (opponentHint) {
                    case 0: {
                        // Type 9 carries every randomEnemies byte after the type byte.
                        final byte[] array = new byte[randomEnemies.length + 1];
                        array[0] = 9;
                        System.arraycopy(randomEnemies, 0, array, 1, randomEnemies.length);
                        sendPacket(array);
                        return;
                    }
                    case 9: {
                        // Stage type 3 also reports attackMaskA and both used items. Other stages
                        // send a bare 14.
                        if (GameScreen.game_stageType == 3) {
                            sendPacket(new byte[]{13, attackMaskA, attackMaskB, attackMaskC});
                            return;
                        }
                        sendPacket(new byte[]{14});
                        return;
                    }
                    case 13: {
                        sendPacket(new byte[]{14});
                        return;
                    }
                    case 14: {
                        setPhase((byte) 2);
                        sendPacket(new byte[]{1, 2});
                        return;
                    }
                    default:
                        break;
                }
                return;
            }

            case 6:
            case 7:
            case 17: {
                if (actionPending) {
                    setPhase((byte) 11);
                    sendPacket(new byte[]{1, 11});
                    return;
                }
                break;
            }

            case 2: {
                if (dirty) {
                    setPhase((byte) 3);
                    sendPacket(new byte[]{1, 3});
                    return;
                }
                break;
            }

            case 11: {
                if (dirty2) {
                    // In phase 11 both packets can go out in the same call, before the change to
                    // phase 0.
                    sendPacket(new byte[]{3, tileData[cursor]});
                }
                if (actionPending) {
                    sendPacket(new byte[]{4, GameScreen.game_stageType});
                }
                if (dirty) {
                    setPhase((byte) 0);
                    sendPacket(new byte[]{1, 0});
                    return;
                }
                break;
            }

            case 4: {
                // Here actionPending also marks the phase 4 announcement as sent, so it goes out
                // on the first call only.
                if (!actionPending) {
                    sendPacket(new byte[]{1, 4});
                    actionPending = true;
                }
                if (dirty && result != 0) {
                    // Byte 0 is the type and byte 1 the result. Each actor takes five bytes from
                    // byte 2 (score, then energy), and ticks fills bytes 12–15. Two actors
                    // fill bytes 2–11, so a third would overwrite ticks.
                    final byte[] array = new byte[16];
                    array[0] = 21;
                    array[1] = result;

                    for (int i = 0; i < actorCount; ++i) {
                        final byte[] array2 = intToBytes(actors[i].score);
                        array[2 + i * 5] = array2[0];
                        array[2 + i * 5 + 1] = array2[1];
                        array[2 + i * 5 + 2] = array2[2];
                        array[2 + i * 5 + 3] = array2[3];
                        array[2 + i * 5 + 4] = actors[i].energy;
                    }
                    final byte[] array3 = intToBytes(ticks);
                    array[12] = array3[0];
                    array[13] = array3[1];
                    array[14] = array3[2];
                    array[15] = array3[3];
                    sendPacket(array);
                    // dirty is cleared only after the result goes out, so the result packet is
                    // sent once each time dirty is set.
                    dirty = false;
                    return;
                }
                break;
            }

            case 0: {
                if (dirty2) {
                    sendPacket(new byte[]{6, cursor});
                }
                if (actionPending) {
                    sendPacket(new byte[]{7, cursor});
                }
                if (dirty) {
                    setPhase((byte) 13);
                    sendPacket(new byte[]{1, 13});
                    return;
                }
                break;
            }

            case 12: {
                if (pendingAction == 1 && bonusKind == 1) {
                    // Phase 12 only repeats its own phase number, and only when pendingAction is
                    // 1 and the role is server.
                    sendPacket(new byte[]{1, mode});
                    return;
                }
                break;
            }

            case 10: {
                if (pendingAction == 1 && bonusKind == 1) {
                    setPhase((byte) 11);
                    sendPacket(new byte[]{1, 11});
                    return;
                }
                break;
            }

            default:
                break;
        }
    }

    /** Split an int into four bytes, most significant first. */
    private static byte[] intToBytes(int i) {
        final byte[] array = new byte[4];
        array[0] = (byte) (i >> 24 & 0xff);
        array[1] = (byte) (i >> 16 & 0xff);
        array[2] = (byte) (i >> 8 & 0xff);
        array[3] = (byte) (i & 0xff);
        return array;
    }

    // ── Bluetooth management ────────────────────────────────────────

    /** Start the Bluetooth connection as server (1) or client (2). */
    private boolean startConnection(byte role) {
        if (!BtConnection.isSupported()) {
            setLocalState((byte) 5);
            // When Bluetooth is unsupported no role is kept, so the checks elsewhere for
            // bonusKind 1 or 2 both fail.
            bonusKind = 0;
            return false;
        } else {
            switch (role) {
                case 1:
                    boolean serverStarted = BtManager.getInstance().startServer(1, "60606060606012345678901234567890", this);
                    if (!serverStarted) {
                        setLocalState((byte) 3);
                        return false;
                    }
                    setLocalState((byte) 7);
                    break;
                case 2:
                    boolean clientStarted = BtManager.getInstance().startClient("60606060606012345678901234567890", this);
                    if (!clientStarted) {
                        setLocalState((byte) 3);
                        return false;
                    }
                    setLocalState((byte) 8);
            }

            // The role is stored only after setup succeeds. A failed setup returns earlier and
            // leaves the previous role.
            bonusKind = role;
            return true;
        }
    }

    /** Set the local connection state and show the corresponding status message. */
    private void setLocalState(byte newState) {
        pendingAction = newState;
        switch (newState) {
            case 1:
                messageLines = GameScreen.mediumFont.wrapText("READY".toCharArray(), 200);
                menuOpen = false;
                break;
            case 2:
                messageLines = GameScreen.mediumFont.wrapText("DISCONNECTED".toCharArray(), 200);
                menuOpen = false;
                BtManager.getInstance().abort();
                break;
            case 3:
                messageLines = GameScreen.mediumFont.wrapText("PLEASE TURN ON THE BLUETOOTH".toCharArray(), 200);
                menuOpen = false;
                if (BtManager.getInstance() != null) {
                    BtManager.getInstance().abort();
                }
                break;
            case 4:
                messageLines = GameScreen.mediumFont.wrapText("ACCEPTED".toCharArray(), 200);
                menuOpen = false;
                break;
            case 5:
                messageLines = GameScreen.mediumFont.wrapText("BLUETOOTH DISABLED".toCharArray(), 200);
                menuOpen = false;
                break;
            case 6:
                messageLines = GameScreen.mediumFont.wrapText("REJECTED".toCharArray(), 200);
                menuOpen = false;
                BtManager.getInstance().abort();
                break;
            case 7:
                messageLines = GameScreen.mediumFont.wrapText("WAITING".toCharArray(), 200);
                // menuOpen is true only in the waiting and connecting states.
                menuOpen = true;
                break;
            case 8:
                messageLines = GameScreen.mediumFont.wrapText("CONNECTING".toCharArray(), 200);
                menuOpen = true;
                break;
            case 10:
                // States 10 and 11 change the message only for the matching role, but
                // pendingAction is stored either way.
                if (bonusKind == 2) {
                    messageLines = GameScreen.mediumFont.wrapText("WAITING SERVER".toCharArray(), 200);
                    menuOpen = true;
                }
                break;
            case 11:
                if (bonusKind == 1) {
                    messageLines = GameScreen.mediumFont.wrapText("WAITING CLIENT".toCharArray(), 200);
                    menuOpen = true;
                }
                break;
            case 12:
                if (bonusKind == 2) {
                    messageLines = GameScreen.mediumFont.wrapText("READY".toCharArray(), 200);
                    menuOpen = false;
                    // The nested call ends in state 1, so pendingAction reads 1, not 12 or 13.
                    this.setLocalState((byte) 1);
                }
                break;
            case 13:
                if (bonusKind == 1) {
                    messageLines = GameScreen.mediumFont.wrapText("READY".toCharArray(), 200);
                    menuOpen = false;
                    this.setLocalState((byte) 1);
                }
        }

    }

    // ── Drawing ─────────────────────────────────────────────────────

    /** Step the two arrow images and move them toward their target position. */
    private void animateArrows() {
        Sprites.advanceUnit(42, false);
        Sprites.advanceUnit(59, false);
        // boxWidth steps 42 → 47 → 53 while bannerX differs from bannerY. Once they match it
        // steps back 53 → 47 → 42, and boxHeight follows with 59, 63 and 69. drawArrows draws
        // these two values as its images.
        switch (boxWidth) {
            case 42:
                if (bannerX != bannerY) {
                    boxWidth = 47;
                    boxHeight = 63;
                } else {
                    // The target is recomputed only at rest. Cursor 1 gives 115 + 0 + 5 = 120, and
                    // cursor 2 gives 184.
                    bannerY = 115 + (cursor - 1) * 64 + 5;
                }
                break;
            case 47:
                if (bannerX != bannerY) {
                    boxWidth = 53;
                    boxHeight = 69;
                } else {
                    boxWidth = 42;
                    boxHeight = 59;
                }
                break;
            case 53:
                if (bannerX != bannerY) {
                    boolean below = bannerX < bannerY;
                    bannerX += below ? 15 : -15;
                    // The arrows snap to the target when the gap is under one step. From 100
                    // toward 120, the next step is 115, then 120 directly.
                    if (GameScreen.abs(bannerY - bannerX) < 15) {
                        bannerX = bannerY;
                    }
                } else {
                    boxWidth = 47;
                    boxHeight = 63;
                }
        }

    }

    /** Draw the two arrow images on both sides of the screen centre. */
    private void drawArrows(Graphics2 g) {
        // Both images share y = bannerX and sit 20 pixels to either side of the centre.
        Sprites.drawUnit(g, boxWidth, (GameScreen.SCREEN_WIDTH >> 1) - 20, bannerX, 0);
        Sprites.drawUnit(g, boxHeight, (GameScreen.SCREEN_WIDTH >> 1) + 20, bannerX, 0);
    }

    /** Set a status message — wraps the text at screen width. */
    private void setMessage(String text) {
        statusText = text;
        // Null or empty text clears the wrapped lines. textTable is static, so every instance
        // shares it.
        if (statusText == null || statusText.length() == 0) {
            textTable = null;
        } else {
            textTable = GameScreen.largeFont.wrapText(text.toCharArray(), GameScreen.SCREEN_WIDTH - 40);
        }
    }

    // ── Input ───────────────────────────────────────────────────────

    /** Handle a key press on the game screen. */
    private void handleKey(int key) {
        switch (key) {
            case -7: {
                // Both soft-key cases reset obstacles[9].type to -1 and go to phase 3. This one fills
                // randomEnemies with GameScreen.randomInt(21).
                autoPlay = false;
                for (int i = 0; i < randomEnemies.length; ++i) {
                    randomEnemies[i] = (byte) GameScreen.randomInt(21);
                }

                obstacles[9].type = (byte) -1;
                this.setPhase((byte) 3);
                break;
            }
            case -6: {
                autoPlay = true;

                // Only in row mode (direction 1) is every offset set to the current cursor.
                if (direction == 1) {
                    for (int i = 0; i < randomEnemies.length; ++i) {
                        randomEnemies[i] = cursor;
                    }
                }

                obstacles[9].type = (byte) -1;
                this.setPhase((byte) 3);
                break;
            }
            case -4:
            case 54: {
                if (direction == 0) {
                    // Tile mode cycles the type through 0–14 and copies it into cursor. From -1
                    // this gives 0.
                    obstacles[9].type = (byte) ((1 + obstacles[9].type) % 15);
                    cursor = obstacles[9].type;
                } else if (cursor < ROW_COUNT - 1) {
                    ++cursor;
                }
                break;
            }
            case -3:
            case 52: {
                if (direction == 0) {
                    // Adding 15 before the modulo keeps the result non-negative: type 0 goes to 14
                    // and type -1 to 13.
                    obstacles[9].type = (byte) ((-1 + obstacles[9].type + 15) % 15);
                    cursor = obstacles[9].type;
                } else if (cursor > 0) {
                    --cursor;
                }
                break;
            }
            case -2:
            case 56: {
                if (direction != 1) {
                    // Switching mode resets cursor to 0, because the modes give it different
                    // ranges.
                    direction = 1;
                    cursor = 0;
                }
                break;
            }
            case -1:
            case 50: {
                if (direction != 0) {
                    direction = 0;
                    cursor = 0;
                }
                break;
            }
            case 49: {
                actors[0].phase = 31;
                setPhase((byte) 5);
                break;
            }
            case 51: {
                actors[0].phase = 31;
                unlockTasks(actors[0].score);
                break;
            }
            case 55: {
                setPhase((byte) 15);
                break;
            }
            case 57: {
                actors[0].phase = 13;
                setPhase((byte) 7);
                break;
            }
        }

        // Set idle animation frame based on current tile
        switch ((int) (obstacles[9].type)) {
            case 1:
                obstacles[9].state = (byte) 10;
                break;
            case 3:
                obstacles[9].dx = (byte) -4;
                break;
            case 4:
                obstacles[9].dx = (byte) 4;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                obstacles[9].state = (byte) 8;
                // fall through
            default:
                obstacles[9].dx = (byte) 0;
        }
    }

    // ── Frame update ────────────────────────────────────────────────

    /** Slide the intro images into place and react to animation unit 3 finishing. */
    private void updateIntro() {
        Sprites.advanceUnit(65, false);
        Sprites.advanceUnit(49, false);
        Sprites.advanceUnit(66, false);
        Sprites.advanceUnit(48, false);
        Sprites.advanceUnit(59, false);
        Sprites.advanceUnit(42, false);
        // Unit 3 is advanced only once both images have settled and frame exceeds 20.
        if (introDone && frame > 20) {
            Sprites.advanceUnit(3, false);
        }

        // Move the first image toward its target
        if (introX1 < introTarget1) {
            // introX1 rises by introSpeed1 per call and is clamped at introTarget1, so an
            // overshoot is never kept. introY1 switches to 42 on arrival.
            introX1 += introSpeed1;
            if (introX1 >= introTarget1) {
                introX1 = introTarget1;
                introY1 = 42;
            }
        }

        // Move the second image toward its target
        if (introX2 > introTarget2) {
            // introX2 falls by introSpeed2 to introTarget2 in the same way, and introY2 switches to 59
            // on arrival.
            introX2 -= introSpeed2;
            if (introX2 <= introTarget2) {
                introX2 = introTarget2;
                introY2 = 59;
            }
        }

        if (introX1 == introTarget1 && introX2 == introTarget2) {
            introDone = true;
        }

        if (Sprites.unitFinished[3]) {
            // Outside mode 2, or when playMode is 0, the finished unit only changes phase. In mode 2 the
            // host sends the packet for its current phase, while the client moves to phase 3 and
            // sends {2, 3}.
            if (GameScreen.gameState != 2 || GameScreen.playMode == 0) {
                this.setPhase((byte) 3);
            } else if (bonusKind == 1) {
                this.sendStateUpdate();
            } else {
                this.setPhase((byte) 3);
                sendPacket(new byte[]{2, 3});
            }
        }
    }

    // ── Scene update ────────────────────────────────────────────────

    /** Move the obstacles and actors in a 70-frame cycle and advance the story text. */
    private void updateScene() {
        Sprites.advanceUnit(5, false);
        Sprites.advanceUnit(15, false);
        // A pass starts on frame 1 of every 70. Frames 0 and 2–9 move nothing.
        if (frame % 70 == 1) {
            int waypoint = 60 + GameScreen.randomInt(90);
            // obstacles[4].x serves as a direction flag, toggled between 0 and 1 on each pass.
            obstacles[4].x = (short) ((1 + obstacles[4].x) % 2);
            // With flag 1 the obstacles start at 268 and the actors at SCREEN_WIDTH + 16. With flag
            // 0 they start at -32 and -61.
            int i = obstacles[4].x > 0 ? 328 : 28;
            int j = obstacles[4].x > 0 ? GameScreen.SCREEN_WIDTH + 16 : -61;
            int action = obstacles[4].x > 0 ? 1 : 2;
            for (int num = 0; num < 4; ++num) {
                obstacles[num].type = (byte) 0;
                obstacles[num].y = (short) waypoint;
                obstacles[num].x = (short) (i - 60);
            }
            for (int num = 0; num < 2; ++num) {
                actors[num].startX = (short) (j + 45 * num);
                actors[num].startY = (short) waypoint;
                actors[num].setAction((byte) action);
            }
        } else {
            int n2 = frame % 70;
            // n3 is nonzero when the flag is 0, that is, when the obstacles start at -32 and move
            // right.
            int n3 = obstacles[4].x == 0 ? 1 : 0;
            if (n2 >= 10 && n2 < 50) {
                if (n3 != 0) {
                    for (int num = 0; num < 4; ++num) {
                        // Each obstacle moves 21 per frame until it reaches its slot at 28 +
                        // 60·num, and it may pass the slot. Starting from -32, obstacle 0 is at 31
                        // after three steps.
                        if (obstacles[num].x < 28 + num * 60) {
                            final Obstacle obstacle2 = obstacles[num];
                            obstacle2.x = (short) (obstacle2.x + 21);
                        }
                    }
                    // The actors advance only once the first three obstacles are in their slots.
                    if (obstacles[0].x >= 28 && obstacles[1].x >= 88 && obstacles[2].x >= 148) {
                        for (int num2 = 0; num2 < 2; ++num2) {
                            final Actor actor = actors[num2];
                            actor.startX = (short) (actor.startX + 10);
                            actors[num2].act((byte) (-1));
                        }
                    }
                } else {
                    for (int num3 = 0; num3 < 4; ++num3) {
                        if (obstacles[num3].x > 208 - num3 * 60) {
                            final Obstacle obstacle3 = obstacles[num3];
                            obstacle3.x = (short) (obstacle3.x - 20);
                        }
                    }
                    // Moving left, all four must be in place: obstacle 3 at 28, 2 at 88, 1 at 148
                    // and 0 at 208.
                    if (obstacles[3].x <= 28 && obstacles[2].x <= 88 && obstacles[1].x <= 148 && obstacles[0].x <= 208) {
                        for (int num4 = 0; num4 < 2; ++num4) {
                            final Actor actor2 = actors[num4];
                            actor2.startX = (short) (actor2.startX - 12);
                            actors[num4].act((byte) (-1));
                        }
                    }
                }
            } else if (n2 >= 50 && n2 < 70) {
                if (n3 != 0) {
                    for (int num5 = 0; num5 < 4; ++num5) {
                        if (obstacles[num5].x < 268) {
                            // The loop stops at the first obstacle that has overtaken the one
                            // before it, so later obstacles only move while the one ahead still
                            // leads.
                            if (num5 > 0 && obstacles[num5 - 1].x < obstacles[num5].x) {
                                break;
                            }

                            final Obstacle obstacle4 = obstacles[num5];
                            obstacle4.x = (short) (obstacle4.x + 20);
                        }
                    }
                } else {
                    for (int num6 = 0; num6 < 4; ++num6) {
                        if (obstacles[num6].x > -32) {
                            if (num6 > 0 && obstacles[num6 - 1].x > obstacles[num6].x) {
                                break;
                            }

                            final Obstacle obstacle5 = obstacles[num6];
                            obstacle5.x = (short) (obstacle5.x - 20);
                        }
                    }
                }
            }
        }

        // Advance charIndex toward its target
        if (charIndex < 0) {
            // Negative charIndex counts up toward 0 (delay after the last line)
            charIndex++;
            // After the -50 set below, this reaches 0 fifty frames later. The negative branch is
            // checked first because cursor then points one past the last line.
            if (charIndex == 0) {
                GameScreen.game_sceneState = 0;
                if (GameScreen.isRecordQualified()) {
                    GameScreen.storyFinished = true;
                    game.setScene((byte) 10);
                } else {
                    game.setScene((byte) 3);
                }
            }
        } else if (charIndex < lines[cursor].length() - 1) {
            charIndex++;
        } else if (cursor < lines.length - 1) {
            cursor++;
            charIndex = 0;
        } else {
            // cursor now equals lines.length. lines[cursor] is not read again, because a negative
            // charIndex takes the first branch.
            cursor++;
            charIndex = -50;
        }

        // Leave the scene on a soft key or the fire key
        if (cellStart == -6 || cellStart == -7 || cellStart == -5) {
            GameScreen.game_sceneState = 0;
            if (GameScreen.isRecordQualified()) {
                GameScreen.storyFinished = true;
                game.setScene((byte) 10);
            } else {
                game.setScene((byte) 3);
            }
        }
    }

    private static int abs(int i) {
        if (i < 0) {
            return -i;
        }
        return i;
    }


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
						setAction((byte)7);
					break;
				}
				obstacles[obstacle].trigger((byte)1, actors[player].animLength);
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
				boolean onLeft = Sprites.intersects(actors[player].originX, actors[player].originY - 25, 10, 25, obstacleLeft, obstacleY, 25, 12);
				boolean onRight = Sprites.intersects(actors[player].originX, actors[player].originY - 25, 10, 25, obstacleLeft + 58 - 23, obstacleY, 25, 12);
				boolean onMiddle = Sprites.intersects(actors[player].originX, actors[player].originY - 25, 1, 25, obstacleLeft + 25, obstacleY, 8, 12);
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
						setAction((byte)7);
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
			if (GameScreen.gameState != 2 || GameScreen.game_stageType != 0)
				actors[player].energy += (byte)(1 * (-5 + actors[player].animStep));
			if (player == 0)
				setAction((byte)7);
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
				// zone resets moveFlag to -1, so the refill count starts again.
				if (left > obstacleLeft + 7 && left + 5 < obstacleLeft + 58 - 7) {
					if (!movingLeft[player] && !movingRight[player])
						anim = 13;
					// The refill runs on every third tick of moveFlag. Below 95 it adds 5, or
					// 3 in mode 2, so energy never passes 100 here: 94 goes to 99, then to 100.
					if (actors[player].moveFlag % 3 == 2) {
						if (actors[player].energy < 95) {
							if (GameScreen.gameState != 2)
								actors[player].energy += 5;
							else
								actors[player].energy += 3;
						} else
							actors[player].energy = 100;
						if (player == 0)
							setAction((byte)5);
					}
				} else {
					actors[player].moveFlag = -1;
					if (!movingLeft[player] && !movingRight[player])
						anim = 0;
				}
			}
			// Score Pad
			if (obstacles[obstacle].type == 5) {
				// The payout grows by 200 every 5 ticks on the pad. Ticks 0, 2 and 5 pay 200, 200
				// and 400, and tick 10 pays 600. Only actions 0 to 2 and 13 score.
				int multiplier = actors[player].moveFlag / 5 + 1;
				if (actors[player].moveFlag % 5 == 0 && (actors[player].action <= 2 || actors[player].action == 13))
					addScore(player, 200 * multiplier);
				else if (actors[player].moveFlag == 2 && (actors[player].action <= 2 || actors[player].action == 13))
					addScore(player, 200 * multiplier);
				if (!movingLeft[player] && !movingRight[player])
					anim = 13;
				if (left >= obstacleLeft && left + 5 <= obstacleLeft + 58) {
					if (player == 0 && mode != 4 && actors[player].action != 5 && actors[player].action != 6)
						setAction((byte)6);
					break;
				}
				actors[player].moveFlag = -1;
			}
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			if (!movingLeft[player] && !movingRight[player] && !collected[player])
				anim = 0;
			// Pick Up an Item
			if ((obstacles[obstacle].state & 8) == 8 && obstacles[obstacle].state > 0) {
				short width = Sprites.unitWidth[Obstacle.spriteIndex[obstacles[obstacle].type]];
				short height = Sprites.unitHeight[Obstacle.spriteIndex[obstacles[obstacle].type]];
				short itemLeft = (short)(obstacles[obstacle].x - Sprites.unitAnchorX[Obstacle.spriteIndex[obstacles[obstacle].type]]);
				short itemTop = (short)(obstacles[obstacle].y - Sprites.unitAnchorY[Obstacle.spriteIndex[obstacles[obstacle].type]]);
				if (Sprites.intersects(actors[player].originX, top, 1, 25, itemLeft, itemTop, width, height)) {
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
					collected[player] = true;
					if (player == 0)
						setAction((byte)6);
					if (GameScreen.gameState == 0 || GameScreen.gameState == 1) {
						// Count Collected Items of the First Player
						counter = 0;
						int mask = actors[0].phase;
						for (int k = 0; k < 5; k++) {
							if (mask % 2 == 1)
								counter++;
							mask >>= 1;
						}
						// Sparkles: x, y, size for Each of 15
						bonusActive = true;
						// The history array needs at least 45 entries. Each sparkle starts below
						// the visible screen, with a size of 15 plus a multiple of 5.
						for (int k = 0; k < 15; k++) {
							history[k * 3 + 0] = (short)(5 + GameScreen.SCREEN_WIDTH / 15 * k);
							history[k * 3 + 1] = (short)(GameScreen.randomInt(GameScreen.SCREEN_HEIGHT - 40) + GameScreen.SCREEN_HEIGHT);
							history[k * 3 + 2] = (short)(GameScreen.randomInt(5) * 5 + 15);
						}
						Sprites.resetUnit(13);
						waitCount = 0;
					}
					Sprites.resetUnit(actors[player].actionTiles[13 + actors[player].kind * 20]);
					anim = 13;
					actors[player].moveFlag = 0;
				}
			}
			// Finish the Pick Up
			if ((obstacles[obstacle].state & 4) == 4 && actors[player].moveFlag >= 4) {
				if (actors[player].moveFlag == 5) {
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
				collected[player] = false;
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
		if (actors[player].energy > 30 || actors[player].lastAction != 8) {
			if (GameScreen.gameState == 2) {
				switch (GameScreen.game_stageType) {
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
			if (actors[player].lastAction == 5) {
				targetType = -1;
				break;
			}
			targetType = 5;
			break;
		case 2:
			{
				// Nearest Item Still Missing
				int hasA = (attackMaskA & actors[player].phase) == attackMaskA ? 1 : 0;
				int hasB = (attackMaskB & actors[player].phase) == attackMaskB ? 1 : 0;
				int hasC = (attackMaskC & actors[player].phase) == attackMaskC ? 1 : 0;
				short nearestY = 0;
				byte nearestType = -1;
				for (int k = 0; k < 3; k++) {
					if (k == 0) {
						if (hasA != 0)
							continue;
						targetType = attackMaskA;
					} else if (k == 1) {
						if (hasB != 0)
							continue;
						targetType = attackMaskB;
					} else if (k == 2) {
						if (hasC != 0)
							continue;
						targetType = attackMaskC;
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
						if (obstacles[o].type == targetType && (obstacles[o].state & 8) == 8 && obstacles[o].state > 0 && obstacles[o].y - scrollY < GameScreen.SCREEN_HEIGHT + 20
								&& obstacles[o].y + 12 > actors[player].startY) {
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
			if (actors[player].lastAction == 6 && actors[player].energy < 100) {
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
			if (targetType != -1 || actors[player].startY - scrollY >= 120) {
				int inSight = 0;
				for (byte o = 0; o < 10; o++) {
					if (obstacles[o].type == targetType && obstacles[o].y - scrollY < GameScreen.SCREEN_HEIGHT + 20 && obstacles[o].y + 12 > actors[player].startY
							&& (obstacles[o].y - scrollY > 100 || o != buffer[player])) {
						inSight = 1;
						break;
					}
				}
				if (inSight == 0)
					targetType = 0;
			} else
				targetType = 0;
		}
		if (targetType == actors[player].lastAction && actors[player].startY - scrollY >= 100 || targetType == -1) {
			targetIndex = buffer[player];
			found = 1;
		} else {
			for (byte o = 0; o < 10; o++) {
				if (obstacles[o].type != -1) {
					if (targetType == 0) {
						if (obstacles[o].y - scrollY <= GameScreen.SCREEN_HEIGHT - 20 && obstacles[o].y - scrollY >= 50 && obstacles[o].y >= actors[player].startY - 2
								&& Math.abs(obstacles[o].x - obstacles[buffer[player]].x) - 58 < actors[player].animSpeed * (obstacles[o].y - obstacles[buffer[player]].y <= 50 ? 8 : 11)) {
							if (obstacles[o].type != 8 && obstacles[o].type != 7) {
								if (obstacles[o].y - scrollY < GameScreen.SCREEN_HEIGHT + 25) {
									if (obstacles[buffer[player]].type != -1 && obstacles[o].y > obstacles[buffer[player]].y) {
										targetIndex = o;
										found = 1;
										break;
									}
									if (obstacles[o].y > actors[player].startY) {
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
						if (targetType == obstacles[o].type && obstacles[o].y - scrollY < GameScreen.SCREEN_HEIGHT + 25 && obstacles[o].y - scrollY > 50 && actors[player].startY <= obstacles[o].y + 12) {
							targetIndex = o;
							found = 1;
							break;
						}
						if (targetType == 15 && obstacles[o].y - scrollY < GameScreen.SCREEN_HEIGHT + 25) {
							if (obstacles[buffer[player]].type != -1 && obstacles[o].y > obstacles[buffer[player]].y) {
								targetIndex = o;
								found = 1;
								break;
							}
							if (obstacles[o].y > actors[player].startY) {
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
			if (actors[player].startX <= obstacles[buffer[player]].x + 3 && actors[player].startX >= obstacles[buffer[player]].x - 3) {
				movingLeft[player] = false;
				movingRight[player] = false;
			} else {
				if (actors[player].startX < obstacles[buffer[player]].x) {
					movingRight[player] = true;
					movingLeft[player] = false;
				}
				if (actors[player].startX > obstacles[buffer[player]].x) {
					movingLeft[player] = true;
					movingRight[player] = false;
				}
			}
			if (targetType == 15) {
				short obstacleLeft = (short)(obstacles[buffer[player]].x - 36);
				short actorLeft = (short)(actors[player].startX - 9);
				if (obstacleLeft <= actorLeft + 18 && actorLeft <= obstacleLeft + 72) {
					if (obstacleLeft < actorLeft) {
						movingRight[player] = true;
						movingLeft[player] = false;
						return;
					}
					if (obstacleLeft <= actorLeft && obstacles[buffer[player]].x == 30) {
						movingRight[player] = true;
						movingLeft[player] = false;
						return;
					}
					movingLeft[player] = true;
					movingRight[player] = false;
				}
				return;
			}
		} else if (actors[player].lastAction != -1 && buffer[player] != targetIndex) {
			// Move Towards the Target Obstacle
			short currentLeft = (short)(obstacles[buffer[player]].x - 29);
			short targetLeft = (short)(obstacles[targetIndex].x - 29);
			if (currentLeft > targetLeft + 58 || targetLeft > currentLeft + 58) {
				if (actors[player].startX < obstacles[targetIndex].x) {
					movingRight[player] = true;
					movingLeft[player] = false;
				}
				if (actors[player].startX > obstacles[targetIndex].x) {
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
			} else if (obstacles[buffer[player]].x == 30) {
				movingRight[player] = true;
				movingLeft[player] = false;
			} else {
				movingLeft[player] = true;
				movingRight[player] = false;
			}
		} else {
			if (actors[player].startX > obstacles[targetIndex].x + 3 || actors[player].startX < obstacles[targetIndex].x - 3) {
				if (actors[player].startX < obstacles[targetIndex].x) {
					movingRight[player] = true;
					movingLeft[player] = false;
				}
				if (actors[player].startX > obstacles[targetIndex].x) {
					movingLeft[player] = true;
					movingRight[player] = false;
				}
				// Bit 0x20 on a positive state of the current obstacle keeps the actor walking
				// towards the target.
				int flagged = (obstacles[buffer[player]].state & 0x20) == 32 && obstacles[buffer[player]].state > 0 ? 1 : 0;
				if (actors[player].lastAction != -1 || flagged != 0)
					return;
				short obstacleLeft = (short)(obstacles[buffer[player]].x - 29);
				short nextLeft = (short)(actors[player].startX - 8 + (movingLeft[player] ? -actors[player].animSpeed : movingRight[player] ? (int)actors[player].animSpeed : 0));
				if ((obstacleLeft > nextLeft + 16 || nextLeft > obstacleLeft + 58 || obstacles[buffer[player]].y + 12 <= actors[player].startY) && obstacles[targetIndex].y >= actors[player].startY)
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
		// Nothing stops the loop after setPhase, so a later actor can set the mode again in the
		// same call.
		for (int i = 0; i < actorCount; i++) {
			switch (GameScreen.game_stageType) {
			case 0:
				// This stage reads both actors, so it expects at least two. An actor not on type
				// 15 when ticks reach 200 gets a time bonus equal to the distance of ticks from
				// 100, which is 100 at tick 200.
				if (actors[0].lastAction == 15 && actors[1].lastAction == 15 || ticks >= 200) {
					if (actors[0].lastAction != 15)
						actors[0].score = Math.abs(ticks - 100);
					if (actors[1].lastAction != 15)
						actors[1].score = Math.abs(ticks - 100);
					speed = 0;
					setPhase((byte)4);
				}
				break;
			case 1:
				if (scrollY >= limit) {
					speed = 0;
					setPhase((byte)4);
				}
				break;
			case 3:
				if (!matchesMask((byte)i) && scrollY < limit)
					break;
				speed = 0;
				setPhase((byte)4);
				break;
			case 4:
				if (actors[i].energy < 100 && scrollY < limit)
					break;
				speed = 0;
				setPhase((byte)4);
				break;
			default:
				break;
			}
			// An actor whose top has passed the bottom of the view loses all its energy. In stage
			// types 0, 1 and 3, if the first actor falls while the second still has energy, the
			// mode goes to 14 in play mode 1 and to 4 otherwise. A fall by the second actor ends
			// the stage only when the first is out of energy.
			if (actors[i].startY - actors[i].baseTile > scrollY + GameScreen.SCREEN_HEIGHT) {
				actors[i].energy = 0;
				switch (GameScreen.game_stageType) {
				case 0:
				case 1:
				case 3:
					if (i == 0 && actors[1].energy > 0) {
						if (GameScreen.playMode == 1) {
							setPhase((byte)14);
							continue;
						}
						setPhase((byte)4);
						continue;
					}
					if (actors[0].energy <= 0)
						break;
					continue;
				case 4:
					// In stage type 4 with play mode 1, a fall leads to mode 14 while the second
					// actor still has energy, and to mode 4 once it has none.
					if (GameScreen.playMode == 1) {
						if (actors[1].energy <= 0)
							break;
						setPhase((byte)14);
						continue;
					}
					setPhase((byte)4);
					continue;
				default:
					break;
				}
				setPhase((byte)4);
			}
		}
	}
}
