import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InterruptTest extends GameHarness {
   // Hidden mid-level the game saves and stops and asks; * goes on paused, * resumes; # exits.
   @Test
   public void hiddenGameSavesAndAsks() throws Exception {
      startLevel(1);
      interrupt();
      assertTrue(getBoolean("exitPrompt"));
      // Hidden, the game drops its Timer and its music player.
      assertNull(get("timer"));
      assertNull(get("bgmPlayer"));
      // The level is saved as the one to continue from.
      assertEquals("1", readStore("puzzlegame").elementAt(0));
      // The first * answers the prompt by staying in the game, paused.
      press(STAR);
      assertTrue(getBoolean("paused"));
      press(STAR);
      // Resuming makes a new Timer.
      assertNotNull(get("timer"));
      assertTrue(canvas.timeRunning && !getBoolean("paused"));
      interrupt();
      // With the prompt showing, # ends the MIDlet instead of going to the menu.
      press(POUND);
      waitFor("the MIDlet to end", 3000, new Condition() {
         public boolean holds() {
            return !(MIDletBridge.getCurrentMIDlet() instanceof TileMidlet);
         }
      });
   }

   // Another screen takes the display, as an incoming call does, then the game comes back.
   static void interrupt() throws Exception {
      Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      // Any other Displayable on the display hides the canvas.
      display.setCurrent(new Form("call"));
      waitFor("the game to be hidden", 3000, new Condition() {
         public boolean holds() throws Exception {
            return getBoolean("exitPrompt");
         }
      });
      // The prompt stays after the canvas returns; the keys answer it.
      display.setCurrent(canvas);
   }
}
