/*
 * Tests the in-level keys and the clock on level 1. Every restart is expected to put orange on
 * column 2, blue on column 3 and the clock at 60.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class LevelKeysTest extends GameHarness {
   // At 0 s "try again" shows, and 3 s later the level starts again with 60 s.
   @Test
   public void timeOutRestartsTheLevel() throws Exception {
      startLevel(1);
      moveAndWait(LEFT, 1, 0, 4, 0);
      // Setting timeLeft to 1 lets the next once-a-second decrement by RepaintTask reach 0 instead
      // of waiting a minute.
      canvas.timeLeft = 1;
      waitFor("try again", 3000, new Condition() {
         public boolean holds() throws Exception {
            return getBoolean("gameOver");
         }
      });
      pressAction(RIGHT);
      // While "try again" shows, an arrow must not start a move.
      assertFalse(canvas.movingRight);
      waitFor("the level to start again", 5000, new Condition() {
         public boolean holds() throws Exception {
            return !getBoolean("gameOver");
         }
      });
      assertEquals(60, canvas.timeLeft);
      assertEquals(2, getInt("orangeCol"));
      assertEquals(3, getInt("blueCol"));
   }

   // 0 puts the eggs back on their start cells with 60 s.
   @Test
   public void zeroRestartsTheLevel() throws Exception {
      startLevel(1);
      play("LLU");
      press(KEY_0);
      assertEquals(2, getInt("orangeCol"));
      assertEquals(3, getInt("blueCol"));
      assertEquals(0, getInt("blueRow"));
      assertEquals(60, canvas.timeLeft);
   }

   // * stops the clock and the music; * again starts both.
   @Test
   public void starPausesAndResumes() throws Exception {
      startLevel(1);
      press(STAR);
      assertTrue(getBoolean("paused"));
      final Player music = (Player)get("bgmPlayer");
      final int time = canvas.timeLeft;
      // 1.5 s covers at least one full second of RepaintTask's counter, so a running clock would
      // have lowered timeLeft.
      Thread.sleep(1500);
      assertTrue(music.getState() != Player.STARTED);
      assertEquals(time, canvas.timeLeft);
      press(STAR);
      assertFalse(getBoolean("paused"));
      assertEquals(Player.STARTED, music.getState());
      // After resuming, the clock must drop below the paused value within 2.5 s.
      waitFor("the clock", 2500, new Condition() {
         public boolean holds() {
            return canvas.timeLeft < time;
         }
      });
   }
}
