import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

// Starts the real TileMidlet in MicroEmulator's headless mode and drives its PuzzleCanvas.
public abstract class GameHarness {
   static final int UP = Canvas.UP;
   static final int DOWN = Canvas.DOWN;
   static final int LEFT = Canvas.LEFT;
   static final int RIGHT = Canvas.RIGHT;
   static final int FIRE = Canvas.FIRE;
   static final int KEY_0 = 48;
   static final int STAR = 42;
   static final int POUND = 35;

   interface Condition {
      boolean holds() throws Exception;
   }

   static PuzzleCanvas canvas;

   // Starts the emulator once per test JVM and waits for the game's main menu.
   static PuzzleCanvas startGame() throws Exception {
      if(canvas == null) {
         Thread emulator = new Thread(new Runnable() {
            public void run() {
               org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "TileMidlet"});
            }
         });
         emulator.setDaemon(true);
         emulator.start();
         waitFor("the MIDlet to start", 20000, new Condition() {
            public boolean holds() {
               return MIDletBridge.getCurrentMIDlet() instanceof TileMidlet && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof PuzzleCanvas;
            }
         });
         canvas = (PuzzleCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      }

      waitForState(7, 10000);
      return canvas;
   }

   static void waitFor(String what, long millis, Condition condition) throws Exception {
      long deadline = System.currentTimeMillis() + millis;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > deadline) {
            throw new AssertionError("timed out waiting for " + what);
         }

         Thread.sleep(20);
      }
   }

   static void waitForState(final int state, long millis) throws Exception {
      waitFor("screen state " + state, millis, new Condition() {
         public boolean holds() {
            return canvas.screenState == state;
         }
      });
   }

   // Presses the device key of a game action (UP, FIRE, ...) as the emulator does.
   static void pressAction(int action) {
      press(canvas.getKeyCode(action));
   }

   static void press(int keyCode) {
      canvas.keyPressed(keyCode);
   }

   // Presses an arrow in a level and waits until the move is over with the eggs where expected.
   static void moveAndWait(int action, final int orangeCol, final int orangeRow, final int blueCol, final int blueRow) throws Exception {
      pressAction(action);
      waitFor("orange at " + orangeCol + "," + orangeRow + " and blue at " + blueCol + "," + blueRow, 3000, new Condition() {
         public boolean holds() throws Exception {
            return !canvas.movingUp && !canvas.movingDown && !canvas.movingLeft && !canvas.movingRight
               && getInt("orangeCol") == orangeCol && getInt("orangeRow") == orangeRow && getInt("blueCol") == blueCol && getInt("blueRow") == blueRow;
         }
      });
   }

   static Object get(String name) throws Exception {
      Field field = PuzzleCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(canvas);
   }

   static int getInt(String name) throws Exception {
      return ((Integer)get(name)).intValue();
   }
}
