import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameHarness {
   // J2: the highlight runs NEWGAME..EXIT and wraps both ways; FIRE opens the highlighted screen.
   @Test
   public void highlightWrapsAndFireOpensTheScreen() throws Exception {
      startGame();
      assertEquals(2, getInt("menuSelection"));
      pressAction(UP);
      assertEquals(6, getInt("menuSelection"));
      pressAction(DOWN);
      assertEquals(2, getInt("menuSelection"));
      pressAction(DOWN);
      pressAction(FIRE);
      assertEquals(3, canvas.screenState);
   }
}
