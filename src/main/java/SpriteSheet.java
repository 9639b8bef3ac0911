/**
 * One sprite sheet: the frames cut out of an image and the sequences of frames that animate.
 *
 * a.bin holds a little-endian u16 sheet count, a u32 offset per sheet, then the sheets. A sheet is:
 * u8 frame count; per frame u16 source x, u16 source y, u16 width, u16 height, s16 x offset and
 * s16 y offset of the frame's top left from the point it is drawn at; then u8 sequence count; per
 * sequence u8 length and that many u8 frame numbers.
 */
final class SpriteSheet {
   /** Slot of GameCanvas.images that the frames are cut from. */
   int imageIndex;
   private short[] frameSrcX;
   private short[] frameSrcY;
   /** Width of each frame. */
   short[] frameWidths;
   /** Height of each frame. */
   short[] frameHeights;
   private short[] frameOffX;
   private short[] frameOffY;
   /** Frame numbers of each sequence, step by step. */
   short[][] frameSeqs;
   /** Height of each sequence's first frame. */
   short[] firstFrameHeights;

   void load(byte[] data, int offset) {
      int count = data[offset++] & 255;
      frameSrcX = new short[count];
      frameSrcY = new short[count];
      frameWidths = new short[count];
      frameHeights = new short[count];
      frameOffX = new short[count];
      frameOffY = new short[count];
      for (int i = 0; i < count; i++, offset += 12) {
         frameSrcX[i] = GameCanvas.readUShort(data, offset);
         frameSrcY[i] = GameCanvas.readUShort(data, offset + 2);
         frameWidths[i] = GameCanvas.readUShort(data, offset + 4);
         frameHeights[i] = GameCanvas.readUShort(data, offset + 6);
         frameOffX[i] = GameCanvas.readUShort(data, offset + 8);
         frameOffY[i] = GameCanvas.readUShort(data, offset + 10);
      }
      count = data[offset++] & 255;
      frameSeqs = new short[count][];
      firstFrameHeights = new short[count];
      for (int s = 0; s < count; s++) {
         frameSeqs[s] = new short[data[offset++] & 255];
         for (int step = 0; step < frameSeqs[s].length; step++) {
            frameSeqs[s][step] = GameCanvas.readUByte(data, offset++);
         }
         firstFrameHeights[s] = frameSeqs[s].length > 0 ? frameHeights[frameSeqs[s][0]] : 0;
      }
   }

   /**
    * Draws step step of sequence seq with its anchor at screen pixel (x, y), inside the context's
    * region; bit 0 of transform mirrors it about x.
    */
   void draw(RenderContext c, int seq, int step, int x, int y, int transform) {
      if (seq < 0 || seq >= frameSeqs.length || frameSeqs[seq].length == 0
            || GameCanvas.images[imageIndex] == null) {
         return;
      }
      int f = frameSeqs[seq][step % frameSeqs[seq].length];
      boolean mirror = (transform & 1) != 0;
      int left = mirror ? x - frameOffX[f] - frameWidths[f] : x + frameOffX[f];
      c.draw(GameCanvas.images[imageIndex], frameSrcX[f], frameSrcY[f], frameWidths[f], frameHeights[f], mirror, left, y + frameOffY[f]);
   }

   /** Draws the first step of sequence seq at (x, y); mode 2 centres it across the screen. */
   void draw(RenderContext c, int seq, int x, int y, int mode) {
      draw(c, seq, 0, mode == 2 ? x + (GameCanvas.screenWidth >> 1) : x, y, 0);
   }
}
