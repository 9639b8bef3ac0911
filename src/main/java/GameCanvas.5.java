/*
 * Draws every screen of the game on an MIDP Canvas and handles the moment the canvas is hidden.
 * paint() first checks a pause flag, then an error code, then selects a drawing branch from
 * screenState: a blank fill, a splash image, a loading bar, a menu with a scrolling row list, a
 * framed list or box, a locking animation, or the gameplay view. All state is static and set
 * outside these methods, so paint only reads it, apart from the menu's slide-in offset, the list
 * start row and the text style selector. hideNotify saves the active player's position and timer,
 * closes all eight players, and sets flags to 3, which makes the next paint show the suspended
 * screen. clearFlags resets flags to 0 so normal drawing returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * When true, paint returns before drawing anything, so the screen keeps its previous frame.
     */
    private static boolean paused;
    private static int cameraY2;
    private static long lastTickTime;
    private static long startTime;
    private static int cursorIndex;
    private static Image splashImage;
    private static boolean dirty3;
    private static boolean barShown;
    private static byte fontSizeCode;
    private static byte colorIndexA;
    private static String message;
    private static boolean[] enabled;
    private static byte[][] altCells;
    /**
     * Style selector for the text helpers; paint sets it before each group of text calls, and the
     * suspended block saves and restores it.
     */
    private static int activeGroup = 0;
    private static int lineHeight2;
    private static byte logoVariant;
    private static short[][] levelData2 = new short[5][];
    private static byte[][] extraData;
    private static boolean gameOver2;
    /**
     * Any nonzero value makes paint draw only the error screen, ahead of every other state.
     */
    private static byte errorCode = 0;
    /**
     * Guards the save-and-close step in hideNotify so it runs only once while this stays true.
     */
    private static boolean debugMode = false;
    /**
     * Per-player handles and timers, indexed 0 to 7, the same range hideNotify closes.
     */
    private static int[] playerHandles2 = new int[8];
    private static int[] playerTimers = new int[8];
    /**
     * -1 means no active player; hideNotify reads the player arrays only when this is 0 or more.
     */
    private static byte currentPlayer = -1;
    private static int currentPosition = -1;
    private static int currentLevel;
    private static int pendingPlayer = -1;
    /**
     * Bit field: bits 1 and 2 set together mean suspended; bit 4 together with gameOver2 enables
     * hideNotify; bit 8 marks that hideNotify has already run.
     */
    private static int flags;
    public static int screenWidth;
    public static int screenHeight;
    private static long frameTime;
    private static Image background;
    private static short fadeLevel;
    private static int fillColor;
    public static boolean dirty;
    static int bonusCount;
    static int restartFlag;
    private static int itemCount;
    private static int[] cameraOffsetsX;
    /**
     * Selects the paint branch: 0 to 5 for early screens, 10 for menus, 20 for the framed list,
     * 100 for the locking animation, 101 for gameplay.
     */
    private static int screenState;
    private static int progressValue;
    private static int delayTicks;
    private static Image bannerImage;
    private static Image cursorImage;
    private static Sprite currentMenu;
    private static int[] cameraOffsetsY;
    private static int[] particleY;
    private static int[] enemyYs;
    private static int[] enemyTypes;
    private static Sprite bottomSprite;
    private static Sprite boss;
    private static Sprite centerSprite;
    private static Sprite optionsScene;
    private static ResourceReader screen;
    static Sprite2[] animations;

    static byte levelType;

    private static int levelIndex;
    static boolean levelStarted;

    private static int[] frameSequence;
    private static int pathStart;
    private static int cellSize;
    private static int barHeight;
    private static int pathStep;
    private static int listHeight;
    private static int listOffset;
    private static int listY;
    private static int[] cellCodes;
    private static int entryCount;
    private static int cursorIndex2;
    private static int currentMode;
    private static int scrollOffset;
    private static int entryCount2;
    private static int entryMode;
    private static byte[] cellFlags;
    private static int layoutRowCount;
    private static int equipLevel;
    private static int visibleRows;
    private static int firstFreeRow;
    private static byte baseSize;
    private static byte innerSize;
    private static byte defaultDirection;
    private static int pendingAction;
    private static Sprite2 lockSprite;
    private static int[] iconTableA;
    private static int[] iconTableB;

    public final void paint(Graphics graphics) {
        // Holding the Graphics lock keeps the whole frame inside one synchronized block.
        synchronized (graphics) {
            if (paused) return;
            if (errorCode != 0) {
                Graphics graphics2 = graphics;
                graphics.setColor(0);
                graphics2.fillRect(0, 0, screenWidth, screenHeight);
                graphics2.setColor(16777215);
                graphics2.drawString("error saving message", 10, 10, 0);
                return;
            }
            Graphics graphics2 = graphics;
            // The state drawing is skipped completely while suspended; the block at the end of
            // paint draws the suspended screen instead.
            if ((flags & 3) != 3) switch (screenState) {
                case 0:
                    fillScreen(graphics2, 16777215);
                    break;
                case 1: {
                    Graphics graphics3 = graphics2;
                    // A negative fadeLevel leaves this frame blank, with no fill and no image.
                    if (fadeLevel < 0) break;
                    graphics3.setClip(0, 0, screenWidth, screenHeight);
                    graphics3.setColor(fillColor);
                    graphics3.fillRect(0, 0, screenWidth, screenHeight);
                    graphics3.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 2: {
                    // The bar fills the width between the screen/8 margins in proportion to
                    // progressValue over delayTicks; for example, a width of 240 gives a margin of
                    // 30 and a full bar of 180, so progress 5 of 10 fills 90 pixels.
                    int progress = progressValue;
                    int total = delayTicks;
                    int i1 = progress;
                    Graphics graphics3 = graphics2;
                    fillScreen(graphics2, 0);
                    graphics3.setColor(16711680);
                    graphics3.fillRect(screenWidth / 8, screenHeight - 15, (screenWidth - 2 * (screenWidth / 8)) * i1 / total, 4);
                    graphics3.setColor(16777215);
                    graphics3.drawRect(screenWidth / 8, screenHeight - 15, screenWidth - 2 * (screenWidth / 8), 4);
                    break;
                }
                case 3:
                case 4:
                case 5:
                    // States 3 to 5 share a single drawing routine.
                    paintState(graphics2);
                    break;
                case 10: {
                    Graphics graphics4 = graphics2;
                    Graphics graphics5 = graphics2;
                    // The shared ResourceReader draws through this frame's Graphics, and its
                    // region is reset to the full screen before the sprites draw.
                    screen.bindGraphics(graphics5);
                    screen.setRegion(0, 0, screenWidth, screenHeight);
                    if (currentMode == 15) {
                        graphics5.setColor(0);
                        graphics5.fillRect(0, 0, screenWidth, screenHeight);
                        currentMenu.draw(screen);
                        Graphics graphics7 = graphics5;
                        graphics5.setClip(0, 0, screenWidth, screenHeight);
                        // Each of the 16 particles gets a colour by comparing its y against three
                        // falling thresholds, with enemyYs[3] as the fallback; its size is x mod 4
                        // by y mod 4, so a particle at (10, 7) becomes a 2 by 3 rectangle.
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (particleY[i1] > enemyTypes[0]) {
                                graphics7.setColor(enemyYs[0]);
                            } else if (particleY[i1] > enemyTypes[1]) {
                                graphics7.setColor(enemyYs[1]);
                            } else if (particleY[i1] > enemyTypes[2]) {
                                graphics7.setColor(enemyYs[2]);
                            } else {
                                graphics7.setColor(enemyYs[3]);
                            }
                            graphics7.fillRect(cameraOffsetsY[i1], particleY[i1], cameraOffsetsY[i1] % 4, particleY[i1] % 4);
                        }
                    } else if (currentMode == 16) {
                        graphics5.setColor(4473924);
                        graphics5.fillRect(0, 0, screenWidth, screenHeight);
                        bottomSprite.draw(screen);
                    } else {
                        screen.setRegion(0, 0, screenWidth, screenHeight);
                        boss.draw(screen);
                        optionsScene.draw(screen);
                        centerSprite.draw(screen);
                        screen.setRegion(0, 0, screenWidth, screenHeight);
                        // The shift applies after the addition, giving the horizontal centre;
                        // anchor 17 is HCENTER|TOP, so the banner hangs from the top middle.
                        if (currentMode != 14) graphics5.drawImage(bannerImage, 0 + screenWidth >> 1, 0, 17);
                    }
                    // The title sits at y 36. When the low seven bits of the first cell equal 80,
                    // no title is drawn and the list moves up by one line height.
                    int i1 = 36;
                    activeGroup = 2;
                    int i2;
                    if ((i2 = cellCodes[0] & 0x7F) != 80) {
                        if (currentMode == 6) drawText(graphics4, i2, screenWidth >> 1, 36, 1);
                        else drawText(graphics4, i2, 8, 36, 4);
                    } else i1 = 36 - lineHeight2;
                    // The y of the header row: one pixel below the title in mode 6, three pixels
                    // in other modes.
                    int i3 = i1 + (lineHeight2 + (currentMode == 6 ? 1 : 3));
                    if (currentMode == 6) {
                        graphics4.setClip(0, 0, screenWidth, screenHeight);
                        drawText(graphics4, 75, 2, i3, 4);
                        drawText(graphics4, 76, screenWidth - 2, i3, 8);
                    }
                    int i4 = i3 + lineHeight2;
                    int i5 = 1;
                    // pick the first visible row so that the selected row stays in view
                    if (entryCount > visibleRows) {
                        // Rows with bit 0x80 are hidden and skipped. The last two cells are corner
                        // labels and never list rows. prevRows keeps the latest visibleRows rows
                        // at or before the cursor, newest first; i7 counts those rows and i8
                        // counts rows after the cursor.
                        int i6 = visibleRows >> 1;
                        int[] prevRows = new int[visibleRows];
                        int i7 = 0;
                        int i8 = 0;
                        for (int row = firstFreeRow; row < cellCodes.length - 2; ++row) {
                            if ((cellCodes[row] & 0x80) != 0) continue;
                            if (row <= cursorIndex2) {
                                ++i7;
                                for (int i9 = prevRows.length - 1; i9 > 0; --i9) prevRows[i9] = prevRows[i9 - 1];
                                prevRows[0] = row;
                            } else ++i8;
                            if (firstFreeRow == -1) firstFreeRow = row;
                        }
                        // With 5 visible rows, i6 is 2. If at least 2 rows follow the cursor, the
                        // list starts two rows above it, so the cursor sits in the middle.
                        // Otherwise it starts at prevRows[4 - i8], so the last row ends the list,
                        // and with i8 0 the cursor is on the bottom row.
                        if (i8 >= visibleRows - i6 - 1) {
                            if (i7 > i6) i5 = prevRows[i6];
                            else i5 = prevRows[i7 - 1];
                        } else i5 = prevRows[visibleRows - i8 - 1];
                    }
                    // b1 counts only the rows actually drawn, so hidden rows never use up one of
                    // the visibleRows slots.
                    byte b1 = 0;
                    for (int i6 = i5; i6 < cellCodes.length - 2 && b1 < visibleRows; ++i6) {
                        int i7;
                        if (((i7 = cellCodes[i6]) & 0x80) != 0) continue;
                        ++b1;
                        // Mode 6 rows whose flag is 0 get style 3, the selected row gets 1, and
                        // every other row gets 0.
                        if (currentMode == 6 && cellFlags[i6] == 0) activeGroup = 3;
                        else if (cursorIndex2 == i6) activeGroup = 1;
                        else activeGroup = 0;
                        if (cursorIndex2 == i6) {
                            // Highlight width, plus 4 pixels of padding: mode 0 measures the
                            // extraData text for the row, and other modes use the text id's page
                            // width. The next line replaces it for mode 3 rows 4 to 6, which show
                            // altCells text.
                            int i8 = (currentMode == 0 ? measureLine(currentMode == 3 && i6 >= 4 && i6 < 7 ? altCells[(i6 - 4) * colorIndexA + logoVariant] : extraData[i6 - 1]) : pageWidth(i7)) + 4;
                            if (currentMode == 3 && i6 >= 4 && i6 < 7) i8 = measureLine(altCells[(i6 - 4) * colorIndexA + logoVariant]);
                            // baseSize drops by one pixel on each paint until it reaches
                            // innerSize, so the selected text slides left into place over several
                            // frames.
                            if (baseSize > innerSize) --baseSize;
                            // The subtraction runs before the shift, centring the bar; a width of
                            // 240 with a label of 100 starts at 70.
                            if (currentMode == 6) fillStripes(graphics4, screenWidth - i8 >> 1, i4, i8, lineHeight2, 4);
                            else fillStripes(graphics4, baseSize - 2, i4, i8, lineHeight2, 1);
                            // Modes 7 and 1 draw frames 24 and 25 of animations[14] at either end
                            // of the label. The right frame moves by the label width plus its
                            // parity bit.
                            if (currentMode == 7 || currentMode == 1) {
                                screen.bindGraphics(graphics4);
                                graphics4.setClip(0, 0, screenWidth, screenHeight);
                                int i9 = i7 == 34 ? measureLine(extraData[logoVariant]) : pageWidth(i7);
                                animations[14].draw(screen, 24, 0, baseSize - 1, i4 + lineHeight2, 0);
                                animations[14].draw(screen, 25, 0, baseSize + i9 + 2 + (i9 & 1), i4 + lineHeight2, 0);
                            }
                        }
                        // In mode 3, row 4 draws no text until equipLevel reaches 7, though its
                        // highlight above is still drawn.
                        if (!(currentMode == 3 && i6 == 4 && equipLevel < 7)) {
                            if (currentMode == 0) {
                                // The selected text is drawn twice, one pixel lower and then at
                                // the row y, for a doubled look; other rows are drawn once at
                                // defaultDirection.
                                if (cursorIndex2 == i6) {
                                    drawString(graphics4, decodeText(extraData[i6 - 1]), baseSize, i4 + 1, 4);
                                    drawString(graphics4, decodeText(extraData[i6 - 1]), baseSize, i4, 4);
                                } else drawString(graphics4, decodeText(extraData[i6 - 1]), defaultDirection, i4, 4);
                            } else if (cursorIndex2 == i6) {
                                // altCells is read in blocks of colorIndexA per row: with
                                // colorIndexA 3 and logoVariant 1, row 5 uses index 4.
                                if (currentMode == 3 && i6 >= 4 && i6 < 7) {
                                    drawLine(graphics4, altCells[(i6 - 4) * colorIndexA + logoVariant], baseSize, i4 + 1, 4);
                                    drawLine(graphics4, altCells[(i6 - 4) * colorIndexA + logoVariant], baseSize, i4, 4);
                                } else if (currentMode == 7 && i7 == 34) {
                                    drawString(graphics4, decodeText(extraData[logoVariant]), baseSize, i4 + 1, 4);
                                    drawString(graphics4, decodeText(extraData[logoVariant]), baseSize, i4, 4);
                                } else if (currentMode == 6) {
                                    drawText(graphics4, i7, screenWidth >> 1, i4 + 1, 1);
                                    drawText(graphics4, i7, screenWidth >> 1, i4, 1);
                                } else {
                                    drawText(graphics4, i7, baseSize, i4 + 1, 4);
                                    drawText(graphics4, i7, baseSize, i4, 4);
                                }
                            } else if (currentMode == 3 && i6 >= 4 && i6 < 7) {
                                drawLine(graphics4, altCells[(i6 - 4) * colorIndexA + logoVariant], defaultDirection, i4, 4);
                            } else if (currentMode == 7 && i7 == 34) {
                                drawString(graphics4, decodeText(extraData[logoVariant]), defaultDirection, i4, 4);
                            } else if (currentMode == 6) drawText(graphics4, i7, screenWidth >> 1, i4, 1);
                            else drawText(graphics4, i7, defaultDirection, i4, 4);
                            if (currentMode == 6) {
                                graphics4.setClip(0, 0, screenWidth, screenHeight);
                                int i8 = i6;
                                int i9 = i4;
                                Graphics graphics7 = graphics4;
                                int i10 = 0;
                                int i11 = 2;
                                // one check box at each side of the row
                                while (i10 < 2) {
                                    // The left box uses stripe style 3 and the right box style 2.
                                    // After the first pass, i11 moves to the right edge of the
                                    // screen.
                                    fillStripes(graphics7, i11, i9, lineHeight2, lineHeight2, i10 == 0 ? 3 : 2);
                                    graphics7.setColor(14969092);
                                    graphics7.setClip(0, 0, screenWidth, screenHeight);
                                    graphics7.drawRect(i11 + 4, i9 + 3, 7, 7);
                                    // Box i10 gets the check image when cellFlags is at most i10.
                                    // A flag of 0 checks both boxes, 1 checks only the right box,
                                    // and 2 or more checks neither.
                                    if (cellFlags[i8] <= i10) graphics7.drawImage(cursorImage, i11 + 5, i9 + 4, Graphics.LEFT | Graphics.TOP);
                                    ++i10;
                                    i11 = screenWidth - lineHeight2 - 2;
                                }
                                // For the selected row with a nonzero flag, arrow frames surround
                                // the centred label only when the flag is above 1. The cursor goes
                                // in the right box when dirty and in the left box otherwise.
                                if (cellFlags[i8] != 0 && i8 == cursorIndex2) {
                                    int labelWidth = pageWidth(cellCodes[i8]);
                                    if (cellFlags[i8] > 1) {
                                        animations[14].draw(screen, 24, 0, (screenWidth - labelWidth >> 1) - 2, i9 + lineHeight2, 0);
                                        animations[14].draw(screen, 25, 0, (screenWidth + labelWidth >> 1) + 3 + (labelWidth & 1), i9 + lineHeight2, 0);
                                    }
                                    graphics7.setClip(0, 0, screenWidth, screenHeight);
                                    drawCursor(graphics7, i9, dirty ? screenWidth - lineHeight2 - 2 + 6 : 8, false);
                                }
                            }
                        }
                        // Each drawn row advances by one line height plus a 1 pixel gap.
                        i4 += lineHeight2 + 1;
                    }
                    Object o1 = null;
                    drawEntries(graphics4, 2, 56, screenWidth - 4, layoutRowCount);
                    Graphics graphics7 = graphics4;
                    activeGroup = 0;
                    // Ranking list: the 1-based rank at x 20 and the value from cameraOffsetsX at
                    // the right edge. The list starts at cursorIndex2, so here the cursor works as
                    // the scroll position.
                    if (currentMode == 9) {
                        int i6 = 36 + lineHeight2 + 3;
                        for (int rank = cursorIndex2; rank < itemCount && rank - cursorIndex2 < visibleRows; ++rank) {
                            drawString(graphics7, new StringBuffer().append("").append(rank + 1).toString(), 20, i6, 1);
                            drawString(graphics7, new StringBuffer().append("").append(cameraOffsetsX[rank]).toString(), screenWidth - 20, i6, 8);
                            i6 += lineHeight2 + 1;
                        }
                    }
                    Graphics graphics8 = graphics4;
                    if (currentMode == 14) {
                        activeGroup = 1;
                        int i6 = 36 + lineHeight2 + 3;
                        i6 += 5;
                        // Each drawCountRow call returns the next y, so the calls are nested to
                        // stack the three count rows. The row whose index equals levelType - 1 is
                        // marked.
                        int rowY = drawCountRow(graphics8, drawCountRow(graphics8, drawCountRow(graphics8, i6, 88, Sprite.counts[0], true, levelType - 1 == 0), 89, Sprite.counts[1], true, levelType - 1 == 1), 90, Sprite.counts[2], true, levelType - 1 == 2);
                        rowY += 5;
                        // A 5 pixel gap separates the restart row from the counts; the bonus row
                        // follows only after levelStarted is set.
                        int nextRowY = drawCountRow(graphics8, rowY, 91, restartFlag, false, false);
                        if (levelStarted) drawCountRow(graphics8, nextRowY, 92, bonusCount, false, false);
                    }
                    graphics4.setClip(0, 0, screenWidth, screenHeight);
                    // The last two cells hold the left and right corner labels; 80 draws nothing.
                    int i6 = cellCodes.length - 2;
                    // In mode 6, the left corner is hidden when the selected row's flag is 0.
                    if (cellCodes[i6] != 80 && (currentMode != 6 || cellFlags[cursorIndex2] != 0)) drawCornerImage(graphics4, 0, 0);
                    // In mode 12, the right corner is hidden when the cursor is on row 1. It uses
                    // style 3 in modes 4, 10, 17 and 18 and style 1 elsewhere.
                    if (cellCodes[i6 + 1] != 80 && (currentMode != 12 || currentMode == 12 && cursorIndex2 != 1)) drawCornerImage(graphics4, 2, currentMode != 4 && currentMode != 17 && currentMode != 18 && currentMode != 10 ? 1 : 3);
                    // Scroll arrows: up when content lies above the window, down when more remains
                    // below. Mode 9 bases this on the cursor and itemCount, other modes on
                    // scrollOffset and entryCount2.
                    if (currentMode == 9) drawOverlay(graphics4, cursorIndex2 > 0, cursorIndex2 < itemCount - visibleRows);
                    else if (entryCount2 > layoutRowCount) drawOverlay(graphics4, scrollOffset > 0, scrollOffset < entryCount2 - layoutRowCount);
                    if (entryCount > visibleRows) drawOverlay(graphics4, true, true);
                    // The fade covers only the frames where Sprite.timer is between 1 and 29.
                    if (currentMode == 15 && Sprite.timer < 30 && Sprite.timer > 0) drawFade(graphics4);
                    break;
                }
                case 20: {
                    Graphics graphics6 = graphics2;
                    graphics2.setClip(0, 0, screenWidth, screenHeight);
                    // The box is cellSize columns of the five-column grid wide and pathStep times
                    // cellSize high. With a width of 248, each column is 48; cellSize 3 gives a
                    // width of 144, centred at x 4 + 48 = 52.
                    int i1 = (screenWidth - 8) / 5 * cellSize, i2 = pathStep * cellSize;
                    drawWorld(graphics6);
                    switch (pathStart) {
                        case 0:
                        case 2:
                            // 3 << 3 is a border value of 24. Case 0 always shows the border flag,
                            // and case 2 shows it only while Sprite.paused is false.
                            drawBorders(graphics6, 3 << 3, false, pathStart == 0 || !Sprite.paused);
                            drawBox(graphics6, 4 + (((5 - cellSize) * ((screenWidth - 8) / 5)) >> 1), listY + ((pathStep * (5 - cellSize)) >> 1), i1, i2);
                            break;
                        case 1:
                            drawBorders(graphics6, 3 << 3, true, Sprite.cursorIndex >= 0 || listOffset + listHeight < entryCount2);
                            drawPathMarkers(graphics6);
                            drawBox(graphics6, 4, listY, screenWidth - 8, barHeight);
                            // Every paint in this state overwrites scrollOffset with listOffset
                            // and resets entryMode before the entries are drawn.
                            scrollOffset = listOffset;
                            entryMode = 0;
                            drawEntries(graphics6, 2 + 4, listY + 2, screenWidth - 8 - 4, listHeight);
                            break;
                    }
                    break;
                }
                default:
                    break;
                case 100: {
                    // pendingAction serves as the animation tick: i2 is held at 23 for the motion
                    // and the bar, while i3 keeps the raw tick for the later phases.
                    int tick = pendingAction;
                    int i1 = 0;
                    int i2 = tick;
                    Graphics graphics8 = graphics2;
                    int i3 = i2;
                    if (i2 >= 23) i2 = 23;
                    fillScreen(graphics8, 0);
                    ResourceReader reader;
                    (reader = new ResourceReader()).bindGraphics(graphics8);
                    lockSprite.draw(reader, 0, 0, screenHeight / 2, 2);
                    // Clipped to a 78 pixel band centred vertically.
                    graphics8.setClip(0, (screenHeight - 78) >> 1, screenWidth, 78);
                    // The crosshair moves 5 pixels per tick, from 55 pixels left of centre to 60
                    // right of it.
                    int i4 = screenWidth / 2 + 5 * (i2 - 11);
                    // The vertical step per tick is the band's free height divided by 23 with
                    // integer division, so the crosshair descends in whole-pixel steps.
                    int i5 = ((screenHeight - 78) >> 1) + 2 + i2 * ((76 - 10 * screenHeight / 320 - 6 - lineHeight2 - 2) / 23);
                    int i6;
                    // The unit is 10 * screenHeight / 320, which is 10 on a 320 pixel screen, so
                    // the box starts 20 wide. After tick 23 it changes colour and shrinks by 2 per
                    // tick, down to the unit: 16 at tick 25 and 10 from tick 28.
                    if (i3 >= 23) {
                        graphics8.setColor(11010048);
                        if ((i6 = 2 * (10 * screenHeight / 320) - ((i3 - 23) << 1)) < 10 * screenHeight / 320) i6 = 10 * screenHeight / 320;
                    } else {
                        graphics8.setColor(35752);
                        i6 = 2 * (10 * screenHeight / 320);
                    }
                    graphics8.drawRect(i4 - i6 / 2, i5 - i6 / 2, i6, i6);
                    graphics8.setColor(35752);
                    // Four lines run from the box edges to the screen edges, forming the
                    // crosshair.
                    graphics8.drawLine(i4, 0, i4, i5 - i6 / 2);
                    graphics8.drawLine(i4, i5 + i6 / 2, i4, screenHeight);
                    graphics8.drawLine(0, i5, i4 - i6 / 2, i5);
                    graphics8.drawLine(i4 + i6 / 2, i5, screenWidth, i5);
                    graphics8.setColor(67870);
                    // The bar below the band fills to i2/23 of the inner width, drawn over a
                    // darker track and a slightly larger backing rectangle.
                    graphics8.fillRect(screenWidth / 8 - 2, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 2, screenWidth - 2 * (screenWidth / 8) + 3, 10 * screenHeight / 320 + 4);
                    graphics8.setColor(3867454);
                    graphics8.fillRect(screenWidth / 8, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6, screenWidth - 2 * (screenWidth / 8), 10 * screenHeight / 320);
                    graphics8.setColor(16194601);
                    graphics8.fillRect(screenWidth / 8, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6, (screenWidth - 2 * (screenWidth / 8)) * i2 / 23, 10 * screenHeight / 320);
                    graphics8.setColor(1348504);
                    // Four 2-pixel rectangles frame the bar on the top, bottom, left and right.
                    graphics8.fillRect(screenWidth / 8 - 3, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 4, screenWidth - 2 * (screenWidth / 8) + 6, 2);
                    graphics8.fillRect(screenWidth / 8 - 3, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 + 10 * screenHeight / 320 + 2, screenWidth - 2 * (screenWidth / 8) + 6, 2);
                    graphics8.fillRect(screenWidth / 8 - 4, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 3, 2, 10 * screenHeight / 320 + 2 * 3);
                    graphics8.fillRect(screenWidth - screenWidth / 8 + 2, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 3, 2, 10 * screenHeight / 320 + 2 * 3);
                    // Before tick 23 one fixed text shows. After it, two lines come from the icon
                    // tables chosen by frameSequence[levelIndex], and text 116 blinks, visible for
                    // two ticks out of every four.
                    if (i3 < 23) drawText(graphics8, 115, screenWidth / 8, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 5, 32);
                    else {
                        drawText(graphics8, iconTableA[frameSequence[levelIndex]], 8, 8, Graphics.LEFT | Graphics.TOP);
                        drawText(graphics8, iconTableB[frameSequence[levelIndex]], 8, 8 + lineHeight2, Graphics.LEFT | Graphics.TOP);
                        if (i3 % 4 < 2) drawText(graphics8, 116, screenWidth / 8, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 5, 32);
                    }
                    break;
                }
                case 101:
                    // Gameplay view: the world, then the HUD, the info panel when a cursor index
                    // is set, and the fade and borders; paintState is drawn last so it lies on
                    // top.
                    drawWorld(graphics2);
                    drawHud(screen);
                    if (Sprite.cursorIndex >= 0) Sprite.drawInfo(screen);
                    if (Sprite.timer < 30 && Sprite.timer > 0) drawFade(graphics2);
                    // The border value grows by 8 with each point of Sprite.power.
                    if (Sprite.visible) drawBorders(graphics2, 8 * Sprite.power, false, false);
                    paintState(graphics2);
                    break;
            }
            Graphics graphics3 = graphics;
            // suspended: blank screen with a single message
            if ((flags & 3) == 3) {
                Graphics graphics4 = graphics3;
                graphics3.setClip(0, 0, screenWidth, screenHeight);
                graphics4.setColor(0);
                graphics4.fillRect(0, 0, screenWidth, screenHeight);
                graphics4.setColor(16777215);
                // activeGroup is saved and restored around the message, so the style choice
                // outside this block is not changed. Anchor 17 is HCENTER|TOP.
                int i1 = activeGroup;
                activeGroup = 0;
                drawText(graphics4, 85, screenWidth / 2, screenHeight / 2, 17);
                activeGroup = i1;
            }
        }
    }

    /**
     * Runs only when bit 4 is set and gameOver2 is true, and acts only if bit 1 is set, the canvas
     * is not already suspended, and bit 8 is clear.
     */
    public final void hideNotify() {
        if ((flags & 4) == 4 && gameOver2) {
            if ((flags & 1) == 1 && (flags & 3) != 3 && (flags & 8) != 8) {
                // Bit 8 is set before the slow work, so a repeat call during this pass fails the
                // check above.
                flags |= 8;
                if (!debugMode) {
                    debugMode = true;
                    // The worker is waited for before the players are read and closed.
                    waitForWorker();
                    pendingPlayer = -1;
                    // save the current player's state, then close all players
                    if (currentPlayer >= 0) {
                        // The saved level is the player's timer minus one, held at 0 so it never
                        // goes negative.
                        currentLevel = playerTimers[currentPlayer];
                        if (currentLevel != 0) --currentLevel;
                        currentPosition = playerHandles2[currentPlayer];
                    }
                    for (int i1 = 0; i1 < 8; ++i1) closePlayer(i1);
                }
                // Replacing all flags with 3 clears bits 4 and 8 and leaves only the suspended
                // pair. The next paint draws the suspended message, and later hideNotify calls do
                // nothing until bit 4 is set again.
                flags = 3;
            }
            return;
        }
    }

    /**
     * Lifts every flag, suspension included, but only when bit 1 is set; otherwise flags stay
     * unchanged.
     */
    public static void clearFlags() {
        if ((flags & 1) == 1) flags = 0;
    }
}
