/*
 * Runs a catching game on a 3x3 grid of bins, where balls fly in from six side lanes (two per row)
 * and the player triggers bins with the number keys or by tapping. startGame resets the counters
 * and calls loadAssets, which builds the sprites, the grid and the HUD. The tag-3 event then
 * starts play. After that, update and handleEvent queue lane bits through spawnBall, and tag-4
 * anchor nodes turn each queued bit into a launched Racer. The ballScored, ballMissed and
 * ballHitGround callbacks change score, combo, lives and sick bins. handleEvent's tag-1 case frees
 * lanes and shows the end panel once lives run out and the last pending ball is gone.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The sprite-sheet rectangles are static and chosen once from Game.unitSize; everything else is
 * per-game state, set in startGame and loadAssets.
 */
public final class GameScreen2 extends GameScene {
   // When set, the keypad rows are mirrored: keys 1-3 hit the back row.
   private boolean flipKeypad = true;

   // Layout of the catchem.png sprite sheet, scaled by the unit size.
   private static int livesIconX;
   private static int livesIconY;
   private static int livesIconWidth;
   private static int livesIconHeight;
   private static int spareIconX;
   private static int spareIconY;
   private static int spareIconWidth;
   private static int spareIconHeight;
   private static int comboIconX;
   private static int comboIconY;
   private static int comboIconWidth;
   private static int comboIconHeight;
   private static int shardEasyX;
   private static int shardEasyY;
   private static int shardEasyWidth;
   private static int shardEasyHeight;
   private static int shardMediumX;
   private static int shardMediumY;
   private static int shardMediumWidth;
   private static int shardMediumHeight;
   private static int shardHardX;
   private static int shardHardY;
   private static int shardHardWidth;
   private static int shardHardHeight;
   private static int splashEasyX;
   private static int splashEasyY;
   private static int splashEasyWidth;
   private static int splashEasyHeight;
   private static int splashMediumX;
   private static int splashMediumY;
   private static int splashMediumWidth;
   private static int splashMediumHeight;
   private static int splashHardX;
   private static int splashHardY;
   private static int splashHardWidth;
   private static int splashHardHeight;
   private static int ballEasyX;
   private static int ballEasyY;
   private static int ballEasyWidth;
   private static int ballEasyHeight;
   private static int ballMediumX;
   private static int ballMediumY;
   private static int ballMediumWidth;
   private static int ballMediumHeight;
   private static int ballHardX;
   private static int ballHardY;
   private static int ballHardWidth;
   private static int ballHardHeight;

   /**
    * Denominator of the bonus-ball roll in spawnBall. Each bonus ball spawned raises it by one (1
    * in 10, then 1 in 11, and so on), and startGame does not reset it.
    */
   private int bonusChance = 10;
   /**
    * Number of update ticks between timed spawns. It starts at 36 in startGame and falls by one on
    * normal catches that make catchCount even, down to 12.
    */
   private int spawnInterval;
   /**
    * Denominator of the bad-ball roll, starting at 12. Bad balls are only possible once it is
    * below 10, and it falls by one on normal catches that make catchCount a multiple of 5, down to
    * a 1 in 2 chance.
    */
   private int badBallChance;
   /**
    * Starts at 5. Bonus balls raise it to at most 9, loseLife lowers it, and reaching 0 sets
    * gameOver.
    */
   private int lives;
   /**
    * Run of normal catches. It multiplies the points of each catch and is cleared by a lost life
    * or a bad catch.
    */
   private int combo;
   private Sprite livesIcon;
   private Sprite comboIcon;
   private Sprite easyBinBody;
   private Sprite easyBinFront;
   private Sprite mediumBinBody;
   private Sprite mediumBinFront;
   private Sprite hardBinBody;
   private Sprite hardBinFront;
   private Sprite easyExplosion;
   private Sprite mediumExplosion;
   private Sprite hardExplosion;
   private Sprite easyBinHint;
   private Sprite mediumBinHint;
   private Sprite hardBinHint;
   private Sprite sickEasyBinBody;
   private Sprite sickEasyBinFront;
   private Sprite sickMediumBinBody;
   private Sprite sickMediumBinFront;
   private Sprite sickHardBinBody;
   private Sprite sickHardBinFront;
   /**
    * Normal-ball sprites indexed by launch row (0 easy, 1 medium, 2 hard). The bonus and three
    * bad-ball arrays use the same index, which handleEvent picks from the lane bit.
    */
   private Sprite[] ballSprites;
   private Sprite[] bonusBallSprites;
   private Sprite[] badBallSpritesA;
   private Sprite[] badBallSpritesB;
   private Sprite[] badBallSpritesC;
   /**
    * One shard and one splash per size, in easy, medium, hard order. ballMissed picks a shard by
    * width, and handleEvent matches the splash by that same width.
    */
   private Sprite[] shardSprites;
   private Sprite[] splashSprites;
   private Node introActor;
   /**
    * Bins indexed [column][row]. Row 0 is the front row at depth 3500, and each bin's arg 1 holds
    * its row for the sick and healthy sprite swaps.
    */
   private Racer2[][] cells;
   /**
    * Bit set of lanes with a ball in flight. handleEvent sets a lane's bit when it launches and
    * clears it when that ball's tag-1 event arrives.
    */
   private int activeLanes;
   /**
    * Partner bit of the lane last queued (1 and 2, 4 and 8, 16 and 32). spawnBall skips it next
    * time, so two balls in a row do not start from both ends of one row unless every other lane is
    * busy.
    */
   private int blockedLane;
   /**
    * Balls queued or in flight. spawnBall increments it and each tag-1 ball event decrements it;
    * when it reaches zero, a new ball is queued or, after game over, the end panel appears.
    */
   private int pendingBalls;
   /**
    * Update ticks since the last spawnBall, which resets it to 0.
    */
   private int spawnTimer;
   /**
    * Counts every ballScored call, whatever the ball kind. Bonus balls are never rolled while it
    * is 10 or less, and it paces the difficulty steps.
    */
   private int catchCount;
   /**
    * Raised by each bad catch and lowered by each heal in resetCell. When it is 0 and lives are at
    * 9 or more, bonus balls are not rolled.
    */
   private int missCount;
   /**
    * FIFO of lane bits from spawnBall. handleEvent's case 4 takes one per anchor from the front,
    * so balls launch in the order they were queued.
    */
   private Vector spawnQueue = new Vector();
   /**
    * Set by loseLife when lives reach 0. It stops timed spawns in update and makes handleEvent
    * show the end panel once the last pending ball is done.
    */
   private boolean gameOver = false;

   static {
      // Lays out catchem.png for each unit size. The top strip holds the lives, spare and combo
      // icons side by side. Below it, each shard size takes three frames across, with its splash
      // frames three shard heights lower. Hard balls sit right of the hard shards, the easy-ball
      // block starts four hard-ball heights below them, and the medium block starts five easy-ball
      // heights below that.
      switch(Game.unitSize) {
         case 8:
            livesIconX = 0;
            livesIconY = 0;
            livesIconWidth = 11;
            livesIconHeight = 8;
            spareIconX = livesIconWidth;
            spareIconY = 0;
            spareIconWidth = 8;
            spareIconHeight = livesIconHeight;
            comboIconX = spareIconX + spareIconWidth;
            comboIconY = 0;
            comboIconWidth = 9;
            comboIconHeight = livesIconHeight;
            shardEasyX = 0;
            shardEasyY = livesIconHeight;
            shardEasyWidth = 3;
            shardEasyHeight = 3;
            shardMediumX = 0 + shardEasyWidth * 3;
            shardMediumY = shardEasyY;
            shardMediumWidth = 2;
            shardMediumHeight = 2;
            // At unit size 8 the hard shard and splash reuse the medium rectangles, and the hard
            // ball sits at a fixed x of 16 instead of after the hard shards.
            shardHardX = shardMediumX;
            shardHardY = shardMediumY;
            shardHardWidth = shardMediumWidth;
            shardHardHeight = shardMediumHeight;
            splashEasyX = 0;
            splashEasyY = shardEasyY + shardEasyHeight * 3;
            splashEasyWidth = shardEasyWidth;
            splashEasyHeight = shardEasyHeight;
            splashMediumX = shardMediumX;
            splashMediumY = shardMediumY + shardMediumHeight * 3;
            splashMediumWidth = shardMediumWidth;
            splashMediumHeight = shardMediumHeight;
            splashHardX = splashMediumX;
            splashHardY = splashMediumY;
            splashHardWidth = splashMediumWidth;
            splashHardHeight = splashMediumHeight;
            ballHardX = 16;
            ballHardY = shardHardY;
            ballHardWidth = 4;
            ballHardHeight = 4;
            ballEasyX = 0;
            ballEasyY = ballHardY + (ballHardHeight << 2);
            ballEasyWidth = 8;
            ballEasyHeight = 8;
            ballMediumX = 0;
            ballMediumY = ballEasyY + ballEasyHeight * 5;
            ballMediumWidth = 5;
            ballMediumHeight = 5;
            break;
         case 12:
            livesIconX = 0;
            livesIconY = 0;
            livesIconWidth = 16;
            livesIconHeight = 12;
            spareIconX = livesIconWidth;
            spareIconY = 0;
            spareIconWidth = 11;
            spareIconHeight = livesIconHeight;
            comboIconX = spareIconX + spareIconWidth;
            comboIconY = 0;
            comboIconWidth = 14;
            comboIconHeight = livesIconHeight;
            shardEasyX = 0;
            shardEasyY = livesIconHeight;
            shardEasyWidth = 4;
            shardEasyHeight = 4;
            shardMediumX = 0 + shardEasyWidth * 3;
            shardMediumY = shardEasyY;
            shardMediumWidth = 3;
            shardMediumHeight = 3;
            shardHardX = shardMediumX + shardMediumWidth * 3;
            shardHardY = shardEasyY;
            shardHardWidth = 2;
            shardHardHeight = 2;
            splashEasyX = 0;
            splashEasyY = shardEasyY + shardEasyHeight * 3;
            splashEasyWidth = shardEasyWidth;
            splashEasyHeight = shardEasyHeight;
            splashMediumX = shardMediumX;
            splashMediumY = shardMediumY + shardMediumHeight * 3;
            splashMediumWidth = shardMediumWidth;
            splashMediumHeight = shardMediumHeight;
            splashHardX = shardHardX;
            splashHardY = shardHardY + shardHardHeight * 3;
            splashHardWidth = shardHardWidth;
            splashHardHeight = shardHardHeight;
            ballHardX = shardHardX + shardHardWidth * 3;
            ballHardY = shardHardY;
            ballHardWidth = 6;
            ballHardHeight = 6;
            ballEasyX = 0;
            ballEasyY = ballHardY + (ballHardHeight << 2);
            ballEasyWidth = 12;
            ballEasyHeight = 12;
            ballMediumX = 0;
            ballMediumY = ballEasyY + ballEasyHeight * 5;
            ballMediumWidth = 8;
            ballMediumHeight = 8;
            break;
         case 24:
            livesIconX = 0;
            livesIconY = 0;
            livesIconWidth = 32;
            livesIconHeight = 24;
            spareIconX = livesIconWidth;
            spareIconY = 0;
            spareIconWidth = 22;
            spareIconHeight = livesIconHeight;
            comboIconX = spareIconX + spareIconWidth;
            comboIconY = 0;
            comboIconWidth = 28;
            comboIconHeight = livesIconHeight;
            shardEasyX = 0;
            shardEasyY = livesIconHeight;
            shardEasyWidth = 8;
            shardEasyHeight = 8;
            shardMediumX = 0 + shardEasyWidth * 3;
            shardMediumY = shardEasyY;
            shardMediumWidth = 6;
            shardMediumHeight = 6;
            shardHardX = shardMediumX + shardMediumWidth * 3;
            shardHardY = shardEasyY;
            shardHardWidth = 4;
            shardHardHeight = 4;
            splashEasyX = 0;
            splashEasyY = shardEasyY + shardEasyHeight * 3;
            splashEasyWidth = shardEasyWidth;
            splashEasyHeight = shardEasyHeight;
            splashMediumX = shardMediumX;
            splashMediumY = shardMediumY + shardMediumHeight * 3;
            splashMediumWidth = shardMediumWidth;
            splashMediumHeight = shardMediumHeight;
            splashHardX = shardHardX;
            splashHardY = shardHardY + shardHardHeight * 3;
            splashHardWidth = shardHardWidth;
            splashHardHeight = shardHardHeight;
            ballHardX = shardHardX + shardHardWidth * 3;
            ballHardY = shardHardY;
            ballHardWidth = 12;
            ballHardHeight = 12;
            ballEasyX = 0;
            ballEasyY = ballHardY + (ballHardHeight << 2);
            ballEasyWidth = 24;
            ballEasyHeight = 24;
            ballMediumX = 0;
            ballMediumY = ballEasyY + ballEasyHeight * 5;
            ballMediumWidth = 16;
            ballMediumHeight = 16;
            break;
         case 36:
            livesIconX = 0;
            livesIconY = 0;
            livesIconWidth = 48;
            livesIconHeight = 36;
            spareIconX = livesIconWidth;
            spareIconY = 0;
            spareIconWidth = 32;
            spareIconHeight = livesIconHeight;
            comboIconX = spareIconX + spareIconWidth;
            comboIconY = 0;
            comboIconWidth = 44;
            comboIconHeight = livesIconHeight;
            shardEasyX = 0;
            shardEasyY = livesIconHeight;
            shardEasyWidth = 12;
            shardEasyHeight = 12;
            shardMediumX = 0 + shardEasyWidth * 3;
            shardMediumY = shardEasyY;
            shardMediumWidth = 8;
            shardMediumHeight = 8;
            shardHardX = shardMediumX + shardMediumWidth * 3;
            shardHardY = shardEasyY;
            shardHardWidth = 6;
            shardHardHeight = 6;
            splashEasyX = 0;
            splashEasyY = shardEasyY + shardEasyHeight * 3;
            splashEasyWidth = shardEasyWidth;
            splashEasyHeight = shardEasyHeight;
            splashMediumX = shardMediumX;
            splashMediumY = shardMediumY + shardMediumHeight * 3;
            splashMediumWidth = shardMediumWidth;
            splashMediumHeight = shardMediumHeight;
            splashHardX = shardHardX;
            splashHardY = shardHardY + shardHardHeight * 3;
            splashHardWidth = shardHardWidth;
            splashHardHeight = shardHardHeight;
            ballHardX = shardHardX + shardHardWidth * 3;
            ballHardY = shardHardY;
            ballHardWidth = 16;
            ballHardHeight = 16;
            ballEasyX = 0;
            ballEasyY = ballHardY + (ballHardHeight << 2);
            ballEasyWidth = 36;
            ballEasyHeight = 36;
            ballMediumX = 0;
            ballMediumY = ballEasyY + ballEasyHeight * 5;
            ballMediumWidth = 24;
            ballMediumHeight = 24;
            break;
         case 48:
            livesIconX = 0;
            livesIconY = 0;
            livesIconWidth = 64;
            livesIconHeight = 48;
            spareIconX = livesIconWidth;
            spareIconY = 0;
            spareIconWidth = 44;
            spareIconHeight = livesIconHeight;
            comboIconX = spareIconX + spareIconWidth;
            comboIconY = 0;
            comboIconWidth = 56;
            comboIconHeight = livesIconHeight;
            shardEasyX = 0;
            shardEasyY = livesIconHeight;
            shardEasyWidth = 16;
            shardEasyHeight = 16;
            shardMediumX = 0 + shardEasyWidth * 3;
            shardMediumY = shardEasyY;
            shardMediumWidth = 12;
            shardMediumHeight = 12;
            shardHardX = shardMediumX + shardMediumWidth * 3;
            shardHardY = shardEasyY;
            shardHardWidth = 8;
            shardHardHeight = 8;
            splashEasyX = 0;
            splashEasyY = shardEasyY + shardEasyHeight * 3;
            splashEasyWidth = shardEasyWidth;
            splashEasyHeight = shardEasyHeight;
            splashMediumX = shardMediumX;
            splashMediumY = shardMediumY + shardMediumHeight * 3;
            splashMediumWidth = shardMediumWidth;
            splashMediumHeight = shardMediumHeight;
            splashHardX = shardHardX;
            splashHardY = shardHardY + shardHardHeight * 3;
            splashHardWidth = shardHardWidth;
            splashHardHeight = shardHardHeight;
            ballHardX = shardHardX + shardHardWidth * 3;
            ballHardY = shardHardY;
            ballHardWidth = 24;
            ballHardHeight = 24;
            ballEasyX = 0;
            ballEasyY = ballHardY + (ballHardHeight << 2);
            ballEasyWidth = 48;
            ballEasyHeight = 48;
            ballMediumX = 0;
            ballMediumY = ballEasyY + ballEasyHeight * 5;
            ballMediumWidth = 32;
            ballMediumHeight = 32;
            break;
         // Fallback layout worked through: shardMediumX = 6*3 = 18, shardHardX = 18 + 4*3 = 30,
         // ballHardX = 30 + 3*3 = 39, ballHardY = 18, ballEasyY = 18 + (8<<2) = 50, and
         // ballMediumY = 50 + 18*5 = 140.
         default:
            livesIconX = 0;
            livesIconY = 0;
            livesIconWidth = 24;
            livesIconHeight = 18;
            spareIconX = livesIconWidth;
            spareIconY = 0;
            spareIconWidth = 17;
            spareIconHeight = livesIconHeight;
            comboIconX = spareIconX + spareIconWidth;
            comboIconY = 0;
            comboIconWidth = 22;
            comboIconHeight = livesIconHeight;
            shardEasyX = 0;
            shardEasyY = livesIconHeight;
            shardEasyWidth = 6;
            shardEasyHeight = 6;
            shardMediumX = 0 + shardEasyWidth * 3;
            shardMediumY = shardEasyY;
            shardMediumWidth = 4;
            shardMediumHeight = 4;
            shardHardX = shardMediumX + shardMediumWidth * 3;
            shardHardY = shardEasyY;
            shardHardWidth = 3;
            shardHardHeight = 3;
            splashEasyX = 0;
            splashEasyY = shardEasyY + shardEasyHeight * 3;
            splashEasyWidth = shardEasyWidth;
            splashEasyHeight = shardEasyHeight;
            splashMediumX = shardMediumX;
            splashMediumY = shardMediumY + shardMediumHeight * 3;
            splashMediumWidth = shardMediumWidth;
            splashMediumHeight = shardMediumHeight;
            splashHardX = shardHardX;
            splashHardY = shardHardY + shardHardHeight * 3;
            splashHardWidth = shardHardWidth;
            splashHardHeight = shardHardHeight;
            ballHardX = shardHardX + shardHardWidth * 3;
            ballHardY = shardHardY;
            ballHardWidth = 8;
            ballHardHeight = 8;
            ballEasyX = 0;
            ballEasyY = ballHardY + (ballHardHeight << 2);
            ballEasyWidth = 18;
            ballEasyHeight = 18;
            ballMediumX = 0;
            ballMediumY = ballEasyY + ballEasyHeight * 5;
            ballMediumWidth = 12;
            ballMediumHeight = 12;
            break;
      }
   }

   public GameScreen2(Constants constants) {
      super(constants);
   }

   // Builds the 3x3 grid of bins; row 0 is the easy (front) row, row 2 the hard (back) row.
   private final void buildGrid() {
    // Rows sit at depths 3500, 6000 and 8500. Columns are gapY apart around x 0, so row 0 uses
    // -700, 0 and 700, and rows 1 and 2, after gapY grows by 300, use -1000, 0 and 1000.
    int rowDepth = 3500;
    int gapY = 700;
    cells = new Racer2[3][3];
    Sprite body = null;
    Sprite track = null;
    for (int row = 0; row < 3; row++) {
       int left = 0 - gapY;

       for (int col = 0; col < 3; col++) {

          switch (row) {
          case 0:
             body = easyBinBody;
             track = easyBinFront;
             break;
          case 1:
             body = mediumBinBody;
             track = mediumBinFront;
             break;
          case 2:
             body = hardBinBody;
             track = hardBinFront;
             break;
          default:
             break;
          }
          // Stored as [col][row], so keyPressed, spawnBall and handleEvent must put the column
          // index first.
          cells[col][row] = new Racer2(this, body, track, left, rowDepth);
          switch (row) {
             case 0:
                // Per-row setup: the row's overlay, the bin's own copy of the row's hint sprite
                // instead of a shared one, the row's hit speed, and arg 1 set to the row number
                // that resetCell and ballScored switch on.
                cells[col][row].setOverlay(easyExplosion != null ? easyExplosion : null);
                cells[col][row].setWheel(easyBinHint.copy());
                cells[col][row].jumpSpeed = GameScene.easyHitSpeed;
                cells[col][row].setArg(1, 0);
                break;
             case 1:
                cells[col][row].setOverlay(mediumExplosion != null ? mediumExplosion : null);
                cells[col][row].setWheel(mediumBinHint.copy());
                cells[col][row].jumpSpeed = GameScene.mediumHitSpeed;
                cells[col][row].setArg(1, 1);
                break;
             case 2:
                cells[col][row].setOverlay(hardExplosion != null ? hardExplosion : null);
                cells[col][row].setWheel(hardBinHint.copy());
                cells[col][row].jumpSpeed = GameScene.hardHitSpeed;
                cells[col][row].setArg(1, 2);
                // The back row gets an enlarged touch area in front of the bin.
                int[] box = cells[col][row].getBodyNode().getBounds();
                // The box is widened by half a unit on each side and raised a full unit at the
                // top, while its bottom edge stays where the bin body's bounds end.
                Node hit = new Node(new Sprite(new ColoredBox(box[0]
                      - Game.unitSize / 2, box[1] - Game.unitSize,
                      box[2] + Game.unitSize, box[3] + Game.unitSize)));
                // Tag 1025 and target let onClick send a tap on this box to the bin's trigger. The
                // box takes the bin body's layer.
                hit.target = cells[col][row];
                hit.tags[2] = 1025;
                hit.listener = this;
                hit.layer = cells[col][row].getBodyNode().layer;
                this.addNode(hit);
                hit.hide();
                break;
             default:
                break;
          }

          this.addNode(cells[col][row]);

          left += gapY;
       }

       // Depth and spacing change only after a whole row is built, so all three bins in a row
       // share the same depth and column gap.
       rowDepth += 2500;

       if (row == 0)
       {
          gapY += 300;
       }

    }
}

   /**
    * Builds the HUD: a score label made from the G_SCORE property plus a colon, and the lives and
    * combo icons. refreshLabels fills in values under the same keys, so it has to run after this.
    */
   public final void initSurface() {
      super.initSurface();
      paddingX = Game.unitSize / 4;
      paddingY = Game.unitSize / 4;
      this.addHudItem("score",
            new Sprite(new TextLabel(Fonts.system, Fonts.bodyBold, app
                  .getProperty("G_SCORE") + ":", null)),
            7, -1, 1);
      this.addHudItem("lives", this.livesIcon, 1,
            0, 2);
      this.addHudItem("combo", this.comboIcon, 2, -1, 2);
      }

   /**
    * Pushes the current score, lives and combo to the HUD items that initSurface created; it is
    * called after any of them change.
    */
   private final void refreshLabels() {
      this.setHudValue("score", this.score);
      this.setHudValue("lives", this.lives);
      this.setHudValue("combo", this.combo);
     }

   // Picks a free launch lane (bits 1..32: two sides for each of the three rows) and queues a ball.
   private final void spawnBall() {
      // Collects lane bits that are neither in flight nor blocked. If all six are taken, one of
      // the six bits is drawn at random, so a lane can be queued again while it is still busy.
      Vector spawnPool = new Vector();
      int bit;
      for (bit = 1; bit <= 32; bit <<= 1) {
         if ((this.activeLanes & bit) == 0 && bit != this.blockedLane) {
            spawnPool.addElement(new Integer(bit));
         }
      }
      if (spawnPool.size() == 0) {
         bit = 1 << Platform.randomInt(6);
      } else {
         bit = ((Integer) spawnPool.elementAt(Platform
               .randomInt(spawnPool.size()))).intValue();
      }
      this.spawnQueue.addElement(new Integer(bit));
      // Each case blocks the other bit of the same pair and decodes lane (the row, 0 to 2) and
      // side (0 for the low bit). For example, bit 8 gives lane 1, side 1 and blocks bit 4.
      int lane = 0, side = 0;
      switch (bit) {
         case 1:
             blockedLane = 1 << 1;
             lane = 0;
             side = 0;
             break;
         case 2:
             blockedLane = 1 << 0;
             lane = 0;
             side = 1;
             break;
         case 4:
             blockedLane = 1 << 3;
             lane = 1;
             side = 0;
             break;
         case 8:
            blockedLane = 1 << 2;
            lane = 1;
            side = 1;
            break;
         case 16:
            blockedLane = 1 << 5;
            lane = 2;
            side = 0;
            break;
         case 32:
             blockedLane = 1 << 4;
            lane = 2;
            side = 1;
            break;
         default:
            break;
      }

      // 0 = normal ball, 1 = bad ball that sickens a bin, 2 = bonus ball that heals one
      int ballKind = 0;
      // A bonus is rolled only after more than 10 catches, and not while lives are 9 or more with
      // no sick bins; it then wins with a 1 in bonusChance chance. Otherwise a bad ball needs
      // badBallChance below 10 and then a 1 in badBallChance roll.
      if ((lives >= 9 && missCount <= 0)
            || catchCount <= 10 || Platform.randomInt(bonusChance) != 0) {
         if (badBallChance < 10
               && Platform.randomInt(badBallChance) == 0) {
            ballKind = 1;
         }
      } else {
         ballKind = 2;
         bonusChance++;
      }

      int direction = lane;

      // Bad balls give no warning. For normal and bonus balls, each healthy (state 1) bin in the
      // lane's row shows frame 2 or 3, by launch side, for 36. The loop variable walks the first
      // (column) index while direction fixes the row.
      if (ballKind != 1) {
         for (int row = 0; row < 3; row++) {
             Racer2 cell = cells[row][direction];
            if (cell.state == 1) {
               if (side == 0) {
                  cell.setFrame(2, 36);
               } else {
                  cell.setFrame(3, 36);
               }
            }
         }
      }

      // The anchor carries the ball kind in arg 0 and tag 4, with a lifetime of 24; handleEvent's
      // case 4 reads the kind back and launches the lane at the front of spawnQueue.
      Node anchor = new Node();
      anchor.tags[2] = 4;
      anchor.setLifetime((short) 24);
      anchor.listener = this;
      anchor.setArg(0, ballKind);
      this.addNode(anchor);
      // A ball counts as pending from the moment it is queued, not from launch, so handleEvent's
      // zero check also waits for balls that have not launched yet. Clearing spawnTimer restarts
      // the countdown in update.
      pendingBalls++;
      spawnTimer = 0;
   }

   /**
    * Adds a Bouncer effect to a floating text node and clips it to the screen width, starting one
    * unit above 0. ballScored applies it to the 1up and points labels.
    */
   private static void tintBin(Node binNode) {
    Effect bounce = new Bouncer(binNode, 16);
    bounce.setProp(3, 0 - Game.unitSize / 4);
    bounce.setProp(10220222, 0);
    bounce.setProp(4, 10);
    binNode.addBehaviour(bounce);
    binNode.setClip(0, 0 - Game.unitSize, Constants.screenWidth, 32767);
    binNode.setFlags((byte) 19);
 }

   /**
    * Puts the bin back to frame 0 with a flip, unless flag 512 is set. ballScored sets that flag
    * on every bin that catches a ball, so those bins skip this reset.
    */
   public final void binLanded(Racer2 slot) {
      if (!slot.hasFlag(512)) {
         slot.setFrame(0, 24);
         slot.flip(3);
      }
   }

   /**
    * Outcomes by colorMode: 2 is a bonus, 1 is bad, anything else is normal. The catch is counted
    * and the bin flagged before the play-state check, so catches made outside play still raise
    * catchCount.
    */
   public final void ballScored(Racer ball, Racer2 slot) {
      ball.dispose();
      catchCount++;
      slot.setFlag(512, true);
      if (state != 1) {
         return;
      }

      if (ball.colorMode == 2) {
         slot.setFrame(1, 24);
         slot.flip(3);
         Constants.playSound(GameScene.scoreSound, 1);
         // Gathers every sick (state 2) bin so the bonus can heal one of them at random.
         Vector sickSlots = new Vector();
         for (int row = 0; row < 3; row++) {
             for (int col = 0; col < 3; col++) {
                if (cells[col][row].state == 2) {
                   sickSlots.addElement(cells[col][row]);
                }
             }
         }
         if (sickSlots.size() == 0) {
             // No sick bin to heal: the bonus ball grants an extra life instead.
             if (lives < 9) {
                lives++;
                // The 1up label is placed at the bin body's x, with y set to the top of its bounds
                // plus half a unit, and is animated by tintBin.
                Node label = new Node(new Sprite(new TextLabel(
                      Fonts.system, app.getTextPalette(), "1up",
                      null)));
                label.layer = slot.layer;
                Node front = slot.getBodyNode();
                label.coords[0] = front.coords[0];
                label.setY(front.getBounds()[1]
                      + Game.unitSize / 2);
                this.addNode(label);
                tintBin(label);
                this.refreshLabels();
            }
         } else {

             resetCell((Racer2) sickSlots.elementAt(Platform.randomInt(sickSlots.size())));
         }
         return;
      }

      // A bad ball clears combo, swaps the bin to its row's sick sprites, drops its overlay and
      // marks it state 2 until resetCell heals it. No life is lost and no points are scored.
      if (ball.colorMode == 1) {
         combo =  0;
         switch (slot.getArg(1)) {
            case 0:
               slot.setBody(sickEasyBinBody);
               slot.setTrack(sickEasyBinFront);
               slot.setOverlay((Sprite)null);
               break;
            case 1:
               slot.setBody(sickMediumBinBody);
               slot.setTrack(sickMediumBinFront);
               slot.setOverlay((Sprite)null);
               break;
            case 2:
               slot.setBody(sickHardBinBody);
               slot.setTrack(sickHardBinFront);
               slot.setOverlay((Sprite)null);
               break;
            default:
               break;
         }
         slot.setFrame(-1, -1);
         slot.state = 2;
         missCount++;
         this.refreshLabels();
         Constants.playSound(GameScene.groundSound, 1);
         return;
      }

      // Normal catch: play the score frame, raise combo first so this catch counts in its own
      // points, and heal the bin if it was sick.
      slot.setFrame(1, 24);
      slot.flip(3);
      Constants.playSound(GameScene.scoreSound, 1);
      combo++;
      if (slot.state == 2) {
         resetCell(slot);
      }
      int row = 0, col = 0;
      int lanePoints = 0, rowMultiplier = 0;
      // The search stores the first index (the column) in row and the second (the row) in col. So
      // below, row chooses lanePoints by column and col chooses the multiplier by bin row.
      outer: for (int chainRow = 0; chainRow < 3; chainRow++) {
         for (int chainCol = 0; chainCol < 3; chainCol++) {
            if (cells[chainCol][chainRow] == slot) {
               row = chainCol;
               col = chainRow;
               break outer;
            }
         }
      }
      // Bins farther from the ball's launch side are worth more.
      switch (ball.slot) {
         // Balls from bits 1, 4 or 16 score 10, 5 and 1 in columns 0, 1 and 2; balls from bits 2,
         // 8 or 32 score 1, 5 and 10.
         case 1:
         case 4:
         case 16:
            switch (row) {
               case 0:
                  lanePoints = 10;
                  break;
               case 1:
                  lanePoints = 5;
                  break;
               case 2:
                  lanePoints = 1;
                  break;
               default:
                  break;
            }
            break;
         case 2:
         case 8:
         case 32:
            switch (row) {
               case 0:
                  lanePoints = 1;
                  break;
               case 1:
                  lanePoints = 5;
                  break;
               case 2:
                  lanePoints = 10;
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
      // Row multiplier: front row 0 gives 3, row 1 gives 2, back row 2 gives 1.
      switch (col) {
         case 0:
            rowMultiplier = 3;
            break;
         case 1:
            rowMultiplier = 2;
            break;
         case 2:
            rowMultiplier = 1;
            break;
         default:
            break;
      }
      // Example: combo 3 after this catch, a row-0 bin (times 3) in column 0, and a ball from bit
      // 1 (10). pointsGained is 9, the label reads 9x10, and the score rises by 90.
      int pointsGained = rowMultiplier * combo;
      Node pop = new Node(new Sprite(new TextLabel(Fonts.system,
            app.getTextPalette(), "" + pointsGained + "x" + lanePoints,
            null)));
      pop.layer = slot.layer;
      Node front = slot.getBodyNode();
      pop.coords[0] = front.coords[0];
      pop.setY(front.getBounds()[1] + Game.unitSize / 2);
      this.addNode(pop);
      tintBin(pop);
      score += pointsGained * lanePoints;
      this.refreshLabels();
      // Difficulty only steps on normal catches, because bonus and bad catches return earlier, so
      // an even count or a multiple of 5 reached on one of those is skipped. spawnInterval runs
      // from 36 down to 12 and badBallChance from 12 down to 2.
      if (catchCount % 2 == 0 && spawnInterval > 12) {
         spawnInterval--;
      }
      if (catchCount % 5 == 0 && badBallChance > 2) {
         badBallChance--;
      }
   }

   // Came to rest on a bin after touching the ground: dropped, as on the ground.
   public final void ballFinished(Racer brick) {
      this.ballMissed(brick);
   }

   public final void ballHitGround(Racer brick) {
      // Acts only once the ball has left the screen. A normal ball costs a life, bonus and bad
      // balls cost nothing, and the ball is disposed either way.
      if (!brick.isOnScreen()) {
         if (brick.colorMode == 0) {
            this.loseLife();
         }
         brick.dispose();
      }
   }

   // Ball hit the ground: breaks it into shards matching its size.
   public final void ballMissed(Racer ball) {
      // Only balls carrying flag 64 break; others are left as they are. Only normal balls play the
      // ground sound and cost a life.
      if (ball.hasFlag(64)) {
         if (ball.colorMode == 0) {
            Constants.playSound(GameScene.groundSound, 1);
            this.loseLife();
         }
         ball.dispose();
         // Shard size is the ball width plus one, divided by three. With the fallback sizes, an
         // 18-wide easy ball gives 6, a 12-wide medium ball 4, and an 8-wide hard ball 3.
         int size = (ball.getWidth() + 1) / 3;
         int pick = 0;
         // Picks candidate 0 when the size exceeds its width, any exact width match, or the nearer
         // of two neighbours when the size falls between them (a tie goes to the later, smaller
         // one); otherwise it picks candidate 2. Example with widths 6, 4 and 3 and size 5:
         // candidate 1 sees 4 < 5 < 6, and |5-6| is not less than |5-4|, so it picks 1.
         for (int cand = 0; cand < 3; cand++) {
            if (shardSprites[cand].getRegion()[2] == size
                  || cand == 2
                  || (cand == 0 && size > shardSprites[cand]
                        .getRegion()[2])) {
               pick = cand;
               break;
            }
            if (shardSprites[cand].getRegion()[2] < size
                  && cand > 0
                  && shardSprites[cand - 1].getRegion()[2] > size) {
               if (Math.abs(size
                     - shardSprites[cand - 1].getRegion()[2]) < Math
                     .abs(size
                           - shardSprites[cand].getRegion()[2])) {
                  pick = cand - 1;
               } else {
                  pick = cand;
               }
               break;
            }
         }
         Sprite chunk = shardSprites[pick];
         // One set of random values drives all six pieces, so they move as a matched group. side
         // is a third of it used as the offset between pieces.
         long side = ball.size;
         int falls = Platform.randomRange(2);
         int swing = Platform.randomRange(15);
         int spread = Platform.randomRange(40);
         // Six pieces: A at top centre, B and C at upper left and right, D and E level with the
         // ball on the left and right, and F at the centre. Each gets tag 2 so handleEvent's case
         // 2 adds a splash for it.
         Node chunkA = new ScrollWidget(this, ball.posX, ball.posY
               - side / 3, ball.depth, prepareFrame(chunk));
         this.addToLayer(chunkA, ball.layer);
         ((ScrollWidget) chunkA).tags[2] = 2;
         chunkA.listener = this;
         chunkA.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
         chunkA.setFlags((byte) 19);
         Animator fallA = new Animator(chunkA);
         // Prop 10220220 scales with the piece's height: A takes the full -spread, B and C three
         // quarters, and D, E and F half. Because of integer division, spread 39 gives 39/4*3 = 27
         // for B and C.
         fallA.setProp(10220220, 0 - spread);
         fallA.setProp(21100210, falls * 3);
         fallA.setProp(21100212, spread << 1);
         chunkA.addBehaviour(fallA);
         Node chunkB = new ScrollWidget(this, ball.posX - side / 3,
               ball.posY - side / 3, ball.depth, prepareFrame(chunk));
         this.addToLayer(chunkB, ball.layer);
         ((ScrollWidget) chunkB).tags[2] = 2;
         chunkB.listener = this;
         chunkB.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
         chunkB.setFlags((byte) 19);
         Animator fallB = new Animator(chunkB);
         fallB.setProp(10220220, 0 - spread / 4 * 3);
         fallB.setProp(21100210, falls * 3);
         fallB.setProp(21100212, spread << 1);
         chunkB.addBehaviour(fallB);
         // The left pieces B and D swing by -swing and the right pieces C and E by +swing; A and F
         // get no Bounce.
         Bounce loseB = new Bounce(chunkB);
         loseB.setProp(10220220, 0 - swing);
         loseB.setProp(21100211, falls);
         chunkB.addBehaviour(loseB);
         Node chunkC = new ScrollWidget(this, ball.posX + side / 3,
               ball.posY - side / 3, ball.depth, prepareFrame(chunk));
         this.addToLayer(chunkC, ball.layer);
         ((ScrollWidget) chunkC).tags[2] = 2;
         chunkC.listener = this;
         chunkC.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
         chunkC.setFlags((byte) 19);
         Animator fallC = new Animator(chunkC);
         fallC.setProp(10220220, 0 - spread / 4 * 3);
         fallC.setProp(21100210, falls * 3);
         fallC.setProp(21100212, spread << 1);
         chunkC.addBehaviour(fallC);
         Bounce loseC = new Bounce(chunkC);
         loseC.setProp(10220220, swing);
         loseC.setProp(21100211, falls);
         chunkC.addBehaviour(loseC);
         Node chunkD = new ScrollWidget(this, ball.posX - side / 3,
               ball.posY, ball.depth, prepareFrame(chunk));
         this.addToLayer(chunkD, ball.layer);
         ((ScrollWidget) chunkD).tags[2] = 2;
         chunkD.listener = this;
         chunkD.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
         chunkD.setFlags((byte) 19);
         Animator fallD = new Animator(chunkD);
         fallD.setProp(10220220, 0 - spread / 2);
         fallD.setProp(21100210, falls * 3);
         fallD.setProp(21100212, spread << 1);
         chunkD.addBehaviour(fallD);
         Bounce loseD = new Bounce(chunkD);
         loseD.setProp(10220220, 0 - swing);
         loseD.setProp(21100211, falls);
         chunkD.addBehaviour(loseD);
         Node chunkE = new ScrollWidget(this, ball.posX + side / 3,
               ball.posY, ball.depth, prepareFrame(chunk));
         this.addToLayer(chunkE, ball.layer);
         ((ScrollWidget) chunkE).tags[2] = 2;
         chunkE.listener = this;
         chunkE.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
         chunkE.setFlags((byte) 19);
         Animator fallE = new Animator(chunkE);
         fallE.setProp(10220220, 0 - spread / 2);
         fallE.setProp(21100210, falls * 3);
         fallE.setProp(21100212, spread << 1);
         chunkE.addBehaviour(fallE);
         Bounce loseE = new Bounce(chunkE);
         loseE.setProp(10220220, swing);
         loseE.setProp(21100211, falls);
         chunkE.addBehaviour(loseE);
         Node chunkF = new ScrollWidget(this, ball.posX, ball.posY,
               ball.depth, prepareFrame(chunk));
         this.addToLayer(chunkF, ball.layer);
         ((ScrollWidget) chunkF).tags[2] = 2;
         chunkF.listener = this;
         chunkF.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
         chunkF.setFlags((byte) 19);
         Animator fallF = new Animator(chunkF);
         fallF.setProp(10220220, 0 - spread / 2);
         fallF.setProp(21100210, falls * 3);
         fallF.setProp(21100212, spread << 1);
         chunkF.addBehaviour(fallF);
      }
   }

   public final void ballTouched(Racer ball, Racer2 slot) {
      // Sets the ball's gravity to 20 in fixed point. Unless the bin is showing the score frame 1,
      // it plays frame 4 for 6 and bounces the bin.
      ball.gravity = FixedMath.toFixed(20L);
      if (slot.getFrame() != 1) {
         slot.setFrame(4, 6);
         slot.startBounce(2);
      }
   }

   // Restores a sick bin to its healthy look.
   private final void resetCell(Racer2 slot) {
      // Switches on arg 1, the bin's row, to restore the healthy body, front and overlay that
      // buildGrid set.
      switch (slot.getArg(1)) {
         case 0:
            slot.setBody(easyBinBody);
            slot.setTrack(easyBinFront);
            slot.setOverlay(easyExplosion);
            break;
         case 1:
            slot.setBody(mediumBinBody);
            slot.setTrack(mediumBinFront);
            slot.setOverlay(mediumExplosion);
            break;
         case 2:
            slot.setBody(hardBinBody);
            slot.setTrack(hardBinFront);
            slot.setOverlay(hardExplosion);
            break;
         default:
            break;
      }
      // Both callers pass only state-2 bins, so each missCount decrement here pairs with a bad
      // catch's increment.
      slot.setFrame(-1, 24);
      slot.setFrame(1, 24);
      slot.flip(3);
      slot.state = 1;
      missCount--;
   }

   private final void loseLife() {
      // Ignored outside play and once lives are 0, so lives never go below 0. The last life only
      // sets gameOver and leaves state as it is, so balls already in flight finish.
      if (state != 1) {
         return;
      }
      if (lives == 0) {
         return;
      }

      combo =  0;
      lives--;
      this.refreshLabels();
      if (lives == 0) {
         gameOver = true;
      }
   }

   public final void handleEvent(Node actor) {
      // Routes node events by tag 2: 1 is a ball finishing, 2 a shard piece, 3 the start timer, 4
      // a spawn anchor, and 1024 the end panel.
      switch (actor.tags[2]) {
         case 1: {
            Racer brick = (Racer) actor;
            // Clearing the ball's lane bit lets spawnBall choose that lane again.
            activeLanes &= ~brick.slot;
            pendingBalls--;
            // With gameOver set, the end panel waits for the last pending ball. Its text adds the
            // high-score line when app.isHighScore accepts the score, and state 3 lets key and
            // pointer input dismiss it.
            if (gameOver) {
               if (pendingBalls == 0) {
                  Constants.playSound(GameScene.gameOverSound, 1);
                  StringBuffer gameOverText = new StringBuffer();
                  gameOverText.append(app
                        .getProperty("G_GAME_OVER"));
                  if (app.isHighScore(score)) {
                     gameOverText.append(" \n \n ");
                     gameOverText.append(app
                           .getProperty("G_NEW_HIGH_SCORE"));
                  }
                  Node overlay = this.buildPanel(gameOverText.toString(), null, (short) 1024);
                  overlay.listener = this;
                  overlay.layer = 0;
                  layoutScene();
                  state = 3;
                  return;
               }
               break;
            }
            // Keeps play going: when the last ball is done, a new one is queued at once instead of
            // waiting for spawnTimer.
            if (pendingBalls == 0 && this.state == 1) {
               spawnBall();
               return;
            }
            break;
         }
         case 2: {
            ScrollWidget chunk = (ScrollWidget) actor;
            // The splash is chosen by matching the piece's width against the splash widths, which
            // equal the shard widths; any other width falls back to the easy splash. It is placed
            // at the piece's x with y 0.
            Sprite sparkle = splashSprites[0];
            if (chunk.sprite.getRegion()[2] == splashMediumWidth) {
               sparkle = splashSprites[1];
            } else if (chunk.sprite.getRegion()[2] == splashHardWidth) {
               sparkle = splashSprites[2];
            }
            Sprite burst = sparkle.copy();
            burst.setLoopMode(1);
            this.addToLayer(new ScrollWidget(this, FixedMath.toFixed(chunk.coords[0]), 0L, chunk.scale, burst), chunk.layer);
            return;
         }
         case 3: {
            // Tag 3 is the value startGame passes to scheduleTimer; it switches to play and queues
            // the first ball.
            this.state = 1;
            this.spawnBall();
            return;
         }
         case 4: {
            // Launch settings per lane bit. Higher rows start farther out (1200, 1700, 2350), use
            // a smaller ball sprite, less gravity (3.3, 3.1, 2.5) and a faster sideways speed (75,
            // 100, 125). Low bits start at negative x and fly toward positive x, and depth comes
            // from the row's column-0 bin.
            int ballKind = actor.getArg(0);
            resetControls();
            Racer racer = null;
            int row = 0;
            // With an empty queue no ball is launched; the anchor only resets the controls.
            if (this.spawnQueue.size() != 0) {
               int position = ((Integer) this.spawnQueue.elementAt(0))
                     .intValue();
               this.spawnQueue.removeElementAt(0);
               switch (position) {
                  case 1:
                     racer = new Racer(this, ballSprites[0],
                           -1200, -645,
                           (int) FixedMath.toInt(cells[0][0].lane),
                           150);
                     racer.gravity = FixedMath.parse("3.3");
                     racer.launch(FixedMath.toFixed(75L),
                           0L - FixedMath.toFixed(50L));
                     row = 0;
                     break;
                  case 2:
                     racer = new Racer(this, ballSprites[0],
                           1200, -645,
                           (int) FixedMath.toInt(cells[0][0].lane),
                           150);
                     racer.gravity = FixedMath.parse("3.3");
                     racer.launch(FixedMath.toFixed(-75L),
                           0L - FixedMath.toFixed(50L));
                     row = 0;
                     break;
                  case 4:
                     racer = new Racer(this, ballSprites[1],
                           -1700, -645,
                           (int) FixedMath.toInt(cells[0][1].lane),
                           150);
                     racer.gravity = FixedMath.parse("3.1");
                     racer.launch(FixedMath.toFixed(100L),
                           0L - FixedMath.toFixed(48L));
                     row = 1;
                     break;
                  case 8:
                     racer = new Racer(this, ballSprites[1],
                           1700, -645,
                           (int) FixedMath.toInt(cells[0][1].lane),
                           150);
                     racer.gravity = FixedMath.parse("3.1");
                     racer.launch(FixedMath.toFixed(-100L),
                           0L - FixedMath.toFixed(48L));
                     row = 1;
                     break;
                  case 16:
                     racer = new Racer(this, ballSprites[2],
                           -2350, -645,
                           (int) FixedMath.toInt(cells[0][2].lane),
                           150);
                     racer.gravity = FixedMath.parse("2.5");
                     racer.launch(FixedMath.toFixed(125L),
                           0L - FixedMath.toFixed(40L));
                     row = 2;
                     break;
                  case 32:
                     racer = new Racer(this, ballSprites[2],
                           2350, -645,
                           (int) FixedMath.toInt(cells[0][2].lane),
                           150);
                     racer.gravity = FixedMath.parse("2.5");
                     racer.launch(FixedMath.toFixed(-125L),
                           0L - FixedMath.toFixed(40L));
                     row = 2;
                     break;
                  default:
                     break;
               }
               this.activeLanes |= position;
               if (racer != null) {
                  // colorMode stores the ball kind for the scoring callbacks, and a bad ball picks
                  // one of three looks at random in its row's size. slot keeps the lane bit that
                  // scoring and lane freeing rely on.
                  racer.colorMode = ballKind;
                  if (ballKind == 2) {
                     racer.setSprite(this.bonusBallSprites[row]);
                  } else if (ballKind == 1) {
                     switch (Platform.randomInt(3)) {
                        case 0:
                           racer.setSprite(this.badBallSpritesA[row]);
                           break;
                        case 1:
                           racer.setSprite(this.badBallSpritesB[row]);
                           break;
                        case 2:
                           racer.setSprite(this.badBallSpritesC[row]);
                           break;
                        default:
                           break;
                     }
                  }
                  racer.tags[2] = 1;
                  racer.listener = this;
                  racer.slot = position;
                  racer.mode = 2;
                  this.addNode(racer);
               } else {
                  System.out
                        .println("NO SUCH BALL POSITION AS " + position);
               }
            }
            return;
         }
         case 1024: {
            app.returnToMenu();
            return;
         }
         default:
            super.handleEvent(actor);
            break;
      }
   }

   public final int getDepth() {
      // Reports the current score through getDepth.
      return score;
   }

   // Copy of the sprite with a random start frame, speed and direction.
   private static Sprite prepareFrame(Sprite source) {
      Sprite variant = source.copy();
      // A random start frame is chosen, then transform 4 and mode 1 are each applied on a 1 in 2
      // roll.
      variant.setFrame(Platform.randomInt(variant.getFrames().length));
      if (Platform.randomInt(2) == 0) {
         variant.setTransform(4);
      }
      if (Platform.randomInt(2) == 0) {
         variant.setMode(1);
      }
      return variant;
   }

   public final void loadState(DataInputStream saveData) throws IOException {
      // Closes the given stream without reading anything from it.
      saveData.close();
   }

   public final void startGame() {
      // Sets the starting values, builds the scene, then schedules the tag-3 event for 96; play
      // and spawning begin only when that event arrives. bonusChance keeps the value it had
      // before.
      combo =  0;
      score =  0;
      lives =  5;
      spawnInterval = 36;
      badBallChance = 12;
      missCount = 0;
      catchCount = 0;
      this.loadAssets();
      this.scheduleTimer(3, 96);
      }

   public final void restoreGame() throws IOException {
      // Opens and closes the save stream without reading it, then rebuilds the scene. Unlike
      // startGame, it sets no score, lives, combo or difficulty values.
      DataInputStream saveData = app.openSaveStream();
      saveData.close();
      this.loadAssets();
      }

   private final void loadAssets() {
      this.setBackgroundColors((int[]) null);
      Racer2.debugDraw = false;
      Racer.useCustomDraw = false;
      Racer2.autoBrake = true;
      Racer2.useShadows = true;
      Racer.debugMode = true;
      GameScene.debugCamera = false;
      // The lane, spawn, pending and catch counters are cleared here, so both startGame and
      // restoreGame begin with an empty field.
      activeLanes = 0;
      spawnTimer = 0;
      pendingBalls = 0;
      catchCount = 0;
      Image gfx1 = null;
      Image easyBinImage = null;
      Image mediumBinImage = null;
      Image hardBinImage = null;
      Image sickEasyBinImage = null;
      Image sickMediumBinImage = null;
      Image sickHardBinImage = null;
      Image easyExpImage = null;
      Image mediumExpImage = null;
      Image hardExpImage = null;
      // A failed load is printed and skipped, leaving that image null for the sprite constructors
      // below.
      try {
         gfx1 = Platform.createImage("catchem.png");
         easyBinImage = Platform.createImage("bin_easy.png");
         mediumBinImage = Platform.createImage("bin_medium.png");
         hardBinImage = Platform.createImage("bin_hard.png");
         sickEasyBinImage = Platform.createImage("sick_bin_easy.png");
         sickMediumBinImage = Platform.createImage("sick_bin_medium.png");
         sickHardBinImage = Platform.createImage("sick_bin_hard.png");
         easyExpImage = Platform.createImage("exp_esy.png");
         mediumExpImage = Platform.createImage("exp_mdm.png");
         hardExpImage = Platform.createImage("exp_hrd.png");
      } catch (Exception error) {
         error.printStackTrace();
         }
      // Icons are cut from the top strip using the static layout. livesIcon uses x 0 directly,
      // which equals livesIconX at every unit size.
      this.livesIcon = new Sprite(gfx1, 0, 0, livesIconWidth, livesIconHeight, 1);
      new Sprite(gfx1, spareIconX, 0, spareIconWidth, spareIconHeight, 1);
      this.comboIcon = new Sprite(gfx1, comboIconX, 0, comboIconWidth, comboIconHeight, 1);

      // Shards and splashes are built one per size, in easy, medium, hard order, as ballMissed and
      // handleEvent expect.
      this.shardSprites = new Sprite[3];
      this.shardSprites[0] = new Sprite(gfx1, 0, shardEasyY,
            shardEasyWidth, shardEasyHeight, 9, 15, 3);
      this.shardSprites[1] = new Sprite(gfx1, shardMediumX, shardMediumY,
            shardMediumWidth, shardMediumHeight, 9, 15, 3);
      this.shardSprites[2] = new Sprite(gfx1, shardHardX,
            shardHardY, shardHardWidth, shardHardHeight, 9, 15, 3);
      this.splashSprites = new Sprite[3];
      this.splashSprites[0] = new Sprite(gfx1, 0, splashEasyY,
            splashEasyWidth, splashEasyHeight, 3);
      this.splashSprites[1] = new Sprite(gfx1, splashMediumX, splashMediumY,
            splashMediumWidth, splashMediumHeight, 3);
      this.splashSprites[2] = new Sprite(gfx1, splashHardX,
            splashHardY, splashHardWidth, splashHardHeight, 3);
      this.splashSprites[0].setFrameDelay(2);
      this.splashSprites[1].setFrameDelay(2);
      this.splashSprites[2].setFrameDelay(2);
      this.ballSprites = new Sprite[3];
      this.bonusBallSprites = new Sprite[3];
      this.badBallSpritesA = new Sprite[3];
      this.badBallSpritesB = new Sprite[3];
      this.badBallSpritesC = new Sprite[3];
      // Each ball block stacks its kinds downward: normal at the block's y, bonus one ball height
      // lower, and bad variants A, B and C at two, three and four heights. The medium bad C is
      // taken four widths to the right on the normal row instead, and the hard bad C four widths
      // to the left at three heights down.
      this.ballSprites[0] = new Sprite(gfx1, 0, ballEasyY,
            ballEasyWidth, ballEasyHeight, 4, 15, 4);
      this.bonusBallSprites[0] = new Sprite(gfx1, 0, ballEasyY
            + ballEasyHeight, ballEasyWidth, ballEasyHeight, 4, 15, 4);
      this.badBallSpritesA[0] = new Sprite(gfx1, 0, ballEasyY
            + (ballEasyHeight << 1), ballEasyWidth, ballEasyHeight, 4, 15, 4);
      this.badBallSpritesB[0] = new Sprite(gfx1, 0, ballEasyY
            + ballEasyHeight * 3, ballEasyWidth, ballEasyHeight, 4, 15, 4);
      this.badBallSpritesC[0] = new Sprite(gfx1, 0, ballEasyY
            + (ballEasyHeight << 2), ballEasyWidth, ballEasyHeight, 4, 15, 4);
      this.ballSprites[1] = new Sprite(gfx1, 0, ballMediumY,
            ballMediumWidth, ballMediumHeight, 4, 15, 4);
      this.bonusBallSprites[1] = new Sprite(gfx1, 0, ballMediumY
            + ballMediumHeight, ballMediumWidth, ballMediumHeight, 4, 15, 4);
      this.badBallSpritesA[1] = new Sprite(gfx1, 0, ballMediumY
            + (ballMediumHeight << 1), ballMediumWidth, ballMediumHeight, 4, 15, 4);
      this.badBallSpritesB[1] = new Sprite(gfx1, 0, ballMediumY
            + ballMediumHeight * 3, ballMediumWidth, ballMediumHeight, 4, 15, 4);
      this.badBallSpritesC[1] = new Sprite(gfx1, 0 + (ballMediumWidth
            << 2), ballMediumY, ballMediumWidth, ballMediumHeight, 4, 15, 2);
      this.ballSprites[2] = new Sprite(gfx1, ballHardX, ballHardY,
            ballHardWidth, ballHardHeight, 4, 15, 4);
      this.bonusBallSprites[2] = new Sprite(gfx1, ballHardX, ballHardY
            + ballHardHeight, ballHardWidth, ballHardHeight, 4, 15, 4);
      this.badBallSpritesA[2] = new Sprite(gfx1, ballHardX, ballHardY
            + (ballHardHeight << 1), ballHardWidth, ballHardHeight, 4, 15, 4);
      this.badBallSpritesB[2] = new Sprite(gfx1, ballHardX, ballHardY
            + ballHardHeight * 3, ballHardWidth, ballHardHeight, 4, 15, 4);
      this.badBallSpritesC[2] = new Sprite(gfx1, ballHardX - (ballHardWidth
            << 2), ballHardY + ballHardHeight * 3, ballHardWidth, ballHardHeight, 4, 15, 4);

      // Each bin image holds the body on top, the front strip below it and the hint strip below
      // that, and the sick images share this layout. Easy bins use the large sizes, medium bins
      // the medium sizes and hard bins the small ones.
      this.easyBinBody = new Sprite(easyBinImage, 0, 0,
            GameScene.largeWidth, GameScene.largeHeight, 1);
      this.easyBinFront = new Sprite(easyBinImage, 0,
            GameScene.largeHeight, GameScene.largeSpacing,
            GameScene.largeMargin, 1);
      this.sickEasyBinBody = new Sprite(sickEasyBinImage, 0, 0,
            GameScene.largeWidth, GameScene.largeHeight, 1);
      this.sickEasyBinFront = new Sprite(sickEasyBinImage, 0,
            GameScene.largeHeight, GameScene.largeSpacing,
            GameScene.largeMargin, 1);
      this.easyBinHint = new Sprite(easyBinImage, 0,
            GameScene.largeHeight + GameScene.largeMargin,
            GameScene.largeSpacing, GameScene.largeGap, 2, 16, 127);
      this.easyExplosion = new Sprite(easyExpImage, 0, 0,
            GameScene.largeIconWidth, GameScene.largeIconHeight, 7);

      this.mediumBinBody = new Sprite(mediumBinImage, 0, 0,
            GameScene.mediumWidth, GameScene.mediumHeight, 1);
      this.mediumBinFront = new Sprite(mediumBinImage, 0,
            GameScene.mediumHeight, GameScene.mediumSpacing,
            GameScene.mediumMargin, 1);
      this.sickMediumBinBody = new Sprite(sickMediumBinImage, 0, 0,
            GameScene.mediumWidth, GameScene.mediumHeight, 1);
      this.sickMediumBinFront = new Sprite(sickMediumBinImage, 0,
            GameScene.mediumHeight, GameScene.mediumSpacing,
            GameScene.mediumMargin, 1);
      this.mediumBinHint = new Sprite(mediumBinImage, 0,
            GameScene.mediumHeight + GameScene.mediumMargin,
            GameScene.mediumSpacing, GameScene.mediumGap, 2, 16, 127);
      this.mediumExplosion = new Sprite(mediumExpImage, 0, 0,
            GameScene.mediumIconWidth, GameScene.mediumIconHeight, 7);

      this.hardBinBody = new Sprite(hardBinImage, 0, 0,
            GameScene.smallWidth, GameScene.smallHeight, 1);
      this.hardBinFront = new Sprite(hardBinImage, 0,
            GameScene.smallHeight, GameScene.smallSpacing,
            GameScene.smallMargin, 1);
      this.sickHardBinBody = new Sprite(sickHardBinImage, 0, 0,
            GameScene.smallWidth, GameScene.smallHeight, 1);
      this.sickHardBinFront = new Sprite(sickHardBinImage, 0,
            GameScene.smallHeight, GameScene.smallSpacing,
            GameScene.smallMargin, 1);
      this.hardBinHint = new Sprite(hardBinImage, 0,
            GameScene.smallHeight + GameScene.smallMargin,
            GameScene.smallSpacing, GameScene.smallGap, 2, 16, 127);
      this.hardExplosion = new Sprite(hardExpImage, 0, 0,
            GameScene.smallIconWidth, GameScene.smallIconHeight, 7);
      // A failure while building the background is ignored. The background is added to the scene
      // only when GameScene.autoScroll is set.
      try {
         Sprite background = this.createBackground(true);
         this.introActor = new Node(background);
         this.introActor.coords[0] = Constants.screenWidth / 2;
         this.introActor.setY(0);
         if (GameScene.autoScroll) {
            this.addToLayer(this.introActor, 10000);
         }
      } catch (Exception e) {
         }
      // The order matters: buildGrid needs the bin sprites built above, and refreshLabels needs
      // the HUD items that initSurface creates.
      this.buildGrid();
      this.layoutScene();
      this.initSurface();
      this.refreshLabels();
      this.playTheme();
      Constants.playSound(GameScene.startSound, 1);
   }

   public final boolean update() {
      super.update();
      // While playing, update counts ticks and queues a ball when spawnInterval is reached, unless
      // the game is over; spawnBall resets the count. At an interval of 36, that is one ball every
      // 36 updates, plus any that handleEvent queues early.
      switch (state) {
         case 1:
            spawnTimer++;
            if (!this.gameOver && spawnTimer >= spawnInterval) {
               this.spawnBall();
            }
            break;
         default:
            break;
      }
      this.layoutScene();
      return true;
   }

   public final void keyPressed(int keyCode) {
      super.keyPressed(keyCode);
      ((Platform) app).getGameAction(keyCode);
      // Key codes 49 to 57 are the number keys 1 to 9. A key's column on the keypad picks the bin
      // column, and its keypad row picks the bin row, reversed when flipKeypad is set so that 7 to
      // 9 hit the front row 0.
      switch(this.state) {
         case 1:
            if (this.flipKeypad) {
                switch(keyCode) {
                  case 49:
                      cells[0][2].trigger();
                      return;
                  case 50:
                      cells[1][2].trigger();
                      return;
                  case 51:
                      cells[2][2].trigger();
                      return;
                  case 52:
                      cells[0][1].trigger();
                      return;
                  case 53:
                      cells[1][1].trigger();
                      return;
                  case 54:
                      cells[2][1].trigger();
                      return;
                  case 55:
                      cells[0][0].trigger();
                      return;
                  case 56:
                      cells[1][0].trigger();
                      return;
                  case 57:
                      cells[2][0].trigger();
                      return;
                  default:
                      return;
              }
            }

            switch(keyCode) {
               case 49:
                  cells[0][0].trigger();
                  return;
               case 50:
                  cells[1][0].trigger();
                  return;
               case 51:
                  cells[2][0].trigger();
                  return;
               case 52:
                  cells[0][1].trigger();
                  return;
               case 53:
                  cells[1][1].trigger();
                  return;
               case 54:
                  cells[2][1].trigger();
                  return;
               case 55:
                  cells[0][2].trigger();
                  return;
               case 56:
                  cells[1][2].trigger();
                  return;
               case 57:
                  cells[2][2].trigger();
                  return;
               default:
                  return;
            }
         // In state 2 any key sets flag 1024; in state 3 any key closes the end panel.
         case 2:
            this.setFlag(1024, true);
            return;
         case 3:
            this.dismissPanel();
            break;
         default:
            break;
      }
   }

   public final void keyReleased(int keyCode) {
      ((Platform) app).getGameAction(keyCode);
   }

   public final boolean onClick(Node n, int event, int x, int y) {
      if (super.onClick(n, event, x, y)) {
         return true;
      }

      // Runs only after the base class declines the click. In state 1 or 23010800, event 408031 is
      // consumed, and event 408033 on a tag-1025 hit box triggers that box's bin and returns
      // whether the trigger succeeded.
      switch(state) {
         case 1:
         case 23010800:
            switch(event) {
               case 408031:
                  return true;
               case 408033:
                  if (n.tags[2] == 1025) {
                     Racer2 cell = (Racer2) n.target;
                     return cell.trigger();
                  }
                  return false;
               default:
                  return false;
            }
         default:
            break;
      }
      return false;
   }

   public final boolean onPointer(int type, int x, int y) {
      if (super.onPointer(type, x, y)) {
         return true;
      }

      // Runs only after the base class declines the event; in state 3 any pointer event closes the
      // end panel.
      switch(state) {
         case 3:
            this.dismissPanel();
            return true;
         default:
            return false;
      }
   }
}
