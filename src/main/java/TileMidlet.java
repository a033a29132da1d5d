import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TileMidlet extends MIDlet implements Runnable {
   private PuzzleCanvas canvas;

   public void startApp() {
      if(this.canvas == null) {
         this.canvas = new PuzzleCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.gameThread = new Thread(this);
         this.canvas.gameThread.start();
      }

   }

   // The game's loop. MicroEmulator's EventDispatcher.put can throw a NullPointerException into a
   // repaint() that meets its dispatcher taking the pending paint; the loop then goes on.
   public void run() {
      while(true) {
         try {
            this.canvas.run();
         } catch (RuntimeException e) {
            e.printStackTrace();
         }
      }
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }
}
