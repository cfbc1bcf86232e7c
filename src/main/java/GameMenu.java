/*
 * Runs every menu and message screen around gameplay. Each Scene entry point switches on
 * canvas.getCurrentScene(): load fills items, title and the layout fields, update advances
 * counters, scrolling and the selection arrows, draw hands off to one paint method, and
 * onKeyPressed hands off to one keys handler. Key handlers mostly set selected or the upHeld and
 * downHeld flags, which update consumes on the next frame, or call canvas.setScene. Mode choices
 * are passed on by writing GameScreen's static gameState, game_sceneState and playMode before
 * switching, often to scene 11. load has to run for a scene before draw or key handling there,
 * since those index items and read the layout fields it sets.
 */
import javax.microedition.lcdui.Canvas;

/**
 * One instance serves all scenes, so selected, scrollOffset, timer, items and the arrow fields
 * carry over from one scene to the next unless a load case or handler resets them. load resets
 * selected for scenes 6, 12, 13 and 14 and sets it for scene 7, but leaves it as it was for the
 * title and settings lists.
 */
public final class GameMenu implements Scene
{
    /**
     * Supplies the scene id that every entry point switches on, and takes scene changes through
     * setScene, as well as stop, recordScore and getViewport.
     */
    public GameScreen canvas;

    /**
     * Pixel shift within one row step, subtracted from each drawn line's y in paintScrollList and
     * paintModeIntro. update raises it while scrolling down and lowers it while scrolling up, and
     * changes selected when it passes the ends of a step near 0 and 12.
     */
    public int scrollOffset;

    /**
     * Its meaning depends on the scene: list index in the title, settings, pause, story and task
     * menus; top visible line in scrolling text (scenes 8, 9, 13 and 18 to 21); page 0 to 2 in the
     * high scores; and letter slot 0 to 2 in name entry.
     */
    public int selected;

    /**
     * Wrapped lines of the popup set by setMessage. While this is non-null, onKeyPressed does
     * nothing but dismiss it. Being static, it is not tied to a scene, and in this class only
     * paintTitle and paintStoryMenu draw it, through drawMenuPanel.
     */
    public static String[] messageLines;

    /**
     * Unwrapped text from the last setMessage call. Only its null or empty state is checked, and
     * drawing uses messageLines.
     */
    public String message;

    /**
     * Code of the key currently down, or -9999 after a release. update uses the sentinel to stop
     * key repeat and, in scenes 8, 9 and 13, to clear the direction flags.
     */
    public int heldKey;

    /**
     * Frames left before update repeats heldKey in scenes 8 and 9. onKeyPressed sets it to 5 on
     * every press, including the repeats that update itself triggers.
     */
    public int keyRepeatTimer;

    /**
     * Height of the text window. load sets SCREEN_HEIGHT / 2 - 20 by default and 60 for scene 13,
     * and paintScrollList places its down arrow from it.
     */
    public int contentHeight = 0;

    /**
     * Left edge of the centred text window. It is also the base x for the high-score rows, the
     * name-entry letters and the settings pointer.
     */
    public int contentX = 0;

    /**
     * Width of the text window, 66 pixels narrower than the screen by default and 52 narrower in
     * scene 13. Wrapped text gets 15 pixels less than this.
     */
    public int contentWidth = 0;

    /**
     * Set by key handlers and read by update on the next frame. In scene 7 it means previous page
     * and is cleared every frame. In scenes 8, 9 and 13 it stays set until the key is released, so
     * holding the key keeps scrolling.
     */
    public boolean upHeld;

    /**
     * Counterpart of upHeld for the downward or next-page direction, with the same clearing rules.
     */
    public boolean downHeld;

    /**
     * Left edge that centres the 100-pixel loading bar; on a 240-pixel-wide screen it is (240 -
     * 100) >> 1 = 70.
     */
    public static final int BAR_X = (GameScreen.SCREEN_WIDTH - 100) >> 1;

    /**
     * Top edge that centres the 15-pixel-high bar; on a 320-pixel-tall screen it is (320 - 15) >>
     * 1 = 152.
     */
    public static final int BAR_Y = (GameScreen.SCREEN_HEIGHT - 15) >> 1;
    /**
     * Frame counter shared by several scenes: the logo reveal and its 40-frame limit, the splash
     * blink cycle from 0 to 9, the title idle count toward scene 11, and the loading progress that
     * paintLoading reads. In this class only scene 13's load and keysTitle set it back to 0.
     */
    public int timer = 0;

    /**
     * Top y of the list or text window, derived from contentHeight in load. Scene 13 fixes it at
     * 148.
     */
    public int itemsY = 0;

    /**
     * Lines or labels for the current scene, built by load. The paint and key methods index it
     * with selected, so it has to match the scene before they run.
     */
    public String[] items;

    /**
     * Heading passed to drawBackground, drawTextPanel or drawMessagePanel. load sets it alongside
     * items for the scenes that paint one.
     */
    public String title;

    /**
     * Number of whole lines the text window shows. Scrolling limits the top line to items.length -
     * visibleCount, and painting draws one extra line (mode intro) or two (scroll list) for rows
     * sliding in.
     */
    public int visibleCount;

    /**
     * Three indices into the 27-character alphabet string, one per name letter, where 26 is the
     * space. They start at 0, giving AAA, and load does not reset them, so a later name entry
     * starts from the previous letters.
     */
    public int[] letterIndices = new int[3];

    /**
     * Direction of the last held scroll in scenes 8 and 9. After release, update keeps stepping
     * scrollOffset this way until the partial row is finished.
     */
    public boolean movingDown;

    /**
     * Upward counterpart of movingDown. Settling upward only lowers scrollOffset to 0 and does not
     * change selected.
     */
    public boolean movingUp;

    /**
     * Current y of the two animated arrows drawn by paintArrows. It is shared by the pause, story
     * and task menus and moved only by updateArrows and updateTaskArrows.
     */
    public int arrowY;

    /**
     * Row y the arrows slide toward. The animation retargets it from selected only while the
     * arrows are at rest.
     */
    public int arrowTargetY;

    /**
     * Unit id drawn for the left arrow, which also serves as the animation state: 42 is rest, 47
     * is the step between, and 53 is sliding.
     */
    public int leftArrowAnim;

    /**
     * Unit id for the right arrow, always set together with leftArrowAnim: 59 with 42, 63 with 47
     * and 69 with 53.
     */
    public int rightArrowAnim;

    /**
     * These labels run in the order win, lose, draw. paintHighScores reads vsResults[k] for VS CPU
     * and vsResults[k + 3] for VS 2P in the same order.
     */
    public static final String[] RESULT_LABELS = { "WIN:", "LOSE:", "DRAW:" };

    /**
     * Starts the arrows at rest at y 0 with the pair 42 and 59. items, title and the layout fields
     * stay unset until load runs.
     */
    public GameMenu(GameScreen canvas)
    {
        this.arrowY = 0;
        this.arrowTargetY = 0;
        this.leftArrowAnim = 42;
        this.rightArrowAnim = 59;
        this.canvas = canvas;
    }

    /**
     * Sets the shared layout fields first, then the items, title and selection for the scene.
     * Scene 13 overrides the whole layout and scene 9 overrides visibleCount, so each case's
     * values win over the defaults. Scenes with no case keep the previous items and title.
     */
    public final void load()
    {
        // Example for a 240 by 320 screen: contentWidth 174, contentX 33, contentHeight 140, itemsY
        // (320 - 140) / 4 + 40 = 85. With 12-pixel glyphs, visibleCount is (140 - 8) / 18 = 7.
        contentWidth = GameScreen.SCREEN_WIDTH - 66;
        contentHeight = GameScreen.SCREEN_HEIGHT / 2 - 20;
        contentX = (GameScreen.SCREEN_WIDTH - contentWidth) / 2;
        itemsY = (GameScreen.SCREEN_HEIGHT - contentHeight) / 4 + 40;
        visibleCount = (contentHeight - 8) / (GameScreen.largeFont.getGlyphHeight() + 6);

        switch (canvas.getCurrentScene())
        {
            // The splash only starts sound id 0 and builds no list.
            case 2:
                playSound((byte) 0);
                return;

            case 3:
                // RESUME is listed only when game_sceneState is 3. Everything else in this class
                // indexes items by selected, so selected must stay below the length of whichever
                // list was built.
                if (GameScreen.game_sceneState == 3)
                {
                    // These labels must match the strings keysTitle compares with equals, since a
                    // choice is dispatched by its text rather than its index.
                    items = new String[]
                            {
                                "RESUME", "STORY MODE", "SURVIVAL MODE", "TASK MODE", "HIGH SCORE", "SETTINGS",
                                "INSTRUCTIONS", "ABOUT"
                            };
                }
                else
                {
                    items = new String[]
                            {
                                "STORY MODE", "SURVIVAL MODE", "TASK MODE", "HIGH SCORE", "SETTINGS",
                                "INSTRUCTIONS", "ABOUT"
                            };
                }
                return;

            case 4:
            case 5:
                // The labels show the current SoundManager flags. keysSettings only flips these
                // strings, and key -7 compares their suffixes with the flags to apply the change.
                items = new String[2];
                items[0] = "SOUND";
                if (SoundManager.isSoundEnabled())
                {
                    items[0] = items[0] + " ON";
                }
                else
                {
                    items[0] = items[0] + " OFF";
                }
                items[1] = "VIBRATION";
                if (SoundManager.isVibrateEnabled())
                {
                    items[1] += " ON";
                }
                else
                {
                    items[1] += " OFF";
                }
                // Scenes 4 and 5 share this list and differ only in where keysSettings returns:
                // the title or the pause menu.
                title = "SETTINGS";
                return;

            case 6:
                // Setting arrowTargetY equal to arrowY starts the arrow animation in its
                // resting state. The first updateArrows call then sets the real target from
                // selected.
                arrowTargetY = arrowY;
                // The pause menu opens on RESUME, so once the animation retargets, the arrows aim
                // at row y 88.
                selected = 0;
                items = new String[] { "RESUME", "SETTINGS", "BACK TO TITLE" };
                title = "PAUSED";
                return;

            case 7:
                // Task mode (gameState 2) opens the high scores on page 1, its own records, and
                // any other state opens on page 0. items is not built because paintHighScores does
                // not read it.
                if (GameScreen.gameState != 2)
                {
                    selected = 0;
                }
                else
                {
                    selected = 1;
                }
                title = "HIGH SCORE";
                return;

            case 8:
                // Wrapped to 15 pixels less than the window, for example 159 pixels when
                // contentWidth is 174. The lines become the scrolling rows of paintScrollList.
                items = GameScreen.largeFont.wrapText(("Your goal is to overcome the traps and collect treasure itemss at " +
                        "different checkpoints.\nYou can unlock Survival Mode and Task Mode if you can collect the " +
                        "required points or treasure items in Story Mode.\n" +
                        "4/ Left: Move Left\n" +
                        "6/ Right: Move Right\n\nLeft Soft Key:\n" +
                        "Main Menu\nRight Soft Key:\n" +
                        "Paused\n\nBe aware of the following traps that may lead to game over:\n" +
                        "The player falls out of the screen interface.\n" +
                        "The player is being pushed towards the end tip by other floating platforms.\n" +
                        "The player is caught by the traps and the energy bar will be diminished.\n").toCharArray(),
                        contentWidth - 15);
                title = "INSTRUCTIONS";
                return;

            case 9:
                // Fixed at 9 lines in place of the computed value, so the About text has its own
                // scroll limit.
                visibleCount = 9;
                items = GameScreen.largeFont.wrapText(("Example Studio\nTreasure Hunt Fever\nV.1.0.0\n\n" +
                                                       "Program by Example Studio.\n(c) Example Studio 2007.\n" +
                                                       "All Rights Reserved.\n" +
                                                       "http://studio.example\n").toCharArray(),
                                                        contentWidth - 15);
                title = "ABOUT";
                return;

            case 10:
                // Two labels for paintNameEntry: items[0] heads the score and items[1] heads the
                // three letter slots.
                items = new String[] { "YOUR SCORE", "NAME" };
                title = "HIGH SCORE";
                return;

            case 12:
                // The story menu opens on NEW GAME. Copying arrowY into the target lets
                // updateArrows start at rest and then retarget.
                selected = 0;
                arrowTargetY = arrowY;
                items = new String[] { "NEW GAME", "CONTINUE" };
                title = "STORY MODE";
                return;

            case 13:
                timer = 0;
                selected = 0;
                // Scene 13 uses its own smaller window. On a 240-pixel-wide screen, contentWidth
                // is 240 - 52 = 188, contentX is 26, and visibleCount is 60 / 19 = 3 lines.
                contentWidth = GameScreen.SCREEN_WIDTH - 36 - 10 - 6;
                contentHeight = 60;
                contentX = (GameScreen.SCREEN_WIDTH - contentWidth) / 2;
                itemsY = 148;
                visibleCount = contentHeight / 19;
                // gameState -1 or 0 shows the story introduction and 1 the survival one. Any other
                // value leaves items and title from the previous scene.
                switch (GameScreen.gameState)
                {
                    case -1:
                    case 0:
                        items = GameScreen.largeFont.wrapText(("A new Gold Rush is upon us!" +
                                                            " This virtual world puts you in treasure hunt with a " +
                                                            "Million Dollar reward! " +
                                                            "Get ready to face the new challenges, but watch out for" +
                                                            " the traps, on your way to the grand prize." +
                                                            " Can you manage to survive the terrains of this " +
                                                            "adventurous world and 'Go for the Gold'?").toCharArray(),
                                                            contentWidth - 15);
                        title = "STORY MODE";
                        return;

                    case 1:
                        items = GameScreen.largeFont.wrapText(("Survive and compete for the " +
                                                            "highest score regardless of time limit.").toCharArray(),
                                                            contentWidth - 15);
                        title = "SURVIVAL MODE";
                    // Case 1 falls through to here, which only leaves the inner switch.
                    default:
                        break;
                }
                return;

            case 14:
                selected = 0;
                arrowTargetY = arrowY;
                items = new String[] { "SINGLE PLAY", "BLUETOOTH VS" };
                title = "TASK MODE";
                return;

            case 16:
                // Scenes 16 and 17 get one wrapped question shown by paintGameOver. The yes and no
                // handling is in keysRetrySurvival and keysRetryStory.
                title = "GAME OVER";
                items = GameScreen.largeFont.wrapText("Would you like to retry the game?".toCharArray(),
                        contentWidth - 15);
                return;

            case 17:
                title = "GAME OVER";
                items = GameScreen.largeFont.wrapText(("Would you like to restart the game from " +
                        "the last check point?").toCharArray(),
                        contentWidth - 15);
                return;

            case 18:
                // Erase warning for scene 18, which the story menu opens when a stage is saved.
                // keysConfirmErase handles the answer.
                title = "STORY MODE";
                items = GameScreen.largeFont.wrapText(("This will erase the saved game. " +
                        "Are you sure?").toCharArray(),
                        contentWidth - 15);
                return;

            case 19:
                // Scenes 19, 20 and 21 share this warning text and differ only in title and in
                // which keys handler answers it.
                title = "STORY MODE";
                items = GameScreen.largeFont.wrapText(("This will quit the current game. " +
                        "Are you sure?").toCharArray(),
                        contentWidth - 15);
                return;

            case 20:
                title = "SURVIVAL MODE";
                items = GameScreen.largeFont.wrapText(("This will quit the current game. " +
                        "Are you sure?").toCharArray(),
                        contentWidth - 15);
                return;

            case 21:
                title = "TASK MODE";
                items = GameScreen.largeFont.wrapText(("This will quit the current game. " +
                        "Are you sure?").toCharArray(),
                        contentWidth - 15);
                return;
        }
    }

    /**
     * Stops all sound when the scene is paused. resume decides whether to start it again.
     */
    public final void pause()
    {
        SoundManager.stopAll();
    }

    /**
     * Starts sound id 0 again on resume. It does not on the sound prompt, the logo, the settings
     * opened from pause, the pause menu or the loading scene; those return first.
     */
    public final void resume()
    {
        switch (canvas.getCurrentScene())
        {
            case 0:
            case 1:
            case 5:
            case 6:
            case 15:
                return;
        }

        playSound((byte) 0);
    }

    /**
     * Advances one frame of the current scene. The shared icon animations step first, then the
     * scene's own work, then the title idle check. That check runs after the switch, so it sees
     * any scene change made this frame.
     */
    public final void update()
    {
        // Icon ids 6, 7 and 8, used for the pointer and the up and down arrows, are advanced at the
        // start of every frame.
        Keypad.advanceUnit(8, false);
        Keypad.advanceUnit(7, false);
        Keypad.advanceUnit(6, false);

        switch (canvas.getCurrentScene())
        {
            // Logo scene: paintLogo widens its clip by 8 pixels per frame of timer, and the splash
            // scene follows once timer passes 40.
            case 1:
                timer++;
                if (timer > 40)
                {
                    canvas.setScene((byte) 2);
                }
                break;

            case 2:
                // Splash blink: timer cycles from 0 to 9 and paintSplash shows the prompt while it
                // is 6 or less, seven frames in every ten.
                timer++;
                timer %= 10;
                break;

            case 6:
                updateArrows();
                break;

            case 7:
                // Units 9 and 10 are the page arrows that paintHighScores draws at each side.
                Keypad.advanceUnit(9, false);
                Keypad.advanceUnit(10, false);
                if (upHeld)
                {
                    // Adding 3 before subtracting keeps the remainder non-negative. From page 0,
                    // up gives (0 + 3 - 1) % 3 = 2, wrapping to the last page.
                    selected = ((selected + 3) - 1) % 3;
                }
                if (downHeld)
                {
                    selected = (selected + 1) % 3;
                }
                // Cleared every frame, so each press turns at most one page. Key repeat from
                // update does not run in this scene.
                upHeld = false;
                downHeld = false;
                break;

            case 8:
            case 9:
                // repeat the held key after a short delay
                if (heldKey != -9999)
                {
                    if (keyRepeatTimer > 0)
                    {
                        keyRepeatTimer--;
                        if (keyRepeatTimer == 0)
                        {
                            onKeyPressed(heldKey);
                        }
                    }
                }
                // Scrolling up: offsets above 9 shrink by 2; otherwise selected steps back one
                // line, and once the offset has reached 0 with lines still above, it starts again
                // at 12. At the top line the offset drops by 2 to exactly 0, where the entry test
                // fails and scrolling stops.
                if (upHeld)
                {
                    if ((selected > 0) || ((selected == 0) && (scrollOffset > 0)))
                    {
                        movingDown = false;
                        movingUp = true;
                        if (scrollOffset > 9)
                        {
                            scrollOffset -= 2;
                        }
                        else
                        {
                            if (selected > 0)
                            {
                                selected--;
                            }
                            else if (scrollOffset >= 2)
                            {
                                scrollOffset -= 2;
                            }
                            else
                            {
                                scrollOffset = 0;
                            }
                        }
                        if (scrollOffset <= 0)
                        {
                            if (selected > 0)
                            {
                                scrollOffset = 12;
                            }
                        }
                    }
                }
                if (downHeld)
                {
                    // The top line may go no further than items.length - visibleCount. When the
                    // text fits in the window that bound is 0 or negative, so down does nothing
                    // unless an offset is left over at the bound.
                    if ((selected < items.length - visibleCount) || ((selected == (items.length - visibleCount)) && (scrollOffset > 0)))
                    {
                        movingDown = true;
                        movingUp = false;
                        // Trace from selected 0 and offset 0 with the key held: the offset goes 2,
                        // 4, 6, 8, 10. Each later frame then raises selected by one at offset 10
                        // until the bound is reached, where the offset is set to 12.
                        if (scrollOffset < 9)
                        {
                            scrollOffset += 2;
                        }
                        else
                        {
                            if (selected < items.length - visibleCount)
                            {
                                selected++;
                            }
                            else if (scrollOffset < 10)
                            {
                                scrollOffset += 2;
                            }
                            else
                            {
                                scrollOffset = 12;
                            }
                        }
                        if (scrollOffset >= 12)
                        {
                            if (selected < items.length - visibleCount)
                            {
                                scrollOffset = 0;
                            }
                        }
                    }
                }
                // Settling after release. In the first released frame the flags are still set, so
                // these checks act only from the next frame and finish the partial row in the last
                // direction moved.
                if (heldKey == -9999)
                {
                    if (movingDown &&
                            (!downHeld && (selected < items.length - visibleCount)))
                    {
                        // Going down, the offset climbs by 2 to 12, then returns to 0 with
                        // selected advanced one line; for example 10, then 12, then 0 on the next
                        // line.
                        if (scrollOffset > 0 && scrollOffset < 12)
                        {
                            scrollOffset += 2;
                        }
                        else if (scrollOffset >= 12)
                        {
                            scrollOffset = 0;
                            selected++;
                            movingDown = false;
                        }
                    }
                    if (movingUp &&
                            (!upHeld && (selected > 0)))
                    {
                        if (scrollOffset > 0 && scrollOffset < 12)
                        {
                            scrollOffset -= 2;
                        }
                        else if (scrollOffset <= 0)
                        {
                            scrollOffset = 0;
                            movingUp = false;
                        }
                    }

                    upHeld = false;
                    downHeld = false;
                }
                break;

            case 12:
                updateArrows();
                break;

            case 13:
                timer++;
                // Unlike scenes 8 and 9, nothing settles here. Releasing the key clears both flags
                // before they are read, so scrolling stops wherever the offset stands.
                if (heldKey == -9999)
                {
                    upHeld = false;
                    downHeld = false;
                }
                if (upHeld)
                {
                    // Going up, the offset falls by 6 per frame. From 12 it goes to 6, then 0, and
                    // at 0 with lines above, the same frame steps selected back and sets the
                    // offset to 12 again.
                    if ((selected > 0) || ((selected == 0) && (scrollOffset > 0)))
                    {
                        scrollOffset -= 6;
                        if (scrollOffset <= 0)
                        {
                            if (selected > 0)
                            {
                                selected--;
                                scrollOffset = 12;
                            }
                        }
                    }
                }
                if (downHeld)
                {
                    if (selected < items.length - visibleCount)
                    {
                        // downHeld is always true inside this branch, so the step is 4. The offset
                        // goes 4, 8, then 12 advances selected and returns to 0, one line every
                        // three frames.
                        scrollOffset += 2 + (downHeld ? 2 : 0);
                        if (scrollOffset >= 12)
                        {
                            selected++;
                            scrollOffset = 0;
                        }
                    }
                }
                break;

            case 14:
                updateTaskArrows();
                break;

            case 15:
                updateLoading();
                break;

            default:
                break;
        }

        // Only on the title screen with game_sceneState 0 does idling for over 100 frames move to scene
        // 11.
        if (canvas.getCurrentScene() == 3)
        {
            if (GameScreen.game_sceneState == 0)
            {
                // keysTitle zeroes timer on every key, so any input restarts the 100-frame count.
                // load leaves timer unchanged when the title is entered.
                timer++;
                if (timer > 100)
                {
                    canvas.setScene((byte) 11);
                }
            }
        }
    }

    /**
     * The bar fills from timer with no reference to updateLoading's work. percent = timer * 100 / 220,
     * so timer 110 gives 50%, and anything above 220 is clamped to 100%.
     */
    private void paintLoading(Graphics2 g)
    {
        // The whole screen is filled before the bar, so nothing from the previous scene shows
        // behind it.
        g.setColor(0xf9c575);
        g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        int percent = (timer * 100) / 220;
        if (timer > 220)
        {
            percent = 100;
        }
        // One 1-pixel column per percent, so the filled part covers percent pixels of the
        // 100-pixel frame.
        for (int j = 0; j < percent; j++)
        {
            // Each column is a grey whose three channels all equal 51 + 204 * j / 100. The shade
            // runs from 0x333333 at j 0 to 0x999999 at j 50 and 0xFCFCFC at j 99.
            g.setColor((51 + ((204 * j) / 100) << 16) | (51 + ((204 * j) / 100) << 8) | (51 + ((204 * j) / 100) << 0));
            g.drawRect(BAR_X + j, BAR_Y, 1, 15);
        }
        g.setColor(0xa37941);
        g.drawRect(BAR_X, BAR_Y, 100, 15);
        // Centred using the width of the label with four dots, so LOADING stays in place while the
        // dots are added after it.
        GameScreen.largeFont.drawString(g, BAR_X + ((100 - GameScreen.largeFont.measureString("LOADING ....")) / 2), BAR_Y + 3, "LOADING");
        // percent % 16 runs from 0 to 15, and j / 4 maps that onto at most 4 dot positions. The dots
        // grow and reset as the percentage rises. Dots at the same position are drawn on top of
        // each other.
        for (int j = 0; j <= (percent % 16); j++)
        {
            GameScreen.largeFont.drawString(g, BAR_X + ((100 - GameScreen.largeFont.measureString("LOADING ....")) / 2) +
                    GameScreen.largeFont.measureString("LOADING") + (j / 4) *
                    GameScreen.largeFont.measureString("."), BAR_Y + 3, ".");
        }

        // The percentage text moves along above the bar by half a pixel per percent: 50% is drawn
        // at BAR_X + 25, one glyph height plus 3 above BAR_Y.
        GameScreen.largeFont.drawString(g, BAR_X + (percent / 2), (BAR_Y - GameScreen.largeFont.getGlyphHeight()) - 3, percent + "%");
    }

    /**
     * Five ticks run per frame, so the 230-tick load finishes in 46 frames. During ticks 8 to 214,
     * each tick passes timer - 8 (0 to 206) to the viewport's loadImage.
     */
    private void updateLoading()
    {
        for (int j = 0; j < 5; j++)
        {
            if ((timer >= 8) && (timer < 215))
            {
                // Indices are requested in rising order, one per tick, since timer only increases
                // here.
                canvas.getViewport().loadImage(timer - 8);
            }
            timer++;
            // The loop does not stop at this point, so once timer reaches 230, each remaining tick
            // of that frame also calls setScene(0) and raises timer again.
            if (timer >= 230)
            {
                canvas.setScene((byte) 0);
            }
        }
    }

    private static void playSound(byte id)
    {
        // Every sound this class starts goes through here, with false as the second argument.
        SoundManager.play(id, false);
    }

    public final void draw(Graphics2 g)
    {
        // Scene 11 has no case, so nothing is painted here for it. Each other case matches the
        // keys handler that onKeyPressed picks for the same scene.
        switch (canvas.getCurrentScene())
        {
            case 0:
                paintSoundPrompt(g);
                return;
            case 1:
                paintLogo(g);
                return;
            case 2:
                paintSplash(g);
                return;
            case 3:
                paintTitle(g);
                return;
            case 4:
            case 5:
                paintSettings(g);
                return;
            case 6:
                paintPause(g);
                return;
            case 7:
                paintHighScores(g);
                return;
            case 8:
                paintInstructions(g);
                return;
            case 9:
                paintAbout(g);
                return;
            case 10:
                paintNameEntry(g);
                return;
            case 12:
                paintStoryMenu(g);
                return;
            case 13:
                paintModeIntro(g);
                return;
            case 14:
                paintTaskMenu(g);
                return;
            case 15:
                paintLoading(g);
                return;
            case 16:
            case 17:
                paintGameOver(g);
                return;
            case 18:
                paintConfirmErase(g);
                return;
            case 19:
            case 20:
            case 21:
                paintConfirmQuit(g);
                return;
        }
    }

    private static void paintSoundPrompt(Graphics2 g)
    {
        // The YES and NO soft keys pair with keysSoundPrompt, where -6 turns sound on and -7 turns
        // it off; both then start the logo scene.
        g.setColor(0x05153D);
        g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        GameScreen.mediumFont.drawStringAligned(g,
                GameScreen.SCREEN_WIDTH >> 1,
                (GameScreen.SCREEN_HEIGHT - 12) >> 1,
                "ENABLE SOUND?",
                (byte) 1);

        GameScreen.drawSoftKeys(g, "YES", "NO");
    }

    private void paintLogo(Graphics2 g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        // Centres sprite 0 and clips its width to timer * 8, so the logo is revealed from the left
        // at 8 pixels per frame until timer passes 40 in update.
        int logoX = (GameScreen.SCREEN_WIDTH - Keypad.spriteW[0]) >> 1;
        int logoY = (GameScreen.SCREEN_HEIGHT - Keypad.spriteH[0]) >> 1;
        g.setClip(logoX, logoY, timer * 8, Keypad.spriteH[0]);
        g.drawImage(0, logoX, logoY);
    }

    private void paintSplash(Graphics2 g)
    {
        // The splash image is centred like the logo. The prompt below it blinks with the timer
        // cycle that update keeps for scene 2.
        g.drawImage(1, (GameScreen.SCREEN_WIDTH - Keypad.spriteW[1]) >> 1,
                (GameScreen.SCREEN_HEIGHT - Keypad.spriteH[1]) >> 1);

        if (timer <= 6)
        {
            GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT * 3 / 4, "PRESS ANY KEY", (byte) 1);
        }
    }

    private void paintTitle(Graphics2 g)
    {
        g.drawImage(1, (GameScreen.SCREEN_WIDTH - Keypad.spriteW[1]) >> 1,
                (GameScreen.SCREEN_HEIGHT - Keypad.spriteH[1]) >> 1);

        // Only the selected entry is drawn, at three quarters of the screen height. The up and
        // down keys in keysTitle change which one.
        GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, GameScreen.SCREEN_HEIGHT * 3 / 4, items[selected], (byte) 1);

        // The up arrow is hidden on the first entry and the down arrow on the last, matching the
        // limits in keysTitle.
        if (selected != 0)
        {
            // The arrows sit 16 pixels above and 16 pixels below the entry's y.
            Keypad.drawUnit(g, 7, (GameScreen.SCREEN_WIDTH - Keypad.unitWidth[7]) >> 1,
                    (GameScreen.SCREEN_HEIGHT * 3 / 4 - 13) - 3, 0);
        }
        if (selected != items.length - 1)
        {
            Keypad.drawUnit(g, 8, (GameScreen.SCREEN_WIDTH - Keypad.unitWidth[8]) >> 1,
                    (GameScreen.SCREEN_HEIGHT * 3 / 4) + 13 + 3, 0);
        }

        GameScreen.drawSoftKeys(g, "SELECT", "EXIT");
        // Drawn last so a popup from setMessage covers the menu. messageLines is passed as null
        // when no popup is up.
        GameScreen.drawMenuPanel(g, messageLines);
    }

    private void paintSettings(Graphics2 g)
    {
        GameScreen.drawTextPanel(g, title);
        // Rows are 28 pixels apart, starting at itemsY + 42. With itemsY 85 they land at 127 and
        // 155, and the pointer at 113 and 141, 14 pixels above its row.
        for (int j = 0; j < 2; j++)
        {
            GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, itemsY + 42 + 2 * j * 14, items[j], (byte) 1);
        }
        Keypad.drawUnit(g, 6, contentX, itemsY + 28 + 2 * selected * 14, 0);

        GameScreen.drawSoftKeys(g, "SELECT", "CONFIRM");
    }

    private void paintHighScores(Graphics2 g)
    {
        GameScreen.drawBackground(g, title);

        // Page 0 stacks two group 13 panels: story mode in one that ends at mid-screen, and
        // survival mode in one starting 8 pixels below it.
        if (selected == 0)
        {
            int ypos = (GameScreen.SCREEN_HEIGHT >> 1) - (Keypad.groupHeight[13]);
            Keypad.drawGroup(g, 13,
                    (GameScreen.SCREEN_WIDTH - Keypad.groupWidth[13]) >> 1,
                    ypos, 0);

            ypos += 6;
            GameScreen.mediumFont.drawString(g, contentX + 4, ypos, "STORY MODE");
            ypos += 19;
            // Each rank shows its number, the holder's name from highestMarkBy and the score from
            // highestMark, one glyph height plus 2 apart.
            for (int k = 0; k < 3; k++)
            {
                GameScreen.largeFont.drawStringAligned(g, contentX + 25 + 15, ypos, (k + 1) + ".", (byte) 2);
                GameScreen.largeFont.drawString(g, contentX + 25 + 15, ypos, GameScreen.highestMarkBy[k]);
                GameScreen.largeFont.drawStringAligned(g, contentX + contentWidth - 10, ypos, GameScreen.highestMark[k] + ".", (byte) 2);
                ypos += GameScreen.largeFont.getGlyphHeight() + 2;
            }

            ypos = (GameScreen.SCREEN_HEIGHT >> 1) + 8;
            Keypad.drawGroup(g, 13,
                    (GameScreen.SCREEN_WIDTH - Keypad.groupWidth[13]) >> 1,
                    ypos, 0);

            ypos += 6;
            GameScreen.mediumFont.drawString(g, contentX + 4, ypos, "SURVIVAL MODE");
            ypos += 19;
            for (int k = 0; k < 3; k++)
            {
                GameScreen.largeFont.drawStringAligned(g, contentX + 25 + 15, ypos, (k + 1) + ".", (byte) 2);
                GameScreen.largeFont.drawString(g, contentX + 25 + 15, ypos, GameScreen.survivalMarkBy[k]);
                GameScreen.largeFont.drawStringAligned(g, contentX + contentWidth - 10, ypos, GameScreen.survivalMark[k] + ".", (byte) 2);
                ypos += GameScreen.largeFont.getGlyphHeight() + 2;
            }
        }
        else if (selected == 1)
        {
            int ypos = (GameScreen.SCREEN_HEIGHT - Keypad.groupHeight[14]) >> 1;
            Keypad.drawGroup(g, 14,
                    (GameScreen.SCREEN_WIDTH - Keypad.groupWidth[14]) >> 1,
                    ypos, 0);

            ypos += 6;
            GameScreen.mediumFont.drawString(g, contentX + 4, ypos, "TASK MODE");
            ypos += 22;
            // Five task records, each on two lines: the task name, then the holder and record 12
            // pixels lower, with 14 more pixels before the next task, 26 per task.
            for (int k = 0; k < 5; k++)
            {
                GameScreen.largeFont.drawString(g, contentX + 4, ypos, (k + 1) + "." + GameScreen.taskNames[k]);
                ypos += 12;
                GameScreen.largeFont.drawString(g, contentX + 25, ypos, GameScreen.taskRecordBy[k]);
                String scoreText;
                // tasks 0, 3 and 4 are timed in tenths of a second
                if (k == 0 || k == 3 || k == 4)
                {
                    // Example: taskRecord 57 shows as "5.7s". Untimed tasks show the plain count
                    // followed by a period.
                    scoreText = GameScreen.taskRecord[k] / 10 + "." + GameScreen.taskRecord[k] % 10 + "s";
                }
                else
                {
                    scoreText = GameScreen.taskRecord[k] + ".";
                }
                GameScreen.largeFont.drawStringAligned(g, contentX + contentWidth - 10, ypos, scoreText, (byte) 2);
                ypos += 14;
            }
        }
        else if (selected == 2)
        {
            // Page 2 uses the same two-panel layout as page 0, with VS 2P above reading
            // vsResults[3] to [5] and VS CPU below reading [0] to [2].
            int ypos = (GameScreen.SCREEN_HEIGHT >> 1) - (Keypad.groupHeight[13]);
            Keypad.drawGroup(g, 13,
                    (GameScreen.SCREEN_WIDTH - Keypad.groupWidth[13]) >> 1,
                    ypos, 0);

            ypos += 6;
            GameScreen.mediumFont.drawString(g, contentX + 4, ypos, "VS 2P");
            ypos += 19;
            for (int k = 0; k < 3; k++)
            {
                GameScreen.largeFont.drawStringAligned(g, contentX + 25 + 30, ypos, RESULT_LABELS[k], (byte) 2);
                GameScreen.largeFont.drawStringAligned(g, contentX + contentWidth - 10, ypos, "" + GameScreen.vsResults[k + 3], (byte) 2);
                ypos += GameScreen.largeFont.getGlyphHeight() + 2;
            }

            ypos = (GameScreen.SCREEN_HEIGHT >> 1) + 8;
            Keypad.drawGroup(g, 13,
                    (GameScreen.SCREEN_WIDTH - Keypad.groupWidth[13]) >> 1,
                    ypos, 0);

            ypos += 6;
            GameScreen.mediumFont.drawString(g, contentX + 4, ypos, "VS CPU");
            ypos += 19;
            for (int k = 0; k < 3; k++)
            {
                GameScreen.largeFont.drawStringAligned(g, contentX + 25 + 30, ypos, RESULT_LABELS[k], (byte) 2);
                GameScreen.largeFont.drawStringAligned(g, contentX + contentWidth - 10, ypos, "" + GameScreen.vsResults[k], (byte) 2);
                ypos += GameScreen.largeFont.getGlyphHeight() + 2;
            }
        }

        // Page arrows at both edges at mid-height, drawn on every page. keysHighScores turns pages
        // through upHeld and downHeld.
        Keypad.drawUnit(g, 9, 2 + Keypad.unitAnchorX[9], GameScreen.SCREEN_HEIGHT >> 1, 0);
        Keypad.drawUnit(g, 10, (GameScreen.SCREEN_WIDTH - 28) - Keypad.unitAnchorX[10], GameScreen.SCREEN_HEIGHT >> 1, 0);

        GameScreen.drawSoftKeys(g, null, "BACK");
    }

    private void paintInstructions(Graphics2 g)
    {
        // Uses the window fields that load set for the scene. The same scroll-list drawing serves
        // scenes 18 to 21 with other soft keys.
        GameScreen.drawTextPanel(g, title);
        paintScrollList(g, contentX, itemsY, contentHeight);
        GameScreen.drawSoftKeys(g, null, "BACK");
    }

    private void paintAbout(Graphics2 g)
    {
        // About uses the instruction layout; only its lines and its visibleCount of 9 differ.
        paintInstructions(g);
    }

    private void paintNameEntry(Graphics2 g)
    {
        GameScreen.drawBackground(g, title);

        // Group 15 is drawn at the fixed position 28, 75, whatever the screen size.
        Keypad.drawGroup(g, 15, 28, 75, 0);

        GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 105, items[0], (byte) 1);
        String scoreText;
        // A task-mode score outside stage types 1 and 2 is a time in tenths, so score 123 shows as
        // 12.3s. Any other score prints as a plain number.
        if (GameScreen.gameState == 2 && GameScreen.game_stageType != 1
                && GameScreen.game_stageType != 2)
        {
            scoreText = GameScreen.score / 10 + "." + GameScreen.score % 10 + "s";
        }
        else
        {
            scoreText = "" + GameScreen.score;
        }
        GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 121, scoreText, (byte) 1);
        // The NAME label sits at the middle of group 15, and the letters two line heights below
        // it.
        int ypos = 79 + Keypad.groupHeight[15] / 2;
        GameScreen.largeFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, ypos, items[1], (byte) 1);
        // Three slots 18 pixels apart start 18 pixels left of the window's centre. With contentX
        // 33 and contentWidth 174, xpos is 102 and the slots are at 102, 120 and 138.
        int xpos = contentX + (contentWidth >> 1) - 6 * 3;
        ypos = ypos + 2 * (GameScreen.largeFont.getGlyphHeight() + 1);
        // Arrows 7 and 8 mark the selected slot above and below, 8 pixels left of its x.
        // keysNameEntry changes that slot's letter with the up and down keys.
        Keypad.drawUnit(g, 7, (xpos + selected * 18 - 4) - 4, ypos - 12 - 4, 0);
        for (int k = 0; k < 3; k++)
        {
            GameScreen.mediumFont.drawStringAligned(g, xpos + k * 18, ypos,
                    String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(letterIndices[k])),
                    (byte) 1);
        }
        Keypad.drawUnit(g, 8, (xpos + selected * 18 - 4) - 4, ypos + 12 + 2, 0);

        GameScreen.drawSoftKeys(g, "CONFIRM", null);
    }

    private void paintPause(Graphics2 g)
    {
        GameScreen.drawBackground(g, title);

        // Rows are 64 pixels apart from y 88, the spacing updateArrows aims at, so the arrows line
        // up with the selected row.
        for (int row = 0; row < items.length; row++)
        {
            // Sprite 31 is drawn twice side by side; the second copy is one sprite width to the
            // right, through drawKeepingClip with argument 1.
            g.drawImage(31, 34, 88 + (row * 64));
            g.drawKeepingClip(31, 34 + Keypad.spriteW[31], 88 + (row * 64), 1);

            GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, (88 + (row * 64)) + 10, items[row], (byte) 1);
        }
        paintArrows(g);

        // The pointer, unit 6, sits 8 pixels above the selected row at x 19.
        Keypad.drawUnit(g, 6, 19, (88 + (selected * 64)) - 8, 0);

        GameScreen.drawSoftKeys(g, "SELECT", "BACK");
    }

    private void paintStoryMenu(Graphics2 g)
    {
        GameScreen.drawBackground(g, title);

        for (int row = 0; row < items.length; row++)
        {
            g.drawImage(31, 34, 88 + (row * 64));
            g.drawKeepingClip(31, 34 + Keypad.spriteW[31], 88 + (row * 64), 1);

            GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, (88 + (row * 64)) + 10, items[row], (byte) 1);
        }
        paintArrows(g);

        // The story pointer sits at x 34, level with the row top, without the pause menu's 8-pixel
        // lift.
        Keypad.drawUnit(g, 6, 34, 88 + (selected * 64), 0);

        GameScreen.drawSoftKeys(g, "SELECT", "BACK");

        // Drawn last so any popup covers the menu.
        GameScreen.drawMenuPanel(g, messageLines);
    }

    /**
     * A null or empty text clears the popup, which lets onKeyPressed handle keys again. Any other
     * text is wrapped to 40 pixels less than the screen width, 200 on a 240-pixel screen.
     */
    private void setMessage(String text)
    {
        this.message = text;
        if ((message == null) || (message.length() == 0))
        {
            messageLines = null;
        }
        else
        {
            messageLines = GameScreen.largeFont.wrapText(text.toCharArray(), GameScreen.SCREEN_WIDTH - 40);
        }
    }

    private void paintTaskMenu(Graphics2 g)
    {
        GameScreen.drawBackground(g, title);

        // Group 15 frames the GAME MODE heading, drawn 10 pixels inside it. Rows start at 115
        // instead of 88 to leave room for it.
        Keypad.drawGroup(g, 15, 26, 67, 0);

        GameScreen.mediumFont.drawString(g, 10 + 26, 10 + 67, "GAME MODE:");

        for (int row = 0; row < items.length; row++)
        {
            g.drawImage(31, 34, 115 + (row * 64));
            g.drawKeepingClip(31, 34 + Keypad.spriteW[31], 115 + (row * 64), 1);

            GameScreen.mediumFont.drawStringAligned(g, GameScreen.SCREEN_WIDTH >> 1, 115 + (row * 64) + 10, items[row], (byte) 1);
        }

        paintArrows(g);

        // The pointer is at x 14 on the row top, while updateTaskArrows aims the arrows 5 pixels
        // below the same row.
        Keypad.drawUnit(g, 6, 14, 115 + (selected * 64), 0);

        GameScreen.drawSoftKeys(g, "SELECT", "BACK");
    }

    private void paintModeIntro(Graphics2 g)
    {
        GameScreen.drawMessagePanel(g, title, title);

        g.drawImage(18, (GameScreen.SCREEN_WIDTH - Keypad.spriteW[18]) >> 1, 67 + ((Keypad.groupHeight[13] -
                Keypad.spriteH[18]) >> 1));
        // Draws from the top line selected through selected + visibleCount, one more line than
        // fits, stopping at the end of items, so a line can slide in while scrollOffset is
        // non-zero. With itemsY 148 and no offset, the first line is at y 198.
        int i = selected;
        while (i < ((selected + visibleCount) + 1) && (i < items.length))
        {
            GameScreen.largeFont.drawString(g,
                    contentX + 7 + 4,
                    ((itemsY + ((i - selected) * (GameScreen.largeFont.getGlyphHeight() + 2))) - scrollOffset) + 50,
                    items[i]);
            i++;
        }
        // Sprites 32, 34 and the cut-down sprite 33 are drawn after the text, so they paint over
        // any lines under them.
        g.drawImage(32, 26, 67 + (Keypad.groupHeight[13]) + 17 + 2);
        g.drawKeepingClip(32,
                26 + Keypad.spriteW[32],
                67 + (Keypad.groupHeight[13]) + 17 + 2,
                1);
        g.resetClip();

        g.drawImage(34, 28, (87 + (Keypad.groupHeight[13]) + 17 + 2) + 54);
        g.drawKeepingClip(34, 28 + Keypad.spriteW[34],
                (87 + (Keypad.groupHeight[13]) + 17 + 2) + 54, 1);

        g.drawSprite(33, 26, ((87 + Keypad.groupHeight[13] + 17 + 2 + 30) + Keypad.spriteH[33])
                - 5, Keypad.spriteW[33], 5, 0, -(Keypad.spriteH[33] - 5));
        g.drawTransformed(33, 26 + Keypad.spriteW[33],
                ((87 + Keypad.groupHeight[13] + 17 + 2 + 30) + Keypad.spriteH[33]) - 5,
                Keypad.spriteW[33], 5, 0, -(Keypad.spriteH[33] - 5),
                1);
        g.resetClip();

        // Arrows appear only when the text is longer than the window. The up arrow shows once the
        // text has scrolled from the top, and the down arrow while the top line is below
        // items.length - visibleCount.
        if (items.length > visibleCount)
        {
            if ((selected != 0) || (scrollOffset > 0))
            {
                Keypad.drawUnit(g, 7,
                        (GameScreen.SCREEN_WIDTH >> 1) - Keypad.unitWidth[7] / 2,
                        itemsY - 7 - 6 + 44, 0);
            }
            if (selected < items.length - visibleCount)
            {
                Keypad.drawUnit(g, 8,
                        (GameScreen.SCREEN_WIDTH >> 1) - Keypad.unitWidth[8] / 2,
                        itemsY + 56 + 2 - 6 + 50, 0);
            }
        }

        GameScreen.drawSoftKeys(g, "NEXT", "BACK");
    }

    private void paintScrollList(Graphics2 g, int x, int y, int height)
    {
        // The clip is reset first, so a clip left by an earlier draw, such as the logo reveal,
        // cannot cut the text.
        g.resetClip();

        g.setColor(0xff0000);

        // Draws up to visibleCount + 2 lines from selected, each one glyph height plus 2 below the
        // last and lifted by scrollOffset, stopping at the end of items.
        for (int i = selected; i < (selected + visibleCount + 2) && (i < items.length); i++)
        {
            GameScreen.largeFont.drawString(g, x + 10, ((y + 4) + ((i - selected) * (GameScreen.largeFont.getGlyphHeight() + 2))) - scrollOffset, items[i]);
        }

        // The frame sprites go on after the text at the fixed y values 67 and 227, so they cover
        // any lines drawn beneath them.
        g.drawImage(32, 26, 67);
        g.drawKeepingClip(32, 26 + Keypad.spriteW[32], 67, 1);
        g.drawImage(34, 28, 227);
        g.drawKeepingClip(34, 28 + Keypad.spriteW[34], 227, 1);

        // Arrows appear only when items has more than visibleCount + 1 lines.
        if (items.length > visibleCount + 1)
        {
            if ((selected != 0) || (scrollOffset > 0))
            {
                Keypad.drawUnit(g, 7, (GameScreen.SCREEN_WIDTH >> 1) - Keypad.unitWidth[7] / 2, y - 20, 0);
            }
            if (selected < items.length - visibleCount)
            {
                Keypad.drawUnit(g, 8, (GameScreen.SCREEN_WIDTH >> 1) - Keypad.unitWidth[8] / 2, (y + height) - 2, 0);
            }
        }
    }

    private void paintArrows(Graphics2 g)
    {
        // Both arrows share arrowY, 20 pixels either side of centre, and use whichever unit ids
        // the animation state holds.
        Keypad.drawUnit(g, leftArrowAnim, (GameScreen.SCREEN_WIDTH >> 1) - 20, arrowY, 0);
        Keypad.drawUnit(g, rightArrowAnim, (GameScreen.SCREEN_WIDTH >> 1) + 20, arrowY, 0);
    }

    /**
     * Any key release clears heldKey to the -9999 sentinel. That sentinel is what update()
     * checks to tell "key still held" from "no key". It stops key repeat and lets scrolled lists
     * settle.
     */
    public final void onKeyReleased(int keyCode)
    {
        // -9999 marks that no key is held
        heldKey = -9999;
    }

    /**
     * Every press is stored in heldKey and sets keyRepeatTimer to 5. In scene 8, update()
     * counts that timer down and calls this method again with the same code. So a held key repeats
     * every 5 frames until onKeyReleased clears heldKey.
     */
    public final void onKeyPressed(int keyCode)
    {
        heldKey = keyCode;
        keyRepeatTimer = 5;

        // While a popup message is showing, every key is swallowed. Only KEY_NUM5 and keys -5, -6
        // and -7 dismiss it, and none of them reaches the scene handler on that press.
        if (messageLines != null)
        {
            if (keyCode == Canvas.KEY_NUM5 || keyCode == -5 ||
                    keyCode == -6 || keyCode == -7)
            {
                setMessage(null);
            }
            return;
        }

        // Scenes 1, 11 and 15 return without acting, and in scene 2 any key goes to the title.
        // Each other case passes the code to the handler that matches the scene's paint method.
        switch (canvas.getCurrentScene())
        {
            case 0:
                keysSoundPrompt(keyCode);
                return;

            case 1:
                return;

            case 2:
                canvas.setScene((byte) 3);
                return;

            case 3:
                keysTitle(keyCode);
                return;

            case 4:
            case 5:
                keysSettings(keyCode);
                return;

            case 6:
                keysPause(keyCode);
                return;

            case 7:
                keysHighScores(keyCode);
                return;

            case 8:
            case 9:
                keysScrollText(keyCode);
                return;

            case 10:
                keysNameEntry(keyCode);
                return;

            case 11:
                return;

            case 12:
                keysStoryMenu(keyCode);
                return;

            case 13:
                keysModeIntro(keyCode);
                return;

            case 14:
                keysTaskMenu(keyCode);
                return;

            case 15:
                return;

            case 16:
                keysRetrySurvival(keyCode);
                return;

            case 17:
                keysRetryStory(keyCode);
                return;

            case 18:
                keysConfirmErase(keyCode);
                return;

            case 19:
                keysQuitToStory(keyCode);
                return;

            case 20:
                keysQuitToSurvival(keyCode);
                return;

            case 21:
                keysQuitToTask(keyCode);
                return;
        }

    }

    private void keysSoundPrompt(int keyCode)
    {
        // Only -6 and -7 choose. Any other key returns before the scene change, so the prompt
        // keeps waiting.
        switch (keyCode)
        {
            case -7:
                SoundManager.setSoundEnabled(false);
                break;

            case -6:
                SoundManager.setSoundEnabled(true);
                break;

            default:
                return;
        }
        canvas.setScene((byte) 1);
    }

    private void keysTitle(int keyCode)
    {
        // Any key restarts the idle count that update uses to move the title to scene 11 after 100
        // frames.
        timer = 0;

        switch (keyCode)
        {
            case -1:
            case Canvas.KEY_NUM2:
                // These limits match the arrows paintTitle shows; the list does not wrap around.
                if (selected > 0)
                {
                    selected--;
                }
                break;

            case -2:
            case Canvas.KEY_NUM8:
                if (selected < items.length - 1)
                {
                    selected++;
                }
                break;

            case -7:
                // Before the game stops, the BtManager instance is aborted when leaving a
                // task-mode game of playMode 1 in progress.
                if (GameScreen.game_sceneState == 3)
                {
                    if (GameScreen.gameState == 2)
                    {
                        if (GameScreen.playMode == 1)
                        {
                            BtManager.getInstance().abort();
                        }
                    }
                }
                // canvas.stop runs for every -7 on the title, whether or not a game is in
                // progress.
                canvas.stop();
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // The label is read back from items, so the list with or without RESUME dispatches
                // the same way.
                String selection = items[selected];
                if (selection.equals("RESUME"))
                {
                    // Resume hands over to scene 11 with game_sceneState 4 and all sound stopped.
                    GameScreen.game_sceneState = 4;
                    SoundManager.stopAll();
                    canvas.setScene((byte) 11);
                }
                else if (selection.equals("STORY MODE"))
                {
                    // With a game in progress (game_sceneState 3 or 5), picking another mode first goes
                    // to a quit-confirmation scene (19, 20 or 21) instead of starting the mode.
                    if (GameScreen.game_sceneState == 3 || GameScreen.game_sceneState == 5)
                    {
                        canvas.setScene((byte) 19);
                        return;
                    }

                    // A fresh story run sets gameState 0 before the story menu. keysStoryMenu and
                    // keysConfirmErase change only game_sceneState, so this value carries through
                    // to play.
                    GameScreen.gameState = 0;
                    SoundManager.stopAll();
                    canvas.setScene((byte) 12);
                }
                else if (selection.equals("SURVIVAL MODE"))
                {
                    // 0x4e20 is 20000, the score named in the message, and the top story score in
                    // highestMark[0] must reach it. When it does not, setMessage shows the popup
                    // and the scene does not change.
                    if (GameScreen.highestMark[0] < 0x4e20)
                    {
                        setMessage("To unlock this mode, score 20,000 points or more in Story Mode.");
                        return;
                    }

                    if (GameScreen.game_sceneState == 3 || GameScreen.game_sceneState == 5)
                    {
                        canvas.setScene((byte) 20);
                        return;
                    }

                    // Survival starts through the intro scene 13 with gameState 1 and
                    // game_sceneState 2. load picks the survival text from this gameState.
                    GameScreen.gameState = 1;
                    GameScreen.game_sceneState = 2;
                    canvas.setScene((byte) 13);
                }
                else if (selection.equals("TASK MODE"))
                {
                    // Task mode stays locked while taskUnlockBits is 0.
                    if (GameScreen.taskUnlockBits == 0)
                    {
                        setMessage("To unlock the tasks in this mode, particular items must be collected in Story Mode.");
                        return;
                    }

                    if (GameScreen.game_sceneState == 3 || GameScreen.game_sceneState == 5)
                    {
                        canvas.setScene((byte) 21);
                        return;
                    }

                    // Task mode sets gameState 2 and game_sceneState 7, then opens the task menu.
                    GameScreen.gameState = 2;
                    GameScreen.game_sceneState = 7;
                    canvas.setScene((byte) 14);
                }
                else if (selection.equals("HIGH SCORE"))
                {
                    canvas.setScene((byte) 7);
                }
                else if (selection.equals("SETTINGS"))
                {
                    canvas.setScene((byte) 4);
                }
                else if (selection.equals("INSTRUCTIONS"))
                {
                    canvas.setScene((byte) 8);
                }
                else if (selection.equals("ABOUT"))
                {
                    canvas.setScene((byte) 9);
                }
                break;
        }
    }

    private void keysSettings(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
            case Canvas.KEY_NUM2:
                // Up and down stop at the two entries without wrapping.
                if (selected > 0)
                {
                    selected--;
                }
                return;

            case -2:
            case Canvas.KEY_NUM8:
                if (selected < items.length - 1)
                {
                    selected++;
                }
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Select leaves the switch for the toggle below, which only rewrites the label
                // text.
                break;

            case -7:
                // The flags change only here, by comparing each label's suffix with the current
                // setting, so leaving applies both toggles at once.
                boolean prevSoundEnabled = SoundManager.isSoundEnabled();
                if (!prevSoundEnabled)
                {
                    if (items[0].endsWith(" ON"))
                    {
                        SoundManager.setSoundEnabled(true);
                    }
                }
                else
                {
                    if (items[0].endsWith(" OFF"))
                    {
                        SoundManager.setSoundEnabled(false);
                        // Turning sound off also stops anything still playing.
                        SoundManager.stopAll();
                    }
                }
                if (!SoundManager.isVibrateEnabled())
                {
                    if (items[1].endsWith(" ON"))
                    {
                        SoundManager.setVibrateEnabled(true);
                    }
                }
                else
                {
                    if (items[1].endsWith(" OFF"))
                    {
                        SoundManager.setVibrateEnabled(false);
                    }
                }

                switch (canvas.getCurrentScene())
                {
                    case 4:
                        // Sound id 0 starts only when sound was off and the label now reads ON.
                        if (!prevSoundEnabled && items[0].endsWith(" ON"))
                        {
                            playSound((byte) 0);
                        }
                        canvas.setScene((byte) 3);
                        return;

                    case 5:
                        // On the path from pause, settings go back to the pause menu rather than
                        // the title.
                        canvas.setScene((byte) 6);
                        return;
                }

                return;

            default:
                return;
        }

        if (selected == 0)
        {
            if (items[0].endsWith(" OFF"))
            {
                items[0] = "SOUND ON";
            }
            else
            {
                items[0] = "SOUND OFF";
            }
        }
        else
        {
            if (selected == 1)
            {
                if (items[1].endsWith(" OFF"))
                {
                    items[1] = "VIBRATION ON";
                    // SoundManager.vibrate is called as soon as the label turns on, while the
                    // setting itself changes only on leaving with -7.
                    SoundManager.vibrate();
                }
                else
                {
                    items[1] = "VIBRATION OFF";
                }
            }
        }
    }

    private void keysPause(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
            case Canvas.KEY_NUM2:
                if (selected > 0)
                {
                    selected--;
                }
                return;

            case -2:
            case Canvas.KEY_NUM8:
                if (selected < items.length - 1)
                {
                    selected++;
                }
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // RESUME and key -7 both continue play through scene 11 with game_sceneState 6 and
                // start sound id 1.
                String option = items[selected];
                if (option.equals("RESUME"))
                {
                    GameScreen.game_sceneState = 6;
                    canvas.setScene((byte) 11);
                    playSound((byte) 1);
                }
                else if (option.equals("SETTINGS"))
                {
                    canvas.setScene((byte) 5);
                }
                else if (option.equals("BACK TO TITLE"))
                {
                    // Setting game_sceneState 3 makes the title list include RESUME when load
                    // builds it.
                    GameScreen.game_sceneState = 3;
                    playSound((byte) 0);
                    canvas.setScene((byte) 3);
                }
                break;

            case -7:
            case Canvas.KEY_NUM0:
                GameScreen.game_sceneState = 6;
                canvas.setScene((byte) 11);
                playSound((byte) 1);
                break;
        }

    }

    private void keysHighScores(int keyCode)
    {
        switch (keyCode)
        {
            case -3:
            case Canvas.KEY_NUM4:
                // Keys -3 and KEY_NUM4 flag the previous page, and -4 and KEY_NUM6 the next;
                // update turns the page on its next frame.
                upHeld = true;
                return;

            case -4:
            case Canvas.KEY_NUM6:
                downHeld = true;
                return;
        }

        // Key -7 returns to the title when no game is running or one is in progress. In task mode
        // otherwise, it starts play again with playMode 0. In any other case it is ignored.
        if (keyCode == -7)
        {
            if (GameScreen.game_sceneState == 0 || GameScreen.game_sceneState == 3)
            {
                canvas.setScene((byte) 3);
                return;
            }
            else if (GameScreen.game_sceneState != 3 && GameScreen.gameState == 2)
            {
                GameScreen.game_sceneState = 7;
            }
            else
            {
                return;
            }

            GameScreen.playMode = 0;
            canvas.setScene((byte) 11);
        }
    }

    private void keysScrollText(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
            case Canvas.KEY_NUM2:
                upHeld = true;
                return;

            case -2:
            case Canvas.KEY_NUM8:
                downHeld = true;
                return;
        }

        if (keyCode == -7)
        {
            // With any other game_sceneState, -7 does nothing here.
            if (GameScreen.game_sceneState == 0 || GameScreen.game_sceneState == 3)
            {
                canvas.setScene((byte) 3);
            }
        }
    }

    private void keysNameEntry(int keyCode)
    {
        switch (keyCode)
        {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                String name = "";

                // Builds the three-character name from letterIndices; for example, indices 2, 0
                // and 26 give C, A and a space.
                for (int i = 0; i < 3; i++)
                {
                    name = name + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(letterIndices[i]);
                }

                // recordScore runs before any scene change, whatever gameState is.
                canvas.recordScore(name);

                switch (GameScreen.gameState)
                {
                    case 0:
                        // A finished story goes to the high-score scene with game_sceneState 0 and
                        // clears storyFinished. An unfinished one offers the checkpoint retry in
                        // scene 17.
                        if (GameScreen.storyFinished)
                        {
                            GameScreen.game_sceneState = 0;
                            canvas.setScene((byte) 7);
                            GameScreen.storyFinished = false;
                            return;
                        }

                        canvas.setScene((byte) 17);
                        return;

                    case 1:
                        // Survival offers the retry in scene 16, and task mode goes straight to
                        // the high scores.
                        canvas.setScene((byte) 16);
                        return;

                    case 2:
                        canvas.setScene((byte) 7);
                        return;

                    default:
                        return;
                }

            case -4:
            case Canvas.KEY_NUM6:
                // Slot moves stop at 0 and 2 without wrapping.
                if (selected < letterIndices.length - 1)
                {
                    selected++;
                }
                return;

            case -3:
            case Canvas.KEY_NUM4:
                if (selected > 0)
                {
                    selected--;
                }
                return;

            case -2:
            case Canvas.KEY_NUM8:
                // Stepping up wraps from the space at 26 back to A at 0.
                letterIndices[selected] = (letterIndices[selected] + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
                return;

            case -1:
            case Canvas.KEY_NUM2:
                // Adding the length before subtracting keeps the result non-negative: from A, (0 +
                // 27 - 1) % 27 = 26, the space.
                letterIndices[selected] =
                        ((letterIndices[selected] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length()) - 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
                return;
        }

    }

    private void keysStoryMenu(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
            case Canvas.KEY_NUM2:
                if (selected > 0)
                {
                    selected--;
                }
                return;

            case -2:
            case Canvas.KEY_NUM8:
                // Up and down stop at the two entries. The arrows follow through updateArrows once
                // they are back at rest.
                if (selected < items.length - 1)
                {
                    selected++;
                }
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // A task-mode game of playMode 1 still in progress has its BtManager instance
                // aborted before the story menu acts.
                if (GameScreen.game_sceneState == 3)
                {
                    if (GameScreen.gameState == 2)
                    {
                        if (GameScreen.playMode == 1)
                        {
                            BtManager.getInstance().abort();
                        }
                    }
                }

                // NEW GAME with a loaded stage first asks for confirmation in scene 18. CONTINUE
                // resumes through scene 11 with game_sceneState 8.
                String selection = items[selected];
                if (selection.equals("NEW GAME"))
                {
                    if (GameScreen.stageSaved)
                    {
                        canvas.setScene((byte) 18);
                        return;
                    }

                    // NEW GAME with no saved stage goes straight to the story intro with
                    // game_sceneState 2.
                    GameScreen.game_sceneState = 2;
                    canvas.setScene((byte) 13);
                }
                else if (selection.equals("CONTINUE"))
                {
                    GameScreen.game_sceneState = 8;
                    canvas.setScene((byte) 11);
                }
                break;

            case -7:
                canvas.setScene((byte) 3);
                break;
        }

    }

    private void keysModeIntro(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
            case Canvas.KEY_NUM2:
                // Up and down only raise flags. update does the scrolling in scene 13 while the
                // key is held.
                upHeld = true;
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Select starts play through scene 11 without changing gameState or
                // game_sceneState; whichever path led here set both.
                canvas.setScene((byte) 11);
                return;

            case -2:
            case Canvas.KEY_NUM8:
                downHeld = true;
                return;

            case -7:
                GameScreen.game_sceneState = 0;
                canvas.setScene((byte) 3);
                return;
        }

    }

    private void keysTaskMenu(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
            case Canvas.KEY_NUM2:
                if (selected > 0)
                {
                    selected--;
                }
                return;

            case -2:
            case Canvas.KEY_NUM8:
                if (selected < items.length - 1)
                {
                    selected++;
                }
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Item 0, SINGLE PLAY, sets playMode 0 and item 1, BLUETOOTH VS, sets playMode 1;
                // both start play through scene 11.
                switch (selected)
                {
                    case 0:
                        GameScreen.playMode = 0;
                        canvas.setScene((byte) 11);
                        return;

                    case 1:
                        GameScreen.playMode = 1;
                        canvas.setScene((byte) 11);
                        break;
                }
                return;

            // Backing out of the task menu records a null name, resets gameState to -1 and returns to
            // the title.
            case -7:
                canvas.recordScore(null);
                GameScreen.game_sceneState = 0;
                GameScreen.gameState = -1;
                canvas.setScene((byte) 3);
                break;
        }
    }

    /**
     * This is a three-state arrow animation keyed by leftArrowAnim. In state 42 (rest) it
     * retargets to the selected row. Any gap to the target moves it to state 47 and then 53. State
     * 53 slides arrowY 15 pixels per frame and drops back to 47 and then 42 when it arrives.
     * leftArrowAnim and rightArrowAnim always change as a pair.
     */
    private void updateArrows()
    {
        // Units 42 and 59 are advanced on every frame of this animation. These are the same ids as
        // the arrows' resting units.
        Keypad.advanceUnit(42, false);
        Keypad.advanceUnit(59, false);

        // Trace from rest at 88 after selected becomes 1: the first frame sets the target to 152,
        // the second sees the gap and switches to 47, and the third to 53. Four sliding frames
        // then reach 152, one more returns to 47, and the next to 42.
        switch (leftArrowAnim)
        {
            case 42:
                if (arrowY != arrowTargetY)
                {
                    leftArrowAnim = 47;
                    rightArrowAnim = 63;
                }
                else
                {
                    // Only the resting state follows selected, so a selection change during a
                    // slide is picked up after the arrows settle.
                    arrowTargetY = 88 + (selected * 64);
                }
                return;

            case 47:
                if (arrowY != arrowTargetY)
                {
                    leftArrowAnim = 53;
                    rightArrowAnim = 69;
                    return;
                }

                leftArrowAnim = 42;
                rightArrowAnim = 59;
                return;

            case 53:
                if (arrowY != arrowTargetY)
                {
                    // Example: from 88 to target 152 the arrows go 103, 118, 133, 148. The
                    // remaining gap of 4 is under 15, so it snaps to 152 instead of overshooting.
                    arrowY += (arrowY < arrowTargetY) ? 15 : -15;

                    if (GameScreen.abs(arrowTargetY - arrowY) < 15)
                    {
                        arrowY = arrowTargetY;
                    }
                }
                else
                {
                    leftArrowAnim = 47;
                    rightArrowAnim = 63;
                }
                return;
        }
    }

    /**
     * This is the same animation as updateArrows, but the target row layout matches paintTaskMenu:
     * rows start at 115 and are 64 apart, plus 5.
     */
    private void updateTaskArrows()
    {
        Keypad.advanceUnit(42, false);
        Keypad.advanceUnit(59, false);

        switch (leftArrowAnim)
        {
            case 42:
                if (arrowY != arrowTargetY)
                {
                    leftArrowAnim = 47;
                    rightArrowAnim = 63;
                }
                else
                {
                    // With selected 1 the target is 115 + 64 + 5 = 184. arrowY carries over from
                    // the previous menu, so entering this scene can begin with a slide.
                    arrowTargetY = (115 + (selected * 64)) + 5;
                }
                return;

            case 47:
                if (arrowY != arrowTargetY)
                {
                    leftArrowAnim = 53;
                    rightArrowAnim = 69;
                    return;
                }

                leftArrowAnim = 42;
                rightArrowAnim = 59;
                return;

            case 53:
                if (arrowY != arrowTargetY)
                {
                    arrowY += (arrowY < arrowTargetY) ? 15 : -15;

                    if (GameScreen.abs(arrowTargetY - arrowY) < 15)
                    {
                        arrowY = arrowTargetY;
                    }
                }
                else
                {
                    leftArrowAnim = 47;
                    rightArrowAnim = 63;
                }
                return;
        }
    }

    /**
     * In scene 16, yes restarts survival mode through scene 11 with game_sceneState 8, and no goes back
     * to the title.
     */
    private void keysRetrySurvival(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                // No returns to the title with game_sceneState 0, so load builds the title list
                // without RESUME.
                GameScreen.game_sceneState = 0;
                canvas.setScene((byte) 3);
                break;

            case -6:
                GameScreen.gameState = 1;
                GameScreen.game_sceneState = 8;
                canvas.setScene((byte) 11);
                return;

            default:
                break;
        }
    }

    /**
     * In scene 17, yes restarts story mode through scene 11 with game_sceneState 8, and no goes back to
     * the title.
     */
    private void keysRetryStory(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                GameScreen.game_sceneState = 0;
                canvas.setScene((byte) 3);
                break;

            case -6:
                GameScreen.gameState = 0;
                GameScreen.game_sceneState = 8;
                canvas.setScene((byte) 11);
                return;

            default:
                break;
        }
    }

    private void paintGameOver(Graphics2 g)
    {
        GameScreen.drawBackground(g, title);

        // A group 13 panel at y 65 frames the player picture chosen below, and a second group 13
        // panel just under it holds the question.
        Keypad.drawGroup(g, 13,
                (GameScreen.SCREEN_WIDTH - Keypad.groupWidth[13]) >> 1,
                65, 0);

        g.resetClip();

        // playerKind 0 draws panel 18 and 1 draws sprite 21. Any other value draws neither.
        switch (GameScreen.playerKind)
        {
            case 0:
                Keypad.drawGroup(g, 18,
                        (GameScreen.SCREEN_WIDTH - Keypad.groupWidth[18]) >> 1,
                        10 + ((65 + Keypad.groupHeight[18]) >> 1) + 3, 0);
                break;

            case 1:
                g.drawImage(21,
                        (GameScreen.SCREEN_WIDTH - Keypad.spriteW[21]) >> 1,
                        10 + ((65 + Keypad.spriteH[21]) >> 1) + 3);
                break;
        }

        // The question panel starts 10 pixels below the first panel. Its lines are 17 pixels
        // apart, starting 10 pixels inside it.
        int panelY = 65 + Keypad.groupHeight[13] + 10;

        Keypad.drawGroup(g, 13,
                (GameScreen.SCREEN_WIDTH - Keypad.groupWidth[13]) >> 1,
                panelY, 0);

        int ypos = panelY + 10;
        for (int i = 0; i < items.length; i++)
        {
            GameScreen.largeFont.drawStringAligned(
                    g,
                    contentX + 7,
                    ypos,
                    items[i],
                    (byte) 0);

            ypos += 17;
        }

        GameScreen.drawSoftKeys(g, "YES", "NO");
    }

    private void paintConfirmErase(Graphics2 g)
    {
        // Uses the same window and scroll-list drawing as the instructions, with YES and NO soft
        // keys. update has no case for scene 18, so the text stays at its current offset.
        GameScreen.drawTextPanel(g, title);
        paintScrollList(g, contentX, itemsY, contentHeight);
        GameScreen.drawSoftKeys(g, "YES", "NO");
    }

    private void keysConfirmErase(int keyCode)
    {
        switch (keyCode)
        {
            // No goes back to the story menu. Yes starts a new story through the intro with
            // game_sceneState 2 and keeps the gameState set before the story menu.
            case -7:
                canvas.setScene((byte) 12);
                return;

            case -6:
                GameScreen.game_sceneState = 2;
                canvas.setScene((byte) 13);
                return;
        }

    }

    /**
     * Shared by scenes 19 to 21; the title that load sets names the mode about to start.
     */
    private void paintConfirmQuit(Graphics2 g)
    {
        GameScreen.drawTextPanel(g, title);
        paintScrollList(g, contentX, itemsY, contentHeight);
        GameScreen.drawSoftKeys(g, "YES", "NO");
    }

    /**
     * In scene 19, yes switches to the story menu with gameState 0 and sound stopped.
     */
    private void keysQuitToStory(int keyCode)
    {
        switch (keyCode)
        {
            // No returns to the title and leaves gameState and game_sceneState unchanged.
            case -7:
                canvas.setScene((byte) 3);
                return;

            case -6:
                GameScreen.gameState = 0;
                SoundManager.stopAll();
                canvas.setScene((byte) 12);
                return;
        }

    }

    private void keysQuitToSurvival(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                canvas.setScene((byte) 3);
                return;

            case -6:
                // Yes takes the same steps as choosing survival on the title with no game in
                // progress: gameState 1, game_sceneState 2 and the intro scene 13.
                GameScreen.gameState = 1;
                GameScreen.game_sceneState = 2;
                canvas.setScene((byte) 13);
                return;
        }

    }

    private void keysQuitToTask(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                canvas.setScene((byte) 3);
                return;

            case -6:
                // Yes takes the same steps as the title's task-mode start: gameState 2,
                // game_sceneState 7 and the task menu.
                GameScreen.gameState = 2;
                GameScreen.game_sceneState = 7;
                canvas.setScene((byte) 14);
                return;
        }

    }
}
