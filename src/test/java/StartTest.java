import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends GameHarness {
   // Logo, then splash, then the main menu with its music playing.
   @Test
   public void startShowsLogoSplashThenMenuWithMusic() throws Exception {
      startGame();
      // startGame waits only for the menu; the music may start later.
      waitFor("the menu music", 5000, new Condition() {
         public boolean holds() throws Exception {
            Player music = (Player)get("menuPlayer");
            return get("menuVolume") != null && music.getState() == Player.STARTED;
         }
      });
   }
}
