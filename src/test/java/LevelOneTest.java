import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class LevelOneTest extends GameHarness {
   // J3 and J4: NEWGAME, FIRE starts level 1 with its music; the eggs move mirrored, a wall stops blue.
   @Test
   public void levelSelectStartsLevelOneWhereEggsMoveMirrored() throws Exception {
      startGame();
      pressAction(FIRE);
      assertEquals(2, canvas.screenState);
      pressAction(RIGHT);
      assertEquals("level 2 is locked", 1, getInt("menuLevel"));
      pressAction(FIRE);
      assertEquals(12, canvas.screenState);
      assertEquals(1, getInt("level"));
      assertEquals(Player.STARTED, ((Player)get("bgmPlayer")).getState());
      moveAndWait(LEFT, 1, 0, 4, 0);
      moveAndWait(LEFT, 0, 0, 4, 0);
      moveAndWait(UP, 0, 0, 4, 1);
      moveAndWait(DOWN, 0, 1, 4, 0);
   }
}
