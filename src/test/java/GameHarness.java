import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Starts the real TileMidlet in MicroEmulator's headless mode (once per test JVM) and drives its PuzzleCanvas.
public abstract class GameHarness {
   static final int UP = Canvas.UP;
   static final int DOWN = Canvas.DOWN;
   static final int LEFT = Canvas.LEFT;
   static final int RIGHT = Canvas.RIGHT;
   static final int FIRE = Canvas.FIRE;
   /**
    * MIDP key codes of '0', '*' and '#'.
    */
   static final int KEY_0 = 48;
   static final int STAR = 42;
   static final int POUND = 35;

   interface Condition {
      boolean holds() throws Exception;
   }

   /**
    * Shared by all tests of one JVM: each test starts from the screen the previous one left,
    * heading for the menu.
    */
   static PuzzleCanvas canvas;

   // Starts the emulator if it is not running yet and waits for the game's main menu.
   static PuzzleCanvas startGame() throws Exception {
      if(canvas == null) {
         // Runs on its own thread so the test can poll; as a daemon it does not keep the JVM
         // alive.
         Thread emulator = new Thread(new Runnable() {
            public void run() {
               // The system class loader gives the MIDlet the test's classes; otherwise the
               // instanceof checks and the cast below would fail.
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

      // Waited on every call, as an earlier test may leave the game on its way back to the menu.
      waitForState(7, 10000);
      waitFor("the menu to be painted", 3000, new Condition() {
         public boolean holds() throws Exception {
            // A value of 1 is taken as the menu having been painted.
            return getInt("menuMusicLoaded") == 1;
         }
      });
      return canvas;
   }

   // From the menu, as a player: NEWGAME, the hand to the level, FIRE. Levels above 1 need that best level in the store.
   static void startLevel(final int level) throws Exception {
      // State 12 is a level; # leaves it for the menu.
      if(canvas != null && canvas.screenState == 12) {
         press(POUND);
      }

      selectEntry(2);
      if(level > 1) {
         // Stored before FIRE, as level select reads the best level when it opens.
         saveBestLevel(level);
      }

      pressAction(FIRE);
      // The hand starts on level 1 and each RIGHT moves it one level.
      for(int i = 1; i < level; ++i) {
         pressAction(RIGHT);
      }

      pressAction(FIRE);
      waitFor("level " + level, 3000, new Condition() {
         public boolean holds() throws Exception {
            return canvas.screenState == 12 && getInt("level") == level;
         }
      });
   }

   // Waits for the menu and moves the highlight to an entry (1 CONTINUE .. 6 EXIT).
   static void selectEntry(int selection) throws Exception {
      startGame();
      while(getInt("menuSelection") != selection) {
         pressAction(DOWN);
      }
   }

   static void saveBestLevel(int level) {
      // Deleted first, so the store holds just this record at index 0.
      PuzzleStore.deleteStore("puzzlegame1");
      PuzzleStore store = new PuzzleStore();
      store.openStore("puzzlegame1");
      store.addRecord(String.valueOf(level));
      store.closeStore();
   }

   static Vector readStore(String name) {
      PuzzleStore store = new PuzzleStore();
      store.openStore(name);
      Vector records = store.readAll();
      store.closeStore();
      return records;
   }

   static void waitFor(String what, long millis, Condition condition) throws Exception {
      long deadline = System.currentTimeMillis() + millis;
      while(!condition.holds()) {
         // Checked only after the condition fails, so a condition that already holds never times
         // out.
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

   // Presses the device key of a game action (UP, FIRE, ...).
   static void pressAction(int action) throws Exception {
      // Game actions map to different key codes on different devices.
      press(canvas.getKeyCode(action));
   }

   // Presses and lets go of a key as the emulator does, on its event thread, and waits until the game has handled it
   // (or has ended).
   static void press(int keyCode) throws Exception {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      // Press and release both go in before the wait, so the release is handled too.
      display.keyPressed(keyCode);
      display.keyReleased(keyCode);
      // An array, so the anonymous class can set a value this method then reads.
      final boolean[] handled = new boolean[1];
      // callSerially is serialized with the event stream, so this flag is set only after the key
      // events ahead of it are handled.
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
         public void run() {
            handled[0] = true;
         }
      });
      waitFor("the key to be handled", 3000, new Condition() {
         public boolean holds() {
            // A key that ends the MIDlet never runs the flag's runnable, so that end counts as
            // handled too.
            return handled[0] || !(MIDletBridge.getCurrentMIDlet() instanceof TileMidlet);
         }
      });
   }

   // Presses an arrow in a level and waits until the move is over with the eggs where expected.
   static void moveAndWait(int action, final int orangeCol, final int orangeRow, final int blueCol, final int blueRow) throws Exception {
      pressAction(action);
      waitFor("orange at " + orangeCol + "," + orangeRow + " and blue at " + blueCol + "," + blueRow, 5000, new Condition() {
         public boolean holds() throws Exception {
            // Positions alone could match before the move ends; the moving flags must also be
            // clear.
            return !isMoving() && getInt("orangeCol") == orangeCol && getInt("orangeRow") == orangeRow && getInt("blueCol") == blueCol && getInt("blueRow") == blueRow;
         }
      });
   }

   // Plays moves given as letters U, D, L, R, each to its end.
   static void play(String moves) throws Exception {
      for(int i = 0; i < moves.length(); ++i) {
         // A letter other than U, D, L or R gives index -1 and an ArrayIndexOutOfBoundsException.
         pressAction(new int[]{UP, DOWN, LEFT, RIGHT}["UDLR".indexOf(moves.charAt(i))]);
         waitFor("a move to end", 5000, new Condition() {
            public boolean holds() {
               return !isMoving();
            }
         });
      }
   }

   static boolean isMoving() {
      return canvas.movingUp || canvas.movingDown || canvas.movingLeft || canvas.movingRight;
   }

   static Object get(String name) throws Exception {
      // Only fields declared in PuzzleCanvas itself, private ones included; inherited fields are
      // not found.
      Field field = PuzzleCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(canvas);
   }

   static int getInt(String name) throws Exception {
      // Field.get boxes an int field to Integer; any other type throws ClassCastException.
      return ((Integer)get(name)).intValue();
   }

   static boolean getBoolean(String name) throws Exception {
      return ((Boolean)get(name)).booleanValue();
   }
}
