/**
 * Scene whose draw step dispatches on the mode byte; updateResult settles a finished round per
 * stage type, and the render helpers lay out each screen.
 */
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
    public byte cursor, phase2;

    public boolean actionPending;

    public boolean active2, active3;

    public byte level;

    public int score, bonus, ticks;

    public byte attackMaskA, attackMaskB, attackMaskC;

    public int counter;

    public int frame;

    public int scrollY;//screen's vertical offset for scrolling

    public Actor[] actors;

    public byte actorCount;//number of actors in use

    /*
     * Per-actor flicker counter: an actor is drawn while its value is even
     */
    public static int[] blinkFrames;

    public Obstacle[] obstacles;

    public int limit;

    public BitmapFont banner;

    public boolean autoPlay = false;

    public int countValue;

    public byte countdown = -1;

    public static final int BORDER = GameScreen.screenWidth - 26;
    public static final int CENTER_Y = GameScreen.screenHeight - 66;

    /**
     * Reduces to a constant: screenWidth - (screenWidth - 26) + 5 = 31, whatever the width.
     */
    public static final int RIGHT_EDGE = GameScreen.screenWidth - BORDER + 5;
    /**
     * Also constant: screenHeight - (screenHeight - 66) - 15 + 25 = 76.
     */
    public static final int BOTTOM_EDGE = GameScreen.screenHeight - CENTER_Y - 15 + 25;

    byte direction = 1;
    public static final int ROW_COUNT;
    static {
        // Obstacle tables hold ten entries per pattern row, so 60 entries give 6 rows; the entry
        // for row r, slot i is r * 10 + i.
        ROW_COUNT = Obstacle.xOffsets.length / 10;
    }

    public byte bonusKind = 0;

    /**
     * prompt message
     */
    public String[] messageLines = null;

    public boolean blinking;

    /**
     * Set by updateResult: 1 lose, 2 win, 3 draw, 0 before any outcome.
     */
    public byte result = 0;

    public int charIndex;

    /**
     * Runs once per frame while a round ends. Each outcome sets result at once, shows its title
     * only on frames 11..19, and leaves frames 20..30 unchanged. After frame 30 it moves to phase
     * 6 (win), 7 (lose) or 17 (draw); draw() renders 17 with the lose screens.
     */
    private void updateResult() {
        switch (GameScreen.mode) {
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
                switch (GameScreen.stageType) {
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
        GameScreen.lastPhase = actors[0].phase;
        switch (limit) {
            case 1800:
                GameScreen.timeLimitIndex = 0;
                break;
            case 3600:
                GameScreen.timeLimitIndex = 1;
                break;
            case 5400:
                GameScreen.timeLimitIndex = 2;
                break;
            case 7200:
                GameScreen.timeLimitIndex = 3;
                break;
            case 9000:
                GameScreen.timeLimitIndex = 4;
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

        switch (GameScreen.mode) {
            case 0:
            {
                //each phase bit of the player unlocks one task
                if (actors[0].phase > 0) {
                	StringBuffer tmp = new StringBuffer();
                	// Each task is reported once: its flag is set as it is appended, so a later
                	// call skips it.
                	if ((actors[0].phase & 0x10) != 0
                			&& !GameScreen.taskFlags[0]) {
                		tmp.append("TIME MATCH\n");
                        GameScreen.taskFlags[0] = true;
                	}
                	if ((actors[0].phase & 8) != 0
            			&& !GameScreen.taskFlags[1]) {
            			tmp.append("BONUS HIT\n");
            			GameScreen.taskFlags[1] = true;
                	}
                    if ((actors[0].phase & 4) != 0
                            && !GameScreen.taskFlags[2]) {
                        tmp.append("REVERSED CONTEST\n");
                        GameScreen.taskFlags[2] = true;
                    }
                    if ((actors[0].phase & 2) != 0
                            && !GameScreen.taskFlags[3]) {
                        tmp.append("ITEM HUNTING\n");
                        GameScreen.taskFlags[3] = true;
                    }
                	if ((actors[0].phase & 1) != 0
                        		&& !GameScreen.taskFlags[4]) {
                        	tmp.append("POWER UP\n");
                            GameScreen.taskFlags[4] = true;
                	}
                	// Images are reloaded and the header is prepended only if at least one new
                	// task was unlocked this call.
                	if (tmp.length() != 0) {
                        GameScreen.loadImages();
                        tmp.insert(0, "Task unlocked\n");
                        setStatusText(tmp.toString());
                	}
                }
                // Here mode means this screen's own mode, not GameScreen.mode.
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
        g2d.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        switch (mode) {
            case -3:
            {
                // The sound manager is polled once every 50 frames, on frame 25 of each cycle.
                if(frame % 50 == 25) {
                    SoundManager.update();
                }
                renderStartScreen(g2d);
                g2d.setColor(16711782);
                if (autoPlay) {
                    g2d.drawString(""
                    		+ countdown + "/" + SoundManager.getCurrentId()
                    		+ " cnt : " + countValue, GameScreen.screenWidth - 80, GameScreen.screenHeight - 15);
                }
                break;
            }
            case -2:
            {
                if (actionPending) {
                    String message = "DEMO ";

                    if(frame % 50 == 25) {
                        SoundManager.update();
                    }
                    drawScene(g2d);
                    // Ten 1-pixel lines at random rows within a 17-pixel band start at
                    // (screenHeight - 14) >> 1. Minus binds tighter than the shift, so a height of
                    // 320 gives 153.
                    for(int i = 0; i < 10; i++) {
                        int offsetY = GameScreen.randomInt(17);
                        g2d.setColor(0xFFB314);
                        g2d.fillRect(0, (GameScreen.screenHeight - 14 >> 1) + offsetY, GameScreen.screenWidth, 1);
                    }
                    GameScreen.mediumFont.drawStringAligned(g2d, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 14 >> 1, message, (byte) 1);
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
                renderMenu(g2d);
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
                        g2d.fillRect(GameScreen.screenWidth - (GameScreen.screenWidth >> 3) - 1, 40, (GameScreen.screenWidth >> 3), (GameScreen.screenHeight >> 3) + 6);
                        g2d.setColor(0);
                        g2d.drawRect(GameScreen.screenWidth - (GameScreen.screenWidth >> 3) - 1, 40, (GameScreen.screenWidth >> 3), (GameScreen.screenHeight >> 3) + 6);
                        g2d.setColor(0x009900);
                        int fillHeight = -1;
                        for(int i = 0; i < 10; i++) {
                            // From pattern 6 on, every slot moves down a row. In earlier patterns
                            // only slots with a non-zero tile flag move down, so flagless slots
                            // share the row above. fillHeight starts at -1, so the first moving
                            // slot lands on row 0.
                            if(cursor >= 6 || Obstacle.tileFlags[cursor * 10 + i] != 0) {
                                fillHeight++;
                            }
                            // x offsets are scaled down by 8 to fit the preview box, which is one
                            // eighth of the screen width.
                            g2d.fillRect(GameScreen.screenWidth - (GameScreen.screenWidth >> 3) - 1 + Obstacle.xOffsets[cursor * 10 + i] / 8 - 3, 42 + fillHeight * 3, 7, 1);
                        }
                    }
                }
                if (GameScreen.mode == 2) {
                    // The band only appears while a title longer than one character is shown.
                    if (title.length() > 1) {
                        for (int i = 0; i < 10; i++) {
                            int offsetY = GameScreen.randomInt(17);
                            g2d.setColor(0xFFB314);
                            g2d.fillRect(0, (GameScreen.screenHeight - 14 >> 1) + offsetY, GameScreen.screenWidth, 1);
                        }
                    }
                    GameScreen.mediumFont.drawStringAligned(g2d, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 14 >> 1, title, (byte) 1);
                }
                break;
            }
            case 4:
            {
                renderRecords(g2d);
                break;
            }
            case 5:
            {
                renderTransition(g2d);
                break;
            }
            case 6:
            {
                switch (GameScreen.mode) {
                    case 0:
                    {
                        drawTaskWin(g2d);
                        break;
                    }
                    case 1:
                    {
                        drawRecordWin(g2d);
                        break;
                    }
                    case 2:
                    {
                        drawVersusWin(g2d);
                        break;
                    }
                }
                break;
            }
            case 7:
            case 17:
            {
                switch (GameScreen.mode) {
                    case 0:
                    {
                        drawTaskLose(g2d);
                        break;
                    }
                    case 1:
                    {
                        drawRecordLose(g2d);
                        break;
                    }
                    case 2:
                    {
                        drawVersusLose(g2d);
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
                    g2d.fillRect(0, (GameScreen.screenHeight - 14 >> 1) + offsetY, GameScreen.screenWidth, 1);
                }
                GameScreen.mediumFont.drawStringAligned(g2d, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 14 >> 1, "SKIP", (byte) 1);
                break;
            }
        }
        if (messageLines != null
        		&& (!blinking || frame % 4 > 1)) {
            for (int i = 0; i < messageLines.length; i++) {
                GameScreen.mediumFont.drawStringAligned(g2d
                		, GameScreen.screenWidth >> 1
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
            g2d.drawSprite(31
            		, 34 + Keypad.imageWidth[31]
            		, yOffset, 1);
            GameScreen.mediumFont.drawStringAligned(g2d, GameScreen.screenWidth >> 1, yOffset + 10, lines[i], (byte) 1);
        }
        drawLabels(g2d);
        // cursor is 1-based here: item 1 sits at y 115 and each later item is 64 pixels lower.
        Keypad.drawButton(g2d, 6, 29, 115 + (cursor - 1) * 64, 0);
        GameScreen.drawTitleBar(g2d, "SELECT", "BACK");
    }

    private void renderTaskSelect(Graphics2 g2d) {
        GameScreen.drawTextPanel(g2d, "TASK MODE");
        GameScreen.mediumFont.drawString(g2d, RIGHT_EDGE + 2 + 8, BOTTOM_EDGE + 2 + 2, "TASK SELECTION");
        
        //stage levels background
        g2d.drawImage(31, GameScreen.screenWidth - 207, BOTTOM_EDGE + 6 + 17);
        g2d.drawSprite(31, GameScreen.screenWidth - 207 + Keypad.imageWidth[31], BOTTOM_EDGE + 6 + 17, 1);
        
        //stage type in center
        GameScreen.mediumFont.setLetterSpacing(2);
        GameScreen.mediumFont.drawStringAligned(g2d
        		, GameScreen.screenWidth >> 1
        		, -5 + BOTTOM_EDGE + 38
        		, options[cursor]
        		, (byte) 1);
        GameScreen.mediumFont.setLetterSpacing(0);
        // Shows a window of score + 1 task lines starting at phase2. level shifts the window up by
        // that many pixels for smooth scrolling.
        for (int taskLineIndex = phase2; taskLineIndex < lines.length && taskLineIndex < phase2 + score + 1; taskLineIndex++) {
            GameScreen.largeFont.drawString(g2d, RIGHT_EDGE + 8, 15 + BOTTOM_EDGE + 60 + (taskLineIndex - phase2) * 14 - level, lines[taskLineIndex]);
        }
        g2d.drawRegion(33, 26
                , 122 + Keypad.imageHeight[33] - 4 - 12
                , Keypad.imageWidth[33]
                , 12, 0, -(Keypad.imageHeight[33] - 4 - 12));
        g2d.drawRegionFlipped(33, 26 + Keypad.imageWidth[33]
                , 122 + Keypad.imageHeight[33] - 4 - 12
                , Keypad.imageWidth[33]
        		, 12, 0, -(Keypad.imageHeight[33] - 4 - 12)
        		, 1);
        //bottom layout of screen
        g2d.resetClip();
        g2d.drawImage(34, 28, 221);
        g2d.drawSprite(34, 28 + Keypad.imageWidth[34], 221, 1);
        
        // Arrows appear only when there are more lines than the window. With 8 lines and score 5,
        // phase2 runs 0..3 and the down arrow hides at 3.
        if (lines.length > score) {
            if (phase2 != 0 || level > 0) {
                Keypad.drawButton(g2d, 7, -20 + RIGHT_EDGE + BORDER / 2 - Keypad.buttonWidth[7] / 2, -20 + BOTTOM_EDGE + 68, 0);
            }
            if (phase2 != (lines.length - score)) {
                Keypad.drawButton(g2d, 8, -20 + RIGHT_EDGE + BORDER / 2 - Keypad.buttonWidth[8] / 2, -90 + BOTTOM_EDGE + CENTER_Y - Keypad.buttonHeight[8], 0);
            }
        }

        if (cursor > 0) {
            Keypad.drawButton(g2d, 9, -12 + RIGHT_EDGE, BOTTOM_EDGE + 38 - 2, 0);
        }
        if (cursor < options.length - 1) {
            Keypad.drawButton(g2d, 10, -25 + RIGHT_EDGE + BORDER - Keypad.buttonWidth[10], BOTTOM_EDGE + 38 - 2, 0);
        }
        
        // Coming from scene 1 with bonusKind 2, only BACK is offered.
        if (GameScreen.prevScene == 1 && bonusKind == 2) {
            GameScreen.drawTitleBar(g2d, null, "BACK");
        } else {
            GameScreen.drawTitleBar(g2d, "SELECT", "BACK");
        }
    }

    private static void renderHighScore(Graphics2 g2d) {
        GameScreen.drawMessagePanel(g2d, "TASK MODE", GameScreen.modeNames[GameScreen.stageType]);
        // (240 - width) >> 1 centres the image in a 240-pixel span, since minus binds before the
        // shift.
        g2d.drawImage(18, 240 - Keypad.imageWidth[18] >> 1, 67 + (Keypad.frameHeight[13] - Keypad.imageHeight[18] >> 1));
        GameScreen.largeFont.drawStringAligned(g2d, GameScreen.screenWidth >> 1, 191, "HIGH SCORE", (byte) 1);
        GameScreen.largeFont.drawString(g2d, 46, 217, "1." + GameScreen.bestCountNames[GameScreen.stageType]);
        String recordNumber;
        // Stage types 0, 3 and 4 keep best records in tenths of a second, shown as "12.3s"; the
        // rest show the count followed by a dot.
        switch (GameScreen.stageType) {
            default:
            {
                recordNumber = GameScreen.bestCounts[GameScreen.stageType] + ".";
                break;
            }
            case 0:
            case 3:
            case 4:
            {
                //time records are kept in tenths of a second
                recordNumber = (GameScreen.bestCounts[GameScreen.stageType] / 10) + "." + (GameScreen.bestCounts[GameScreen.stageType]) % 10 + "s";
                break;
            }
        }

        GameScreen.largeFont.drawStringAligned(g2d, GameScreen.screenWidth - 46, 217, recordNumber, (byte) 2);

        GameScreen.drawTitleBar(g2d, "NEXT", null);
    }

    private static void renderLoading(Graphics2 g2d) {
        g2d.setColor(1);
        g2d.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.largeFont.drawStringAligned(g2d, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 10 >> 1, "LOADING", (byte) 1);
    }

    private void renderPlayerSelect(Graphics2 g2d) {
        GameScreen.drawMessagePanel(g2d, title, "PLAYER SELECTION");
        g2d.drawImage(18, 240 - Keypad.imageWidth[18] >> 1, 67 + (Keypad.frameHeight[13] - Keypad.imageHeight[18] >> 1));
        Keypad.drawButton(g2d, 43, 26 + Keypad.frameWidth[13] / 3, GameScreen.screenHeight - 70, 0);
        GameScreen.largeFont.drawStringAligned(g2d, 26 + Keypad.frameWidth[13] / 3, GameScreen.screenHeight - 70, "Conroy", (byte) 1);
        Keypad.drawButton(g2d, 60, 26 + Keypad.frameWidth[13] * 2 / 3, GameScreen.screenHeight - 70, 0);
        GameScreen.largeFont.drawStringAligned(g2d, 26 + Keypad.frameWidth[13] * 2 / 3, GameScreen.screenHeight - 70, "Josie", (byte) 1);
        // The two choices sit at one third and two thirds of the frame width; cursor 0 or 1 moves
        // the marker to (1 + cursor) / 3.
        Keypad.drawButton(g2d, 8, 26 + Keypad.frameWidth[13] * (1 + cursor) / 3 - Keypad.buttonWidth[8] / 2, GameScreen.screenHeight - 48 - 45 - 65 + 30, 0);
        if (GameScreen.prevScene == 1 && bonusKind == 2) {
            GameScreen.drawTitleBar(g2d, null, "BACK");
        } else {
            GameScreen.drawTitleBar(g2d, "SELECT", "BACK");
        }
    }

    private void renderCheatMode(Graphics2 g2d) {
        GameScreen.drawTextPanel(g2d, "CHEATMODE");
        GameScreen.drawTitleBar(g2d, "YES", "NO");
        // direction is 0 or 1 here and is shown as page "1/2" or "2/2".
        GameScreen.largeFont.drawStringAligned(g2d, GameScreen.screenWidth * 7 / 8, GameScreen.screenHeight - 50, (direction + 1) + "/2", (byte) 2);
        /*
         * cheat stage info.
         */
        switch (direction) {
            case 0:
            {
            	GameScreen.largeFont.drawStringAligned(g2d, GameScreen.screenWidth >> 1, 77, "ONE PLATFORM:", (byte) 1);
                obstacles[obstacles.length - 1].draw(g2d, 0, 0);
                break;
            }
            case 1:
            {
            	GameScreen.largeFont.drawStringAligned(g2d, GameScreen.screenWidth >> 1, 77, "PLATFORM PATTERN: ", (byte) 1);
            	GameScreen.largeFont.drawStringAligned(g2d, GameScreen.screenWidth >> 1, 91, "PATTERN " + cursor, (byte) 1);
                g2d.setColor(0xffffff);
                g2d.fillRect(GameScreen.screenWidth >> 2, 107, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1);
                g2d.setColor(0);
                g2d.drawRect(GameScreen.screenWidth >> 2, 107, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1);
                g2d.setColor(0x009900);
                int fillHeight = -1;
                for (int i = 0; i < 10; i++) {
                    // Same row rule as the in-game preview, drawn larger: x offsets are halved and
                    // rows are 10 pixels apart.
                    if(cursor >= 6 || Obstacle.tileFlags[cursor * 10 + i] != 0) {
                        fillHeight++;
                    }

                    g2d.fillRect(((GameScreen.screenWidth) >> 2) + Obstacle.xOffsets[cursor * 10 + i] / 2 - 15, 107 + fillHeight * 10 + 5, 29, 6);
                }
                if (cursor > 0) {
                    Keypad.drawButton(g2d, 9, (GameScreen.screenWidth) / 8, 89, 0);
                    Keypad.setButtonActive(9, false);
                }
                // ROW_COUNT - 1 is the last pattern, so the right arrow hides there.
                if (cursor < ROW_COUNT - 1) {
                    Keypad.drawButton(g2d, 10, ((GameScreen.screenWidth) * 7 / 8 - Keypad.buttonWidth[10]), 89, 0);
                    Keypad.setButtonActive(10, false);
                }
                break;
            }
        }
    }

    private void renderStartScreen(Graphics2 g2d) {
        Keypad.drawBackground(g2d, 5, 0, GameScreen.screenHeight - Keypad.frameHeight[5], 0);

        Keypad.drawButton(g2d, 5, 100, 158 + GameScreen.screenHeight - Keypad.frameHeight[5], 0);

        Keypad.drawButton(g2d, 15, -5, 270, 0);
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
        for (int i = 0; i < GameScreen.screenWidth; i += 16) {
            for (int j = 0; j < GameScreen.screenHeight; j += 16) {
                g2d.drawImage(206, i, j);
            }
        }
        //current line is typed out up to charIndex, earlier lines scroll upwards
        int height = 90;
        // A negative charIndex skips the line being typed, and earlier lines then start at y 90
        // instead of 77.
        if (charIndex >= 0) {
            banner.drawCharsAligned(g2d, GameScreen.screenWidth >> 1, 90, lines[cursor].toCharArray(), 0, charIndex, (byte) 1);
            height -= 13;
        }
        // Earlier lines stack upward 13 pixels apart and stop once y reaches 0 or below.
        for (int i = (cursor - 1); i >= 0 && height > 0; i--, height -= 13) {
            banner.drawStringAligned(g2d, GameScreen.screenWidth >> 1, height, lines[i], (byte) 1);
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
                if (blinkFrames[i] == 0 || (blinkFrames[i] % 2) == 0) {
                    actors[i].draw(g2d, 0, scrollY);
                }
            }
        }
        Keypad.drawButton(g2d, 3, GameScreen.screenWidth >> 1, GameScreen.screenHeight - Keypad.buttonHeight[3] >> 1, 0);
        byte visible;
        // The HUD slides down 2 pixels per frame from minus half the image height at frame 20 and
        // is held at 0 once it turns positive. A 40-pixel image starts at -20 and settles at frame
        // 30.
        if ((visible = (byte) (-Keypad.imageHeight[2] / 2 + 2 * (frame - 20))) > 0) {
            visible = 0;
        }
        drawHud(g2d, 0, visible);
    }
}
