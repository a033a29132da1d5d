import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest extends GameHarness {
   // The highlight runs NEWGAME..EXIT and wraps both ways; FIRE opens the highlighted screen.
   @Test
   public void highlightWrapsAndFireOpensTheScreen() throws Exception {
      selectEntry(2);
      // UP from NEWGAME wraps to EXIT, as CONTINUE is not listed with no level saved to continue.
      pressAction(UP);
      assertEquals(6, getInt("menuSelection"));
      pressAction(DOWN);
      assertEquals(2, getInt("menuSelection"));
      // Entry 3 is HELP, which opens state 3.
      pressAction(DOWN);
      pressAction(FIRE);
      assertEquals(3, canvas.screenState);
      press(POUND);
      assertEquals(7, canvas.screenState);
   }

   // Help and about open, and # or FIRE return to the menu.
   @Test
   public void helpAndAboutReturnToTheMenu() throws Exception {
      selectEntry(3);
      pressAction(FIRE);
      assertEquals(3, canvas.screenState);
      pressAction(FIRE);
      assertEquals(7, canvas.screenState);
      // Entry 5 is ABOUT, which opens state 5.
      selectEntry(5);
      pressAction(FIRE);
      assertEquals(5, canvas.screenState);
      press(POUND);
      assertEquals(7, canvas.screenState);
   }

   // LEFT down to 0 keeps the menu music off; RIGHT turns it on again with its volume control.
   // (MicroEmulator's MIDI VolumeControl ignores setLevel: its getLevel is always 0.)
   @Test
   public void volumeZeroSilencesTheMenuAndRightTurnsItOn() throws Exception {
      selectEntry(4);
      pressAction(FIRE);
      assertEquals(4, canvas.screenState);
      // Six LEFTs, so volume reaches 0 from any level up to 6.
      for(int i = 0; i < 6; ++i) {
         pressAction(LEFT);
      }

      assertEquals(0, getInt("volumeLevel"));
      press(POUND);
      // Waits for the menu and its painting again after #.
      startGame();
      // At volume 0 the menu makes no player.
      assertNull(get("menuPlayer"));
      // The highlight is still on entry 4, so FIRE reopens the volume screen.
      pressAction(FIRE);
      pressAction(RIGHT);
      pressAction(FIRE);
      waitFor("the menu music", 3000, new Condition() {
         public boolean holds() throws Exception {
            return get("menuPlayer") != null && ((Player)get("menuPlayer")).getState() == Player.STARTED;
         }
      });
      // One RIGHT from 0 gives level 1.
      assertEquals(1, getInt("volumeLevel"));
      assertNotNull(get("menuVolume"));
   }
}
