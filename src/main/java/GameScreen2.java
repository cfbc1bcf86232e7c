/*
 * Runs the in-game scene for story, survival and two-player task play as a state machine on the
 * byte phase. setPhase prepares each phase's fields and records the new phase. update advances the
 * current phase by one frame: updatePlay moves the actors and resolves platforms, updateObstacles
 * recycles the ten-slot obstacle pool through buildCell, and updateAi, updateHazards, updateResult
 * and checkStageEnd decide movement, damage and outcomes. draw renders the same phase from the
 * shared fields (scrollY, actors, obstacles, lines, title). Key handlers and onMessage only set
 * flags such as movingLeft, actionPending, cursorMoved and peerAcked, which the next update
 * consumes. In versus play the host (linkRole 1) simulates and streams state through
 * sendStateUpdate, while the client (linkRole 2) applies packets in handleServerPacket and sends
 * back keys and acknowledgements.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All scene state lives in the fields of one instance, except cooldowns, hazardColumns and
 * statusLines, which are static and shared by every instance; the constructor reassigns cooldowns
 * each time it runs.
 */
public final class GameScreen2 implements Scene {
	/**
	 * Owner passed to the constructor, used for instance calls such as setScene, randomInt, the
	 * fonts and getViewport, while many other GameScreen members are reached statically.
	 */
	public GameScreen game;
	// Time of the last packet sent (see throttleSend).
	public long lastSendTime = 0L;
	/**
	 * Starts at -1, which draw() has no case for, so only the black clear and any prompt text are
	 * drawn until a phase is set.
	 */
	public byte phase = -1;
	/**
	 * Heading for panels and result screens. In task play drawScene calls title.length(), so title
	 * must be non-null there; phase 2 makes sure of that by setting it to an empty string.
	 */
	public String title;
	/**
	 * Wrapped text of the current screen: the credits, the HOST/JOIN labels, a task intro or a
	 * result text. The task-mode branches of phases 6, 7 and 17 read lines[0] as left by phase 4,
	 * so that array must already hold an entry when they run.
	 */
	public String[] lines;
	/**
	 * Names shown on the task selection screen, one per entry of taskIds; renderTaskSelect draws
	 * options[cursor] and shows its side arrows by testing cursor against options.length.
	 */
	public String[] options;
	// Task ids offered on the task selection screen, parallel to options.
	public byte[] taskIds;
	/**
	 * The meaning of cursor varies by screen: pattern row, menu item (1-based in renderHostJoin), credits line
	 * or player slot (0 or 1).
	 */
	public byte cursor;
	// Task selection text: first visible line; lineOffset is the pixel offset of the smooth scroll
	// and visibleLines the size of the window.
	public byte firstLine;
	// Set by the key handlers (or a packet from the peer) when cursor changes.
	public boolean cursorMoved;
	/**
	 * Confirm flag, set by keys or by packets and consumed by update, with a meaning that depends
	 * on the phase. The demo runs only while it is set in phase -2, and in phase 13 it lets update
	 * start the intro (practice) or send the handshake packets (host).
	 */
	public boolean actionPending;
	/**
	 * Set by the up key. Like scrollDownHeld, it is cleared by update once onKeyReleased has
	 * stored -9999 in lastKey, so the text keeps scrolling for as long as the key is held.
	 */
	public boolean scrollUpHeld;
	public boolean scrollDownHeld;
	/**
	 * Pixels of smooth scroll within one 12-pixel text line. It moves by 6 per frame and resets at
	 * each step of firstLine or cursor, so it only takes the values 0, 6 and 12.
	 */
	public byte lineOffset;
	/**
	 * Number of text lines the scroll window holds; scrolling down stops once firstLine (or cursor
	 * on the result screens) reaches lines.length - visibleLines.
	 */
	public int visibleLines;
	/**
	 * Story checkpoint bonus, set to 10000 when phase 4 starts. updateResult moves 1000 of it per
	 * frame into actor 0's score, so it drains in ten frames.
	 */
	public int bonus;
	/**
	 * Holds different counts by mode. In survival it is the last actor y counted for distance; in
	 * task play it is scrollY / speed, which the HUD shows in tenths of a second; on the versus
	 * client it is the value carried by packet 21.
	 */
	public int ticks;
	// Task 3: the three item bits (from codeTable) a player must collect.
	public byte targetItemA;
	public byte targetItemB;
	public byte targetItemC;
	// Number of item bits player 0 holds, shown as "n OF 5".
	public int itemCount;
	/**
	 * Read three entries at a time by setPhase for task stage type 3. Each entry is later compared
	 * as a bit mask against the item bits an actor collects, the same bits that collideObstacle
	 * sets on a pick-up.
	 */
	public static final byte[] codeTable = {
		(byte)0x10, (byte)0x08, (byte)0x04, (byte)0x10, (byte)0x08, (byte)0x02, (byte)0x10, (byte)0x08, (byte)0x01,
		(byte)0x10, (byte)0x04, (byte)0x02, (byte)0x10, (byte)0x04, (byte)0x01, (byte)0x10, (byte)0x02, (byte)0x01,
		(byte)0x08, (byte)0x04, (byte)0x02, (byte)0x08, (byte)0x04, (byte)0x01, (byte)0x08, (byte)0x02, (byte)0x01,
		(byte)0x04, (byte)0x02, (byte)0x01,
	};
	/**
	 * Frames since the last setPhase. setPhase sets it to 0 and update increments it before any
	 * phase logic, so the first update of a phase sees 1.
	 */
	public int frame;
	// Per player: index of the obstacle last stood on, 9 for none.
	public byte[] standingOn;
	/**
	 * Entries are indices into Keypad.groupHeight. The tile search in drawTrack finds a tile only
	 * for offsets within the sum of their heights; beyond that, idx and start stay 0.
	 */
	public final byte[] trackGroups = {2, 3, 2, 3};
	/**
	 * World y at the top of the view. Drawing subtracts it from actor and obstacle y, and
	 * updatePlay adds speed to it each frame.
	 */
	public int scrollY;
	/**
	 * Pixels that scrollY advances per updatePlay. A value of 0 halts the scroll; task code
	 * divides by it only after checking that it is not 0.
	 */
	public byte speed;
	// Scroll speed kept when a goal obstacle (type 15) stops the scroll.
	public byte savedSpeed;
	/**
	 * Metres shown in the HUD. Outside survival updatePlay derives it from actor 0's y. In
	 * survival it only grows, by one per 10 px of descent, and it also raises speed and hazard
	 * density.
	 */
	public short depth;
	// Set near the end of the last story stage; buildCell then makes goal rows.
	public boolean goalReached;
	/**
	 * Permuted in place by updateHazards and never reset; it is static, so all instances share one
	 * order.
	 */
	public static byte[] hazardColumns = { 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14};
	/**
	 * x, y pairs of falling hazards. updateHazards uses the first eight pairs and treats an x of 0
	 * as an empty slot.
	 */
	public short[] hazards;
	// A burst of falling hazards is under way; hazardFrames counts its frames.
	public boolean hazardsFalling;
	/**
	 * Frames since the burst spawned. For the first ten the hazards hold still while drawScene
	 * shakes the screen; after that they fall and can hit.
	 */
	public byte hazardFrames;
	/**
	 * Two actors: index 0 is the local player and index 1 the opponent or computer player. On the
	 * versus client, packets fill them in reverse order, so actors[0] is still the local player
	 * there.
	 */
	public Actor[] actors;
	/**
	 * Per-actor direction inputs, written by the key handlers for actor 0, by updateAi for a
	 * computer-driven actor and, on the host, by packets 15 and 16 for the remote actor.
	 */
	public boolean[] movingLeft;
	public boolean[] movingRight;
	// Per player: an item pick-up is in progress.
	public boolean[] pickingUp;
	/**
	 * Number of actors that are updated and drawn: 1 in the demo, story and survival, 2 in task
	 * play and the credits.
	 */
	public byte actorCount;
	/**
	 * Start positions indexed by difficulty 0..4. Every entry is the same, and START_Y is added to
	 * scrollY, so the actor starts at the same screen height in any band.
	 */
	public static final short START_X[] = { 88, 88, 88, 88, 88};
	public static final short START_Y[] = { 295, 295, 295, 295, 295};
	/*
	 * Per-actor hit cooldown, set to 8 on a hit and counted down each frame; an actor is drawn while
	 * its value is even
	 */
	public static int[] cooldowns;
	/**
	 * Pool of ten obstacles reused as the track scrolls; type -1 marks a free slot. Slot 9 also
	 * serves as the cheat menu preview, and a standingOn value of 9 reads it wherever that index
	 * is used unguarded.
	 */
	public Obstacle[] obstacles;
	// Row pattern ids (rows of the Obstacle tables), read as rowPatterns[step / 10] by buildCell.
	public byte[] rowPatterns;
	/**
	 * Generator step passed to buildCell. step / 10 selects the rowPatterns entry and step % 10
	 * the column, so one pattern row yields ten obstacles.
	 */
	public short cellIndex;
	// y of the next obstacle row that buildCell places.
	public short nextRowY;
	/**
	 * scrollY at which the current band or stage ends: 1800 to 9000 in steps of 1800 in story
	 * play, and 1200 in most task stages.
	 */
	public int limit;
	/**
	 * Overlay shown after an item pick-up in story or survival. It stays until unit 13 has sat on
	 * its last frame for more than 20 frames.
	 */
	public boolean bonusActive;
	/**
	 * Frames counted after unit 13 finished; drawScene raises the bonus text by 2 px per count.
	 */
	public byte bonusFrames = 0;
	/**
	 * x, y and length for 15 vertical streaks. collideObstacle seeds them below the screen and
	 * update moves them up each frame.
	 */
	public short[] sparkles;
	/**
	 * Font built over image 212, the recoloured copy of image 10 that the credits phase makes.
	 */
	public BitmapFont creditsFont;
	// Toggled by the # key in play: energy stays full, falls are caught, debug text is drawn.
	public boolean autoPlay = false;
	/**
	 * First intro image: introX1 starts at -40 and moves right by introSpeed1 toward introTarget1,
	 * and introAnim1 is the unit drawn for it.
	 */
	public int introSpeed1 = 5;
	public int introAnim1;
	public int introX1;
	public int introTarget1;
	/**
	 * Second intro image, starting at SCREEN_WIDTH + 40 and moving left by introSpeed2 toward
	 * introTarget2.
	 */
	public int introSpeed2 = 5;
	public int introAnim2;
	public int introX2;
	public int introTarget2;
	/**
	 * Set once both intro images rest on their targets. From then on updateIntro advances unit 3
	 * and drawIntro blinks part of the ground row.
	 */
	public boolean introDone;
	/**
	 * Survival item cycle: every 30th generator step gets type 10 + bossIndex, after which
	 * bossIndex advances modulo 5, so item types 10 to 14 take turns.
	 */
	public int bossIndex;
	// Frames since currentSound (the sound requested by playSound, -1 for none) started.
	public int soundFrames;
	public byte currentSound = -1;
	// Set when startConnection succeeds; cleared when the link is rejected, lost or Bluetooth is off.
	boolean linkOpen;
	// Host side: the client reported a phase or acknowledged a packet (see lastAck).
	boolean peerAcked;
	/**
	 * Right clamp for an actor's nextX in updatePlay; the left clamp is 10.
	 */
	public final static int MARGIN = GameScreen.SCREEN_WIDTH - 10;
	/**
	 * Layout offsets for the task selection screen; together with RIGHT_EDGE and BOTTOM_EDGE they
	 * place its text and arrows in renderTaskSelect.
	 */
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
	// Cheat menu page: 0 one platform, 1 platform pattern; the # key sets -1, which phase 8 turns into 0.
	byte cheatPage = 1;
	/**
	 * Number of rows in Obstacle.xOffsets at ten columns each; the cheat menu keeps its pattern
	 * cursor within 0..ROW_COUNT - 1.
	 */
	public final static int ROW_COUNT = Obstacle.xOffsets.length / 10;
	/**
	 * Horizontal shake applied to all scene drawing; drawScene sets it from hazardFrames each
	 * frame.
	 */
	public int shakeX = 0;
	/**
	 * Computed once when the class initializes, from whatever GameScreen.SCREEN_HEIGHT holds at
	 * that moment.
	 */
	public final static int THIRD_HEIGHT = GameScreen.SCREEN_HEIGHT / 3;
	// Last key pressed, -9999 once it is released.
	public int lastKey;
	/**
	 * Bluetooth role: 0 none, 1 server (host), 2 client. startConnection sets it after a
	 * successful start and resets it to 0 when Bluetooth is unsupported.
	 */
	public byte linkRole = 0;
	// Bluetooth link state set by setLinkState (1 ready, 2 disconnected, 7 waiting, 8 connecting, ...).
	public byte linkState = -1;
	/**
	 * prompt message
	 */
	public String[] messageLines = null;
	// The link status message blinks (while waiting or connecting).
	public boolean messageBlinks;
	/**
	 * Set by updateResult: 1 lose, 2 win, 3 draw (as seen by the host), 0 before any outcome.
	 */
	public byte result = 0;
	// Packet type the client acknowledged last (packet 11).
	public byte lastAck = 0;
	// HOST/JOIN arrows: current and target y, and the animation units drawn left and right.
	public int arrowY = 0;
	/**
	 * Recomputed from cursor only while leftArrowAnim is 42, as 115 + (cursor - 1) * 64 + 5, so
	 * HOST gives 120 and JOIN 184.
	 */
	public int arrowTargetY = 0;
	public int leftArrowAnim = 42;
	public int rightArrowAnim = 59;
	/**
	 * Last text given to setMessage.
	 */
	public String statusText;
	// statusText wrapped into lines by setMessage.
	public static String[] statusLines;
	// Credits: characters of lines[cursor] typed so far; negative while waiting after the last line.
	public int charIndex;

	/**
	 * Keeps the owner and builds the pools. cooldowns is static, so constructing another instance
	 * replaces the array that every instance reads.
	 */
	public GameScreen2 (GameScreen owner ) {
		game = owner;
		initObjects();
	}

	/**
	 * Allocates the actors and the per-actor arrays at two entries each, matching the two players,
	 * and marks every obstacle slot free.
	 */
	private void initObjects() {
		actors = new Actor[2];
		actors[0] = new Actor((byte) 0, 0, 0);
		actors[1] = new Actor((byte) 1, 0, 0);
		cooldowns = new int[2];
		movingLeft = new boolean[2];
		movingRight = new boolean[2];
		pickingUp = new boolean[2];
		standingOn = new byte[2];
		// 9 means no remembered obstacle. Code that reads standingOn either checks for a value
		// below 9 or relies on slot 9 existing.
		standingOn[0] = 9;
		standingOn[1] = 9;
		obstacles = new Obstacle[10];
		for ( int i = 0; i < 10; i++ ) {
			// A type of -1 marks a slot as free for findFreeCell.
			obstacles[i] = new Obstacle((byte) -1, (short) 0, (short) 0, (byte) 0);
		}
		// Sixteen shorts hold eight hazard x, y pairs.
		hazards = new short[16];
		// Starting depth; survival sets it to 0 later, in phase 1.
		depth = -18;
		// Fifteen streaks of three values each.
		sparkles = new short[45];
	}

	// Switches the screen to the given phase and prepares its state.
	final private void setPhase(byte newPhase) {
		// Re-entering the current phase is ignored, except for phase 0, which re-initialises
		// player selection each time it is requested.
		if ( newPhase == phase && newPhase != 0 )
			return;
		// While game_sceneState is 0, every phase except -2 sends the player back to the menu instead.
		if ( game.game_sceneState == 0 && newPhase != -2 ) {
			returnToMenu();
			return;
		}
		// frame restarts, so each phase's timing (title windows, blinking, waits) counts from that
		// phase's own start.
		frame = 0;
		switch ( newPhase ) {
		case -3: // credits
			// The credits text is wrapped 30 px narrower than the screen; updateCredits then types
			// lines[cursor] out one character per frame.
			lines = game.largeFont.wrapText ("Developer & Publisher:\nExamplesoft\n\nGame Development:\nAlex Porter\nSam Reed\nLee Morgan\nMax\nJordan Hale\nRobin Lake\n\nGraphic Design:\nCasey Bloom\nKit\nDrew Stone\n\nMusic:\nTaylor Brook\n\nScript:\nJamie North\n\n\n\n\n\n\n\n\nThank you for playing!\nExamplesoft(c) 2007".toCharArray(), GameScreen.SCREEN_WIDTH - 30);
			cursor = 0;
			charIndex = 0;
			// Sound 4 is one of the looping ids in updateSound. phase still holds the old value
			// here, because it is written at the end of setPhase, so playSound's phase filter sees
			// the previous phase.
			playSound((byte)4);
			if ( !SoundManager.isFlashEnabled() )
				SoundManager.setFlashEnabled(true);
			// Image 212 is made only once, by recolouring image 10, and is reused on later visits.
			if ( game.getViewport().images[212] == null )
				game.getViewport().recolorImage(10, 212, new int[] { 13672800, 11567943, 5388306 }, new int[] { 1, 1, 16777214 });
			creditsFont = new BitmapFont ((short)212, game.largeAdvances, (byte)12, game.largeChars);
			actorCount = 2;
			for ( int i = 0; i < actorCount; i++ ) {
				actors[i].setKind((byte)i);
				// Both actors wait off screen; updateCredits places them at the start of each
				// 70-frame cycle.
				actors[i].x = -20;
				actors[i].y = 190;
			}
			// All obstacles are freed; updateCredits then reuses slots 0..4 for its moving
			// platforms.
			for ( int i = 0; i < obstacles.length; i++ )
				obstacles[i].type = -1;
			scrollY = 0;
			break;
		case -2: // going out game
			if ( !SoundManager.isFlashEnabled() )
				SoundManager.setFlashEnabled(true);
			// Demo: all sound stops, and a random character and band are chosen.
			SoundManager.stopAll();
			resetState();
			actorCount = 1;
			actors[0].setKind((byte)game.randomInt(2));
			// difficulty is declared in this case and reused by case 9 below, which shares the
			// same switch scope.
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
			// Bands 0 and 1 scroll at 2 px per frame, later bands at 3.
			speed = (difficulty < 2) ? (byte)2 : (byte)3;
			cellIndex = 0;
			// The first row starts 245 below the scroll position. Difficulty 1 gives nextRowY 2045.
			nextRowY = (short)(scrollY + 130 + 115);
			// Fifteen random patterns. A draw of 5 is replaced by 0, so pattern 5 is not used in
			// these starts.
			rowPatterns = new byte[15];
			for ( int i = 0; i < rowPatterns.length; i++ ) {
				rowPatterns[i] = (byte)game.randomInt(21);
				if ( rowPatterns[i] == 5 )
					rowPatterns[i] = 0;
			}
			// Builds the first rows before the actor is placed, so the actor starts with platforms
			// below it.
			fillRowsAhead();
			actors[0].x = START_X[difficulty];
			actors[0].y = (short)(START_Y[difficulty] + scrollY);
			// Marks the demo as running; update and draw in phase -2 do nothing while it is clear.
			actionPending = true;
			break;
		case 0: // player selection
			// Player selection: clears inputs, then picks the title from the game mode.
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
				// The versus client preselects slot 1.
				if ( linkRole == 2 )
					cursor = 1;
				break;
			default:
				// An unknown mode falls back to story.
				game.gameState = 0;
				title = "STORY MODE";
				break;
			}
			// Clears any link prompt left by earlier screens.
			messageLines = null;
			break;
		case 1: // Main-GAME
			actorCount = 1;
			// Survival reuses the slot chosen earlier when playerCursor holds one (anything other
			// than -1).
			if ( game.gameState == 1 && game.playerCursor != -1 )
				cursor = game.playerCursor;
			// cursor (0 or 1) becomes the character kind.
			game.playerKind = cursor;
			actors[0].setKind(cursor);
			rowPatterns = new byte[15];
			for ( int i = 0; i < rowPatterns.length; i++ ) {
				rowPatterns[i] = (byte)game.randomInt(21);
				if ( rowPatterns[i] == 5 )
					rowPatterns[i] = 0;
			}
			actors[0].x = START_X[0];
			actors[0].y = START_Y[0];
			limit = 1800;
			speed = 2;
			scrollY = 0;
			cellIndex = 0;
			// First row 245 px below the top, the same as scrollY + 245 with scrollY at 0.
			nextRowY = 245;
			ticks = 0;
			// Survival: the item cycle restarts and ticks starts at 180 as the distance baseline.
			// With actor 0 at y 295, the first updatePlay counts (295 - 180) / 10 = 11 m and moves
			// ticks to 290.
			if ( game.gameState == 1 ) {
				bossIndex = 0;
				ticks = 180;
			}
			// depth is reset after the survival block, so survival also starts at 0 m.
			depth = 0;
			fillRowsAhead();
			// Phase 1 chains straight into the intro, so phase is recorded as 2 and never
			// as 1.
			setPhase((byte)2);
			return;
		case 2: //level intro
			// Both intro images start off screen, one on each side, with units 49 and 65 as their
			// moving frames.
			introX1 = -40;
			introAnim1 = 49;
			introX2 = GameScreen.SCREEN_WIDTH + 40;
			introAnim2 = 65;
			resetState();
			// Unit 3 restarts; updateIntro moves on to phase 3 when it finishes.
			Keypad.resetUnit(3);
			messageLines = null;
			title = "";
			introDone = false;
			if ( game.gameState == 2 ) {
				// In task mode the two characters slide toward X 30 and 146, the start columns
				// used in phase 13. In versus, linkRole 1 and the other role get mirrored sides.
				switch ( game.playMode ) {
				case 0: // practice mode
					// Practice: the kind-0 character takes the left column (30) and the other
					// character the right column (146).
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
					if ( linkRole == 1 ) {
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
				// Phase 13 freed every obstacle, so task play builds its rows here, after the
				// handshake may already have replaced rowPatterns.
				fillRowsAhead();
			}
			else {
				// Outside task play only the chosen character slides to START_X; the other image
				// gets its own start as its target and stays off screen.
				if ( actors[0].kind == 0 ) {
					introTarget1 = START_X[0];
					introTarget2 = introX2;
				}
				else {
					introTarget2 = START_X[0];
					introTarget1 = introX1;
				}
			}
			// While sound 1 is current, playSound lets only sounds 2, 3 and 4 replace it, until
			// its 50 frames in updateSound run out.
			playSound((byte)1);
			break;
		case 4: // check point event
			// Story checkpoint: a 10000 bonus that updateResult drains into the score.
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
			// Clears the result handshake, so sendStateUpdate sends {1, 4} again and waits for a
			// fresh ack before sending packet 21.
			actionPending = false;
			peerAcked = false;
			result = 0;
			break;
		case 5: // beating stage 1 boss
			// Unit 4 restarts; update ends the stage through finishRun once it finishes and frame
			// has passed 50.
			Keypad.resetUnit(4);
			resetState();
			playSound((byte)2);
			break;
		case 10: // host or join
			// cursor is 1-based here: 1 for HOST, 2 for JOIN, matching lines[cursor - 1].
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
				// Integer division. A count of 420 gives 420 / 3 / 14 = 10 visible lines.
				visibleLines = Keypad.groupHeight[15] / 3 / 14;
				// A completed story clears the saved stage and items before saving, so a later
				// resume starts from the beginning.
				game.savedStage = 0;
				game.savedItems = 0;
				game.saveStage();
				break;
			case 1: // Survival mode
				title = "CONGRATULATION!";
				lines = game.largeFont.wrapText("You have broken the record.".toCharArray(), GameScreen.SCREEN_WIDTH - 65);
				// Unit 14 restarts; it is the overlay drawn during the first 20 frames of the
				// result screens.
				Keypad.resetUnit(14);
				break;
			case 2: // Task Mode
				title = "YOU WIN";
				// playMode 0 counts in vsResults 0..2 and playMode 1 in vsResults 3..5, for win,
				// loss and draw in that order.
				if ( game.playMode == 0 )
					game.vsResults[0]++;
				else if ( game.playMode == 1 )
					game.vsResults[3]++;
				// Total wins across task modes; the tally below shows wins, losses and, when there
				// are any, draws.
				game.wins++;

				String tally = game.wins + " " + "WIN" + " : " + game.losses + " " + "LOSE" + "\n" + (game.draws > 0 ? (game.draws + " " + "DRAW") : "");
				// lines[0] from phase 4 (the score or time line) becomes the first line, followed
				// by the heading and the tally, all wrapped 20 px narrower than the screen.
				lines = game.largeFont.wrapText((lines[0] + "\n" + "Match Result:" + "\n" + tally).toCharArray(), GameScreen.SCREEN_WIDTH - 20 );
				playSound((byte)2);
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
				visibleLines = Keypad.groupHeight[15] / 3 / 14;
				// Saves the current band and items, so a later resume continues from this stage.
				saveStoryProgress();
				title = "GAME OVER";
				Keypad.resetUnit(14);
				break;
			case 1: // Survival mode
				title = "GAME OVER";
				Keypad.resetUnit(14);
				break;
			case 2:
				title = "YOU LOSE";
				if ( game.playMode == 0 )
					game.vsResults[1]++;
				else if ( game.playMode == 1 )
					game.vsResults[4]++;
				game.losses++;

				String tally = game.wins + " " + "WIN" + " : " + game.losses + " " + "LOSE" + "\n" + (game.draws > 0 ? (game.draws + " " + "DRAW") : "");

				lines = game.largeFont.wrapText((lines[0] + "\n" + "Match Result:" + "\n" + tally).toCharArray(), GameScreen.SCREEN_WIDTH - 20 );
				playSound((byte)3);
				break;
			}
			break;
		case 8: // cheat menu
			// Slot 9 becomes a type 0 preview tile centred across the screen at y 88, for the
			// single-platform page.
			obstacles[9].type = 0;
			obstacles[9].x = (short)(GameScreen.SCREEN_WIDTH >> 1);
			obstacles[9].y = 88;
			if ( cheatPage == -1 )
				cheatPage = 0;
			break;
		case 9: // going in game
			// Resumes the story from the saved band, using the same band table as the demo.
			difficulty = game.savedStage;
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
			speed = (difficulty < 2) ? (byte)2 : (byte)3;
			cellIndex = 0;
			nextRowY = (short)(scrollY + 130 + 115);
			rowPatterns = new byte[15];
			for ( int i = 0; i < rowPatterns.length; i++ ) {
				rowPatterns[i] = (byte)game.randomInt(21);
				if ( rowPatterns[i] == 5 )
					rowPatterns[i] = 0;
			}
			fillRowsAhead();

			actorCount = 1;
			actors[0].setKind(game.playerKind);
			actors[0].x = START_X[difficulty];
			actors[0].y = (short)(START_Y[difficulty] + scrollY);
			// Restores the items collected before the save.
			actors[0].items = game.savedItems;
			resetState();
			// Unit 3 restarts; update waits for it (from frame 11 on) before entering play.
			Keypad.resetUnit(3);
			break;
		case 11: // stage selection
			// The versus client gets flash enabled, so the backlight flash that marks a host
			// cursor change can work.
			if ( !SoundManager.isFlashEnabled() && game.playMode == 1 && linkRole == 2 )
				SoundManager.setFlashEnabled(true);
			resetState();
			cursor = 0;
			firstLine = 0;
			// The versus client (playMode not 0, linkRole not 1) lists all five tasks with ids
			// 0..4; the host or a practice player sees only the unlocked ones.
			if ( game.playMode != 0 && linkRole != 1 ) {
				options = game.taskNames;
				taskIds = new byte[] { 0, 1, 2, 3, 4 };
				lines = game.largeFont.wrapText(game.taskIntros[taskIds[cursor]].toCharArray(), GameScreen.SCREEN_WIDTH - 70);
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
					taskIds = new byte[unlockedCount];
					int slot = 0;
					for ( int stage = 0; stage < 5; stage++ ) {
						if ( game.taskUnlocked[stage] ) {
							taskIds[slot] = (byte)stage;
							options[slot++] = game.taskNames[stage];
						}
					}
					lines = game.largeFont.wrapText(game.taskIntros[taskIds[cursor]].toCharArray(), GameScreen.SCREEN_WIDTH - 70);
				}
			}
			messageLines = null;
			// The task intro text shows five lines at a time.
			visibleLines = 5;
			break;
		case 13:
			resetState();
			// cursor from player selection is this side's kind; actor 1 gets the other kind below.
			game.playerKind = cursor;
			game.score = 0;
			actorCount = 2;
			actors[0].setKind(game.playerKind);
			actors[0].x = 30;
			actors[0].y = START_Y[0];
			actors[0].score = 0;
			actors[0].energy = 100;
			actors[0].items = 0;
			actors[0].score = 0;
			// groundType -1 means airborne; standingOn 9 means no remembered obstacle.
			actors[0].groundType = -1;
			actors[0].fallSpeed = 0;
			actors[0].action = 0;
			actors[0].groundTime = 0;
			pickingUp[0] = false;
			standingOn[0] = 9;
			// The second player always gets the other kind: (playerKind + 1) % 2.
			actors[1].setKind((byte)((game.playerKind + 1) % 2));
			actors[1].x = 146;
			actors[1].y = START_Y[0];
			actors[1].score = 0;
			actors[1].energy = 100;
			actors[1].items = 0;
			actors[1].score = 0;
			actors[1].groundType = -1;
			actors[1].fallSpeed = 0;
			actors[1].action = 0;
			actors[1].groundTime = 0;
			pickingUp[1] = false;
			standingOn[1] = 9;
			ticks = 0;
			depth = 0;
			scrollY = 0;
			cellIndex = 0;
			nextRowY = 245;
			switch (game.game_stageType) {
			case 0:
			case 1:
				// Stage types 0 and 1 start with a fixed first pattern, 7 or 6. The later patterns
				// are random and, unlike the other modes, a 5 is kept.
				rowPatterns = new byte[8];
				if ( game.game_stageType == 1 )
					rowPatterns[0] = 6;
				else if ( game.game_stageType == 0 )
					rowPatterns[0] = 7;
				for ( int i = 1; i < rowPatterns.length; i++ ) {
					rowPatterns[i] = (byte)game.randomInt(21);
				}
				// 1200 px of scroll bounds the stage; checkStageEnd tests it.
				limit = 1200;
				speed = 2;
				break;
			// The survival stage type leaves limit at whatever it was before.
			case 2: // survival
				rowPatterns = new byte[8];
				rowPatterns[0] = (byte)(game.randomInt(3) + 6);
				for ( int i = 1; i < rowPatterns.length; i++ ) {
					rowPatterns[i] = (byte)game.randomInt(21);
				}
				speed = 2;
				break;
			case 3:
				rowPatterns = new byte[8];
				rowPatterns[0] = (byte)(game.randomInt(3) + 6);
				for ( int i = 1; i < rowPatterns.length; i++ ) {
					rowPatterns[i] = (byte)game.randomInt(21);
				}
				limit = 1200;
				speed = 2;
				// Each group of three codeTable entries is read together. triple 0..9 selects
				// entries triple*3 to triple*3+2, so triple 4 reads 12, 13 and 14.
				byte triple = (byte)game.randomInt(10);
				targetItemA = codeTable[ (triple * 3) ];
				targetItemB = codeTable[ (triple * 3) + 1];
				targetItemC = codeTable[ (triple * 3) + 2];
				break;
			case 4:
				rowPatterns = new byte[8];
				rowPatterns[0] = (byte)(game.randomInt(3) + 6);
				for ( int i = 1; i < rowPatterns.length; i++ ) {
					rowPatterns[i] = (byte)game.randomInt(21);
				}
				limit = 1200;
				speed = 2;
				// Power stage: both actors start at 5 energy, and checkStageEnd ends the stage
				// when one of them reaches 100 or the scroll reaches limit.
				actors[0].energy = 5;
				actors[1].energy = 5;
				break;
			default:
				break;
			}
			// Frees every obstacle; the intro (phase 2) refills the rows.
			for ( int i = 0; i < obstacles.length; i++ )
				obstacles[i].type = -1;
			if ( game.playMode != 0 ) {
				// lastAck 0 makes the rowPatterns list (type 9) the host's first handshake packet.
				lastAck = 0;
				// With linkRole 2 the two start columns are swapped compared with the defaults
				// set above.
				if ( linkRole == 2 ) {
					actors[1].x = 30;
					actors[0].x = 146;
				}
			}
			// update reads this in phase 13 to start the intro in practice, or to send the
			// handshake packets as host.
			actionPending = true;
			messageLines = null;
			break;
		case 14: // enter survival screen
			// Entered from play when actor 0 runs out of energy or falls in versus play. All sound
			// stops, and playSound then lets only sound 0 through.
			title = "SURVIVAL SCREEN";
			SoundManager.stopAll();
			soundFrames = 0;
			currentSound = -1;
			break;
		case 15:
			// Skip mode: all five item bits (31), the last band, and speed 127 until update lowers
			// it to 3 near the limit.
			actors[0].items = 31;
			limit = 9000;
			speed = 127;
			autoPlay = true;
			break;
		case 17: // draw event
			resetState();
			// A draw counts in vsResults 2 (practice) or 5 (versus) and in the draws total.
			title = "DRAW GAME";
			if ( game.playMode == 0 )
				game.vsResults[2]++;
			else if ( game.playMode == 1 )
				game.vsResults[5]++;
			game.draws++;
			String tally = game.wins + " " + "WIN" + " : " + game.losses + " " + "LOSE" + "\n" + (game.draws > 0 ? (game.draws + " " + "DRAW") : "");

			lines = game.largeFont.wrapText((lines[0] + "\n" + "Match Result:" + "\n" + tally  ).toCharArray(), GameScreen.SCREEN_WIDTH - 20 );
			playSound((byte)3);
			break;
		}

		// phase is written last, so calls made from the cases above still see the previous phase.
		phase = newPhase;
	}

	// Builds obstacle rows until the screen ahead of the scroll position is filled.
	private void fillRowsAhead() {
		// The loop only stops once buildCell has moved nextRowY past the screen bottom plus 50.
		// buildCell always sets nextRowY from the new obstacle's y.
		while (nextRowY < scrollY + GameScreen.SCREEN_HEIGHT + 50) {
			// Takes a free slot, or slot 0 when all ten are in use.
			int cell = findFreeCell();
			buildCell(cell, cellIndex++);
			// The step counter wraps two short of the full table. That is 148 with 15 rows and 78
			// with 8 rows, so buildCell never reads past rowPatterns.
			if (cellIndex >= rowPatterns.length * 10 - 2)
				cellIndex = 0;
		}

	}

	/**
	 * Returns the first slot with type -1, scanning from 0. With none free it returns 0, so
	 * buildCell then overwrites slot 0.
	 */
	private int findFreeCell() {
		for (int slot = 0; slot < obstacles.length; slot++) {
			if (obstacles[slot].type == -1)
				return slot;
		}
		return 0;
	}

	/**
	 * Fills slot cell with the obstacle for generator step. The type comes from the mode's tables
	 * and the position from the Obstacle offset tables relative to nextRowY; nextRowY then moves
	 * to the new obstacle's y, so the next step continues below it.
	 */
	private void buildCell(int cell, int step) {
		// Pattern row for this step; for example step 23 reads rowPatterns[2].
		byte row = rowPatterns[step / 10];
		int col = step % 10;
		// obstacleIndex selects a column of the row chosen by rowPatterns[step / 10]. For
		// example, step 23 with rowPatterns[2] == 7 gives column 3 and obstacleIndex 73.
		int obstacleIndex = row * 10 + col;
		int tileIndex = 0;
		// Story: the type depends only on the band (limit) and the column, not on the pattern.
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
			// Otherwise (survival and the survival task) the type comes from the pattern cell
			// itself, wrapped to the table length.
			obstacles[cell].type = Obstacle.tileTypes[obstacleIndex % Obstacle.tileTypes.length];
			if (game.gameState == 1) {
				// Survival turns item and goal types (10 and up) into type 5, so items only appear
				// through the cycle below.
				if (obstacles[cell].type >= 10)
					obstacles[cell].type = 5;
				// Steps 29, 59, 89 and so on hold items, and step 0 is a plain type 0 start
				// platform.
				if (step % 30 == 29) {
					obstacles[cell].type = (byte)(10 + bossIndex);
					bossIndex = (bossIndex + 1) % 5;
				} else if (step == 0)
					obstacles[cell].type = 0;
			}
		}

		// Cheat: on the single-platform page every obstacle becomes the selected type, except that
		// type 7 is used only on even steps.
		if (autoPlay && cheatPage == 0 && cursor != -1 && (cursor != 7 || step % 2 == 0))
			obstacles[cell].type = cursor;

		// the boss row is placed shortly before the end of the stage
		if (nextRowY - 115 > limit - 250 && nextRowY - 115 < limit - 200 && game.gameState == 0) {
			switch (limit) {
			case 1800: obstacles[cell].type = 10; break;
			case 3600: obstacles[cell].type = 11; break;
			case 5400: obstacles[cell].type = 12; break;
			case 7200: obstacles[cell].type = 13; break;
			case 9000: obstacles[cell].type = 14; break;
			}
			// In the boss row, a column with no y offset is pushed 50 px lower, and nextRowY
			// carries that gap on to the following rows.
			if (Obstacle.offsetsY[obstacleIndex] == 0)
				nextRowY += 50;
		}

		obstacles[cell].x = Obstacle.xOffsets[obstacleIndex];
		obstacles[cell].y = (short)(nextRowY + Obstacle.offsetsY[obstacleIndex]);
		// Task play: the first two obstacles sit under the two start columns, 30 and 146. The
		// second uses nextRowY, which step 0 has just set, so both share one height.
		if (game.gameState == 2) {
			if (step == 0)
				obstacles[cell].x = 30;
			else if (step == 1) {
				obstacles[cell].x = 146;
				obstacles[cell].y = nextRowY;
			}
		}

		// State 0 before the per-type values below; types 1 and 10..14 overwrite it.
		obstacles[cell].state = 0;
		// The extra 50-pixel drop needs tileIndex > 0. tileIndex only leaves 0 in story mode and task
		// mode (gameState 0 and 2), and task mode is excluded here, so only story mode can get this gap. The tileIndex > 0
		// check also keeps tileTypes[tileIndex - 1] in bounds.
		if (game.randomInt(100) > 95 && game.gameState != 2
				&& nextRowY + 100 > obstacles[cell].y
				&& nextRowY > 200
				&& obstacles[cell].type < 7
				&& step % 24 != 0
				&& step != 16
				&& tileIndex > 0
				&& Obstacle.tileTypes[tileIndex - 1] < 7
				&& nextRowY < limit - 400) {
			obstacles[cell].y += 50;
		}

		// Chains the rows: the next obstacle is placed relative to this one's y.
		nextRowY = obstacles[cell].y;

		// Once the goal flag is set, story rows become type 15 goal pieces at x 0, and other modes
		// get plain platforms.
		if (goalReached) {
			if (game.gameState == 0) {
				obstacles[cell].type = 15;
				obstacles[cell].x = 0;
			} else
				obstacles[cell].type = 0;
		}

		// Tiles 1, 3 and 4 return before dx is reset. Tiles 3 and 4 move at -4 and +4. Boss
		// tiles 10..14 get 8 hit points. Every other tile ends with dx 0.
		switch (obstacles[cell].type) {
		// Type 1 starts in state 10, which collideObstacle treats as level.
		case 1: obstacles[cell].state = 10; return;
		case 3: obstacles[cell].dx = -4; return;
		case 4: obstacles[cell].dx = 4; return;
		case 10: case 11: case 12: case 13: case 14:
			obstacles[cell].state = 8; break;
		}

		obstacles[cell].dx = 0;
	}

	/**
	 * Chooses the first phase from game_sceneState: 0 the demo, 2 player selection, 4 and 6 a
	 * hand-over to scene state 9, 7 task selection or HOST/JOIN, and 8 a story resume or a
	 * survival start.
	 */
	public final void load() {

		switch ( game.game_sceneState ) {
		case 0:
			// The demo runs in story mode; setPhase allows -2 while game_sceneState is 0.
			game.gameState = 0;
			setPhase((byte)-2);
			return;
		case 2:
			setPhase((byte)0);
			return;
		case 4:
		case 6:
			// In versus mode the peer is told the outcome, 19 or 20 depending on linkRole, before
			// the scene changes to 9.
			if ( game.gameState == 2 && game.playMode == 1 ) {
				if ( linkRole == 1 )
					sendPacket(new byte[] { 19 });
				else if ( linkRole == 2 )
					sendPacket(new byte[] { 20 });
			}
			game.game_sceneState = 9;
			return;
		case 7:
			switch ( game.playMode ) {
			// Practice goes straight to task selection, versus to HOST/JOIN.
			case 0: setPhase((byte)11); return;
			case 1: setPhase((byte)10); break;
			}
			return;
		case 8:
			switch ( game.gameState ) {
			// Story resumes from the save; survival starts a fresh run.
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
		// In the intro, play, checkpoint and boss-cleared phases, pausing resets the state and acts as a
		// -7 key press. Elsewhere, a versus game sends message 17 or 18 depending on linkRole.
		switch ( phase ) {
		case 2: // level intro
		case 3:
		case 4: // check point
		case 5: // beating stage 1 boss
			resetState();
			onKeyPressed( -7 );
			return;
		default:
			if ( game.playMode == 1 ) { // versus mode
				if ( linkRole == 1 ) {
					sendPacket(new byte[] { 17 });
					return;
				}
				if ( linkRole == 2 ) {
					sendPacket(new byte[] { 18 });
				}
			}
			return;
		}
	}

    public final void resume() {
        // Phases 2 to 5 need nothing here; for them pause passed -7 to the key handler instead of
        // sending a link packet.
        switch (phase) {
            case 2:
            case 3:
            case 4:
            case 5:
                return;

            default:
                // After a networked session, linkRole 1 sends packet 19 and linkRole 2 sends
                // packet 20.
                if (GameScreen.playMode == 1) {
                    if (linkRole == 1) {
                        sendPacket(new byte[] {19});
                        return;
                    }
                    if (linkRole == 2) {
                        sendPacket(new byte[] {20});
                    }
                }
                return;
        }
    }

    private void updateSound() {
        // All sound work, including ending currentSound, happens only while sound is enabled.
        if (SoundManager.isSoundEnabled()) {
            // Restarts the requested sound whenever the player is on another id. Ids 4 and 6 start
            // looping and the rest play once.
            if (SoundManager.getCurrentId() != currentSound && currentSound != -1) {
                if (currentSound != 4 && currentSound != 6) {
                    SoundManager.play(currentSound, false);
                } else {
                    SoundManager.play(currentSound, true);
                }
            }
            // With nothing requested, a looping 4 or 6 that is still playing is stopped.
            if (currentSound == -1 && (SoundManager.getCurrentId() == 6 ||
                    SoundManager.getCurrentId() == 4)) {
                SoundManager.stopAll();
            }
            // soundFrames counts only while a sound is requested.
            if (currentSound != -1) soundFrames++;
            // soundFrames counts frames since the sound started; 999 is the limit for ids without
            // their own case.
            int duration = 999;

            switch (currentSound) {
                case 0:
                case 5:
                    duration = 5;
                    break;
                case 1: duration = 50; break;
                case 4:
                case 6:
                    duration = 9999;
                    break;
                case 7: duration = 10; break;
                default:
                    break;
            }

            // When the limit passes, currentSound returns to -1, so the sound can be requested again.
            if (soundFrames > duration) {
                soundFrames = 0;
                currentSound = -1;
            }
            // ループ再生の条件が外れたら停止
            if ((currentSound == 6 || SoundManager.getCurrentId() == 6) && (actors[0].groundType != 5 || actors[0].groundTime <= 0 || actors[0].energy <= 0 || actors[0].action == 6 || actors[0].action == 5)) {
                SoundManager.stopAll();
                soundFrames = 0;
                currentSound = -1;
            }
        }
    }

    /**
     * Requests a sound, plays it once and restarts its frame count; updateSound later ends it or
     * keeps it looping.
     */
    private void playSound(byte soundId) {
        // In phases -2 and 14 only sound 0 is allowed through.
        if (phase == -2 || phase == 14) {
            if (soundId != 0) return;
        }

        // A repeated request for the current sound is ignored, so calls made every frame do not
        // restart it.
        if (currentSound == soundId) return;
        // While sound 1 is current, only 2, 3 and 4 can replace it.
        if (currentSound == 1 && soundId != 2 && soundId != 3 && soundId != 4) return;
        currentSound = soundId;
        SoundManager.play(currentSound, false);
        soundFrames = 0;
    }

    public final void update() {
        // frame advances before any phase logic, so every frame threshold below sees the updated
        // value.
        frame++;
        // Sound is handled before the phase logic, so a sound requested in this frame is checked
        // in the next.
        updateSound();

        switch (phase) {
            case -3:
                updateCredits();
                return;

            case -2:
                // Demo: updateAi steers actor 0 as it would a computer player, then updatePlay
                // moves it.
                if (actionPending) {
                    updateAi((byte) 0);
                    updatePlay();
                    if (bonusActive) {
                        Keypad.advanceUnit(0x0D, false);

                        // Stars rise by a random amount each frame; more than 20 frames with unit 0x0D on
                        // its last frame end the bonus effect.
                        for (int i = 0; i < 15; i++)
                            sparkles[i * 3 + 1] -= GameScreen.randomInt(15) + 15;
                        if (Keypad.isLastFrame(0x0D)) {
                            bonusFrames++;
                            if (bonusFrames > 20) {
                                bonusActive = false;
                                return;
                            }
                        }
                    }
                }
                break;

            case 0:
                // The host streams cursor and confirm packets while the player chooses.
                if (linkRole == 1) sendStateUpdate();
                updatePlayerSelect();
                // cursorMoved lasts one frame: a key or packet sets it, updatePlayerSelect and
                // sendStateUpdate read it, and it is cleared here.
                cursorMoved = false;
                return;

            case 1:
                // Phase 1 never persists, because setPhase chains on to 2, so nothing runs here.
                return;

            case 2:
                updateIntro();
                return;

            case 3:
            case 14:
                if (GameScreen.gameState != 0 && GameScreen.gameState != 1) {
                    if (GameScreen.gameState == 2 && GameScreen.playMode == 1) {
                        // The message is dropped every tenth frame while linkState is 1.
                        if (frame % 10 == 0 && linkState == 1) messageLines = null;
                        if (linkRole == 1 && linkState == 1) {
                            // As linkRole 1 the stage end is checked only on odd frames, but the
                            // actors update and state is sent every frame.
                            if (frame % 2 == 1) checkStageEnd();
                            updatePlay();
                            sendStateUpdate();
                        } else if (linkRole == 2 && linkState == 1) {
                            // ticks follows the host's formula, scrollY / speed, for the HUD
                            // timer.
                            if (speed != 0) ticks = scrollY / speed;
                            updateObstacles();
                            for (int i = 0; i < actorCount; i++) {
                                actors[i].act(actors[i].action);
                                // A hit with groundTime below 1 restarts unit 1, the hit effect
                                // that drawScene draws.
                                if (actors[i].action == 12 && actors[i].groundTime < 1) {
                                    Keypad.resetUnit(1);
                                }
                            }
                            // Running out of energy moves phase 3 to phase 14, where playSound
                            // accepts only sound 0.
                            if (actors[0].energy <= 0 && phase == 3) {
                                setPhase((byte) 14);
                            }
                            switch (actors[0].groundType) {
                                case -1:
                                    if (actors[0].action == 14 && actors[0].groundTime >= 1) playSound((byte) 7);

                                    if (actors[0].energy <= 0) playSound((byte) 7);

                                    break;
                                case 5:
                                    if (actors[0].action > 2 && actors[0].action != 13 || actors[0].groundTime % 10 != 1) break;
                                    playSound((byte) 6);
                                    break;
                                case 6:
                                    if (actors[0].action > 2 && actors[0].action != 13 || actors[0].groundTime % 3 != 2) break;
                                    playSound((byte) 5);
                                    break;
                                case 8:
                                    playSound((byte) 7);
                                    break;
                                case 9:
                                    if (actors[0].action == 8) playSound((byte) 7);
                                    break;
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    if (actors[0].action == 13) playSound((byte) 6);

                                    break;
                                default:
                                    break;
                            }
                        } else if (linkState == 2 && lastKey != -9999) {
                            // With the link down and a key still held, play returns to the menu.
                            GameScreen.game_sceneState = 0;
                            returnToMenu();
                        }
                    } else {
                        checkStageEnd();
                        updateAi((byte) 1);
                        updatePlay();
                    }
                } else {
                    // Story and survival: during a pick-up physics runs only every second frame,
                    // which slows the pick-up animation.
                    if (!pickingUp[0]) {
                        updatePlay();
                    } else if (frame % 2 == 0) {
                        updatePlay();
                    }

                    if (bonusActive) {
                        Keypad.advanceUnit(0x0D, false);

                        for (int i = 0; i < 15; i++)
                            sparkles[i * 3 + 1] -= GameScreen.randomInt(15) + 15;
                        if (Keypad.isLastFrame(0x0D)) {
                            bonusFrames++;
                            if (bonusFrames > 20)
                                bonusActive = false;
                        }
                    }
                }
                // Unit 5 is advanced on every frame of phases 3 and 14 after all paths above.
                Keypad.advanceUnit(5, false);
                return;

            case 4:
                // Story and survival keep the scene moving while updateResult drains the bonus and
                // refills energy.
                if (GameScreen.gameState != 2) {
                    updatePlay();
                    updateResult();
                    return;
                }
                // Versus: the host decides the result, and the client only shows what packet 21
                // brought.
                if (GameScreen.playMode == 1) {
                    if (linkRole == 1) {
                        sendStateUpdate();
                        updateResult();
                        return;
                    }
                    // Client: result holds the host's view, so host value 1 (the host lost) shows
                    // YOU WIN here and value 2 shows YOU LOSE.
                    lines = new String[1];
                    lines[0] = "";
                    String resultTitle = "";
                    int nextPhase = 0;

                    // nextPhase is the phase entered after the result: 6 win, 7 lose, 17 draw.
                    switch (result) {
                        case 1:
                            lines[0] = "YOU WIN";
                            resultTitle = "YOU WIN";
                            nextPhase = 6;
                            // Victory action 18 goes to the local winner; on the client actors[0]
                            // is the local player.
                            actors[0].act((byte) 18);
                            break;
                        case 2:
                            lines[0] = "YOU LOSE";
                            resultTitle = "YOU LOSE";
                            nextPhase = 7;
                            actors[1].act((byte) 18);
                            break;
                        case 3:
                            lines[0] = "DRAW GAME";
                            resultTitle = "DRAW GAME";
                            nextPhase = 17;
                            break;
                        default:
                            break;
                    }

                    // Replaces the line with per-stage details. Stage 0 shows times in tenths of a
                    // second, so a score of 73 shows as 7.3s.
                    switch (GameScreen.game_stageType) {
                        case 0:
                            if (actors[0].score != 0 && actors[1].score != 0) {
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
                    // result stays 0 until packet 21 arrives, so the client waits on this screen.
                    if (result != 0) {
                        // The title shows during frames 11 to 19 and the phase changes after frame
                        // 20; at frame 20 itself nothing happens.
                        if (frame > 10 && frame < 20) {
                            title = resultTitle;
                            return;
                        }
                        if (frame > 20) {
                            setPhase((byte) nextPhase);
                        }
                    }
                    return;
                }
                updateResult();
                return;

            case 5:
                // Boss cleared: the scene keeps moving while unit 4 plays.
                updatePlay();
                Keypad.advanceUnit(4, false);
                if (Keypad.unitFinished[4] && frame > 50) {
                    finishRun(actors[0].score);
                    return;
                }
                break;

            case 6:
            case 7:
            case 17:
                // Result screens animate units 8, 7 and 14: the scroll arrows and the opening
                // overlay.
                Keypad.advanceUnit(8, false);
                Keypad.advanceUnit(7, false);
                Keypad.advanceUnit(14, false);
                // The host tells the client to return to task selection once NEXT has been
                // confirmed.
                if (actionPending && linkRole == 1) sendStateUpdate();

                // At exactly frame 20 the win sound 2 plays, only when GameScreen.gameState is 1, or
                // the lose sound 3 plays in phase 7.
                if (GameScreen.gameState != 2 && frame == 20) {
                    if (phase == 6) {
                        if (GameScreen.gameState == 1) playSound((byte) 2);

                    } else if (phase == 7) playSound((byte) 3);

                }
                // Handles confirm and text scrolling.
                updateResultScreen();
                break;

            case 9:
                // Stage start: unit 3 begins after frame 10, and play starts when it finishes.
                if (frame > 10) Keypad.advanceUnit(3, false);
                if (Keypad.unitFinished[3]) {
                    setPhase((byte) 3);
                    return;
                }
                break;

            case 10:
                // Unit 6 is the selection highlight that renderHostJoin draws.
                Keypad.advanceUnit(6, false);
                animateArrows();
                // cursor 1 starts a server and cursor 2 a client.
                if (actionPending) {
                    if (cursor == 1) {
                        // linkOpen keeps the result of the request; while it is set and
                        // linkRole is 1, the frame ends after sending state.
                        linkOpen = startConnection((byte) 1);
                    } else if (cursor == 2) {
                        linkOpen = startConnection((byte) 2);
                    }

                    // The request runs once per confirm.
                    actionPending = false;
                }
                // While the host's link is open, sendStateUpdate moves both sides on to task
                // selection once linkState reaches 1.
                if (linkOpen && linkRole == 1) {
                    sendStateUpdate();
                    return;
                }
                break;

            case 11:
                if (frame % 10 == 9 && linkState == 1) messageLines = null;

                Keypad.advanceUnit(8, false);
                Keypad.advanceUnit(7, false);
                Keypad.advanceUnit(9, false);
                Keypad.advanceUnit(10, false);

                // A new task was chosen: its intro is rewrapped and scrolled back to the start,
                // and the client flashes the backlight as a cue.
                if (cursorMoved) {
                    if (linkRole == 2) SoundManager.flashBacklight();
                    firstLine = 0;
                    lineOffset = 0;

                    lines = GameScreen.largeFont.wrapText(GameScreen.taskIntros[taskIds[cursor]].toCharArray(), GameScreen.SCREEN_WIDTH - 70);
                }
                // Confirm stores the task. Practice goes to its high score screen; the client
                // sends packet 5 to acknowledge the host's choice.
                if (actionPending) {
                    GameScreen.game_stageType = taskIds[cursor];
                    if (GameScreen.playMode == 0) {
                        setPhase((byte) 12);
                    } else if (linkRole == 2) sendPacket(new byte[] {5, GameScreen.game_stageType});
                }
                // The host sends cursor and confirm packets, and moves on when the client
                // acknowledges.
                if (linkRole == 1) {
                    sendStateUpdate();
                }
                cursorMoved = false;
                // Both flags are cleared after sendStateUpdate has used them, so each change is
                // sent once.
                actionPending = false;
                if (lines != null) {
                    // lineOffset moves 6 per frame against a step of 12, so the text scrolls one
                    // line every 2 frames.
                    if (scrollUpHeld && (firstLine > 0 || (firstLine == 0 && lineOffset > 0))) {
                        lineOffset -= 6;
                        if (lineOffset <= 0 && firstLine > 0) {
                            firstLine--;
                            lineOffset = 12;
                        }
                    }
                    if (scrollDownHeld && firstLine < lines.length - visibleLines) {
                        lineOffset += 6;
                        if (lineOffset >= 12) {
                            firstLine++;
                            lineOffset = 0;
                        }
                    }
                }
                // lastKey -9999 cancels both scroll directions.
                if (lastKey == -9999) {
                    scrollUpHeld = false;
                    scrollDownHeld = false;
                    return;
                }
                break;

            case 12:
                // The host repeats {1, 12} while linked.
                sendStateUpdate();
                // NEXT goes on to player selection.
                if (actionPending) setPhase((byte) 0);

                actionPending = false;
                return;

            case 13:
                if (actionPending) {
                    // The host runs the rowPatterns handshake through sendStateUpdate; practice
                    // starts the intro at once.
                    if (linkRole == 1) sendStateUpdate();

                    if (GameScreen.playMode == 0) {
                        setPhase((byte) 2);
                        return;
                    }
                }
                break;

            case 15:
                updatePlay();
                // Skip mode shows the same sparkle overlay as normal play.
                if (bonusActive) {
                    Keypad.advanceUnit(0x0D, false);

                    for (int i = 0; i < 15; i++)
                        sparkles[i * 3 + 1] -= GameScreen.randomInt(15) + 15;
                    if (Keypad.isLastFrame(0x0D)) {
                        bonusFrames++;
                        if (bonusFrames > 20)
                            bonusActive = false;
                    }
                }
                // Near the end the skip slows to 3 px, so the stage end is reached at normal
                // speed.
                if (scrollY + GameScreen.SCREEN_HEIGHT > limit && speed != 0) {
                    speed = 3;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Animates player selection and acts on confirm.
     */
    private void updatePlayerSelect() {
        Keypad.advanceUnit(8, false);

        if (cursorMoved && linkRole == 2) {
            SoundManager.flashBacklight();
        }
        // The cursor decides which of units 43 and 60 is animated; the other one is reset.
        if (cursor == 0) {
            Keypad.advanceUnit(43, false);
            Keypad.resetUnit(60);
        } else {
            Keypad.advanceUnit(60, false);
            Keypad.resetUnit(43);
        }
        if (actionPending) {
            // GameScreen.gameState 0 and 1 go to phase 1; gameState 2 goes to phase 13 only when playMode is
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

    /**
     * Acts on NEXT for the result screens, then scrolls the text window, with cursor as the first
     * visible line.
     */
    private void updateResultScreen() {
        if (actionPending) {
            switch (GameScreen.gameState) {
                case 0:
                    // Story: a win goes to the credits; a loss goes to record entry (scene 10)
                    // when the score qualifies, and to scene 17 otherwise.
                    if (phase == 6) {
                        setPhase((byte) -3);
                        break;
                    }
                    if (phase == 7) {
                        GameScreen.game_sceneState = 0;
                        if (GameScreen.isRecordQualified()) {
                            game.setScene((byte) 10);
                            break;
                        }
                        game.setScene((byte) 17);
                    }
                    break;
                case 1:
                    // Survival: record entry (scene 10) or scene 16.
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
                        // Practice without a record: the score is stored with no name and play
                        // returns to task selection.
                        game.recordScore(null);
                        setPhase((byte) 11);
                        break;
                    }
                    game.recordScore(null);
                    // While linkOpen is set, the score is recorded but the menu is not entered.
                    if (!linkOpen) {
                        GameScreen.game_sceneState = 0;
                        returnToMenu();
                    }
                    break;
                default:
                    break;
            }
            // With linkRole 2, actionPending stays set, so the choice is handled again on the
            // next frame.
            if (linkRole != 2) actionPending = false;

        }
        // Scroll window for lines; the story result screens fix visibleLines at 2 while drawing.
        if (lines != null) {
            // Same 2-frame line scrolling as in phase 11, but driven by cursor instead of firstLine.
            if (scrollUpHeld && (cursor > 0 || (cursor == 0 && lineOffset > 0))) {
                lineOffset -= 6;
                if (lineOffset <= 0 && cursor > 0) {
                    cursor--;
                    lineOffset = 12;
                }
            }
            if (scrollDownHeld && cursor < lines.length - visibleLines) {
                lineOffset += 6;
                if (lineOffset >= 12) {
                    cursor++;
                    lineOffset = 0;
                }
            }
        }
        if (lastKey == -9999) {
            scrollUpHeld = false;
            scrollDownHeld = false;
        }
    }

    private boolean hasTargetItems(byte actorIndex) {
        // True only when every bit set in each of the three masks is also set in the actor's
        // items; a zero mask matches any items.
        return (targetItemA & actors[actorIndex].items) == targetItemA && (targetItemB & actors[actorIndex].items) == targetItemB && (targetItemC & actors[actorIndex].items) == targetItemC;
    }

    /**
     * Spawns, moves and collides the falling hazards against actor 0. Returns 12 when one hits
     * this frame and -1 otherwise; updatePlay uses the value as the next action.
     */
    private byte updateHazards() {
        // --- 落ちてくるもの生成・更新・当たり判定 ---
        int hitAction = -1;
        // Spawning is tried once every ten frames (frame % 10 == 9), and only past scrollY 1800
        // with no burst running and the goal not yet reached.
        if (scrollY > 1800 && !hazardsFalling && !goalReached && frame % 10 == 9) {

            // In story mode nothing spawns while scrollY is within one screen height of 3600.
            boolean inNoSpawnZone = GameScreen.gameState == 0 && scrollY > 3600 - GameScreen.SCREEN_HEIGHT && scrollY < 3600 + GameScreen.SCREEN_HEIGHT;
            // 密度調整
            int slotLimit = depth / 300 < 10 ? depth / 300 : 10;
            // The spawn threshold drops by one for each 300 m of depth, so deeper runs spawn more
            // often; inside the no-spawn zone nothing spawns.
            if (GameScreen.randomInt(50) > 46 - slotLimit && !inNoSpawnZone) {
                // Below 300 m a burst has one hazard; deeper, randomInt(slotLimit) + 1, for
                // example randomInt(3) + 1 at 900 m. Any depth above 300 keeps slotLimit at 1 or
                // more.
                byte spawnCount = (byte) (depth > 300 ? GameScreen.randomInt(slotLimit) + 1 : 1);
                for (int index = 0; index < spawnCount; index++) {
                    hazardsFalling = true;
                    // Partial shuffle: each pick swaps the chosen column to the end of the unused
                    // range, so one burst never uses a column twice.
                    int swapPos = GameScreen.randomInt(15 - index);
                    byte column = hazardColumns[swapPos];
                    hazardColumns[swapPos] = hazardColumns[15 - index - 1];
                    hazardColumns[15 - index - 1] = column;
                    // Columns are 12 px apart from x -2, with 1 px extra from column 7 on; column
                    // 8 gives 95.
                    hazards[index * 2 + 0] = (short) (-2 + column * 12 + (column > 6 ? 1 : 0));
                    // Hazards start 20 px below the top of the view.
                    hazards[index * 2 + 1] = (short) (scrollY + 20);
                }
                // One vibration per burst; hazardFrames restarts the ten-frame warning.
                if (hazardsFalling) {
                    SoundManager.vibrate();
                    hazardFrames = 0;
                }
            }
        }
        if (hazardsFalling) {
            hazardFrames++;
            if (hazardFrames > 10) {
                byte emptySlots = 0;
                short hazardW = Keypad.spriteW[7];
                short hazardH = Keypad.spriteH[7];
                short playerW = Keypad.spriteW[120];
                byte playerH = actors[0].height;
                // Actor box: centred on x with width spriteW[120], and reaching height pixels up
                // from the feet at y.
                int playerX = actors[0].x - playerW / 2;
                int playerY = actors[0].y - playerH;
                for (int index = 0; index < 8; index++) {
                    if (hazards[index * 2 + 0] == 0) {
                        emptySlots++;
                    } else {
                        int xSlot = index * 2 + 0;
                        int ySlot = index * 2 + 1;
                        // Hits count only while actor 0's cooldown is 0.
                        if (cooldowns[0] == 0 && Keypad.intersects(hazards[xSlot], hazards[ySlot], hazardW, hazardH, playerX, playerY, playerW, playerH)) {
                            // Energy change is 5 * (strength - 5); strength 2 gives -15, strength
                            // 5 gives 0. The sum is narrowed to byte.
                            actors[0].energy += (byte) (5 * (-5 + actors[0].strength));
                            SoundManager.vibrate();
                            cooldowns[0] = 8;
                            // A hazard that hits is pushed a screen height down, so the check
                            // below frees it in this same frame.
                            hazards[ySlot] += GameScreen.SCREEN_HEIGHT;
                            hitAction = 12;
                            Keypad.resetUnit(1);
                        }

                        // Each hazard falls by speed plus a random extra, so it outpaces the
                        // scroll.
                        hazards[ySlot] += speed + GameScreen.randomInt(10) + 10;
                        // Leaving the bottom of the view frees the slot.
                        if (hazards[ySlot] > scrollY + GameScreen.SCREEN_HEIGHT) {
                            hazards[xSlot] = 0;
                            hazards[ySlot] = 0;
                            emptySlots++;
                        }
                    }
                }
                // Spawning resumes only after all 8 slots are free again, since hazardsFalling blocks new
                // bursts.
                if (emptySlots >= 8) hazardsFalling = false;
            }
        }
        return (byte) hitAction;
    }

    private void addScore(int actorIndex, int amount) {
        if (GameScreen.gameState != 2 || GameScreen.game_stageType == 1 || GameScreen.game_stageType == 2) {

            // Scores saturate at 2147483646 instead of growing further; only game states other than
            // task mode (2), or task stage types 1 and 2, score at all.
            if (actors[actorIndex].score + amount <= 2147483646) {
                actors[actorIndex].score += amount;
                return;
            }
            actors[actorIndex].score = 2147483646;
        }
    }

   private void   updatePlay(){
      for(int i=0;i<actorCount;i++) if(cooldowns[i] > 0) cooldowns[i]--;

      // The view scrolls first, and obstacles and actors are then checked against the new scrollY.
      scrollY+=speed;

      if(GameScreen.gameState != 1){
         // Depth from actor 0's feet: y 295 gives 29 - 18 - 11 = 0 m, and every 10 px lower adds
         // one metre.
         depth=(short)(actors[0].y/10-18-11);
         // Skipped when speed is 0 to avoid dividing by zero.
         if(GameScreen.gameState == 2 && speed != 0) ticks = scrollY/speed;
      }
      else{//distance counted every 10 px, speed rises with it
         // Distance is counted in 10 px steps; ticks keeps the last counted y rounded down,
         // so the remainder carries over. For example, y 137 and ticks 120 give dy 1 and
         // ticks 130. A gap of exactly 10 waits a frame.
         if(actors[0].y-ticks > 10){
            final int dy = (actors[0].y-ticks)/10;
            ticks = actors[0].y/10*10;
            depth+=dy;
            if(depth >= 9999) depth = 9999;
         }
         // Past 300 m, speed is 2 + depth / 300, for example 4 at 600 m, capped at 10. Sound 1
         // marks the first metres of each 300 m step below 1200.
         if(depth > 300){
            if(depth%300 < 5 && depth < 1200) playSound((byte)1);
            speed = (byte)(2 + depth/300);
            if(speed > 10) speed = 10;
         }
      }

      updateObstacles();
      // Obstacle each actor stood on when it touched the top edge; the mark is applied after the
      // loop.
      final int[] topHitObstacle = new int[]{-1,-1};
      for(int i=0;i<actorCount;i++){
         // x/y hold the committed position and nextX/nextY this frame's attempt; setting nextX back
         // to x undoes the move.
         actors[i].nextX = actors[i].x;
         actors[i].nextY = actors[i].y;
         byte nextAction = -1;
         // Live actors earn 10 points every fifth frame.
         if(actors[i].energy > 0 && frame%5==0) addScore(i, 10);

         if(!pickingUp[i]){
            // On ice (ground type 2) collideObstacle manages speedX, so input does not set it
            // here.
            if(actors[i].groundType != 2){
               if(movingLeft[i] && actors[i].energy > 0){
                  actors[i].speedX = (byte)-actors[i].walkSpeed;
                  nextAction = 1;
               }
               else if(movingRight[i] && actors[i].energy > 0){
                  actors[i].speedX = actors[i].walkSpeed;
                  nextAction = 2;
               }
               else actors[i].speedX = 0;
            }
         }
         else actors[i].speedX = 0;
         // Horizontal move, then clamped to 10..MARGIN.
         actors[i].nextX += actors[i].speedX;

         if(actors[i].nextX <= 10) actors[i].nextX = 10;
         if(actors[i].nextX >= MARGIN) actors[i].nextX = MARGIN;

         // fallSpeed is added while the actor is alive, or after death while it is still on
         // screen. Otherwise the second actor, or any actor outside versus task play, is parked
         // off the right edge.
         if(actors[i].energy > 0) actors[i].nextY += actors[i].fallSpeed;
         else if(actors[i].y - actors[i].height < scrollY + GameScreen.SCREEN_HEIGHT
              && actors[i].x < GameScreen.SCREEN_WIDTH) actors[i].nextY += actors[i].fallSpeed;
         else if(i==1 || (GameScreen.gameState == 2 && GameScreen.playMode != 1)){
            // Parked past the right edge; later checks on x < SCREEN_WIDTH then skip this
            // actor.
            actors[i].x = (short)(GameScreen.SCREEN_WIDTH+30);//out of screen
         }

         if(autoPlay && i == 0){
            actors[i].energy = 100;
            if(actors[i].nextY > scrollY + GameScreen.SCREEN_HEIGHT) actors[i].nextY = actors[i].y;
         }
         // In task mode with game_stageType 0, a live actor 303 px or more below scrollY takes the landed
         // branch.
         if(GameScreen.gameState != 2 || GameScreen.game_stageType != 0 || actors[i].nextY - scrollY < 303 || actors[i].energy <= 0){
            // Cleared each frame; only a contact below sets it again.
            actors[i].groundType = -1;
            final int footLeft = actors[i].nextX - 2;
            for(int k=0;k < obstacles.length; k++){
               // An obstacle flagged by a top-edge hit (bit 0x20 with a positive state) no longer
               // supports anyone.
               final boolean topHit = (obstacles[k].state & 0x20) == 32 && obstacles[k].state > 0;

               if(obstacles[k].type != -1 && !topHit){
                  // A type 7 obstacle broken for two or more frames gives no footing.
                  final boolean breaking = obstacles[k].type == 7 && obstacles[k].brokenFrames >= 2;

                  // A negative state, set when an actor walks off or lands with a jump action,
                  // turns positive again once the actor has stood for more than 2 frames or is in
                  // neither action 9 nor 10.
                  if(obstacles[k].state <= -1
                  && (actors[i].groundTime > 2 || (actors[i].action != 9 && actors[i].action != 10))){
                     obstacles[k].state = (byte)-obstacles[k].state;
                  }
                  // Bit 1 marks an occupied platform. It is cleared here each frame and set again
                  // on contact below, except on types 1 and 7, which keep their own state.
                  if((obstacles[k].state & 1) == 1
                  && obstacles[k].type != 1
                  && obstacles[k].type != 7) obstacles[k].state &= ~1;

                  // Once a type 15 obstacle is within 25 px of the screen bottom, scrolling stops
                  // and the old speed kept in savedSpeed pulls the other obstacles up by that much
                  // each frame.
                  if(obstacles[k].type == 15){//stops the scroll and pulls the other obstacles up
                     if(obstacles[k].y < scrollY + GameScreen.SCREEN_HEIGHT - 25){
                        if(speed != 0){
                           savedSpeed = speed;
                           speed = 0;
                        }
                        for(int other = 0; other < obstacles.length; other++){
                           if(obstacles[other].type != -1
                           && obstacles[other].type != 15 && obstacles[other].y > scrollY) obstacles[other].y -= savedSpeed;
                        }
                     }
                     // Landing on the goal: the actor rests on it, and after more than 3 frames
                     // there the stage-clear phase 5 begins.
                     if(actors[i].nextY >= obstacles[k].y){
                        actors[i].groundType = obstacles[k].type;
                        standingOn[i] = (byte)k;
                        actors[i].nextY = obstacles[k].y+1;
                        if(!movingLeft[i] && !movingRight[i]) nextAction = 13;
                        if(actors[i].groundTime > 3 && phase != 5) setPhase((byte)5);
                        Keypad.advanceUnit(2,false);
                     }
                  }
                  else if(!breaking && actors[i].energy > 0){
                     // Obstacle box: 58 px wide centred on x, 12 px tall starting at
                     // y.
                     final int boxX = obstacles[k].x - 29;
                     final short boxY = obstacles[k].y;
                     // overlap tests only the new foot position, a 5 by 1 px box just left of
                     // nextX against the 58 by 12 px platform.
                     final boolean overlap = Keypad.intersects(footLeft,actors[i].nextY,5,1,boxX,boxY,58,12);
                     // Sweeps from last frame's y down to the new nextY, so a fall faster than
                     // the 12 px platform height still lands instead of passing through.
                     final boolean sweptOverlap = Keypad.intersects(footLeft,actors[i].y,5,actors[i].nextY-actors[i].y,boxX,boxY,58,12);
                     //side walls block horizontal movement
                     if(actors[i].x+2 < obstacles[k].x-29
                     && actors[i].nextX+2 >= obstacles[k].x-29){
                        // Side walls: walking into a platform's edge from outside cancels the
                        // horizontal move while the 25 px body spans the platform's top, with the
                        // feet more than 3 px (12 for a seesaw) below it. The break stops the
                        // obstacle checks for this actor in this frame.
                        if(obstacles[k].type != 1){
                           if(actors[i].nextY > obstacles[k].y+3
                           && actors[i].nextY-25 < obstacles[k].y){
                              actors[i].nextX = actors[i].x;
                              break;
                           }
                        }
                        else if(actors[i].nextY > obstacles[k].y+12
                             && actors[i].nextY-25 < obstacles[k].y){
                           actors[i].nextX = actors[i].x;
                           break;
                        }
                     }
                     else if(actors[i].x-2 > obstacles[k].x+29
                          && actors[i].nextX-2 <= obstacles[k].x+29){
                        if(obstacles[k].type != 1){
                           if(actors[i].nextY > obstacles[k].y+3
                           && actors[i].nextY-25 < obstacles[k].y){
                              actors[i].nextX = actors[i].x;
                              break;
                           }
                        }
                        else if(actors[i].nextY > obstacles[k].y+12
                             && actors[i].nextY-25 < obstacles[k].y){
                           actors[i].nextX = actors[i].x;
                           break;
                        }
                     }
                     // Contact: the obstacle becomes the ground. The feet snap 1 px below its top,
                     // except on a seesaw, whose height collideObstacle sets.
                     if((overlap || sweptOverlap) && actors[i].energy > 0){
                        actors[i].groundType = obstacles[k].type;
                        standingOn[i] = (byte)k;
                        if(obstacles[k].type != 1){
                           if(obstacles[k].type != 7) obstacles[k].state |= 1;
                           actors[i].nextY = obstacles[k].y+1;
                        }

                        // Type-specific effects may return an action that overrides the walking
                        // one.
                        byte contactAction = collideObstacle(i,k);
                        if(contactAction != -1) nextAction = contactAction;
                        // Standing still near an edge, a 3 px strip at either end of the box gives
                        // the teetering actions 5 (left) and 6 (right).
                        if(   !pickingUp[i]
                        &&  !movingLeft[i] && !movingRight[i]
                        &&  obstacles[k].type != 1 && obstacles[k].type != 7
                        &&  obstacles[k].type != 8){
                           //standing on an edge
                           if(Keypad.intersects(actors[i].nextX-2,actors[i].nextY-25,5,25,boxX-1,boxY,3,12)) nextAction = 5;
                           if(Keypad.intersects(actors[i].nextX-2,actors[i].nextY-25,5,25,boxX+58-2,boxY,3,12)) nextAction = 6;
                        }

                        // Landing during action 3 or 4 gives the landing action 9 or 10 and flips
                        // the obstacle's state negative, which drawScene shows 2 px lower.
                        if(!pickingUp[i] && obstacles[k].type != 1
                                         && obstacles[k].type != 7
                                         && obstacles[k].type < 10){
                           if(actors[i].action == 3){
                              nextAction = 9;
                              obstacles[k].state *= -1;
                           }
                           else if(actors[i].action == 4){
                              nextAction = 10;
                              obstacles[k].state *= -1;
                           }
                        }
                        // Moving platforms carry the actor with them.
                        actors[i].nextX += obstacles[k].dx;
                        actors[i].nextY += obstacles[k].dy;
                     }
                  }
               }
            }
            if(actors[i].groundType == -1){//not standing on anything
               // standingOn value 9 means no remembered obstacle; the lines below index obstacles with
               // it unguarded, so obstacles needs at least ten slots.
               if(standingOn[i] < 9 && obstacles[standingOn[i]].type == 5) actors[i].groundTime = 0;
               // Airborne: direction keys give actions 3 and 4, and otherwise 11 (falling), unless
               // the actor is in action 14 or already in 3 or 4.
               if(!pickingUp[i]){
                  if(movingLeft[i]) nextAction = 3;
                  else if(movingRight[i]) nextAction = 4;
                  else if(actors[i].action != 14){
                     if(actors[i].action != 3 && actors[i].action != 4) nextAction = 11;
                     else nextAction = actors[i].action;
                  }
               }
               // Walking off an edge presses down the obstacle just left (negative state) and
               // lifts the actor 2 px.
               if( (   movingLeft[i] && actors[i].action == 1
                     ||movingRight[i]&& actors[i].action == 2)
                     && obstacles[standingOn[i]].type != 1){
                  if(obstacles[standingOn[i]].state == 0) obstacles[standingOn[i]].state = -1;
                  else obstacles[standingOn[i]].state *= -1;
                  actors[i].nextY -= 2;
               }
               // A seesaw is forgotten as soon as it is left.
               if(obstacles[standingOn[i]].type == 1) standingOn[i] = 9;
            }

            //reached the top edge of the screen
            if(   actors[i].nextY - actors[i].height + 2 < scrollY + Keypad.spriteH[2]
            &&  actors[i].x < GameScreen.SCREEN_WIDTH){
               // Touching the top of the view: damage where the mode uses it, an 8-frame cooldown,
               // action 12, and a push down by speed + 1 so the actor does not stay pinned.
               if(actors[i].action != 12){
                  if(cooldowns[i]==0){
                     // Energy changes by 10 * (strength - 5), for example -30 at strength 2; task
                     // stages 0, 1 and 3 skip the damage.
                     if(GameScreen.gameState != 2 || GameScreen.game_stageType == 2 || GameScreen.game_stageType == 4) actors[i].energy += 10*(-5+actors[i].strength);
                     SoundManager.vibrate();
                     // When vibration is off, player 0 gets playSound(7) instead.
                     if(!SoundManager.isVibrateEnabled() && i == 0) playSound((byte)7);
                     cooldowns[i] = 8;
                  }
                  if(actors[i].energy < 0) actors[i].energy = 0;
                  // A pick-up in progress ends at once and still pays its 20000.
                  if(pickingUp[i]){
                     pickingUp[i]=false;
                     addScore(i, 20000);
                  }
                  nextAction = 12;
                  Keypad.resetUnit(1);
               }
               topHitObstacle[i] = standingOn[i];
               actors[i].nextY += speed+1;
            }

            byte hazardAction = -1;
            // Hazards run only outside task play, and this call sits inside the per-actor loop.
            if(GameScreen.gameState != 2) hazardAction = updateHazards();
            if(hazardAction != -1 && !pickingUp[i]) nextAction = hazardAction;
            // Out of energy forces action 12. Otherwise a new action starts only when it differs
            // from the current one and any hit action 12 has run for at least 3 frames.
            if(actors[i].energy <= 0){
               if(i == 0) playSound((byte)7);
               actors[i].act((byte)12);
            }
            else if(nextAction != -1 && nextAction != actors[i].action && (actors[i].action != 12 || actors[i].groundTime >= 3)){
               // Leaving action 14 waits until groundTime passes 2. Other action changes restart
               // groundTime, except on pads 5 and 6 and item types 10 and up, where it keeps
               // counting unless the actor is airborne or teetering.
               if(actors[i].action == 14){
                  actors[i].groundTime++;
                  if(actors[i].groundTime > 2){
                     // Leaving action 14 drops the actor 32 px, only on the frame groundTime
                     // becomes 3.
                     actors[i].nextY += actors[i].groundTime == 3 ? 32 : 0;
                     if(movingLeft[i]) nextAction = 3;
                     else if(movingRight[i]) nextAction = 4;
                  }
               }
               else if(actors[i].groundType != 6 && actors[i].groundType != 5 && actors[i].groundType < 10) actors[i].groundTime = 0;
               else if(actors[i].action != 3 && actors[i].action != 4 && actors[i].action != 11
                    && actors[i].action != 5 && actors[i].action != 6) actors[i].groundTime++;
               else actors[i].groundTime = 0;
               actors[i].act(nextAction);
            }
            else{
               // groundTime saturates at 127.
               if(actors[i].groundTime < 127) actors[i].groundTime++;
               if(actors[i].action == 14 && actors[i].groundTime > 2){
                  actors[i].action = 4;
                  actors[i].nextY += 32;
               }
               // act(-1) continues the current action.
               actors[i].act((byte)-1);
            }
            // In task mode the commit happens after the player-to-player check below, which needs
            // x as last frame's position.
            if(GameScreen.gameState != 2){
               // x is committed only inside the playfield and while alive, so a parked actor
               // keeps its off-screen x.
               if(actors[i].nextX >= 10
               && actors[i].nextX <= GameScreen.SCREEN_WIDTH-10
               && actors[i].energy > 0) actors[i].x = (short)actors[i].nextX;
               actors[i].y = (short)actors[i].nextY;
            }

            final byte height = actors[i].height;
            switch(GameScreen.gameState){
            case 0:
                  // limit steps 1800, 3600, 5400, 7200, 9000, with setPhase(4) at each step; at
                  // 9000 goalReached is set instead.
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
                        // From 5400 on the story scrolls at 3 px per frame.
                        if(limit >= 5400) speed=3;
                        if(limit==5400) playSound((byte)1);
                     }
                     else if(scrollY >= limit-Keypad.groupHeight[5]/2) goalReached=true;
                  }
                  // Falling below the screen ends the run: score goes to finishRun and energy
                  // becomes -1.
                  if(actors[i].y - height > scrollY + GameScreen.SCREEN_HEIGHT){
                     finishRun(actors[i].score);
                     actors[i].energy = -1;
                  }
            break;
            case 1:
                  if(actors[i].y - height > scrollY + GameScreen.SCREEN_HEIGHT){
                     // finishRun runs only when energy is already negative, so not on the frame
                     // energy is first set to -1.
                     if(actors[i].energy < 0) finishRun(actors[i].score);
                     actors[i].energy = -1;
                  }
                  // Survival has no end: once the quarter-speed background passes background 6
                  // plus two copies of 7, wrapScroll shifts everything up.
                  if((scrollY >> 2) + GameScreen.SCREEN_HEIGHT > Keypad.groupHeight[6] + Keypad.groupHeight[7] + Keypad.groupHeight[7]){//map bottom
                     wrapScroll();
                  }
            break;
            case 2:
                  if(actors[i].y - height > scrollY + GameScreen.SCREEN_HEIGHT){
                     actors[i].energy = 0;
                     standingOn[i] = 9;
                  }
            break;
            default:break;
            }
         }
         else{//landed on the ground
            // Task stage 0 ground line, 303 px below scrollY. The score is the distance from 10.0
            // s in tenths, set when the actor lands: ticks 93 gives 7, the same as ticks 107.
            actors[i].nextY = 303 + scrollY;
            if(actors[i].score == 0) actors[i].score = Math.abs(ticks-100);
            actors[i].groundType = 15;
            actors[i].groundTime = -1;

            if(!movingLeft[i] && !movingRight[i]) nextAction = 0;
            actors[i].act(nextAction);
            // fallSpeed follows speed, so a landed actor keeps pace with the scroll.
            actors[i].fallSpeed = speed;
            if(actors[i].nextX >= 10
            && actors[i].nextX <= GameScreen.SCREEN_WIDTH-10
            && actors[i].energy > 0) actors[i].x = (short)actors[i].nextX;
            actors[i].y = (short)actors[i].nextY;
         }
      }
      // Marking only after all actors keeps the obstacle usable by the other actor in this frame.
      for(int i=0;i<2;i++){
         if(topHitObstacle[i] != -1
         && obstacles[topHitObstacle[i]].type != -1
         && (obstacles[topHitObstacle[i]].state & 0x20) != 32){
            obstacles[topHitObstacle[i]].state |= 0x20;
         }
      }

      // Task mode: player boxes are 14 px wide centred on nextX and height tall. When both x are
      // equal, both blocks below run.
      if(GameScreen.gameState == 2){//players collision-check
            final int left0=actors[0].nextX-7;
            final int left1=actors[1].nextX-7;
            final byte height =  actors[0].height;
            final byte height2 = actors[1].height;
            if(Keypad.intersects(left0,actors[0].nextY-height
                              ,14,height
                              ,left1,actors[1].nextY-height2
                              ,14,height2
            )){
               // Actor 0 on the right (or level): step limits and pushes keep actor 1 on its left,
               // 14 px apart.
               if(actors[0].x >= actors[1].x){
                  //limit the step of both players
                  if(actors[0].nextX <= actors[1].nextX){
                     int dx=actors[0].nextX-actors[0].x;
                     if(dx > 5) actors[0].nextX = actors[0].x+5;
                     else if(dx < -5) actors[0].nextX = actors[0].x-5;
                     dx=actors[1].nextX-actors[1].x;
                     if(dx > 7) actors[1].nextX = actors[1].x+7;
                     else if(dx < -7) actors[1].nextX = actors[1].x-7;
                  }
                  // Walking into each other: both settle 10 px either side of their midpoint and
                  // stop.
                  if(movingLeft[0] && movingRight[1]){
                     final int mid = (actors[0].x+actors[1].x)/2;
                     if(actors[0].x > actors[1].x){
                         actors[0].nextX = mid+10;
                         actors[1].nextX = mid-10;
                     }
                     else{
                         actors[0].nextX = mid-10;
                         actors[1].nextX = mid+10;
                     }
                     actors[0].speedX = 0;
                     actors[1].speedX = 0;
                  }
                  else if(movingLeft[0]){
                     // Actor 0 walking left pushes actor 1 ahead of it. At the left wall (10)
                     // actor 1 stops and actor 0 is held 14 px to its right.
                     actors[1].nextX = actors[0].nextX-14;
                     if(actors[1].nextX <= 10){
                        actors[1].nextX = 10;
                        actors[0].nextX = actors[1].x+14;
                     }
                     if(actors[1].x == actors[0].x) actors[0].nextX = actors[0].x;
                  }
                  else if(movingRight[1]){
                     // Actor 1 walking right pushes actor 0 ahead of it, up to the right wall.
                     actors[0].nextX = actors[1].nextX+14;
                     if(actors[0].nextX >= GameScreen.SCREEN_WIDTH-10){
                        actors[0].nextX = GameScreen.SCREEN_WIDTH-10;
                        actors[1].nextX = actors[0].x-14;
                     }
                  }
                  else{
                     // gap from 0 to 14 means player 1 is within 14 px of the right limit.
                     int gap = GameScreen.SCREEN_WIDTH-(actors[1].x+10);
                     if(gap >= 0 && gap <= 14){
                        actors[0].nextX = GameScreen.SCREEN_WIDTH-10;
                        actors[1].nextX = actors[0].nextX-14;
                     }
                     else if(actors[1].x == actors[0].x) actors[0].nextX = actors[0].x;
                     else actors[0].nextX = actors[1].x+14;
                  }
               }
               // Mirror case with actor 1 on the right; when both x are equal, both blocks run.
               if(actors[1].x >= actors[0].x){
                  //limit the step of both players
                  if(actors[0].nextX >= actors[1].nextX){
                     int dx=actors[0].nextX-actors[0].x;
                     if(dx > 5) actors[0].nextX = actors[0].x+5;
                     else if(dx < -5) actors[0].nextX = actors[0].x-5;
                     dx=actors[1].nextX-actors[1].x;
                     if(dx > 7) actors[1].nextX = actors[1].x+7;
                     else if(dx < -7) actors[1].nextX = actors[1].x-7;
                  }
                  if(movingLeft[1] && movingRight[0]){
                     if(actors[0].nextX+14 >= actors[1].nextX){
                        final int mid = (actors[0].x+actors[1].x)/2;
                        if(actors[0].x > actors[1].x){
                            actors[0].nextX = mid+10;
                            actors[1].nextX = mid-10;
                        }
                        else{
                            actors[0].nextX = mid-10;
                            actors[1].nextX = mid+10;
                        }
                     }
                  }
                  else if(movingLeft[1]){
                     actors[0].nextX = actors[1].nextX-14;
                     if(actors[0].nextX <= 10){
                        actors[0].nextX = 10;
                        actors[1].nextX = actors[0].x+14;
                     }
                  }
                  else if(movingRight[0]){
                     actors[1].nextX = actors[0].nextX+14;
                     if(actors[1].nextX >= GameScreen.SCREEN_WIDTH-10){
                        actors[1].nextX = GameScreen.SCREEN_WIDTH-10;
                        actors[0].nextX = actors[1].x-14;
                     }
                  }
                  else{
                     int gap  = GameScreen.SCREEN_WIDTH-(actors[1].x+10);
                     int gap2 = GameScreen.SCREEN_WIDTH-(actors[0].nextX+10);
                     if(gap >= 0 && gap <= 14 && gap2 <= gap){
                        actors[0].nextX = GameScreen.SCREEN_WIDTH-10;
                        actors[1].nextX = actors[0].nextX-14;
                     }
                     else if(actors[1].nextX >= 0 && actors[1].nextX <= 21){
                        actors[0].nextX = 10;
                        actors[1].nextX = actors[0].nextX+14;
                     }
                     else actors[0].nextX = actors[1].x-14;
                  }
               }
            }
            // Positions are committed only now, after the pair check.
            for(int i = 0; i < actorCount;i++){
               if(actors[i].nextX >= 10
               && actors[i].nextX <= GameScreen.SCREEN_WIDTH-10
               && actors[i].energy > 0) actors[i].x = (short)actors[i].nextX;
               actors[i].y = (short)actors[i].nextY;
            }
      }
   }

   /**
    * Advances obstacle animations, frees obstacles above the view and builds new rows below it.
    */
   private void  updateObstacles(){

      // One animation unit per obstacle type 0..15, plus extra units for types 3, 4, 5 and 10.
      for(int i = 0; i < 16; i++){
         Keypad.advanceUnit(Obstacle.spriteIndex[i],false);
         if(i == 3)       Keypad.advanceUnit(36,false);
         else if(i == 4)  Keypad.advanceUnit(38,false);
         else if(i == 5){ Keypad.advanceUnit(2,false);Keypad.advanceUnit(20,false);}
         else if(i == 10){Keypad.advanceUnit(12,false);Keypad.advanceUnit(26,false);}
      }
      //free the obstacles that scrolled out at the top
      for(int i = 0;i < obstacles.length; i++){
         if(obstacles[i].type != -1){
            // A type 1 obstacle that neither player stands on gets trigger code 10.
            if(obstacles[i].type == 1 && standingOn[0] != i && standingOn[1] != i){
               obstacles[i].trigger((byte)10,(byte)0);
            }
            // An obstacle more than 40 - spriteH[2] px above the view top is freed.
            if(obstacles[i].y < scrollY + Keypad.spriteH[2]-40){
               // A type 7 obstacle also has its break state and unit 17 reset before the slot is
               // reused.
               if(obstacles[i].type == 7){
                  Keypad.resetUnit(17);
                  obstacles[i].brokenFrames = 0;
                  obstacles[i].fallDistance = 0;
                  obstacles[i].shaken = false;
               }
               obstacles[i].type = -1;
               obstacles[i].state = 0;
            }
         }
      }

      //fill the area below the screen with new cells
      if(scrollY % 50 <= speed){
         // Nothing here advances nextRowY, so the loop ends only through the calls below.
         while(nextRowY < scrollY + GameScreen.SCREEN_HEIGHT + 50){
            // Rows are added only in frames where scrollY has just passed a multiple of 50; with
            // speed 3 that means scrollY % 50 of 0..3. Each pass takes a free slot, or slot 0 when
            // none is free.
            final int cell = findFreeCell();
            buildCell(cell, cellIndex++);
            // cellIndex wraps at ten times the rowPatterns length.
            if(cellIndex >= rowPatterns.length * 10) cellIndex = 0;
            // After goalReached in task mode, three type 0 platforms at x 30, 88 and 146 are placed 10
            // px above nextRowY, once.
            if(goalReached && GameScreen.gameState == 2){
               obstacles[cell].x = 30;obstacles[cell].y = (short)(nextRowY-10);
               final int cell2 = findFreeCell();
               obstacles[cell2].x = 88;obstacles[cell2].y = (short)(nextRowY-10);
               obstacles[cell2].type = 0;
               obstacles[cell2].state = 0;obstacles[cell2].dx = 0;
               final int cell3 = findFreeCell();
               obstacles[cell3].x = 146;obstacles[cell3].y = (short)(nextRowY-10);
               obstacles[cell3].type = 0;
               obstacles[cell3].state = 0;obstacles[cell3].dx = 0;
               goalReached=false;
            }
         }
      }
   }

    /**
     * Settles phase 4 once per frame. Story drains the bonus and refills energy. Task play
     * compares the two actors by stage type, shows the title during frames 11 to 19, then changes
     * phase after frame 30.
     */
    private void updateResult() {
        switch (GameScreen.gameState) {
            case 0:
            {
                // 10000 drains in ten frames of 1000.
                if (bonus > 0) {
                    bonus -= 1000;
                    actors[0].score += 1000;
                }
                // Energy refills 5 per frame, and play resumes (phase 3) once both the bonus and
                // the energy are done.
                if (actors[0].energy < 100) {
                    actors[0].energy += 5;
                    playSound((byte) 5);
                }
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
                        // Stage 0: scores are distances from 10.0 s in tenths, and the smaller
                        // distance wins. result 2 is a win for the host.
                        lines[0] = "1P. " + (actors[0].score / 10) + "." + (actors[0].score % 10) + "s" + " VS " + "2P" + ". " + (actors[1].score / 10) + "." + (actors[1].score % 10) + "s";
                        finishRun(actors[0].score);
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
                        // Stage 1: the higher score wins while its actor is alive, or when both
                        // are out. A tie is a draw when actor 0 is alive or actor 1 is out; every
                        // other case is a loss.
                        lines[0] = actors[0].score + " VS " + actors[1].score;
                        finishRun(actors[0].score);
                        if (actors[0].score > actors[1].score
                                && (actors[0].energy > 0
                                || (actors[0].energy <= 0 && actors[1].energy <= 0))) {
                            result = 2;
                            finishRun(actors[0].score);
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
                        // Stage 2: the only actor still alive wins; otherwise the higher score
                        // decides.
                        finishRun(actors[0].score);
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
                        // Stage 3: actor 0 holding all targets wins, with ticks recorded as its
                        // time. Actor 1 holding them, or actor 0 alone being out, is a loss.
                        if (hasTargetItems((byte) 0)) {
                            result = 2;
                            finishRun(ticks);
                            lines[0] = "1P. " + (ticks / 10) + "." + (ticks % 10) + "s";
                            actors[0].act((byte) 18);
                            if (frame > 10 && frame < 20) {
                                title = "YOU WIN";
                            } else if (frame > 30) {
                                setPhase((byte) 6);
                            }
                        } else if (hasTargetItems((byte) 1)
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
                        // Stage 4: more energy wins.
                        lines[0] = "1P. " + actors[0].energy + " VS " + "2P" + ". " + actors[1].energy;
                        if (actors[0].energy > actors[1].energy) {
                            result = 2;
                            finishRun(ticks);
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
     * Saves the band reached, taken from limit: 3600 stores stage 1.
     */
    private void saveStoryProgress() {
        // Recorded before saveStage() so the save includes the player's item bits.
        GameScreen.savedItems = actors[0].items;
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
     * Stores finalScore as the global score first in every game state. In task mode (gameState 2) that is all it does, so leaving
     * the result screen falls to updateResult's frame windows.
     */
    private void finishRun(int finalScore) {
        GameScreen.score = finalScore;

        // Story: collected item bits unlock tasks, and the result depends on whether the
        // stage-clear phase was reached. Survival and any other mode except task play go by
        // isRecordQualified.
        switch (GameScreen.gameState) {
            case 0:
            {
                //each item bit of the player unlocks one task
                if (actors[0].items > 0) {
                	// Bit 16 unlocks task 0, 8 task 1, 4 task 2, 2 task 3 and 1 task 4; tasks
                	// already unlocked add no text.
                	StringBuffer unlockedText = new StringBuffer();
                	if ((actors[0].items & 0x10) != 0
                			&& !GameScreen.taskUnlocked[0]) {
                		unlockedText.append("TIME MATCH\n");
                        GameScreen.taskUnlocked[0] = true;
                	}
                	if ((actors[0].items & 8) != 0
            			&& !GameScreen.taskUnlocked[1]) {
            			unlockedText.append("BONUS HIT\n");
            			GameScreen.taskUnlocked[1] = true;
                	}
                    if ((actors[0].items & 4) != 0
                            && !GameScreen.taskUnlocked[2]) {
                        unlockedText.append("REVERSED CONTEST\n");
                        GameScreen.taskUnlocked[2] = true;
                    }
                    if ((actors[0].items & 2) != 0
                            && !GameScreen.taskUnlocked[3]) {
                        unlockedText.append("ITEM HUNTING\n");
                        GameScreen.taskUnlocked[3] = true;
                    }
                	if ((actors[0].items & 1) != 0
                        		&& !GameScreen.taskUnlocked[4]) {
                        	unlockedText.append("POWER UP\n");
                            GameScreen.taskUnlocked[4] = true;
                	}
                	// The tasks are saved and the header is prepended only if at least one new
                	// task was unlocked this call.
                	if (unlockedText.length() != 0) {
                        GameScreen.saveTasks();
                        unlockedText.insert(0, "Task unlocked\n");
                        setMessage(unlockedText.toString());
                	}
                }
                // Ending from phase 5 (the goal) counts as a win, and any other end as a loss.
                if (phase == 5) {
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

    /**
     * Sound 0 passes playSound's filter in every phase; then scene 3 is shown.
     */
    private void returnToMenu() {
        playSound((byte) 0);
        game.setScene((byte) 3);
    }

    /**
     * Clears the whole screen to black each frame, then draws the current phase's screen. Prompt
     * lines are drawn last, over any phase.
     */
    public final synchronized void draw(Graphics2 g2d) {

        g2d.setColor(0x000000);
        g2d.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);

        switch (phase) {
            case -3:
            {
                // The backlight is flashed once every 50 frames, on frame 25 of each cycle.
                if(frame % 50 == 25) {
                    SoundManager.flashBacklight();
                }
                renderCredits(g2d);
                g2d.setColor(16711782);
                if (autoPlay) {
                    g2d.drawString(""
                    		+ currentSound + "/" + SoundManager.getCurrentId()
                    		+ " cnt : " + soundFrames, GameScreen.SCREEN_WIDTH - 80, GameScreen.SCREEN_HEIGHT - 15);
                }
                break;
            }
            case -2:
            {
                // The demo draws the scene with flickering lines behind a DEMO label, only while
                // it runs.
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
                drawIntro(g2d);
                break;
            }
            case 3:
            case 14:
            {
                drawScene(g2d);
                // Debug overlay: a small map of the selected pattern when the pattern page was
                // chosen.
                if (autoPlay) {
                    //preview of the current platform pattern
                    if (cheatPage == 1) {
                        g2d.setColor(0xffffff);
                        g2d.fillRect(GameScreen.SCREEN_WIDTH - (GameScreen.SCREEN_WIDTH >> 3) - 1, 40, (GameScreen.SCREEN_WIDTH >> 3), (GameScreen.SCREEN_HEIGHT >> 3) + 6);
                        g2d.setColor(0);
                        g2d.drawRect(GameScreen.SCREEN_WIDTH - (GameScreen.SCREEN_WIDTH >> 3) - 1, 40, (GameScreen.SCREEN_WIDTH >> 3), (GameScreen.SCREEN_HEIGHT >> 3) + 6);
                        g2d.setColor(0x009900);
                        int fillHeight = -1;
                        for(int i = 0; i < 10; i++) {
                            // For patterns below 6, a cell with a zero y offset shares its row
                            // with the cell before; from pattern 6 on, every cell gets its own
                            // row.
                            if(cursor >= 6 || Obstacle.offsetsY[cursor * 10 + i] != 0) {
                                fillHeight++;
                            }
                            // x offsets are scaled to an eighth to fit the small map.
                            g2d.fillRect(GameScreen.SCREEN_WIDTH - (GameScreen.SCREEN_WIDTH >> 3) - 1 + Obstacle.xOffsets[cursor * 10 + i] / 8 - 3, 42 + fillHeight * 3, 7, 1);
                        }
                    }
                }
                // Task play shows title (the result heading) over flickering lines once it is
                // longer than one character.
                if (GameScreen.gameState == 2) {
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
                drawCheckpoint(g2d);
                break;
            }
            case 5:
            {
                drawBossCleared(g2d);
                break;
            }
            case 6:
            {
                switch (GameScreen.gameState) {
                    case 0:
                    {
                        drawStoryWin(g2d);
                        break;
                    }
                    case 1:
                    {
                        drawSurvivalWin(g2d);
                        break;
                    }
                    case 2:
                    {
                        drawTaskWin(g2d);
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
                        drawStoryLose(g2d);
                        break;
                    }
                    case 1:
                    {
                        drawSurvivalLose(g2d);
                        break;
                    }
                    case 2:
                    {
                        drawTaskLose(g2d);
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
                renderStageStart(g2d);
                break;
            }
            case 10:
            {
                renderHostJoin(g2d);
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
        // Prompt lines are centred around y 257, 16 px apart. When blinking they show only while
        // frame % 4 is 2 or 3.
        if (messageLines != null
        		&& (!messageBlinks || frame % 4 > 1)) {
            for (int i = 0; i < messageLines.length; i++) {
                GameScreen.mediumFont.drawStringAligned(g2d
                		, GameScreen.SCREEN_WIDTH >> 1
                		, 257 - messageLines.length * 13 / 2 + i * 16
                		, messageLines[i]
                		, (byte) 1);
            }
        }
    }

    /**
     * Draws the HOST/JOIN choice: one panel per line, 64 px apart from y 115, the sliding arrows,
     * and unit 6 on the selected row (cursor 1 at 115, cursor 2 at 179).
     */
    private void renderHostJoin(Graphics2 g2d) {
        GameScreen.drawTextPanel(g2d, "TASK MODE");
        GameScreen.mediumFont.drawString(g2d, 36, 77, "GAME MODE:");
        // Image 31 is drawn, then drawn again to its right with flag 1, to form the panel behind
        // each label.
        for (int i = 0, yOffset, lineCount = lines.length; i < lineCount; i++) {
            yOffset = 115 + i * 64;
            g2d.drawImage(31
            		, 34
            		, yOffset);
            g2d.drawKeepingClip(31
            		, 34 + Keypad.spriteW[31]
            		, yOffset, 1);
            GameScreen.mediumFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, yOffset + 10, lines[i], (byte) 1);
        }
        drawArrows(g2d);
        Keypad.drawUnit(g2d, 6, 29, 115 + (cursor - 1) * 64, 0);
        GameScreen.drawSoftKeys(g2d, "SELECT", "BACK");
    }

    /**
     * Draws the task title between left and right arrows, above a scrolling window of the intro
     * text.
     */
    private void renderTaskSelect(Graphics2 g2d) {
        GameScreen.drawTextPanel(g2d, "TASK MODE");
        // RIGHT_EDGE and BOTTOM_EDGE are the constants 31 and 76, so the heading sits at 41, 80 on
        // any screen.
        GameScreen.mediumFont.drawString(g2d, RIGHT_EDGE + 2 + 8, BOTTOM_EDGE + 2 + 2, "TASK SELECTION");
        
        //stage levels background
        g2d.drawImage(31, GameScreen.SCREEN_WIDTH - 207, BOTTOM_EDGE + 6 + 17);
        g2d.drawKeepingClip(31, GameScreen.SCREEN_WIDTH - 207 + Keypad.spriteW[31], BOTTOM_EDGE + 6 + 17, 1);
        
        //stage type in center
        GameScreen.mediumFont.setLetterSpacing(2);
        GameScreen.mediumFont.drawStringAligned(g2d
        		, GameScreen.SCREEN_WIDTH >> 1
        		, -5 + BOTTOM_EDGE + 38
        		, options[cursor]
        		, (byte) 1);
        GameScreen.mediumFont.setLetterSpacing(0);
        // Shows a window of visibleLines + 1 task lines starting at firstLine. lineOffset shifts the window up by
        // that many pixels for smooth scrolling.
        for (int taskLineIndex = firstLine; taskLineIndex < lines.length && taskLineIndex < firstLine + visibleLines + 1; taskLineIndex++) {
            GameScreen.largeFont.drawString(g2d, RIGHT_EDGE + 8, 15 + BOTTOM_EDGE + 60 + (taskLineIndex - firstLine) * 14 - lineOffset, lines[taskLineIndex]);
        }
        g2d.drawSprite(33, 26
                , 122 + Keypad.spriteH[33] - 4 - 12
                , Keypad.spriteW[33]
                , 12, 0, -(Keypad.spriteH[33] - 4 - 12));
        g2d.drawTransformed(33, 26 + Keypad.spriteW[33]
                , 122 + Keypad.spriteH[33] - 4 - 12
                , Keypad.spriteW[33]
        		, 12, 0, -(Keypad.spriteH[33] - 4 - 12)
        		, 1);
        //bottom layout of screen
        g2d.resetClip();
        g2d.drawImage(34, 28, 221);
        g2d.drawKeepingClip(34, 28 + Keypad.spriteW[34], 221, 1);
        
        // Arrows appear only when there are more lines than the window. With 8 lines and visibleLines 5,
        // firstLine runs 0..3 and the down arrow hides at 3.
        if (lines.length > visibleLines) {
            if (firstLine != 0 || lineOffset > 0) {
                Keypad.drawUnit(g2d, 7, -20 + RIGHT_EDGE + BORDER / 2 - Keypad.unitWidth[7] / 2, -20 + BOTTOM_EDGE + 68, 0);
            }
            if (firstLine != (lines.length - visibleLines)) {
                Keypad.drawUnit(g2d, 8, -20 + RIGHT_EDGE + BORDER / 2 - Keypad.unitWidth[8] / 2, -90 + BOTTOM_EDGE + CENTER_Y - Keypad.unitHeight[8], 0);
            }
        }

        // Left and right arrows show when more tasks lie in that direction.
        if (cursor > 0) {
            Keypad.drawUnit(g2d, 9, -12 + RIGHT_EDGE, BOTTOM_EDGE + 38 - 2, 0);
        }
        if (cursor < options.length - 1) {
            Keypad.drawUnit(g2d, 10, -25 + RIGHT_EDGE + BORDER - Keypad.unitWidth[10], BOTTOM_EDGE + 38 - 2, 0);
        }
        
        // The versus client (playMode 1, linkRole 2) is offered only BACK.
        if (GameScreen.playMode == 1 && linkRole == 2) {
            GameScreen.drawSoftKeys(g2d, null, "BACK");
        } else {
            GameScreen.drawSoftKeys(g2d, "SELECT", "BACK");
        }
    }

    /**
     * Shows the selected task's high score, with the holder's name and the record.
     */
    private static void renderHighScore(Graphics2 g2d) {
        GameScreen.drawMessagePanel(g2d, "TASK MODE", GameScreen.taskNames[GameScreen.game_stageType]);
        // Minus binds before >>, so x is (240 - width) / 2, centred on a 240 px width.
        g2d.drawImage(18, 240 - Keypad.spriteW[18] >> 1, 67 + (Keypad.groupHeight[13] - Keypad.spriteH[18] >> 1));
        GameScreen.largeFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, 191, "HIGH SCORE", (byte) 1);
        GameScreen.largeFont.drawString(g2d, 46, 217, "1." + GameScreen.taskRecordBy[GameScreen.game_stageType]);
        String recordNumber;
        switch (GameScreen.game_stageType) {
            default:
            {
                // Score tasks show the number with a trailing dot. Time tasks (0, 3 and 4) show
                // tenths, so 157 shows as 15.7s.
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

        GameScreen.drawSoftKeys(g2d, "NEXT", null);
    }

    /**
     * A near-black fill with LOADING centred on it.
     */
    private static void renderLoading(Graphics2 g2d) {
        g2d.setColor(1);
        g2d.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        GameScreen.largeFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT - 10 >> 1, "LOADING", (byte) 1);
    }

    /**
     * Two characters at one and two thirds of group 13's width, with unit 8 above the selected
     * one.
     */
    private void renderPlayerSelect(Graphics2 g2d) {
        GameScreen.drawMessagePanel(g2d, title, "PLAYER SELECTION");
        g2d.drawImage(18, 240 - Keypad.spriteW[18] >> 1, 67 + (Keypad.groupHeight[13] - Keypad.spriteH[18] >> 1));
        Keypad.drawUnit(g2d, 43, 26 + Keypad.groupWidth[13] / 3, GameScreen.SCREEN_HEIGHT - 70, 0);
        GameScreen.largeFont.drawStringAligned(g2d, 26 + Keypad.groupWidth[13] / 3, GameScreen.SCREEN_HEIGHT - 70, "Conroy", (byte) 1);
        Keypad.drawUnit(g2d, 60, 26 + Keypad.groupWidth[13] * 2 / 3, GameScreen.SCREEN_HEIGHT - 70, 0);
        GameScreen.largeFont.drawStringAligned(g2d, 26 + Keypad.groupWidth[13] * 2 / 3, GameScreen.SCREEN_HEIGHT - 70, "Josie", (byte) 1);
        // (1 + cursor) / 3 picks the first or the second third.
        Keypad.drawUnit(g2d, 8, 26 + Keypad.groupWidth[13] * (1 + cursor) / 3 - Keypad.unitWidth[8] / 2, GameScreen.SCREEN_HEIGHT - 48 - 45 - 65 + 30, 0);
        if (GameScreen.playMode == 1 && linkRole == 2) {
            GameScreen.drawSoftKeys(g2d, null, "BACK");
        } else {
            GameScreen.drawSoftKeys(g2d, "SELECT", "BACK");
        }
    }

    private void renderCheatMode(Graphics2 g2d) {
        GameScreen.drawTextPanel(g2d, "CHEATMODE");
        GameScreen.drawSoftKeys(g2d, "YES", "NO");
        // cheatPage is 0 or 1 here and is shown as page "1/2" or "2/2".
        GameScreen.largeFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH * 7 / 8, GameScreen.SCREEN_HEIGHT - 50, (cheatPage + 1) + "/2", (byte) 2);
        /*
         * cheat stage info.
         */
        switch (cheatPage) {
            case 0:
            {
            	GameScreen.largeFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, 77, "ONE PLATFORM:", (byte) 1);
                // Slot 9 holds the preview tile that phase 8 set up.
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
                    if(cursor >= 6 || Obstacle.offsetsY[cursor * 10 + i] != 0) {
                        fillHeight++;
                    }

                    // Pattern cells at half scale across the white box, one 29 by 6 bar per cell.
                    g2d.fillRect(((GameScreen.SCREEN_WIDTH) >> 2) + Obstacle.xOffsets[cursor * 10 + i] / 2 - 15, 107 + fillHeight * 10 + 5, 29, 6);
                }
                if (cursor > 0) {
                    Keypad.drawUnit(g2d, 9, (GameScreen.SCREEN_WIDTH) / 8, 89, 0);
                    Keypad.advanceUnit(9, false);
                }
                if (cursor < ROW_COUNT - 1) {
                    Keypad.drawUnit(g2d, 10, ((GameScreen.SCREEN_WIDTH) * 7 / 8 - Keypad.unitWidth[10]), 89, 0);
                    Keypad.advanceUnit(10, false);
                }
                break;
            }
        }
    }

    /**
     * Credits: the end background, the obstacles and actors moved by updateCredits, the HUD, a 16
     * px tiled overlay of image 206, then the text.
     */
    private void renderCredits(Graphics2 g2d) {
        Keypad.drawGroup(g2d, 5, 0, GameScreen.SCREEN_HEIGHT - Keypad.groupHeight[5], 0);

        Keypad.drawUnit(g2d, 5, 100, 158 + GameScreen.SCREEN_HEIGHT - Keypad.groupHeight[5], 0);

        Keypad.drawUnit(g2d, 15, -5, 270, 0);
        for (int i = 0; i < obstacles.length; i++) {
            if(obstacles[i].type != -1) {
                obstacles[i].draw(g2d, 0, scrollY);
            }
        }
        g2d.resetClip();
        for (int i = (actorCount - 1); i >= 0; i--) {
            actors[i].draw(g2d, 0, scrollY);
        }
        g2d.resetClip();
        drawHud(g2d, 0, 0);
        
        g2d.resetClip();
        for (int i = 0; i < GameScreen.SCREEN_WIDTH; i += 16) {
            for (int j = 0; j < GameScreen.SCREEN_HEIGHT; j += 16) {
                g2d.drawImage(206, i, j);
            }
        }
        //current line is typed out up to charIndex, earlier lines scroll upwards
        int lineY = 90;
        // The current line is drawn up to charIndex at y 90, and earlier lines stack above it 13
        // px apart until the top.
        if (charIndex >= 0) {
            creditsFont.drawCharsAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, 90, lines[cursor].toCharArray(), 0, charIndex, (byte) 1);
            lineY -= 13;
        }
        for (int i = (cursor - 1); i >= 0 && lineY > 0; i--, lineY -= 13) {
            creditsFont.drawStringAligned(g2d, GameScreen.SCREEN_WIDTH >> 1, lineY, lines[i], (byte) 1);
        }
    }

    /**
     * Stage start: obstacles and actors show only while frame % 10 is above 5, so they blink while
     * unit 3 plays.
     */
    private void renderStageStart(Graphics2 g2d) {
        drawTrack(g2d, 0);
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
        Keypad.drawUnit(g2d, 3, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT - Keypad.unitHeight[3] >> 1, 0);
        // The HUD slides in as it does in drawIntro.
        byte hudY = (byte) (-Keypad.spriteH[2] / 2 + 2 * (frame - 20));
        if (hudY > 0) {
            hudY = 0;
        }
        drawHud(g2d, 0, hudY);
    }

    /**
     * Intro: track, unit 3, the two sliding images and the ground row of image 40, then the HUD
     * sliding down.
     */
    private void drawIntro(Graphics2 g) {
        drawTrack(g, 0);
        // Subtraction binds tighter than >>, so the y is (SCREEN_HEIGHT - unitHeight[3]) / 4,
        // rounded down.
        Keypad.drawUnit(g, 3, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT - Keypad.unitHeight[3] >> 2, 0);
        Keypad.drawUnit(g, introAnim1, introX1, 295, 0);
        Keypad.drawUnit(g, introAnim2, introX2, 295, 0);
        g.resetClip();
        if (!introDone) {
            // Until both images settle, the ground row is four images 60 px apart.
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
            // In task mode the images at x 0 and 120 stay, and the other two blink on the same
            // three-tick cycle.
            if (frame % 3 >= 1) {
                g.drawImage(40, 60, 295);
                g.drawImage(40, 180, 295);
            }
        }
        g.resetClip();
        byte hudY = (byte) (-Keypad.spriteH[2] / 2 + 2 * (frame - 20));
        // The HUD starts half its height above the screen and slides down 2 px per frame tick
        // after tick 20, then stays at 0. With spriteH[2] at 20, frame 22 gives -6 and 25
        // gives 0.
        if (hudY > 0)
            hudY = 0;
        drawHud(g, 0, hudY);
    }

    // Draws the scrolling background; frm is the horizontal shake offset.
    private void drawTrack(Graphics2 g, int offsetX) {
        if (GameScreen.gameState == 0) {
            // The story-mode track moves at a sixth of scrollY and goes through five stages. First
            // background 1 alone, then background 1 followed by the first two loop tiles, then the
            // repeating loop. Next comes the last loop screen followed by end pieces 4 and 5, and
            // last the end pieces scroll until piece 5 sits on the screen bottom.
            int trackScroll = scrollY / 6;
            // Integer division gives the number of whole 1028-px loops; with groupHeight[1] at 300,
            // (1500 - 300) / 1028 is 1.
            int loops = (1500 - Keypad.groupHeight[1]) / 1028;
            // Top of the track: only background 1 is visible.
            if (trackScroll < Keypad.groupHeight[1] - GameScreen.SCREEN_HEIGHT) {
                Keypad.drawGroup(g, 1, offsetX, -trackScroll, 0);
            } else {
                if (trackScroll >= Keypad.groupHeight[1]) {
                    // Inside the looping section: find which of the four tiles holds the current
                    // offset, then draw tiles downward until the screen is filled.
                    if (trackScroll < Keypad.groupHeight[1] + 1028 * loops - GameScreen.SCREEN_HEIGHT) {
                        int offset = (trackScroll - Keypad.groupHeight[1]) % 1028;
                        int top = 0;
                        int start = 0;
                        int idx = 0;
                        for (int k = 0; k < trackGroups.length; k++) {
                            if (offset <= top + Keypad.groupHeight[trackGroups[k]]) {
                                idx = k;
                                start = top;
                                break;
                            }
                            top += Keypad.groupHeight[trackGroups[k]];
                        }
                        int y = start - offset;
                        // Each tile gets a 2 px red line at its bottom edge.
                        do {
                            g.resetClip();
                            g.setColor(0xFF0000);
                            g.fillRect(2 + offsetX, y + Keypad.groupHeight[trackGroups[idx]] - 2, 172, 2);
                            Keypad.drawGroup(g, trackGroups[idx], offsetX, y, 0);
                            y += Keypad.groupHeight[trackGroups[idx]];
                            idx = (idx + 1) % trackGroups.length;
                        } while (y <= GameScreen.SCREEN_HEIGHT);
                        return;
                    }
                    // Near the end of the loop section the last loop tile is followed by end
                    // pieces 4 and 5.
                    byte[] endPieces = {4, 5};
                    int endHeight = Keypad.groupHeight[4] + Keypad.groupHeight[5];
                    if (trackScroll < Keypad.groupHeight[1] + 1028 * loops) {
                        int offset = (trackScroll - Keypad.groupHeight[1]) % 1028;
                        int top = 0;
                        int start = 0;
                        int idx = 0;
                        for (int k = 0; k < trackGroups.length; k++) {
                            if (offset < top + Keypad.groupHeight[trackGroups[k]]) {
                                idx = k;
                                start = top;
                                break;
                            }
                            // Offsets 708..712 shorten each tile step by 3 px.
                            if (offset >= 708 && offset <= 712)
                                top += Keypad.groupHeight[trackGroups[k]] - 3;
                            else
                                top += Keypad.groupHeight[trackGroups[k]];
                        }
                        int y = start - offset;
                        Keypad.drawGroup(g, trackGroups[idx], offsetX, y, 0);
                        if (y + Keypad.groupHeight[trackGroups[idx]] < GameScreen.SCREEN_HEIGHT) {
                            int endY = y + Keypad.groupHeight[trackGroups[idx]];
                            Keypad.drawGroup(g, endPieces[0], offsetX, endY, 0);
                            Keypad.drawGroup(g, endPieces[1], offsetX, endY + Keypad.groupHeight[endPieces[0]], 0);
                        }
                        return;
                    }
                    // Past the loops: the end pieces scroll up until piece 5 rests on the screen
                    // bottom, where it then stays.
                    int past = trackScroll - Keypad.groupHeight[1] - 1028 * loops;
                    if (-past + endHeight > GameScreen.SCREEN_HEIGHT) {
                        g.resetClip();
                        if (-past + Keypad.groupHeight[endPieces[0]] > 0)
                            Keypad.drawGroup(g, endPieces[0], offsetX, -past, 0);
                        if (-past + Keypad.groupHeight[endPieces[0]] + Keypad.groupHeight[endPieces[1]] > 0) {
                            Keypad.drawGroup(g, endPieces[1], offsetX, Keypad.groupHeight[endPieces[0]] - past, 0);
                            Keypad.drawUnit(g, 5, 100, 158 + Keypad.groupHeight[endPieces[0]] - past, 0);
                            return;
                        }
                    } else {
                        g.resetClip();
                        Keypad.drawGroup(g, 5, offsetX, GameScreen.SCREEN_HEIGHT - Keypad.groupHeight[5], 0);
                        Keypad.drawUnit(g, 5, 100, 158 + GameScreen.SCREEN_HEIGHT - Keypad.groupHeight[5], 0);
                    }
                    return;
                }
                // Between background 1 and the loops: the bottom of background 1, a red line and
                // the first one or two loop tiles.
                Keypad.drawGroup(g, 1, offsetX, -trackScroll, 0);
                g.resetClip();
                g.setColor(0xFF0000);
                g.fillRect(offsetX, Keypad.groupHeight[trackGroups[0]] + Keypad.groupHeight[1] - trackScroll - 2, 176, 2);
                Keypad.drawGroup(g, trackGroups[0], offsetX, Keypad.groupHeight[1] - trackScroll, 0);
                if (Keypad.groupHeight[trackGroups[0]] + Keypad.groupHeight[1] - trackScroll < GameScreen.SCREEN_HEIGHT) {
                    Keypad.drawGroup(g, trackGroups[1], offsetX, Keypad.groupHeight[trackGroups[0]] + Keypad.groupHeight[1] - trackScroll, 0);
                }
                g.resetClip();
            }
        } else if (GameScreen.gameState == 1 || GameScreen.gameState == 2) {
            // Survival and task mode scroll at a quarter of scrollY; in task mode with game_stageType 0 the
            // background stands still.
            int screenScroll = scrollY >> 2;
            if (GameScreen.gameState == 2 && GameScreen.game_stageType == 0)
                screenScroll = 0;
            if (screenScroll < Keypad.groupHeight[6] - GameScreen.SCREEN_HEIGHT) {
                Keypad.drawGroup(g, 6, offsetX, -screenScroll, 0);
                return;
            }
            if (screenScroll < Keypad.groupHeight[6]) {
                Keypad.drawGroup(g, 6, offsetX, -screenScroll, 0);
                Keypad.drawGroup(g, 7, -1 + offsetX, -screenScroll + Keypad.groupHeight[6], 0);
                return;
            }
            // Once background 6 has left the screen, background 7 repeats with period
            // groupHeight[7]. The two copies drawn here fill the screen only while groupHeight[7] is
            // at least SCREEN_HEIGHT.
            int tileOffset = (screenScroll - Keypad.groupHeight[6]) % Keypad.groupHeight[7];
            Keypad.drawGroup(g, 7, -1 + offsetX, -tileOffset, 0);
            if (-tileOffset + Keypad.groupHeight[7] < GameScreen.SCREEN_HEIGHT) {
                Keypad.drawGroup(g, 7, -1 + offsetX, -tileOffset + Keypad.groupHeight[7], 0);
            }
        }
    }

    // Shifts the scroll position and everything placed on the track up by four tile heights
    private void wrapScroll() {
        // Subtracting four tile heights from scrollY lowers scrollY >> 2 by exactly one
        // groupHeight[7], so the repeating tile in drawTrack stays on the same pixel. With
        // groupHeight[7] at 100, wrap is 400 and the tile offset is unchanged.
        int wrap = Keypad.groupHeight[7] << 2;
        scrollY = (short) (scrollY - wrap);
        // Only actor 0 moves, since survival has one actor. ticks shifts too, so the next distance
        // count sees the same difference.
        actors[0].y -= wrap;
        ticks -= wrap;
        for (int i = 0; i < obstacles.length; i++) {
            // Obstacles with type -1 are not drawn, so their y is left as is.
            if (obstacles[i].type != -1)
                obstacles[i].y -= wrap;
        }
        nextRowY -= wrap;
        if (hazardsFalling) {
            for (int i = 0; i < hazards.length; i += 2) {
                if (hazards[i + 0] != 0)
                    hazards[i + 1] -= wrap;
            }
        }
    }

    /**
     * Single-player HUD: frame, energy bar, and depth and score text. Task HUD: a timer plus
     * per-stage player info.
     */
    private void drawHud(Graphics2 g, int offsetX, int offsetY) {
        if (GameScreen.gameState != 2) {
            g.resetClip();
            g.drawImage(2, offsetX, offsetY);
            g.drawKeepingClip(2, Keypad.spriteW[2] + offsetX, offsetY, 1);
            g.drawImage(3, (GameScreen.SCREEN_WIDTH - Keypad.spriteW[3] >> 1) + offsetX, offsetY + 1);
            // The energy bar is spriteW[4] * energy / 100 wide, half the sprite at 50 energy.
            g.drawSprite(4, (GameScreen.SCREEN_WIDTH - Keypad.spriteW[4] >> 1) + offsetX, offsetY + 5, Keypad.spriteW[4] * actors[0].energy / 100, Keypad.spriteH[4], 0, 0);
            g.resetClip();
            // Scores are shortened with K / M suffixes
            byte digits = (byte) ("" + actors[0].score).length();
            String scoreText;
            // Outside task mode, scores under six digits show in full. 123456 shows as "123.4K",
            // 1234567 as "1234K" and 12345678 as "12.3M". Nine digits show in whole millions, and
            // ten or more as "9999M".
            if (digits < 6) {
                scoreText = "" + actors[0].score;
            } else if (digits < 8) {
                String head = "" + actors[0].score / 1000;
                if (digits < 7)
                    head = head + "." + actors[0].score % 1000 / 100;
                scoreText = head + "K";
            } else if (digits < 10) {
                String head = "" + actors[0].score / 1000000;
                if (digits < 9)
                    head = head + "." + actors[0].score % 1000000 / 100000;
                scoreText = head + "M";
            } else {
                scoreText = "9999M";
            }
            String depthText;
            // Negative depth, at the start of a run, shows as 0m.
            if (depth <= 9999)
                depthText = (depth < 0 ? 0 : (int) depth) + "m";
            else
                depthText = depth / 1000 + "K" + "m";
            GameScreen.mediumFont.drawStringAligned(g, 2 + (Keypad.spriteW[3] >> 1), offsetY + 3, depthText, (byte) 1);
            GameScreen.mediumFont.drawStringAligned(g, -7 + GameScreen.SCREEN_WIDTH - (Keypad.spriteW[3] >> 1), offsetY + 3, scoreText, (byte) 1);
            return;
        }
        g.resetClip();
        g.drawImage(2, offsetX, offsetY);
        g.drawKeepingClip(2, Keypad.spriteW[2] + offsetX, offsetY, 1);
        // Timer panel from image 189, with a second copy drawn to its left with flag 1.
        g.drawKeepingClip(189, (GameScreen.SCREEN_WIDTH >> 1) - Keypad.spriteW[189] + offsetX, offsetY, 1);
        g.drawImage(189, (GameScreen.SCREEN_WIDTH >> 1) + offsetX, offsetY);
        // largeFont is shared, so letter spacing 1 is set back to 0 once the timer is drawn.
        GameScreen.largeFont.setLetterSpacing(1);
        GameScreen.largeFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + offsetX, offsetY, "time", (byte) 1);
        // The timer shows ticks divided by 10, so ticks 137 shows as 13.
        GameScreen.largeFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + offsetX, offsetY + 10, "" + ticks / 10, (byte) 1);
        GameScreen.largeFont.setLetterSpacing(0);
        switch (GameScreen.game_stageType) {
            case 0:
                GameScreen.mediumFont.drawStringAligned(g, 40 + offsetX, offsetY + 4, "1P", (byte) 1);
                GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH - 40 + offsetX, offsetY + 4, "2P", (byte) 1);
                return;
            case 1: {
                byte digits = (byte) ("" + actors[0].score).length();
                String scoreText;
                // Task mode abbreviates one digit earlier than the single-player HUD. 12345 shows as
                // "12.3K", 123456 as "123K" and 1234567 as "1.2M", and nine or more digits as
                // "9999M".
                if (digits < 5) {
                    scoreText = "" + actors[0].score;
                } else if (digits < 7) {
                    String head = "" + actors[0].score / 1000;
                    if (digits < 6)
                        head = head + "." + actors[0].score % 1000 / 100;
                    scoreText = head + "K";
                } else if (digits < 9) {
                    String head = "" + actors[0].score / 1000000;
                    if (digits < 8)
                        head = head + "." + actors[0].score % 1000000 / 100000;
                    scoreText = head + "M";
                } else {
                    scoreText = "9999M";
                }
                GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH - 30 >> 2) + offsetX, offsetY + 4, "1P:" + scoreText, (byte) 1);
                byte digits2 = (byte) ("" + actors[1].score).length();
                String scoreText2;
                if (digits2 < 5) {
                    scoreText2 = "" + actors[1].score;
                } else if (digits2 < 7) {
                    String head = "" + actors[1].score / 1000;
                    if (digits2 < 6)
                        head = head + "." + actors[1].score % 1000 / 100;
                    scoreText2 = head + "K";
                } else if (digits2 < 9) {
                    String head = "" + actors[1].score / 1000000;
                    if (digits2 < 8)
                        head = head + "." + actors[1].score % 1000000 / 100000;
                    scoreText2 = head + "M";
                } else {
                    scoreText2 = "9999M";
                }
                GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + 15 + (GameScreen.SCREEN_WIDTH - 30 >> 2) + offsetX, offsetY + 4, "2P:" + scoreText2, (byte) 1);
                return;
            }
            case 2:
            case 4:
                GameScreen.mediumFont.drawString(g, 3 + offsetX, offsetY + 4, "1P");
                GameScreen.mediumFont.drawString(g, 164 + offsetX, offsetY + 4, "2P");
                g.drawImage(3, 22 + offsetX, offsetY + 1);
                g.drawImage(3, 188 + offsetX, offsetY + 1);
                // One bar per player, scaled like the single-player bar.
                g.drawSprite(4, 23 + offsetX, offsetY + 5, Keypad.spriteW[4] * actors[0].energy / 100, Keypad.spriteH[4], 0, 0);
                g.drawSprite(4, 189, offsetY + 5, Keypad.spriteW[4] * actors[1].energy / 100, Keypad.spriteH[4], 0, 0);
                break;
            case 3: {
                GameScreen.mediumFont.drawString(g, 3 + offsetX, offsetY + 4, "1P");
                GameScreen.mediumFont.drawString(g, 166, offsetY + 4, "2P");
                // Two icons per target item: the second one when the player's items contain the mask
                int[] icons = {195, 190, 196, 191, 197, 192, 198, 193, 199, 194};
                // icons holds five pairs, so itemIconPair must return 0 to 4. A mask of 0 always
                // matches and picks the second icon of its pair.
                int iconA = icons[itemIconPair(targetItemA) * 2 + ((targetItemA & actors[0].items) == targetItemA ? 1 : 0)];
                int iconB = icons[itemIconPair(targetItemB) * 2 + ((targetItemB & actors[0].items) == targetItemB ? 1 : 0)];
                int iconC = icons[itemIconPair(targetItemC) * 2 + ((targetItemC & actors[0].items) == targetItemC ? 1 : 0)];
                g.drawImage(iconA, 22 + offsetX, offsetY + 17 - Keypad.spriteH[iconA]);
                g.drawImage(iconB, 22 + Keypad.spriteW[iconA] + 1 + offsetX, offsetY + 17 - Keypad.spriteH[iconB]);
                g.drawImage(iconC, 22 + Keypad.spriteW[iconA] + Keypad.spriteW[iconB] + 2 + offsetX, offsetY + 17 - Keypad.spriteH[iconC]);
                int iconA2 = icons[itemIconPair(targetItemA) * 2 + ((targetItemA & actors[1].items) == targetItemA ? 1 : 0)];
                int iconB2 = icons[itemIconPair(targetItemB) * 2 + ((targetItemB & actors[1].items) == targetItemB ? 1 : 0)];
                int iconC2 = icons[itemIconPair(targetItemC) * 2 + ((targetItemC & actors[1].items) == targetItemC ? 1 : 0)];
                g.drawImage(iconA2, 188, offsetY + 17 - Keypad.spriteH[iconA2]);
                g.drawImage(iconB2, 188 + Keypad.spriteW[iconA2] + 1, offsetY + 17 - Keypad.spriteH[iconB2]);
                g.drawImage(iconC2, 188 + Keypad.spriteW[iconA2] + Keypad.spriteW[iconB2] + 2, offsetY + 17 - Keypad.spriteH[iconC2]);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws play: the shaken track, the bonus overlay, obstacles, ground effects, actors, pad
     * markers, hazards, the HUD, bonus and pad text, and in task stage 0 the countdown.
     */
    private void drawScene(Graphics2 g) {
        // Screen shake during the first frames of a spawn phase
        if (hazardsFalling && hazardFrames < 10)
            shakeX = (hazardFrames % 3 - 1) * 3;
        else
            shakeX = 0;

        // shakeX cycles -3, 0, 3 as hazardFrames runs from 0 to 9.
        drawTrack(g, shakeX);
        if (bonusActive) {
            g.resetClip();
            // Tiles image 118 down the screen, each with a second copy drawn beside it with flag
            // 1.
            for (int tileY = 0; tileY < GameScreen.SCREEN_HEIGHT; tileY += Keypad.spriteH[118]) {
                g.drawImage(118, shakeX, tileY);
                g.drawKeepingClip(118, Keypad.spriteW[118] + shakeX, tileY, 1);
            }
            // sparkles holds x, y and length for 15 streaks, so it needs at least 45 entries.
            for (int i = 0; i < 15; i++) {
                g.setColor(16777214);
                g.fillRect(sparkles[i * 3 + 0] + shakeX, sparkles[i * 3 + 1], 1, sparkles[i * 3 + 2]);
            }
        }
        for (int i = 0; i < obstacles.length; i++) {
            // In task mode with game_stageType 0, obstacles lower than 303 px on screen are hidden; the
            // row of image 40 is drawn along that line right after.
            if (obstacles[i].type != -1 && (GameScreen.gameState != 2 || GameScreen.game_stageType != 0 || obstacles[i].y - scrollY <= 303)) {
                // A negative state draws the obstacle 2 px lower, as if pressed down.
                if (obstacles[i].state > -1)
                    obstacles[i].draw(g, shakeX, scrollY);
                else
                    obstacles[i].draw(g, shakeX, scrollY - 2);
            }
        }
        if (GameScreen.gameState == 2 && GameScreen.game_stageType == 0) {
            g.drawImage(40, 60 + shakeX, 303);
            g.drawImage(40, shakeX, 303);
            g.drawImage(40, 120 + shakeX, 303);
            g.drawImage(40, 180 + shakeX, 303);
        }
        g.setColor(0xFF0066);
        if (autoPlay) {
            g.drawString("" + scrollY + " / " + (limit - 200), 15 + shakeX, GameScreen.SCREEN_HEIGHT - 15);
            g.drawString("" + currentSound + "/" + SoundManager.getCurrentId() + " cnt : " + soundFrames, GameScreen.SCREEN_WIDTH - 80 + shakeX, GameScreen.SCREEN_HEIGHT - 15);
        }
        for (int i = actorCount - 1; i >= 0; i--) {
            switch (actors[i].groundType) {
                // On a score pad, unit 2 is shown 30 px above the actor.
                case 5:
                    if (actors[i].groundTime > 0 && (actors[i].action <= 2 || actors[i].action == 13))
                        Keypad.drawUnit(g, 2, actors[i].x + shakeX, actors[i].y - 30 - scrollY, 0);
                    break;
                case 6:
                    g.resetClip();
                    // Refill beam: from groundTime 5, a 20 px column with 1 px edges, from the top
                    // of the screen down to the actor.
                    if (actors[i].groundTime > 4) {
                        g.setColor(-12584253);
                        g.fillRect(actors[i].x - 10 + shakeX, 0, 20, actors[i].y + 2 - scrollY);
                        g.setColor(-13575485);
                        g.fillRect(actors[i].x - 11 + shakeX, 0, 1, actors[i].y + 2 - scrollY);
                        g.fillRect(actors[i].x + 10 + shakeX, 0, 1, actors[i].y + 2 - scrollY);
                        break;
                    }
                    if (actors[i].groundTime <= 4 && actors[i].groundTime > 0) {
                        g.setColor(-12584253);
                        // Below groundTime 5 the beam narrows to 1 + 4 * groundTime px centred on the
                        // actor; groundTime 3 gives 13 px starting 6 px left of x. It runs from
                        // the screen top to 2 px below y.
                        g.fillRect(actors[i].x - actors[i].groundTime * 2 + shakeX, 0, 1 + actors[i].groundTime * 4, actors[i].y + 2 - scrollY);
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    // During a pick-up the item unit rises 3 px per groundTime.
                    if (actors[i].action == 13) {
                        Keypad.drawUnit(g, Obstacle.spriteIndex[actors[i].groundType], actors[i].x + shakeX, actors[i].y - 35 - actors[i].groundTime * 3 - scrollY, 0);
                        g.resetClip();
                    }
                    break;
                default:
                    break;
            }
            // Hit effect: unit 1, drawn 6 px up for kind 0 and 1 px up for kind 1.
            if (actors[i].action == 12) {
                int lift = actors[i].kind == 0 ? 6 : 1;
                Keypad.drawUnit(g, 1, actors[i].x + shakeX, actors[i].y - lift - scrollY, 0);
                Keypad.advanceUnit(1, false);
            }
            g.resetClip();
        }
        for (int i = actorCount - 1; i >= 0; i--) {
            // Blink while invincible
            if (cooldowns[i] == 0 || cooldowns[i] % 2 == 0)
                actors[i].draw(g, shakeX, scrollY);
            g.resetClip();
            if (autoPlay) {
                g.setColor(0xFF0000);
                g.fillRect(actors[i].x - 10 + shakeX, actors[i].y - actors[i].height - 5 - scrollY, 20 * actors[i].energy / 100, 3);
                g.drawString("" + actors[i].energy, actors[i].x + 15 + shakeX, actors[i].y - actors[i].height - 5 - scrollY);
                g.drawString("" + actors[i].score, actors[i].x - 5 + shakeX, actors[i].y - actors[i].height - 15 - scrollY);
                g.setColor(0x666666);
                g.drawRect(actors[i].x - 10 + shakeX, actors[i].y - actors[i].height - 5 - scrollY, 20, 3);
            }
        }
        // standingOn is read only when groundType is 3 or 4, so it must hold a valid obstacle
        // index then.
        if (actors[0].groundType == 3 && obstacles[standingOn[0]].state > -1) {
            Keypad.drawUnit(g, 36, obstacles[standingOn[0]].x + shakeX, obstacles[standingOn[0]].y - scrollY, 0);
        } else if (actors[0].groundType == 4 && obstacles[standingOn[0]].state > -1) {
            Keypad.drawUnit(g, 38, obstacles[standingOn[0]].x + shakeX, obstacles[standingOn[0]].y - scrollY, 0);
        }
        if (GameScreen.gameState == 2) {
            // Player 2's marker is drawn only in task mode.
            if (actors[1].groundType == 3 && obstacles[standingOn[1]].state > -1) {
                Keypad.drawUnit(g, 36, obstacles[standingOn[1]].x + shakeX, obstacles[standingOn[1]].y - scrollY, 0);
            } else if (actors[1].groundType == 4 && obstacles[standingOn[1]].state > -1) {
                Keypad.drawUnit(g, 38, obstacles[standingOn[1]].x + shakeX, obstacles[standingOn[1]].y - scrollY, 0);
            }
        }
        g.resetClip();
        g.setColor(0xFFFF00);
        // Hazards are drawn only during a burst, at their world y minus scrollY.
        if (hazardsFalling) {
            for (int i = 0; i < hazards.length; i += 2) {
                if (hazards[i + 0] != 0)
                    g.drawImage(7, hazards[i + 0] + shakeX, hazards[i + 1] - scrollY);
            }
        }
        drawHud(g, shakeX, 0);
        // Floating bonus text is skipped in task mode with game_stageType 3, where the HUD shows target
        // item icons.
        if (GameScreen.gameState != 2 || GameScreen.game_stageType != 3) {
            for (int i = actorCount - 1; i >= 0; i--) {
                switch (actors[i].groundType) {
                    case 5:
                        if (actors[i].groundTime > 0 && (actors[i].action <= 2 || actors[i].action == 13)) {
                            // groundTime 7 gives multiplier 2 and "+400", raised 6 px. The text is
                            // hidden while groundTime % 5 is 3 or 4.
                            int multiplier = actors[i].groundTime / 5 + 1;
                            int rise = 3 * (actors[i].groundTime % 5);
                            if (actors[i].groundTime % 5 < 3) {
                                String bonusText = "+" + 200 * multiplier;
                                int halfWidth = GameScreen.mediumFont.measureString(bonusText) / 2;
                                int textX;
                                if (actors[i].x < halfWidth) {
                                    textX = halfWidth + 2;
                                } else if (actors[i].x + halfWidth > GameScreen.SCREEN_WIDTH) {
                                    textX = GameScreen.SCREEN_WIDTH - halfWidth - 2;
                                } else {
                                    textX = actors[i].x;
                                }
                                GameScreen.mediumFont.drawStringAligned(g, textX + shakeX, actors[i].y - 40 - rise - scrollY, bonusText, (byte) 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (bonusActive) {
            // Bonus unit 13 at a third of the screen height.
            Keypad.drawUnit(g, 13, (GameScreen.SCREEN_WIDTH >> 1) - 10, THIRD_HEIGHT, 0);
            // The bonus lines appear only after animation 13 has finished, and they rise 2 px per
            // bonusFrames.
            if (Keypad.isLastFrame(13)) {
                int textRise = 2 * bonusFrames;
                if (GameScreen.gameState == 0) {
                    GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 10 + THIRD_HEIGHT + 12 - textRise, "+20000", (byte) 1);
                    GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + shakeX, THIRD_HEIGHT - textRise, "" + itemCount + " OF 5", (byte) 1);
                    GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, -10 + THIRD_HEIGHT - 12 - textRise, "FETCH THE STONE!", (byte) 1);
                } else if (GameScreen.gameState == 1) {
                    GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 10 + THIRD_HEIGHT + 12 - textRise, "+20000", (byte) 1);
                    GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + shakeX, THIRD_HEIGHT - textRise, "FETCH THE STONE!", (byte) 1);
                }
            }
        }
        // The countdown needs GameScreen.gameState 2 with game_stageType 0 and phase 3.
        if (GameScreen.gameState == 2 && GameScreen.game_stageType == 0 && phase == 3) {
            g.resetClip();
            g.setColor(16777214);
            // Countdown pie with tenths of a second
            if (100 - ticks >= 0) {
                // The pie starts at 90 degrees and loses 3.6 degrees per ticks tick. The text
                // shows the remaining 100 - ticks in tenths, so ticks 25 gives a 270-degree
                // sweep and "7.5".
                g.fillArc((GameScreen.SCREEN_WIDTH >> 1) - 20 + shakeX, (GameScreen.SCREEN_HEIGHT >> 1) - 20, 40, 40, 90, 360 - ticks * 36 / 10 % 360);
                GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + shakeX, GameScreen.SCREEN_HEIGHT - 17 >> 1, "" + (100 - ticks) / 10 + "." + (100 - ticks) % 10, (byte) 1);
                return;
            }
            g.fillArc((GameScreen.SCREEN_WIDTH >> 1) - 20 + shakeX, (GameScreen.SCREEN_HEIGHT >> 1) - 20, 40, 40, 0, 360);
            GameScreen.mediumFont.drawStringAligned(g, (GameScreen.SCREEN_WIDTH >> 1) + shakeX, GameScreen.SCREEN_HEIGHT - 17 >> 1, "" + (100 - ticks) / 10 + "." + (100 - ticks) % 10, (byte) 1);
        }
    }

	/**
	 * Maps a single item bit to its icon pair: 16 to 0, 8 to 1, 4 to 2, 2 to 3, and any other
	 * value, including 1, to 4.
	 */
	private static byte itemIconPair(int itemBit) {
		byte pair;
		switch (itemBit) {
			case 2:
				pair = 3;
				break;
			case 4:
				pair = 2;
				break;
			case 8:
				pair = 1;
				break;
			case 16:
				pair = 0;
				break;
			default:
				pair = 4;
				break;
		}
		return pair;
	}

	/**
	 * Checkpoint: story shows image 6 and other modes the title, plus the remaining bonus.
	 */
	private void drawCheckpoint(Graphics2 g) {
		drawScene(g);
		if (GameScreen.gameState != 0) {
			GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, (GameScreen.SCREEN_HEIGHT >> 1) - 14, title, (byte) 1);
		} else {
			g.drawImage(6, GameScreen.SCREEN_WIDTH - Keypad.spriteW[6] >> 1, (GameScreen.SCREEN_HEIGHT >> 1) - Keypad.spriteH[6] - 2);
		}
		if (bonus > 0) {
			GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT >> 1, "+" + bonus, (byte) 1);
		}
	}

	private void drawBossCleared(Graphics2 g) {
		drawScene(g);
		Keypad.drawUnit(g, 4, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT - Keypad.unitHeight[4] >> 1, 0);
	}

	/**
	 * Story result: portraits, the title, three scrolling lines of text, the five item icons lit
	 * for each collected bit, scroll arrows and the status panel.
	 */
	private void drawStoryWin(Graphics2 g) {
		GameScreen.drawTextPanel(g, "RESULT");
		GameScreen.drawSoftKeys(g, "NEXT", null);
		g.drawImage(19, 45, 75);
		if (actors[0].kind == 1) {
			g.drawImage(20, 102, 90);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 130, title, (byte) 1);
		// The window is fixed at 2 here, overriding the value setPhase set; updateResultScreen
		// scrolls with this value.
		visibleLines = 2;
		for (int idx = cursor; idx < cursor + visibleLines + 1 && idx < lines.length; idx++) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 169 + Keypad.spriteH[77] + 2 + (idx - cursor) * (GameScreen.largeFont.getGlyphHeight() + 2) - lineOffset, lines[idx], (byte) 1);
		}
		// Each bit shows its collected icon or an empty one, from bit 16 at x 50 to bit 1 at x
		// 154.
		if ((actors[0].items & 16) == 16) {
			g.drawImage(77, 50, 159);
		} else {
			g.drawImage(35, 50, 159);
		}
		if ((actors[0].items & 8) == 8) {
			g.drawImage(84, 81, 155);
		} else {
			g.drawImage(36, 81, 155);
		}
		if ((actors[0].items & 4) == 4) {
			g.drawImage(93, 106, 151);
		} else {
			g.drawImage(37, 106, 151);
		}
		if ((actors[0].items & 2) == 2) {
			g.drawImage(101, 132, 148);
		} else {
			g.drawImage(38, 132, 148);
		}
		if ((actors[0].items & 1) == 1) {
			g.drawImage(105, 154, 149);
		} else {
			g.drawImage(39, 154, 149);
		}
		if (lines.length > visibleLines) {
			if (cursor != 0 || lineOffset > 0) {
				Keypad.drawUnit(g, 7, (GameScreen.SCREEN_WIDTH >> 1) - Keypad.unitWidth[7] / 2, 67 + Keypad.groupHeight[14] - Keypad.unitHeight[7] - 60, 0);
			}
			if (cursor < lines.length - visibleLines) {
				Keypad.drawUnit(g, 8, (GameScreen.SCREEN_WIDTH >> 1) - Keypad.unitWidth[8] / 2, 67 + Keypad.groupHeight[14] - Keypad.unitHeight[8], 0);
			}
		}
		g.resetClip();
		GameScreen.drawMenuPanel(g, statusLines);
	}

	private void drawSurvivalWin(Graphics2 g) {
		// For the first 20 frames the scene shows with unit 14 over it, then the result panel.
		if (frame < 20) {
			drawScene(g);
			g.resetClip();
			Keypad.drawUnit(g, 14, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT >> 1, 0);
			return;
		}
		GameScreen.drawTextPanel(g, "RESULT");
		GameScreen.drawSoftKeys(g, "NEXT", null);
		g.drawImage(19, 45, 75);
		if (actors[0].kind == 1) {
			g.drawImage(20, 102, 90);
		}
		int yOffset = 136;
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 136, title, (byte) 1);
		yOffset += 19;
		int lineCount = lines.length;
		for (int i = 0; i < lineCount; i++) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, yOffset, lines[i], (byte) 1);
			yOffset += 14;
		}
		yOffset += 5;
		GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, yOffset, "SURVIVAL MODE", (byte) 1);
		yOffset += 17;
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, yOffset, "" + actors[0].score, (byte) 1);
	}

	private void drawTaskWin(Graphics2 g) {
		GameScreen.drawTextPanel(g, "RESULT");
		// The versus client gets no NEXT key; the host drives the next screen.
		if (GameScreen.playMode != 1 || linkRole != 2) {
			GameScreen.drawSoftKeys(g, "NEXT", null);
		}
		g.resetClip();
		// Portrait by kind: image 24 for kind 0, image 23 for kind 1.
		if (actors[0].kind == 0) {
			g.drawImage(24, 45, 75);
		} else {
			g.drawImage(23, 45, 75);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 131, title, (byte) 1);
		int lineY = 159;
		int lineCount = lines.length;
		for (int i = 0; i < lineCount; i++) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, lineY, lines[i], (byte) 1);
			lineY += 14;
		}
	}

	/**
	 * Story loss screen, laid out like the win screen with a different portrait.
	 */
	private void drawStoryLose(Graphics2 g) {
		if (frame < 20) {
			drawScene(g);
			Keypad.drawUnit(g, 14, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT >> 1, 0);
			return;
		}
		GameScreen.drawTextPanel(g, "RESULT");
		GameScreen.drawSoftKeys(g, "NEXT", null);
		g.drawImage(21, 45, 75);
		if (actors[0].kind == 0) {
			g.drawImage(22, 83, 85);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 125, title, (byte) 1);
		visibleLines = 2;
		for (int idx = cursor; idx < cursor + visibleLines + 1 && idx < lines.length; idx++) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 172 + Keypad.spriteH[77] + 2 + (idx - cursor) * 14 - lineOffset, lines[idx], (byte) 1);
		}
		if ((actors[0].items & 16) == 16) {
			g.drawImage(77, 50, 159);
		} else {
			g.drawImage(35, 50, 159);
		}
		if ((actors[0].items & 8) == 8) {
			g.drawImage(84, 81, 155);
		} else {
			g.drawImage(36, 81, 155);
		}
		if ((actors[0].items & 4) == 4) {
			g.drawImage(93, 106, 151);
		} else {
			g.drawImage(37, 106, 151);
		}
		if ((actors[0].items & 2) == 2) {
			g.drawImage(101, 132, 148);
		} else {
			g.drawImage(38, 132, 148);
		}
		if ((actors[0].items & 1) == 1) {
			g.drawImage(105, 154, 149);
		} else {
			g.drawImage(39, 154, 149);
		}
		if (lines.length > visibleLines) {
			if (cursor != 0 || lineOffset > 0) {
				Keypad.drawUnit(g, 7, (GameScreen.SCREEN_WIDTH >> 1) - Keypad.unitWidth[7] / 2, 67 + Keypad.groupHeight[14] - Keypad.unitHeight[7] - 60, 0);
			}
			if (cursor < lines.length - visibleLines) {
				Keypad.drawUnit(g, 8, (GameScreen.SCREEN_WIDTH >> 1) - Keypad.unitWidth[8] / 2, 67 + Keypad.groupHeight[14] - Keypad.unitHeight[8], 0);
			}
		}
		g.resetClip();
		GameScreen.drawMenuPanel(g, statusLines);
	}

	private void drawSurvivalLose(Graphics2 g) {
		if (frame < 20) {
			drawScene(g);
			g.resetClip();
			Keypad.drawUnit(g, 14, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT >> 1, 0);
			return;
		}
		GameScreen.drawTextPanel(g, "RESULT");
		GameScreen.drawSoftKeys(g, "NEXT", null);
		g.drawImage(21, 45, 75);
		if (actors[0].kind == 0) {
			g.drawImage(22, 83, 85);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 136, title, (byte) 1);
		GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 162, "SURVIVAL MODE", (byte) 1);
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 174, "" + actors[0].score, (byte) 1);
	}

	/**
	 * Task loss screen, laid out like drawTaskWin.
	 */
	private void drawTaskLose(Graphics2 g) {
		GameScreen.drawTextPanel(g, "RESULT");
		if (GameScreen.playMode != 1 || linkRole != 2) {
			GameScreen.drawSoftKeys(g, "NEXT", null);
		}
		g.resetClip();
		g.drawImage(21, 45, 75);
		if (actors[0].kind == 0) {
			g.drawImage(22, 83, 85);
		}
		GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 131, title, (byte) 1);
		int lineY = 159;
		int lineCount = lines.length;
		for (int i = 0; i < lineCount; i++) {
			GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, lineY, lines[i], (byte) 1);
			lineY += 14;
		}
	}

	// =====================================================================
	// Input handling - Keys pressed
	// =====================================================================
	public final void onKeyPressed(int keyCode) {
		// Stored for key-driven scrolling and the credits exit; onKeyReleased resets it to -9999.
		lastKey = keyCode;

		// Once the link is down, any key outside HOST/JOIN leaves for the menu.
		if (linkState == 2 && phase != 10) {
			GameScreen.game_sceneState = 0;
			returnToMenu();
			return;
		}

		switch (phase) {
			case -3:
			case 14:
				break;

			case -2:
				returnToMenu();
				break;

			case 0:
				handlePlayerSelectKey(keyCode);
				break;

			case 2:
				break;

			case 8:
				handleCheatKey(keyCode);
				break;

			// default handles phases without their own case, such as 9 and 13; its place in the
			// switch does not matter in Java.
			default:
				switch (keyCode) {
					case -7:
						// Soft key -7 opens scene 6 with scene state 5; -6 returns to the menu
						// with scene state 3.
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
				handleResultKey(keyCode);
				break;

			case 10:
				handleHostJoinKey(keyCode);
				break;

			case 11:
				handleTaskSelectKey(keyCode);
				break;

			case 12:
				handleHighScoreKey(keyCode);
				break;
		}
	}

	// Menu/navigation key handling

	private void handleHostJoinKey(int keyCode) {
		// -7 leaves for scene 14, the confirm keys request a connection, and up and down move
		// between HOST (1) and JOIN (2) until a link is open.
		switch (keyCode) {
			case -7:
				GameScreen.game_sceneState = 7;
				game.setScene((byte) 14);
				break;

			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				actionPending = true;
				break;

			case -2:
			case Canvas.KEY_NUM8:
				if (cursor != 2 && !linkOpen) {
					messageLines = null;
					cursor = 2;
					cursorMoved = true;
				}
				break;

			case -1:
			case Canvas.KEY_NUM2:
				if (cursor != 1 && !linkOpen) {
					messageLines = null;
					cursor = 1;
					cursorMoved = true;
				}
				break;
		}
	}

	private void handleTaskSelectKey(int keyCode) {
		// The host or a practice player browses and confirms; the versus client can only scroll
		// the text or leave.
		if (GameScreen.playMode == 0 || linkRole == 1) {
			switch (keyCode) {
				case -4:
				case Canvas.KEY_NUM6:
					if (cursor < taskIds.length - 1) {
						cursor++;
						cursorMoved = true;
					}
					break;

				case -3:
				case Canvas.KEY_NUM4:
					if (cursor > 0) {
						cursor--;
						cursorMoved = true;
					}
					break;

				case -2:
				case Canvas.KEY_NUM8:
					scrollDownHeld = true;
					break;

				case -1:
				case Canvas.KEY_NUM2:
					scrollUpHeld = true;
					break;

				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					actionPending = true;
					break;

				case -7:
					GameScreen.game_sceneState = 7;
					game.setScene((byte) 14);
					if (linkRole == 1) {
						// Leaving as host drops the link.
						setLinkState((byte) 2);
					}
					break;
			}
		} else {
			switch (keyCode) {
				case -2:
				case Canvas.KEY_NUM8:
					scrollDownHeld = true;
					break;

				case -1:
				case Canvas.KEY_NUM2:
					scrollUpHeld = true;
					break;

				case -7:
					GameScreen.game_sceneState = 7;
					game.setScene((byte) 14);
					if (linkRole == 2) {
						setLinkState((byte) 2);
					}
					break;
			}
		}
	}

	/**
	 * Confirm on the high score screen.
	 */
	private void handleHighScoreKey(int keyCode) {
		switch (keyCode) {
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				actionPending = true;
				break;
		}
	}

	private void handleResultKey(int keyCode) {
		// While a status message (such as unlocked tasks) is open, confirm or a soft key only
		// dismisses it.
		if (statusLines != null) {
			if (keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -6 || keyCode == -7) {
				setMessage(null);
			}
			return;
		}
		switch (keyCode) {
			case -2:
			case Canvas.KEY_NUM8:
				scrollDownHeld = true;
				break;

			case -1:
			case Canvas.KEY_NUM2:
				scrollUpHeld = true;
				break;

			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				actionPending = true;
				break;
		}
	}

	private void handlePlayerSelectKey(int keyCode) {
		// The versus client cannot choose; it can only leave with -7, which drops the link.
		if (GameScreen.gameState == 2 && GameScreen.playMode == 1 && linkRole != 1) {
			switch (keyCode) {
				case -7:
					GameScreen.gameState = 2;
					GameScreen.game_sceneState = 7;
					game.setScene((byte) 14);
					if (linkRole == 2) {
						setLinkState((byte) 2);
					}
					break;
			}
		} else {
			switch (keyCode) {
				case -7:
					// -7 returns to task mode's scene 14, or to the mode menu (scene 13) for story
					// and survival; the host also drops the link.
					GameScreen.game_sceneState = 0;
					if (GameScreen.gameState == 2) {
						GameScreen.gameState = 2;
						GameScreen.game_sceneState = 7;
						game.setScene((byte) 14);
					} else {
						GameScreen.game_sceneState = 2;
						game.setScene((byte) 13);
					}
					if (linkRole == 1) {
						setLinkState((byte) 2);
					}
					break;

				case -4:
				case Canvas.KEY_NUM6:
					if (cursor != 1) {
						cursor = 1;
						// The chosen slot is remembered, so survival can reuse it on later starts.
						GameScreen.playerCursor = 1;
						cursorMoved = true;
					}
					break;

				case -3:
				case Canvas.KEY_NUM4:
					if (cursor != 0) {
						cursor = 0;
						GameScreen.playerCursor = 0;
						cursorMoved = true;
					}
					break;

				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					actionPending = true;
					break;
			}
		}
	}

	private void handleGameKey(int keyCode) {
		// After a disconnect in task play, any key returns to the menu.
		if (GameScreen.gameState == 2 && linkRole != 0 && linkState == 2) {
			GameScreen.game_sceneState = 0;
			returnToMenu();
			return;
		}

		// Versus client: direction keys go to the host as packet 15 (1 left, 2 right), and leaving
		// sends 18 first.
		if (GameScreen.gameState == 2 && linkRole == 2) {
			switch (keyCode) {
				case -4:
				case Canvas.KEY_NUM6:
					sendPacket(new byte[]{15, 2});
					break;

				case -3:
				case Canvas.KEY_NUM4:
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
			case Canvas.KEY_NUM6:
				// A direction key is ignored while the opposite movement is active.
				if (movingLeft[0]) {
					break;
				}
				// The survival task (stage type 2) reverses the controls.
				if (GameScreen.gameState == 2 && GameScreen.game_stageType == 2) {
					if (!movingRight[0]) {
						movingLeft[0] = true;
					}
				} else {
					movingRight[0] = true;
				}
				break;

			case -3:
			case Canvas.KEY_NUM4:
				if (movingRight[0]) {
					break;
				}
				if (GameScreen.gameState == 2 && GameScreen.game_stageType == 2) {
					movingRight[0] = true;
				} else {
					movingLeft[0] = true;
				}
				break;

			// # toggles autoPlay and sets cheatPage to -1, so the cheat menu opens on page 0 next
			// time.
			case Canvas.KEY_POUND:
				autoPlay = !autoPlay;
				cheatPage = -1;
				break;

			case Canvas.KEY_STAR:
				break;

			case -7:
				if (GameScreen.gameState == 2 && linkRole == 1) {
					sendPacket(new byte[]{17});
				}
				resetState();
				SoundManager.stopAll();
				GameScreen.game_sceneState = 5;
				game.setScene((byte) 6);
				break;

			case -6:
				if (GameScreen.gameState == 2 && linkRole == 1) {
					sendPacket(new byte[]{17});
				}
				resetState();
				GameScreen.game_sceneState = 3;
				returnToMenu();
				break;
		}
	}

	/**
	 * Releases stop movement; during play (phase 3) the versus client sends packet 16 instead.
	 */
	public final void onKeyReleased(int keyCode) {
		lastKey = -9999;
		if (GameScreen.gameState == 2 && linkRole == 2) {
			if (phase != 3) {
				return;
			}
			switch (keyCode) {
				case -4:
				case Canvas.KEY_NUM6:
					sendPacket(new byte[]{16, 2});
					break;

				case -3:
				case Canvas.KEY_NUM4:
					sendPacket(new byte[]{16, 1});
					break;
			}
			return;
		}

		// Releasing a direction key clears the flag its press set, including under reversed
		// controls.
		if (phase == 3 || phase == 4 || phase == 5 || phase == 15) {
			switch (keyCode) {
				case -4:
				case Canvas.KEY_NUM6:
					if (GameScreen.gameState == 2 && GameScreen.game_stageType == 2) {
						movingLeft[0] = false;
					} else {
						movingRight[0] = false;
					}
					break;

				case -3:
				case Canvas.KEY_NUM4:
					if (GameScreen.gameState == 2 && GameScreen.game_stageType == 2) {
						movingRight[0] = false;
					} else {
						movingLeft[0] = false;
					}
					break;
			}
		}
	}

	/**
	 * Clears all input and handshake flags, so key presses and acks from before a phase change do
	 * not carry over.
	 */
	private void resetState() {
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				movingLeft[i] = false;
				movingRight[i] = false;
			}
		}
		cursorMoved = false;
		actionPending = false;
		peerAcked = false;
	}

	// =====================================================================
	// Network events
	// =====================================================================
	public final synchronized void onMessage(int event, byte[] data) {
		// Maps link events to link states, or routes a data packet (event 4) by role: the host
		// parses client packets and the client parses server packets. Synchronized like draw, so a
		// packet is not applied in the middle of drawing.
		switch (event) {
			case 0:
				setLinkState((byte) 4);
				break;
			case 1:
				setLinkState((byte) 6);
				linkOpen = false;
				break;
			case 2:
				setLinkState((byte) 2);
				linkOpen = false;
				break;
			case 3:
				setLinkState((byte) 1);
				break;
			case 4:
				if (linkRole == 1) {
					handleClientPacket(data);
				} else if (linkRole == 2) {
					handleServerPacket(data);
				}
				break;
			case 5:
				setLinkState((byte) 5);
				linkOpen = false;
				break;
		}
	}

	/**
	 * Client side: applies commands and state from the host, and acknowledges most packets with
	 * type 11 plus the received type.
	 */
	private synchronized void handleServerPacket(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		// Type 1 orders a phase. The client enters it only from the expected phase and echoes {2,
		// phase}.
		switch (data[0]) {
			case 1:
				if (data.length < 2) {
					break;
				}
				switch (data[1]) {
					case 0:
						if (phase == 11) {
							setPhase((byte) 0);
							sendPacket(new byte[]{2, phase});
						}
						break;
					case 2:
						if (phase == 13) {
							setPhase((byte) 2);
							sendPacket(new byte[]{2, phase});
						}
						break;
					case 4:
						if (phase == 3) {
							setPhase((byte) 4);
							sendPacket(new byte[]{2, phase});
						} else if (phase == 14) {
							setPhase((byte) 4);
							sendPacket(new byte[]{2, phase});
						}
						break;
					// Task selection is entered from any phase.
					case 11:
						if (phase == 10) {
							setPhase((byte) 11);
							sendPacket(new byte[]{2, phase});
						} else {
							setPhase((byte) 11);
							sendPacket(new byte[]{2, phase});
						}
						break;
					case 13:
						if (phase == 0) {
							setPhase((byte) 13);
							sendPacket(new byte[]{2, phase});
						}
						break;
				}
				break;
			case 3:
				if (data.length < 2) {
					break;
				}
				// Type 3: the host's task cursor, acknowledged with {11, 3}.
				cursor = data[1];
				cursorMoved = true;
				firstLine = 0;
				sendPacket(new byte[]{11, 3});
				break;
			case 4:
				// Type 4: the host confirmed the task; update in phase 11 then sends packet 5
				// back.
				cursor = data[1];
				actionPending = true;
				break;
			case 6:
				if (data.length < 2) {
					break;
				}
				// Type 6: the host's character. The client shows the other one, so 0 becomes 1.
				cursor = (byte) ((data[1] + 1) % 2);
				cursorMoved = true;
				sendPacket(new byte[]{11, 6});
				break;
			case 7:
				// Type 7: the host confirmed its character; the reply 8 lets the host move on to
				// phase 13.
				actionPending = true;
				sendPacket(new byte[]{8, cursor});
				break;
			case 9: {
				// Type 9: the host's rowPatterns, copied up to the length of the local array.
				for (int i = 1; i < data.length && i - 1 < rowPatterns.length; i++) {
					rowPatterns[i - 1] = data[i];
				}
				sendPacket(new byte[]{11, 9});
				break;
			}
			case 13: {
				if (data.length < 4) {
					break;
				}
				targetItemA = data[1];
				targetItemB = data[2];
				targetItemC = data[3];
				sendPacket(new byte[]{11, 13});
				break;
			}
			case 14: {
				sendPacket(new byte[]{11, 14});
				break;
			}
			case 19:
				setLinkState((byte) 12);
				break;
			case 17:
				setLinkState((byte) 10);
				break;
			case 21: {
				// Type 21: the result, five bytes per actor and ticks at bytes 12..15. Actors are
				// filled in reverse, so the host's actor 1 becomes local actor 0.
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
				if (data.length < 3 + 14 * actorCount || actorCount > actors.length || actorCount > standingOn.length) {
					break;
				}
				// Type 12: scrollY, then 14 bytes per actor from byte 3, then obstacle states from
				// byte 31, which is 3 + 2 * 14.
				scrollY = bytesToShort(data[1], data[2]);
				int j = actorCount - 1;
				for (int i = 0; i < actorCount; i++) {
					actors[j].x = bytesToShort(data[3 + 14 * i], data[4 + 14 * i]);
					actors[j].y = bytesToShort(data[5 + 14 * i], data[6 + 14 * i]);
					actors[j].action = data[7 + 14 * i];
					actors[j].groundTime = data[8 + 14 * i];
					actors[j].groundType = data[9 + 14 * i];
					standingOn[j] = data[10 + 14 * i];
					actors[j].items = data[11 + 14 * i];
					actors[j].energy = data[12 + 14 * i];
					actors[j].score = Utils.toInt(data[13 + 14 * i], data[14 + 14 * i], data[15 + 14 * i], data[16 + 14 * i]);
					j--;
				}
				int offset = 31;
				int slot = 0;
				while (offset < data.length && slot < obstacles.length) {
					obstacles[slot].state = data[offset];
					offset++;
					slot++;
				}
				sendPacket(new byte[]{11, 12});
				break;
			}
		}
	}

	/**
	 * Host side: acknowledgements set peerAcked, type 11 also records lastAck for the handshake,
	 * and types 15 and 16 drive actor 1's movement.
	 */
	private void handleClientPacket(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		switch (data[0]) {
			case 2:
				if (data.length < 2) {
					break;
				}
				// {2, phase} echoes from the client for phases 4, 13 and 3 count as acks.
				switch (data[1]) {
					case 4:
						peerAcked = true;
						break;
					case 13:
						peerAcked = true;
						break;
					case 3:
						peerAcked = true;
						break;
				}
				break;
			// Type 5 (task chosen) and type 8 (character chosen) are acks too.
			case 5:
				peerAcked = true;
				break;
			case 8:
				peerAcked = true;
				break;
			case 11:
				if (data.length < 2) {
					break;
				}
				switch (data[1]) {
					case 3:
						// Acks of the cursor packets (3 and 6) are ignored.
						break;
					case 9:
						lastAck = data[1];
						peerAcked = true;
						break;
					case 10:
						lastAck = data[1];
						peerAcked = true;
						break;
					case 12:
						lastAck = data[1];
						peerAcked = true;
						break;
					case 14:
						lastAck = data[1];
						peerAcked = true;
						break;
					case 13:
						lastAck = data[1];
						peerAcked = true;
						break;
					case 6:
						break;
				}
				break;
			case 15:
				if (data.length < 2) {
					break;
				}
				// Remote key presses count only during play.
				switch (phase) {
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
				switch (phase) {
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
				// Type 18: the client left, and the host shows WAITING CLIENT.
				setLinkState((byte) 11);
				break;
			case 20:
				// Type 20: the client is back, and the host returns to READY.
				setLinkState((byte) 13);
				break;
		}
	}

	// =====================================================================
	// Network helpers
	// =====================================================================

	// Busy-waits until at least 25 ms have passed since the previous send.
	private void throttleSend() {
		// The first call stamps the time just before the wait, so it also waits 25 ms.
		if (lastSendTime == 0L) {
			lastSendTime = System.currentTimeMillis();
		}
		while (System.currentTimeMillis() - lastSendTime < 25L) {
		}
		lastSendTime = System.currentTimeMillis();
	}

	/**
	 * Every packet is throttled, so each send can hold the frame for up to 25 ms.
	 */
	private void sendPacket(byte[] payload) {
		throttleSend();
		BtManager.getInstance().broadcast((byte) 4, payload);
	}

	/**
	 * Big-endian: 300 gives 0x01, 0x2C.
	 */
	private static byte[] shortToBytes(short value) {
		byte[] buf = new byte[2];
		buf[0] = (byte) (value >> 8 & 255);
		buf[1] = (byte) (value & 255);
		return buf;
	}

	/**
	 * Inverse of shortToBytes; masking with 255 keeps the low byte from sign-extending, so 0x01,
	 * 0x2C gives 300.
	 */
	private static short bytesToShort(byte hi, byte lo) {
		return (short) ((hi & 255) << 8 | lo & 255);
	}


    /** Send the packet that belongs to the current phase. */
    private void sendStateUpdate() {
        switch (phase) {
            case 3:
            case 14: {
                // Host: build 41-byte state packet with actor and obstacle data
                final byte[] packet = new byte[41];
                // 41 bytes are 3 header bytes, 14 per actor for two actors, and 10 obstacle
                // states.
                packet[0] = 12;
                final byte[] scrollBytes = shortToBytes((short) scrollY);
                packet[1] = scrollBytes[0];
                packet[2] = scrollBytes[1];

                for (int i = 0; i < actorCount; ++i) {
                    final byte[] xBytes = shortToBytes(actors[i].x);
                    packet[3 + i * 14] = xBytes[0];
                    packet[3 + i * 14 + 1] = xBytes[1];

                    final byte[] yBytes = shortToBytes(actors[i].y);
                    packet[5 + i * 14] = yBytes[0];
                    packet[5 + i * 14 + 1] = yBytes[1];

                    packet[7 + i * 14] = actors[i].action;
                    packet[8 + i * 14] = actors[i].groundTime;

                    packet[9 + i * 14] = actors[i].groundType;
                    packet[10 + i * 14] = standingOn[i];
                    packet[11 + i * 14] = actors[i].items;
                    packet[12 + i * 14] = actors[i].energy;

                    final byte[] scoreBytes = intToBytes(actors[i].score);
                    packet[13 + i * 14] = scoreBytes[0];
                    packet[14 + i * 14] = scoreBytes[1];
                    packet[15 + i * 14] = scoreBytes[2];
                    packet[16 + i * 14] = scoreBytes[3];
                }
                // Obstacle states start at byte 31, after the two 14-byte actor blocks.
                byte offset = 31;
                for (byte slot = 0; slot < obstacles.length; ++slot) {
                    packet[offset++] = obstacles[slot].state;
                }
                sendPacket(packet);
                return;
            }

            case 13: {
                // Phase 13 sends nothing until peerAcked is set. lastAck then picks the reply,
                // and any other value sends nothing.
                if (!peerAcked) {
                    break;
                }
                // Handshake order: 9 (patterns); ack 9 brings 13 (targets, stage type 3 only) or
                // 14; ack 13 brings 14; ack 14 starts the intro. peerAcked is not cleared here, so
                // the current packet repeats each frame until the next ack changes lastAck.
                switch (lastAck) {
                    case 0: {
                        // Type 9 carries every rowPatterns byte after the type byte.
                        final byte[] packet = new byte[rowPatterns.length + 1];
                        packet[0] = 9;
                        System.arraycopy(rowPatterns, 0, packet, 1, rowPatterns.length);
                        sendPacket(packet);
                        return;
                    }
                    case 9: {
                        // Stage type 3 also reports the three target items. Other stages
                        // send a bare 14.
                        if (GameScreen.game_stageType == 3) {
                            sendPacket(new byte[]{13, targetItemA, targetItemB, targetItemC});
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
                // Result screens: NEXT moves both sides to task selection.
                if (actionPending) {
                    setPhase((byte) 11);
                    sendPacket(new byte[]{1, 11});
                    return;
                }
                break;
            }

            // Intro: once the client has acked entering play, the host starts play too and tells
            // the client.
            case 2: {
                if (peerAcked) {
                    setPhase((byte) 3);
                    sendPacket(new byte[]{1, 3});
                    return;
                }
                break;
            }

            // Task selection: cursor and confirm packets go out, and the client's packet 5 acks
            // the choice, after which both sides go to player selection.
            case 11: {
                if (cursorMoved) {
                    sendPacket(new byte[]{3, taskIds[cursor]});
                }
                if (actionPending) {
                    sendPacket(new byte[]{4, GameScreen.game_stageType});
                }
                if (peerAcked) {
                    setPhase((byte) 0);
                    sendPacket(new byte[]{1, 0});
                    return;
                }
                break;
            }

            // Result: {1, 4} goes out once per entry, then packet 21 once the client has echoed
            // phase 4 and result is decided.
            case 4: {
                if (!actionPending) {
                    sendPacket(new byte[]{1, 4});
                    actionPending = true;
                }
                if (peerAcked && result != 0) {
                    // Byte 0 is the type and byte 1 the result. Each actor takes five bytes from
                    // byte 2 (score, then energy), and ticks fills bytes 12–15. Two actors
                    // fill bytes 2–11, so a third would overwrite ticks.
                    final byte[] packet = new byte[16];
                    packet[0] = 21;
                    packet[1] = result;

                    for (int i = 0; i < actorCount; ++i) {
                        final byte[] scoreBytes = intToBytes(actors[i].score);
                        packet[2 + i * 5] = scoreBytes[0];
                        packet[2 + i * 5 + 1] = scoreBytes[1];
                        packet[2 + i * 5 + 2] = scoreBytes[2];
                        packet[2 + i * 5 + 3] = scoreBytes[3];
                        packet[2 + i * 5 + 4] = actors[i].energy;
                    }
                    final byte[] ticksBytes = intToBytes(ticks);
                    packet[12] = ticksBytes[0];
                    packet[13] = ticksBytes[1];
                    packet[14] = ticksBytes[2];
                    packet[15] = ticksBytes[3];
                    sendPacket(packet);
                    // peerAcked is cleared only after the result goes out, so the result packet is
                    // sent once each time peerAcked is set.
                    peerAcked = false;
                    return;
                }
                break;
            }

            // Player selection: cursor (6) and confirm (7) packets; the client's 8 acks, and both
            // sides go to phase 13.
            case 0: {
                if (cursorMoved) {
                    sendPacket(new byte[]{6, cursor});
                }
                if (actionPending) {
                    sendPacket(new byte[]{7, cursor});
                }
                if (peerAcked) {
                    setPhase((byte) 13);
                    sendPacket(new byte[]{1, 13});
                    return;
                }
                break;
            }

            case 12: {
                if (linkState == 1 && linkRole == 1) {
                    // Phase 12 only repeats its own phase number, and only when linkState is
                    // 1 and the role is server.
                    sendPacket(new byte[]{1, phase});
                    return;
                }
                break;
            }

            // HOST/JOIN: once the link is ready, the host opens task selection on both sides.
            case 10: {
                if (linkState == 1 && linkRole == 1) {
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
    private static byte[] intToBytes(int value) {
        // Same byte order as shortToBytes; received packets rebuild the value with Utils.toInt.
        final byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >> 24 & 0xff);
        bytes[1] = (byte) (value >> 16 & 0xff);
        bytes[2] = (byte) (value >> 8 & 0xff);
        bytes[3] = (byte) (value & 0xff);
        return bytes;
    }

    // ── Bluetooth management ────────────────────────────────────────

    /** Start the Bluetooth connection as server (1) or client (2). */
    private boolean startConnection(byte role) {
        // Returns whether the role could be started; linkRole is set to the role only on success.
        if (!BtConnection.isSupported()) {
            setLinkState((byte) 5);
            // When Bluetooth is unsupported no role is kept, so the checks elsewhere for
            // linkRole 1 or 2 both fail.
            linkRole = 0;
            return false;
        } else {
            switch (role) {
                case 1:
                    // Server and client use the same service string. A failed start shows the
                    // Bluetooth prompt (state 3).
                    boolean serverStarted = BtManager.getInstance().startServer(1, "60606060606012345678901234567890", this);
                    if (!serverStarted) {
                        setLinkState((byte) 3);
                        return false;
                    }
                    setLinkState((byte) 7);
                    break;
                case 2:
                    boolean clientStarted = BtManager.getInstance().startClient("60606060606012345678901234567890", this);
                    if (!clientStarted) {
                        setLinkState((byte) 3);
                        return false;
                    }
                    setLinkState((byte) 8);
            }

            linkRole = role;
            return true;
        }
    }

    /** Set the local connection state and show the corresponding status message. */
    private void setLinkState(byte newState) {
        // Stores the state and shows its message; states 2, 3 and 6 also abort the link.
        linkState = newState;
        switch (newState) {
            case 1:
                messageLines = GameScreen.mediumFont.wrapText("READY".toCharArray(), 200);
                messageBlinks = false;
                break;
            case 2:
                messageLines = GameScreen.mediumFont.wrapText("DISCONNECTED".toCharArray(), 200);
                messageBlinks = false;
                BtManager.getInstance().abort();
                break;
            case 3:
                messageLines = GameScreen.mediumFont.wrapText("PLEASE TURN ON THE BLUETOOTH".toCharArray(), 200);
                messageBlinks = false;
                if (BtManager.getInstance() != null) {
                    BtManager.getInstance().abort();
                }
                break;
            case 4:
                messageLines = GameScreen.mediumFont.wrapText("ACCEPTED".toCharArray(), 200);
                messageBlinks = false;
                break;
            case 5:
                messageLines = GameScreen.mediumFont.wrapText("BLUETOOTH DISABLED".toCharArray(), 200);
                messageBlinks = false;
                break;
            case 6:
                messageLines = GameScreen.mediumFont.wrapText("REJECTED".toCharArray(), 200);
                messageBlinks = false;
                BtManager.getInstance().abort();
                break;
            case 7:
                messageLines = GameScreen.mediumFont.wrapText("WAITING".toCharArray(), 200);
                // messageBlinks is true only in the waiting and connecting states.
                messageBlinks = true;
                break;
            case 8:
                messageLines = GameScreen.mediumFont.wrapText("CONNECTING".toCharArray(), 200);
                messageBlinks = true;
                break;
            case 10:
                // States 10 and 11 change the message only for the matching role, but
                // linkState is stored either way.
                if (linkRole == 2) {
                    messageLines = GameScreen.mediumFont.wrapText("WAITING SERVER".toCharArray(), 200);
                    messageBlinks = true;
                }
                break;
            case 11:
                if (linkRole == 1) {
                    messageLines = GameScreen.mediumFont.wrapText("WAITING CLIENT".toCharArray(), 200);
                    messageBlinks = true;
                }
                break;
            case 12:
                if (linkRole == 2) {
                    messageLines = GameScreen.mediumFont.wrapText("READY".toCharArray(), 200);
                    messageBlinks = false;
                    // The nested call ends in state 1, so linkState reads 1, not 12 or 13.
                    setLinkState((byte) 1);
                }
                break;
            case 13:
                if (linkRole == 1) {
                    messageLines = GameScreen.mediumFont.wrapText("READY".toCharArray(), 200);
                    messageBlinks = false;
                    setLinkState((byte) 1);
                }
        }

    }

    // ── Drawing ─────────────────────────────────────────────────────

    /** Step the two arrow images and move them toward their target position. */
    private void animateArrows() {
        // Units 42 and 59 are the arrow frames at rest.
        Keypad.advanceUnit(42, false);
        Keypad.advanceUnit(59, false);
        // leftArrowAnim steps 42 → 47 → 53 while arrowY differs from arrowTargetY. Once they match it
        // steps back 53 → 47 → 42, and rightArrowAnim follows with 59, 63 and 69. drawArrows draws
        // these two values as its images.
        switch (leftArrowAnim) {
            case 42:
                if (arrowY != arrowTargetY) {
                    leftArrowAnim = 47;
                    rightArrowAnim = 63;
                } else {
                    arrowTargetY = 115 + (cursor - 1) * 64 + 5;
                }
                break;
            case 47:
                if (arrowY != arrowTargetY) {
                    leftArrowAnim = 53;
                    rightArrowAnim = 69;
                } else {
                    leftArrowAnim = 42;
                    rightArrowAnim = 59;
                }
                break;
            case 53:
                if (arrowY != arrowTargetY) {
                    boolean below = arrowY < arrowTargetY;
                    arrowY += below ? 15 : -15;
                    // The arrows snap to the target when the gap is under one step. From 100
                    // toward 120, the step reaches 115, within 15 of it, so arrowY becomes 120 at once.
                    if (GameScreen.abs(arrowTargetY - arrowY) < 15) {
                        arrowY = arrowTargetY;
                    }
                } else {
                    leftArrowAnim = 47;
                    rightArrowAnim = 63;
                }
        }

    }

    /** Draw the two arrow images on both sides of the screen centre. */
    private void drawArrows(Graphics2 g) {
        // Both images share y = arrowY and sit 20 pixels to either side of the centre.
        Keypad.drawUnit(g, leftArrowAnim, (GameScreen.SCREEN_WIDTH >> 1) - 20, arrowY, 0);
        Keypad.drawUnit(g, rightArrowAnim, (GameScreen.SCREEN_WIDTH >> 1) + 20, arrowY, 0);
    }

    /** Set a status message — wraps the text at screen width. */
    private void setMessage(String text) {
        statusText = text;
        // Null or empty text clears the wrapped lines. statusLines is static, so every instance
        // shares it.
        if (statusText == null || statusText.length() == 0) {
            statusLines = null;
        } else {
            statusLines = GameScreen.largeFont.wrapText(text.toCharArray(), GameScreen.SCREEN_WIDTH - 40);
        }
    }

    // ── Input ───────────────────────────────────────────────────────

    /** Handle a key press on the cheat menu (phase 8). */
    private void handleCheatKey(int key) {
        // -7 starts play with random patterns and autoPlay off, and -6 with autoPlay on. Left and
        // right pick the type or pattern, up and down switch the page, and keys 1, 3, 7 and 9 jump
        // to results or skip mode.
        switch (key) {
            case -7: {
                // Both soft-key cases reset obstacles[9].type to -1 and go to phase 3. This one fills
                // rowPatterns with GameScreen.randomInt(21).
                autoPlay = false;
                for (int i = 0; i < rowPatterns.length; ++i) {
                    rowPatterns[i] = (byte) GameScreen.randomInt(21);
                }

                obstacles[9].type = -1;
                setPhase((byte) 3);
                break;
            }
            case -6: {
                autoPlay = true;

                // Only on the pattern page (cheatPage 1) is every row pattern set to the current cursor.
                if (cheatPage == 1) {
                    for (int i = 0; i < rowPatterns.length; ++i) {
                        rowPatterns[i] = cursor;
                    }
                }

                obstacles[9].type = -1;
                setPhase((byte) 3);
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                if (cheatPage == 0) {
                    // Types cycle through 0..14, and 14 wraps to 0.
                    obstacles[9].type = (byte) ((1 + obstacles[9].type) % 15);
                    cursor = obstacles[9].type;
                } else if (cursor < ROW_COUNT - 1) {
                    ++cursor;
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                if (cheatPage == 0) {
                    // Adding 15 keeps the value non-negative, so 0 steps back to 14.
                    obstacles[9].type = (byte) ((-1 + obstacles[9].type + 15) % 15);
                    cursor = obstacles[9].type;
                } else if (cursor > 0) {
                    --cursor;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                if (cheatPage != 1) {
                    // Switching page resets cursor to 0, because the pages give it different
                    // ranges.
                    cheatPage = 1;
                    cursor = 0;
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                if (cheatPage != 0) {
                    cheatPage = 0;
                    cursor = 0;
                }
                break;
            }
            case Canvas.KEY_NUM1: {
                // Key 1: all items, then the stage-clear phase.
                actors[0].items = 31;
                setPhase((byte) 5);
                break;
            }
            case Canvas.KEY_NUM3: {
                // Key 3: all items and an immediate end, which in story unlocks every task.
                actors[0].items = 31;
                finishRun(actors[0].score);
                break;
            }
            case Canvas.KEY_NUM7: {
                // Key 7: skip mode.
                setPhase((byte) 15);
                break;
            }
            case Canvas.KEY_NUM9: {
                // Key 9: items 13 (bits 8, 4 and 1), then a loss.
                actors[0].items = 13;
                setPhase((byte) 7);
                break;
            }
        }

        // Give the preview tile the state and dx that buildCell gives its type
        switch (obstacles[9].type) {
            case 1:
                obstacles[9].state = 10;
                break;
            case 3:
                obstacles[9].dx = -4;
                break;
            case 4:
                obstacles[9].dx = 4;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                obstacles[9].state = 8;
                // fall through
            default:
                obstacles[9].dx = 0;
        }
    }

    // ── Frame update ────────────────────────────────────────────────

    /** Slide the intro images into place and react to animation unit 3 finishing. */
    private void updateIntro() {
        // Units for both intro images and the arrow frames they switch to on arrival.
        Keypad.advanceUnit(65, false);
        Keypad.advanceUnit(49, false);
        Keypad.advanceUnit(66, false);
        Keypad.advanceUnit(48, false);
        Keypad.advanceUnit(59, false);
        Keypad.advanceUnit(42, false);
        // Unit 3 is advanced only once both images have settled and frame exceeds 20.
        if (introDone && frame > 20) {
            Keypad.advanceUnit(3, false);
        }

        // Move the first image toward its target
        if (introX1 < introTarget1) {
            // introX1 rises by introSpeed1 per call and is clamped at introTarget1, so an
            // overshoot is never kept. introAnim1 switches to 42 on arrival.
            introX1 += introSpeed1;
            if (introX1 >= introTarget1) {
                introX1 = introTarget1;
                introAnim1 = 42;
            }
        }

        // Move the second image toward its target
        if (introX2 > introTarget2) {
            // introX2 falls by introSpeed2 to introTarget2 in the same way, and introAnim2 switches to 59
            // on arrival.
            introX2 -= introSpeed2;
            if (introX2 <= introTarget2) {
                introX2 = introTarget2;
                introAnim2 = 59;
            }
        }

        if (introX1 == introTarget1 && introX2 == introTarget2) {
            introDone = true;
        }

        if (Keypad.unitFinished[3]) {
            // Outside task mode, or when playMode is 0, the finished unit only changes phase. In task mode the
            // host sends the packet for its current phase, while the client moves to phase 3 and
            // sends {2, 3}.
            if (GameScreen.gameState != 2 || GameScreen.playMode == 0) {
                setPhase((byte) 3);
            } else if (linkRole == 1) {
                sendStateUpdate();
            } else {
                setPhase((byte) 3);
                sendPacket(new byte[]{2, 3});
            }
        }
    }

    // ── Scene update ────────────────────────────────────────────────

    /** Move the obstacles and actors in a 70-frame cycle and advance the credits text. */
    private void updateCredits() {
        // Advances the end-background units.
        Keypad.advanceUnit(5, false);
        Keypad.advanceUnit(15, false);
        // Each 70-frame cycle starts at frame % 70 == 1: platforms and actors reset to one side at
        // a random height from 60 up.
        if (frame % 70 == 1) {
            int waypoint = 60 + GameScreen.randomInt(90);
            // obstacles[4].x serves as a direction flag, toggled between 0 and 1 on each pass.
            obstacles[4].x = (short) ((1 + obstacles[4].x) % 2);
            // With flag 1 the obstacles start at 268 and the actors at SCREEN_WIDTH + 16. With flag
            // 0 they start at -32 and -61.
            int obstacleStartX = obstacles[4].x > 0 ? 328 : 28;
            int actorStartX = obstacles[4].x > 0 ? GameScreen.SCREEN_WIDTH + 16 : -61;
            int action = obstacles[4].x > 0 ? 1 : 2;
            // All four platforms start together, 60 px before obstacleStartX, and spread out to
            // their slots later in the cycle.
            for (int k = 0; k < 4; ++k) {
                obstacles[k].type = 0;
                obstacles[k].y = (short) waypoint;
                obstacles[k].x = (short) (obstacleStartX - 60);
            }
            for (int k = 0; k < 2; ++k) {
                // The actors start 45 px apart.
                actors[k].x = (short) (actorStartX + 45 * k);
                actors[k].y = (short) waypoint;
                actors[k].setAction((byte) action);
            }
        } else {
            int cycleFrame = frame % 70;
            // rightward is true when the flag is 0, that is, when the obstacles start at -32 and move
            // right.
            boolean rightward = obstacles[4].x == 0;
            // Frames 10..49: the platforms move into slots 60 px apart, and the actors walk once
            // all of them are in place.
            if (cycleFrame >= 10 && cycleFrame < 50) {
                if (rightward) {
                    for (int k = 0; k < 4; ++k) {
                        // Each obstacle moves 21 per frame until it reaches its slot at 28 +
                        // 60·k, and it may pass the slot. Starting from -32, obstacle 0 is at 31
                        // after three steps.
                        if (obstacles[k].x < 28 + k * 60) {
                            obstacles[k].x += 21;
                        }
                    }
                    if (obstacles[0].x >= 28 && obstacles[1].x >= 88 && obstacles[2].x >= 148) {
                        for (int k = 0; k < 2; ++k) {
                            actors[k].x += 10;
                            actors[k].act((byte) -1);
                        }
                    }
                } else {
                    for (int k = 0; k < 4; ++k) {
                        if (obstacles[k].x > 208 - k * 60) {
                            obstacles[k].x -= 20;
                        }
                    }
                    if (obstacles[3].x <= 28 && obstacles[2].x <= 88 && obstacles[1].x <= 148 && obstacles[0].x <= 208) {
                        for (int k = 0; k < 2; ++k) {
                            actors[k].x -= 12;
                            actors[k].act((byte) -1);
                        }
                    }
                }
            } else if (cycleFrame >= 50 && cycleFrame < 70) {
                if (rightward) {
                    for (int k = 0; k < 4; ++k) {
                        if (obstacles[k].x < 268) {
                            if (k > 0 && obstacles[k - 1].x < obstacles[k].x) {
                                break;
                            }

                            obstacles[k].x += 20;
                        }
                    }
                } else {
                    for (int k = 0; k < 4; ++k) {
                        if (obstacles[k].x > -32) {
                            if (k > 0 && obstacles[k - 1].x > obstacles[k].x) {
                                break;
                            }

                            obstacles[k].x -= 20;
                        }
                    }
                }
            }
        }

        // Advance charIndex toward its target
        if (charIndex < 0) {
            // Negative charIndex counts up toward 0 (delay after the last line)
            charIndex++;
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
            // One character per frame.
            charIndex++;
        } else if (cursor < lines.length - 1) {
            cursor++;
            charIndex = 0;
        } else {
            // After the last line, cursor moves past the end, so renderCredits draws only the
            // earlier lines; the -50 then counts 50 frames before the scene is left.
            cursor++;
            charIndex = -50;
        }

        // Leave the scene on a soft key or the fire key
        if (lastKey == -6 || lastKey == -7 || lastKey == -5) {
            // Soft keys and fire end the credits at once.
            GameScreen.game_sceneState = 0;
            if (GameScreen.isRecordQualified()) {
                GameScreen.storyFinished = true;
                game.setScene((byte) 10);
            } else {
                game.setScene((byte) 3);
            }
        }
    }

    /**
     * Absolute value, used by updateResult.
     */
    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }


	/**
	 * Applies the effect of the obstacle that actor player touches and returns the action it calls
	 * for, or -1. It may change nextX, nextY, speedX, energy, items and the obstacle's state.
	 */
	private byte collideObstacle(int player, int obstacle) {
		int action = -1;
		int left = actors[player].nextX - 2;
		int top = actors[player].nextY - 25;
		int obstacleLeft = obstacles[obstacle].x - 29;
		short obstacleY = obstacles[obstacle].y;
		switch (obstacles[obstacle].type) {
		// Platforms (0), conveyors (3 and 4) and breaking type 7: standing still gives action 0.
		case 0:
		case 3:
		case 4:
		case 7:
			if (!movingLeft[player] && !movingRight[player])
				action = 0;
			if (obstacles[obstacle].type == 7) {
				// Above state 10 a type 7 obstacle no longer reacts and only returns action 14.
				if (obstacles[obstacle].state > 10) {
					action = 14;
					if (player == 0)
						playSound((byte)7);
					break;
				}
				// Standing on type 7 passes trigger 1 to the obstacle along with the actor's
				// animLength.
				obstacles[obstacle].trigger((byte)1, actors[player].animLength);
				break;
			}
			// Conveyors Push the Actor
			if (obstacles[obstacle].type == 3) {
				if (movingRight[player])
					actors[player].nextX++;
				break;
			}
			if (obstacles[obstacle].type == 4 && movingLeft[player])
				actors[player].nextX--;
			break;
		case 1:
			{
				// Seesaw: the part the feet touch picks the trigger (5 left, 7 right, 10 for the
				// middle or elsewhere) and, when standing still, the teetering actions.
				boolean onLeft = Keypad.intersects(actors[player].nextX, actors[player].nextY - 25, 10, 25, obstacleLeft, obstacleY, 25, 12);
				boolean onRight = Keypad.intersects(actors[player].nextX, actors[player].nextY - 25, 10, 25, obstacleLeft + 58 - 23, obstacleY, 25, 12);
				boolean onMiddle = Keypad.intersects(actors[player].nextX, actors[player].nextY - 25, 1, 25, obstacleLeft + 25, obstacleY, 8, 12);
				if (onLeft) {
					if (!movingLeft[player] && !movingRight[player])
						action = 5;
					obstacles[obstacle].trigger((byte)5, (byte)0);
				} else if (onRight) {
					if (!movingLeft[player] && !movingRight[player])
						action = 6;
					obstacles[obstacle].trigger((byte)7, (byte)0);
				} else if (onMiddle) {
					obstacles[obstacle].trigger((byte)10, (byte)0);
					if (!movingLeft[player] && !movingRight[player])
						action = 0;
				} else {
					obstacles[obstacle].trigger((byte)10, (byte)0);
					if (!movingLeft[player] && !movingRight[player])
						action = 0;
				}
				// Seesaw Tilt: Raise the Actor by the Tilt of its Side
				int risingSide = 0;
				int sinkingSide = 0;
				// Fall-through tally. States 2..8 lower the left end and 11..18 the right end,
				// more the further they are from 9 and 10. State 5 ends with rising 3 and sinking
				// 5, so the feet sit 6 px below the top on the left end and 4 px elsewhere.
				switch (obstacles[obstacle].state) {
				case 2:
					sinkingSide++;
				case 3:
					risingSide++;
					sinkingSide++;
				case 4:
					sinkingSide++;
				case 5:
					risingSide++;
					sinkingSide++;
				case 6:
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
				case 10:
					actors[player].nextY = obstacles[obstacle].y + 1;
					return (byte)action;
				case 18:
					sinkingSide++;
				case 17:
					risingSide++;
					sinkingSide++;
				case 16:
					sinkingSide++;
				case 15:
					risingSide++;
					sinkingSide++;
				case 14:
					sinkingSide++;
				case 13:
					risingSide++;
					sinkingSide++;
				case 12:
					risingSide++;
					sinkingSide++;
				case 11:
					sinkingSide++;
					// Right-hand tilt: the last 11 px of the board are the low end.
					if (actors[player].nextX > obstacleLeft + 58 - 11) {
						actors[player].nextY = obstacles[obstacle].y + 1 + sinkingSide;
						return (byte)action;
					}
					actors[player].nextY = obstacles[obstacle].y + 1 + risingSide;
					return (byte)action;
				// Any other state leaves nextY untouched.
				default:
					return (byte)action;
				}
				sinkingSide++;
				if (actors[player].nextX < obstacleLeft + 11) {
					actors[player].nextY = obstacles[obstacle].y + 1 + sinkingSide;
					break;
				}
				actors[player].nextY = obstacles[obstacle].y + 1 + risingSide;
				break;
			}
		case 2:
		case 8:
		case 9:
			// Ice (2), damage (8) and type 9: walking there gives action 7, or action 8 with a
			// sound on type 9.
			if (!movingLeft[player] && !movingRight[player])
				action = 0;
			if (movingLeft[player] || movingRight[player]) {
				action = 7;
				if (obstacles[obstacle].type == 9) {
					action = 8;
					if (player == 0)
						playSound((byte)7);
				}
			}
			// Type 9 triggers by direction and passes the actor's speed along.
			if (obstacles[obstacle].type == 9) {
				if (movingLeft[player])
					obstacles[obstacle].trigger((byte)2, actors[player].speedX);
				if (movingRight[player])
					obstacles[obstacle].trigger((byte)4, actors[player].speedX);
				if (!movingLeft[player] && !movingRight[player])
					obstacles[obstacle].trigger((byte)1, actors[player].speedX);
				break;
			}
			// Ice: Accelerate and Slide
			if (obstacles[obstacle].type == 2) {
				// Speed starts at walkSpeed in the pressed direction and grows by one per call up
				// to twice walkSpeed. The cap is tested before the step, so with walkSpeed 3 the
				// speeds run 4, 5, 6 and stop. With no input the speed decays by one per call
				// towards zero.
				if (movingLeft[player]) {
					if (actors[player].speedX == 0)
						actors[player].speedX = (byte)-actors[player].walkSpeed;
					action = 1;
					if (actors[player].speedX > -actors[player].walkSpeed * 2)
						actors[player].speedX--;
					break;
				}
				if (movingRight[player]) {
					if (actors[player].speedX == 0)
						actors[player].speedX = actors[player].walkSpeed;
					action = 2;
					if (actors[player].speedX < actors[player].walkSpeed * 2)
						actors[player].speedX++;
					break;
				}
				if (actors[player].speedX > 0) {
					actors[player].speedX--;
					action = 15;
					break;
				}
				if (actors[player].speedX < 0) {
					actors[player].speedX++;
					action = 16;
				}
				break;
			}
			// Energy Loss
			if (GameScreen.gameState != 2 || GameScreen.game_stageType != 0)
				actors[player].energy += (byte)(-5 + actors[player].strength);
			if (player == 0)
				playSound((byte)7);
			if (actors[player].energy < 0)
				actors[player].energy = 0;
			// Action 17 marks damage. Each contact frame changes energy by strength - 5, for
			// example -3 at strength 2, clamped at 0.
			action = 17;
			break;
		case 5:
		case 6:
			// Refill (6) and score (5) pads.
			if (!movingLeft[player] && !movingRight[player])
				action = 0;
			// Energy Refill
			if (obstacles[obstacle].type == 6) {
				// The actor must be at least 7 pixels inside both ends of the pad. Leaving that
				// zone resets groundTime to -1, so the refill count starts again.
				if (left > obstacleLeft + 7 && left + 5 < obstacleLeft + 58 - 7) {
					if (!movingLeft[player] && !movingRight[player])
						action = 13;
					// The refill runs on every third tick of groundTime. Below 95 it adds 5, or
					// 3 in task mode, so energy never passes 100 here: 94 goes to 99, then to 100.
					if (actors[player].groundTime % 3 == 2) {
						if (actors[player].energy < 95) {
							if (GameScreen.gameState != 2)
								actors[player].energy += 5;
							else
								actors[player].energy += 3;
						} else
							actors[player].energy = 100;
						if (player == 0)
							playSound((byte)5);
					}
				} else {
					actors[player].groundTime = -1;
					if (!movingLeft[player] && !movingRight[player])
						action = 0;
				}
			}
			// Score Pad
			if (obstacles[obstacle].type == 5) {
				// Points come at groundTime 2 and at each multiple of 5, with the multiplier
				// rising every 5 frames, so groundTime 10 pays 200 * 3 = 600.
				int multiplier = actors[player].groundTime / 5 + 1;
				if (actors[player].groundTime % 5 == 0 && (actors[player].action <= 2 || actors[player].action == 13))
					addScore(player, 200 * multiplier);
				else if (actors[player].groundTime == 2 && (actors[player].action <= 2 || actors[player].action == 13))
					addScore(player, 200 * multiplier);
				if (!movingLeft[player] && !movingRight[player])
					action = 13;
				// With the feet fully on the pad the pad sound goes on; stepping past an end
				// resets groundTime to -1.
				if (left >= obstacleLeft && left + 5 <= obstacleLeft + 58) {
					if (player == 0 && phase != 4 && actors[player].action != 5 && actors[player].action != 6)
						playSound((byte)6);
					break;
				}
				actors[player].groundTime = -1;
			}
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			// Item obstacles, types 10..14.
			if (!movingLeft[player] && !movingRight[player] && !pickingUp[player])
				action = 0;
			// Pick Up an Item
			if ((obstacles[obstacle].state & 8) == 8 && obstacles[obstacle].state > 0) {
				short width = Keypad.unitWidth[Obstacle.spriteIndex[obstacles[obstacle].type]];
				short height = Keypad.unitHeight[Obstacle.spriteIndex[obstacles[obstacle].type]];
				short itemLeft = (short)(obstacles[obstacle].x - Keypad.unitAnchorX[Obstacle.spriteIndex[obstacles[obstacle].type]]);
				short itemTop = (short)(obstacles[obstacle].y - Keypad.unitAnchorY[Obstacle.spriteIndex[obstacles[obstacle].type]]);
				if (Keypad.intersects(actors[player].nextX, top, 1, 25, itemLeft, itemTop, width, height)) {
					// Item bit by type: 10 gives 16, 11 gives 8, 12 gives 4, 13 gives 2 and 14
					// gives 1.
					int itemBit = 16;
					if (obstacles[obstacle].type == 11)
						itemBit = 8;
					else if (obstacles[obstacle].type == 12)
						itemBit = 4;
					else if (obstacles[obstacle].type == 13)
						itemBit = 2;
					else if (obstacles[obstacle].type == 14)
						itemBit = 1;
					actors[player].items |= itemBit;
					// State bit 8 (item available) is replaced by bit 4 (pick-up in progress).
					obstacles[obstacle].state &= ~8;
					obstacles[obstacle].state |= 4;
					pickingUp[player] = true;
					if (player == 0)
						playSound((byte)6);
					if (GameScreen.gameState == 0 || GameScreen.gameState == 1) {
						// Count Collected Items of the First Player
						itemCount = 0;
						int mask = actors[0].items;
						for (int k = 0; k < 5; k++) {
							if (mask % 2 == 1)
								itemCount++;
							mask >>= 1;
						}
						// Sparkles: x, y, size for Each of 15
						bonusActive = true;
						for (int k = 0; k < 15; k++) {
							sparkles[k * 3 + 0] = (short)(5 + GameScreen.SCREEN_WIDTH / 15 * k);
							sparkles[k * 3 + 1] = (short)(GameScreen.randomInt(GameScreen.SCREEN_HEIGHT - 40) + GameScreen.SCREEN_HEIGHT);
							sparkles[k * 3 + 2] = (short)(GameScreen.randomInt(5) * 5 + 15);
						}
						Keypad.resetUnit(13);
						bonusFrames = 0;
					}
					// Restarts the actor's pick-up animation tile, action 13 in its kind's block
					// of 20.
					Keypad.resetUnit(actors[player].actionTiles[13 + actors[player].kind * 20]);
					action = 13;
					actors[player].groundTime = 0;
				}
			}
			// Finish the Pick Up
			if ((obstacles[obstacle].state & 4) == 4 && actors[player].groundTime >= 4) {
				// At groundTime 5 the pick-up pays 20000 if the bit is held.
				if (actors[player].groundTime == 5) {
					int itemBit = 16;
					if (obstacles[obstacle].type == 11)
						itemBit = 8;
					else if (obstacles[obstacle].type == 12)
						itemBit = 4;
					else if (obstacles[obstacle].type == 13)
						itemBit = 2;
					else if (obstacles[obstacle].type == 14)
						itemBit = 1;
					if ((actors[player].items & itemBit) == itemBit)
						addScore(player, 20000);
				}
				if (!movingLeft[player] && !movingRight[player])
					action = 0;
				pickingUp[player] = false;
			}
			break;
		default:
			break;
		}
		return (byte)action;
	}

//---------------------------------------------------------------------------------
// Computer Player
//---------------------------------------------------------------------------------
	// Steer a Computer Actor Towards the Next Obstacle
	private void updateAi(byte player) {
		if (actors[player].energy <= 0)
			return;
		// Strategy 4 has no case below, so it keeps targetType 5 (score pads).
		int strategy = 4;
		byte targetType = 5;
		int found = 0;
		byte targetIndex = 0;
		// Strategy 4 stays, and so does the score pad target of type 5, in three cases: energy of
		// 30 or less on a type 8 obstacle, energy of 80 or more outside task mode, or an unknown
		// stage type. Below 80 outside task mode the actor seeks the type 6 refill pad.
		if (actors[player].energy > 30 || actors[player].groundType != 8) {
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
		// Strategy 1: head for score pads, or stay (-1) when already on one.
		case 1:
			if (actors[player].groundType == 5) {
				targetType = -1;
				break;
			}
			targetType = 5;
			break;
		case 2:
			{
				// Nearest Item Still Missing
				boolean hasA = (targetItemA & actors[player].items) == targetItemA;
				boolean hasB = (targetItemB & actors[player].items) == targetItemB;
				boolean hasC = (targetItemC & actors[player].items) == targetItemC;
				short nearestY = 0;
				byte nearestType = -1;
				// For each missing target, the first available item of its type within reach is
				// taken, and the highest of these (smallest y) wins.
				for (int k = 0; k < 3; k++) {
					if (k == 0) {
						if (hasA)
							continue;
						targetType = targetItemA;
					} else if (k == 1) {
						if (hasB)
							continue;
						targetType = targetItemB;
					} else if (k == 2) {
						if (hasC)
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
					for (byte slot = 0; slot < 10; slot++) {
						if (obstacles[slot].type == targetType && (obstacles[slot].state & 8) == 8 && obstacles[slot].state > 0 && obstacles[slot].y - scrollY < GameScreen.SCREEN_HEIGHT + 20
								&& obstacles[slot].y + 12 > actors[player].y) {
							if (nearestType == -1) {
								nearestType = targetType;
								nearestY = obstacles[slot].y;
								break;
							}
							if (nearestY > obstacles[slot].y) {
								nearestType = targetType;
								nearestY = obstacles[slot].y;
							}
							break;
						}
					}
				}
				targetType = nearestType;
				break;
			}
		case 3:
			// Strategy 3: head for refill pads, or stay while refilling below 100.
			if (actors[player].groundType == 6 && actors[player].energy < 100) {
				targetType = -1;
				break;
			}
			targetType = 6;
			break;
		case 5:
			// Strategy 5 (task stage 0): stay until ticks reaches 30, then head for the ground
			// (type 15).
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
				boolean inSight = false;
				for (byte slot = 0; slot < 10; slot++) {
					if (obstacles[slot].type == targetType && obstacles[slot].y - scrollY < GameScreen.SCREEN_HEIGHT + 20 && obstacles[slot].y + 12 > actors[player].y
							&& (obstacles[slot].y - scrollY > 100 || slot != standingOn[player])) {
						inSight = true;
						break;
					}
				}
				if (!inSight)
					targetType = 0;
			} else
				targetType = 0;
		}
		// Stay when the target is already underfoot and the actor is at least 100 px below the
		// view top, or when the strategy asks to stay.
		if (targetType == actors[player].groundType && actors[player].y - scrollY >= 100 || targetType == -1) {
			targetIndex = standingOn[player];
			found = 1;
		} else {
			for (byte slot = 0; slot < 10; slot++) {
				if (obstacles[slot].type != -1) {
					if (targetType == 0) {
						// Generic target: a platform on screen, not above the actor, and within
						// walking reach, meaning the centre distance minus 58 is under walkSpeed *
						// 8, or walkSpeed * 11 for drops over 50 px. walkSpeed 3 allows 24 or 33
						// px.
						if (obstacles[slot].y - scrollY <= GameScreen.SCREEN_HEIGHT - 20 && obstacles[slot].y - scrollY >= 50 && obstacles[slot].y >= actors[player].y - 2
								&& Math.abs(obstacles[slot].x - obstacles[standingOn[player]].x) - 58 < actors[player].walkSpeed * (obstacles[slot].y - obstacles[standingOn[player]].y <= 50 ? 8 : 11)) {
							// Damage (8) and breaking (7) platforms are taken only when energy is
							// 50 or more for type 8, or when the type 7 platform is within 80 px
							// of the top.
							if (obstacles[slot].type != 8 && obstacles[slot].type != 7) {
								if (obstacles[slot].y - scrollY < GameScreen.SCREEN_HEIGHT + 25) {
									if (obstacles[standingOn[player]].type != -1 && obstacles[slot].y > obstacles[standingOn[player]].y) {
										targetIndex = slot;
										found = 1;
										break;
									}
									if (obstacles[slot].y > actors[player].y) {
										targetIndex = slot;
										found = 1;
										break;
									}
								}
							} else if (actors[player].energy >= 50 && obstacles[slot].type == 8) {
								targetIndex = slot;
								found = 1;
							} else if (obstacles[slot].type == 7 && obstacles[slot].y - scrollY < 80) {
								targetIndex = slot;
								found = 1;
							}
						}
					} else {
						// Specific target: the first obstacle of that type on screen that is more
						// than 50 px below the top and not above the actor.
						if (targetType == obstacles[slot].type && obstacles[slot].y - scrollY < GameScreen.SCREEN_HEIGHT + 25 && obstacles[slot].y - scrollY > 50 && actors[player].y <= obstacles[slot].y + 12) {
							targetIndex = slot;
							found = 1;
							break;
						}
						if (targetType == 15 && obstacles[slot].y - scrollY < GameScreen.SCREEN_HEIGHT + 25) {
							if (obstacles[standingOn[player]].type != -1 && obstacles[slot].y > obstacles[standingOn[player]].y) {
								targetIndex = slot;
								found = 1;
								break;
							}
							if (obstacles[slot].y > actors[player].y) {
								targetIndex = slot;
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
			if (actors[player].x <= obstacles[standingOn[player]].x + 3 && actors[player].x >= obstacles[standingOn[player]].x - 3) {
				movingLeft[player] = false;
				movingRight[player] = false;
			} else {
				if (actors[player].x < obstacles[standingOn[player]].x) {
					movingRight[player] = true;
					movingLeft[player] = false;
				}
				if (actors[player].x > obstacles[standingOn[player]].x) {
					movingLeft[player] = true;
					movingRight[player] = false;
				}
			}
			// With the goal as target, the actor crosses the platform it stands on, walking right
			// when that platform's left edge is left of the actor's or the platform sits at x 30.
			if (targetType == 15) {
				short obstacleLeft = (short)(obstacles[standingOn[player]].x - 36);
				short actorLeft = (short)(actors[player].x - 9);
				if (obstacleLeft <= actorLeft + 18 && actorLeft <= obstacleLeft + 72) {
					if (obstacleLeft < actorLeft) {
						movingRight[player] = true;
						movingLeft[player] = false;
						return;
					}
					if (obstacleLeft <= actorLeft && obstacles[standingOn[player]].x == 30) {
						movingRight[player] = true;
						movingLeft[player] = false;
						return;
					}
					movingLeft[player] = true;
					movingRight[player] = false;
				}
				return;
			}
		} else if (actors[player].groundType != -1 && standingOn[player] != targetIndex) {
			// Move Towards the Target Obstacle
			short currentLeft = (short)(obstacles[standingOn[player]].x - 29);
			short targetLeft = (short)(obstacles[targetIndex].x - 29);
			// When the platforms do not overlap horizontally, walk straight toward the target's x.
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
			// When they overlap, walk off the side facing the target; from the x 30 column, walk
			// right when the two are level.
			if (currentLeft < targetLeft) {
				movingRight[player] = true;
				movingLeft[player] = false;
			} else if (currentLeft > targetLeft) {
				movingLeft[player] = true;
				movingRight[player] = false;
			} else if (obstacles[standingOn[player]].x == 30) {
				movingRight[player] = true;
				movingLeft[player] = false;
			} else {
				movingLeft[player] = true;
				movingRight[player] = false;
			}
		} else {
			// Airborne, or already on the target: walk until within 3 px of its x.
			if (actors[player].x > obstacles[targetIndex].x + 3 || actors[player].x < obstacles[targetIndex].x - 3) {
				if (actors[player].x < obstacles[targetIndex].x) {
					movingRight[player] = true;
					movingLeft[player] = false;
				}
				if (actors[player].x > obstacles[targetIndex].x) {
					movingLeft[player] = true;
					movingRight[player] = false;
				}
				boolean topHit = (obstacles[standingOn[player]].state & 0x20) == 32 && obstacles[standingOn[player]].state > 0;
				// On the ground, keep steering. In the air, keep going only while the next step
				// leaves the old platform's span (or the actor is already below it) and the target
				// is not above; otherwise stop.
				if (actors[player].groundType != -1 || topHit)
					return;
				short obstacleLeft = (short)(obstacles[standingOn[player]].x - 29);
				short nextLeft = (short)(actors[player].x - 8 + (movingLeft[player] ? -actors[player].walkSpeed : movingRight[player] ? actors[player].walkSpeed : 0));
				if ((obstacleLeft > nextLeft + 16 || nextLeft > obstacleLeft + 58 || obstacles[standingOn[player]].y + 12 <= actors[player].y) && obstacles[targetIndex].y >= actors[player].y)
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
		// Nothing stops the loop after setPhase, so a later actor can set the phase again in the
		// same call.
		for (int i = 0; i < actorCount; i++) {
			// Stage 0 ends when both actors have reached the ground or ticks hits 200. An actor
			// still falling gets |ticks - 100|, which is 100 at ticks 200.
			switch (GameScreen.game_stageType) {
			case 0:
				if (actors[0].groundType == 15 && actors[1].groundType == 15 || ticks >= 200) {
					if (actors[0].groundType != 15)
						actors[0].score = Math.abs(ticks - 100);
					if (actors[1].groundType != 15)
						actors[1].score = Math.abs(ticks - 100);
					speed = 0;
					setPhase((byte)4);
				}
				break;
			case 1:
				// Stage 1 ends at limit.
				if (scrollY >= limit) {
					speed = 0;
					setPhase((byte)4);
				}
				break;
			case 3:
				// Stage 3 ends when actor i holds all its targets, or at limit.
				if (!hasTargetItems((byte)i) && scrollY < limit)
					break;
				speed = 0;
				setPhase((byte)4);
				break;
			case 4:
				// Stage 4 ends when actor i reaches 100 energy, or at limit.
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
			// phase goes to 14 in play mode 1 and to 4 otherwise. A fall by the second actor ends
			// the stage only when the first is out of energy.
			if (actors[i].y - actors[i].height > scrollY + GameScreen.SCREEN_HEIGHT) {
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
					// In stage type 4 with play mode 1, a fall leads to phase 14 while the second
					// actor still has energy, and to phase 4 once it has none.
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
