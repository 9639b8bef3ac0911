/*
 * Holds all game state in static fields, and the constructor must run first because it sets the
 * screen size, the random generator and the key buffers. Text frames are read from resource packs
 * into numbered slots and drawn with anchor math. One save record is kept in a record store. A
 * pool of eight MIDI players is run by soundLoop on its own thread, fed through the one-slot
 * mailboxes pendingSound and stopSound. Main-thread code that touches players first pauses that
 * thread with the needsRedraw/pendingRedraw handshake. Key presses become bitmasks queued for the
 * game, and digit presses also feed a rolling number that can set flag bits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
  private static boolean paused;
  private static long lastTickTime;
  private static long startTime;
  private static byte barSymbol;
  private static Image splashImage;
  private static boolean busy;
  private static boolean gameOver;
  private static boolean barShown;
  private static byte fontSizeCode;
  private static byte hudScale;
  private static int actionCount;
  private static byte colorIndexA;
  private static byte colorIndexB;
  private static byte colorIndexC;
  private static byte colorIndexD;
  private static byte flagCount;
  private static String[] strings;
  private static String[] labels;
  private static String message;
  private static byte[][] cells;
  private static byte[] codeA;
  private static byte[] codeB;
  private static byte[] altLinkIds;
  private static byte[] altJumpSteps;
  private static byte[] levelBytes;
  private static char[] charTable;
  private static int lineHeight;
  private static byte[][] cachedLines;
  private static short[] cacheKeys;
  private static byte[][] frames;
  private static byte logoVariant;
  /**
   * Three bands of 17: entries 0–16 hold the pack variant loaded for each pack index, entries
   * 17–33 the first frame slot, and entries 34–50 the frame count.
   */
  private static short[] animDelays = new short[51];
  private static byte[][] extraData;
  private static int[] menuItemIds;
  private static boolean dataCached;
  private static boolean initialized = false;
  private static byte errorCode = 0;
  private static boolean soundOn = true;
  private static boolean allowRepeat = true;
  private static boolean debugMode = false;
  private static Player[] players = new Player[8];
  private static InputStream[] audioStreams = new InputStream[8];
  /**
   * Per-slot player data: playerHandles2 holds the sound id assigned to a slot, or -1 when free,
   * and playerTimers holds how many more plays remain.
   */
  private static int[] playerHandles = new int[8];
  private static int[] playerHandles2 = new int[8];
  private static int[] playerTimers = new int[8];
  private static byte activeCount;
  /**
   * Slot of the player currently used for music; -1 when none.
   */
  private static byte currentPlayer = -1;
  private static int currentPosition = -1;
  private static int currentLevel;
  private static SaveData saveData;
  private static boolean pendingRedraw = false;
  private static boolean needsRedraw = false;
  private static boolean running;
  /**
   * One-slot mailbox read by soundLoop; -1 means empty.
   */
  private static int pendingSound = -1;
  private static int pendingDelay = 0;
  private static int stopSound = -1;
  private static int[] keyMasks;
  private static int numberBuffer;
  private static int numberLimit;
  private static long[] keyTimes;
  private static int[] keyQueue;
  private static int keyCount;
  private static byte keyEnabled;
  private static int inputPos;
  private static final short[] keyCodes;
  public static int[] colorTable;
  public static int currentScore;
  private static int flagBits;
  public static GameCanvas instance;
  private static Display display;
  private static long now;
  private static long elapsedTime;
  private static int flags;
  public static Random random;
  public static int screenWidth;
  public static int screenHeight;
  private static BC midlet;
  private static int screenState;
  private static int currentMode;
  
  // Инициализация кадров для анимации
  private static void initPageTables() {
    frames = new byte[163][];
    // Only the first band is reset, so any non-negative logoVariant differs from -1 and forces
    // each pack to load on first use.
    for (int i = 0; i < 17; i++)
    {
      animDelays[i] = -1;
    }
    cachedLines = new byte[5][];
    cacheKeys = new short[5];
    for (int i = 0; i < 5; i++)
    {
      // A key of -1 marks an empty cache entry.
      cacheKeys[i] = -1;
    }
  }
  
  // Загрузка индекса
  private static void loadIndex() {
    try
    {
      // Resource layout: a count byte, then for each entry a UTF string and a byte id.
      DataInputStream stream = openResource("I");
      byte count = stream.readByte();
      extraData = new byte[count][];
      menuItemIds = new int[count];
      for (int i = 0; i < count; i++)
      {
        extraData[i] = encodeText(readUtfSafe(stream));
        menuItemIds[i] = stream.readByte();
      }
      stream.close();
      return;
    }
    catch (Exception e)
    {
      // Any failure leaves whatever was already filled in and is otherwise ignored.
      return;
    }
  }
  
  // Загрузка паков кадров
  private static void loadPack(int index) {
    // The pack is already in memory for the current variant.
    if (animDelays[index] == logoVariant) return;
    try
    {
      DataInputStream inputStream = openResource("PACK" + logoVariant);
      // The pack starts with a table of shorts, one per index. Index 3 skips 6 bytes and reads the
      // short at bytes 6–7, and that offset is then skipped from byte 8 onward.
      inputStream.skip(index << 1);
      int offset = inputStream.readShort();
      inputStream.skip(offset);
      short startIndex = 0;
      short frameCount = 0;
      // A truncated header leaves start and count at 0, so no frames load but the index is still
      // marked loaded below.
      try
      {
        startIndex = inputStream.readShort();
        frameCount = inputStream.readShort();
      }
      catch (IOException ignored)
      {
      }
      catch (Exception e)
      {
      }
      animDelays[index + 17] = startIndex;
      animDelays[index + 34] = frameCount;
      // Frames go into consecutive global slots starting at startIndex.
      for (int id = 0; id < frameCount; id++)
      {
        String text = readUtfSafe(inputStream);
        frames[startIndex] = encodeText(text);
        startIndex++;
      }
      inputStream.close();
      System.gc();
      // Marked loaded only after every string was read; an exception earlier leaves the mark
      // unset, so the next call retries.
      animDelays[index] = (short)logoVariant;
      if (!dataCached)
      {
        dataCached = true;
      }
    }
    catch (Exception e)
    {
    }
  }
  
  // Отрисовка текста
  private static void drawText(Graphics graphics, int frameIndex, int x, int y, int align) {
    byte[] frameData = frames[frameIndex];
    int last = frameData.length - 1;
    
    // Bit 1 centers and bit 8 right-aligns. Each is applied here by shifting x, then cleared
    // before 0x10 is added. For a 40-pixel-wide frame with center alignment, x=100 becomes 80.
    if ((align & 1) != 0) {
      x -= measureRange(frameData, 0, last) >> 1;
      align &= ~1;
    } else if ((align & 8) != 0) {
      x -= measureRange(frameData, 0, last);
      align &= ~8;
    }
    drawLineAnchored(graphics, frameData, x, y, 0, last, align | 0x10);
  }
  
  // Отрисовка многострочного текста
  private static boolean drawWrapped(Graphics graphics, int index, int x, int y, int maxWidth, int maxHeight, int startLine, int align) {
    byte[] codes = buildLines(index);
    // The break table has four header shorts, then an (end index, width) pair per line. A length
    // of 10 gives 3 lines.
    short[] lines = getLineBreaks(index, maxWidth);
    int total = (lines.length - 4) / 2;
    
    if (startLine >= total) return true;
    
    int spacing = lineHeight;
    int position = 0;
    
    // Last y at which another line still fits. With y=0, spacing 12 and maxHeight 36, the limit is
    // 24: lines are drawn at 0, 12 and 24, and after that y=36 stops drawing if lines remain.
    int limit = maxHeight + (y - spacing);
    
    boolean center = false;
    boolean right = false;
    
    if ((align & 1) != 0) {
      center = true;
      x += maxWidth >> 1;
    } else if ((align & 8) != 0) {
      right = true;
      x += maxWidth;
    }
    
    // Resume one character past the end of the line before startLine.
    if (startLine != 0) position = lines[2 * (startLine - 1) + 4] + 1;
    
    for (int currentLine = startLine; currentLine < total; currentLine++) {
      int lineParamIndex = (currentLine << 1) + 4;
      int adjX = 0;
      
      if (center) adjX = lines[lineParamIndex + 1] / 2;
      else if (right) adjX = lines[lineParamIndex + 1];
      
      // Centered and right-aligned lines subtract half or all of their own width from the anchor
      // set above.
      drawLine(graphics, codes, x - adjX, y, position, lines[lineParamIndex]);
      
      y += spacing;
      // Текст не помещается: остальные строки рисуются позже
      if (y > limit && currentLine < total - 1) return false;
      
      position = lines[lineParamIndex] + 1;
    }
    
    // True means every remaining line was drawn; false means the caller should continue later from
    // a larger startLine.
    return true;
  }
  
  // Вспомогательные методы
  private static int pageWidth(int frameIndex) {
    return measureLine(frames[frameIndex]);
  }
  
  // Открытие RecordStore
  private static RecordStore openStore(String name) {
    RecordStore store = null;
    String[] names = null;
    try {
      // If listing fails, names stays null and the code falls through to plain creation below.
      names = RecordStore.listRecordStores();
    } catch (Exception e) {
    }
    
    if (names != null) {
      try {
        int i;
        for (i = 0; i < names.length; ++i) {
          if (names[i].compareTo(name) == 0) {
            store = RecordStore.openRecordStore(name, false);
            break;
          }
        }
        // Name not found among the existing stores, so create it.
        if (i == names.length) {
          store = RecordStore.openRecordStore(name, true);
        }
      } catch (Exception e) {
      }
    }
    
    if (store == null) {
      try {
        store = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
      }
    }
    
    try {
      // Новое хранилище получает пустую запись с номером 1
      if (store.getNextRecordID() == 1) {
        RecordStore rs = store;
        try {
          for (int i = 0; i < 1; ++i) {
            rs.addRecord(new byte[0], 0, 0);
          }
          return store;
        } catch (Exception e) {
          return store;
        }
      }
    } catch (Exception e) {
      return store;
    }
    
    return store;
  }
  
  private static ByteArrayInputStream readSaveData(final int slot) {
    ByteArrayInputStream result = null;
    
    // Once a write has failed, storage is no longer read and null is returned.
    if (initialized) {
      return null;
    } else {
      RecordStore store = openStore("BOCO");
      try {
        byte[] record;
        // Record 1 holds the whole save.
        if ((record = store.getRecord(1)) != null) {
          result = new ByteArrayInputStream(record);
        }
        store.closeRecordStore();
      } catch (Exception e) {
      }
      return result;
    }
  }
  
  private static boolean writeSaveData(final int slot, final ByteArrayOutputStream data) {
    if (initialized) {
      return false;
    } else {
      boolean saved = false;
      RecordStore store = null;
      try {
        byte[] bytes = data.toByteArray();
        store = openStore("BOCO");
        // Replaces record 1 as a whole.
        store.setRecord(1, bytes, 0, bytes.length);
        store.closeRecordStore();
        saved = true;
      } catch (Exception e) {
      }
      
      // A failed write sets initialized, after which both save methods return at once; errorCode
      // records 1 for failure and 0 for success.
      initialized |= !saved;
      errorCode = (byte)(saved ? 0 : 1);
      return saved;
    }
  }
  
  // Управление звуком
  private static void stopPlayer(int index) {
    // Clearing the assignment lets allocatePlayer treat the slot as free.
    playerHandles2[index] = -1;
    playerHandles[index] = -1;
    closePlayer(index);
    playerTimers[index] = 0;
    if (index == currentPlayer) {
      currentPlayer = -1;
    }
  }
  
  private static void closePlayer(int index) {
    try {
      players[index].close();
      players[index] = null;
    } catch (Exception e) {
    }
    // The slot is cleared even when close threw.
    players[index] = null;
  }
  
  private static void startPlayer(int index) {
    try {
      ((VolumeControl)((Controllable)players[index]).getControl("VolumeControl")).setLevel(100);
      // Volume is forced to 100 before each start; failures, including an empty slot, are ignored.
      players[index].start();
    } catch (Exception e) {
    }
  }
  
  private static void createPlayer(int index) {
    try {
      // The low 9 bits of the sound id pick the resource and bits 13–14 are kept apart. For 32771
      // (0x8003) the resource is "a3", the bits are 0, and bit 15 marks it as music.
      audioStreams[index] = openResource("a" + (playerHandles2[index] & 511));
      playerHandles[index] = playerHandles2[index] >> 13 & 3;
      players[index] = Manager.createPlayer(audioStreams[index], "audio/midi");
      players[index].prefetch();
    } catch (Exception e) {
    }
  }
  
  private static void haltPlayer(int index) {
    try {
      players[index].stop();
    } catch (Exception e) {
    }
    playerTimers[index] = 0;
  }
  
  // Приостанавливает звуковой поток и ждёт, пока он остановится
  private static void waitForWorker() {
    // needsRedraw keeps soundLoop sleeping at the end of its pass; this waits until it reports
    // pendingRedraw. The caller must clear needsRedraw afterwards to let it run again.
    for (needsRedraw = true; !pendingRedraw; ) {
      try {
        Thread.sleep(1L);
      } catch (Exception e) {
      }
    }
  }
  
  private static int allocatePlayer(int sound) {
    if (debugMode) {
      return -1;
    } else if (((sound >> 13) & 3) >= 1) {
      return 0;
    } else {
      int freeIndex = -1;
      int idleIndex = -1;
      int i;
      // 400 = Player.STARTED
      for (i = 0; i < players.length; i++) {
        if (players[i] != null) {
          if (players[i].getState() != 400 && i != currentPlayer) {
            idleIndex = i;
            if (playerHandles2[i] == sound) {
              break;
            }
          }
        } else if (freeIndex < 0) {
          freeIndex = i;
        }
      }
      if (i < players.length) {
        return i;
      } else {
        int slot;
        if (freeIndex >= 0) {
          slot = freeIndex;
        } else {
          // No empty slot: the last idle player is evicted and rebuilt.
          slot = idleIndex;
          stopPlayer(idleIndex);
        }
        playerHandles2[slot] = sound;
        createPlayer(slot);
        return slot;
      }
    }
  }
  
  public static void queueSound(int sound, int delay)
  {
    if (!debugMode)
    {
      // Busy-waits until soundLoop has taken the previous request, because the mailbox holds only
      // one. delay becomes the play count in playerTimers.
      while (pendingSound >= 0) {
        try
        {
          Thread.sleep(1L);
        }
        catch (Exception e) {}
      }
      pendingSound = sound;
      pendingDelay = delay;
    }
  }
  
  public static void stopAllSounds(boolean includeCurrent)
  {
    if (debugMode) {
      return;
    }
    // The sound thread is paused before players are closed under it.
    waitForWorker();
    for (int i = 0; i < 8; i++) {
      // The music slot survives unless includeCurrent is set.
      if (((i != currentPlayer) || includeCurrent) && (players[i] != null)) {
        stopPlayer(i);
      }
    }
    if (includeCurrent)
    {
      currentPlayer = -1;
      currentPosition = -1;
    }
    needsRedraw = false;
  }
  
  private static void queueStopSound(int soundId)
  {
    if ((debugMode) && (soundId != currentPosition)) {
      return;
    }
    // A stop already waiting for this id is not queued twice.
    if (stopSound == soundId) {
      return;
    }
    while (stopSound >= 0) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception e) {}
    }
    stopSound = soundId;
  }
  
  private static void stopFinishedPlayers()
  {
    // Halts every assigned player that is currently started.
    waitForWorker();
    for (int i = 0; i < 8; i++) {
      if (playerHandles2[i] >= 0) {
        if (players[i].getState() == 400) {
          haltPlayer(i);
        }
      }
    }
    needsRedraw = false;
  }
  
  public static void soundLoop()
  {
    running = true;
    do
    {
      // Stop requests are handled before new sounds in each pass.
      if (stopSound >= 0) {
        int soundId = stopSound;
        for (int i = 0; i < 8; i++) {
          if ((playerHandles2[i] == soundId) && (players[i].getState() == 400)) {
            haltPlayer(i);
          }
        }
        stopSound = -1;
      }
      if (pendingSound >= 0) {
        int sound = pendingSound;
        int delay = pendingDelay;
        // Ids with bits 13–14 set are dropped here.
        if (!debugMode && (sound >> 13 & 3) < 1) {
          activeCount = 0;
          // Counts started players and clears the assignment of empty slots.
          for (int i = 0; i < 8; i++) {
            if (players[i] != null) {
              if (players[i].getState() == 400) {
                activeCount++;
              }
            } else {
              playerHandles2[i] = -1;
            }
          }
          play:
          {
            // Бит 0x8000 отмечает музыку
            boolean isMusic = (sound & 0x8000) != 0;
            // Music plays only while soundOn is set and effects only while allowRepeat is set.
            if ((!isMusic || soundOn) && (isMusic || allowRepeat)) {
              int playing;
              for (playing = 0; (playing < 8) && ((players[playing] == null) || (players[playing].getState() != 400)); playing++) {}
              if (playing != 8)
              {
                // Обычный звук не прерывает уже играющий
                if (!isMusic) {
                  break play;
                }
                // Music halts the first started player and takes over.
                haltPlayer(playing);
              }
              int slot;
              if ((slot = allocatePlayer(sound)) >= 0)
              {
                if (isMusic) {
                  currentPlayer = (byte)slot;
                }
                playerTimers[slot] = delay;
                startPlayer(slot);
              }
            }
          }
        }
        pendingSound = -1;
      }
      // A stopped player with a nonzero timer counts down and restarts while the count stays above
      // zero. Delay 3 plays three times; delay 1 plays once.
      for (int i = 0; i < 8; i++) {
        if ((players[i] != null) && (players[i].getState() != 400) && (playerTimers[i] != 0)) {
          playerTimers[i] -= 1;
          if (playerTimers[i] != 0) {
            startPlayer(i);
          }
        }
      }
      if (currentPlayer >= 0) {
        players[currentPlayer].getState();
      }
      // Signals waitForWorker, then sleeps in 20 ms steps for as long as the main thread holds
      // needsRedraw.
      pendingRedraw = true;
      do {
        try
        {
          Thread.sleep(20L);
        }
        catch (Exception e) {}
      } while (needsRedraw);
      pendingRedraw = false;
    } while (running);
  }
  
  private static void setSoundFlags(boolean enable, boolean repeat)
  {
    // Disabling stops music too; enabling stops only effects.
    stopAllSounds(enable ? false : true);
    soundOn = enable;
    allowRepeat = repeat;
  }
  
  public static void playDefaultSound()
  {
    queueSound(7, 1);
  }
  
  // Обработка клавиш
  private static int keyIndex(int keyCode) {
    for (int i = 0; i < keyCodes.length; i++) {
      if (keyCodes[i] == keyCode) return i;
    }
    // Unknown keys map to position 26, so their bit is 1<<26.
    return 26;
  }
  
  public final void keyPressed(int keyCode)
  {
    // When both low flag bits are set, any key resumes: players are rebuilt if needed, music
    // restarts, queued keys are dropped, and flags ends as 5.
    if ((flags & 3) == 3) {
      if ((flags & 3) == 3) {
        if (debugMode) {
          debugMode = false;
          for (int i = 0; i < 8; i++) {
            if (playerHandles2[i] >= 0) createPlayer(i);
          }
          if ((currentPosition >= 0) && (currentLevel != 0)) {
            startPlayer(currentPlayer);
            // Resumed music gets currentLevel as its remaining play count.
            playerTimers[currentPlayer] = currentLevel;
          }
          needsRedraw = false;
        }
        if (screenState == 101) setBarFlag();
        Sprite.clearFlags();
        keyCount = 0;
        if (((screenState == 101) && (Sprite.state == 100)) || (currentMode == 15)) {
          queueSound(32771, 1);
        }
        flags = 1;
        flags = 5;
        // Resets the time baseline so the paused period is not counted.
        elapsedMillis();
      }
      return;
    }
    
    // Цифровые коды включают флаги
    if ((keyCode >= 48) && (keyCode <= 57)) {
      // Keeps the last eight digits typed, modulo numberLimit (10^8). Pressing 1 then 2 gives 12.
      // Either listed value sets a bit in flagBits and clears the buffer.
      numberBuffer *= 10;
      numberBuffer += (keyCode - 48);
      numberBuffer %= numberLimit;
      switch (numberBuffer) {
        case 62623848:
          flagBits |= 2;
          numberBuffer = 0;
          break;
        case 84832626:
          flagBits |= 1;
          numberBuffer = 0;
          break;
      }
    }
    
    int keyBit = 1 << keyIndex(keyCode);
    // Modes 1 and 3 step through codeB/codeA or altJumpSteps/altLinkIds at actionCount. The key at
    // table position 14 (bit 16384) jumps ahead, saves the mode in hudScale and sets mode 0;
    // reaching the end sets gameOver. Position 12 (bit 4096) shows a non-empty label.
    switch (fontSizeCode) {
      case 1:
        if (busy) {
          if (keyBit == 16384) {
            if (codeB[actionCount] != 0) {
              hudScale = fontSizeCode;
              fontSizeCode = 0;
              actionCount += codeB[actionCount];
              if (actionCount >= colorIndexD) {
                gameOver = true;
              } else {
                resetTimer();
              }
            }
          } else if ((keyBit == 4096) && (codeA[actionCount] < colorIndexB) && (labels[codeA[actionCount]].compareTo("") != 0)) {
            setMessage(labels[codeA[actionCount]]);
          }
        }
        break;
      case 2:
        // Modes 2 and 4 return to the mode saved in hudScale on key 14.
        if (keyBit == 16384) fontSizeCode = hudScale;
        break;
      case 3:
        if (busy) {
          if (keyBit == 16384) {
            if (altJumpSteps[actionCount] != 0) {
              hudScale = fontSizeCode;
              fontSizeCode = 0;
              actionCount += altJumpSteps[actionCount];
              if (actionCount >= flagCount) {
                gameOver = true;
              } else {
                resetTimer();
              }
            }
          } else if ((keyBit == 4096) && (altLinkIds[actionCount] < colorIndexB) && (labels[altLinkIds[actionCount]].compareTo("") != 0)) {
            setMessage(labels[altLinkIds[actionCount]]);
          }
        }
        break;
      case 4:
        if (keyBit == 4096) {
          try {
            // The stored message is passed to platformRequest; errors are ignored and paused is
            // set either way.
            midlet.platformRequest(message);
          } catch (Exception e) {
          }
          paused = true;
        } else if (keyBit == 16384) {
          fontSizeCode = hudScale;
        }
        break;
    }
    
    if (keyMasks == null) return;
    
    // Each mask containing the key bit is queued with time 0, but only while fewer than 6 keys are
    // held.
    if (keyCount < 6) {
      for (int i = 0; i < keyMasks.length; i++) {
        if ((keyMasks[i] & keyBit) > 0) {
          synchronized (keyQueue) {
            keyQueue[keyCount] = keyMasks[i];
            keyTimes[keyCount] = 0;
            keyCount++;
          }
        }
      }
    }
  }
  
  public final void keyRepeated(int keyCode) { }
  
  public final void keyReleased(int keyCode) {
    if (keyEnabled != 0 && keyMasks != null) {
      int keyBit = 1 << keyIndex(keyCode);
      
      // Removes every queued mask containing the released bit and shifts later entries down; --i
      // rechecks the same position. The last slot needs no shift.
      for (int i = 0; i < keyCount; i++) {
        if ((keyQueue[i] & keyBit) > 0) {
          synchronized (keyQueue) {
            if (i < 5) {
              System.arraycopy(keyQueue, i + 1, keyQueue, i, keyCount - i - 1);
              System.arraycopy(keyTimes, i + 1, keyTimes, i, keyCount - i - 1);
            }
            --keyCount;
            --i;
          }
        }
      }
    }
  }
  
  private static void initKeyBuffers() {
    numberBuffer = 0;
    numberLimit = 1;
    flagBits = 0;
    // numberLimit becomes 10^8, so the rolling number keeps eight digits.
    for (int i = 0; i < 8; i++) numberLimit *= 10;
    
    keyTimes = new long[6];
    keyQueue = new int[6];
    colorTable = new int[6];
  }
  
  private static void setKeyMasks(int[] masks) {
    keyMasks = masks;
    // New key masks start a fresh score and input position.
    currentScore = 0;
    inputPos = 0;
  }
  
  private static void setKeyEnabled(int enabled) {
    keyEnabled = (byte)enabled;
    // Disabling keys drops everything queued.
    if (keyEnabled == 0) keyCount = 0;
  }
  
  protected GameCanvas() { }
  
  public GameCanvas(BC midlet, Display display) {
    GameCanvas.midlet = midlet;
    instance = this;
    GameCanvas.display = display;
    random = new Random();
    screenWidth = getWidth();
    screenHeight = getHeight();
    
    initKeyBuffers();
    // Sets the baseline for elapsedMillis.
    elapsedMillis();
    flags |= 4;
  }
  
  /**
   * Returns milliseconds since the previous call and moves the baseline: calls at 1000 and 1033
   * return 33 from the second.
   */
  private static long elapsedMillis() {
    now = System.currentTimeMillis();
    long result = now - elapsedTime;
    elapsedTime = now;
    return result;
  }
  
  private static void exitGame() {
    // Errors are swallowed so the exit path never throws.
    try {
      cleanUp();
      midlet.notifyDestroyed();
    } catch (Exception e) {
    }
  }
  
  private static DataInputStream openResource(String name) throws ClassNotFoundException {
    // The leading slash makes the name absolute from the resource root; callers catch the failures
    // of missing resources.
    String path = "/" + name;
    Class owner = Class.forName("BC");
    return new DataInputStream(owner.getResourceAsStream(path));
  }
}
