import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressTest extends GameHarness {
   // # saves the level to continue from; the menu lists CONTINUE, which returns to it.
   @Test
   public void poundSavesAndContinueReturnsToTheLevel() throws Exception {
      startLevel(3);
      press(POUND);
      assertEquals(7, canvas.screenState);
      // # stores the level to continue from in "puzzlegame".
      assertEquals("3", readStore("puzzlegame").elementAt(0));
      // CONTINUE is listed now, so UP from NEWGAME reaches it instead of wrapping to EXIT.
      pressAction(UP);
      assertEquals(1, getInt("menuSelection"));
      pressAction(FIRE);
      waitFor("level 3 again", 3000, new Condition() {
         public boolean holds() throws Exception {
            return canvas.screenState == 12 && getInt("level") == 3;
         }
      });
   }

   // The best level reached is saved on leaving, and level select unlocks it.
   @Test
   public void bestLevelIsSavedAndUnlocked() throws Exception {
      startLevel(1);
      play("LLUU");
      waitFor("level 2", 8000, new Condition() {
         public boolean holds() throws Exception {
            // Waits until the banner is gone, so # leaves level 2 itself.
            return getInt("level") == 2 && !getBoolean("levelComplete");
         }
      });
      press(POUND);
      // The best level goes to "puzzlegame1", apart from the continue store.
      assertEquals("2", readStore("puzzlegame1").elementAt(0));
      selectEntry(2);
      pressAction(FIRE);
      pressAction(RIGHT);
      // Level 2 is unlocked, so the hand can reach it.
      assertEquals(2, getInt("selectedLevel"));
      pressAction(FIRE);
      assertEquals(2, getInt("level"));
   }
}
