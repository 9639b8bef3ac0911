/*
 * Holds a bitmap font, text tables and a small text-layout cache as static state for a canvas.
 * loadFont reads glyph metrics into parallel arrays indexed by glyph index and registers each
 * character in charBuffer. loadImages loads the font bitmap into imageCache. encodeText turns
 * strings into glyph-index bytes, which drawLine, measureRange and getLineBreaks consume. Byte 255
 * is an escape: the next byte picks an entry that cacheLine encodes from getKeyChar, and
 * buildLines splices those entries into frames before getLineBreaks stores wrap points in the
 * five-slot levelData2 table chosen by findCacheSlot. The font must be loaded before any text is
 * encoded, because encodeText looks characters up in charBuffer.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean paused;
    private static int cameraX2;
    private static int cameraY2;
    private static int cameraZ;
    private static boolean dirty2;
    private static long lastTickTime;
    private static byte barSymbol;
    private static Image splashImage;
    private static boolean dirty3;
    private static boolean busy;
    private static boolean barShown;
    /**
     * Selects which branch paintState draws; only the values 1 to 4 draw anything.
     */
    private static byte fontSizeCode;
    /**
     * Row index into codeA/codeB (state 1) or altLinkIds/altJumpSteps (state 3), so it must stay
     * below colorIndexD or flagCount respectively.
     */
    private static int actionCount;
    private static byte entryCount3;
    private static byte colorIndexA;
    private static byte colorIndexB;
    private static byte colorIndexC;
    private static byte colorIndexD;
    private static byte flagCount;
    private static String[] imageNames;
    private static String[] labels;
    private static String message;
    private static byte[][] cells;
    private static boolean[] enabled;
    private static byte[] charCodes;
    private static byte[][] altCells;
    private static String[] labels2;
    private static byte[] codeA;
    private static byte[] codeB;
    private static boolean[] flags2;
    private static byte[] altLinkIds;
    private static byte[] altJumpSteps;
    private static boolean[] enabled2;
    private static byte[] glyphWidth;
    private static byte[] glyphHeight;
    private static byte[] glyphTop;
    private static byte[] glyphSrcX;
    private static byte[] animData;
    private static short[] glyphIndex;
    private static byte[] animIndex;
    private static byte[] pairOffsetX;
    private static byte[] levelBytes2;
    private static int imageCount;
    /**
     * Index of the imageCache entry that drawGlyph uses as the font bitmap.
     */
    private static int activeGroup = 0;
    private static Image[] imageCache;
    /**
     * Second font header byte; drawLine adds it to the top y to get the glyph baseline, and
     * alignment flag 0x40 shifts text up by it.
     */
    private static int lineHeight;
    /**
     * Extra pixels added after every glyph's width, giving letter spacing; it is also stored in
     * each line-break record, so changing it forces a re-wrap.
     */
    private static int countIndex;
    /**
     * byteValues, counters and lineKeys form a ten-entry cache keyed by the byte that follows a
     * 255 escape: the encoded text, its pixel width and the string it was built from.
     */
    private static byte[][] byteValues = new byte[10][];
    private static int[] counters = new int[10];
    private static String[] lineKeys = new String[10];
    /**
     * Maps glyph index to character, with charCount entries in use; encodeText searches it
     * linearly.
     */
    private static char[] charBuffer;
    /**
     * Set to -1 by allocateBuffers and to 0 once loadFont finishes; it is part of each line-break
     * record's validity check.
     */
    private static int activeSet = -1;
    private static int charCount;
    /**
     * Number of plain glyphs read from the font plus 2, because the read loop starts at 2.
     */
    private static int glyphTotal;
    /**
     * True when the font file starts with the "FAC" header, which enables composed glyphs.
     */
    private static boolean extendedFormat;
    /**
     * Count of composed glyphs (0 for the plain format); each uses two consecutive part slots in
     * animIndex, pairOffsetX and levelBytes2.
     */
    private static int cursorRow;
    /**
     * Advance width for byte 254 and for the space and no-break-space glyphs.
     */
    private static byte spaceWidth;
    /**
     * First font header byte; it sizes the bottom bar in paintState and drives vertical alignment
     * flags 0x20 and 2.
     */
    private static int lineHeight2;
    /**
     * Expanded text per levelData2 slot, as built by buildLines.
     */
    private static byte[][] cachedLines;
    /**
     * Ring of frame ids already scanned by buildLines; bit 0x8000 marks frames that contain a 255
     * escape, and cacheCursor cycles modulo 5.
     */
    private static short[] cacheKeys;
    private static int cacheCursor = 0;
    /**
     * Encoded text per frame id, in encodeText's byte format.
     */
    private static byte[][] frames;
    /**
     * Five line-break records laid out as getLineBreaks describes; a two-element record with width
     * -1 is a placeholder that forces recomputation.
     */
    private static short[][] levelData2 = new short[5][];
    /**
     * Next slot findCacheSlot evicts, advancing round-robin through 0 to 4.
     */
    private static byte cacheNext = 0;
    public static int currentScore;
    public static GameCanvas instance;
    public static int screenWidth;
    public static int screenHeight;

    private static void loadTextResource() {
        try {
            // The stream is sequential, so every read must match the resource layout in order; the
            // first seven values are header fields that are read and discarded.
            DataInputStream stream;
            (stream = openResource("gmg2")).readByte();
            stream.readUTF();
            stream.readByte();
            stream.readBoolean();
            stream.readShort();
            stream.readShort();
            stream.readInt();
            // colorIndexA is the number of cells per row, entryCount3 sizes imageNames, and
            // colorIndexB is the number of rows; each row stores an image name, a label, then
            // colorIndexA cell strings.
            colorIndexA = stream.readByte();
            entryCount3 = stream.readByte();
            colorIndexB = stream.readByte();
            imageNames = new String[entryCount3];
            labels = new String[colorIndexB];
            // cells is a flattened grid: row i, column c is at i * colorIndexA + c, so with
            // colorIndexA = 3, row 2 fills cells 6 to 8.
            cells = new byte[colorIndexA * colorIndexB][];
            for (int i = 0; i < colorIndexB; i++) {
                imageNames[i] = stream.readUTF();
                labels[i] = stream.readUTF();
                for (int col = i * colorIndexA; col < (i + 1) * colorIndexA; col++) {
                    cells[col] = encodeText(stream.readUTF());
                }
            }
            // colorIndexC extra image names are stored after the row names, from index colorIndexB
            // onward; entryCount3 must cover colorIndexB + colorIndexC, or the exception ends
            // loading through the catch below.
            colorIndexC = stream.readByte();
            for (int extra = colorIndexB; extra < colorIndexB + colorIndexC; extra++) {
                imageNames[extra] = stream.readUTF();
            }
            altCells = new byte[3 * colorIndexA][];
            enabled = new boolean[3];
            charCodes = new byte[3];
            labels2 = new String[3];
            // Reads up to three optional extra rows into altCells using the same flattened layout;
            // the first disabled row clears the rest and sets i to 4 to end the loop, so nothing
            // more is read for those rows.
            for (int i = 0; i < 3; i++) {
                enabled[i] = stream.readBoolean();
                if (enabled[i]) {
                    labels2[i] = stream.readUTF();
                    // The extra char code is present in the stream only when the row label
                    // compares equal to the empty string.
                    if (labels2[i].compareTo("") == 0) {
                        charCodes[i] = stream.readByte();
                    }
                    for (int col = i * colorIndexA; col < (i + 1) * colorIndexA; col++) {
                        altCells[col] = encodeText(stream.readUTF());
                    }
                } else {
                    for (int col = i + 1; col < 3; col++) {
                        enabled[col] = false;
                    }
                    i = 4;
                }
            }
            // colorIndexD records of (codeA, codeB, flags2) follow, stored in parallel arrays that
            // paintState state 1 indexes by actionCount.
            codeA = new byte[colorIndexD = stream.readByte()];
            codeB = new byte[colorIndexD];
            flags2 = new boolean[colorIndexD];
            for (int i = 0; i < colorIndexD; i++) {
                codeA[i] = stream.readByte();
                codeB[i] = stream.readByte();
                flags2[i] = stream.readBoolean();
            }
            // flagCount records of (altLinkIds, altJumpSteps, enabled2) follow, used by paintState
            // state 3.
            altLinkIds = new byte[flagCount = stream.readByte()];
            altJumpSteps = new byte[flagCount];
            enabled2 = new boolean[flagCount];
            for (int i = 0; i < flagCount; i++) {
                altLinkIds[i] = stream.readByte();
                altJumpSteps[i] = stream.readByte();
                enabled2[i] = stream.readBoolean();
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Drops every table built by loadTextResource, plus splashImage and message; paintState states
     * 1 and 3 index codeA and altLinkIds, so they must not be drawn after this until the tables
     * are reloaded.
     */
    private static void releaseTextData() {
        enabled2 = null;
        altJumpSteps = null;
        altLinkIds = null;
        flags2 = null;
        codeB = null;
        codeA = null;
        labels2 = null;
        altCells = null;
        charCodes = null;
        enabled = null;
        cells = null;
        labels = null;
        imageNames = null;
        splashImage = null;
        message = null;
    }

    /**
     * Draws the overlay for the current fontSizeCode; states 1 and 3 read the record at
     * actionCount and set busy, and states 2 and 4 paint a bottom bar.
     */
    private static void paintState(Graphics graphics) {
        switch (fontSizeCode) {
            case 1:
                drawStatusImage(graphics, codeA[actionCount], codeB[actionCount]);
                drawSoftKeyBar(graphics, codeA[actionCount], codeB[actionCount]);
                drawInfoBar(graphics, codeA[actionCount]);
                busy = true;
                return;
            case 2:
                {
                    drawStatusImage(graphics, barSymbol, (byte) 1);
                    drawInfoBar(graphics, barSymbol);
                    // The bar is two lines of lineHeight2 but at most 18 pixels: lineHeight2 = 7
                    // gives 14, and lineHeight2 = 12 gives 18, placing the bar at screenHeight -
                    // 18.
                    int barHeight = Math.min(2 * lineHeight2, 18);
                    int barY = screenHeight - barHeight;
                    barShown = true;
                    // The clip must be reset here, because drawGlyph leaves it set to the last
                    // glyph's rectangle.
                    graphics.setClip(0, barY, screenWidth, barHeight);
                    graphics.setColor(7804174);
                    graphics.fillRect(0, barY, screenWidth, barHeight);
                    // The bar text sits 8 pixels in from the right edge and 4 pixels below the bar
                    // top.
                    drawText(graphics, cameraZ, screenWidth - 8, barY + 4, 8);
                    return;
                }
            case 3:
                drawStatusImage(graphics, altLinkIds[actionCount], altJumpSteps[actionCount]);
                drawSoftKeyBar(graphics, altLinkIds[actionCount], altJumpSteps[actionCount]);
                drawInfoBar(graphics, altLinkIds[actionCount]);
                busy = true;
                return;
            case 4:
                {
                    // The dialog box is inset by an eighth of the screen: on a 176x208 screen with
                    // an 18-pixel bar, it starts at (22, 23) and is 132 wide and 147 high.
                    int barHeight = Math.min(2 * lineHeight2, 18);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(6250854);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(14149610);
                    graphics.fillRect(screenWidth / 8, (screenHeight - barHeight) / 8, 3 * screenWidth / 4, 3 * screenHeight / 4 - barHeight / 2);
                    graphics.setColor(856089);
                    // The outline is one pixel smaller than the fill, so its right and bottom
                    // edges land inside the filled area.
                    graphics.drawRect(screenWidth / 8, (screenHeight - barHeight) / 8, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - barHeight / 2 - 1);
                    drawWrapped(graphics, cameraX2, screenWidth / 8, (screenHeight - barHeight) / 8 + lineHeight2, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - barHeight / 2, 0, 1);
                    int barY = screenHeight - barHeight;
                    graphics.setClip(0, barY, screenWidth, barHeight);
                    graphics.setColor(7804174);
                    graphics.fillRect(0, barY, screenWidth, barHeight);
                    drawText(graphics, cameraZ, screenWidth - 8, barY + 4, 8);
                    // The bar shows cameraZ at the right edge and cameraY2 at x = 8, with
                    // alignment flag 16.
                    drawText(graphics, cameraY2, 8, barY + 4, 16);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * The resource's first byte gives the image count; the stream is then closed, and each image i
     * is loaded through loadImage with the same name. A read of -1 at end of stream makes the
     * array size negative, and that exception is swallowed like the others.
     */
    private static void loadImages(String name) {
        try {
            DataInputStream stream;
            imageCount = (stream = openResource(name)).read();
            stream.close();
            // Asks for garbage collection before allocating the image array, so old images can be
            // freed first.
            System.gc();
            imageCache = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                Image[] images = imageCache;
                int index = i;
                images[i] = loadImage(name, i, null, false);
            }
            return;
        } catch (IOException e) {
            return;
        } catch (Exception e) {
            return;
        }
    }

    // A glyph either comes from the font image or is composed of two other glyphs.
    private static void drawGlyph(Graphics graphics, int index, int x, int y) {
        // glyphIndex holds the first of two consecutive part slots; each part is drawn recursively
        // at its own x and y offset, so parts can themselves be composed.
        if (glyphIndex[index] != -1) {
            int pair = glyphIndex[index];
            drawGlyph(graphics, (int) animIndex[pair], x + pairOffsetX[pair], y + levelBytes2[pair]);
            pair++;
            drawGlyph(graphics, (int) animIndex[pair], x + pairOffsetX[pair], y + levelBytes2[pair]);
            return;
        }
        int drawX = x;
        // y is the baseline, and glyphTop lifts the glyph above it.
        int drawY = y - glyphTop[index];
        byte width = glyphWidth[index];
        byte height = glyphHeight[index];
        // Source coordinates are masked to 0 to 255, because the font bitmap offsets are stored as
        // unsigned bytes.
        int srcX = glyphSrcX[index] & 0xff;
        int srcY = animData[index] & 0xff;
        // Glyphs that are fully off screen or have zero height are skipped.
        if (drawX <= screenWidth && drawY <= screenHeight && drawX + width >= 0 && drawY + height >= 0 && height != 0) {
            // Clipping to the glyph rectangle and drawing the whole font image shifted back by
            // (srcX, srcY) shows only this glyph's cell; anchor 20 is TOP | LEFT.
            graphics.setClip(drawX, drawY, width, height);
            graphics.drawImage(imageCache[activeGroup], drawX - srcX, drawY - srcY, 20);
            return;
        }
    }

    private static int getLineWidth(int index) {
        cacheLine(index);
        return counters[index];
    }

    private static byte[] getLineData(int index) {
        cacheLine(index);
        return byteValues[index];
    }

    /**
     * Re-encodes entry index whenever getKeyChar returns a different string or the cached width is
     * 0, so a zero-width entry is rebuilt on every call. It returns whether the key was unchanged,
     * and an encodeText result of null leaves width 0.
     */
    private static boolean cacheLine(int index) {
        String key;
        boolean same;
        if (!(same = (key = getKeyChar(index)).equals(lineKeys[index])) || counters[index] == 0) {
            byte[] bytes = encodeText(key);
            lineKeys[index] = key;
            counters[index] = measureLine(bytes);
            byteValues[index] = bytes;
        }
        return same;
    }

    /**
     * Returns the glyph index of c, adding c at the end when it is new: with charCount 11, a new
     * 'A' goes to slot 11, and charCount becomes 12.
     */
    private static int indexOfChar(char c) {
        for (int i = 0; i < charCount; i++) {
            if (charBuffer[i] == c) {
                return i;
            }
        }
        charBuffer[charCount] = c;
        return ++charCount - 1;
    }

    /**
     * Sizes the metric arrays to glyphTotal + cursorRow, so plain and composed glyphs share one
     * index space, and sizes the part arrays at two per composed glyph.
     */
    private static void allocateBuffers() {
        int unused = 0;
        if (glyphTotal != 0) {
            glyphWidth = new byte[glyphTotal + cursorRow];
            glyphHeight = new byte[glyphTotal + cursorRow];
            glyphSrcX = new byte[glyphTotal];
            animData = new byte[glyphTotal];
            glyphTop = new byte[glyphTotal + cursorRow];
            imageCache = null;
            imageCount = 0;
            glyphIndex = new short[glyphTotal + cursorRow];
            if (extendedFormat) {
                animIndex = new byte[cursorRow << 1];
                pairOffsetX = new byte[cursorRow << 1];
                levelBytes2 = new byte[cursorRow << 1];
            }
            charBuffer = null;
            charBuffer = new char[glyphTotal + cursorRow];
            // Seeding '0' to '9' at indices 0 to 9 and '-' at 10 makes an encoded digit byte equal
            // to its numeric value, whatever order the font file lists characters in.
            if (glyphTotal + cursorRow >= 10) {
                // digits and '-' always take the first slots
                for (int i = 0; i < 10; i++) {
                    charBuffer[i] = (char) (i + 48);
                }
                charBuffer[10] = '-';
                charCount = 11;
            }
            activeSet = -1;
            imageCache = null;
            glyphWidth = new byte[glyphTotal + cursorRow];
            glyphHeight = new byte[glyphTotal + cursorRow];
            glyphSrcX = new byte[glyphTotal + cursorRow];
            animData = new byte[glyphTotal + cursorRow];
            glyphTop = new byte[glyphTotal + cursorRow];
            glyphIndex = new short[glyphTotal + cursorRow];
            if (extendedFormat) {
                animIndex = new byte[cursorRow << 1];
                pairOffsetX = new byte[cursorRow << 1];
                levelBytes2 = new byte[cursorRow << 1];
            }
        }
    }

    private static boolean loadFont(int unusedId) {
        String binName = new StringBuffer().append("fn").append(0).append(".bin").toString();
        String pngName = new StringBuffer().append("fn").append(0).append(".png").toString();
        String path = binName;
        try {
            DataInputStream stream;
            byte first = (stream = openResource(path)).readByte();
            byte second = stream.readByte();
            spaceWidth = stream.readByte();
            // "FAC" header marks the format with composed glyphs
            if (first == 70 && second == 65 && spaceWidth == 67) {
                extendedFormat = true;
                first = stream.readByte();
                second = stream.readByte();
                spaceWidth = stream.readByte();
            }
            lineHeight = second;
            lineHeight2 = first;
            DataInputStream levelStream = stream;
            String imageName = pngName;
            short slot = 0;
            try {
                // Adding 2 and starting the loop at 2 makes it read exactly the stored count of
                // plain glyphs.
                glyphTotal = levelStream.readShort() + 2;
                if (extendedFormat) {
                    cursorRow = levelStream.readShort();
                } else {
                    cursorRow = 0;
                }
                allocateBuffers();
                for (int i = 2; i < glyphTotal; i++) {
                    // Each plain record is a char followed by width, height, source x, source y
                    // and top, and -1 in glyphIndex marks the glyph as drawn straight from the
                    // bitmap.
                    char ch = levelStream.readChar();
                    int unusedPad = 0;
                    int index = indexOfChar(ch);
                    glyphWidth[index] = levelStream.readByte();
                    glyphHeight[index] = levelStream.readByte();
                    glyphSrcX[index] = levelStream.readByte();
                    animData[index] = levelStream.readByte();
                    glyphTop[index] = levelStream.readByte();
                    glyphIndex[index] = -1;
                }
                for (int i = 0; i < cursorRow; i++) {
                    // Each composed record is a char, width, height and top, then two parts; each
                    // part is a char plus x and y offsets.
                    int index = indexOfChar(levelStream.readChar());
                    glyphWidth[index] = levelStream.readByte();
                    glyphHeight[index] = levelStream.readByte();
                    glyphTop[index] = levelStream.readByte();
                    glyphIndex[index] = slot;
                    for (int k = 0; k < 2; k++) {
                        // A part char is turned into a glyph index through encodeText, so it must
                        // already be registered by an earlier record.
                        animIndex[slot] = encodeText(new StringBuffer().append("").append(levelStream.readChar()).toString())[0];
                        pairOffsetX[slot] = levelStream.readByte();
                        levelBytes2[slot] = levelStream.readByte();
                        slot++;
                    }
                }
            } catch (IOException e) {} catch (Exception e) {}
            loadImages(imageName);
            int spaceIndex = indexOfChar(' ');
            glyphWidth[spaceIndex] = spaceWidth;
            glyphIndex[spaceIndex] = -1;
            int nbspIndex = indexOfChar('\u00a0');
            glyphWidth[nbspIndex] = spaceWidth;
            glyphIndex[nbspIndex] = -1;
            stream.close();
            System.gc();
        } catch (Exception e) {}
        if (activeSet == -1) {
            activeSet = 0;
        }
        return true;
    }

    /**
     * Walks bytes start to end inclusive, advancing x by each glyph's width plus countIndex. Byte
     * 254 only advances by spaceWidth, and a 255 escape draws the cached entry named by the next
     * byte in place and advances by that entry's width.
     */
    private static void drawLine(Graphics graphics, byte[] bytes, int x, int y, int start, int end) {
        int unusedCount = 0;
        int baseY = y + lineHeight;
        for (; start <= end; start++) {
            int code;
            if ((code = bytes[start] & 0xff) != 255) {
                if (code != 254) {
                    drawGlyph(graphics, code, x, baseY);
                    x += (code & 0xff) == 254 ? (int) spaceWidth : glyphWidth[code & 0xff] + countIndex;
                } else {
                    x += spaceWidth;
                }
            } else {
                start++;
                byte b = bytes[start];
                int lineY = y;
                int lineX = x;
                byte sym = b;
                drawLine(graphics, getLineData(sym), lineX, lineY);
                x += getLineWidth((int) sym);
            }
        }
    }

    /**
     * Vertical flags are checked in order 0x40, 0x20, then 2, and horizontal flags 1 (center) then
     * 8 (right). For example, with flag 1, a 40-pixel line at x = 100 starts at 80. Drawing always
     * begins at index 0, whatever start is passed.
     */
    private static void drawLineAligned(Graphics graphics, byte[] bytes, int x, int y, int start, int end, int align) {
        if ((align & 0x40) != 0) {
            y -= lineHeight;
        } else if ((align & 0x20) != 0) {
            y -= lineHeight2;
        } else if ((align & 2) != 0) {
            y -= lineHeight2 >> 1;
        }
        if ((align & 1) != 0) {
            x -= measureRange(bytes, 0, end) >> 1;
        } else if ((align & 8) != 0) {
            x -= measureRange(bytes, 0, end);
        }
        drawLine(graphics, bytes, x, y, 0, end);
    }

    private static void drawString(Graphics graphics, String text, int x, int y, int align) {
        drawLine(graphics, encodeText(text), x, y, align);
    }

    private static void drawLine(Graphics graphics, byte[] bytes, int x, int y, int align) {
        drawLineAligned(graphics, bytes, x, y, 0, bytes.length - 1, align);
    }

    private static void drawLine(Graphics graphics, byte[] bytes, int x, int y) {
        drawLine(graphics, bytes, x, y, 0, bytes.length - 1);
    }

    /**
     * A null array, such as encodeText returns for unknown characters, measures as 0.
     */
    private static int measureLine(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        return measureRange(bytes, 0, bytes.length - 1);
    }

    /**
     * Sums widths from start to end inclusive, counting an escape as the width of its embedded
     * entry: glyph widths 5 and 6 with countIndex 1, plus a 254 byte, give 6 + 7 + spaceWidth.
     */
    private static int measureRange(byte[] bytes, int start, int end) {
        if (bytes == null) {
            return 0;
        }
        int sum = 0;
        for (; start <= end; start++) {
            int prevSum;
            int width;
            if ((bytes[start] & 0xff) == 255) {
                start++;
                prevSum = sum;
                width = getLineWidth((int) bytes[start]);
            } else {
                prevSum = sum;
                width = (bytes[start] & 0xff) == 254 ? (int) spaceWidth : glyphWidth[bytes[start] & 0xff] + countIndex;
            }
            sum = prevSum + width;
        }
        return sum;
    }

    // Maps characters to glyph indices; 254 is a line break, 255 is followed by an embedded entry id.
    private static byte[] encodeText(String text) {
        char[] chars;
        int length;
        byte[] bytes = new byte[length = (chars = text.toCharArray()).length];
        for (int i = 0; i < length; i++) {
            char c;
            if ((c = chars[i]) == '\n') {
                // Byte 254 is stored as -2, and 255 as -1, in a signed byte.
                bytes[i] = -2;
            } else {
                if (c != '\uffff') {
                    int k;
                    for (k = 0; k < charCount; k++) {
                        if (c == charBuffer[k]) {
                            bytes[i] = (byte) k;
                            break;
                        }
                    }
                    // A character with no glyph makes the whole result null.
                    if (k == charCount) {
                        return null;
                    }
                    continue;
                }
                bytes[i] = -1;
                i++;
                bytes[i] = (byte) chars[i];
            }
        }
        return bytes;
    }

    /**
     * Reverses encodeText: 254 becomes a newline, an escape becomes its key string, and null input
     * gives an empty string.
     */
    private static String decodeText(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        if (bytes == null) {
            return "";
        }
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            if ((bytes[i] & 0xff) == 254) {
                buffer.append('\n');
            } else if ((bytes[i] & 0xff) == 255) {
                i++;
                buffer.append(getKeyChar(bytes[i]));
            } else {
                buffer.append(charBuffer[bytes[i] & 0xff]);
            }
        }
        return buffer.toString();
    }

    /**
     * Returns frames[id] unchanged unless it contains a 255 escape; the result of that scan is
     * remembered in the cacheKeys ring. Frames with escapes are expanded by splicing in each
     * entry's encoded text, and the result is kept in cachedLines at the slot findCacheSlot gives
     * for id.
     */
    private static byte[] buildLines(int id) {
        byte[] data = frames[id];
        int key = id;
        int i = 0;
        int found;
        while (true) {
            if (i >= cacheKeys.length) {
                byte[] probe = frames[key];
                int j = 0;
                int hasCode;
                while (true) {
                    if (j >= probe.length) {
                        hasCode = 0;
                        break;
                    }
                    if ((probe[j] & 0xff) == 255) {
                        hasCode = 1;
                        break;
                    }
                    j++;
                }
                int flag = hasCode;
                // On a miss, the id is recorded at cacheCursor with 0x8000 set if an escape was
                // seen, overwriting the oldest of five entries.
                cacheKeys[cacheCursor] = (short) key;
                if (flag != 0) {
                    cacheKeys[cacheCursor] |= 0x8000;
                }
                cacheCursor = ++cacheCursor % 5;
                found = flag;
                break;
            }
            if ((cacheKeys[i] & 0x7fff) == key) {
                found = (cacheKeys[i] & 0x8000) == 32768 ? 1 : 0;
                break;
            }
            i++;
        }
        if (found != 0) {
            int slot = findCacheSlot(id);
            byte[] src = data;
            Object placeholder = null;
            int length = src.length;
            // Each escape pair shrinks the length by 2 and adds the key string's length, which
            // matches its encoded length because encodeText writes one byte per character.
            for (int j = 0; j < src.length; j++) {
                if ((src[j] & 0xff) == 255) {
                    length -= 2;
                    j++;
                    length += getKeyChar(src[j]).length();
                }
            }
            int j = 0;
            byte[] out = new byte[length];
            for (int k = 0; k < src.length; k++) {
                if ((src[k] & 0xff) == 255) {
                    k++;
                    byte[] part = getLineData(src[k]);
                    for (int m = 0; m < part.length; m++) {
                        out[j] = part[m];
                        j++;
                    }
                } else {
                    out[j] = src[k];
                    j++;
                }
            }
            data = out;
            if (cachedLines[slot] != null) {
                // When a slot holds text but no break record, the new text is returned without
                // being stored.
                if (levelData2[slot] == null) {
                    return data;
                }
                byte[] prev = cachedLines[slot];
                byte[] cur = data;
                int same = 0;
                int r;
                if (prev == null) {
                    r = 0;
                } else {
                    int len;
                    if ((len = cur.length) == prev.length) {
                        same = 1;
                        for (int n = len - 1; n >= 0; n--) {
                            if (cur[n] != prev[n]) {
                                same = 0;
                                n = -1;
                            }
                        }
                    }
                    r = same;
                }
                // Identical text keeps the existing break record; otherwise the text is stored and
                // the record is reset to a placeholder with width -1 so getLineBreaks recomputes.
                if (r != 0) {
                    return data;
                }
            }
            cachedLines[slot] = data;
            levelData2[slot] = new short[2];
            levelData2[slot][0] = (short) id;
            levelData2[slot][1] = -1;
            return data;
        }
        return data;
    }

    /**
     * Returns null instead of throwing if the read fails.
     */
    private static String readUtfSafe(DataInputStream stream) {
        String text = null;
        try {
            text = stream.readUTF();
        } catch (IOException e) {} catch (Exception e) {}
        return text;
    }

    // Result: id, width, font set, spacing, then pairs of (last index of line, line width).
    private static short[] getLineBreaks(int id, int width) {
        int slot = findCacheSlot(id);
        // The record is recomputed when the slot is empty or when width, activeSet or countIndex
        // differ from the stored values.
        if (levelData2[slot] == null || levelData2[slot][1] != width || levelData2[slot][2] != activeSet || levelData2[slot][3] != countIndex) {
            // Byte of the space glyph, used to find word boundaries.
            byte[] space = encodeText(" ");
            Object placeholder = null;
            byte spaceByte = space[0];
            levelData2[slot] = new short[2];
            levelData2[slot][0] = (short) id;
            levelData2[slot][1] = -1;
            byte[] bytes;
            // The output holds four header values plus at most one (end, width) pair per byte,
            // hence 2 * length + 4.
            int[] out;
            (out = new int[((bytes = buildLines(id)).length << 1) + 4])[0] = id;
            out[1] = width;
            out[2] = activeSet;
            out[3] = countIndex;
            int outCount = 4;
            int lineStart = 0;
            int lineWidth = 0;
            int lastSpace = 0;
            int lastSpaceWidth = 0;
            for (short pos = 0; pos < bytes.length; pos++) {
                // A 254 byte forces a break; the pair stores its own position and the width
                // accumulated before it.
                if ((bytes[pos] & 0xff) == 254) {
                    out[outCount] = pos;
                    outCount++;
                    out[outCount] = lineWidth;
                    outCount++;
                    lineStart = pos + 1;
                    lineWidth = 0;
                    lastSpace = pos;
                    lastSpaceWidth = 0;
                } else {
                    if (bytes[pos] == spaceByte) {
                        lastSpace = pos;
                        lastSpaceWidth = lineWidth;
                    }
                    // Greedy wrap allowing one trailing countIndex. With width 20, glyph and space
                    // widths 4 and countIndex 1, "ab cd" reaches 25 at 'd', so it breaks at the
                    // space (index 2) with width 10. The next line restarts at index 3 with width
                    // 10.
                    if ((lineWidth += (bytes[pos] & 0xff) == 254 ? (int) spaceWidth : glyphWidth[bytes[pos] & 0xff] + countIndex) > width + countIndex) {
                        // If no space has been seen since the last break, the line is cut just
                        // before the current glyph and measured from lineStart.
                        if (lastSpace == 0 || outCount > 4 && lastSpace == out[outCount - 2]) {
                            lastSpace = pos - 1;
                            lastSpaceWidth = measureRange(bytes, lineStart, pos - 1);
                        }
                        out[outCount] = lastSpace;
                        outCount++;
                        out[outCount] = lastSpaceWidth;
                        outCount++;
                        lineStart = lastSpace + 1;
                        lineWidth = measureRange(bytes, lineStart, pos);
                    }
                }
            }
            // Appends the final partial line unless the text ended right after a break.
            if (bytes.length > 0 && lineStart != bytes.length) {
                out[outCount] = bytes.length - 1;
                outCount++;
                out[outCount] = lineWidth;
                outCount++;
            }
            // Copies the pairs into a short array of the exact length; values above 32767 would
            // wrap.
            levelData2[slot] = new short[outCount];
            for (int k = 0; k < outCount; k++) {
                levelData2[slot][k] = (short) out[k];
            }
        }
        return levelData2[slot];
    }

    /**
     * Returns the slot whose record starts with id. On a miss, it clears and returns the slot at
     * cacheNext and advances cacheNext modulo 5, so the same index serves both levelData2 and
     * cachedLines.
     */
    private static final int findCacheSlot(int id) {
        for (int i = 0; i < 5; i++) {
            if (levelData2[i] != null && levelData2[i][0] == id) {
                return i;
            }
        }
        levelData2[cacheNext] = null;
        byte oldCursor = cacheNext;
        cacheNext = (byte) (++cacheNext % 5);
        return oldCursor;
    }
}
