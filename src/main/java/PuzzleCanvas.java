/*
 * Runs a two-egg sliding puzzle on a Java ME GameCanvas, where one screen-state number decides
 * what paint draws, which keys keyPressed accepts and what the run loop advances. resetLevel reads
 * each level from a text resource into a 7x7 TiledLayer. A key press in the game only sets a
 * direction flag; the run loop then moves both eggs in opposite directions, one animation step on
 * each pass where a move is requested, and applies bonus, breaking, key and goal tiles as the eggs
 * land. Two record stores keep progress: one holds the level to continue and the other the highest
 * level reached. The game and the menu each get their own music Player, created lazily and
 * released when the other screen takes over or the canvas is hidden.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Several counters (moveRequest, frameTick, eggIdleCounter, bonusTimer1, bonusTimer2, popup1Timer,
 * popup2Timer, timeoutSeconds, solvedTrigger) are only compared or reset in this class. The run
 * loop acts when one of them passes its threshold, so these fields are the channel through which
 * pacing reaches the game logic.
 */
public final class PuzzleCanvas extends GameCanvas implements Runnable {
   /**
    * Owning MIDlet; showEndAd calls its destroyApp and hands it to the ad manager.
    */
   private TileMidlet midlet;
   Thread gameThread;
   private Image tilesImage;
   private Image bgImage1;
   private Image bgImage2;
   private Image bgImage3;
   private Image orangeEggImage;
   private Image blueEggImage;
   private Image keyImage;
   private Image volumeOffImage;
   private Image volumeOnImage;
   private Image yesImage;
   private Image noImage;
   private Image unlockImage;
   private Image clockImage;
   private Image dayImage;
   private Image popup1Image;
   private Image popup2Image;
   private Sprite orangeEggSprite;
   private Sprite blueEggSprite;
   private Sprite keySprite;
   private Sprite lockSprite;
   private Sprite unlockSprite;
   private Sprite handSprite;
   private Sprite bonusSprite1;
   private Sprite bonusSprite2;
   private Sprite popup1Sprite;
   private Sprite popup2Sprite;
   /**
    * Board of 7 by 7 cells; the movement, key-pickup and goal checks all read cell values from it,
    * so it is the only source of truth for walls and special tiles.
    */
   private TiledLayer levelLayer;
   private InputStream levelStream;
   private StringBuffer levelText;
   private Timer timer;
   private RepaintTask timerTask;
   private Player bgmPlayer;
   private Player menuPlayer;
   private VolumeControl bgmVolume;
   private VolumeControl menuVolume;
   /**
    * One helper serves both stores and is opened and closed around every access: "puzzlegame"
    * holds the level to continue and "puzzlegame1" holds the highest level reached.
    */
   private PuzzleStore saveStore;
   private Vector savedLevels;
   private Vector bestLevels;
   private int readChar;
   private int lineEndCount;
   private char currentChar;
   /**
    * Grid cells of the eggs, columns and rows 0 to 6. They change only at the end of a move, while
    * the sprites travel in pixel steps between cells.
    */
   private int orangeCol;
   private int orangeRow;
   private int blueCol;
   private int blueRow;
   private int score = 0;
   /**
    * Current level while playing, 1 to 30; while the level selector is shown it holds the highest
    * unlocked level instead.
    */
   private int level;
   /**
    * Volume 0 to 5; players receive 20 times this value, so 5 gives the full 100.
    */
   private int volumeLevel = 5;
   /**
    * Selector cursor, kept between 1 and level by the key handler.
    */
   private int selectedLevel = 1;
   /**
    * Horizontal distance between selector slots, set when NEWGAME is chosen from the menu.
    */
   private int tileStep;
   private int bestLevel;
   /**
    * Negative indices returned by createAnimatedTile. Cells that hold them are drawn with whatever
    * static tile setAnimatedTile last assigned, so one call re-skins every such cell.
    */
   private int blueGoalTile;
   private int orangeGoalTile;
   private int breakingTile;
   private int bonusTile;
   /**
    * Frame counters for the four animated tiles, each cycling within its own range in run.
    */
   private int blueGoalFrame = 4;
   private int orangeGoalFrame = 7;
   private int breakingFrame = 11;
   private int bonusFrame = 1;
   /**
    * Triggers set to 1 make run step the matching tile animation.
    */
   int bonusTrigger = 0;
   int blueGoalTrigger = 0;
   /**
    * keyState 2 makes run lift the key sprite and set 3; keyState 4 drops it back and sets 0.
    */
   int keyState = 0;
   int breakingTrigger = 0;
   int orangeGoalTrigger = 0;
   int solvedTrigger = 0;
   /**
    * Seconds left on the level clock: it starts at 60 and each bonus adds 10. Reaching 0 while the
    * clock runs ends the attempt.
    */
   int timeLeft = 60;
   int timeoutSeconds = 0;
   int counter;
   /**
    * Passes done in the current move: a vertical move takes 4, a horizontal one takes 3.
    */
   private int moveSteps;
   /**
    * A step happens only on passes where this is above zero; run then sets it back to 0.
    */
   int moveRequest = 0;
   int frameTick = 0;
   int tempCount;
   int bonusTimer1 = 0;
   int bonusTimer2 = 0;
   /**
    * At most one move flag is true at a time, because keyPressed sets one only when all four are
    * false and run clears it after the last step.
    */
   boolean movingDown;
   boolean movingUp;
   boolean movingLeft;
   boolean movingRight;
   private boolean levelSolved = false;
   private boolean levelComplete = false;
   private boolean gameRunning = true;
   boolean eggsMatched = false;
   private boolean paused = false;
   private boolean gameOver = false;
   boolean timeRunning = true;
   boolean timedOut = false;
   private boolean exitPrompt = false;
   /**
    * Set once the level is solved. It stops key moves and a second goal match until resetLevel
    * clears it.
    */
   boolean blocked = false;
   boolean bonus1Shown = false;
   boolean bonus2Shown = false;
   private boolean soundOn = true;
   /**
    * Whether the menu shows CONTINUE; only leaving an unfinished level with # sets it to true.
    */
   private boolean menuHasContinue = false;
   private boolean eggsMovable = true;
   boolean popup1Shown;
   boolean popup2Shown;
   private boolean levelRestarted = false;
   /**
    * Screen selector read by paint, run and keyPressed. It is volatile, so writes from the key and
    * paint callbacks are seen by the looping run method.
    */
   public volatile int screenState;
   private int menuSpacing = 25;
   private int menuX;
   private int menuY;
   /**
    * Runs from 1 to 6 and is both the highlighted menu row and the screen state that FIRE switches
    * to.
    */
   private int menuSelection = 1;
   private String[] menuItems = new String[]{"CONTINUE", "NEWGAME", "HELP", "SOUND", "ABOUT", "EXIT"};
   /**
    * Stays 0 until the menu tune has been started for the current menu visit.
    */
   private int menuMusicLoaded = 0;
   int eggIdleCounter;
   int popup1Timer;
   int popup2Timer;
   /**
    * Top-left pixel of the board; the eggs, key and bonus sprites are all placed relative to it.
    */
   private int boardX;
   private int boardY;
   /**
    * Cell that picks up the key when either egg reaches it. Levels without a key keep the last
    * values set, but run checks them only on levels 5, 17, 18 and 27.
    */
   private int keyTargetRow;
   private int keyTargetCol;
   /**
    * Shared by showEndAd: the ad settings, the MIDlet handed to the ad manager, and a guard so the
    * closing ad is set up once.
    */
   static Hashtable configHashTable;
   static MIDlet vservMidlet;
   static boolean isEndInstanceRunning;

   public PuzzleCanvas(TileMidlet midlet) {
      // Passing false keeps key events flowing to keyPressed instead of suppressing them in favour
      // of getKeyStates.
      super(false);
      this.menuMusicLoaded = 0;
      this.midlet = midlet;
      this.setFullScreenMode(true);

      try {
         // If an image fails to load, the exception is swallowed here and the fields after it stay
         // null, but the store reads below still run.
         try {
            this.tilesImage = Image.createImage("/Tiles.png");
            this.bgImage1 = Image.createImage("/bg1.png");
            this.bgImage2 = Image.createImage("/bg2.png");
            this.bgImage3 = Image.createImage("/bg3.png");
            this.orangeEggImage = Image.createImage("/orange_egg.png");
            this.blueEggImage = Image.createImage("/blue_egg.png");
            this.keyImage = Image.createImage("/key.png");
            this.volumeOffImage = Image.createImage("/vol0.png");
            this.volumeOnImage = Image.createImage("/vol1.png");
            this.yesImage = Image.createImage("/yes.png");
            this.noImage = Image.createImage("/no.png");
            this.clockImage = Image.createImage("/clock1.png");
            this.dayImage = Image.createImage("/day1.png");
            // Two separate bonus sprites let both eggs show a pickup from the same move.
            this.bonusSprite1 = new Sprite(Image.createImage("/Bonus.png"));
            this.bonusSprite1.setVisible(false);
            this.bonusSprite2 = new Sprite(Image.createImage("/Bonus.png"));
            this.bonusSprite2.setVisible(false);
            // Each egg sheet is cut into 7 columns by 2 rows. Walking uses the low frames, the
            // solved animation uses frames 3 to 9, and idling uses frames from 10 up.
            this.orangeEggSprite = new Sprite(this.orangeEggImage, this.orangeEggImage.getWidth() / 7, this.orangeEggImage.getHeight() / 2);
            this.blueEggSprite = new Sprite(this.blueEggImage, this.blueEggImage.getWidth() / 7, this.blueEggImage.getHeight() / 2);
            // Key sheet has 3 frames side by side; run steps through them as the key bobs.
            this.keySprite = new Sprite(this.keyImage, this.keyImage.getWidth() / 3, this.keyImage.getHeight());
            // The tile sheet is cut 5 across by 3 down, so static tile indices run 1 to 15 and 0
            // means an empty cell. The four animated tiles get negative indices. Because those are
            // negative, the run loop's "at most 1" test lets eggs enter every animated cell as
            // well as empty cells and tile 1.
            this.levelLayer = new TiledLayer(7, 7, this.tilesImage, this.tilesImage.getWidth() / 5, this.tilesImage.getHeight() / 3);
            this.blueGoalTile = this.levelLayer.createAnimatedTile(this.blueGoalFrame);
            this.orangeGoalTile = this.levelLayer.createAnimatedTile(this.orangeGoalFrame);
            this.breakingTile = this.levelLayer.createAnimatedTile(this.breakingFrame);
            this.bonusTile = this.levelLayer.createAnimatedTile(this.bonusFrame);
            this.popup1Image = Image.createImage("/pop-up1.png");
            this.popup2Image = Image.createImage("/pop-up2.png");
            this.popup1Sprite = new Sprite(this.popup1Image);
            this.popup2Sprite = new Sprite(this.popup2Image);
            // Popups are centred horizontally with their top edge at the vertical middle of the
            // screen.
            this.popup1Sprite.setPosition(this.getWidth() / 2 - this.popup1Image.getWidth() / 2, this.getHeight() / 2);
            this.popup2Sprite.setPosition(this.getWidth() / 2 - this.popup2Image.getWidth() / 2, this.getHeight() / 2);
            this.popup1Sprite.setVisible(false);
            this.popup2Sprite.setVisible(false);
         } catch (Exception e) {
         }

         // Start on the logo screen; run then moves to the splash and after that to the menu.
         this.screenState = 8;
         // Menu rows are stacked menuSpacing (25) pixels apart from a point 170 pixels above the
         // bottom edge. On a 320-pixel-tall screen that point is y 150.
         this.menuY = this.getHeight() - 170;
         this.menuX = this.getWidth() / 3 - 40;
         this.saveStore = new PuzzleStore();
         this.savedLevels = new Vector();
         this.bestLevels = new Vector();
         // The continue store is read here only to fill savedLevels; paint state 1 reads it again
         // before using it.
         this.saveStore.openStore("puzzlegame");
         this.savedLevels = this.saveStore.readAll();
         this.saveStore.closeStore();
         this.saveStore.openStore("puzzlegame1");
         this.bestLevels = this.saveStore.readAll();
         this.saveStore.closeStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // NEWGAME is preselected because the menu starts without the CONTINUE entry.
      this.menuSelection = 2;
      this.level = 1;
      // Level 1 is built at once so the board and sprites hold valid positions before any screen
      // needs them. resetLevel also starts the repaint timer.
      this.resetLevel();
   }

   private void resetLevel() {
      // startTimer does nothing when a timer already exists, so repeated resets keep a single
      // RepaintTask schedule.
      this.startTimer();
      this.blocked = false;
      this.levelComplete = false;
      this.paused = false;
      this.menuHasContinue = false;
      this.exitPrompt = false;
      this.eggsMovable = true;
      this.counter = 8;
      this.bonusTrigger = 0;
      this.blueGoalTrigger = 0;
      this.keyState = 0;
      this.orangeGoalTrigger = 0;
      this.breakingTrigger = 0;
      this.solvedTrigger = 0;
      this.timeoutSeconds = 0;
      this.frameTick = 0;
      this.score = 0;
      this.timeLeft = 60;
      this.timeRunning = true;
      this.moveRequest = 0;
      this.moveSteps = 0;
      this.movingDown = false;
      this.movingUp = false;
      this.movingRight = false;
      this.movingLeft = false;
      // A fresh buffer for each level; clearLevelData dropped the previous one.
      this.levelText = new StringBuffer();
      this.keySprite.setVisible(false);
      this.orangeEggSprite.setFrame(0);
      this.blueEggSprite.setFrame(0);
      // Levels above 10, except 23, use a board shifted left and up; level 23 gets its own offset;
      // levels up to 10 sit lower and further right.
      if(this.level > 10 && this.level != 23) {
         this.boardX = 2;
         this.boardY = 60;
      } else if(this.level == 23) {
         this.boardX = 45;
         this.boardY = 60;
      } else {
         this.boardX = 25;
         this.boardY = 90;
      }

      this.levelLayer.setPosition(this.boardX, this.boardY);
      // Each case picks the level file and the starting column and row of both eggs. Levels 5, 17,
      // 18 and 27 also place the key sprite over their target cell. Levels 2 and 5 queue their tip
      // popup only on a first entry, not after a timeout or a restart with the 0 key.
      switch(this.level) {
      case 1:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt1.txt");
         this.orangeCol = 2;
         this.orangeRow = 0;
         this.blueCol = 3;
         this.blueRow = 0;
         break;
      case 2:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt2.txt");
         this.orangeCol = 2;
         this.orangeRow = 0;
         this.blueCol = 3;
         this.blueRow = 0;
         if(!this.timedOut && !this.levelRestarted) {
            this.popup2Shown = true;
         }
         break;
      case 3:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt3.txt");
         this.orangeCol = 0;
         this.orangeRow = 0;
         this.blueCol = 5;
         this.blueRow = 0;
         break;
      case 4:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt4.txt");
         this.orangeCol = 0;
         this.orangeRow = 0;
         this.blueCol = 5;
         this.blueRow = 0;
         break;
      case 5:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt5.txt");
         this.orangeCol = 0;
         this.orangeRow = 0;
         this.blueCol = 5;
         this.blueRow = 3;
         this.keyTargetRow = 2;
         this.keyTargetCol = 0;
         this.keySprite.setVisible(true);
         // Key sits 8 pixels into column 0 of row 2, matching keyTargetCol 0 and keyTargetRow 2.
         this.keySprite.setPosition(this.boardX + 8, this.boardY + 2 * this.levelLayer.getCellHeight());
         if(!this.timedOut && !this.levelRestarted) {
            this.popup1Shown = true;
         }
         break;
      case 6:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt6.txt");
         this.orangeCol = 0;
         this.orangeRow = 0;
         this.blueCol = 5;
         this.blueRow = 0;
         break;
      case 7:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt7.txt");
         this.orangeCol = 0;
         this.orangeRow = 0;
         this.blueCol = 5;
         this.blueRow = 3;
         break;
      case 8:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt8.txt");
         this.orangeCol = 0;
         this.orangeRow = 2;
         this.blueCol = 5;
         this.blueRow = 1;
         break;
      case 9:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt9.txt");
         this.orangeCol = 0;
         this.orangeRow = 0;
         this.blueCol = 5;
         this.blueRow = 0;
         break;
      case 10:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt10.txt");
         this.orangeCol = 1;
         this.orangeRow = 3;
         this.blueCol = 4;
         this.blueRow = 3;
         break;
      case 11:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt11.txt");
         this.orangeCol = 6;
         this.orangeRow = 4;
         this.blueCol = 2;
         this.blueRow = 1;
         break;
      case 12:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt12.txt");
         this.orangeCol = 1;
         this.orangeRow = 1;
         this.blueCol = 5;
         this.blueRow = 1;
         break;
      case 13:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt13.txt");
         this.orangeCol = 0;
         this.orangeRow = 2;
         this.blueCol = 3;
         this.blueRow = 4;
         break;
      case 14:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt14.txt");
         this.orangeCol = 1;
         this.orangeRow = 2;
         this.blueCol = 5;
         this.blueRow = 2;
         break;
      case 15:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt15.txt");
         this.orangeCol = 2;
         this.orangeRow = 2;
         this.blueCol = 4;
         this.blueRow = 2;
         break;
      case 16:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt16.txt");
         this.orangeCol = 4;
         this.orangeRow = 2;
         this.blueCol = 2;
         this.blueRow = 2;
         break;
      case 17:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt17.txt");
         this.orangeCol = 0;
         this.orangeRow = 2;
         this.blueCol = 6;
         this.blueRow = 4;
         this.keyTargetRow = 0;
         this.keyTargetCol = 1;
         this.keySprite.setVisible(true);
         // Column 1 of row 0, the same cell as keyTargetCol and keyTargetRow.
         this.keySprite.setPosition(this.boardX + this.levelLayer.getCellWidth() + 8, this.boardY);
         break;
      case 18:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt18.txt");
         this.orangeCol = 2;
         this.orangeRow = 2;
         this.blueCol = 4;
         this.blueRow = 2;
         this.keyTargetRow = 4;
         this.keyTargetCol = 3;
         this.keySprite.setVisible(true);
         // Column 3 of row 4, the same cell as the key target.
         this.keySprite.setPosition(this.boardX + 3 * this.levelLayer.getCellWidth() + 8, this.boardY + 4 * this.levelLayer.getCellHeight());
         break;
      case 19:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt19.txt");
         this.orangeCol = 6;
         this.orangeRow = 0;
         this.blueCol = 0;
         this.blueRow = 0;
         break;
      case 20:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt20.txt");
         this.orangeCol = 0;
         this.orangeRow = 2;
         this.blueCol = 6;
         this.blueRow = 2;
         break;
      case 21:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt21.txt");
         this.orangeCol = 5;
         this.orangeRow = 0;
         this.blueCol = 4;
         this.blueRow = 0;
         break;
      case 22:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt22.txt");
         this.orangeCol = 1;
         this.orangeRow = 0;
         this.blueCol = 5;
         this.blueRow = 0;
         break;
      case 23:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt23.txt");
         this.orangeCol = 4;
         this.orangeRow = 0;
         this.blueCol = 2;
         this.blueRow = 4;
         break;
      case 24:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt24.txt");
         this.orangeCol = 5;
         this.orangeRow = 0;
         this.blueCol = 1;
         this.blueRow = 0;
         break;
      case 25:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt25.txt");
         this.orangeCol = 5;
         this.orangeRow = 3;
         this.blueCol = 3;
         this.blueRow = 4;
         break;
      case 26:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt26.txt");
         this.orangeCol = 0;
         this.orangeRow = 0;
         this.blueCol = 2;
         this.blueRow = 2;
         break;
      case 27:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt27.txt");
         this.orangeCol = 2;
         this.orangeRow = 1;
         this.blueCol = 4;
         this.blueRow = 1;
         this.keyTargetRow = 2;
         this.keyTargetCol = 5;
         this.keySprite.setVisible(true);
         // Column 5 of row 2, the same cell as the key target.
         this.keySprite.setPosition(this.boardX + 5 * this.levelLayer.getCellWidth() + 8, this.boardY + 2 * this.levelLayer.getCellHeight());
         break;
      case 28:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt28.txt");
         this.orangeCol = 6;
         this.orangeRow = 1;
         this.blueCol = 3;
         this.blueRow = 1;
         break;
      case 29:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt29.txt");
         this.orangeCol = 3;
         this.orangeRow = 1;
         this.blueCol = 6;
         this.blueRow = 2;
         break;
      case 30:
         this.levelStream = this.getClass().getResourceAsStream("/levels/levelt30.txt");
         this.orangeCol = 5;
         this.orangeRow = 1;
         this.blueCol = 1;
         this.blueRow = 3;
      }

      // Sprites are placed from their grid cells with x = boardX + col * cellWidth + 5 and y =
      // boardY + row * cellHeight - 20. For level 1 with 32-pixel cells, orange at column 2, row 0
      // lands at (25 + 64 + 5, 90 - 20) = (94, 70). Both eggs use the same offsets, which is what
      // lets run and keyPressed compare sprite positions to tell whether the eggs are one cell
      // apart.
      this.orangeEggSprite.setPosition(this.boardX + this.orangeCol * this.levelLayer.getCellWidth() + 5, this.boardY + this.orangeRow * this.levelLayer.getCellHeight() - 20);
      this.blueEggSprite.setPosition(this.boardX + this.blueCol * this.levelLayer.getCellWidth() + 5, this.boardY + this.blueRow * this.levelLayer.getCellHeight() - 20);

      try {
         // The whole file is read byte by byte into levelText, each byte cast straight to a char,
         // before any cell is set.
         while((this.readChar = this.levelStream.read()) != -1) {
            this.levelText.append((char)this.readChar);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      // col starts at -1 because every tile character increments it before writing, so the first
      // tile lands in column 0.
      int col = -1;
      int row = 0;

      // Tile codes fill the 7x7 board row by row; a two-character line ending moves to the next row.
      for(int i = 0; i < this.levelText.length(); ++i) {
         this.currentChar = this.levelText.charAt(i);
         // The character '1' writes plain tile 1, which eggs can walk on. The characters '2', '5',
         // 'a' and 'b' write the animated bonus, blue goal, orange goal and breaking tiles. The
         // characters 'e' and 'f' write static tiles 14 and 15, which the movement test treats as
         // walls. Cells the file never reaches keep whatever the previous level left in them.
         if(this.currentChar == '1') {
            // The column is capped at 6, so an eighth tile character on one line overwrites column
            // 6 instead of leaving the grid.
            if(col < 6) {
               ++col;
            }

            this.levelLayer.setCell(col, row, 1);
         } else if(this.currentChar == '2') {
            if(col < 6) {
               ++col;
            }

            this.levelLayer.setCell(col, row, this.bonusTile);
         } else if(this.currentChar == '5') {
            if(col < 6) {
               ++col;
            }

            this.levelLayer.setCell(col, row, this.blueGoalTile);
         } else if(this.currentChar == 'a') {
            if(col < 6) {
               ++col;
            }

            this.levelLayer.setCell(col, row, this.orangeGoalTile);
         } else if(this.currentChar == 'b') {
            if(col < 6) {
               ++col;
            }

            this.levelLayer.setCell(col, row, this.breakingTile);
         } else if(this.currentChar == 'e') {
            if(col < 6) {
               ++col;
            }

            this.levelLayer.setCell(col, row, 14);
         } else if(this.currentChar == 'f') {
            if(col < 6) {
               ++col;
            }

            this.levelLayer.setCell(col, row, 15);
         } else {
            // Every character other than the seven tile codes, including any other digit, counts
            // toward a line ending. The first such character moves to the next row and resets the
            // column; the second only clears the counter. A CR LF pair therefore advances exactly
            // one row. With single-character endings, only every other break advances the row.
            // lineEndCount is a field that resetLevel does not clear, so an odd count left by one
            // file carries into the next parse.
            ++this.lineEndCount;
            if(this.lineEndCount == 1) {
               // Rows stop at 6, so any lines after the seventh keep writing into the last row.
               if(row < 6) {
                  ++row;
               }

               col = -1;
            } else if(this.lineEndCount >= 2) {
               this.lineEndCount = 0;
            }
         }
      }

   }

   private void playBgm() {
      try {
         // Creates and starts the player only when none exists; a player that exists but is
         // stopped stays stopped here, which is the job of resumeBgm. With sound off it only stops
         // the player and keeps it allocated.
         if(this.soundOn) {
            if(this.bgmPlayer == null) {
               this.createBgmPlayer();
               this.bgmPlayer.start();
            }
         } else if(this.bgmPlayer != null) {
            this.bgmPlayer.stop();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void resumeBgm() {
      try {
         if(this.soundOn) {
            // Restarts the current player without creating one. It is called after a pause, where
            // the player was only stopped, or after the exit prompt, where the * handler has
            // already run createBgmPlayer.
            this.bgmPlayer.start();
         } else if(this.bgmPlayer != null) {
            this.bgmPlayer.stop();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void stopBgm() {
      try {
         // Stop, deallocate and null the player, so the next playBgm builds a fresh one; this is
         // used when the menu takes over.
         if(this.bgmPlayer != null) {
            this.bgmPlayer.stop();
            this.bgmPlayer.deallocate();
            this.bgmPlayer = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void createBgmPlayer() {
      try {
         // A loop count of -1 repeats the tune without end. realize comes before getControl
         // because a Player exposes its controls only once realized. The volume maps 0 to 5 onto 0
         // to 100 in steps of 20, so level 3 gives 60.
         this.bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/ingame1.mid"), "audio/midi");
         this.bgmPlayer.setLoopCount(-1);
         this.bgmPlayer.realize();
         this.bgmVolume = (VolumeControl)this.bgmPlayer.getControl("VolumeControl");
         this.bgmVolume.setLevel(this.volumeLevel * 20);
      } catch (MediaException e) {
      } catch (Exception e) {
      }

   }

   private void clearLevelData() {
      // Only the references are dropped; the TiledLayer cells stay as they are until the next
      // parse overwrites them.
      if(this.levelStream != null) {
         this.levelStream = null;
      }

      if(this.levelText != null) {
         this.levelText = null;
      }

   }

   private void paintGame(Graphics g) {
      // Backgrounds stack: bg1 always, bg2 over it on even levels and bg3 on top on multiples of
      // 3. Level 6 therefore draws all three, and level 5 draws only bg1.
      g.drawImage(this.bgImage1, 0, 0, 0);
      if(this.level % 2 == 0) {
         g.drawImage(this.bgImage2, 0, 0, 0);
      }

      if(this.level % 3 == 0) {
         g.drawImage(this.bgImage3, 0, 0, 0);
      }

      // Draw order sets overlap: the board first, then the key, the eggs, the bonus sprites and
      // the popups on top. Popups are skipped while the pause banner or the exit prompt is up, so
      // they do not cover it.
      this.levelLayer.paint(g);
      this.keySprite.paint(g);
      this.orangeEggSprite.paint(g);
      this.blueEggSprite.paint(g);
      this.bonusSprite1.paint(g);
      this.bonusSprite2.paint(g);
      if(!this.paused && !this.exitPrompt) {
         this.popup1Sprite.paint(g);
         this.popup2Sprite.paint(g);
      }

      g.setColor(0xFFFF00);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
      // The clock image's right edge sits one clock-width in from the screen edge, leaving that
      // strip for the time text, which ends at the right edge. The level number follows the day
      // image at the top left. A y of -1 lifts both strings by one pixel.
      g.drawImage(this.clockImage, this.getWidth() - this.clockImage.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
      g.drawImage(this.dayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawString(":" + this.timeLeft, this.getWidth(), -1, Graphics.TOP | Graphics.RIGHT);
      g.drawString(":" + this.level, this.dayImage.getWidth(), -1, Graphics.TOP | Graphics.LEFT);

      Image bannerImage;
      try {
         // Banner images are loaded from resources on every repaint while shown; if a load fails,
         // that banner is simply skipped.
         if(this.paused && !this.exitPrompt) {
            bannerImage = Image.createImage("/game-paused.png");
            g.drawImage(bannerImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
         }
      } catch (Exception e) {
      }

      try {
         // Only levels up to 29 show the level-complete banner; finishing level 30 draws the
         // full-screen congratulations image instead.
         if(this.levelComplete && !this.paused && !this.exitPrompt && this.level <= 29) {
            bannerImage = Image.createImage("/levelcomp.png");
            g.drawImage(bannerImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
         }
      } catch (Exception e) {
      }

      try {
         if(this.gameOver && !this.paused && !this.exitPrompt) {
            bannerImage = Image.createImage("/tryagain.png");
            g.drawImage(bannerImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
         }
      } catch (Exception e) {
      }

      try {
         if(this.level >= 30 && this.levelComplete) {
            bannerImage = Image.createImage("/congrtzbg.png");
            g.drawImage(bannerImage, 0, 0, 0);
         }
      } catch (Exception e) {
      }

   }

   public final void paint(Graphics g) {
      // States 1 to 6 carry the menu selection numbers (continue, level select, help, sound,
      // about, exit), because the menu's FIRE copies menuSelection into screenState. State 7 is
      // the menu, 8 the logo, 9 the splash and 12 the game.
      switch(this.screenState) {
      case 1:
         // State 1 draws nothing and only switches to the game. If the game was stopped, as after
         // leaving with #, it resumes the level still held in memory with a new timer and music.
         if(!this.gameRunning) {
            this.gameRunning = true;
            this.startTimer();
            this.playBgm();
            this.screenState = 12;
            return;
         }

         this.gameRunning = true;
         this.playBgm();
         this.saveStore.openStore("puzzlegame");
         this.savedLevels = this.saveStore.readAll();
         this.saveStore.closeStore();
         if(this.savedLevels.size() > 0) {
            // Only the first record is used; it holds the level number as text, for example "7".
            this.level = Integer.parseInt(this.savedLevels.elementAt(0).toString());
         }

         // The continue record is consumed here; saveProgress or the # handler writes a new one
         // when the player leaves again.
         PuzzleStore.deleteStore("puzzlegame");
         this.resetLevel();
         this.screenState = 12;
         return;
      case 2:
         this.paintLevelSelect(g);
         return;
      case 3:
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());

         try {
            g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
            Image helpText = Image.createImage("/helptext.png");
            g.drawImage(helpText, (this.getWidth() - helpText.getWidth()) / 2, 0, 0);
            return;
         } catch (Exception e) {
            return;
         }
      case 4:
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());

         try {
            g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
            Image titleImage = Image.createImage("/sound.png");
            g.drawImage(titleImage, (this.getWidth() - titleImage.getWidth()) / 2, 0, 0);
            g.drawImage(this.volumeOffImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The clip reveals the lit volume image starting 25 pixels left of centre, 10 pixels
            // per volume step. Level 3 shows 30 pixels, level 5 shows 50 and level 0 shows none.
            g.setClip(this.getWidth() / 2 - 25, this.getHeight() / 2 - 15, 10 * this.volumeLevel, 40);
            g.drawImage(this.volumeOnImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 5:
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());

         try {
            g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
            Image titleImage = Image.createImage("/about.png");
            g.drawImage(titleImage, (this.getWidth() - titleImage.getWidth()) / 2, 0, 0);
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 6:
         // Choosing EXIT (menu item 6) goes straight to the closing ad and the MIDlet's
         // destroyApp.
         this.showEndAd();
         return;
      case 7:
         try {
            g.drawImage(Image.createImage("/menu/menu.png"), 0, 0, 0);
            int i;
            // With a continue available, all six items img0 to img5 are drawn. Otherwise drawing
            // starts at img1, so CONTINUE is absent while the other items keep their rows.
            if(this.menuHasContinue) {
               for(i = 0; i < this.menuItems.length; ++i) {
                  g.drawImage(Image.createImage("/menu/img" + i + ".png"), this.menuX, this.menuY + this.menuSpacing * i, Graphics.TOP | Graphics.LEFT);
               }
            } else {
               for(i = 1; i < this.menuItems.length; ++i) {
                  g.drawImage(Image.createImage("/menu/img" + i + ".png"), this.menuX, this.menuY + this.menuSpacing * i, Graphics.TOP | Graphics.LEFT);
               }
            }

            // The highlight for selection s is img(s + 5), drawn over row s - 1. For example,
            // selection 2 (NEWGAME) draws img7 at menuY + 25.
            g.drawImage(Image.createImage("/menu/img" + (this.menuSelection + 5) + ".png"), this.menuX, this.menuY - this.menuSpacing + this.menuSpacing * this.menuSelection, Graphics.TOP | Graphics.LEFT);
            // Requesting a repaint from inside paint keeps the menu redrawing continuously while
            // state 7 is shown.
            this.repaint();
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Menu music is set up once per visit. Every path into state 7 shown here clears
         // menuMusicLoaded, so this block stops the game music and starts the looping menu tune on
         // the first menu paint only.
         if(this.menuMusicLoaded == 0) {
            this.stopBgm();

            try {
               if(this.soundOn) {
                  if(this.menuPlayer != null) {
                     this.menuPlayer = null;
                  }

                  if(this.menuPlayer == null) {
                     try {
                        this.menuPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/test11.mid"), "audio/midi");
                        this.menuPlayer.setLoopCount(-1);
                        this.menuPlayer.realize();
                        this.menuVolume = (VolumeControl)this.menuPlayer.getControl("VolumeControl");
                        // Same mapping as the game player: 20 times volumeLevel.
                        this.menuVolume.setLevel(this.volumeLevel * 20);
                     } catch (MediaException e) {
                     } catch (Exception e) {
                     }

                     this.menuPlayer.start();
                  }
               } else if(this.menuPlayer != null) {
                  this.menuPlayer.stop();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.menuMusicLoaded = 1;
            return;
         }
         break;
      case 8:
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());

         try {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            // The logo is centred; run holds this state for two seconds.
            g.drawImage(Image.createImage("/logo.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 9:
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());

         try {
            // run holds the splash for one second before switching to the menu.
            g.drawImage(Image.createImage("/splash.png"), 0, 0, 0);
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 12:
         this.paintGame(g);
         // While the exit prompt is up, the game stays drawn under the exit banner, with the yes
         // image in the bottom-right corner and the no image in the bottom-left.
         if(this.exitPrompt) {
            this.paintGame(g);

            try {
               g.drawImage(Image.createImage("/exit.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
               g.drawImage(this.yesImage, this.getWidth() - this.yesImage.getWidth(), this.getHeight() - this.yesImage.getHeight(), 0);
               g.drawImage(this.noImage, 0, this.getHeight() - this.noImage.getHeight(), 0);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * Needs lockSprite, unlockSprite, handSprite and tileStep, which the menu's NEWGAME handler
    * creates. Here level holds the highest unlocked level read from the best-level store.
    */
   private void paintLevelSelect(Graphics g) {
      try {
         g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
         Image titleImage = Image.createImage("/select.png");
         g.drawImage(titleImage, (this.getWidth() - titleImage.getWidth()) / 2, 0, 0);
      } catch (Exception e) {
      }

      g.setColor(0, 255, 0);
      // Entering the selector clears the restart flag, so a first play of level 2 or 5 shows its
      // tip popup again.
      this.levelRestarted = false;

      int i;
      // Locked levels: five per row, six rows.
      for(i = 0; i < 30; ++i) {
         // Slot i sits in row i / 5 and column i % 5. Its x is tileStep * column + hand width and
         // its y is (row + 1) * height / 7 - height / 24. For slot 7 on a 320-pixel screen: column
         // 2, row 1, y = 91 - 13 = 78.
         if(i < 5) {
            this.lockSprite.setPosition(this.tileStep * i + this.handSprite.getWidth(), this.getHeight() / 7 - this.getHeight() / 24);
         }

         if(i < 10 && i >= 5) {
            this.lockSprite.setPosition(this.tileStep * (i - 5) + this.handSprite.getWidth(), 2 * this.getHeight() / 7 - this.getHeight() / 24);
         }

         if(i < 15 && i >= 10) {
            this.lockSprite.setPosition(this.tileStep * (i - 10) + this.handSprite.getWidth(), 3 * this.getHeight() / 7 - this.getHeight() / 24);
         }

         if(i < 20 && i >= 15) {
            this.lockSprite.setPosition(this.tileStep * (i - 15) + this.handSprite.getWidth(), 4 * this.getHeight() / 7 - this.getHeight() / 24);
         }

         if(i < 25 && i >= 20) {
            this.lockSprite.setPosition(this.tileStep * (i - 20) + this.handSprite.getWidth(), 5 * this.getHeight() / 7 - this.getHeight() / 24);
         }

         if(i < 30 && i >= 25) {
            this.lockSprite.setPosition(this.tileStep * (i - 25) + this.handSprite.getWidth(), 6 * this.getHeight() / 7 - this.getHeight() / 24);
         }

         // A lock is painted on every slot at or above level, so with level 4, slots 4 to 29
         // (levels 5 to 30) are locked.
         if(i >= this.level) {
            this.lockSprite.paint(g);
         }
      }

      for(i = 0; i < 30; ++i) {
         // Open slots use frame i of the unlock sheet, which is cut 5 across by 6 down to give one
         // frame per slot.
         if(i < this.level) {
            if(i < 5) {
               this.unlockSprite.setPosition(this.tileStep * i + this.handSprite.getWidth(), this.getHeight() / 7 - this.getHeight() / 24);
            }

            if(i < 10 && i >= 5) {
               this.unlockSprite.setPosition(this.tileStep * (i - 5) + this.handSprite.getWidth(), 2 * this.getHeight() / 7 - this.getHeight() / 24);
            }

            if(i < 15 && i >= 10) {
               this.unlockSprite.setPosition(this.tileStep * (i - 10) + this.handSprite.getWidth(), 3 * this.getHeight() / 7 - this.getHeight() / 24);
            }

            if(i < 20 && i >= 15) {
               this.unlockSprite.setPosition(this.tileStep * (i - 15) + this.handSprite.getWidth(), 4 * this.getHeight() / 7 - this.getHeight() / 24);
            }

            if(i < 25 && i >= 20) {
               this.unlockSprite.setPosition(this.tileStep * (i - 20) + this.handSprite.getWidth(), 5 * this.getHeight() / 7 - this.getHeight() / 24);
            }

            if(i < 30 && i >= 25) {
               this.unlockSprite.setPosition(this.tileStep * (i - 25) + this.handSprite.getWidth(), 6 * this.getHeight() / 7 - this.getHeight() / 24);
            }

            this.unlockSprite.setFrame(i);
            this.unlockSprite.paint(g);
         }
      }

      // The hand is drawn last so it stays on top of the slot images.
      this.handSprite.paint(g);
   }

   private void showEndAd() {
      try {
         // gameRunning is cleared and the MIDlet's destroyApp is called before the ad is
         // requested.
         this.gameRunning = false;
         this.midlet.destroyApp(false);
         vservMidlet = this.midlet;
         // The static flag lets only the first call build the settings and show the ad; later
         // paints of state 6 or later # presses return here.
         if(isEndInstanceRunning) {
            return;
         }

         isEndInstanceRunning = true;
         // The settings go as strings in a Hashtable to the ad manager built below, whose
         // showAtEnd shows the closing ad for the stored MIDlet.
         configHashTable = new Hashtable();
         configHashTable.put("cache", "YOUR_ZONE_ID");
         configHashTable.put("staticAdOnlyOnFailure", "false");
         configHashTable.put("zoneId", "YOUR_ZONE_ID");
         configHashTable.put("viewMandatory", "true");
         configHashTable.put("showAt", "both");
         configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
         configHashTable.put("staticAdPosition", "0");
         configHashTable.put("showAds", "true");
         (new VservManager(vservMidlet, configHashTable)).showAtEnd();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void startTimer() {
      // RepaintTask runs every 100 ms, starting at once. A cancelled java.util.Timer cannot
      // schedule again, so stopTimer nulls the field and this method builds a new Timer each time.
      if(this.timer == null) {
         this.timer = new Timer();
         this.timerTask = new RepaintTask(this);
         this.timer.schedule(this.timerTask, 0L, 100L);
      }

   }

   private void stopTimer() {
      if(this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

   }

   public final void run() {
      // The loop is entered only if gameRunning is true when run starts, and it never returns;
      // later changes to gameRunning only gate the steps inside it.
      if(this.gameRunning) {
         while(true) {
            // Logo for 2 seconds, then splash for 1 second, then the menu with its music requested
            // afresh.
            if(this.screenState == 8) {
               pause(2000);
               this.screenState = 9;
               this.repaint();
            } else if(this.screenState == 9) {
               pause(1000);
               this.screenState = 7;
               this.menuMusicLoaded = 0;
               this.repaint();
            } else if(this.screenState == 2) {
               // The selector is repainted continuously, so moves of the hand show up.
               this.repaint();
            } else if(this.screenState == 12) {
               // After a completed level the clock is frozen and the banner stays for 3 seconds.
               // Levels up to 29 then advance to the next level with a fresh 60-second clock, but
               // only if the player neither opened the exit prompt nor stopped the game during
               // that wait.
               if(this.levelComplete) {
                  this.timeRunning = false;
                  if(this.level <= 29) {
                     pause(3000);
                     if(!this.exitPrompt && this.gameRunning) {
                        this.levelComplete = false;
                        ++this.level;
                        this.clearLevelData();
                        this.resetLevel();
                        this.timeRunning = true;
                        this.timeLeft = 60;
                     }
                  } else if(this.level >= 30) {
                     pause(3000);
                     if(!this.exitPrompt && this.gameRunning) {
                        this.levelComplete = false;
                        this.menuSelection = 2;
                        this.saveProgress();
                        this.clearLevelData();
                        this.resetLevel();
                        this.menuMusicLoaded = 0;
                        this.menuHasContinue = false;
                        this.screenState = 7;
                     }
                  }
               }

               // Each popup appears once its timer passes 1 and hides when it passes 6, which also
               // clears its shown flag. FIRE or 5 closes it early.
               if(this.popup1Timer > 1) {
                  this.popup1Sprite.setVisible(true);
               }

               if(this.popup1Timer > 6) {
                  this.popup1Sprite.setVisible(false);
                  this.popup1Timer = 0;
                  this.popup1Shown = false;
               }

               if(this.popup2Timer > 1) {
                  this.popup2Sprite.setVisible(true);
               }

               if(this.popup2Timer > 6) {
                  this.popup2Sprite.setVisible(false);
                  this.popup2Timer = 0;
                  this.popup2Shown = false;
               }

               // keyState 2 and keyState 4 step the key's frame and lift it 10 pixels or drop it
               // back. Other values leave the key alone, so the two moves alternate only as
               // keyState is advanced to 2 and then to 4.
               if(this.keyState == 2) {
                  this.keySprite.nextFrame();
                  this.keySprite.move(0, -10);
                  this.keyState = 3;
               }

               if(this.keyState == 4) {
                  this.keySprite.nextFrame();
                  this.keySprite.move(0, 10);
                  this.keyState = 0;
               }

               // Bonus pop: at timer 2 the sprite rises 30 pixels once, and the value jumps to 3
               // so the rise does not repeat. At 4 or more the sprite is hidden and the timer
               // reset.
               if(this.bonusTimer1 == 2) {
                  this.bonusSprite1.move(0, -30);
                  this.bonusTimer1 = 3;
               }

               if(this.bonusTimer1 >= 4) {
                  this.bonusSprite1.setVisible(false);
                  this.bonus1Shown = false;
                  this.bonusTimer1 = 0;
               }

               if(this.bonusTimer2 == 2) {
                  this.bonusSprite2.move(0, -30);
                  this.bonusTimer2 = 3;
               }

               if(this.bonusTimer2 >= 4) {
                  this.bonusSprite2.setVisible(false);
                  this.bonus2Shown = false;
                  this.bonusTimer2 = 0;
               }

               // The two eggs always move in mirrored directions, one animation step per tick.
               try {
                  // Vertical moves take 4 steps of a quarter cell and horizontal moves 3 steps of
                  // a third; with 32-pixel cells a vertical step is 8 pixels. moveSteps counts on
                  // every requested pass even when an egg is blocked, so a blocked egg stays put
                  // while the other completes its move.
                  if(this.moveRequest > 0) {
                     // The UP key sets movingDown: the orange egg moves up a row and the blue egg
                     // moves down a row.
                     if(this.movingDown) {
                        ++this.moveSteps;
                        // An egg moves only if the target cell is inside the grid and holds a
                        // value of at most 1: an empty cell, plain tile 1 or any animated tile
                        // with its negative index. Tiles 14, 15 and any other static value above 1
                        // stop it.
                        if(this.orangeRow > 0 && this.levelLayer.getCell(this.orangeCol, this.orangeRow - 1) <= 1) {
                           if(this.moveRequest > 0) {
                              this.orangeEggSprite.nextFrame();
                              this.orangeEggSprite.move(0, -this.levelLayer.getCellHeight() / 4);
                           }

                           if(this.orangeEggSprite.getFrame() == 4) {
                              this.orangeEggSprite.setFrame(0);
                           }

                           // The row index changes only on the fourth step, once the sprite has
                           // covered the whole cell, so grid and sprite agree again at the end of
                           // the move.
                           if(this.moveSteps == 4) {
                              --this.orangeRow;
                              // A breaking tile the egg just left turns into wall tile 14, unless
                              // the blue egg's sprite sits exactly one cell below the orange one
                              // in the same column at that moment.
                              if(this.levelLayer.getCell(this.orangeCol, this.orangeRow + 1) == this.breakingTile && (this.orangeEggSprite.getY() != this.blueEggSprite.getY() - this.levelLayer.getCellHeight() || this.orangeEggSprite.getX() != this.blueEggSprite.getX())) {
                                 this.levelLayer.setCell(this.orangeCol, this.orangeRow + 1, 14);
                              }

                              // Landing on a bonus tile replaces it with plain tile 1, shows a
                              // bonus sprite at the egg and adds 10 to both score and timeLeft.
                              // Because the tile is gone, each bonus counts once.
                              if(this.levelLayer.getCell(this.orangeCol, this.orangeRow) == this.bonusTile) {
                                 this.levelLayer.setCell(this.orangeCol, this.orangeRow, 1);
                                 this.bonusSprite1.setPosition(this.orangeEggSprite.getX(), this.orangeEggSprite.getY());
                                 this.bonusSprite1.setVisible(true);
                                 this.bonus1Shown = true;
                                 this.score += 10;
                                 this.timeLeft += 10;
                              }
                           }
                        }

                        // The blue egg goes the opposite way under the same rules. The two eggs
                        // are checked independently, so both can move, just one can move, or
                        // neither moves.
                        if(this.blueRow < 6 && this.levelLayer.getCell(this.blueCol, this.blueRow + 1) <= 1) {
                           if(this.moveRequest > 0) {
                              this.blueEggSprite.nextFrame();
                              this.blueEggSprite.move(0, this.levelLayer.getCellHeight() / 4);
                           }

                           if(this.blueEggSprite.getFrame() == 4) {
                              this.blueEggSprite.setFrame(0);
                           }

                           if(this.moveSteps == 4) {
                              ++this.blueRow;
                              if(this.levelLayer.getCell(this.blueCol, this.blueRow - 1) == this.breakingTile && (this.orangeEggSprite.getY() != this.blueEggSprite.getY() - this.levelLayer.getCellHeight() || this.orangeEggSprite.getX() != this.blueEggSprite.getX())) {
                                 this.levelLayer.setCell(this.blueCol, this.blueRow - 1, 14);
                              }

                              if(this.levelLayer.getCell(this.blueCol, this.blueRow) == this.bonusTile) {
                                 this.levelLayer.setCell(this.blueCol, this.blueRow, 1);
                                 this.bonusSprite2.setPosition(this.blueEggSprite.getX(), this.blueEggSprite.getY());
                                 this.bonusSprite2.setVisible(true);
                                 this.bonus2Shown = true;
                                 this.score += 10;
                                 this.timeLeft += 10;
                              }
                           }
                        }

                        // The flag clears after the fourth pass whether or not either egg moved,
                        // ready for the next key press.
                        if(this.moveSteps >= 4) {
                           this.movingDown = false;
                           this.moveSteps = 0;
                        }
                     } else if(this.movingUp) {
                        ++this.moveSteps;
                        if(this.blueRow > 0 && this.levelLayer.getCell(this.blueCol, this.blueRow - 1) <= 1) {
                           if(this.moveRequest > 0) {
                              this.blueEggSprite.nextFrame();
                              this.blueEggSprite.move(0, -this.levelLayer.getCellHeight() / 4);
                           }

                           if(this.blueEggSprite.getFrame() == 4) {
                              this.blueEggSprite.setFrame(0);
                           }

                           if(this.moveSteps == 4) {
                              --this.blueRow;
                              if(this.levelLayer.getCell(this.blueCol, this.blueRow + 1) == this.breakingTile && (this.orangeEggSprite.getY() != this.blueEggSprite.getY() + this.levelLayer.getCellHeight() || this.orangeEggSprite.getX() != this.blueEggSprite.getX())) {
                                 this.levelLayer.setCell(this.blueCol, this.blueRow + 1, 14);
                              }

                              if(this.levelLayer.getCell(this.blueCol, this.blueRow) == this.bonusTile) {
                                 this.levelLayer.setCell(this.blueCol, this.blueRow, 1);
                                 this.bonusSprite2.setPosition(this.blueEggSprite.getX(), this.blueEggSprite.getY());
                                 this.bonusSprite2.setVisible(true);
                                 this.bonus2Shown = true;
                                 this.score += 10;
                                 this.timeLeft += 10;
                              }
                           }
                        }

                        if(this.orangeRow < 6 && this.levelLayer.getCell(this.orangeCol, this.orangeRow + 1) <= 1) {
                           if(this.moveRequest > 0) {
                              this.orangeEggSprite.nextFrame();
                              this.orangeEggSprite.move(0, this.levelLayer.getCellHeight() / 4);
                           }

                           if(this.orangeEggSprite.getFrame() == 4) {
                              this.orangeEggSprite.setFrame(0);
                           }

                           if(this.moveSteps == 4) {
                              ++this.orangeRow;
                              if(this.levelLayer.getCell(this.orangeCol, this.orangeRow - 1) == this.breakingTile && (this.orangeEggSprite.getY() != this.blueEggSprite.getY() + this.levelLayer.getCellHeight() || this.orangeEggSprite.getX() != this.blueEggSprite.getX())) {
                                 this.levelLayer.setCell(this.orangeCol, this.orangeRow - 1, 14);
                              }

                              if(this.levelLayer.getCell(this.orangeCol, this.orangeRow) == this.bonusTile) {
                                 this.levelLayer.setCell(this.orangeCol, this.orangeRow, 1);
                                 this.bonusSprite1.setPosition(this.orangeEggSprite.getX(), this.orangeEggSprite.getY());
                                 this.bonusSprite1.setVisible(true);
                                 this.bonus1Shown = true;
                                 this.score += 10;
                                 this.timeLeft += 10;
                              }
                           }
                        }

                        if(this.moveSteps >= 4) {
                           this.movingUp = false;
                           this.moveSteps = 0;
                        }
                     } else if(this.movingLeft) {
                        ++this.moveSteps;
                        if(this.orangeCol > 0 && this.levelLayer.getCell(this.orangeCol - 1, this.orangeRow) <= 1) {
                           if(this.moveRequest > 0) {
                              this.orangeEggSprite.nextFrame();
                              this.orangeEggSprite.move(-this.levelLayer.getCellWidth() / 3, 0);
                           }

                           if(this.orangeEggSprite.getFrame() == 3) {
                              this.orangeEggSprite.setFrame(0);
                           }

                           // The column changes on the third step, matching the three one-third
                           // moves.
                           if(this.moveSteps == 3) {
                              --this.orangeCol;
                              if(this.levelLayer.getCell(this.orangeCol + 1, this.orangeRow) == this.breakingTile && (this.orangeEggSprite.getX() != this.blueEggSprite.getX() - this.levelLayer.getCellWidth() || this.orangeEggSprite.getY() != this.blueEggSprite.getY())) {
                                 this.levelLayer.setCell(this.orangeCol + 1, this.orangeRow, 14);
                              }

                              if(this.levelLayer.getCell(this.orangeCol, this.orangeRow) == this.bonusTile) {
                                 this.levelLayer.setCell(this.orangeCol, this.orangeRow, 1);
                                 this.bonusSprite1.setPosition(this.orangeEggSprite.getX(), this.orangeEggSprite.getY());
                                 this.bonusSprite1.setVisible(true);
                                 this.bonus1Shown = true;
                                 this.score += 10;
                                 this.timeLeft += 10;
                              }
                           }
                        }

                        if(this.blueCol < 6 && this.levelLayer.getCell(this.blueCol + 1, this.blueRow) <= 1) {
                           if(this.moveRequest > 0) {
                              this.blueEggSprite.nextFrame();
                              this.blueEggSprite.move(this.levelLayer.getCellWidth() / 3, 0);
                           }

                           if(this.blueEggSprite.getFrame() == 3) {
                              this.blueEggSprite.setFrame(0);
                           }

                           if(this.moveSteps == 3) {
                              ++this.blueCol;
                              if(this.levelLayer.getCell(this.blueCol - 1, this.blueRow) == this.breakingTile && (this.orangeEggSprite.getX() != this.blueEggSprite.getX() - this.levelLayer.getCellWidth() || this.orangeEggSprite.getY() != this.blueEggSprite.getY())) {
                                 this.levelLayer.setCell(this.blueCol - 1, this.blueRow, 14);
                              }

                              if(this.levelLayer.getCell(this.blueCol, this.blueRow) == this.bonusTile) {
                                 this.levelLayer.setCell(this.blueCol, this.blueRow, 1);
                                 this.bonusSprite2.setPosition(this.blueEggSprite.getX(), this.blueEggSprite.getY());
                                 this.bonusSprite2.setVisible(true);
                                 this.bonus2Shown = true;
                                 this.score += 10;
                                 this.timeLeft += 10;
                              }
                           }
                        }

                        if(this.moveSteps >= 3) {
                           this.movingLeft = false;
                           this.moveSteps = 0;
                        }
                     } else if(this.movingRight) {
                        ++this.moveSteps;
                        if(this.blueCol > 0 && this.levelLayer.getCell(this.blueCol - 1, this.blueRow) <= 1) {
                           if(this.moveRequest > 0) {
                              this.blueEggSprite.nextFrame();
                              this.blueEggSprite.move(-this.levelLayer.getCellWidth() / 3, 0);
                           }

                           if(this.blueEggSprite.getFrame() == 3) {
                              this.blueEggSprite.setFrame(0);
                           }

                           if(this.moveSteps == 3) {
                              --this.blueCol;
                              if(this.levelLayer.getCell(this.blueCol + 1, this.blueRow) == this.breakingTile && (this.orangeEggSprite.getX() != this.blueEggSprite.getX() + this.levelLayer.getCellWidth() || this.orangeEggSprite.getY() != this.blueEggSprite.getY())) {
                                 this.levelLayer.setCell(this.blueCol + 1, this.blueRow, 14);
                              }

                              if(this.levelLayer.getCell(this.blueCol, this.blueRow) == this.bonusTile) {
                                 this.levelLayer.setCell(this.blueCol, this.blueRow, 1);
                                 this.bonusSprite2.setPosition(this.blueEggSprite.getX(), this.blueEggSprite.getY());
                                 this.bonusSprite2.setVisible(true);
                                 this.bonus2Shown = true;
                                 this.score += 10;
                                 this.timeLeft += 10;
                              }
                           }
                        }

                        if(this.orangeCol < 6 && this.levelLayer.getCell(this.orangeCol + 1, this.orangeRow) <= 1) {
                           if(this.moveRequest > 0) {
                              this.orangeEggSprite.nextFrame();
                              this.orangeEggSprite.move(this.levelLayer.getCellWidth() / 3, 0);
                           }

                           if(this.orangeEggSprite.getFrame() == 3) {
                              this.orangeEggSprite.setFrame(0);
                           }

                           if(this.moveSteps == 3) {
                              ++this.orangeCol;
                              if(this.levelLayer.getCell(this.orangeCol - 1, this.orangeRow) == this.breakingTile && (this.orangeEggSprite.getX() != this.blueEggSprite.getX() + this.levelLayer.getCellWidth() || this.orangeEggSprite.getY() != this.blueEggSprite.getY())) {
                                 this.levelLayer.setCell(this.orangeCol - 1, this.orangeRow, 14);
                              }

                              if(this.levelLayer.getCell(this.orangeCol, this.orangeRow) == this.bonusTile) {
                                 this.levelLayer.setCell(this.orangeCol, this.orangeRow, 1);
                                 this.bonusSprite1.setPosition(this.orangeEggSprite.getX(), this.orangeEggSprite.getY());
                                 this.bonusSprite1.setVisible(true);
                                 this.bonus1Shown = true;
                                 this.score += 10;
                                 this.timeLeft += 10;
                              }
                           }
                        }

                        if(this.moveSteps >= 3) {
                           this.movingRight = false;
                           this.moveSteps = 0;
                        }
                     }

                     this.moveRequest = 0;
                  }
               } catch (Exception e) {
               }

               // The idle animation runs only while no move flag is set and the eggs are still
               // movable. When eggIdleCounter passes 1, an egg below frame 9 jumps to idle frame
               // 10; then both eggs advance one frame and the counter is reset.
               if(this.eggsMovable && !this.movingDown && !this.movingUp && !this.movingRight && !this.movingLeft) {
                  if(this.eggIdleCounter > 1) {
                     if(this.orangeEggSprite.getFrame() < 9) {
                        this.orangeEggSprite.setFrame(10);
                     }

                     if(this.blueEggSprite.getFrame() < 9) {
                        this.blueEggSprite.setFrame(10);
                     }
                  }

                  if(this.eggIdleCounter > 1) {
                     this.orangeEggSprite.nextFrame();
                     this.blueEggSprite.nextFrame();
                     this.eggIdleCounter = 0;
                  }

                  if(this.orangeEggSprite.getFrame() == 14) {
                     this.orangeEggSprite.setFrame(10);
                  }

                  if(this.blueEggSprite.getFrame() == 14) {
                     this.blueEggSprite.setFrame(10);
                  }
               }

               // Picking up the key opens the locked cell of that level.
               if(this.level == 5 && (this.orangeRow == this.keyTargetRow && this.orangeCol == this.keyTargetCol || this.blueRow == this.keyTargetRow && this.blueCol == this.keyTargetCol)) {
                  // Key pickup: reaching the target cell hides the key and turns a fixed cell into
                  // plain tile 1 so the eggs can pass. Level 5 opens column 4, row 3; level 17
                  // opens column 2, row 4; level 18 opens column 5, row 1; level 27 opens column
                  // 3, row 4. The check repeats on every pass while an egg stands on the target,
                  // and it reads the grid indices, which change only at the end of a move.
                  this.keySprite.setVisible(false);
                  this.levelLayer.setCell(4, 3, 1);
               }

               if(this.level == 17 && (this.orangeRow == this.keyTargetRow && this.orangeCol == this.keyTargetCol || this.blueRow == this.keyTargetRow && this.blueCol == this.keyTargetCol)) {
                  this.keySprite.setVisible(false);
                  this.levelLayer.setCell(2, 4, 1);
               }

               if(this.level == 18 && (this.orangeRow == this.keyTargetRow && this.orangeCol == this.keyTargetCol || this.blueRow == this.keyTargetRow && this.blueCol == this.keyTargetCol)) {
                  this.keySprite.setVisible(false);
                  this.levelLayer.setCell(5, 1, 1);
               }

               if(this.level == 27 && (this.orangeRow == this.keyTargetRow && this.orangeCol == this.keyTargetCol || this.blueRow == this.keyTargetRow && this.blueCol == this.keyTargetCol)) {
                  this.keySprite.setVisible(false);
                  this.levelLayer.setCell(3, 4, 1);
               }

               // A match needs each egg's grid cell to hold its own goal tile and both sprites to
               // overlap a non-empty cell of the layer. Once the level is solved, blocked stops
               // the match from firing again. A match freezes input through eggsMatched and
               // eggsMovable and shows frame 3, the first frame of the solved animation.
               if(this.orangeEggSprite.collidesWith(this.levelLayer, false) && this.blueEggSprite.collidesWith(this.levelLayer, false) && !this.blocked && this.levelLayer.getCell(this.orangeCol, this.orangeRow) == this.orangeGoalTile && this.levelLayer.getCell(this.blueCol, this.blueRow) == this.blueGoalTile) {
                  this.eggsMatched = true;
                  this.eggsMovable = false;
                  this.orangeEggSprite.setFrame(3);
                  this.blueEggSprite.setFrame(3);
               }

               // solvedTrigger is only cleared here; once it rises above 0 the solved animation
               // starts and blocked is set.
               if(this.solvedTrigger > 0) {
                  this.levelSolved = true;
                  this.repaint();
                  this.solvedTrigger = 0;
                  this.eggsMatched = false;
                  this.blocked = true;
               }

               if(this.levelSolved) {
                  // While solved, both eggs step from frame 3 to frame 9, one frame each time
                  // frameTick passes 1. Reaching frame 9 sleeps 1 second and raises levelComplete,
                  // which the top of the next pass handles.
                  if(this.orangeEggSprite.getFrame() > 2 && this.orangeEggSprite.getFrame() < 10 && this.frameTick > 1) {
                     this.orangeEggSprite.nextFrame();
                     this.blueEggSprite.nextFrame();
                     this.repaint();
                     this.frameTick = 0;
                  }

                  if(this.orangeEggSprite.getFrame() == 9) {
                     pause(1000);
                     this.levelComplete = true;
                     this.levelSolved = false;
                  }
               }

               // Each animated tile advances one frame per trigger. With the bonus trigger held at
               // 1, the shown frames run 2, 3, then one pass that only resets the counter to 1,
               // then 2 and 3 again. The blue goal cycles 5 to 7 after a reset to 4, and the
               // orange goal cycles 8 to 10 after a reset to 7, in the same way.
               if(this.bonusTrigger == 1) {
                  if(this.bonusFrame < 3) {
                     ++this.bonusFrame;
                     this.levelLayer.setAnimatedTile(this.bonusTile, this.bonusFrame);
                     this.bonusTrigger = 0;
                  } else {
                     this.bonusFrame = 1;
                  }
               }

               if(this.blueGoalTrigger == 1) {
                  if(this.blueGoalFrame < 7) {
                     ++this.blueGoalFrame;
                     this.levelLayer.setAnimatedTile(this.blueGoalTile, this.blueGoalFrame);
                     this.blueGoalTrigger = 0;
                  } else {
                     this.blueGoalFrame = 4;
                  }
               }

               if(this.orangeGoalTrigger == 1) {
                  if(this.orangeGoalFrame < 10) {
                     ++this.orangeGoalFrame;
                     this.levelLayer.setAnimatedTile(this.orangeGoalTile, this.orangeGoalFrame);
                     this.orangeGoalTrigger = 0;
                  } else {
                     this.orangeGoalFrame = 7;
                  }
               }

               // The breaking tile steps to 12 and then 13, and its trigger is set to -1 rather
               // than 0 after each step.
               if(this.breakingTrigger == 1) {
                  if(this.breakingFrame < 13) {
                     ++this.breakingFrame;
                     this.levelLayer.setAnimatedTile(this.breakingTile, this.breakingFrame);
                     this.breakingTrigger = -1;
                  } else {
                     this.breakingFrame = 11;
                  }
               }

               // Time-out applies only while the clock runs and the level is not complete, paused
               // or solved. Running out stops the game, with gameOver showing the try-again
               // banner, and sets timedOut so the retry skips the level's tip popup.
               if(!this.levelComplete && !this.paused && !this.levelSolved && this.timeRunning && this.timeLeft <= 0) {
                  this.gameOver = true;
                  this.gameRunning = false;
                  this.timeRunning = false;
                  this.timedOut = true;
               }

               // When timeoutSeconds reaches exactly 3, the same level is rebuilt with 60 seconds
               // and play resumes; resetLevel clears timeoutSeconds as well.
               if(this.timeoutSeconds == 3 && this.level > 0 && this.level <= 30) {
                  this.timeRunning = true;
                  this.timeLeft = 60;
                  this.gameOver = false;
                  this.gameRunning = true;
                  this.clearLevelData();
                  this.resetLevel();
                  this.timeoutSeconds = 0;
                  this.timedOut = false;
               }

               this.repaint();
            }
         }
      }

   }

   /**
    * The platform calls this when the canvas leaves the screen. During play it saves progress,
    * stops the game behind the exit prompt, stops the timer and releases the game music, so
    * returning shows the prompt. On the menu it releases the menu player, and clearing
    * menuMusicLoaded makes the next menu paint start the tune again.
    */
   public final void hideNotify() {
      try {
         if(this.screenState == 12) {
            this.saveProgress();
            this.gameRunning = false;
            this.exitPrompt = true;
            this.stopTimer();
            if(this.bgmPlayer != null) {
               this.bgmPlayer.stop();
               this.bgmPlayer.deallocate();
               this.bgmPlayer = null;
            }
         }

         this.menuMusicLoaded = 0;
         if(this.screenState == 7 && this.menuPlayer != null) {
            this.menuPlayer.stop();
            this.menuPlayer.deallocate();
            this.menuPlayer = null;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Sleeps the calling thread. Every caller is in run, so the whole loop, including movement and
    * repaint requests, halts for that time.
    */
   private static void pause(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   // Records the highest level reached and the level to continue from.
   private void saveProgress() {
      // The best-level store's first record is read into bestLevel, which keeps its previous value
      // (0 at start) when the store is empty.
      this.saveStore.openStore("puzzlegame1");
      this.bestLevels = this.saveStore.readAll();
      if(this.bestLevels.size() > 0) {
         this.bestLevel = Integer.parseInt(this.bestLevels.elementAt(0).toString());
      }

      this.saveStore.closeStore();
      // The record is replaced only when the current level is higher and above 1. With best 7 and
      // level 9, the store is deleted and recreated holding "9"; with level 5, nothing changes.
      if(this.bestLevel < this.level && this.level > 1) {
         if(this.bestLevels.size() > 0) {
            PuzzleStore.deleteStore("puzzlegame1");
         }

         this.saveStore.openStore("puzzlegame1");
         this.saveStore.addRecord(String.valueOf(this.level));
         this.saveStore.closeStore();
      }

      // The continue store is emptied first and then holds the current level for levels 1 to 29.
      // After level 30 no continue record remains.
      this.saveStore.openStore("puzzlegame");
      this.savedLevels = this.saveStore.readAll();
      this.saveStore.closeStore();
      if(this.savedLevels.size() > 0) {
         PuzzleStore.deleteStore("puzzlegame");
      }

      if(this.level > 0 && this.level <= 29) {
         this.saveStore.openStore("puzzlegame");
         this.saveStore.addRecord(String.valueOf(this.level));
         this.saveStore.closeStore();
      }

   }

   protected final void keyPressed(int keyCode) {
      Graphics g = this.getGraphics();
      // Both game actions and number keys are accepted, so the arrow keys and 2, 4, 6, 8 and 5
      // work alike.
      int action = this.getGameAction(keyCode);
      switch(this.screenState) {
      case 1:
         // On the continue screen, # returns to the menu.
         if(keyCode == Canvas.KEY_POUND) {
            this.menuMusicLoaded = 0;
            this.screenState = 7;
            this.repaint();
            return;
         }
         break;
      case 2:
         // Selector navigation keeps selectedLevel between 1 and level and moves the hand with it.
         // RIGHT wraps from the fifth column to the first column of the next row, and LEFT wraps
         // to the end of the row above. DOWN and UP jump five levels and are refused when the
         // target would be locked or below 1.
         if(action != Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
            if(action != Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
               if(action != Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                  if((action == Canvas.UP || keyCode == Canvas.KEY_NUM2) && this.selectedLevel > 5) {
                     this.selectedLevel -= 5;
                     this.handSprite.setPosition(this.handSprite.getX(), this.handSprite.getY() - this.getHeight() / 7);
                  }
               } else if(this.level > this.selectedLevel + 4) {
                  this.selectedLevel += 5;
                  this.handSprite.setPosition(this.handSprite.getX(), this.handSprite.getY() + this.getHeight() / 7);
               }
            } else if(this.selectedLevel > 1) {
               --this.selectedLevel;
               if(this.handSprite.getX() > 2 * this.handSprite.getWidth()) {
                  this.handSprite.move(-this.tileStep, 0);
               } else {
                  this.handSprite.setPosition(this.tileStep * 5 - 25, this.handSprite.getY() - this.getHeight() / 7);
               }
            }
         } else if(this.selectedLevel < this.level) {
            ++this.selectedLevel;
            // The hand wraps once its right edge would reach 5 * tileStep, that is, after the
            // fifth column.
            if(this.handSprite.getX() + this.handSprite.getWidth() < 5 * this.tileStep) {
               this.handSprite.move(this.tileStep, 0);
            } else {
               this.handSprite.setPosition(this.handSprite.getWidth(), this.handSprite.getY() + this.getHeight() / 7);
            }
         }

         // FIRE starts the highlighted level. From here on, level is the level being played rather
         // than the highest unlocked one.
         if(action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            if(!this.gameRunning) {
               this.gameRunning = true;
            }

            this.level = this.selectedLevel;
            this.playBgm();
            this.resetLevel();
            this.screenState = 12;
            this.repaint();
            return;
         }
         break;
      case 3:
         if(keyCode == Canvas.KEY_POUND || action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            this.menuMusicLoaded = 0;
            this.screenState = 7;
            this.repaint();
            return;
         }
         break;
      case 4:
         // Sound screen: LEFT lowers the volume to a floor of 0, and reaching 0 turns sound off.
         // RIGHT raises it to at most 5 and turns sound on. Live players get the new 0 to 100
         // level at once.
         if(action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            if(this.volumeLevel > 0) {
               --this.volumeLevel;
            }

            if(this.bgmPlayer != null) {
               this.bgmVolume.setLevel(this.volumeLevel * 20);
            }

            if(this.menuPlayer != null) {
               this.menuVolume.setLevel(this.volumeLevel * 20);
            }

            if(this.volumeLevel == 0) {
               this.soundOn = false;
            }
         }

         this.screenState = 4;
         this.repaint();
         if(action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            if(this.volumeLevel < 5) {
               ++this.volumeLevel;
            }

            this.soundOn = true;
            if(this.bgmPlayer != null) {
               this.bgmVolume.setLevel(this.volumeLevel * 20);
            }

            if(this.menuPlayer != null) {
               this.menuVolume.setLevel(this.volumeLevel * 20);
            }
         }

         this.screenState = 4;
         this.repaint();
         // #, FIRE or 5 leaves the sound screen; clearing menuMusicLoaded makes the menu restart
         // its tune at the new volume.
         if(keyCode == Canvas.KEY_POUND || action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            this.menuMusicLoaded = 0;
            this.screenState = 7;
            this.repaint();
            return;
         }
         break;
      case 5:
         if(keyCode == Canvas.KEY_POUND || action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            this.menuMusicLoaded = 0;
            this.screenState = 7;
            this.repaint();
            return;
         }
         break;
      case 7:
         // UP and DOWN move the menu selection with wrap-around, over 1 to 6 with CONTINUE shown
         // and 2 to 6 without it; for example, UP from 2 without CONTINUE goes to 6. FIRE switches
         // to the state numbered like the selection and releases the menu player.
         if(action != Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            if(action != Canvas.UP && keyCode != Canvas.KEY_NUM2) {
               if(action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                  this.screenState = this.menuSelection;

                  try {
                     if(this.menuPlayer != null) {
                        this.menuPlayer.stop();
                        this.menuPlayer.deallocate();
                        this.menuPlayer = null;
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  // NEWGAME: the selector starts at level 1, and level is loaded from the
                  // best-level store (1 when the store is empty), which limits how far the hand
                  // can go. The selector sprites are created here on each visit, and tileStep
                  // spaces the slots 25 pixels wider than one unlock frame.
                  if(this.screenState == 2) {
                     this.selectedLevel = 1;
                     this.blocked = false;
                     this.gameRunning = true;
                     this.selectedLevel = 1;
                     this.saveStore.openStore("puzzlegame1");
                     this.bestLevels = this.saveStore.readAll();
                     if(this.bestLevels.size() > 0) {
                        this.level = Integer.parseInt(this.bestLevels.elementAt(0).toString());
                     } else {
                        this.level = 1;
                     }

                     this.saveStore.closeStore();

                     try {
                        g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
                        this.lockSprite = new Sprite(Image.createImage("/lock.png"));
                        this.handSprite = new Sprite(Image.createImage("/hand.png"));
                        this.unlockImage = Image.createImage("/unlock.png");
                        this.unlockSprite = new Sprite(this.unlockImage, this.unlockImage.getWidth() / 5, this.unlockImage.getHeight() / 6);
                        // The hand starts beside slot 1, at height / 7 - height / 14.
                        this.handSprite.setPosition(this.handSprite.getWidth(), this.getHeight() / 7 - this.getHeight() / 14);
                        this.tileStep = this.unlockSprite.getWidth() + 25;
                     } catch (Exception e) {
                     }
                  }
               }
            } else {
               --this.menuSelection;
               if(this.menuHasContinue) {
                  if(this.menuSelection <= 0) {
                     this.menuSelection = 6;
                  }
               } else if(this.menuSelection < 2) {
                  this.menuSelection = 6;
               }
            }
         } else {
            ++this.menuSelection;
            if(this.menuHasContinue) {
               if(this.menuSelection > 6) {
                  this.menuSelection = 1;
               }
            } else if(this.menuSelection > 6) {
               this.menuSelection = 2;
            }
         }

         this.repaint();
         return;
      case 12:
         // Each move needs the game running, no move in progress, no game over and at least one
         // egg able to leave its edge. It is refused when the egg that would walk into the other
         // egg stands on a breaking tile with the other egg's sprite exactly one cell away in that
         // direction. Starting a move resets both eggs to frame 0, clears moveRequest and
         // moveSteps, and hides the bonus sprites.
         if(!this.blocked && !this.eggsMatched) {
            if(action != Canvas.UP && keyCode != Canvas.KEY_NUM2) {
               if(action != Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                  if(action != Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
                     if((action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) && this.gameRunning && !this.movingDown && !this.movingUp && !this.movingRight && !this.movingLeft && !this.gameOver && (this.blueCol > 0 || this.orangeCol < 6) && (this.levelLayer.getCell(this.blueCol, this.blueRow) != this.breakingTile || this.orangeEggSprite.getX() != this.blueEggSprite.getX() - this.levelLayer.getCellWidth() || this.orangeEggSprite.getY() != this.blueEggSprite.getY())) {
                        this.orangeEggSprite.setFrame(0);
                        this.blueEggSprite.setFrame(0);
                        this.moveRequest = 0;
                        this.movingRight = true;
                        this.moveSteps = 0;
                        this.bonusSprite1.setVisible(false);
                        this.bonusSprite2.setVisible(false);
                     }
                  } else if(this.gameRunning && !this.movingDown && !this.movingUp && !this.movingRight && !this.movingLeft && !this.gameOver && (this.orangeCol > 0 || this.blueCol < 6) && (this.levelLayer.getCell(this.orangeCol, this.orangeRow) != this.breakingTile || this.orangeEggSprite.getX() != this.blueEggSprite.getX() + this.levelLayer.getCellWidth() || this.orangeEggSprite.getY() != this.blueEggSprite.getY())) {
                     this.orangeEggSprite.setFrame(0);
                     this.blueEggSprite.setFrame(0);
                     this.moveRequest = 0;
                     this.movingLeft = true;
                     this.moveSteps = 0;
                     this.bonusSprite1.setVisible(false);
                     this.bonusSprite2.setVisible(false);
                  }
               } else if(this.gameRunning && !this.movingDown && !this.movingUp && !this.movingRight && !this.movingLeft && !this.gameOver && (this.blueRow > 0 || this.orangeRow < 6) && (this.levelLayer.getCell(this.blueCol, this.blueRow) != this.breakingTile || this.orangeEggSprite.getY() != this.blueEggSprite.getY() - this.levelLayer.getCellHeight() || this.orangeEggSprite.getX() != this.blueEggSprite.getX())) {
                  this.orangeEggSprite.setFrame(0);
                  this.blueEggSprite.setFrame(0);
                  this.moveRequest = 0;
                  this.movingUp = true;
                  this.moveSteps = 0;
                  this.bonusSprite1.setVisible(false);
                  this.bonusSprite2.setVisible(false);
               }
            } else if(this.gameRunning && !this.movingDown && !this.movingUp && !this.movingRight && !this.movingLeft && !this.gameOver && (this.orangeRow > 0 || this.blueRow < 6) && (this.levelLayer.getCell(this.orangeCol, this.orangeRow) != this.breakingTile || this.orangeEggSprite.getY() != this.blueEggSprite.getY() + this.levelLayer.getCellHeight() || this.orangeEggSprite.getX() != this.blueEggSprite.getX())) {
               this.orangeEggSprite.setFrame(0);
               this.blueEggSprite.setFrame(0);
               this.moveRequest = 0;
               this.movingDown = true;
               this.moveSteps = 0;
               this.bonusSprite1.setVisible(false);
               this.bonusSprite2.setVisible(false);
            }
         }

         // FIRE or 5 closes both tip popups at once and resets their timers.
         if(keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            this.popup1Timer = 0;
            this.popup1Shown = false;
            this.popup1Sprite.setVisible(false);
            this.popup2Timer = 0;
            this.popup2Shown = false;
            this.popup2Sprite.setVisible(false);
         }

         // 0 restarts the current level while the game runs; the restarted flag keeps the tip
         // popup from reappearing.
         if(keyCode == Canvas.KEY_NUM0) {
            this.levelRestarted = true;
            if(this.levelRestarted && this.gameRunning && this.level > 0 && this.level <= 30) {
               this.levelSolved = false;
               this.levelComplete = false;
               this.bonusSprite1.setVisible(false);
               this.bonusSprite2.setVisible(false);
               this.clearLevelData();
               this.resetLevel();
            }
         }

         // * works as a toggle. With the exit prompt up, it dismisses the prompt and rebuilds the
         // game player, then resumes after level 30 or otherwise leaves the game paused. While an
         // unfinished level is playing, it pauses by stopping the music and the timer. When the
         // game is stopped, it resumes the music and starts a new timer.
         if(keyCode == Canvas.KEY_STAR) {
            if(this.exitPrompt) {
               this.exitPrompt = false;
               this.createBgmPlayer();
               if(this.level >= 30 && this.levelComplete) {
                  this.paused = false;
                  this.gameRunning = true;
                  this.resumeBgm();
               } else {
                  this.paused = true;
                  this.gameRunning = false;
               }
            } else if(this.gameRunning) {
               if(this.level <= 30 && !this.levelComplete) {
                  try {
                     if(this.bgmPlayer != null) {
                        this.bgmPlayer.stop();
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  this.paused = true;
                  this.gameRunning = false;
                  this.stopTimer();
               }
            } else if(!this.gameRunning) {
               this.menuMusicLoaded = 0;
               this.resumeBgm();
               this.paused = false;
               this.gameRunning = true;
               this.exitPrompt = false;
               this.startTimer();
            }

            this.repaint();
         }

         // With the exit prompt up, # confirms exit through the closing ad; otherwise it returns
         // to the menu. After level 30 the continue record is deleted and the menu leaves out
         // CONTINUE. On earlier levels progress is saved and CONTINUE is offered, and state 1
         // later resumes from the fields still in memory.
         if(keyCode == Canvas.KEY_POUND) {
            if(this.exitPrompt) {
               this.showEndAd();
               this.repaint();
               return;
            }

            if(this.level >= 30 && this.levelComplete) {
               this.popup1Timer = 0;
               this.popup1Shown = false;
               this.popup1Sprite.setVisible(false);
               this.popup2Timer = 0;
               this.popup2Shown = false;
               this.popup2Sprite.setVisible(false);
               this.menuHasContinue = false;
               this.gameRunning = false;
               this.paused = false;
               this.stopTimer();
               this.selectedLevel = 1;
               this.saveStore.openStore("puzzlegame");
               this.savedLevels = this.saveStore.readAll();
               this.saveStore.closeStore();
               if(this.savedLevels.size() > 0) {
                  PuzzleStore.deleteStore("puzzlegame");
               }

               this.saveStore.openStore("puzzlegame1");
               this.bestLevels = this.saveStore.readAll();
               if(this.bestLevels.size() > 0) {
                  this.bestLevel = Integer.parseInt(this.bestLevels.elementAt(0).toString());
               }

               this.saveStore.closeStore();
               // Same rule as saveProgress: the best record is replaced only when level is above
               // the stored best and above 1, e.g. best 29 and level 30 writes "30".
               if(this.bestLevel < this.level && this.level > 1) {
                  if(this.bestLevels.size() > 0) {
                     PuzzleStore.deleteStore("puzzlegame1");
                  }

                  this.saveStore.openStore("puzzlegame1");
                  this.saveStore.addRecord(String.valueOf(this.level));
                  this.saveStore.closeStore();
               }

               this.stopBgm();
               this.menuMusicLoaded = 0;
            } else {
               this.popup1Timer = 0;
               this.popup1Shown = false;
               this.popup1Sprite.setVisible(false);
               this.popup2Timer = 0;
               this.popup2Shown = false;
               this.popup2Sprite.setVisible(false);
               this.gameRunning = false;
               this.paused = false;
               this.stopTimer();
               this.selectedLevel = 1;
               this.saveProgress();
               this.saveStore.openStore("puzzlegame1");
               this.bestLevels = this.saveStore.readAll();
               if(this.bestLevels.size() > 0) {
                  this.bestLevel = Integer.parseInt(this.bestLevels.elementAt(0).toString());
               }

               this.saveStore.closeStore();
               if(this.bestLevel < this.level && this.level > 1) {
                  if(this.bestLevels.size() > 0) {
                     PuzzleStore.deleteStore("puzzlegame1");
                  }

                  this.saveStore.openStore("puzzlegame1");
                  this.saveStore.addRecord(String.valueOf(this.level));
                  this.saveStore.closeStore();
               }

               // The game player is released so the menu's first paint can start its own tune.
               this.stopBgm();
               this.menuMusicLoaded = 0;
               this.menuHasContinue = true;
            }

            this.screenState = 7;
            this.repaint();
         }
         break;
      default:
         break;
      }
   }
}
