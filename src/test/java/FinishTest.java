import static org.junit.Assert.*;

import org.junit.Test;

public class FinishTest extends GameHarness {
   // Level 30 completed shows the congratulations, then the menu; the best level stays saved.
   @Test
   public void lastLevelShowsCongratulationsThenTheMenu() throws Exception {
      completeLevel30();
      // State 7 is the main menu.
      waitForState(7, 5000);
      assertEquals("30", readStore("puzzlegame1").elementAt(0));
      // Finishing the last level leaves no level to continue from.
      assertEquals(0, readStore("puzzlegame").size());
      startLevel(1);
      // A falling clock shows the new level runs and was not left by the finished game's thread.
      waitFor("the clock of a new game", 2500, new Condition() {
         public boolean holds() {
            return canvas.timeLeft < 60;
         }
      });
   }

   // # on the congratulations screen goes to the menu at once.
   @Test
   public void poundLeavesTheCongratulationsAtOnce() throws Exception {
      completeLevel30();
      press(POUND);
      assertEquals(7, canvas.screenState);
      assertEquals("30", readStore("puzzlegame1").elementAt(0));
      // The game thread still sleeps its 3 s before the menu; a level started meanwhile would be left by it.
      waitFor("the game thread's pause to end", 4000, new Condition() {
         public boolean holds() {
            // RUNNABLE once the game thread's sleep is over.
            return canvas.gameThread.getState() == Thread.State.RUNNABLE;
         }
      });
   }

   static void completeLevel30() throws Exception {
      startLevel(30);
      // These moves bring both eggs to their goals from level 30's start cells.
      play("UUULLDDDLDRRL");
      waitFor("the congratulations", 8000, new Condition() {
         public boolean holds() throws Exception {
            return getBoolean("levelComplete");
         }
      });
      // The level stays 30 while the congratulations show.
      assertEquals(30, getInt("level"));
   }
}
