import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TileMidlet extends MIDlet {
   private PuzzleCanvas canvas;

   public void startApp() {
      if(this.canvas == null) {
         this.canvas = new PuzzleCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.gameThread = new Thread(this.canvas);
         this.canvas.gameThread.start();
      }

   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }
}
