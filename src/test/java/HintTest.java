/*
 * Checks the level hints through the canvas's private popup sprites, read by reflection. Level 2's
 * hint closes on FIRE, and level 5's disappears by itself.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class HintTest extends GameHarness {
   // Level 2's hint shows after 2 s and FIRE closes it at once.
   @Test
   public void fireClosesTheHint() throws Exception {
      startLevel(2);
      final Sprite hint = (Sprite)get("popup2Sprite");
      assertFalse(hint.isVisible());
      waitFor("the hint", 6000, new Condition() {
         public boolean holds() {
            return hint.isVisible();
         }
      });
      pressAction(FIRE);
      // press returns only after the key has been handled, so the hint is already hidden here.
      assertFalse(hint.isVisible());
      assertFalse(canvas.popup2Shown);
   }

   // Level 5's hint goes by itself 7 s into the level.
   @Test
   public void hintHidesByItself() throws Exception {
      startLevel(5);
      final Sprite hint = (Sprite)get("popup1Sprite");
      waitFor("the hint", 6000, new Condition() {
         public boolean holds() {
            return hint.isVisible();
         }
      });
      long shown = System.currentTimeMillis();
      waitFor("the hint to go", 8000, new Condition() {
         public boolean holds() {
            return !hint.isVisible();
         }
      });
      // More than 3 s between appearing and vanishing shows the hint was not cleared right away.
      assertTrue(System.currentTimeMillis() - shown > 3000);
   }
}
