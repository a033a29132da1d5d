import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

public class PlayTest extends GameHarness {
   // The eggs move mirrored; a wall stops blue, the edge stops orange.
   @Test
   public void eggsMoveMirroredAndAWallStopsOne() throws Exception {
      startLevel(1);
      // LEFT moves orange left and blue right.
      moveAndWait(LEFT, 1, 0, 4, 0);
      moveAndWait(LEFT, 0, 0, 4, 0);
      // UP leaves orange on the top edge and moves blue down a row.
      moveAndWait(UP, 0, 0, 4, 1);
      moveAndWait(DOWN, 0, 1, 4, 0);
      // Blue's wall stopped only the UP move; both eggs move again on RIGHT.
      moveAndWait(RIGHT, 1, 1, 3, 0);
   }

   // Both eggs on their goals: goal animation, "level complete", then level 2 from its start cells.
   @Test
   public void bothGoalsCompleteTheLevelAndLevelTwoFollows() throws Exception {
      startLevel(1);
      play("LLUU");
      // Set as soon as the last move ends, before the goal animation.
      assertTrue(canvas.eggsMatched);
      waitFor("the goal animation", 3000, new Condition() {
         public boolean holds() throws Exception {
            // Frames past 3 are taken as the goal animation.
            return ((Sprite)get("orangeEggSprite")).getFrame() > 3;
         }
      });
      waitFor("level complete", 5000, new Condition() {
         public boolean holds() throws Exception {
            return getBoolean("levelComplete");
         }
      });
      waitFor("level 2", 5000, new Condition() {
         public boolean holds() throws Exception {
            return getInt("level") == 2;
         }
      });
      assertEquals(2, getInt("orangeCol"));
      assertEquals(3, getInt("blueCol"));
      // Both rows are 0 when their sum is 0, as neither is negative.
      assertEquals(0, getInt("orangeRow") + getInt("blueRow"));
   }

   // Breaking floor becomes a hole once an egg leaves it; a bonus tile gives 10 s and its sprite, then is floor.
   @Test
   public void breakingFloorBreaksAndBonusAddsTime() throws Exception {
      startLevel(9);
      TiledLayer board = (TiledLayer)get("levelLayer");
      play("DDU");
      // A negative cell is a TiledLayer animated tile: the floor is breaking.
      assertTrue(board.getCell(5, 1) < 0);
      int before = canvas.timeLeft;
      moveAndWait(LEFT, 0, 1, 6, 1);
      // Once the egg has left, the breaking cell holds tile 14.
      assertEquals(14, board.getCell(5, 1));
      // The bonus cell turns back to tile 1 after it is taken.
      assertEquals(1, board.getCell(6, 1));
      // Only 9 is required, as a clock second may pass during the move.
      assertTrue(canvas.timeLeft >= before + 9);
      assertTrue(((Sprite)get("bonusSprite2")).isVisible());
   }

   // An egg on the key's cell hides the key and opens the wall that it locks.
   @Test
   public void keyOpensTheLockedWall() throws Exception {
      startLevel(5);
      TiledLayer board = (TiledLayer)get("levelLayer");
      Sprite key = (Sprite)get("keySprite");
      assertTrue(key.isVisible());
      // Cell 4,3 holds the locked wall as tile 15 until the key is reached.
      assertEquals(15, board.getCell(4, 3));
      play("URDD");
      // Moves that miss the key's cell leave the wall shut.
      assertEquals(15, board.getCell(4, 3));
      moveAndWait(LEFT, 0, 2, 5, 4);
      waitFor("the wall to open", 2000, new Condition() {
         public boolean holds() throws Exception {
            // The wall opens a little after the move, hence the wait.
            return board.getCell(4, 3) == 1;
         }
      });
      assertFalse(key.isVisible());
   }
}
