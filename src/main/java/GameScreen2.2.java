/**
 * ゲーム画面のステートマシン・入力・スコア。
 * {@link GameScreen} への参照を持つ。
 */
public final class GameScreen2 implements Scene {
    // --- 入力・ステート ---
    public GameScreen game;
    public long startTime = 0L;
    public byte mode = -1;
    public String title;
    public String[] lines;
    public byte[] tileData;
    public byte cursor;
    public byte phase2;
    public boolean dirty2;
    public boolean actionPending;
    public boolean active2;
    public boolean active3;
    public byte animTimer;
    public int visibleLines;
    public int counter;
    public int ticks;
    public byte attackMaskA;
    public byte attackMaskB;
    public byte attackMaskC;
    public int score;
    /**
     * Ten triples of distinct bits taken from 0x10, 0x8, 0x4, 0x2 and 0x1, each listed highest bit
     * first.
     */
    public static final byte codeTable[] = new byte[] {0x10, 0x8, 0x4, 0x10, 0x8, 0x2, 0x10, 0x8, 0x1, 0x10, 0x4, 0x2, 0x10, 0x4, 0x1, 0x10, 0x2, 0x1, 0x8, 0x4, 0x2, 0x8, 0x4, 0x1, 0x8, 0x2, 0x1, 0x4, 0x2, 0x1};
    public int frame;
    public byte[] buffer;
    public int scrollY;
    public byte speed;
    public short depth;
    public boolean blackout;
    /**
     * Permuted in place by spawnFalling and never reset; it is static, so all instances share one
     * order.
     */
    public static byte indexTable[] = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    /**
     * Pairs of x then y per hazard slot; x == 0 means the slot is free.
     */
    public short[] fallingPositions;
    public boolean active;
    public byte activeTimer;
    public Actor[] actors;
    public boolean collected[];
    public byte actorCount;
    public static final short[] initialValues = {88, 88, 88, 88, 88};
    public static int[] cooldowns;
    public short distance;
    public int goalY;
    public boolean bonusActive;
    public byte bonusFrames = 0;
    /**
     * Star data uses three shorts per star with y at offset 1; 15 stars need at least 45 entries.
     */
    public short stars[];
    public int countValue;
    public byte countdown = -1;
    boolean disconnect;
    public int cellStart;
    public byte bonusMode = 0;
    public byte phase = -1;
    public String[] messageLines = null;
    public byte gameState = 0;

    public final void resume() {
        // Modes 2 to 5 resume without notifying the other side.
        switch (mode) {
            case 2:
            case 3:
            case 4:
            case 5:
                return;

            default:
                // After a networked session, bonusMode 1 sends packet 19 and bonusMode 2 sends
                // packet 20.
                if (GameScreen.prevScene == 1) {
                    if (bonusMode == 1) {
                        sendPacket(new byte[] {19});
                        return;
                    }
                    if (bonusMode == 2) {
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
                updateStageClear();
                return;

            case -2:
                if (actionPending) {
                    steerActor((byte) 0);
                    update2();
                    if (bonusActive) {
                        Keypad.setKey(0x0D, false); // キー入力リセット

                        // Stars rise by a random amount each frame; holding key 0x0D for more than
                        // 20 counted frames ends the bonus effect.
                        for (int i = 0; i < 15; i++)
                            stars[i * 3 + 1] -= (short) (GameScreen.randomInt(15) + 15);
                        if (Keypad.isKeyDown(0x0D)) {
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
                if (bonusMode == 1) sendStateUpdate();
                handleStart();
                dirty2 = false;
                return;

            case 1:
                return;

            case 2:
                updateScene();
                return;

            case 3:
            case 14:
                if (GameScreen.mode != 0 && GameScreen.mode != 1) {
                    if (GameScreen.mode == 2 && GameScreen.prevScene == 1) {
                        // The message is dropped every tenth frame while phase is 1.
                        if (frame % 10 == 0 && phase == 1) messageLines = null;
                        if (bonusMode == 1 && phase == 1) {
                            // As bonusMode 1 the actors update only on odd frames, but state is
                            // sent every frame.
                            if (frame % 2 == 1) updateActors();
                            update2();
                            sendStateUpdate();
                        } else if (bonusMode == 2 && phase == 1) {
                            // speed 0 would divide by zero, so ticks keeps its last value while
                            // stopped.
                            if (speed != 0) ticks = scrollY / speed;
                            spawnObstacles();
                            for (int f = 0; f < actorCount; f++) {
                                actors[f].act(actors[f].action);
                                if (actors[f].action == 12 && actors[f].moveFlag < 1) {
                                    Keypad.clearKey(1);
                                }
                            }
                            // Running out of energy moves mode 3 to mode 14, where setAction
                            // accepts only sound 0.
                            if (actors[0].energy <= 0 && mode == 3) {
                                setMode((byte) 14);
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
                        } else if (phase == 2 && cellStart != -9999) {
                            GameScreen.phase2 = 0;
                            returnToMenu();
                        }
                    } else {
                        updateActors();
                        steerActor((byte) 1);
                        update2();
                    }
                } else {
                    if (!collected[0]) {
                        update2();
                    } else if (frame % 2 == 0) {
                        update2();
                    }

                    if (bonusActive) {
                        Keypad.setKey(0x0D, false); // キー入力リセット

                        for (int i = 0; i < 15; i++)
                            stars[i * 3 + 1] -= (short) (GameScreen.randomInt(15) + 15);
                        if (Keypad.isKeyDown(0x0D)) {
                            bonusFrames++;
                            if (bonusFrames > 20)
                                bonusActive = false;
                        }
                    }
                }
                // Key 5 is reset on every frame of modes 3 and 14 after all paths above.
                Keypad.setKey(5, false);
                return;

            case 4:
                if (GameScreen.mode != 2) {
                    update2();
                    updateResult();
                    return;
                }
                if (GameScreen.prevScene == 1) {
                    if (bonusMode == 1) {
                        sendStateUpdate();
                        updateResult();
                        return;
                    }
                    lines = new String[1];
                    lines[0] = "";
                    String str = "";
                    int code = 0;

                    // code is the mode entered after the result: 6 win, 7 lose, 17 draw.
                    switch (gameState) {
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

                    switch (GameScreen.stageType) {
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
                            switch (gameState) {
                                case 1:
                                    lines[0] = "" + actors[0].score;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (gameState) {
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
                    if (gameState != 0) {
                        // The title shows during frames 11 to 19 and the mode changes after frame
                        // 20; at frame 20 itself nothing happens.
                        if (frame > 10 && frame < 20) {
                            title = str;
                            return;
                        }
                        if (frame > 20) {
                            setMode((byte) code);
                        }
                    }
                    return;
                }
                updateResult();
                return;

            case 5:
                update2();
                Keypad.setKey(4, false);
                if (Keypad.pressed[4] && frame > 50) {
                    unlockTasks(actors[0].score);
                    return;
                }
                break;

            case 6:
            case 7:
            case 17:
                Keypad.setKey(8, false);
                Keypad.setKey(7, false);
                Keypad.setKey(14, false);
                if (actionPending && bonusMode == 1) sendStateUpdate();

                // At exactly frame 20 the win sound 2 plays, only when GameScreen.mode is 1, or
                // the lose sound 3 plays in mode 7.
                if (GameScreen.mode != 2 && frame == 20) {
                    if (mode == 6) {
                        if (GameScreen.mode == 1) setAction((byte) 2);

                    } else if (mode == 7) setAction((byte) 3);

                }
                handleMenu();
                break;

            case 9:
                if (frame > 10) Keypad.setKey(3, false);
                if (Keypad.pressed[3]) {
                    setMode((byte) 3);
                    return;
                }
                break;

            case 10:
                Keypad.setKey(6, false);
                animateScroll();
                if (actionPending) {
                    if (cursor == 1) {
                        // disconnect keeps the result of the request; while it is set and
                        // bonusMode is 1, the frame ends after sending state.
                        disconnect = changeRemoteState((byte) 1);
                    } else if (cursor == 2) {
                        disconnect = changeRemoteState((byte) 2);
                    }

                    actionPending = false;
                }
                if (disconnect && bonusMode == 1) {
                    sendStateUpdate();
                    return;
                }
                break;

            case 11:
                if (frame % 10 == 9 && phase == 1) messageLines = null;

                Keypad.setKey(8, false);
                Keypad.setKey(7, false);
                Keypad.setKey(9, false);
                Keypad.setKey(10, false);

                if (dirty2) {
                    if (bonusMode == 2) SoundManager.flashBacklight();
                    phase2 = 0;
                    animTimer = 0;

                    // Wrapping width is the screen width minus 70 pixels, and the scroll position
                    // resets with each new selection.
                    lines = GameScreen.largeFont.wrapText(GameScreen.modeDescriptions[tileData[cursor]].toCharArray(), GameScreen.screenWidth - 70);
                }
                if (actionPending) {
                    GameScreen.stageType = tileData[cursor];
                    if (GameScreen.prevScene == 0) {
                        setMode((byte) 12);
                    } else if (bonusMode == 2) sendPacket(new byte[] {5, GameScreen.stageType});
                }
                if (bonusMode == 1) {
                    sendStateUpdate();
                }
                dirty2 = false;
                actionPending = false;
                if (lines != null) {
                    // animTimer moves 6 per frame against a step of 12, so the text scrolls one
                    // line every 2 frames.
                    if (active2 && (phase2 > 0 || (phase2 == 0 && animTimer > 0))) {
                        animTimer -= 6;
                        if (animTimer <= 0 && phase2 > 0) {
                            phase2--;
                            animTimer = 12;
                        }
                    }
                    // Scrolling stops when the last line becomes visible, at lines.length -
                    // visibleLines.
                    if (active3 && phase2 < lines.length - visibleLines) {
                        animTimer += 6;
                        if (animTimer >= 12) {
                            phase2++;
                            animTimer = 0;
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
                if (actionPending) setMode((byte) 0);

                actionPending = false;
                return;

            case 13:
                if (actionPending) {
                    if (bonusMode == 1) sendStateUpdate();

                    if (GameScreen.prevScene == 0) {
                        setMode((byte) 2);
                        return;
                    }
                }
                break;

            case 15:
                update2();
                if (bonusActive) {
                    Keypad.setKey(0x0D, false); // キー入力リセット

                    for (int i = 0; i < 15; i++)
                        stars[i * 3 + 1] -= (short) (GameScreen.randomInt(15) + 15);
                    if (Keypad.isKeyDown(0x0D)) {
                        bonusFrames++;
                        if (bonusFrames > 20)
                            bonusActive = false;
                    }
                }
                // Once the goal comes within one screen, a moving scroll drops to speed 3; a
                // stopped one stays stopped.
                if (scrollY + GameScreen.screenHeight > goalY && speed != 0) {
                    speed = 3;
                    return;
                }
                break;

            default:
                break;
        }
    }

    private void handleStart() {
        Keypad.setKey(8, false);

        if (dirty2 && bonusMode == 2) {
            SoundManager.flashBacklight();
        }
        // The cursor decides which of keys 43 and 60 stays enabled; the other one is cleared.
        if (cursor == 0) {
            Keypad.setKey(43, false);
            Keypad.clearKey(60);
        } else {
            Keypad.setKey(60, false);
            Keypad.clearKey(43);
        }
        if (actionPending) {
            // GameScreen.mode 0 and 1 go to mode 1; mode 2 goes to mode 13 only when prevScene is
            // 0.
            switch (GameScreen.mode) {
                case 0:
                case 1:
                    setMode((byte) 1);
                    return;
                case 2:
                    if (GameScreen.prevScene == 0) setMode((byte) 13);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleMenu() {
        if (actionPending) {
            switch (GameScreen.mode) {
                case 0:
                    if (mode == 6) {
                        setMode((byte) -3);
                        break;
                    }
                    if (mode == 7) {
                        GameScreen.phase2 = 0;
                        if (GameScreen.isRecordQualified()) {
                            game.setScene((byte) 10);
                            break;
                        }
                        game.setScene((byte) 17);
                    }
                    break;
                case 1:
                    GameScreen.phase2 = 0;
                    if (GameScreen.isRecordQualified()) {
                        game.setScene((byte) 10);
                        break;
                    }
                    game.setScene((byte) 16);
                    break;
                case 2:
                    if (GameScreen.prevScene == 0) {
                        if (GameScreen.isRecordQualified()) {
                            GameScreen.phase2 = 0;
                            game.setScene((byte) 10);
                            break;
                        }
                        game.recordScore(null);
                        setMode((byte) 11);
                        break;
                    }
                    game.recordScore(null);
                    // While disconnect is set, the score is recorded but the menu is not entered.
                    if (!disconnect) {
                        GameScreen.phase2 = 0;
                        returnToMenu();
                    }
                    break;
                default:
                    break;
            }
            // With bonusMode 2, actionPending stays set, so the choice is handled again on the
            // next frame.
            if (bonusMode != 2) actionPending = false;

        }
        if (lines != null) {
            // Same 2-frame line scrolling as in mode 11, but driven by cursor instead of phase2.
            if (active2 && (cursor > 0 || (cursor == 0 && animTimer > 0))) {
                animTimer -= 6;
                if (animTimer <= 0 && cursor > 0) {
                    cursor--;
                    animTimer = 12;
                }
            }
            if (active3 && cursor < lines.length - visibleLines) {
                animTimer += 6;
                if (animTimer >= 12) {
                    cursor++;
                    animTimer = 0;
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
        if (scrollY > 1800 && !active && !blackout && frame % 10 == 9) {

            // In mode 0 nothing spawns while scrollY is within one screen height of 3600.
            boolean inNoSpawnZone = GameScreen.mode == 0 && scrollY > 3600 - GameScreen.screenHeight && scrollY < 3600 + GameScreen.screenHeight;
            // 密度調整
            int slotLimit = depth / 300 < 10 ? depth / 300 : 10;
            if (GameScreen.randomInt(50) > 46 - slotLimit && !inNoSpawnZone) {
                // At depth 300 or less exactly one hazard spawns; deeper, between 1 and slotLimit.
                byte spawnCount = (byte) (depth > 300 ? GameScreen.randomInt(slotLimit) + 1 : 1);
                for (int index = 0; index < spawnCount; index++) {
                    active = true;
                    // Partial Fisher-Yates shuffle: the picked column is swapped to the tail, so
                    // columns within one burst never repeat, and the static table stays permuted
                    // into the next burst.
                    int swapPos = GameScreen.randomInt(15 - index);
                    byte column = indexTable[swapPos];
                    indexTable[swapPos] = indexTable[15 - index - 1];
                    indexTable[15 - index - 1] = column;
                    // Column x is -2 + column * 12, plus 1 past column 6 (column 0 gives -2,
                    // column 7 gives 83), so no column yields 0 and 0 can mark a free slot.
                    fallingPositions[index * 2 + 0] = (short) (-2 + column * 12 + (column > 6 ? 1 : 0));
                    fallingPositions[index * 2 + 1] = (short) (scrollY + 20);
                }
                if (active) {
                    SoundManager.vibrate();
                    activeTimer = 0;
                }
            }
        }
        if (active) {
            activeTimer++;
            // Hazards stay frozen for the first 10 frames after a spawn before they move or can
            // hit.
            if (activeTimer > 10) {
                byte emptySlots = 0;
                short hazardW = Keypad.widths[7];
                short hazardH = Keypad.heights[7];
                short playerW = Keypad.widths[120];
                byte playerH = actors[0].baseTile;
                int playerX = actors[0].startX - playerW / 2;
                int playerY = actors[0].startY - playerH;
                for (int index = 0; index < 8; index++) {
                    if (fallingPositions[index * 2 + 0] == 0) {
                        emptySlots++;
                    } else {
                        int xSlot = index * 2 + 0;
                        int ySlot = index * 2 + 1;
                        // cooldowns[0] must be 0, so a hit is ignored until another part of the
                        // code counts it back down from 8.
                        if (cooldowns[0] == 0 && Keypad.overlaps(fallingPositions[xSlot], fallingPositions[ySlot], hazardW, hazardH, playerX, playerY, playerW, playerH)) {
                            // Energy change is 5 * (animStep - 5); animStep 2 gives -15, animStep
                            // 5 gives 0. The sum is narrowed to byte.
                            actors[0].energy += (byte) (5 * (-5 + actors[0].animStep));
                            SoundManager.vibrate();
                            cooldowns[0] = 8;
                            // The hazard that hit is pushed one screen down so it drops off after
                            // its next move instead of hitting again.
                            fallingPositions[ySlot] += GameScreen.screenHeight;
                            result = 12;
                            Keypad.clearKey(1);
                        }

                        fallingPositions[ySlot] += (short) (speed + GameScreen.randomInt(10) + 10);
                        // A hazard below the visible area is cleared to 0, 0 and counted as free.
                        if (fallingPositions[ySlot] > scrollY + GameScreen.screenHeight) {
                            fallingPositions[xSlot] = 0;
                            fallingPositions[ySlot] = 0;
                            emptySlots++;
                        }
                    }
                }
                // Spawning resumes only after all 8 slots are free again, since active blocks new
                // bursts.
                if (emptySlots >= 8) active = false;
            }
        }
        return (byte) result;
    }

    private void addScore(int actorIndex, int amount) {
        if (GameScreen.mode != 2 || GameScreen.stageType == 1 || GameScreen.stageType == 2) {

            // Scores saturate at 2147483646 instead of growing further; only modes other than 2,
            // or stage types 1 and 2, score at all.
            if (actors[actorIndex].score + amount <= 2147483646) {
                actors[actorIndex].score += amount;
                return;
            }
            actors[actorIndex].score = 2147483646;
        }
    }
}
