public final class GameScreen2 implements EventHandler {
	public GameScreen game;
	public long lastTick = 0L;
	public byte setMode_turn = -1;
	public String title;
	public String[] lines;
	public String[] options;
	public byte[] tileData;
	public byte cursor;
	public byte direction;
	public boolean active;
	public boolean nobonus;
	public boolean active2;
	public boolean active3;
	public byte bonusFrames;
	public int waitFrames;
	public int score;
	public int rowCount;
	public byte attackMask1;
	public byte attackMask2;
	public byte attackMask3;
	public int frameCount;
	public static final byte[] codeTable = {
		(byte)0x10, (byte)0x08, (byte)0x04, (byte)0x10, (byte)0x08, (byte)0x02, (byte)0x10, (byte)0x08, (byte)0x01,
		(byte)0x10, (byte)0x04, (byte)0x02, (byte)0x10, (byte)0x04, (byte)0x01, (byte)0x10, (byte)0x02, (byte)0x01,
		(byte)0x08, (byte)0x04, (byte)0x02, (byte)0x08, (byte)0x04, (byte)0x01, (byte)0x08, (byte)0x02, (byte)0x01,
		(byte)0x04, (byte)0x02, (byte)0x01,
	};
	public int startTime;
	public byte[] playerCounters;
	public final byte[] pattern = {2, 3, 2, 3};
	public int scrollY;
	public byte speed;
	public byte subPhase;
	public short offsetY;
	public boolean clearRows;
	public static byte[] sequence = { 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14};
	public short[] slots;
	public boolean ready;
	public byte selected;
	public Actor[] players;
	public boolean[] movingToTop;
	public boolean[] moveLeft;
	public boolean[] collected;
	public byte level;
	public static final short START_X[] = { 88, 88, 88, 88, 88};
	public static final short START_Y[] = { 295, 295, 295, 295, 295};
	public static int[] playerValues;
	public Obstacle[] obstacles;
	public byte[] randomEnemies;
	public short cellIndex;
	public short cursorY;
	public int stageEnd;
	public boolean finished;
	public byte waitCount = 0;
	public short[] history;
	public BitmapFont banner;
	public boolean forceTile = false;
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
	public int survivalTimer;
	public byte survivalChoice = -1;
	boolean waiting;
	boolean checkpointReached;
	public final static int MARGIN = GameScreen.screenWidth - 10;
	public final static int BORDER = GameScreen.screenWidth-26;
	public final static int CENTER_Y = GameScreen.screenHeight - 66;
	public final static int RIGHT_EDGE = GameScreen.screenWidth - BORDER + 5;
	public final static int BOTTOM_EDGE = GameScreen.screenHeight - CENTER_Y - 15 + 25;
	byte bossState = 1;
	public final static int ROW_COUNT = Obstacle.offsetsX.length / 10;
	public int counter = 0;
	public final static int THIRD_HEIGHT = GameScreen.screenHeight / 3;
	public int lastKey;
	public byte bonusKind = 0;
	public byte pendingAction = -1;
	public String[] messages = null;
	public boolean menuOpen;
	public byte checkpointFrames = 0;
	public byte syncCount = 0;
	public int bannerX = 0;
	public int bannerY = 0;
	public int boxWidth = 42;
	public int boxHeight = 59;
	public String statusText;
	public static String[] textTable;
	public int creditsOffset;

	public GameScreen2 (GameScreen owner ) {
		game = owner;
		initObjects();
	}

	private void initObjects() {
		players = new Actor[2];
		players[0] = new Actor((byte) 0, 0, 0);
		players[1] = new Actor((byte) 1, 0, 0);
		playerValues = new int[2];
		movingToTop = new boolean[2];
		moveLeft = new boolean[2];
		collected = new boolean[2];
		playerCounters = new byte[2];
		playerCounters[0] = 9;
		playerCounters[1] = 9;
		obstacles = new Obstacle[10];
		for ( int i = 0; i < 10; i++ ) {
			// A baseTile of -1 marks a slot as free for findFreeCell.
			obstacles[i] = new Obstacle((byte) -1, (short) 0, (short) 0, (byte) 0);
		}
		slots = new short[16];
		offsetY = -18;
		history = new short[45];
	}

	// Switches the screen to the given phase and prepares its state.
	final private void setPhase(byte mode) {
		// Requesting the current phase again does nothing, except phase 0, which always rebuilds
		// the menu.
		if ( mode == setMode_turn && mode != 0 )
			return;
		// While sceneState is 0, every phase except -2 sends the player back to the menu instead.
		if ( game.sceneState == 0 && mode != -2 ) {
			returnToMenu();
			return;
		}
		startTime = 0;
		switch ( mode ) {
		case -3: // credits
			lines = game.largeFont.wrap ("Developer & Publisher:\nExamplesoft\n\nGame Development:\nAlex Porter\nSam Reed\nLee Morgan\nMax\nJordan Hale\nRobin Lake\n\nGraphic Design:\nCasey Bloom\nKit\nDrew Stone\n\nMusic:\nTaylor Brook\n\nScript:\nJamie North\n\n\n\n\n\n\n\n\nThank you for playing!\nExamplesoft(c) 2007".toCharArray(), GameScreen.screenWidth - 30);
			cursor = 0;
			creditsOffset = 0;
			setAction((byte)4);
			if ( !SoundManager.isEnabled() )
				SoundManager.setEnabled(true);
			// The image set at slot 212 is loaded only once and reused on later visits to the
			// credits.
			if ( game.getImages().images[212] == null )
				game.getImages().load(10, 212, new int[] { 13672800, 11567943, 5388306 }, new int[] { 1, 1, 16777214 });
			banner = new BitmapFont ((short)212, game.fontChars, (byte)12, game.fontWidths);
			level = 2;
			for ( int i = 0; i < level; i++ ) {
				players[i].setKind((byte)i);
				players[i].startX = -20;
				players[i].startY = 190;
			}
			for ( int i = 0; i < obstacles.length; i++ )
				obstacles[i].baseTile = -1;
			scrollY = 0;
			break;
		case -2: // going out game
			if ( !SoundManager.isEnabled() )
				SoundManager.setEnabled(true);
			SoundManager.setPlaying(false);
			resetState();
			level = 1;
			players[0].setKind((byte)game.randomInt(2));
			byte difficulty = (byte)game.randomInt(5);
			// Each difficulty starts a 1800-unit band at difficulty * 1800 and ends it 1800 later.
			// For example, difficulty 2 gives scrollY 3600 and stageEnd 5400.
			switch ( difficulty ) {
			case 0:
				scrollY = 0;
				stageEnd = 1800;
				break;
			case 1:
				scrollY = 1800;
				stageEnd = 3600;
				break;
			case 2:
				scrollY = 3600;
				stageEnd = 5400;
				break;
			case 3:
				scrollY = 5400;
				stageEnd = 7200;
				break;
			case 4:
				scrollY = 7200;
				stageEnd = 9000;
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
				if ( randomEnemies[0] == 5 )
					randomEnemies[0] = 0;
			}
			fillRowsAhead();
			players[0].startX = START_X[difficulty];
			players[0].startY = (short)(START_Y[difficulty] + scrollY);
			nobonus = true;
			break;
		case 0: // main menu
			resetState();
			cursor = 0;
			switch (game.mode) {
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
				game.mode = 0;
				title = "STORY MODE";
				break;
			}
			messages = null;
			break;
		case 1: // Main-GAME
			level = 1;
			if ( game.mode == 1 && game.pad != -1 )
				cursor = game.pad;
			game.turn = cursor;
			players[0].setKind(cursor);
			randomEnemies = new byte[15];
			for ( int i = 0; i < randomEnemies.length; i++ ) {
				randomEnemies[i] = (byte)game.randomInt(21);
				if ( randomEnemies[i] == 5 )
					randomEnemies[i] = 0;
			}
			players[0].startX = START_X[0];
			players[0].startY = START_Y[0];
			stageEnd = 1800;
			speed = 2;
			scrollY = 0;
			cellIndex = 0;
			cursorY = 245;
			rowCount = 0;
			if ( game.mode == 1 ) {
				bossIndex = 0;
				rowCount = 180;
			}
			offsetY = 0;
			fillRowsAhead();
			// Phase 1 chains straight into the intro, so setMode_turn is recorded as 2 and never
			// as 1.
			setPhase((byte)2);
			return;
		case 2: //level intro
			introX1 = -40;
			introY1 = 49;
			introX2 = GameScreen.screenWidth + 40;
			introY2 = 65;
			resetState();
			Progress.mark(3);
			messages = null;
			title = "";
			introDone = false;
			if ( game.mode == 2 ) {
				// In task mode the two characters slide toward X 30 and 146, the start columns
				// used in phase 13. In versus, bonusKind 1 and the other role get mirrored sides.
				switch ( game.prevScene ) {
				case 0: // practice mode
					if ( players[0].kind == 0 ) {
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
						if ( players[0].kind == 0 ) {
							introTarget1 = 30;
							introTarget2 = 146;
						}
						else {
							introTarget1 = 146;
							introTarget2 = 30;
						}
					}
					else {
						if ( players[0].kind == 0 ) {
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
				if ( players[0].kind == 0 ) {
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
			if ( game.mode == 0 ) {
				score = 10000;
				title = "CHECK POINT";
			}
			else if ( game.mode == 2 ) {
				// TIME UP is shown only once the scroll has passed stageEnd and the stage type is
				// not 2.
				if ( scrollY > stageEnd && game.stageType != 2 )
					title = "TIME UP";
				else title = "";
			}
			nobonus = false;
			checkpointReached = false;
			checkpointFrames = 0;
			break;
		case 5: // beating stage 1 boss
			Progress.mark(4);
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
			switch (game.mode) {
			case 0:
				title = "CONGRATULATION!";
				lines = game.largeFont.wrap("The winner of the World Treasure Hunt Contest finally is born! Everyone claps and admires the courage of the winner. \nHope you will continue exploring this adventurous world!".toCharArray(), GameScreen.screenWidth - 65);
				// Integer division. A count of 420 gives 420 / 3 / 14 = 10 frames.
				waitFrames = Progress.counts[15] / 3 / 14;
				game.difficulty = 0;
				game.bonusPoints = 0;
				game.saveData();
				break;
			case 1: // Survival mode
				title = "CONGRATULATION!";
				lines = game.largeFont.wrap("You have broken the record.".toCharArray(), GameScreen.screenWidth - 65);
				Progress.mark(14);
				break;
			case 2: // Task Mode
				title = "YOU WIN";
				// prevScene 0 counts in records 0..2 and prevScene 1 in records 3..5, for win,
				// loss and draw in that order.
				if ( game.prevScene == 0 )
					game.records[0]++;
				else if ( game.prevScene == 1 )
					game.records[3]++;
				game.wins++;

				String st = game.wins + " " + "WIN" + " : " + game.losses + " " + "LOSE" + "\n" + (game.draws > 0 ? (game.draws + " " + "DRAW") : "");
				// The text already in lines[0] is kept as the first line, with the running
				// win/lose/draw tally after it. The draw count is shown only once it is above
				// zero.
				lines = game.largeFont.wrap((lines[0] + "\n" + "Match Result:" + "\n" + st).toCharArray(), GameScreen.screenWidth - 20 );
				setAction((byte)2);
				break;
			}
			break;
		case 7:
			// user lost the game
			cursor = 0;
			resetState();
			switch ( game.mode ) {
			case 0:
				lines = game.largeFont.wrap("The participant failed the mission as the challenging tasks were too servere!".toCharArray(), GameScreen.screenWidth - 65);
				waitFrames = Progress.counts[15] / 3 / 14;
				applyTimeLimit();
				title = "GAME OVER";
				Progress.mark(14);
				break;
			case 1: // Survival mode
				title = "GAME OVER";
				Progress.mark(14);
				break;
			case 2:
				title = "YOU LOSE";
				if ( game.prevScene == 0 )
					game.records[1]++;
				else if ( game.prevScene == 1 )
					game.records[4]++;
				game.losses++;

				st = game.wins + " " + "WIN" + " : " + game.losses + " " + "LOSE" + "\n" + (game.draws > 0 ? (game.draws + " " + "DRAW") : "");

				lines = game.largeFont.wrap((lines[0] + "\n" + "Match Result:" + "\n" + st).toCharArray(), GameScreen.screenWidth - 20 );
				setAction((byte)3);
				break;
			}
			break;
		case 8: // boss show
			obstacles[9].baseTile = 0;
			obstacles[9].startX = (short)(GameScreen.screenWidth >> 1);
			obstacles[9].startY = 88;
			if ( bossState == -1 )
				bossState = 0;
			break;
		case 9: // going in game
			switch ( (difficulty = game.difficulty) ) {
			case 0:
				scrollY = 0;
				stageEnd = 1800;
				break;
			case 1:
				scrollY = 1800;
				stageEnd = 3600;
				break;
			case 2:
				scrollY = 3600;
				stageEnd = 5400;
				break;
			case 3:
				scrollY = 5400;
				stageEnd = 7200;
				break;
			case 4:
				scrollY = 7200;
				stageEnd = 9000;
				break;
			}
			speed = (difficulty < 2) ? (byte)2 : (byte)3;
			cellIndex = 0;
			cursorY = (short)(scrollY + 130 + 115);
			randomEnemies = new byte[15];
			for ( int i = 0; i < randomEnemies.length; i++ ) {
				randomEnemies[i] = (byte)game.randomInt(21);
				if ( randomEnemies[0] == 5 )
					randomEnemies[0] = 0;
			}
			fillRowsAhead();

			level = 1;
			players[0].setKind(game.turn);
			players[0].startX = START_X[difficulty];
			players[0].startY = (short)(START_Y[difficulty] + scrollY);
			players[0].score = game.bonusPoints;
			resetState();
			Progress.mark(3);
			break;
		case 11: // stage selection
			if ( !SoundManager.isEnabled() && game.prevScene == 1 && bonusKind == 2 )
				SoundManager.setEnabled(true);
			resetState();
			cursor = 0;
			direction = 0;
			if ( game.prevScene != 0 && bonusKind != 1 ) {
				options = game.stageNames;
				tileData = new byte[] { 0, 1, 2, 3, 4 };
				lines = game.largeFont.wrap(game.stageDescriptions[tileData[cursor]].toCharArray(), GameScreen.screenWidth - 70);
			}
			else {
				// only the unlocked stages are offered
				int unlockedCount = 0;
				for ( int stage = 0; stage < 5; stage++ ) {
					if ( game.stageUnlocked[stage] )
						unlockedCount++;
				}
				if ( unlockedCount > 0 ) {
					options = new String[unlockedCount];
					tileData = new byte[unlockedCount];
					int slot = 0;
					for ( int stage = 0; stage < 5; stage++ ) {
						if ( game.stageUnlocked[stage] ) {
							tileData[slot] = (byte)stage;
							options[slot++] = game.stageNames[stage];
						}
					}
					lines = game.largeFont.wrap(game.stageDescriptions[tileData[cursor]].toCharArray(), GameScreen.screenWidth - 70);
				}
			}
			messages = null;
			waitFrames = 5;
			break;
		case 13:
			resetState();
			game.turn = cursor;
			game.score = 0;
			level = 2;
			players[0].setKind(game.turn);
			players[0].startX = 30;
			players[0].startY = START_Y[0];
			players[0].score = 0;
			players[0].health = 100;
			players[0].state = 0;
			players[0].score = 0;
			players[0].target = -1;
			players[0].speedY = 0;
			players[0].frame = 0;
			players[0].timer = 0;
			collected[0] = false;
			playerCounters[0] = 9;
			// The second player always gets the other kind: (turn + 1) % 2.
			players[1].setKind((byte)((game.turn + 1) % 2));
			players[1].startX = 146;
			players[1].startY = START_Y[0];
			players[1].score = 0;
			players[1].health = 100;
			players[1].state = 0;
			players[1].score = 0;
			players[1].target = -1;
			players[1].speedY = 0;
			players[1].frame = 0;
			players[1].timer = 0;
			collected[1] = false;
			playerCounters[0] = 9;
			rowCount = 0;
			offsetY = 0;
			scrollY = 0;
			cellIndex = 0;
			cursorY = 245;
			switch (game.stageType) {
			case 0:
			case 1:
				randomEnemies = new byte[8];
				if ( game.stageType == 1 )
					randomEnemies[0] = 6;
				else if ( game.stageType == 0 )
					randomEnemies[0] = 7;
				for ( int i = 1; i < randomEnemies.length; i++ ) {
					randomEnemies[i] = (byte)game.randomInt(21);
				}
				stageEnd = 1200;
				speed = 2;
				break;
			// The survival stage type leaves stageEnd at whatever it was before.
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
				stageEnd = 1200;
				speed = 2;
				// Each group of three codeTable entries is read together. rand 0..9 selects
				// entries rand*3 to rand*3+2, so rand 4 reads 12, 13 and 14.
				byte rand = (byte)game.randomInt(10);
				attackMask1 = codeTable[ (rand * 3) ];
				attackMask2 = codeTable[ (rand * 3) + 1];
				attackMask3 = codeTable[ (rand * 3) + 2];
				break;
			case 4:
				randomEnemies = new byte[8];
				randomEnemies[0] = (byte)(game.randomInt(3) + 6);
				for ( int i = 1; i < randomEnemies.length; i++ ) {
					randomEnemies[i] = (byte)game.randomInt(21);
				}
				stageEnd = 1200;
				speed = 2;
				players[0].health = 5;
				players[1].health = 5;
				break;
			default:
				break;
			}
			for ( int i = 0; i < obstacles.length; i++ )
				obstacles[i].baseTile = -1;
			if ( game.prevScene != 0 ) {
				syncCount = 0;
				// With bonusKind 2 the two start columns are swapped compared with the defaults
				// set above.
				if ( bonusKind == 2 ) {
					players[1].startX = 30;
					players[0].startX = 146;
				}
			}
			nobonus = true;
			messages = null;
			break;
		case 14: // enter survival screen
			title = "SURVIVAL SCREEN";
			SoundManager.stopAll();
			survivalTimer = 0;
			survivalChoice = -1;
			break;
		case 15:
			players[0].score = 31;
			stageEnd = 9000;
			speed = 127;
			forceTile = true;
			break;
		case 17: // draw event
			resetState();
			title = "DRAW GAME";
			if ( game.prevScene == 0 )
				game.records[2]++;
			else if ( game.prevScene == 1 )
				game.records[5]++;
			game.draws++;
			st = game.wins + " " + "WIN" + " : " + game.losses + " " + "LOSE" + "\n" + (game.draws > 0 ? (game.draws + " " + "DRAW") : "");

			lines = game.largeFont.wrap((lines[0] + "\n" + "Match Result:" + "\n" + st  ).toCharArray(), GameScreen.screenWidth - 20 );
			setAction((byte)3);
			break;
		}

		setMode_turn = mode;
	}

	// Builds obstacle rows until the screen ahead of the scroll position is filled.
	private void fillRowsAhead() {
		// The loop only stops once buildCell has moved cursorY past the screen bottom plus 50.
		// buildCell always sets cursorY from the new obstacle's startY.
		while (cursorY < scrollY + GameScreen.screenHeight + 50) {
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
			if (obstacles[c].baseTile == -1)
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
		if (game.mode == 0) {
			switch (stageEnd) {
			case 1800: tileIndex = 0 + col; break;
			case 3600: tileIndex = 10 + col; break;
			case 5400: tileIndex = 20 + col; break;
			case 7200: tileIndex = 30 + col; break;
			case 9000: tileIndex = 40 + col; break;
			}
			// Story-mode tiles come from a block of ten per stage. stageEnd 3600 uses entries
			// 10..19.
			obstacles[cell].baseTile = Obstacle.tileTypes[tileIndex];
		} else if (game.mode == 2 && game.stageType != 2) {
			switch (game.stageType) {
			case 0: tileIndex = 70 + col; break;
			case 1: tileIndex = 60 + col; break;
			case 3: tileIndex = 50 + col; break;
			case 4: tileIndex = 80 + col; break;
			}
			obstacles[cell].baseTile = Obstacle.tileTypes[tileIndex];
		} else {
			obstacles[cell].baseTile = Obstacle.tileTypes[obstacleIndex % Obstacle.tileTypes.length];
			if (game.mode == 1) {
				if (obstacles[cell].baseTile >= 10)
					obstacles[cell].baseTile = 5;
				// In survival mode every 30th step (29, 59, ...) becomes a boss tile 10..14. The
				// bossIndex cycles through 0..4 and carries over between rows.
				if (step % 30 == 29) {
					obstacles[cell].baseTile = (byte)(10 + bossIndex);
					bossIndex = (bossIndex + 1) % 5;
				} else if (step == 0)
					obstacles[cell].baseTile = 0;
			}
		}

		if (forceTile && bossState == 0 && cursor != -1 && (cursor != 7 || step % 2 == 0))
			obstacles[cell].baseTile = cursor;

		// the boss row is placed shortly before the end of the stage
		if (cursorY - 115 > stageEnd - 250 && cursorY - 115 < stageEnd - 200 && game.mode == 0) {
			switch (stageEnd) {
			case 1800: obstacles[cell].baseTile = 10; break;
			case 3600: obstacles[cell].baseTile = 11; break;
			case 5400: obstacles[cell].baseTile = 12; break;
			case 7200: obstacles[cell].baseTile = 13; break;
			case 9000: obstacles[cell].baseTile = 14; break;
			}
			// A boss tile with no vertical offset of its own pushes the row cursor down by an
			// extra 50.
			if (Obstacle.offsetsY[obstacleIndex] == 0)
				cursorY += 50;
		}

		obstacles[cell].startX = Obstacle.offsetsX[obstacleIndex];
		obstacles[cell].startY = (short)(cursorY + Obstacle.offsetsY[obstacleIndex]);
		if (game.mode == 2) {
			if (step == 0)
				obstacles[cell].startX = 30;
			else if (step == 1) {
				obstacles[cell].startX = 146;
				obstacles[cell].startY = cursorY;
			}
		}

		obstacles[cell].hitPoints = 0;
		// The extra 50-pixel drop needs tileIndex > 0. tileIndex only leaves 0 in mode 0 and mode
		// 2, and mode 2 is excluded here, so only story mode can get this gap. The tileIndex > 0
		// check also keeps tileTypes[tileIndex - 1] in bounds.
		if (game.randomInt(100) > 95 && game.mode != 2
				&& cursorY + 100 > obstacles[cell].startY
				&& cursorY > 200
				&& obstacles[cell].baseTile < 7
				&& step % 24 != 0
				&& step != 16
				&& tileIndex > 0
				&& Obstacle.tileTypes[tileIndex - 1] < 7
				&& cursorY < stageEnd - 400) {
			obstacles[cell].startY += 50;
		}

		// The next row is placed relative to this obstacle's final Y, so every drop and offset
		// above carries forward to the rest of the stage.
		cursorY = obstacles[cell].startY;

		if (clearRows) {
			if (game.mode == 0) {
				obstacles[cell].baseTile = 15;
				obstacles[cell].startX = 0;
			} else
				obstacles[cell].baseTile = 0;
		}

		// Tiles 1, 3 and 4 return before speedX is reset. Tiles 3 and 4 move at -4 and +4. Boss
		// tiles 10..14 get 8 hit points. Every other tile ends with speedX 0.
		switch (obstacles[cell].baseTile) {
		case 1: obstacles[cell].hitPoints = 10; return;
		case 3: obstacles[cell].speedX = -4; return;
		case 4: obstacles[cell].speedX = 4; return;
		case 10: case 11: case 12: case 13: case 14:
			obstacles[cell].hitPoints = 8; break;
		}

		obstacles[cell].speedX = 0;
	}

	public final void load() {

		switch ( game.sceneState ) {
		case 0:
			game.mode = 0;
			setPhase((byte)-2);
			return;
		case 2:
			setPhase((byte)0);
			return;
		case 4:
		case 6:
			// In versus mode the peer is told the outcome, 19 or 20 depending on bonusKind, before
			// the scene changes to 9.
			if ( game.mode == 2 && game.prevScene == 1 ) {
				if ( bonusKind == 1 )
					sendPacket(new byte[] { 19 });
				else if ( bonusKind == 2 )
					sendPacket(new byte[] { 20 });
			}
			game.sceneState = 9;
			return;
		case 7:
			// Local play goes to stage selection and networked play goes to the host/join choice.
			switch ( game.prevScene ) {
			case 0: setPhase((byte)11); return;
			case 1: setPhase((byte)10); break;
			}
			return;
		case 8:
			switch ( game.mode ) {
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
		switch ( setMode_turn ) {
		case 2: // level intro
		case 3:
		case 4: // check point
		case 5: // beating stage 1 boss
			resetState();
			onKeyPressed( -7 );
			return;
		default:
			if ( game.prevScene == 1 ) { // versus mode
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
}
