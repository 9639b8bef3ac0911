/*
 * A menu and screen controller for a full-screen game canvas, with all of its state in static
 * fields shared by every method. Each frame updateMenu reads the keysPressed and keysHeld bit
 * masks and animates the current menu. It moves the cursor through menuItems and passes action
 * codes from menuActions to handleAction. handleAction opens menus, starts or resumes play through
 * startGame and setScreen, toggles audio, and saves settings. Screen drawing uses helpers such as
 * drawCounterRow, drawStripes and drawFade. releaseLevel and reloadPart free level data and reload
 * resources when play ends or the language changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so the canvas object itself carries no state of its own and any method
 * can read or change shared menu, audio and level state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean running;
    private static long lastTick;
    private static long frameTime;
    private static long timer;
    private static byte selectedSlot;
    private static Image splashImage;
    private static boolean needsRepaint;
    private static boolean soundReady;
    private static boolean freshStart;
    private static int activeLanguage;
    private static byte gameState;
    private static byte previousState;
    private static int elapsed;
    private static byte difficulty;
    private static byte startLives;
    private static byte weaponLevel;
    private static byte controlMode;
    private static byte continueMode;
    private static String[] texts;
    private static String title;
    private static byte[] slotLevels;
    private static String[] slotNames;
    private static byte[] saveData;
    private static byte[] settingsData;
    private static int imageCount;
    private static int currentImage = 0;
    private static Image[] screenImages;
    private static int offsetX;
    private static int offsetY;
    private static char[] charBuffer;
    /**
     * Starts at -1, so no entry counts as selected until a value is assigned.
     */
    private static int selectedIndex = -1;
    private static int lineHeight;
    private static byte[][] soundData;
    private static short[] soundIds;
    private static byte languageIndex;
    /**
     * Holds one handle per resource slot, with -1 meaning nothing is loaded; reloadPart case 4
     * only reloads the first 17 slots whose handle is not -1.
     */
    private static short[] resourceHandles = new short[51];
    /**
     * Five sound tables, all set to null by reloadPart case 4 when the language resources are
     * rebuilt.
     */
    private static short[][] soundTables = new short[5][];
    private static int[] languages;
    private static boolean musicEnabled = true;
    private static boolean effectsEnabled = true;
    private static boolean loopMusic = false;
    private static Player[] players = new Player[8];
    /**
     * A value of -1 means no track is current; starting a game from menu 10 resets it to -1.
     */
    private static int currentTrack = -1;
    private static boolean soundPaused = false;
    private static long[] timers;
    public static int[] keyStates;
    private static int inputFlags;
    public static int screenWidth;
    public static int screenHeight;
    private static byte gameType;
    private static byte endingShown;
    public static boolean alternateMode;
    private static int reachedChapter;
    static int totalScore;
    static int attempt;
    private static int savedChapter;
    private static int listLength;
    private static boolean canContinue;
    private static int currentScreen;
    private static int previousScreen;
    static long frameCount;
    /**
     * Bit masks of the current key state; handleAction clears both after every action so that one
     * press never fires twice.
     */
    static int keysHeld;
    static int keysPressed;
    private static Image menuBackground;
    private static Image[] softKeyImages;
    private static Sprite titleSprite;
    /**
     * The star field uses 16 parallel entries in starX, starY and starSpeed, updated only while
     * menu 15 is shown and dropped by action 19.
     */
    private static int[] starX;
    private static int[] starY;
    private static byte[] starSpeed;
    private static Sprite menuSprite;
    private static Sprite leftSprite;
    private static Sprite rightSprite;
    private static ResourceReader menuFrame;
    static Image[] images;
    static final byte[] imageGroups;
    static int enemyCount;
    static Sprite[] enemies;
    static int bulletCount;
    static Sprite[] bullets;
    static int itemCount;
    static Sprite[] items;
    static int effectCount;
    static Sprite[] effects;
    static int platformCount;
    static Sprite[] platforms;
    static int pickupCount;
    static Sprite[] pickups;
    static int triggerCount;
    private static byte[] tileMap;
    private static byte[] tileFlags;
    static byte[] collisionMap;
    static short[] objectTable;
    private static short[] pathTable;
    private static byte[] eventData;
    private static int decorCount;
    private static Sprite[] decorSprites;
    static Sprite player;
    static Sprite boss;
    static Sprite2[] animations;
    private static byte[] levelScript;
    static byte[] levelBuffer;
    static boolean tutorialDone;
    private static int chapter;
    static boolean storyMode;
    static boolean gameCompleted;
    private static int[] chapterLevels;
    private static int[] layerX;
    private static int[] layerY;
    private static int[] layerWidth;
    private static int[] layerHeight;
    private static int[] layerSpeed;
    private static int[] layerOffset;
    static byte[][] layerMaps;
    private static short[] layerTiles;
    private static byte[] layerTypes;
    private static boolean[] layerDirty;
    private static Image[] layerImages;
    private static Graphics[] layerGraphics;
    private static short[] layerCols;
    private static short[] layerRows;
    private static Image[] tileImages;
    private static int pauseSource;
    private static short[] tileOffsetX;
    private static short[] tileOffsetY;
    static Sprite[] hudSprites;
    /**
     * Set to 19 by every handleAction call.
     */
    private static int actionCooldown;
    private static int[] textPages;
    private static int pageSize;
    private static int pageStart;
    /**
     * Entry 0 is never reached by the cursor, and the last two entries are not selectable either.
     * Selectable rows run from 1 to length - 3, and the action slots at length - 2 and length - 1
     * hold the back action and the extra-key action.
     */
    private static int[] menuItems;
    private static int selectableCount;
    private static int cursor;
    /**
     * Paired with menuStack; action 14 and action 23 pop both together, so one menu id and one
     * cursor position are restored at a time.
     */
    private static int[] cursorStack;
    private static int menuId;
    private static int[] menuStack;
    private static int scrollOffset;
    private static int textHeight;
    /**
     * Indexed by cursor in the level-select menu, where chapter becomes cursor - 1.
     */
    private static byte[] levelUnlocked;
    static int fadeColor;
    private static boolean inGame;
    private static int[] endingPages;
    private static int scrollStep;
    /**
     * Cycles from 0 to 15, advancing once per menu frame.
     */
    private static int blinkCounter;
    private static int visibleRows;
    /**
     * Set back to highlightReset whenever the cursor changes row.
     */
    private static byte highlightTimer;
    private static byte highlightReset;
    /**
     * Set by the side keys in menus 1 and 7 before the current entry's action runs; action 1 reads
     * it to step the language backward or forward.
     */
    private static boolean cycleBackward;
    /**
     * Indexed by menu id and then by entry. A label with bit 0x80 marks a disabled entry, as
     * action 3 checks for menu 3 entry 1.
     */
    private static int[][] menuLabels;
    private static byte[][] menuActions;
    private static int[] helpPages;
    /**
     * Reset to -1 by handleAction whenever the current screen is 100.
     */
    private static int pendingAction;

    // Draws a labelled row with either four mark boxes or a right-aligned number; returns the next row's y.
    private static int drawCounterRow(Graphics graphics, int y, int labelId, int count, boolean asMarks, boolean blinkLast) {
        // The striped band is only as wide as the label, so it sits behind the text drawn next.
        drawStripes(graphics, 2, y, labelWidth(labelId), lineHeight, 1);
        drawLabel(graphics, labelId, 2, y, 4);
        if (asMarks) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The mark block is four cells, each lineHeight wide, ending at screenWidth - 2. For
            // example, with screenWidth 176 and lineHeight 12, left = 176 - 2 - 48 + 1 = 127.
            int left = screenWidth - 2 - 4 * lineHeight + 1;
            drawStripes(graphics, left, y, 4 * lineHeight, lineHeight, 1);
            // The eight lines draw four bracket corners, each about 4 pixels long, around the mark
            // block.
            graphics.setColor(153210);
            graphics.drawLine(left, y - 1, left + 4, y - 1);
            graphics.drawLine(left, y - 1, left, y + 4);
            graphics.drawLine(left, y + lineHeight - 1, left + 4, y + lineHeight - 1);
            graphics.drawLine(left, y + lineHeight - 1, left, y + lineHeight - 4 - 1);
            int right = screenWidth - 2 + 1;
            graphics.drawLine(right, y - 1, right - 4, y - 1);
            graphics.drawLine(right, y - 1, right, y + 4);
            graphics.drawLine(right, y + lineHeight - 1, right - 4, y + lineHeight - 1);
            graphics.drawLine(right, y + lineHeight - 1, right, y + lineHeight - 4 - 1);
            for (int slot = 0; slot < 4; slot++) {
                // The offset counts cells back from the right edge, so slot 0 is the leftmost of
                // the four cells.
                int offset = 4 - slot;
                graphics.setColor(14969092);
                // The box side is lineHeight - 8 but never less than 5. With lineHeight 12 it
                // gives 4, which is raised to 5.
                graphics.drawRect(screenWidth - 2 - offset * lineHeight + 4, y + 3, lineHeight - 8 < 5 ? 5 : lineHeight - 8, lineHeight - 8 < 5 ? 5 : lineHeight - 8);
                // the last mark blinks when requested
                if (slot < count && (!blinkLast || slot != count - 1 || (frameCount & 2L) != 0L)) {
                    // frameCount & 2 flips every two frames, so a blinking last mark shows for two
                    // frames and then hides for two.
                    drawMark(graphics, y, 4 - slot, true);
                }
            }
        } else {
            String text = new StringBuffer().append("").append(count).toString();
            // The count is measured in encoded form, so the band under it matches the width of the
            // right-anchored string drawn next.
            int width = measureText(encodeText(text));
            drawStripes(graphics, screenWidth - 2 - width, y, width, lineHeight, 1);
            drawString(graphics, new StringBuffer().append("").append(count).toString(), screenWidth - 2, y, 8);
        }
        // The next row starts lineHeight + 3 lower. For example, y 40 with lineHeight 12 returns
        // 55.
        return y + lineHeight + 3;
    }

    /**
     * Draws menuFrame, then frames 18 and 19 of animation 14 at half the screen width and the
     * bottom edge, each only when its flag is set.
     */
    private static void drawSoftKeys(Graphics graphics, boolean left, boolean right) {
        menuFrame.draw(graphics);
        if (left) {
            animations[14].drawFrame(menuFrame, 18, 0, screenWidth >> 1, screenHeight, 0);
        }
        if (right) {
            animations[14].drawFrame(menuFrame, 19, 0, screenWidth >> 1, screenHeight, 0);
        }
    }

    /**
     * Runs once per menu frame. It advances the animations, consumes key bits, moves the cursor or
     * scroll position, and forwards chosen entries to handleAction.
     */
    private static void updateMenu() {
        // frameCount drives the blinking in drawCounterRow.
        frameCount += 1L;
        if (menuId == 15) {
            for (int star = 0; star < 16; star++) {
                // Stars rise by their speed and wrap to the bottom. For example, starY 3 with
                // speed 5 becomes -2, then screenHeight - 2.
                starY[star] -= starSpeed[star];
                if (starY[star] < 0) {
                    starY[star] += screenHeight;
                }
            }
            titleSprite.update();
        } else if (menuId == 16) {
            menuSprite.update();
        } else {
            leftSprite.update();
            rightSprite.update();
        }
        // While menu 15's fade runs (fadeStep 1 to 29), the rest of the frame is skipped, so keys
        // do nothing. Reaching 30 sets fadeStep to -1 to mark the fade as finished.
        if (menuId == 15 && Sprite.fadeStep < 30 && Sprite.fadeStep > 0) {
            if (++Sprite.fadeStep == 30) {
                Sprite.fadeStep = -1;
            }
            return;
        }
        if (++blinkCounter > 15) {
            blinkCounter = 0;
        }
        if ((inputFlags & 2) != 0) {
            // Seeing bit 2 clears both of the two low flag bits.
            inputFlags &= ~3;
        }
        if (selectableCount > 0) {
            int previousCursor = cursor;
            if ((keysPressed & 0x400004) != 0) {
                // move up, skipping disabled entries
                do {
                    // Moving up from row 1 wraps to the last selectable row, length - 3, and the
                    // loop keeps stepping past entries flagged 0x80.
                    if (--cursor <= 0) {
                        cursor = menuItems.length - 3;
                    }
                } while ((menuItems[cursor] & 0x80) != 0);
                alternateMode = false;
            } else if ((keysPressed & 0x1000100) != 0) {
                // move down, skipping disabled entries
                do {
                    // Moving down past length - 3 wraps to row 1.
                    if (++cursor > menuItems.length - 3) {
                        cursor = 1;
                    }
                } while ((menuItems[cursor] & 0x80) != 0);
                alternateMode = false;
            } else if ((keysPressed & 0x40010) != 0) {
                if (menuId != 1 && menuId != 7) {
                    alternateMode = false;
                } else {
                    cycleBackward = true;
                    handleAction(menuActions[menuId][cursor]);
                }
            } else if ((keysPressed & 0x100040) != 0) {
                if (menuId != 1 && menuId != 7) {
                    if (gameType == 1) {
                        alternateMode = true;
                    }
                } else {
                    cycleBackward = false;
                    handleAction(menuActions[menuId][cursor]);
                }
            }
            if (previousCursor != cursor) {
                highlightTimer = highlightReset;
            }
        } else if (menuId == 9) {
            if ((keysPressed & 0x400004) != 0) {
                if (cursor > 0) {
                    cursor--;
                }
            } else if ((keysPressed & 0x1000100) != 0 && cursor < listLength - visibleRows) {
                cursor++;
            }
        } else if (textHeight > scrollStep) {
            if (scrollOffset < textHeight - scrollStep && (keysPressed & 0x1000100) != 0) {
                scrollOffset += scrollStep;
            } else if (scrollOffset > 0 && (keysPressed & 0x400004) != 0) {
                scrollOffset -= scrollStep;
            }
        }
        // This key runs the back action in the length - 2 slot, except in menu 7, where it does
        // nothing.
        if ((keysPressed & 0x1000) != 0) {
            if (menuId != 7) {
                handleAction(menuActions[menuId][menuItems.length - 2]);
                return;
            }
        } else if ((keysPressed & 0x10020) != 0) {
            // Selecting an entry whose action is 0, or any entry in menu 1, falls back to the back
            // action. In menu 7, select does nothing, because its entries change only with the
            // side keys.
            if (menuActions[menuId][cursor] == 0) {
                handleAction(menuActions[menuId][menuItems.length - 2]);
                return;
            }
            if (menuId == 1) {
                handleAction(menuActions[menuId][menuItems.length - 2]);
                return;
            }
            if (menuId != 7) {
                handleAction(menuActions[menuId][cursor]);
                return;
            }
        } else if ((keysPressed & 0x4000) != 0 && (!inGame || menuActions[menuId][cursor] != 18)) {
            handleAction(menuActions[menuId][menuItems.length - 1]);
        }
    }

    // Draws every second scan line of the given area as a background band.
    private static void drawStripes(Graphics graphics, int x, int y, int width, int height, int style) {
        // The band starts two pixels below y.
        y += 2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Only styles 0, 1 and 4 draw; any other style returns without drawing.
        if (style < 2 || style == 4) {
            graphics.setColor(745602);
            int parity = y & 1;
            for (int line = y; line < y + height; line++) {
                if ((line & 1) == parity) {
                    graphics.drawLine(x, line, x + width, line);
                }
            }
            return;
        }
    }

    private static void setEffects(boolean enabled) {
        // The music setting passes through unchanged, and the label is chosen from effectsEnabled
        // as it stands after applyAudioSettings returns.
        applyAudioSettings(musicEnabled, enabled);
        // Menus 1 and 7 share the same entry 2 label, so both show label 50 or 51 alike.
        menuLabels[7][2] = menuLabels[1][2] = effectsEnabled ? 50 : 51;
    }

    private static void setMusic(boolean enabled) {
        applyAudioSettings(enabled, effectsEnabled);
        // Entry 1 of menus 1 and 7 shows label 52 or 53 to match musicEnabled after the change.
        menuLabels[7][1] = menuLabels[1][1] = musicEnabled ? 52 : 53;
    }

    /**
     * Stores the play mode, selects screen image 1 and switches to screen 100.
     */
    private static void startGame(boolean mode) {
        alternateMode = mode;
        currentImage = 1;
        setScreen(100);
    }

    /**
     * Drops every screen image except the one at index, then requests garbage collection so the
     * memory can be reclaimed.
     */
    private static void keepImage(int index) {
        currentImage = index;
        for (int image = 0; image < imageCount; image++) {
            if (currentImage != image) {
                screenImages[image] = null;
            }
        }
        System.gc();
    }

    /**
     * Dispatches one menu action code. Several cases call handleAction again with another code,
     * and every call ends by clearing the key masks.
     */
    private static void handleAction(int action) {
        actionCooldown = 19;
        switch (action) {
            case 1:
                if (menuId == 7) {
                    if (cycleBackward) {
                        // Adding length - 1 before the modulo steps back one place without going
                        // negative. With 3 languages, index 0 backward gives (0 + 2) % 3 = 2, and
                        // index 2 forward gives 6 % 3 = 0.
                        languageIndex = (byte) (languageIndex + languages.length - 1);
                    } else {
                        languageIndex = (byte) (languageIndex + languages.length + 1);
                    }
                    languageIndex %= languages.length;
                    for (int part = 0; part < 7; part++) {
                        reloadPart(true, true, part);
                    }
                } else {
                    // In the language list, entry 0 is a header, so cursor 1 selects language 0.
                    languageIndex = (byte) (cursor - 1);
                    for (int part = 0; part < 7; part++) {
                        reloadPart(true, true, part);
                    }
                    openMenu(1, 2, true);
                    activeLanguage = languageIndex;
                    applyLanguage();
                }
                storeSettings();
                break;
            case 3:
                openMenu(4, 0, true);
                // When menu 3's entry 1 is flagged disabled, there is nothing to continue, so
                // action 22 from menu 4 starts a new story at once.
                if ((menuLabels[3][1] & 0x80) != 0) {
                    canContinue = false;
                    handleAction(22);
                }
                break;
            case 4:
                storyMode = true;
                // Resumes story mode at the last saved chapter, with the level buffer dropped so
                // the level loads again.
                chapter = savedChapter;
                levelBuffer = null;
                startGame(false);
                attempt = 0;
                break;
            case 5:
                openMenu(6, 1, true);
                break;
            case 6:
                openMenu(9, 0, true);
                break;
            case 7:
                openMenu(7, 1, true);
                break;
            case 8:
                openMenu(8, 0, true);
                showTextPages(helpPages);
                break;
            case 9:
                openMenu(11, 0, true);
                showTextPages(new int[]{72, 73, 71, 74});
                break;
            case 11:
                openMenu(10, 0, true);
                break;
            case 12:
                // Locked levels ignore the press; otherwise cursor 1 maps to chapter 0.
                if (levelUnlocked[cursor] != 0) {
                    storyMode = false;
                    chapter = cursor - 1;
                    levelBuffer = null;
                    startGame(alternateMode);
                    attempt = 0;
                }
                break;
            case 13:
                setEffects(!effectsEnabled);
                storeSettings();
                break;
            case 14:
                // Back pops the previous menu and cursor; in menu 12 it acts as resume instead.
                if (menuId != 12) {
                    openMenu(popStack(menuStack), popStack(cursorStack), false);
                    break;
                }
                handleAction(18);
                break;
            case 15:
                // Only menu 1 moves on, after saving settings and starting the track with id
                // 32768.
                if (menuId == 1) {
                    storeSettings();
                    playSound(32768, -1);
                    openMenu(3, 2, true);
                }
                break;
            case 17:
                // the language menu is built once from the language list
                if (menuLabels[0].length == 0) {
                    int length = languages.length;
                    menuLabels[0] = new int[length + 1 + 2];
                    menuLabels[0][0] = 80;
                    menuLabels[0][length + 1] = 35;
                    menuActions[0] = new byte[length + 1 + 2];
                    menuActions[0][0] = 0;
                    menuActions[0][length + 1] = 1;
                    for (int entry = 0; entry < length; entry++) {
                        menuLabels[0][entry + 1] = 80;
                        menuActions[0][entry + 1] = 1;
                    }
                }
                // The last entry is rewritten on every visit. Before any menu exists (menuId -1)
                // it gets action 0 and label 80; otherwise it gets back action 14 and label 93.
                // With 3 languages, the arrays have 6 entries: 0 header, 1 to 3 languages, 4
                // extra, 5 last.
                menuActions[0][menuActions[0].length - 1] = (byte) (menuId == -1 ? 0 : 14);
                menuLabels[0][menuActions[0].length - 1] = menuId == -1 ? 80 : 93;
                openMenu(0, 1 + languageIndex, true);
                break;
            case 18:
                actionCooldown = 19;
                leaveMenu();
                setScreen(previousScreen);
                // Returning from pause keeps screen image 3 when pauseSource is 2 and image 0
                // otherwise, and frees the rest.
                keepImage(pauseSource == 2 ? 3 : 0);
                releaseMenuImages();
                // Screen 101 means the level had ended, so the level finishes, with sound 32771
                // when endState is 100.
                if (currentScreen == 101) {
                    if (Sprite.endState == 100) {
                        playSound(32771, 1);
                    }
                    finishLevel();
                } else {
                    layoutPages(textPages, screenWidth - 8 - 4);
                    // Text pages are laid out again, and pageStart is clamped to the start of the
                    // last page. For example, textHeight 25 with pageSize 10 gives 20.
                    if (pageStart >= textHeight) {
                        pageStart = textHeight / pageSize * pageSize;
                    }
                }
                if (Sprite.endState != 100) {
                    if (Sprite.pendingCount > 0) {
                        playSound(32773, 1);
                        break;
                    }
                }
                break;
            case 19:
                // Title images and the star arrays are freed before the next menu opens, and menu
                // images load afterwards.
                images[44] = null;
                starX = null;
                starY = null;
                starSpeed = null;
                System.gc();
                images[45] = null;
                if (menuId == 15 && !storyMode) {
                    openMenu(6, 1, false);
                } else {
                    openMenu(17, 0, true);
                }
                // When the bottom menu on the stack is 16, the confirm action runs right away.
                if (menuStack[0] == 16) {
                    handleAction(22);
                }
                loadMenuImages();
                break;
            case 21:
                handleAction(menuActions[menuId][cursor]);
                break;
            case 22:
                switch (menuId) {
                    case 4:
                        storyMode = true;
                        chapter = 0;
                        // The score is submitted before totalScore is cleared; story progress then
                        // restarts at stage 0 and is saved.
                        submitScore(totalScore);
                        levelBuffer = null;
                        startGame(false);
                        attempt = 0;
                        totalScore = 0;
                        savedChapter = 0;
                        Sprite.progress[0] = 1;
                        Sprite.progress[1] = 0;
                        Sprite.progress[2] = 0;
                        Sprite.stageIndex = 0;
                        storeSettings();
                        break;
                    case 10:
                        stopGame();
                        // Level data is released only when a game was in progress. continueMode 0
                        // starts fresh, while any other value resets the playfield and records 3
                        // as the previous state.
                        if (inGame) {
                            releaseLevel();
                        }
                        prepareGame();
                        if (continueMode == 0) {
                            gameState = 0;
                            freshStart = true;
                        } else {
                            elapsed = 0;
                            freshStart = false;
                            resetPlayfield();
                            previousState = 3;
                            gameState = 0;
                        }
                        setScreen(4);
                        currentTrack = -1;
                        break;
                    case 17:
                        gameCompleted = true;
                        playSound(32768, -1);
                        openMenu(3, 2, true);
                        break;
                    case 18:
                        levelBuffer = null;
                        startGame(false);
                        // Retrying the same level counts one more attempt.
                        attempt++;
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                openMenu(popStack(menuStack), popStack(cursorStack), false);
                break;
            case 24:
                if (menuId == 14 && !storyMode) {
                    playSound(32768, -1);
                    openMenu(3, 2, true);
                    openMenu(6, 1, true);
                    break;
                }
                // Chapter 0 shows menu 16 before play; later chapters start directly.
                if (chapter == 0) {
                    openMenu(16, 1, true);
                    break;
                }
                levelBuffer = null;
                startGame(false);
                attempt = 0;
                break;
            case 25:
                openMenu(13, 1, true);
                break;
            case 26:
                openMenu(18, 0, true);
                break;
            case 27:
                images[44] = null;
                startGame(alternateMode);
                attempt++;
                break;
            case 28:
                setMusic(!musicEnabled);
                // The title track restarts only outside a game and not in menu 1.
                if (musicEnabled && menuId != 1 && !inGame) {
                    playSound(32768, -1);
                }
                storeSettings();
                break;
            case 30:
                {
                    // slots start at the fifth menu entry; unnamed slots load a built-in level
                    int slot = cursor - 4;
                    if (slotNames[slot].compareTo("") == 0) {
                        previousState = gameState;
                        // An unnamed slot loads its built-in level and starts in state 2 with
                        // timer -1500. A named slot loads by name and starts in state 4, and both
                        // then show screen 5.
                        selectedSlot = slotLevels[slot];
                        resetPlayfield();
                        loadLevel(selectedSlot);
                        timer = -1500L;
                        gameState = 2;
                    } else {
                        previousState = gameState;
                        loadNamedLevel(slotNames[slot]);
                        gameState = 4;
                    }
                    setScreen(5);
                    break;
                }
            default:
                break;
        }
        if (currentScreen == 100) {
            // Any action that leaves screen 100 current clears the pending action.
            pendingAction = -1;
        }
        // Clearing the keys here also covers nested calls, so the press that chose this action is
        // not seen again in the next frame.
        keysPressed = 0;
        keysHeld = 0;
    }

    // Closes a black frame from the screen edges towards the centre.
    private static void drawFade(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(fadeColor);
        // Bar size is half of screenWidth * (31 - fadeStep) / 30. With width 176, step 1 gives 88,
        // which covers the whole screen, and step 29 gives 5, so the bars narrow as fadeStep
        // rises.
        int sideWidth = screenWidth * (30 - Sprite.fadeStep + 1) / 30 >> 1;
        int sideHeight = screenHeight * (30 - Sprite.fadeStep + 1) / 30 >> 1;
        // The four rectangles form left, right, top and bottom bars; sizes that run past the
        // screen are cut by the full-screen clip.
        graphics.fillRect(0, 0, sideWidth, screenHeight);
        graphics.fillRect(screenWidth - sideWidth, 0, screenWidth, screenHeight);
        graphics.fillRect(sideWidth, 0, screenWidth - sideWidth, sideHeight);
        graphics.fillRect(sideWidth, screenHeight - sideHeight, screenWidth - sideWidth, screenHeight);
    }

    private static void releaseMenuImages() {
        menuBackground = null;
        // Images 32 to 34 are the ones loadMenuImages fills again.
        for (int image = 32; image <= 34; image++) {
            images[image] = null;
        }
        System.gc();
    }

    public static void loadMenuImages() {
        for (int image = 32; image <= 34; image++) {
            loadImage(image, 0);
        }
        loadInterface(false);
    }

    /**
     * Moves story play on by one chapter and records it as both reached and saved. After the last
     * chapter it sets the ending pages (25 and 26 the first time, only 25 later), returns to
     * chapter 0 and submits the score. Settings are saved in both cases.
     */
    public static void advanceChapter() {
        if (storyMode) {
            // For example, with 5 chapter entries, chapter 3 moves to 4, while chapter 4 triggers
            // the ending.
            if (chapter < chapterLevels.length - 1) {
                int next = chapter + 1;
                chapter = next;
                reachedChapter = next;
                savedChapter = next;
            } else {
                if (endingShown == 0) {
                    endingPages = new int[]{25, 26};
                    endingShown = 1;
                } else {
                    endingPages = new int[]{25};
                }
                chapter = 0;
                savedChapter = 0;
                submitScore(totalScore);
            }
            storeSettings();
        }
    }

    // position 0, 1 or 2 places the image at the left, centre or right bottom corner
    private static void drawSoftKey(Graphics graphics, int position, int imageIndex) {
        // The anchor values are the MIDP LEFT, HCENTER and RIGHT constants, combined below with
        // BOTTOM (0x20).
        int anchor;
        if (position == 0) {
            anchor = 4;
        } else if (position == 1) {
            anchor = 1;
        } else {
            anchor = 8;
        }
        // x is 0, (screenWidth - 1) / 2 or screenWidth - 1. For a width of 176 that gives 0, 87
        // and 175.
        int x = position * (screenWidth - 1) >> 1;
        graphics.drawImage(softKeyImages[imageIndex], x, screenHeight, anchor | 0x20);
    }

    /**
     * Drops every level array and sprite pool and zeroes the matching counts, so no count refers
     * to a freed array. It then reloads menu images and common resources and frees remaining
     * memory.
     */
    private static void releaseLevel() {
        layerDirty = null;
        layerCols = null;
        layerRows = null;
        layerTiles = null;
        if (layerMaps != null) {
            for (int layer = 0; layer < layerMaps.length; layer++) {
                layerMaps[layer] = null;
            }
            layerMaps = null;
        }
        layerX = null;
        layerY = null;
        if (layerImages != null) {
            for (int layer = 0; layer < layerImages.length; layer++) {
                layerImages[layer] = null;
                layerGraphics[layer] = null;
            }
            layerImages = null;
            layerGraphics = null;
        }
        layerSpeed = null;
        layerOffset = null;
        layerWidth = null;
        layerHeight = null;
        if (tileImages != null) {
            for (int tile = 0; tile < tileImages.length; tile++) {
                tileImages[tile] = null;
            }
            tileImages = null;
        }
        tileOffsetX = null;
        tileOffsetY = null;
        layerTypes = null;
        levelScript = null;
        tileMap = null;
        tileFlags = null;
        collisionMap = null;
        objectTable = null;
        pathTable = null;
        eventData = null;
        Sprite.levelData = null;
        // Sprite's own caches and level data are cleared alongside this class's references.
        Sprite.releaseAll();
        enemyCount = 0;
        enemies = null;
        boss = null;
        player = null;
        bulletCount = 0;
        bullets = null;
        itemCount = 0;
        items = null;
        effectCount = 0;
        effects = null;
        platformCount = 0;
        platforms = null;
        pickupCount = 0;
        pickups = null;
        decorCount = 0;
        decorSprites = null;
        Sprite.frameCache = null;
        Sprite.tileCache = null;
        Sprite.mapCache = null;
        triggerCount = 0;
        Sprite.spriteCache = null;
        Sprite.pathCache = null;
        System.gc();
        // All six HUD sprites are dropped.
        for (int hud = 0; hud < 6; hud++) {
            hudSprites[hud] = null;
        }
        if (animations != null) {
            for (int animation = 0; animation < 45; animation++) {
                if (animation < 30 && animation > 32 && animation != 14) {
                    animations[animation] = null;
                }
            }
        }
        if (images != null) {
            for (int image = 0; image < 50; image++) {
                if (image < 32 && image > 34 && image != 40 && image != 16) {
                    images[image] = null;
                }
            }
        }
        // The menu is reloaded only after the level references are gone and memory has been
        // collected.
        loadMenuImages();
        reloadCommon();
        System.gc();
        freeMemory();
    }

    /**
     * Runs one numbered step of a language or resource reload; handleAction calls parts 0 to 6 in
     * order after a language change.
     */
    private static void reloadPart(boolean enabled, boolean reloadInterface, int part) {
        switch (part) {
            case 0:
                reloadResource(0);
                return;
            case 1:
                // Makes the chosen language the active one.
                activeLanguage = languageIndex;
                return;
            case 2:
                reloadResource(2);
                return;
            case 3:
                reloadResource(1);
                return;
            case 4:
                languageIndex = (byte) languageIndex;
                // Reloads every loaded resource among the first 17 and forgets all five cached
                // sounds, setting their ids to -1, so they load again in the new language.
                for (int resource = 0; resource < 17; resource++) {
                    if (resourceHandles[resource] != -1) {
                        reloadResource(resource);
                    }
                }
                for (int table = 0; table < 5; table++) {
                    soundTables[table] = null;
                }
                soundData = new byte[5][];
                soundIds = new short[5];
                for (int sound = 0; sound < 5; sound++) {
                    soundIds[sound] = -1;
                }
                return;
            case 5:
                // The interface reloads only when enabled is set, passing reloadInterface on to
                // loadInterface.
                if (enabled) {
                    loadInterface(reloadInterface);
                    return;
                }
                break;
            case 6:
                System.gc();
                break;
            default:
                break;
        }
    }
}
