// Drawing of the scrolling track, the HUD and the main scene with actors, obstacles and bonus overlays.
public final class GameScreen2 implements Scene {
    public GameScreen game;

    public long startTime = 0L;
    public byte mode = -1;
    public String str;
    public String[] strStage;
    public byte stageFlash;
    public boolean pregameActive;
    public boolean endgameActive;
    public int counter;
    public byte attackMaskA;
    public byte attackMaskB;
    public byte attackMaskC;
    public int stoneCount;
    public int fillTimer;
    public byte[] targetIndex;     // per player: index of the targeted obstacle
    /**
     * Entries are indices into Keypad.bgHeights. The tile search in drawTrack finds a tile only
     * for offsets within the sum of their heights; beyond that, idx and start stay 0.
     */
    public final byte[] pairSizes = {2, 3, 2, 3};  // background tiles repeated in the track loop

    public int scrollY;
    public short depth;
    public short[] itemPos;        // x, y pairs; x == 0 marks an empty slot
    public boolean spawnActive;
    public byte spawnPhase;
    public Actor[] actors;
    public byte actorCount;
    public static int[] actorInvTimer;
    public Obstacle[] obstacles;
    public short markerY;
    public int limit;
    public boolean bonusActive;
    public byte bonusOffset = 0;
    public short[] streaks;        // x, y, length triples
    public boolean debugMode = false;

    public int treasureAnim;
    public int treasureX;
    public int infoAnim;
    public int infoX;
    public boolean countActive;
    public int debugCount;
    public byte lastSound = -1;
    public int shakeX = 0;
    /**
     * Computed once when the class initializes, from whatever GameScreen.screenHeight holds at
     * that moment.
     */
    public static final int THIRD_HEIGHT = GameScreen.screenHeight / 3;

    private void drawGround(Graphics2 g) {
        drawTrack(g, 0);
        // Subtraction binds tighter than >>, so the y is (screenHeight - animHeights[3]) / 4,
        // rounded down.
        Keypad.drawAnim(g, 3, GameScreen.screenWidth >> 1, GameScreen.screenHeight - Keypad.animHeights[3] >> 2, 0);
        Keypad.drawAnim(g, treasureAnim, treasureX, 295, 0);
        Keypad.drawAnim(g, infoAnim, infoX, 295, 0);
        g.reset();
        if (!countActive) {
            g.drawImage(40, 60, 295);
            g.drawImage(40, 0, 295);
            g.drawImage(40, 120, 295);
            g.drawImage(40, 180, 295);
        } else if (GameScreen.mode != 2) {
            g.drawImage(40, 60, 295);
            // The image at x 60 stays; the other three show when fillTimer % 3 is 1 or 2 and are
            // hidden when it is 0.
            if (fillTimer % 3 >= 1) {
                g.drawImage(40, 0, 295);
                g.drawImage(40, 120, 295);
                g.drawImage(40, 180, 295);
            }
        } else {
            g.drawImage(40, 0, 295);
            g.drawImage(40, 120, 295);
            // In mode 2 the images at x 0 and 120 stay, and the other two blink on the same
            // three-tick cycle.
            if (fillTimer % 3 >= 1) {
                g.drawImage(40, 60, 295);
                g.drawImage(40, 180, 295);
            }
        }
        g.reset();
        byte hudY;
        // The HUD starts half its height above the screen and slides down 2 px per fillTimer tick
        // after tick 20, then stays at 0. With imageHeights[2] at 20, fillTimer 22 gives -6 and 25
        // gives 0.
        if ((hudY = (byte) (-Keypad.imageHeights[2] / 2 + 2 * (fillTimer - 20))) > 0)
            hudY = 0;
        drawHud(g, 0, hudY);
    }

    // Draws the scrolling background; frm is the horizontal shake offset.
    private void drawTrack(Graphics2 g, int frm) {
        if (GameScreen.mode == 0) {
            // The mode-0 track moves at a sixth of scrollY and goes through five stages. First
            // background 1 alone, then background 1 followed by the first two loop tiles, then the
            // repeating loop. Next comes the last loop screen followed by end pieces 4 and 5, and
            // last the end pieces scroll until piece 5 sits on the screen bottom.
            int pos = scrollY / 6;
            // Integer division gives the number of whole 1028-px loops; with bgHeights[1] at 300,
            // (1500 - 300) / 1028 is 1.
            int loops = (1500 - Keypad.bgHeights[1]) / 1028;
            if (pos < Keypad.bgHeights[1] - GameScreen.screenHeight) {
                Keypad.drawBackground(g, 1, 0 + frm, -pos, 0);
            } else {
                if (pos >= Keypad.bgHeights[1]) {
                    if (pos < Keypad.bgHeights[1] + 1028 * loops - GameScreen.screenHeight) {
                        int offset = (pos - Keypad.bgHeights[1]) % 1028;
                        int top = 0;
                        int start = 0;
                        int idx = 0;
                        for (int k = 0; k < pairSizes.length; k++) {
                            // With <=, an offset exactly on a tile boundary picks the tile ending
                            // there, which lands fully above the screen. The do-while then covers
                            // the screen with the following tiles.
                            if (offset <= top + Keypad.bgHeights[pairSizes[k]]) {
                                idx = k;
                                start = top;
                                break;
                            }
                            top += Keypad.bgHeights[pairSizes[k]];
                        }
                        int y = start - offset;
                        do {
                            g.reset();
                            g.setColor(0xFF0000);
                            // The red line is filled before the tile, so it shows only through
                            // transparent pixels in the tile's last two rows.
                            g.fillRect(2 + frm, y + Keypad.bgHeights[pairSizes[idx]] - 2, 172, 2);
                            Keypad.drawBackground(g, pairSizes[idx], 0 + frm, y, 0);
                            y += Keypad.bgHeights[pairSizes[idx]];
                            idx = (idx + 1) % pairSizes.length;
                        } while (y <= GameScreen.screenHeight);
                        return;
                    }
                    byte[] hw = {4, 5};
                    int endHeight = Keypad.bgHeights[4] + Keypad.bgHeights[5];
                    if (pos < Keypad.bgHeights[1] + 1028 * loops) {
                        int offset = (pos - Keypad.bgHeights[1]) % 1028;
                        int top = 0;
                        int start = 0;
                        int idx = 0;
                        for (int k = 0; k < pairSizes.length; k++) {
                            if (offset < top + Keypad.bgHeights[pairSizes[k]]) {
                                idx = k;
                                start = top;
                                break;
                            }
                            if (offset >= 708 && offset <= 712)
                                top += Keypad.bgHeights[pairSizes[k]] - 3;
                            else
                                top += Keypad.bgHeights[pairSizes[k]];
                        }
                        int y = start - offset;
                        Keypad.drawBackground(g, pairSizes[idx], 0 + frm, y, 0);
                        // Only one loop tile is drawn here; the end pieces fill the space below it
                        // when it ends above the screen bottom.
                        if (y + Keypad.bgHeights[pairSizes[idx]] < GameScreen.screenHeight) {
                            int endY = y + Keypad.bgHeights[pairSizes[idx]];
                            Keypad.drawBackground(g, hw[0], 0 + frm, endY, 0);
                            Keypad.drawBackground(g, hw[1], 0 + frm, endY + Keypad.bgHeights[hw[0]], 0);
                        }
                        return;
                    }
                    int past;
                    // past counts pixels scrolled beyond the loop. While both end pieces still
                    // reach below the screen they scroll; otherwise piece 5 is pinned to the
                    // bottom.
                    if (-(past = pos - Keypad.bgHeights[1] - 1028 * loops) + endHeight > GameScreen.screenHeight) {
                        g.reset();
                        // Piece 4 is skipped once it lies entirely above the screen.
                        if (-past + Keypad.bgHeights[hw[0]] > 0)
                            Keypad.drawBackground(g, hw[0], 0 + frm, 0 - past, 0);
                        if (-past + Keypad.bgHeights[hw[0]] + Keypad.bgHeights[hw[1]] > 0) {
                            Keypad.drawBackground(g, hw[1], 0 + frm, Keypad.bgHeights[hw[0]] - past, 0);
                            // Animation 5 sits 158 px below the top of piece 5 in both branches,
                            // so it does not jump when piece 5 becomes pinned.
                            Keypad.drawAnim(g, 5, 100, 158 + Keypad.bgHeights[hw[0]] - past, 0);
                            return;
                        }
                    } else {
                        g.reset();
                        Keypad.drawBackground(g, 5, 0 + frm, GameScreen.screenHeight - Keypad.bgHeights[5], 0);
                        Keypad.drawAnim(g, 5, 100, 158 + GameScreen.screenHeight - Keypad.bgHeights[5], 0);
                    }
                    return;
                }
                Keypad.drawBackground(g, 1, 0 + frm, -pos, 0);
                g.reset();
                g.setColor(0xFF0000);
                // Same as in the loop: the line shows only through transparent rows at the bottom
                // of the tile drawn over it.
                g.fillRect(0 + frm, Keypad.bgHeights[pairSizes[0]] + Keypad.bgHeights[1] - pos - 2, 176, 2);
                Keypad.drawBackground(g, pairSizes[0], 0 + frm, Keypad.bgHeights[1] - pos, 0);
                if (Keypad.bgHeights[pairSizes[0]] + Keypad.bgHeights[1] - pos < GameScreen.screenHeight) {
                    Keypad.drawBackground(g, pairSizes[1], 0 + frm, Keypad.bgHeights[pairSizes[0]] + Keypad.bgHeights[1] - pos, 0);
                }
                g.reset();
            }
        } else if (GameScreen.mode == 1 || GameScreen.mode == 2) {
            // Modes 1 and 2 scroll at a quarter of scrollY; in mode 2 with stageType 0 the
            // background stands still.
            int screenScroll = scrollY >> 2;
            if (GameScreen.mode == 2 && GameScreen.stageType == 0)
                screenScroll = 0;
            if (screenScroll < Keypad.bgHeights[6] - GameScreen.screenHeight) {
                Keypad.drawBackground(g, 6, 0 + frm, -screenScroll, 0);
                return;
            }
            if (screenScroll < Keypad.bgHeights[6]) {
                Keypad.drawBackground(g, 6, 0 + frm, -screenScroll, 0);
                Keypad.drawBackground(g, 7, -1 + frm, -screenScroll + Keypad.bgHeights[6], 0);
                return;
            }
            // Once background 6 has left the screen, background 7 repeats with period
            // bgHeights[7]. The two copies drawn here fill the screen only while bgHeights[7] is
            // at least screenHeight.
            int tileOffset = (screenScroll - Keypad.bgHeights[6]) % Keypad.bgHeights[7];
            Keypad.drawBackground(g, 7, -1 + frm, -tileOffset, 0);
            if (-tileOffset + Keypad.bgHeights[7] < GameScreen.screenHeight) {
                Keypad.drawBackground(g, 7, -1 + frm, -tileOffset + Keypad.bgHeights[7], 0);
            }
        }
    }

    // Shifts the scroll position and everything placed on the track up by four tile heights
    private void wrapScroll() {
        // Subtracting four tile heights from scrollY lowers scrollY >> 2 by exactly one
        // bgHeights[7], so the repeating tile in drawTrack stays on the same pixel. With
        // bgHeights[7] at 100, wrap is 400 and the tile offset is unchanged.
        int wrap = Keypad.bgHeights[7] << 2;
        scrollY = (short) (scrollY - wrap);
        // Each value shifted here is drawn at its y minus scrollY, so it must drop by the same
        // wrap or it jumps on screen by wrap pixels.
        actors[0].startY -= wrap;
        counter -= wrap;
        for (int i = 0; i < obstacles.length; i++) {
            // Obstacles with state -1 are not drawn, so their y is left as is.
            if (obstacles[i].state != -1)
                obstacles[i].y -= wrap;
        }
        markerY -= wrap;
        if (spawnActive) {
            // Slots whose x is 0 are empty and keep their y.
            for (int i = 0; i < itemPos.length; i += 2) {
                if (itemPos[i + 0] != 0)
                    itemPos[i + 1] -= wrap;
            }
        }
    }

    private void drawHud(Graphics2 g, int frm, int offsetY) {
        if (GameScreen.mode != 2) {
            g.reset();
            g.drawImage(2, 0 + frm, offsetY);
            g.drawImageTransformed(2, Keypad.imageWidths[2] + frm, offsetY, 1);
            g.drawImage(3, (GameScreen.screenWidth - Keypad.imageWidths[3] >> 1) + frm, offsetY + 1);
            // Bar width scales with energy out of 100, so a 40-px bar at energy 55 is 22 px wide.
            g.drawRegion(4, (GameScreen.screenWidth - Keypad.imageWidths[4] >> 1) + frm, offsetY + 5, Keypad.imageWidths[4] * actors[0].energy / 100, Keypad.imageHeights[4], 0, 0);
            g.reset();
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
            GameScreen.mediumFont.drawString(g, 2 + (Keypad.imageWidths[3] >> 1), offsetY + 3, depthText, (byte) 1);
            GameScreen.mediumFont.drawString(g, -7 + GameScreen.screenWidth - (Keypad.imageWidths[3] >> 1), offsetY + 3, scoreText, (byte) 1);
            return;
        }
        g.reset();
        g.drawImage(2, 0 + frm, offsetY + 0);
        g.drawImageTransformed(2, Keypad.imageWidths[2] + frm, offsetY + 0, 1);
        g.drawImageTransformed(189, (GameScreen.screenWidth >> 1) - Keypad.imageWidths[189] + frm, offsetY + 0, 1);
        g.drawImage(189, (GameScreen.screenWidth >> 1) + frm, offsetY + 0);
        // largeFont is shared, so style 1 is set back to 0 once the timer is drawn.
        GameScreen.largeFont.setStyle(1);
        GameScreen.largeFont.drawString(g, (GameScreen.screenWidth >> 1) + frm, offsetY + 0, "time", (byte) 1);
        // The timer shows counter divided by 10, so counter 137 shows as 13.
        GameScreen.largeFont.drawString(g, (GameScreen.screenWidth >> 1) + frm, offsetY + 10, new StringBuffer().append("").append(counter / 10).toString(), (byte) 1);
        GameScreen.largeFont.setStyle(0);
        switch (GameScreen.stageType) {
            case 0:
                GameScreen.mediumFont.drawString(g, 40 + frm, offsetY + 4, "1P", (byte) 1);
                GameScreen.mediumFont.drawString(g, GameScreen.screenWidth - 40 + frm, offsetY + 4, "2P", (byte) 1);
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
                GameScreen.mediumFont.drawString(g, (GameScreen.screenWidth - 30 >> 2) + frm, offsetY + 4, new StringBuffer().append("1P:").append(scoreText).toString(), (byte) 1);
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
                GameScreen.mediumFont.drawString(g, (GameScreen.screenWidth >> 1) + 15 + (GameScreen.screenWidth - 30 >> 2) + frm, offsetY + 4, new StringBuffer().append("2P:").append(scoreText2).toString(), (byte) 1);
                return;
            }
            case 2:
            case 4:
                GameScreen.mediumFont.drawText(g, 3 + frm, offsetY + 4, "1P");
                GameScreen.mediumFont.drawText(g, 164 + frm, offsetY + 4, "2P");
                g.drawImage(3, 22 + frm, offsetY + 1);
                g.drawImage(3, 188 + frm, offsetY + 1);
                g.drawRegion(4, 23 + frm, offsetY + 5, Keypad.imageWidths[4] * actors[0].energy / 100, Keypad.imageHeights[4], 0, 0);
                g.drawRegion(4, 189, offsetY + 5, Keypad.imageWidths[4] * actors[1].energy / 100, Keypad.imageHeights[4], 0, 0);
                break;
            case 3: {
                GameScreen.mediumFont.drawText(g, 3 + frm, offsetY + 4, "1P");
                GameScreen.mediumFont.drawText(g, 166, offsetY + 4, "2P");
                // Two icons per direction: the second one when the player's phase contains the mask
                int[] icons;
                // icons holds five pairs, so mapDirection must return 0 to 4. A mask of 0 always
                // matches and picks the second icon of its pair.
                int iconA = (icons = new int[]{195, 190, 196, 191, 197, 192, 198, 193, 199, 194})[mapDirection((int) attackMaskA) * 2 + ((attackMaskA & actors[0].phase) == attackMaskA ? 1 : 0)];
                int iconB = icons[mapDirection((int) attackMaskB) * 2 + ((attackMaskB & actors[0].phase) == attackMaskB ? 1 : 0)];
                int iconC = icons[mapDirection((int) attackMaskC) * 2 + ((attackMaskC & actors[0].phase) == attackMaskC ? 1 : 0)];
                // The icons share a bottom edge at offsetY + 17 and sit side by side with 1-px
                // gaps.
                g.drawImage(iconA, 22 + frm, offsetY + 17 - Keypad.imageHeights[iconA]);
                g.drawImage(iconB, 22 + Keypad.imageWidths[iconA] + 1 + frm, offsetY + 17 - Keypad.imageHeights[iconB]);
                g.drawImage(iconC, 22 + Keypad.imageWidths[iconA] + Keypad.imageWidths[iconB] + 2 + frm, offsetY + 17 - Keypad.imageHeights[iconC]);
                int iconA2 = icons[mapDirection((int) attackMaskA) * 2 + ((attackMaskA & actors[1].phase) == attackMaskA ? 1 : 0)];
                int iconB2 = icons[mapDirection((int) attackMaskB) * 2 + ((attackMaskB & actors[1].phase) == attackMaskB ? 1 : 0)];
                int iconC2 = icons[mapDirection((int) attackMaskC) * 2 + ((attackMaskC & actors[1].phase) == attackMaskC ? 1 : 0)];
                g.drawImage(iconA2, 188, offsetY + 17 - Keypad.imageHeights[iconA2]);
                g.drawImage(iconB2, 188 + Keypad.imageWidths[iconA2] + 1, offsetY + 17 - Keypad.imageHeights[iconB2]);
                g.drawImage(iconC2, 188 + Keypad.imageWidths[iconA2] + Keypad.imageWidths[iconB2] + 2, offsetY + 17 - Keypad.imageHeights[iconC2]);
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
        if (spawnActive && spawnPhase < 10)
            shakeX = (spawnPhase % 3 - 1) * 3;
        else
            shakeX = 0;

        // shakeX cycles -3, 0, 3 as spawnPhase runs from 0 to 9.
        drawTrack(g, shakeX);
        if (bonusActive) {
            g.reset();
            for (int ty = 0; ty < GameScreen.screenHeight; ty += Keypad.imageHeights[118]) {
                g.drawImage(118, 0 + shakeX, ty);
                g.drawImageTransformed(118, Keypad.imageWidths[118] + shakeX, ty, 1);
            }
            // streaks holds x, y and length for 15 streaks, so it needs at least 45 entries.
            for (int i = 0; i < 15; i++) {
                g.setColor(16777214);
                g.fillRect(streaks[i * 3 + 0] + shakeX, streaks[i * 3 + 1], 1, streaks[i * 3 + 2]);
            }
        }
        for (int i = 0; i < obstacles.length; i++) {
            // In mode 2 with stageType 0, obstacles lower than 303 px on screen are hidden; the
            // row of image 40 is drawn along that line right after.
            if (obstacles[i].state != -1 && (GameScreen.mode != 2 || GameScreen.stageType != 0 || obstacles[i].y - scrollY <= 303)) {
                if (obstacles[i].variant > -1)
                    obstacles[i].draw(g, 0 + shakeX, scrollY);
                else
                    obstacles[i].draw(g, 0 + shakeX, scrollY - 2);
            }
        }
        if (GameScreen.mode == 2 && GameScreen.stageType == 0) {
            g.drawImage(40, 60 + shakeX, 303);
            g.drawImage(40, 0 + shakeX, 303);
            g.drawImage(40, 120 + shakeX, 303);
            g.drawImage(40, 180 + shakeX, 303);
        }
        g.setColor(0xFF0066);
        if (debugMode) {
            g.drawString(new StringBuffer().append("").append(scrollY).append(" / ").append(limit - 200).toString(), 15 + shakeX, GameScreen.screenHeight - 15);
            g.drawString(new StringBuffer().append("").append(lastSound).append("/").append(SoundManager.getCurrentId()).append(" cnt : ").append(debugCount).toString(), GameScreen.screenWidth - 80 + shakeX, GameScreen.screenHeight - 15);
        }
        // Counting down draws actor 0 last, above the others. All effects are drawn in this first
        // pass, so no effect covers any actor.
        for (int d = actorCount - 1; d >= 0; d--) {
            switch (actors[d].lastAction) {
                case 5:
                    if (actors[d].moveFlag > 0 && (actors[d].action <= 2 || actors[d].action == 13))
                        Keypad.drawAnim(g, 2, actors[d].startX + shakeX, actors[d].startY - 30 - scrollY, 0);
                    break;
                case 6:
                    g.reset();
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
                        Keypad.drawAnim(g, Obstacle.animIds[actors[d].lastAction], actors[d].startX + shakeX, actors[d].startY - 35 - actors[d].moveFlag * 3 - scrollY, 0);
                        g.reset();
                    }
                    break;
                default:
                    break;
            }
            if (actors[d].action == 12) {
                // Kind 0 is raised 6 px, any other kind 1 px.
                int lift = actors[d].kind == 0 ? 6 : 1;
                Keypad.drawAnim(g, 1, actors[d].startX - 0 + shakeX, actors[d].startY - (byte) lift - scrollY, 0);
                Keypad.setAnimState(1, false);
            }
            g.reset();
        }
        for (int d = actorCount - 1; d >= 0; d--) {
            // Blink while invincible
            if (actorInvTimer[d] == 0 || actorInvTimer[d] % 2 == 0)
                actors[d].draw(g, 0 + shakeX, scrollY);
            g.reset();
            if (debugMode) {
                g.setColor(0xFF0000);
                g.fillRect(actors[d].startX - 10 + shakeX, actors[d].startY - actors[d].baseTile - 5 - scrollY, 20 * actors[d].energy / 100, 3);
                g.drawString(new StringBuffer().append("").append(actors[d].energy).toString(), actors[d].startX + 15 + shakeX, actors[d].startY - actors[d].baseTile - 5 - scrollY);
                g.drawString(new StringBuffer().append("").append(actors[d].score).toString(), actors[d].startX - 5 + shakeX, actors[d].startY - actors[d].baseTile - 15 - scrollY);
                g.setColor(0x666666);
                g.drawRect(actors[d].startX - 10 + shakeX, actors[d].startY - actors[d].baseTile - 5 - scrollY, 20, 3);
            }
        }
        // targetIndex is read only when lastAction is 3 or 4, so it must hold a valid obstacle
        // index then.
        if (actors[0].lastAction == 3 && obstacles[targetIndex[0]].variant > -1) {
            Keypad.drawAnim(g, 36, obstacles[targetIndex[0]].x - 0 + shakeX, obstacles[targetIndex[0]].y - scrollY, 0);
        } else if (actors[0].lastAction == 4 && obstacles[targetIndex[0]].variant > -1) {
            Keypad.drawAnim(g, 38, obstacles[targetIndex[0]].x - 0 + shakeX, obstacles[targetIndex[0]].y - scrollY, 0);
        }
        if (GameScreen.mode == 2) {
            // Player 2's marker is drawn only in mode 2.
            if (actors[1].lastAction == 3 && obstacles[targetIndex[1]].variant > -1) {
                Keypad.drawAnim(g, 36, obstacles[targetIndex[1]].x - 0 + shakeX, obstacles[targetIndex[1]].y - scrollY, 0);
            } else if (actors[1].lastAction == 4 && obstacles[targetIndex[1]].variant > -1) {
                Keypad.drawAnim(g, 38, obstacles[targetIndex[1]].x - 0 + shakeX, obstacles[targetIndex[1]].y - scrollY, 0);
            }
        }
        g.reset();
        g.setColor(0xFFFF00);
        if (spawnActive) {
            for (int i = 0; i < itemPos.length; i += 2) {
                if (itemPos[i + 0] != 0)
                    g.drawImage(7, itemPos[i + 0] - 0 + shakeX, itemPos[i + 1] - scrollY);
            }
        }
        // Drawn after actors and items, so the HUD covers them.
        drawHud(g, shakeX, 0);
        // Floating bonus text is skipped in mode 2 with stageType 3, where the HUD shows attack
        // icons.
        if (GameScreen.mode != 2 || GameScreen.stageType != 3) {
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
                                int halfWidth = GameScreen.mediumFont.stringWidth(bonusText) / 2;
                                int textX;
                                // The text is kept on screen with a 2-px margin.
                                if (actors[d].startX < halfWidth) {
                                    textX = halfWidth + 2;
                                } else if (actors[d].startX + halfWidth > GameScreen.screenWidth) {
                                    textX = GameScreen.screenWidth - halfWidth - 2;
                                } else {
                                    textX = actors[d].startX;
                                }
                                GameScreen.mediumFont.drawString(g, textX + shakeX, actors[d].startY - 40 - rise - scrollY, bonusText, (byte) 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (bonusActive) {
            Keypad.drawAnim(g, 13, (GameScreen.screenWidth >> 1) - 10, THIRD_HEIGHT, 0);
            // The bonus lines appear only after animation 13 has finished, and they rise 2 px per
            // bonusOffset.
            if (Keypad.animEnded(13)) {
                int textRise = 2 * bonusOffset;
                if (GameScreen.mode == 0) {
                    GameScreen.mediumFont.drawString(g, GameScreen.screenWidth >> 1, 10 + THIRD_HEIGHT + 12 - textRise, "+20000", (byte) 1);
                    GameScreen.mediumFont.drawString(g, (GameScreen.screenWidth >> 1) + shakeX, THIRD_HEIGHT - textRise, new StringBuffer().append("").append(stoneCount).append(" OF 5").toString(), (byte) 1);
                    GameScreen.mediumFont.drawString(g, GameScreen.screenWidth >> 1, -10 + THIRD_HEIGHT - 12 - textRise, "FETCH THE STONE!", (byte) 1);
                } else if (GameScreen.mode == 1) {
                    GameScreen.mediumFont.drawString(g, GameScreen.screenWidth >> 1, 10 + THIRD_HEIGHT + 12 - textRise, "+20000", (byte) 1);
                    GameScreen.mediumFont.drawString(g, (GameScreen.screenWidth >> 1) + shakeX, THIRD_HEIGHT - textRise, "FETCH THE STONE!", (byte) 1);
                }
            }
        }
        // The unqualified mode is this screen's own byte field, not GameScreen.mode. The countdown
        // needs GameScreen.mode 2 with stageType 0 and this field at 3.
        if (GameScreen.mode == 2 && GameScreen.stageType == 0 && mode == 3) {
            g.reset();
            g.setColor(16777214);
            // Countdown pie with tenths of a second
            if (100 - counter >= 0) {
                // The pie starts at 90 degrees and loses 3.6 degrees per counter tick. The text
                // shows the remaining 100 - counter in tenths, so counter 25 gives a 270-degree
                // sweep and "7.5".
                g.fillArc((GameScreen.screenWidth >> 1) - 20 + shakeX, (GameScreen.screenHeight >> 1) - 20, 40, 40, 90, 360 - counter * 36 / 10 % 360);
                GameScreen.mediumFont.drawString(g, (GameScreen.screenWidth >> 1) + shakeX, GameScreen.screenHeight - 17 >> 1, new StringBuffer().append("").append((100 - counter) / 10).append(".").append((100 - counter) % 10).toString(), (byte) 1);
                return;
            }
            g.fillArc((GameScreen.screenWidth >> 1) - 20 + shakeX, (GameScreen.screenHeight >> 1) - 20, 40, 40, 0, 360);
            GameScreen.mediumFont.drawString(g, (GameScreen.screenWidth >> 1) + shakeX, GameScreen.screenHeight - 17 >> 1, new StringBuffer().append("").append((100 - counter) / 10).append(".").append((100 - counter) % 10).toString(), (byte) 1);
        }
    }
}
