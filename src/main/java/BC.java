import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it shows the game canvas and queues its first frame. */
public class BC extends MIDlet {
   /** Runs one frame of the game; Display.callSerially queues it again for every frame. */
   static Runnable frameCallback;

   protected void startApp() {
      if (frameCallback == null) {
         Display display = Display.getDisplay(this);
         GameCanvas canvas = new GameCanvas(this, display);
         canvas.setFullScreenMode(true);
         // A canvas keeps the size it first reported, so a fresh one measures the full screen.
         GameCanvas probe = new GameCanvas();
         probe.setFullScreenMode(true);
         GameCanvas.screenWidth = probe.getWidth();
         GameCanvas.screenHeight = probe.getHeight();
         frameCallback = canvas;
         display.setCurrent(canvas);
         display.callSerially(frameCallback);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
