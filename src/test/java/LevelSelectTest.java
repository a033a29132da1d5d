import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class LevelSelectTest extends GameHarness {
   // Levels up to the stored best are unlocked, the hand stays on them, FIRE starts the level with its music.
   @Test
   public void handMovesOverUnlockedLevelsAndFireStartsOne() throws Exception {
      startGame();
      // FIRE relies on the highlight starting on NEWGAME; the stored best must be in place before
      // it.
      saveBestLevel(3);
      pressAction(FIRE);
      assertEquals(2, canvas.screenState);
      // Opening level select sets the level to the stored best.
      assertEquals(3, getInt("level"));
      // Four RIGHTs are more than the two steps to level 3.
      for(int i = 0; i < 4; ++i) {
         pressAction(RIGHT);
      }

      assertEquals("the hand stops at the best level", 3, getInt("selectedLevel"));
      // DOWN does not move the hand.
      pressAction(DOWN);
      assertEquals(3, getInt("selectedLevel"));
      pressAction(LEFT);
      pressAction(FIRE);
      assertEquals(12, canvas.screenState);
      assertEquals(2, getInt("level"));
      assertEquals(Player.STARTED, ((Player)get("bgmPlayer")).getState());
   }
}
