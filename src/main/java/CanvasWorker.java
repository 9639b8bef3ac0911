/** The sound thread: it runs GameCanvas.soundLoop until GameCanvas ends it. */
final class CanvasWorker implements Runnable {
   CanvasWorker(GameCanvas canvas) {
   }

   public void run() {
      GameCanvas.soundLoop();
   }
}
