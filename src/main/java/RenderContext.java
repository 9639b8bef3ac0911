import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one drawing context that the canvas, the sheets and the game objects share: the Graphics of
 * the frame being painted, and the region that sheet draws are clipped to.
 */
final class RenderContext {
   Graphics graphics;
   private int regionX;
   private int regionY;
   private int regionWidth;
   private int regionHeight;

   /** Binds the frame's Graphics; the region goes back to the whole screen. */
   void bindGraphics(Graphics g) {
      graphics = g;
      setRegion(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /** Stores the region that later draws stay inside, and clips the Graphics to it at once. */
   void setRegion(int x, int y, int width, int height) {
      regionX = x;
      regionY = y;
      regionWidth = width;
      regionHeight = height;
      resetClip();
   }

   /** Applies the stored region again, after a draw left the clip narrower. */
   void resetClip() {
      graphics.setClip(regionX, regionY, regionWidth, regionHeight);
   }

   /** Draws part of an image, clipped to the region; mirror flips it left to right. */
   void draw(Image image, int srcX, int srcY, int width, int height, boolean mirror, int x, int y) {
      graphics.clipRect(x, y, width, height);
      graphics.drawRegion(image, srcX, srcY, width, height, mirror ? 2 : 0, x, y, Graphics.TOP | Graphics.LEFT);
      resetClip();
   }
}
