/*
 * Drives a MIDP game as a frame loop: each call to run advances one frame, paces it to about 65
 * ms, turns pending key codes into held and newly pressed bit masks, then dispatches on the static
 * state value to splash, asset loading, intro and outro sequences, scrolling, gameplay, level
 * transitions, staged level loading or shutdown. All game data lives in static fields shared with
 * the worker thread, the sprite class and the rest of the canvas, so state set in one frame is
 * read in the next. Loading is split into numbered steps, one per frame, so no single frame blocks
 * for long. While paintFlags bit 1 is set, each frame ends by repainting and queuing
 * AppMidlet.frameCallback through Display.callSerially.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Values for state that have names; run also dispatches on the unnamed states 0, 1, 3, 4, 5,
     * 100 and 101.
     */
    private static final int ST_LOAD_ASSET = 2;
    private static final int ST_GAME = 10;
    private static final int ST_LEVEL_TRANS = 20;
    private static final int ST_EXIT = 102;

    private static boolean exitRequested;
    private static int spriteImageSlot;
    private static int spriteDataSlot;
    private static int tileDataSlot;
    private static boolean inputLocked;
    private static long timerStart;
    private static long timerEnd;
    private static long scrollTimer;
    private static int frameCounter;
    private static byte scrollProgress;
    private static Image bufferImage;
    private static boolean fadeActive;
    private static boolean textVisible;
    private static boolean sequenceDone;
    private static int scrollOffset;
    private static int scrollBase;
    private static int menuCursor;
    private static byte scrollMode;
    private static byte scrollStep;
    private static int sequenceIndex;
    private static byte textSpeed;
    private static byte scrollLimit;
    private static byte textLine;
    private static byte textColumn;
    private static boolean[] stageUnlocked;
    private static byte[] stageScores;
    private static byte[] introSteps;
    private static boolean[] introLoops;
    private static byte[] outroSteps;
    private static boolean[] outroLoops;
    private static int menuTop;
    private static int menuScroll = 0;
    private static int menuItems;
    private static int menuSelection;
    private static char[] textChars;
    private static int loadedBank = -1;
    private static int lineHeight;
    private static byte[][] textBlocks;
    private static short[] textOffsets = new short[51];
    private static boolean vibrationOn = false;
    private static byte resumeState = 0;
    private static int[] savedKeyScript = null;
    private static boolean soundOn = true;
    private static boolean musicOn = true;
    /**
     * Parallel slots: playerTracks[i] holds the track number for players[i], and case 0 of run
     * sets every entry to -1 before any track is played.
     */
    private static Player[] players = new Player[8];
    private static int[] playerTracks = new int[8];
    private static CanvasWorker worker;
    private static boolean workerStopped = false;
    /**
     * Scripted input: keyCodes[i] is pushed into pressedKeys once frameTime reaches keyTimes[i],
     * for the first keyCount entries.
     */
    private static int[] keyScript;
    private static int idleTicks;
    private static long[] keyTimes;
    private static int[] keyCodes;
    private static int keyCount;
    private static byte keyRepeat;
    /**
     * Key codes received this frame; run ORs them into keysHeld and then sets pressedKeyCount back
     * to 0 at the end of the frame.
     */
    public static int[] pressedKeys;
    public static int pressedKeyCount;
    public static GameCanvas instance;
    private static Display display;
    private static long nextFrameTime;
    private static long frameTime;
    private static long lastFrameTime;
    /**
     * Bit mask read by run: bits 1 and 2 both set make a frame only sleep and repaint, bit 8 makes
     * the frame wait for bits 1 and 2, and bit 1 keeps the repaint-and-reschedule tail going.
     */
    private static int paintFlags;
    public static int screenHeight;
    public static boolean suspended;
    static int tickCount;
    private static boolean quickResume;
    private static int state;
    private static int loadStep;
    /**
     * Assigned 16 when the splash finishes.
     */
    private static int stateDelay;
    static long stateStartTime;
    /**
     * keysHeld is the OR of this frame's pressed keys, and keysPressed keeps only the bits that
     * were not held in the previous frame.
     */
    static int keysHeld;
    static int keysPressed;
    private static int previousKeys;
    /**
     * Frames left during which keysHeld and keysPressed are forced to 0.
     */
    private static int inputDelay;
    private static int[] lineWidths;
    /**
     * Four vertical positions filled at load step 0, from three quarters of the screen height down
     * to 0.
     */
    private static int[] heightLevels;
    private static long lastEventTime;
    static int spriteCount;
    static Sprite[] sprites;
    static int actorCount;
    static Sprite[] actors;
    static int heroCount;
    static Sprite[] heroes;
    static int effectCount;
    static Sprite[] effects;
    static int itemCount;
    static Sprite[] items;
    static int markerCount;
    static Sprite[] markers;
    static int markerIndex;
    private static byte[] tileTypes;
    private static byte[] tileFlags;
    static byte[] tileStates;
    static short[] tileXs;
    private static short[] tileYs;
    private static byte[] tileFrames;
    private static boolean levelCleared;
    private static int activeCount;
    private static Sprite[] activeSprites;
    static Sprite player;
    private static byte[] levelObjects;
    static byte[] savedState;
    private static short levelType;
    static boolean checkpointReached;
    static boolean bossDefeated;
    private static boolean shortStart;
    static boolean startSkipped;
    private static boolean doubleStart;
    private static int levelIndex;
    static boolean hudDirty;
    private static int[] levelFileIds;
    private static int[] initialKeyScript;
    private static Sprite focusSprite;
    static boolean spritesResetPending;
    static boolean playerArmed;
    private static byte[] collisionData;
    private static int levelColumns;
    private static int levelRows;
    private static int levelObjectCount;
    static Sprite targetSprite;
    private static boolean loading;
    private static int gameSubState;
    private static boolean levelStarted;
    private static int visibleLines;
    private static int loadStage;

    /**
     * One frame of the loop; every path except an exit request ends in the tail that clears this
     * frame's keys and, when paintFlags bit 1 is set, repaints and reschedules.
     */
    public final void run() {
        try {
            // An exit request shuts down and returns before the tail, so no further frame is
            // queued from here.
            if (exitRequested) {
                shutdown();
                return;
            }
            // With bits 1 and 2 both set, the frame does no logic: it sleeps 100 ms, repaints and
            // queues the next frame, which is about ten frames a second.
            if ((paintFlags & 3) == 3) {
                Thread.sleep(100L);
                repaint();
                display.callSerially(AppMidlet.frameCallback);
                return;
            }
        } catch (Exception ignored) {
        }
        frameTime = System.currentTimeMillis();
        // The first frame uses its own time as both previous and target time, so elapsed starts at
        // 0 and there is no wait.
        if (lastFrameTime == 0L) {
            lastFrameTime = frameTime;
        }
        if (nextFrameTime == 0L) {
            nextFrameTime = frameTime;
        }
        long waitTime;
        // Sleeps off whatever is left of the 65 ms slot and then reads the clock again, so
        // frameTime reflects the time after the wait.
        if ((waitTime = nextFrameTime - frameTime) > 0L) {
            try {
                Thread.sleep(waitTime);
            } catch (Exception ignored) {
            }
            frameTime = System.currentTimeMillis();
        }
        long elapsed;
        // elapsed is capped at 150 ms so one long stall, such as a slow load step, moves timed
        // logic by at most 150 ms rather than jumping ahead.
        if ((elapsed = frameTime - lastFrameTime) >= 150L) {
            elapsed = 150L;
        }
        // The next target is set from this frame's time, not from the previous target, so lateness
        // is never made up by shorter frames.
        nextFrameTime = frameTime + 65L;

        // Feed scripted key presses whose time has come
        if (keyScript != null) {
            // At most 6 key codes are taken per frame, because pressedKeys is filled only while
            // pressedKeyCount is below 6.
            for (int i = 0; i < keyCount && pressedKeyCount < 6; i++) {
                if (keyTimes[i] <= frameTime) {
                    pressedKeys[pressedKeyCount++] = keyCodes[i];
                    if (keyRepeat == 1 || keyTimes[i] == 0L) {
                        // This works out as keyTimes[i] = frameTime + 10; for frameTime 1000 the
                        // entry is due at 1010, before the next frame about 65 ms later, so a
                        // repeating entry fires every frame.
                        keyTimes[i] += frameTime - keyTimes[i] + 10L;
                    }
                }
            }
            // Without repeat the script is used for a single pass: keyCount drops to 0 after this
            // frame whether or not each entry was due.
            if (keyRepeat == 0) {
                keyCount = 0;
            }
        }

        if (resumeState != 0) {
            // Wait for key 4128 before restoring the previous key script
            if (resumeState == 1) {
                // The current script is kept in savedKeyScript and replaced by a one-entry script
                // holding 4128, which moves to step 2 in this same frame.
                savedKeyScript = keyScript;
                setKeyScript(new int[]{4128});
                resumeState = 2;
            }
            if (resumeState == 2) {
                // Once 4128 appears among this frame's keys, the saved script is put back and the
                // wait ends; gameplay does not run in any frame while resumeState is nonzero.
                for (int i = 0; i < pressedKeyCount; i++) {
                    if (pressedKeys[i] == 4128) {
                        setKeyScript(savedKeyScript);
                        resumeState = 0;
                        savedKeyScript = null;
                    }
                }
            }
        } else if ((paintFlags & 3) != 3) {
            // Gameplay runs only when no resume wait is pending and paintFlags lacks bit 1 or 2,
            // using the capped elapsed time as delta.
            long delta = elapsed;
            keysHeld = 0;
            for (int i = 0; i < pressedKeyCount; i++) {
                keysHeld |= pressedKeys[i];
            }
            // Edge detection: with keysHeld 5 and previousKeys 1, keysPressed is 4, so only the
            // new key counts as pressed.
            keysPressed = keysHeld & ~previousKeys;
            previousKeys = keysHeld;
            // previousKeys is updated before the delay check, so a key held through the delay is
            // not seen as newly pressed when the delay ends.
            if (inputDelay > 0) {
                inputDelay--;
                keysHeld = 0;
                keysPressed = 0;
            }
            try {
                // idleTicks keeps counting only in ST_GAME with gameSubState 3; any other state or
                // substate resets it.
                if (state != ST_GAME || gameSubState != 3) {
                    idleTicks = 0;
                }
                switch (state) {
                    case 0:
                        // Runs in the first frame only: marks all eight player slots as playing no
                        // track, starts the worker thread, then moves to the splash.
                        for (int i = 0; i < 8; i++) {
                            playerTracks[i] = -1;
                        }
                        worker = new CanvasWorker(instance);
                        new Thread(worker).start();
                        setState(1);
                        break;
                    case 1:
                        if (updateSplash(delta)) {
                            setState(ST_LOAD_ASSET);
                            stateDelay = 16;
                        }
                        break;
                    case ST_LOAD_ASSET: {
                        boolean finished;
                        // Each load step does one piece of setup and advances loadStep, so loading
                        // spreads over several frames; steps not listed, such as 12, just advance.
                        switch (loadStep) {
                            case 0: {
                                (heightLevels = new int[4])[0] = 3 * (screenHeight >> 2);
                                heightLevels[1] = screenHeight >> 1;
                                heightLevels[2] = screenHeight >> 2;
                                heightLevels[3] = 0;
                                setKeyScript(initialKeyScript);
                                loadImageGroup(2);
                                loadStep++;
                                markTime();
                                finished = false;
                                break;
                            }
                            case 1: {
                                menuCursor = 0;
                                spriteImageSlot = 22;
                                spriteDataSlot = 23;
                                tileDataSlot = 24;
                                loadStep++;
                                markTime();
                                finished = false;
                                break;
                            }
                            case 2: {
                                prepareResources();
                                loadStep++;
                                markTime();
                                finished = false;
                                break;
                            }
                            case 3: {
                                prepareTexts();
                                menuSelection = -1;
                                // Bank 0 is loaded only if another bank, or none (loadedBank
                                // starts at -1), is current, which avoids reloading it.
                                if (0 != loadedBank) {
                                    loadBank(0);
                                    loadedBank = 0;
                                }
                                loadStep++;
                                markTime();
                                finished = false;
                                break;
                            }
                            case 4: {
                                prepareMenus();
                                prepareLayout();
                                loadStep++;
                                markTime();
                                finished = false;
                                break;
                            }
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                // Steps 5 to 11 call loadSetting with 0 to 6, and are skipped
                                // entirely when quickResume is set.
                                if (!quickResume) {
                                    loadSetting(false, false, loadStep - 5);
                                }
                                loadStep++;
                                markTime();
                                finished = false;
                                break;
                            }
                            case 13: {
                                prepareTitle(false);
                                loadStep++;
                                markTime();
                                finished = false;
                                break;
                            }
                            case 14: {
                                prepareLevelSprites();
                                loadStep++;
                                markTime();
                                finished = false;
                                break;
                            }
                            case 15: {
                                // 56 + 18 pixels are taken off the screen height before dividing;
                                // for screenHeight 320 and lineHeight 16 this gives 246 / 16 = 15
                                // lines.
                                visibleLines = (screenHeight - 56 - 18) / lineHeight;
                                // A quick resume opens menu 17 instead of showing screen 1 and
                                // starting the menu.
                                if (quickResume) {
                                    openMenu(17);
                                    loadStep++;
                                    markTime();
                                    finished = false;
                                    break;
                                }
                                showScreen(1, 2, true);
                                startMenu();
                                loadStep++;
                                markTime();
                                finished = false;
                                break;
                            }
                            case 16: {
                                markTime();
                                finished = true;
                                break;
                            }
                            default: {
                                loadStep++;
                                markTime();
                                finished = false;
                                break;
                            }
                        }
                        // Moving to ST_GAME is guarded by the state check so that if a step
                        // changed state during loading, that state is kept.
                        if (finished && state == ST_LOAD_ASSET) {
                            setState(ST_GAME);
                        }
                        break;
                    }
                    case 3: {
                        // The sequence is checked again after playing, so the state changes in the
                        // same frame the sequence ends.
                        if (!sequenceDone) {
                            playSequence(introSteps[sequenceIndex], introLoops[sequenceIndex], delta);
                        }
                        if (sequenceDone) {
                            setState(ST_GAME);
                        }
                        break;
                    }
                    case 4: {
                        if (!sequenceDone) {
                            playSequence(outroSteps[sequenceIndex], outroLoops[sequenceIndex], delta);
                        }
                        if (sequenceDone) {
                            // After the outro, resources are released before the exit state, whose
                            // next frame calls shutdown.
                            releaseResources();
                            setState(ST_EXIT);
                        }
                        break;
                    }
                    case 5: {
                        if (scrollMode == 2 && scrollProgress < scrollLimit) {
                            // One scroll step every 30 ms
                            int steps = (int) (scrollTimer += delta) / 30;
                            long remainder = scrollTimer % 30L;
                            if (steps >= 1) {
                                scrollOffset -= steps;
                                scrollTimer = remainder;
                                // When the offset passes the start, it is set to 2 and the timer
                                // to -1500, so no step happens until the timer climbs back to 30,
                                // about 1.5 s later.
                                if (scrollBase + scrollOffset < 0) {
                                    scrollOffset = 2;
                                    scrollTimer = -1500L;
                                }
                            }
                        }
                        // Only scrollMode 0 ends this state; other modes hold it here, and only
                        // mode 2 advances the scroll.
                        if (scrollMode == 0) {
                            setState(ST_GAME);
                        }
                        break;
                    }
                    case ST_GAME:
                        updateGame();
                        break;
                    case ST_LEVEL_TRANS:
                        updateTransition(delta);
                        break;
                    case 100: {
                        // Level loading, one stage per frame
                        switch (++loadStage) {
                            case 0:
                                resetDisplay(true);
                                loading = true;
                                break;
                            case 1: {
                                // Stage 1 clears the previous level before anything new is loaded,
                                // then starts music track 3 + levelIndex.
                                Sprite.liveCount = 0;
                                refreshHud();
                                releaseResources();
                                clearLevel();
                                clearSprites();
                                markTime();
                                resetView();
                                playMusic(3 + levelIndex);
                                break;
                            }
                            case 2: {
                                levelStarted = true;
                                loadTiles();
                                break;
                            }
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                // Stages 3 to 12 load level parts 0 to 9, one per frame; stage 13
                                // has no case and does nothing.
                                loadLevelPart(levelColumns, levelRows, loadStage - 3);
                                break;
                            case 14:
                                // File names are built from levelFileIds, so a level index of 2
                                // uses the file id in levelFileIds[2], not 2 itself.
                                collisionData = loadFile(new StringBuffer().append("l").append(levelFileIds[levelIndex])
                                        .append("col.bin").toString());
                                break;
                            case 15:
                                // The object count is the integer at offset 0 of the object file,
                                // and the whole file stays in levelObjects for parseLevelObjects.
                                levelObjectCount = readInt(levelObjects = loadFile(new StringBuffer().append("lo")
                                        .append(levelFileIds[levelIndex]).append(".bin").toString()), 0);
                                parseLevelObjects();
                                break;
                            case 16:
                                System.gc();
                                break;
                            case 17:
                                // Resets every per-level flag and shared Sprite setting, then
                                // allocates fresh fixed-size pools: 250 sprites, 64 active, 50
                                // actors, 3 heroes, 100 effects, 50 items, 3 markers and 400 tile
                                // slots.
                                focusSprite = null;
                                spritesResetPending = false;
                                playerArmed = false;
                                checkpointReached = false;
                                bossDefeated = false;
                                Sprite.pathData = null;
                                Sprite.frozen = false;
                                targetSprite = null;
                                Sprite.alpha = 255;
                                Sprite.lockTarget = null;
                                Sprite.shaking = false;
                                Sprite.shakeTime = 0;
                                shortStart = false;
                                doubleStart = false;
                                Sprite.bossActive = false;
                                Sprite.playerArmed = false;
                                startSkipped = false;
                                levelCleared = false;
                                sprites = new Sprite[250];
                                spriteCount = 0;
                                activeSprites = new Sprite[64];
                                activeCount = 0;
                                actors = new Sprite[50];
                                actorCount = 0;
                                heroes = new Sprite[3];
                                heroCount = 0;
                                effects = new Sprite[100];
                                effectCount = 0;
                                items = new Sprite[50];
                                itemCount = 0;
                                markers = new Sprite[3];
                                markerCount = 0;
                                markerIndex = 0;
                                tileTypes = new byte[400];
                                tileFlags = new byte[400];
                                tileStates = new byte[400];
                                tileXs = new short[400];
                                tileYs = new short[400];
                                tileFrames = new byte[400];
                                resetPlayer(false);
                                resetPlayer(true);
                                lastEventTime = -1L;
                                keysPressed = 0;
                                keysHeld = 0;
                                // restoreState runs after the resets and new pools above, so
                                // nothing it sets is overwritten by them.
                                if (savedState != null) {
                                    restoreState(savedState);
                                }
                                hudDirty = false;
                                // levelType 2 and 1 each get their own extra setup after any
                                // restored state has been applied.
                                if (levelType == 2) {
                                    setupBossLevel();
                                }
                                if (levelType == 1) {
                                    setupBonusLevel();
                                }
                                Sprite.offsetX = 0;
                                Sprite.offsetY = 0;
                                Sprite.lastHitIndex = -1;
                                Sprite.lastTouchIndex = -1;
                                Sprite.lastSpawnIndex = -1;
                                Sprite.trail = null;
                                Sprite.cursor = new Sprite(20, 0, 0, 14, 16, 4);
                                break;
                            case 18:
                                spawnObjects();
                                // Both flags were cleared in stage 17, so they are true here only
                                // if set since then, such as during spawnObjects.
                                if (spritesResetPending) {
                                    spritesResetPending = false;
                                    Sprite.resetAll();
                                }
                                if (playerArmed) {
                                    Sprite.playerArmed = true;
                                    player.setAction(3, 500);
                                }
                                updateCamera();
                                break;
                            case 19:
                                Sprite.initAll();
                                break;
                            case 20:
                                scrollView(0);
                                break;
                            case 21:
                                System.gc();
                                break;
                            case 22: {
                                resetDisplay(true);
                                // shortStart fires event 1 only; doubleStart fires 6 and 7; if
                                // neither is set and the start is not skipped, 32773, 1 and 6
                                // fire; event 4 fires in every case.
                                if (shortStart) {
                                    triggerEvent(1);
                                } else if (doubleStart) {
                                    triggerEvent(6);
                                    triggerEvent(7);
                                } else if (!startSkipped) {
                                    triggerEvent(32773);
                                    triggerEvent(1);
                                    triggerEvent(6);
                                }
                                triggerEvent(4);
                                loading = false;
                                markTime();
                                break;
                            }
                            // Stages 23 to 91 fall to the default and do nothing, so the level
                            // waits about 69 frames after stage 22 before state 101 begins.
                            case 92:
                                setState(101);
                                beginLevel();
                                break;
                            default:
                                break;
                        }
                        // Runs after every stage, including the empty ones.
                        markTime();
                        break;
                    }
                    case 101:
                        updateTransition(delta);
                        break;
                    case ST_EXIT:
                        shutdown();
                        break;
                    default:
                        break;
                }
                // Any exception during the update skips this refresh, leaving hudDirty set for the
                // next frame.
                if (hudDirty) {
                    refreshHud();
                    hudDirty = false;
                }
            } catch (Exception ignored) {
            }
        }
        lastFrameTime = frameTime;
        // Keys are consumed once per frame; codes arriving later start a new list for the next
        // frame.
        pressedKeyCount = 0;
        if ((paintFlags & 8) == 8) {
            // With bit 8 set, the frame spins in 1 ms sleeps until bits 1 and 2 are both set, then
            // updates the camera if in state 101 and clears bit 8.
            while ((paintFlags & 3) != 3) {
                try {
                    Thread.sleep(1L);
                } catch (Exception ignored) {
                }
            }
            if (state == 101) {
                updateCamera();
            }
            paintFlags &= ~8;
        }
        // The loop continues only while bit 1 is set: repaint is requested and the next frame is
        // queued through callSerially, which MIDP runs after pending paints.
        if ((paintFlags & 1) == 1) {
            repaint();
            display.callSerially(AppMidlet.frameCallback);
        }
    }
}
