/*
 * Renders one frame of the game world and keeps the supporting state: wrapping, parallax-scrolled
 * tile layers; sprites and decorations merged by depth; then particles, rain, a lightning flash
 * and target markers. It also saves and loads settings and high scores as a little-endian byte
 * record, and loads images and tilesets from length-prefixed resources, swapping in alternative
 * palettes. Everything is static and shared, so the loaders must fill the layer, tile and
 * decoration arrays before drawWorld reads them. loadTileset must run step 0 and then steps 1 to 9
 * in order, because every step advances one shared read offset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private static boolean active;
  private static int tick;
  private static long startTime;
  private static long lastTime;
  private static Image offscreen;
  private static int frameCount;
  private static byte gameState;
  private static byte nextState;
  private static byte menuIndex;
  private static String message;
  private static String[] texts;
  private static boolean[] keyStates;
  private static boolean[] keyPressed;
  private static byte[] levelData;
  private static byte[] tileData;
  private static Image[] images;
  private static short[] tileIndices;
  private static byte saveHeader;
  private static boolean loaded;
  private static boolean initialized = false;
  private static boolean musicOn = true;
  private static boolean soundOn = true;
  private static boolean vibrationOn = false;
  private static InputStream[] streams = new InputStream[8];
  private static SaveData saveData;
  private static boolean interrupted = false;
  private static boolean exitRequested = false;
  public static int[] intTable;
  public static int intValue;
  private static long lastFrameTime;
  public static Random random;
  public static int screenWidth;
  public static int screenHeight;
  private static byte currentOption;
  private static byte savedOption;
  private static int stageProgress;
  static int totalPoints;
  private static int modeProgress;
  private static int highScoreCount;
  private static int[] highScores;
  private static boolean firstRun;
  private static int screenMode;
  static int roundScore;
  static int roundBonus;
  private static int attempts;
  private static int[] rowOffsets;
  private static int[] columnOffsets;
  private static int[] palette;
  private static Sprite cursorSprite;
  private static ScreenBuffer screenBuffer;
  private static InputStream resourceStream;
  static Image[] loadedImages;
  private static int[] colorTable;
  private static byte[] tilesetData;
  private static boolean[] tileUsed;
  private static int tileCount;
  private static byte[] imageHeader;
  private static byte[] imageTrailer;
  private static int tilesetOffset;
  static int spriteCount;
  static Sprite[] sprites;
  /**
   * Number of entries used in the parallel decoration arrays below. addDecoration caps it at 400
   * and keeps the entries sorted by ascending depth, so drawWorld can merge them with sprites in a
   * single forward pass.
   */
  static int decorationCount;
  private static byte[] decorationType;
  private static byte[] decorationFrame;
  static byte[] decorationFlags;
  static short[] decorationX;
  private static short[] decorationY;
  private static byte[] decorationDepth;
  static Sprite player;
  /**
   * Camera position in world units. drawWorld shifts it right by 10 to get pixels, so 1024 units
   * make one pixel.
   */
  static int cameraX;
  static int cameraY;
  static int lowerLayerY;
  static Animation[] animations;
  static boolean hasLowerLayer;
  private static int[] stages;
  private static int[] layerWrapHeights;
  private static int[] layerStartX;
  private static int[] layerStartY;
  private static int[] layerScrollX;
  private static int[] layerScrollY;
  /**
   * Per-layer tile indices, read unsigned. loadTileset builds images only for tiles that appear
   * here or in extraTiles.
   */
  static byte[][] layerTiles;
  private static short[] layerTop;
  private static short layerCount;
  private static short[] layerSpan;
  private static Image[] tileImages;
  private static int weatherType;
  private static int layerX;
  private static int layerY;
  private static int currentLayer;
  /**
   * Indexed by layer minus one, since layer 0 never gets parallax. A zero in either array leaves
   * that layer unscaled.
   */
  private static short[] parallaxNumerators;
  private static short[] parallaxDenominators;
  private static boolean hasExtraTiles;
  private static byte[] extraTiles;
  private static boolean particlesEnabled;
  private static int particleColor;
  /**
   * drawWorld always walks all 128 particle slots. A slot whose flags have low four bits equal to
   * 1 is drawn as one point, any other slot as a 2x2 outline.
   */
  private static short[] particleX;
  private static short[] particleY;
  private static byte[] particleFlags;
  private static boolean rainEnabled;
  /**
   * Ninety drops. The first 45 are drawn as two short diagonal segments and the last 45 as three,
   * giving two streak lengths.
   */
  private static short[] rainX;
  private static short[] rainY;
  /**
   * A negative value means no flash. Otherwise flashTimer % 5 picks the phase drawn in drawWorld.
   */
  private static int flashTimer;

  /**
   * Stores the mode and picks the argument for setKeyEnabled: 0 for mode 10 and 2 for every other
   * mode.
   */
  private static void setScreenMode(int mode) {
    screenMode = mode;
    if (mode == 10) {
      setKeyEnabled(0);
      return;
    }
    setKeyEnabled(2);
  }

  /**
   * Starts a round with three attempts and no score or bonus.
   */
  private static void resetRound() {
    attempts = 3;
    roundScore = 0;
    roundBonus = 0;
  }

  /**
   * Draws layers from 0 upward into the playfield, which is the screen minus its bottom 19 pixels.
   * It then draws sprites and decorations through screenBuffer, followed by particles, rain and
   * the flash, and finally the markers.
   */
  private static void drawWorld(Graphics graphics) {
    Graphics target = graphics;

    for (int layer = 0; layer < layerCount; ++layer) {
      currentLayer = layer;
      layerX = cameraX >> 10;
      layerY = cameraY >> 10;
      // Parallax: scale the horizontal scroll of background layers
      if (currentLayer != 0 && parallaxNumerators != null && parallaxDenominators != null && parallaxNumerators[currentLayer - 1] != 0 && parallaxDenominators[currentLayer - 1] != 0) {
        // Integer scaling of the pixel scroll. With numerator 1, denominator 2 and the camera at
        // 200 pixels, the layer scrolls 100, so it moves at half speed.
        layerX = layerX * parallaxNumerators[currentLayer - 1] / parallaxDenominators[currentLayer - 1];
      }

      // The shift applies to the sum, so this is the layer's bottom row in pixels, at 8 pixels per
      // tile. A layer is skipped once the camera top is below that edge, except layer 0, which is
      // always drawn.
      if (layerTop[currentLayer] + layerSpan[currentLayer] << 3 >= layerY || currentLayer == 0) {
        Graphics layerGraphics = target;
        int wrapHeight = layerWrapHeights[currentLayer];
        int scrollLimitX = layerScrollX[currentLayer] << 3;
        int scrollLimitY = layerScrollY[currentLayer] << 3;
        // Subtraction binds before the shift, so this is (scroll - start) * 8 + layerX. For
        // example, scroll 10, start 4 and layerX 30 give 48 + 30 = 78.
        int offsetX = (layerScrollX[currentLayer] - layerStartX[currentLayer] << 3) + layerX;
        int offsetY = (layerScrollY[currentLayer] - layerStartY[currentLayer] << 3) + layerY;
        // The horizontal wrap width is one tile more than the screen width rounded up to whole
        // tiles. A 176-pixel screen gives 22 + 1 = 23 tiles, or 184 pixels. Only one subtraction
        // is made, so offsets up to twice that width come back into range.
        if (offsetX > (screenWidth + 8 - 1) / 8 + 1 << 3) {
          offsetX -= (screenWidth + 8 - 1) / 8 + 1 << 3;
        }

        // Vertical wrapping uses the layer's own wrap height instead of a width derived from the
        // screen.
        if (offsetY > wrapHeight) {
          offsetY -= wrapHeight;
        }

        // Decide whether the wrapped layer has to be drawn in one or two pieces per axis
        boolean singleColumn;
        // A split is needed when the visible window runs past the right end of the wrap width.
        // With width 184 and a 176-pixel screen, an offset above 8 wraps; for example, offset 20
        // covers 20 to 196.
        if (offsetX >= scrollLimitX && offsetX > ((screenWidth + 8 - 1) / 8 + 1 << 3) - screenWidth) {
          singleColumn = false;
        } else {
          singleColumn = true;
        }

        boolean singleRow;
        // The same test is made vertically against the playfield height, which is screenHeight -
        // 19.
        if (offsetY >= scrollLimitY && offsetY > wrapHeight - (screenHeight - 19)) {
          singleRow = false;
        } else {
          singleRow = true;
        }

        // Each drawLayer call starts with its screen rectangle. Split pieces meet at splitX or
        // splitY, so up to four calls tile the playfield without gaps.
        if (singleColumn) {
          if (singleRow) {
            drawLayer(0, 0, screenWidth, screenHeight - 19, 0 - offsetX, 0 - offsetY, layerGraphics);
          } else {
            int splitY = wrapHeight - offsetY;
            drawLayer(0, 0, screenWidth, splitY, 0 - offsetX, 0 - offsetY, layerGraphics);
            drawLayer(0, splitY, screenWidth, screenHeight - 19 - splitY, 0 - offsetX, splitY, layerGraphics);
          }
        } else if (singleRow) {
          // For offset 20 with width 184, splitX = 164: the first piece covers screen columns 0 to
          // 163 and the second the remaining 12 columns.
          int splitX = ((screenWidth + 8 - 1) / 8 + 1 << 3) - offsetX;
          drawLayer(0, 0, splitX, screenHeight - 19, 0 - offsetX, 0 - offsetY, layerGraphics);
          drawLayer(splitX, 0, screenWidth - splitX, screenHeight - 19, splitX, 0 - offsetY, layerGraphics);
        } else {
          int splitX = ((screenWidth + 8 - 1) / 8 + 1 << 3) - offsetX;
          int splitY = wrapHeight - offsetY;
          drawLayer(0, 0, splitX, splitY, 0 - offsetX, 0 - offsetY, layerGraphics);
          drawLayer(splitX, 0, screenWidth - splitX, splitY, splitX, 0 - offsetY, layerGraphics);
          drawLayer(0, splitY, splitX, screenHeight - 19 - splitY, 0 - offsetX, splitY, layerGraphics);
          drawLayer(splitX, splitY, screenWidth - splitX, screenHeight - 19 - splitY, splitX, splitY, layerGraphics);
        }

        // Called once per drawn layer, after all its pieces, with the whole playfield rectangle.
        setClipRegion(0, 0, screenWidth, screenHeight - 19, layerGraphics);
      }
    }

    screenBuffer.begin(graphics);
    ScreenBuffer buffer = screenBuffer;
    int decoration = 0;
    // The lower layer goes under everything else, and only while the player's y is past
    // lowerLayerY.
    if (hasLowerLayer && player.y > lowerLayerY) {
      Sprite.drawLowerLayer(buffer);
    }

    // Depth-ordered path. Decorations below depth 10 come first, then the sorted sprites, each
    // preceded by any decorations shallower than it. Two sprites are remembered on the way for the
    // extra draws after the loop.
    if (Sprite.useDepthOrder()) {
      while (decoration < decorationCount && decorationDepth[decoration] < 10) {
        drawDecoration(buffer, decoration);
        ++decoration;
      }

      Sprite.sortByDepth();
      int iconOwner = -1;
      int frontSprite = -1;

      for (int order = 0; order < Sprite.sortedCount; ++order) {
        // An exception from one sprite skips only that sprite, so the rest of the frame still
        // draws.
        try {
          if (sprites[Sprite.sortedIndices[order]] != null) {
            while (decoration < decorationCount && decorationDepth[decoration] < sprites[Sprite.sortedIndices[order]].depth) {
              drawDecoration(buffer, decoration);
              ++decoration;
            }

            if (sprites[Sprite.sortedIndices[order]].type == 90) {
              iconOwner = Sprite.sortedIndices[order];
            } else if (sprites[Sprite.sortedIndices[order]].type == 50 && sprites[Sprite.sortedIndices[order]].isActive()) {
              frontSprite = Sprite.sortedIndices[order];
            }

            sprites[Sprite.sortedIndices[order]].draw(buffer);
          }
        } catch (Exception ignored) {
        }
      }

      while (decoration < decorationCount) {
        drawDecoration(buffer, decoration);
        ++decoration;
      }

      // The active type-50 sprite is drawn a second time, so it ends up above the decorations
      // drawn after its first draw.
      if (frontSprite != -1) {
        sprites[frontSprite].draw(buffer);
      }

      // Draws frame 11 of the type-90 sprite's animation at its screen position, 4 pixels lower.
      // This is skipped when the sprite has flag bit 256 set, or when the front sprite's
      // animState[0] is 71.
      if (iconOwner != -1 && (sprites[iconOwner].flags & 256) == 0 && (frontSprite == -1 || frontSprite != -1 && sprites[frontSprite].animState[0] != 71)) {
        animations[sprites[iconOwner].animationIndex].drawFrame(buffer, 11, 0, sprites[iconOwner].x - cameraX >> 10, (sprites[iconOwner].y - cameraY >> 10) + 4, 0);
      }

      if (Sprite.overlay != null) {
        Sprite.overlay.render(buffer);
      }

      Sprite.drawForeground(buffer);
    } else {
      // Without depth ordering, sprites are drawn in array order and only the decorations are
      // merged by depth.
      for (int index = 0; index < spriteCount; ++index) {
        if (sprites[index] != null) {
          while (decoration < decorationCount && decorationDepth[decoration] < sprites[index].depth) {
            drawDecoration(buffer, decoration);
            ++decoration;
          }

          sprites[index].draw(buffer);
        }
      }
    }

    // Draws any decorations deeper than every sprite. After the depth-ordered path this loop finds
    // none left.
    while (decoration < decorationCount) {
      drawDecoration(buffer, decoration);
      ++decoration;
    }

    if (particlesEnabled) {
      buffer = screenBuffer;
      buffer.resetClip();
      buffer.graphics.setColor(particleColor);
      int viewX = cameraX >> 10;
      int viewY = cameraY >> 10;

      // Particle world pixels are shifted by the camera's pixel position.
      for (int particle = 0; particle < 128; ++particle) {
        if ((particleFlags[particle] & 15) == 1) {
          buffer.graphics.drawLine(particleX[particle] - viewX, particleY[particle] - viewY, particleX[particle] - viewX, particleY[particle] - viewY);
        } else {
          buffer.graphics.drawRect(particleX[particle] - viewX, particleY[particle] - viewY, 1, 1);
        }
      }
    }

    if (rainEnabled) {
      buffer = screenBuffer;
      buffer.resetClip();
      // weatherType 2 selects one colour set for each rain segment, and every other value selects
      // the other set.
      if (weatherType == 2) {
        buffer.graphics.setColor(9736073);
      } else {
        buffer.graphics.setColor(13553663);
      }

      int drop;
      // First 45 drops: a two-segment streak, each segment 1 pixel left and 2 down, in two
      // colours.
      for (drop = 0; drop < 45; ++drop) {
        buffer.graphics.drawLine(rainX[drop], rainY[drop], rainX[drop] - 1, rainY[drop] + 2);
      }

      if (weatherType == 2) {
        buffer.graphics.setColor(9077108);
      } else {
        buffer.graphics.setColor(10263295);
      }

      for (drop = 0; drop < 45; ++drop) {
        buffer.graphics.drawLine(rainX[drop] - 1, rainY[drop] + 2, rainX[drop] - 2, rainY[drop] + 4);
      }

      if (weatherType == 2) {
        buffer.graphics.setColor(6971732);
      } else {
        buffer.graphics.setColor(6514126);
      }

      // Last 45 drops: a three-segment streak reaching 3 pixels left and 6 down, in three colours.
      for (drop = 45; drop < 90; ++drop) {
        buffer.graphics.drawLine(rainX[drop], rainY[drop], rainX[drop] - 1, rainY[drop] + 2);
      }

      if (weatherType == 2) {
        buffer.graphics.setColor(9077108);
      } else {
        buffer.graphics.setColor(10263295);
      }

      for (drop = 45; drop < 90; ++drop) {
        buffer.graphics.drawLine(rainX[drop] - 1, rainY[drop] + 2, rainX[drop] - 1 - 1, rainY[drop] + 2 + 2);
      }

      if (weatherType == 2) {
        buffer.graphics.setColor(9736073);
      } else {
        buffer.graphics.setColor(13553663);
      }

      for (drop = 45; drop < 90; ++drop) {
        buffer.graphics.drawLine(rainX[drop] - 1 - 1, rainY[drop] + 2 + 2, rainX[drop] - 1 - 2, rainY[drop] + 2 + 4);
      }

      // Lightning flash: black, scanlines, then white
      if (flashTimer >= 0) {
        ScreenBuffer flash = buffer;
        buffer.graphics.setClip(0, 0, screenWidth, screenHeight - 19);
        // The phase repeats every 5 ticks. Remainders 0 and 1 fill black, 2 and 3 draw lines on
        // every third row, and 4 fills white. For example, flashTimer 7 gives 2, so scanlines.
        if (flashTimer % 5 < 2) {
          flash.graphics.setColor(0);
          flash.graphics.fillRect(0, 0, screenWidth, screenHeight - 19);
        } else if (flashTimer % 5 < 4) {
          int width = screenWidth;
          int height = screenHeight - 19;
          flash.graphics.setClip(0, 0, width, height);
          flash.graphics.setColor(9342368);

          for (int lineY = 0; lineY < height; lineY += 3) {
            flash.graphics.drawLine(0, lineY, 0 + width, lineY);
          }
        } else {
          flash.graphics.setColor(16777215);
          flash.graphics.fillRect(0, 0, screenWidth, screenHeight - 19);
        }
      }
    }

    if (Sprite.markers != null) {
      // The first marker always shows when no second marker is active. Otherwise it needs hidden
      // bit 2 clear, its target within 16384 world units (16 pixels) of the player vertically, and
      // the target's animState[0] not equal to 31.
      if (!Sprite.secondMarkerActive || (Sprite.markerHiddenFlags & 2) == 0 && Sprite.firstTarget.y < player.y + 16384 && Sprite.firstTarget.y > player.y - 16384 && Sprite.firstTarget.animState[0] != 31) {
        Sprite.firstMarker.render(screenBuffer);
      }

      // The second marker uses the same test with hidden bit 1.
      if (Sprite.secondMarkerActive && (Sprite.markerHiddenFlags & 1) == 0 && Sprite.secondTarget.y < player.y + 16384 && Sprite.secondTarget.y > player.y - 16384 && Sprite.secondTarget.animState[0] != 31) {
        Sprite.secondMarker.render(screenBuffer);
      }
    }
  }

  /**
   * Record layout: header byte, sound, music, option, stage progress, mode progress and
   * Sprite.savedState, one byte each. Then come the 4-byte points, a count byte and 4 bytes per
   * high score. write keeps only the low 8 bits, so the single-byte fields wrap above 255.
   */
  private static void saveSettings() {
    ByteArrayOutputStream out = new ByteArrayOutputStream(150);
    out.write(saveHeader);
    out.write(soundOn ? 1 : 0);
    out.write(musicOn ? 1 : 0);
    out.write(savedOption);
    out.write(stageProgress);
    out.write(modeProgress);
    out.write(Sprite.savedState);
    writeInt(out, totalPoints);
    out.write(highScoreCount);

    for (int index = 0; index < highScoreCount; ++index) {
      writeInt(out, highScores[index]);
    }

    writeRecord(0, out);
    elapsedMillis();
  }

  // Little-endian 32-bit write
  private static void writeInt(ByteArrayOutputStream out, int value) {
    // Lowest byte first: 300 is written as 44, 1, 0, 0.
    out.write((byte) value);
    out.write((byte) (value >> 8));
    out.write((byte) (value >> 16));
    // No cast is needed, because write stores only the low 8 bits anyway.
    out.write(value >> 24);
  }

  // Little-endian 32-bit read
  private static int readInt(ByteArrayInputStream in) {
    // Each byte is masked before shifting. On an exhausted stream read returns -1, and the mask
    // turns it into 255.
    return in.read() & 255 | (in.read() & 255) << 8 | (in.read() & 255) << 16 | (in.read() & 255) << 24;
  }

  // Inserts a score into the descending high score table, keeping at most 10 entries
  private static void addHighScore(int score) {
    // Non-positive scores are ignored. An equal score goes after the existing one, because the
    // test is strictly less-than.
    if (score <= 0) {
      return;
    }
    if (highScoreCount < 10) {
      ++highScoreCount;
    }

    for (int index = 0; index < highScoreCount; ++index) {
      if (highScores[index] < score) {
        // With [500, 300, 100] and 400 added, the count becomes 4, 100 and 300 each move down one
        // slot, and 400 lands at index 1. At the 10-entry limit the lowest score is dropped.
        for (int shift = Math.min(highScoreCount, 10) - 1; shift > index; --shift) {
          highScores[shift] = highScores[shift - 1];
        }

        highScores[index] = score;
        return;
      }
    }
  }

  /**
   * Reads the fields in the same order saveSettings writes them. A missing or empty record leaves
   * firstRun untouched and installs defaults instead.
   */
  private static void loadSettings() {
    ByteArrayInputStream in;
    if ((in = readRecord(0)) != null && in.available() != 0) {
      saveHeader = (byte) in.read();
      firstRun = false;
      soundOn = in.read() == 1;
      musicOn = in.read() == 1;
      currentOption = savedOption = (byte) in.read();
      stageProgress = in.read();
      modeProgress = in.read();
      Sprite.savedState = in.read();
      totalPoints = readInt(in);
      highScoreCount = in.read();

      for (int index = 0; index < highScoreCount; ++index) {
        highScores[index] = readInt(in);
      }

      readInt(in);
    } else {
      // No saved data: seed the high score table with defaults
      musicOn = true;
      soundOn = true;
      savedOption = 0;
      currentOption = 0;
      // Default top score is three quarters of the stage count times 9750. With 8 stages that is 6
      // * 9750 = 58500.
      highScores[0] = stages.length * 3 / 4 * 9750;

      for (int index = 1; index < 6; ++index) {
        ++highScoreCount;
        // Each default score lies between base = (stages / 2) * 9750 and the previous score,
        // because the masked random value is non-negative and the modulus is prev - base + 1. The
        // table therefore never increases; with 8 stages, base is 39000.
        highScores[index] = (stages.length >> 1) * 9750 + (random.nextInt() & 0x7fffffff) % (highScores[index - 1] - (stages.length >> 1) * 9750 + 1);
      }
    }

    // Applies the loaded or default flags through the sound and music toggles on both paths.
    toggleSound(soundOn);
    toggleMusic(musicOn);
    elapsedMillis();
  }

  static short readUByte(byte[] data, int offset) {
    return (short) (data[offset] & 255);
  }

  /**
   * Little-endian unsigned 16 bits. Bytes 0x34, 0x12 give 4660. Values above 32767 turn negative
   * in the short result.
   */
  static short readUShort(byte[] data, int offset) {
    return (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
  }

  static int readIntLE(byte[] data, int offset) {
    return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
  }

  // Reads a resource prefixed with its 32-bit little-endian length
  private static byte[] loadResource(String name) {
    byte[] data = null;

    try {
      resourceStream = openResource(name);
      // The expression b0 + b1<<8 + (b2 + b3<<8)<<16 is the same little-endian 32-bit length as
      // readIntLE. On any exception the method returns whatever data holds, which can be null.
      data = new byte[(resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) + ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) << 16)];
      resourceStream.read(data);
      resourceStream.close();
      resourceStream = null;
    } catch (Exception ignored) {
    }

    return data;
  }

  private static Image loadImage(String name, int paletteIndex, Image image, boolean flag) {
    try {
      resourceStream = openResource(name);
      // Names built by ensureImageLoaded always contain "i", so those loads skip the 4-byte length
      // prefix.
      if (name.indexOf("i") != -1) {
        resourceStream.read();
        resourceStream.read();
        resourceStream.read();
        resourceStream.read();
      }

      // Only the low 5 bits give the palette count. A requested index past the end is clamped to
      // the last palette.
      int paletteCount = resourceStream.read() & 255 & 31;
      if (paletteIndex >= paletteCount) {
        paletteIndex = paletteCount - 1;
      }

      int imageLength = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) + ((resourceStream.read() & 255) << 16) + ((resourceStream.read() & 255) << 24);
      short paletteSize = (short) ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8));
      // The buffer holds the image, 10 more bytes and every alternative palette. Palette k (k ≥ 1)
      // starts at imageLength + (k - 1) * paletteSize.
      byte[] data = new byte[imageLength + 10 + (paletteCount - 1) * paletteSize];
      resourceStream.read(data);
      resourceStream.close();
      resourceStream = null;
      // Alternative palettes are stored after the image; copy the chosen one over the default
      if (paletteIndex != 0 && paletteIndex < paletteCount) {
        // For example, imageLength 1000, paletteSize 48 and index 2 give a start of 1048. The
        // chosen palette overwrites the bytes from offset 33, the same offset loadTileset uses for
        // its palette.
        int paletteStart = imageLength + (paletteIndex - 1) * paletteSize;

        for (int index = 0; index < paletteSize; ++index) {
          data[index + 33] = data[paletteStart + index];
        }
      }

      // Only the first imageLength bytes are decoded, so the trailing palettes are never part of
      // the image.
      return Image.createImage(data, 0, imageLength);
    } catch (Exception e) {
      return null;
    }
  }

  private static void ensureImageLoaded(int imageId, int paletteIndex) {
    // Image 21 is loaded four times, once with each palette 0 to 3, into Sprite.specialImages, and
    // only while that array is still null.
    if (imageId == 21 && Sprite.specialImages == null) {
      Sprite.specialImages = new Image[4];

      for (int index = 0; index < 4; ++index) {
        Sprite.specialImages[index] = loadImage(new StringBuffer().append("i").append(imageId + 1).toString(), index, null, false);
      }
      return;
    }

    // Other images are cached. A later call with a different paletteIndex gets the first palette
    // loaded.
    if (loadedImages[imageId] != null) {
      return;
    }

    // The file name is "i" plus imageId + 1, so id 4 reads "i5".
    loadedImages[imageId] = loadImage(new StringBuffer().append("i").append(imageId + 1).toString(), paletteIndex, null, false);
  }

  // Loads a tileset in steps: step 0 reads the header, steps 1..9 build a slice of the tile images each
  private static void loadTileset(int tilesetId, int paletteIndex, int step) {
    int first = 0;
    int last = 0;
    if (step > 0) {
      last = first = tileCount;
    }

    // Steps 1 to 9 cover these fractions of the tile count: 0 to 1/16, 1/16 to 1/8, 1/8 to 1/4,
    // then eighths up to the end. With 100 tiles: 0-6, 6-12, 12-25, 25-37, 37-50, 50-62, 62-75,
    // 75-87, 87-100. Any other step builds nothing.
    switch (step) {
      case 0: {
        tilesetData = loadResource(new StringBuffer().append("i").append(tilesetId + 1).toString());
        tilesetOffset = 0;
        // Here the palette count uses the low 7 bits, and the palette size follows as 16 bits
        // little-endian.
        int paletteCount = tilesetData[tilesetOffset++] & 127;
        if (paletteIndex >= paletteCount) {
          paletteIndex = paletteCount - 1;
        }

        short paletteSize;
        byte[] paletteData = new byte[paletteSize = (short) ((tilesetData[tilesetOffset++] & 255) + ((tilesetData[tilesetOffset++] & 255) << 8))];
        imageHeader = new byte[paletteSize + 33];
        imageTrailer = new byte[12];

        // Every palette is read so the offset moves past them all, but only the chosen one is
        // copied into imageHeader, after its 33-byte header.
        for (int index = 0; index < paletteCount; ++index) {
          tilesetOffset = copyBytes(tilesetData, paletteData, tilesetOffset);
          if (index == paletteIndex) {
            System.arraycopy(paletteData, 0, imageHeader, 33, paletteSize);
          }
        }

        byte[] header = new byte[33];
        tilesetOffset = copyBytes(tilesetData, header, tilesetOffset);
        tilesetOffset = copyBytes(tilesetData, imageTrailer, tilesetOffset);
        System.arraycopy(header, 0, imageHeader, 0, 33);
        // The tile count is one unsigned byte, so at most 255. Every layer and extra tile value
        // must be below it, or the marking throws.
        tileUsed = new boolean[tileCount = tilesetData[tilesetOffset++] & 255];
        tileImages = new Image[tileCount];

        for (int layer = 0; layer < layerCount; ++layer) {
          for (int index = 0; index < layerTiles[layer].length; ++index) {
            tileUsed[layerTiles[layer][index] & 255] = true;
          }
        }

        if (hasExtraTiles) {
          for (int index = 0; index < extraTiles.length; ++index) {
            tileUsed[extraTiles[index] & 255] = true;
          }
          return;
        }

        return;
      }
      case 1:
        first = 0;
        last >>= 4;
        break;
      case 2:
        first >>= 4;
        last >>= 3;
        break;
      case 3:
        first >>= 3;
        last >>= 2;
        break;
      case 4:
        first >>= 2;
        last = last * 3 >> 3;
        break;
      case 5:
        first = first * 3 >> 3;
        last >>= 1;
        break;
      case 6:
        first >>= 1;
        last = last * 5 >> 3;
        break;
      case 7:
        first = first * 5 >> 3;
        last = last * 3 >> 2;
        break;
      case 8:
        first = first * 3 >> 2;
        last = last * 7 >> 3;
        break;
      case 9:
        first = first * 7 >> 3;
        break;
      default:
        break;
    }

    for (int tile = first; tile < last; ++tile) {
      short tileSize;
      // Each tile record is a 16-bit little-endian size followed by that many bytes. Unused tiles
      // are still read, so the shared offset stays aligned for the next step.
      byte[] tileBytes = new byte[tileSize = (short) ((tilesetData[tilesetOffset++] & 255) + ((tilesetData[tilesetOffset++] & 255) << 8))];
      tilesetOffset = copyBytes(tilesetData, tileBytes, tilesetOffset);
      if (tileUsed[tile]) {
        // Assemble a complete PNG from the shared header, the tile data and the shared trailer
        byte[] png = new byte[imageHeader.length + tileBytes.length + imageTrailer.length];
        System.arraycopy(imageHeader, 0, png, 0, imageHeader.length);
        System.arraycopy(tileBytes, 0, png, imageHeader.length, tileSize);
        System.arraycopy(imageTrailer, 0, png, imageHeader.length + tileSize, imageTrailer.length);
        tileImages[tile] = Image.createImage(png, 0, png.length);
      }
    }

    // After the last slice the raw data and PNG parts are released. A step run out of order
    // afterwards would fail on the null tilesetData.
    if (step == 9) {
      tilesetData = null;
      tileUsed = null;
      imageHeader = null;
      imageTrailer = null;
    }

    System.gc();
  }

  /**
   * Fills the whole target from source at offset and returns the offset just past it. It throws if
   * source holds fewer bytes.
   */
  private static int copyBytes(byte[] source, byte[] target, int offset) {
    System.arraycopy(source, offset, target, 0, target.length);
    return offset + target.length;
  }

  // Adds a decoration, keeping the list ordered by depth
  private static boolean addDecoration(byte type, byte frame, byte flags, short x, short y, byte depth) {
    // Returns false, adding nothing, once 400 entries exist.
    if (decorationCount >= 400) {
      return false;
    }
    // Appends when the list is empty or the new depth is greater than the last. Otherwise it
    // inserts before the first entry whose depth is at least the new one. For depths [2, 5, 5],
    // adding 5 inserts at index 1, ahead of the equal entries.
    if (decorationCount != 0 && decorationDepth[decorationCount - 1] >= depth) {
      int insertAt;
      for (insertAt = 0; insertAt < decorationCount - 1 && decorationDepth[insertAt] < depth; ++insertAt) {
      }

      // Shifts entries up one slot from the end down to the insertion point, so index
      // decorationCount must still be free, which the 400 limit ensures.
      for (int index = decorationCount; index >= insertAt + 1; --index) {
        decorationType[index] = decorationType[index - 1];
        decorationFrame[index] = decorationFrame[index - 1];
        decorationFlags[index] = decorationFlags[index - 1];
        decorationX[index] = decorationX[index - 1];
        decorationY[index] = decorationY[index - 1];
        decorationDepth[index] = decorationDepth[index - 1];
      }

      decorationType[insertAt] = type;
      decorationFrame[insertAt] = frame;
      decorationFlags[insertAt] = flags;
      decorationX[insertAt] = x;
      decorationY[insertAt] = y;
      decorationDepth[insertAt] = depth;
    } else {
      decorationType[decorationCount] = type;
      decorationFrame[decorationCount] = frame;
      decorationFlags[decorationCount] = flags;
      decorationX[decorationCount] = x;
      decorationY[decorationCount] = y;
      decorationDepth[decorationCount] = depth;
    }

    ++decorationCount;
    return true;
  }
}
