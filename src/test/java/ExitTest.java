/*
 * Selects the sixth menu entry, presses FIRE, and waits up to 3 s for the emulator's current
 * MIDlet to stop being a TileMidlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
   // EXIT ends the MIDlet through the ad stand-in.
   @Test
   public void exitEndsTheMidlet() throws Exception {
      selectEntry(6);
      pressAction(FIRE);
      waitFor("the MIDlet to end", 3000, new Condition() {
         public boolean holds() {
            return !(MIDletBridge.getCurrentMIDlet() instanceof TileMidlet);
         }
      });
   }
}
