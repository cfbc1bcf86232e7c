public final class GameScreen2 implements Scene {

    public GameScreen game;
    public long timestamp = 0L;
    public byte phase = -1;
    public String title;
    public String[] lines;
    public String[] labels;
    public byte[] tileData;
    public byte cursor;
    public byte selection;
    public boolean dirty2;
    public boolean actionPending;
    public boolean enabled;
    public boolean visible;
    public int counter;
    public int matchTime;
    public byte attackType;
    public byte usedItem1;
    public byte usedItem2;
    public int total;
    // Every choice of three distinct bits out of five, highest bit first
    public static final byte[] BIT_TRIPLES = {16, 8, 4, 16, 8, 2, 16, 8, 1, 16, 4, 2, 16, 4, 1, 16, 2, 1, 8, 4, 2, 8, 4, 1, 8, 2,
            1, 4, 2, 1};
    public int frame;
    public byte[] square;
    public int yOffset;
    public Actor[] player;
    public byte actorCount;
    public Obstacle[] enemy;
    public byte[] enemyOffset;
    public boolean paused = false;
    public int attackIndex = 5;
    public int enemySquare;
    public int selectedSlot;
    public int itemEffect;
    public int scrollSpeed = 5;
    public int players;
    public int semantic;
    public int state;
    public boolean useDefaultIndex;
    boolean dirty;
    byte enemyDir = 1;
    /**
     * This counts whole rows of ten tiles. With 57 tiles it is 5, and the last seven tiles fall
     * outside every row.
     */
    public static final int ROW_COUNT = Obstacle.tiles.length / 10;
    public int cellStart;
    /**
     * Connection role set by startConnection: 0 none, 1 server, 2 client.
     */
    public byte rewardType = 0;
    public byte localGameState = -1;
    public String[] reward = null;
    public boolean blockCount;
    public byte result = 0;
    public byte opponentHint = 0;
    public int hitCount = 0;
    public int missCount = 0;
    public int itemGap = 42;
    public int comboCount = 59;
    public String modeNames;
    public static String[] usedItem4;
    public int charIndex;

    /** Send the packet that belongs to the current phase. */
    private void sendStateUpdate() {
        switch (phase) {
            case 3:
            case 14: {
                // Host: build 41-byte state packet with actor and obstacle data
                final byte[] array = new byte[41];
                array[0] = 12;
                final byte[] array2 = shortToBytes((short) yOffset);
                array[1] = array2[0];
                array[2] = array2[1];

                for (int i = 0; i < actorCount; ++i) {
                    final byte[] array3 = shortToBytes(player[i].startX);
                    array[3 + i * 14] = array3[0];
                    array[3 + i * 14 + 1] = array3[1];

                    final byte[] array4 = shortToBytes(player[i].startY);
                    array[5 + i * 14] = array4[0];
                    array[5 + i * 14 + 1] = array4[1];

                    array[7 + i * 14] = player[i].action;
                    array[8 + i * 14] = player[i].moveFlag;

                    array[9 + i * 14] = player[i].lastAction;
                    array[10 + i * 14] = square[i];
                    array[11 + i * 14] = player[i].phase;
                    array[12 + i * 14] = player[i].energy;

                    final byte[] array5 = intToBytes(player[i].score);
                    array[13 + i * 14] = array5[0];
                    array[14 + i * 14] = array5[1];
                    array[15 + i * 14] = array5[2];
                    array[16 + i * 14] = array5[3];
                }
                // This is the first byte after two 14-byte actor blocks: 3 + 2 × 14 = 31.
                byte b = 31;
                for (byte b2 = 0; b2 < enemy.length; ++b2) {
                    final byte[] array6 = array;
                    final int index = b++;
                    final byte frameByte = enemy[b2].frame;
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
                        // Type 9 carries every enemyOffset byte after the type byte.
                        final byte[] array = new byte[enemyOffset.length + 1];
                        array[0] = 9;
                        System.arraycopy(enemyOffset, 0, array, 1, enemyOffset.length);
                        sendPacket(array);
                        return;
                    }
                    case 9: {
                        // Stage type 3 also reports attackType and both used items. Other stages
                        // send a bare 14.
                        if (GameScreen.stageType == 3) {
                            sendPacket(new byte[]{13, attackType, usedItem1, usedItem2});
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
                    sendPacket(new byte[]{4, GameScreen.stageType});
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
                    // byte 2 (score, then energy), and matchTime fills bytes 12–15. Two actors
                    // fill bytes 2–11, so a third would overwrite matchTime.
                    final byte[] array = new byte[16];
                    array[0] = 21;
                    array[1] = result;

                    for (int i = 0; i < actorCount; ++i) {
                        final byte[] array2 = intToBytes(player[i].score);
                        array[2 + i * 5] = array2[0];
                        array[2 + i * 5 + 1] = array2[1];
                        array[2 + i * 5 + 2] = array2[2];
                        array[2 + i * 5 + 3] = array2[3];
                        array[2 + i * 5 + 4] = player[i].energy;
                    }
                    final byte[] array3 = intToBytes(matchTime);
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
                if (localGameState == 1 && rewardType == 1) {
                    // Phase 12 only repeats its own phase number, and only when localGameState is
                    // 1 and the role is server.
                    sendPacket(new byte[]{1, phase});
                    return;
                }
                break;
            }

            case 10: {
                if (localGameState == 1 && rewardType == 1) {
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
            // rewardType 1 or 2 both fail.
            rewardType = 0;
            return false;
        } else {
            switch (role) {
                case 1:
                    boolean serverStarted = BtManager.getInstance().initServer(1, "60606060606012345678901234567890", this);
                    if (!serverStarted) {
                        setLocalState((byte) 3);
                        return false;
                    }
                    setLocalState((byte) 7);
                    break;
                case 2:
                    boolean clientStarted = BtManager.getInstance().initClient("60606060606012345678901234567890", this);
                    if (!clientStarted) {
                        setLocalState((byte) 3);
                        return false;
                    }
                    setLocalState((byte) 8);
            }

            // The role is stored only after setup succeeds. A failed setup returns earlier and
            // leaves the previous role.
            rewardType = role;
            return true;
        }
    }

    /** Set the local connection state and show the corresponding status message. */
    private void setLocalState(byte newState) {
        localGameState = newState;
        switch (newState) {
            case 1:
                reward = GameScreen.mediumFont.wrapText("READY".toCharArray(), 200);
                blockCount = false;
                break;
            case 2:
                reward = GameScreen.mediumFont.wrapText("DISCONNECTED".toCharArray(), 200);
                blockCount = false;
                BtManager.getInstance().abort();
                break;
            case 3:
                reward = GameScreen.mediumFont.wrapText("PLEASE TURN ON THE BLUETOOTH".toCharArray(), 200);
                blockCount = false;
                if (BtManager.getInstance() != null) {
                    BtManager.getInstance().abort();
                }
                break;
            case 4:
                reward = GameScreen.mediumFont.wrapText("ACCEPTED".toCharArray(), 200);
                blockCount = false;
                break;
            case 5:
                reward = GameScreen.mediumFont.wrapText("BLUETOOTH DISABLED".toCharArray(), 200);
                blockCount = false;
                break;
            case 6:
                reward = GameScreen.mediumFont.wrapText("REJECTED".toCharArray(), 200);
                blockCount = false;
                BtManager.getInstance().abort();
                break;
            case 7:
                reward = GameScreen.mediumFont.wrapText("WAITING".toCharArray(), 200);
                // blockCount is true only in the waiting and connecting states.
                blockCount = true;
                break;
            case 8:
                reward = GameScreen.mediumFont.wrapText("CONNECTING".toCharArray(), 200);
                blockCount = true;
                break;
            case 10:
                // States 10 and 11 change the message only for the matching role, but
                // localGameState is stored either way.
                if (rewardType == 2) {
                    reward = GameScreen.mediumFont.wrapText("WAITING SERVER".toCharArray(), 200);
                    blockCount = true;
                }
                break;
            case 11:
                if (rewardType == 1) {
                    reward = GameScreen.mediumFont.wrapText("WAITING CLIENT".toCharArray(), 200);
                    blockCount = true;
                }
                break;
            case 12:
                if (rewardType == 2) {
                    reward = GameScreen.mediumFont.wrapText("READY".toCharArray(), 200);
                    blockCount = false;
                    // The nested call ends in state 1, so localGameState reads 1, not 12 or 13.
                    this.setLocalState((byte) 1);
                }
                break;
            case 13:
                if (rewardType == 1) {
                    reward = GameScreen.mediumFont.wrapText("READY".toCharArray(), 200);
                    blockCount = false;
                    this.setLocalState((byte) 1);
                }
        }

    }

    // ── Drawing ─────────────────────────────────────────────────────

    /** Step the two arrow images and move them toward their target position. */
    private void animateArrows() {
        Display.setImageState(42, false);
        Display.setImageState(59, false);
        // itemGap steps 42 → 47 → 53 while hitCount differs from missCount. Once they match it
        // steps back 53 → 47 → 42, and comboCount follows with 59, 63 and 69. drawArrows draws
        // these two values as its images.
        switch (itemGap) {
            case 42:
                if (hitCount != missCount) {
                    itemGap = 47;
                    comboCount = 63;
                } else {
                    // The target is recomputed only at rest. Cursor 1 gives 115 + 0 + 5 = 120, and
                    // cursor 2 gives 184.
                    missCount = 115 + (cursor - 1) * 64 + 5;
                }
                break;
            case 47:
                if (hitCount != missCount) {
                    itemGap = 53;
                    comboCount = 69;
                } else {
                    itemGap = 42;
                    comboCount = 59;
                }
                break;
            case 53:
                if (hitCount != missCount) {
                    boolean below = hitCount < missCount;
                    hitCount += below ? 15 : -15;
                    // The arrows snap to the target when the gap is under one step. From 100
                    // toward 120, the next step is 115, then 120 directly.
                    if (GameScreen.abs(missCount - hitCount) < 15) {
                        hitCount = missCount;
                    }
                } else {
                    itemGap = 47;
                    comboCount = 63;
                }
        }

    }

    /** Draw the two arrow images on both sides of the screen centre. */
    private void drawArrows(Graphics2 g) {
        // Both images share y = hitCount and sit 20 pixels to either side of the centre.
        Display.drawImage(g, itemGap, (GameScreen.screenWidth >> 1) - 20, hitCount, 0);
        Display.drawImage(g, comboCount, (GameScreen.screenWidth >> 1) + 20, hitCount, 0);
    }

    /** Set a status message — wraps the text at screen width. */
    private void setMessage(String text) {
        modeNames = text;
        // Null or empty text clears the wrapped lines. usedItem4 is static, so every instance
        // shares it.
        if (modeNames == null || modeNames.length() == 0) {
            usedItem4 = null;
        } else {
            usedItem4 = GameScreen.largeFont.wrapText(text.toCharArray(), GameScreen.screenWidth - 40);
        }
    }

    // ── Input ───────────────────────────────────────────────────────

    /** Handle a key press on the game screen. */
    private void handleKey(int key) {
        switch (key) {
            case -7: {
                // Both soft-key cases reset enemy[9].type to -1 and go to phase 3. This one fills
                // enemyOffset with GameScreen.random(21).
                paused = false;
                for (int i = 0; i < enemyOffset.length; ++i) {
                    enemyOffset[i] = (byte) GameScreen.random(21);
                }

                enemy[9].type = (byte) -1;
                this.setPhase((byte) 3);
                break;
            }
            case -6: {
                paused = true;

                // Only in row mode (enemyDir 1) is every offset set to the current cursor.
                if (enemyDir == 1) {
                    for (int i = 0; i < enemyOffset.length; ++i) {
                        enemyOffset[i] = cursor;
                    }
                }

                enemy[9].type = (byte) -1;
                this.setPhase((byte) 3);
                break;
            }
            case -4:
            case 54: {
                if (enemyDir == 0) {
                    // Tile mode cycles the type through 0–14 and copies it into cursor. From -1
                    // this gives 0.
                    enemy[9].type = (byte) ((1 + enemy[9].type) % 15);
                    cursor = enemy[9].type;
                } else if (cursor < ROW_COUNT - 1) {
                    ++cursor;
                }
                break;
            }
            case -3:
            case 52: {
                if (enemyDir == 0) {
                    // Adding 15 before the modulo keeps the result non-negative: type 0 goes to 14
                    // and type -1 to 13.
                    enemy[9].type = (byte) ((-1 + enemy[9].type + 15) % 15);
                    cursor = enemy[9].type;
                } else if (cursor > 0) {
                    --cursor;
                }
                break;
            }
            case -2:
            case 56: {
                if (enemyDir != 1) {
                    // Switching mode resets cursor to 0, because the modes give it different
                    // ranges.
                    enemyDir = 1;
                    cursor = 0;
                }
                break;
            }
            case -1:
            case 50: {
                if (enemyDir != 0) {
                    enemyDir = 0;
                    cursor = 0;
                }
                break;
            }
            case 49: {
                player[0].phase = 31;
                setPhase((byte) 5);
                break;
            }
            case 51: {
                player[0].phase = 31;
                unlockTasks(player[0].score);
                break;
            }
            case 55: {
                setPhase((byte) 15);
                break;
            }
            case 57: {
                player[0].phase = 13;
                setPhase((byte) 7);
                break;
            }
        }

        // Set idle animation frame based on current tile
        switch ((int) (enemy[9].type)) {
            case 1:
                enemy[9].frame = (byte) 10;
                break;
            case 3:
                enemy[9].shift = (byte) -4;
                break;
            case 4:
                enemy[9].shift = (byte) 4;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                enemy[9].frame = (byte) 8;
                // fall through
            default:
                enemy[9].shift = (byte) 0;
        }
    }

    // ── Frame update ────────────────────────────────────────────────

    /** Slide the intro images into place and react to key 3. */
    private void updateIntro() {
        Display.setImageState(65, false);
        Display.setImageState(49, false);
        Display.setImageState(66, false);
        Display.setImageState(48, false);
        Display.setImageState(59, false);
        Display.setImageState(42, false);
        // Image 3 is turned off only once both images have settled and frame exceeds 20.
        if (useDefaultIndex && frame > 20) {
            Display.setImageState(3, false);
        }

        // Move the first image toward its target
        if (selectedSlot < itemEffect) {
            // selectedSlot rises by attackIndex per call and is clamped at itemEffect, so an
            // overshoot is never kept. enemySquare switches to 42 on arrival.
            selectedSlot += attackIndex;
            if (selectedSlot >= itemEffect) {
                selectedSlot = itemEffect;
                enemySquare = 42;
            }
        }

        // Move the second image toward its target
        if (semantic > state) {
            // semantic falls by scrollSpeed to state in the same way, and players switches to 59
            // on arrival.
            semantic -= scrollSpeed;
            if (semantic <= state) {
                semantic = state;
                players = 59;
            }
        }

        if (selectedSlot == itemEffect && semantic == state) {
            useDefaultIndex = true;
        }

        if (Display.keys[3]) {
            // Outside mode 2, or when prevScene is 0, the key only changes phase. In mode 2 the
            // host sends the packet for its current phase, while the client moves to phase 3 and
            // sends {2, 3}.
            if (GameScreen.mode != 2 || GameScreen.prevScene == 0) {
                this.setPhase((byte) 3);
            } else if (rewardType == 1) {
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
        Display.setImageState(5, false);
        Display.setImageState(15, false);
        // A pass starts on frame 1 of every 70. Frames 0 and 2–9 move nothing.
        if (frame % 70 == 1) {
            int waypoint = 60 + GameScreen.random(90);
            // enemy[4].x serves as a direction flag, toggled between 0 and 1 on each pass.
            enemy[4].x = (short) ((1 + enemy[4].x) % 2);
            // With flag 1 the obstacles start at 268 and the actors at screenWidth + 16. With flag
            // 0 they start at -32 and -61.
            int i = enemy[4].x > 0 ? 328 : 28;
            int j = enemy[4].x > 0 ? GameScreen.screenWidth + 16 : -61;
            int action = enemy[4].x > 0 ? 1 : 2;
            for (int num = 0; num < 4; ++num) {
                enemy[num].type = (byte) 0;
                enemy[num].y = (short) waypoint;
                enemy[num].x = (short) (i - 60);
            }
            for (int num = 0; num < 2; ++num) {
                player[num].startX = (short) (j + 45 * num);
                player[num].startY = (short) waypoint;
                player[num].setAction((byte) action);
            }
        } else {
            int n2 = frame % 70;
            // n3 is nonzero when the flag is 0, that is, when the obstacles start at -32 and move
            // right.
            int n3 = enemy[4].x == 0 ? 1 : 0;
            if (n2 >= 10 && n2 < 50) {
                if (n3 != 0) {
                    for (int num = 0; num < 4; ++num) {
                        // Each obstacle moves 21 per frame until it reaches its slot at 28 +
                        // 60·num, and it may pass the slot. Starting from -32, obstacle 0 is at 31
                        // after three steps.
                        if (enemy[num].x < 28 + num * 60) {
                            final Obstacle obstacle2 = enemy[num];
                            obstacle2.x = (short) (obstacle2.x + 21);
                        }
                    }
                    // The actors advance only once the first three obstacles are in their slots.
                    if (enemy[0].x >= 28 && enemy[1].x >= 88 && enemy[2].x >= 148) {
                        for (int num2 = 0; num2 < 2; ++num2) {
                            final Actor actor = player[num2];
                            actor.startX = (short) (actor.startX + 10);
                            player[num2].act((byte) (-1));
                        }
                    }
                } else {
                    for (int num3 = 0; num3 < 4; ++num3) {
                        if (enemy[num3].x > 208 - num3 * 60) {
                            final Obstacle obstacle3 = enemy[num3];
                            obstacle3.x = (short) (obstacle3.x - 20);
                        }
                    }
                    // Moving left, all four must be in place: obstacle 3 at 28, 2 at 88, 1 at 148
                    // and 0 at 208.
                    if (enemy[3].x <= 28 && enemy[2].x <= 88 && enemy[1].x <= 148 && enemy[0].x <= 208) {
                        for (int num4 = 0; num4 < 2; ++num4) {
                            final Actor actor2 = player[num4];
                            actor2.startX = (short) (actor2.startX - 12);
                            player[num4].act((byte) (-1));
                        }
                    }
                }
            } else if (n2 >= 50 && n2 < 70) {
                if (n3 != 0) {
                    for (int num5 = 0; num5 < 4; ++num5) {
                        if (enemy[num5].x < 268) {
                            // The loop stops at the first obstacle that has overtaken the one
                            // before it, so later obstacles only move while the one ahead still
                            // leads.
                            if (num5 > 0 && enemy[num5 - 1].x < enemy[num5].x) {
                                break;
                            }

                            final Obstacle obstacle4 = enemy[num5];
                            obstacle4.x = (short) (obstacle4.x + 20);
                        }
                    }
                } else {
                    for (int num6 = 0; num6 < 4; ++num6) {
                        if (enemy[num6].x > -32) {
                            if (num6 > 0 && enemy[num6 - 1].x > enemy[num6].x) {
                                break;
                            }

                            final Obstacle obstacle5 = enemy[num6];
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
                GameScreen.sceneState = 0;
                if (GameScreen.isRecordQualified()) {
                    GameScreen.taskDone = true;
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
            GameScreen.sceneState = 0;
            if (GameScreen.isRecordQualified()) {
                GameScreen.taskDone = true;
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

}
