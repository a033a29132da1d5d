/*
 * Each run writes straight into PuzzleCanvas's shared fields. It sets moveRequest and bumps the
 * per-tick animation triggers. Once every ten runs it advances the second-based timers whose flags
 * are set. It then asks for a repaint.
 */
import java.util.TimerTask;

// The game's clock: every 100 ms it feeds the counters and flags that PuzzleCanvas.run() waits on.
public class RepaintTask extends TimerTask {
   private PuzzleCanvas canvas;

   public RepaintTask(PuzzleCanvas canvas) {
      this.canvas = canvas;
   }

   public void run() {
      this.canvas.moveRequest = 1;
      ++this.canvas.frameTick;
      ++this.canvas.eggIdleCounter;
      ++this.canvas.blueGoalTrigger;
      ++this.canvas.orangeGoalTrigger;
      ++this.canvas.breakingTrigger;
      ++this.canvas.bonusTrigger;
      // counter counts runs down to a second. From 10 it reaches 0 on the tenth run, the block
      // below runs, and counter restarts at 10.
      --this.canvas.counter;
      if(this.canvas.counter <= 0) {
         this.canvas.counter = 10;
         if(this.canvas.timeRunning) {
            --this.canvas.timeLeft;
         }

         if(this.canvas.timedOut) {
            ++this.canvas.timeoutSeconds;
         }

         if(this.canvas.eggsMatched) {
            ++this.canvas.solvedTrigger;
         }

         if(this.canvas.popup1Shown) {
            ++this.canvas.popup1Timer;
         }

         if(this.canvas.popup2Shown) {
            ++this.canvas.popup2Timer;
         }

         if(this.canvas.bonus1Shown) {
            ++this.canvas.bonusTimer1;
         }

         if(this.canvas.bonus2Shown) {
            ++this.canvas.bonusTimer2;
         }

         ++this.canvas.keyState;
      }

      // A repaint is requested on every run, not only once a second.
      this.canvas.repaint();
   }
}
