/*
 * Checks the scoring, lives, clock and collision rules of the three games, the text table and the
 * per-game best score. Tests reach a known state through the app, then swipe or call ballScored,
 * ballMissed and ballFinished directly with balls from Emu.ball. The helpers start a game and wait
 * until it plays, or park classic on its easy setting; bin, lane, points and basket read the bins
 * from the game's listeners. A bin's lane is the depth a ball must have to reach it: 3500 is easy
 * and 6000 medium.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the three games, the text table and the score store. */
public class RulesTest extends AppTest {

  private GameScreen quickfire() {
    GameScreen g = (GameScreen) play(0);
    Emu.until(c, () -> g.state == 1, 130);
    return g;
  }

  private GameScreen2 catchem() {
    GameScreen2 g = (GameScreen2) play(Emu.LEFT);
    Emu.until(c, () -> g.state == 1, 100);
    return g;
  }

  // Classic on its difficulty menu, set to easy (the choice outlives a game).
  private BinGameScreen classic() {
    BinGameScreen g = (BinGameScreen) play(Emu.RIGHT);
    // Loops rather than pressing once, because the lane left by an earlier game is not known here.
    while (lane(bin(g)) != 3500) {
      Emu.press(c, Emu.RIGHT);
    }
    return g;
  }

  /**
   * A game's first listener is its bin; in catch 'em it is the front-left one.
   */
  private static Racer2 bin(GameScene g) {
    return (Racer2) g.listeners.elementAt(0);
  }

  private static int lane(Racer2 bin) {
    return (int) FixedMath.toInt(bin.lane);
  }

  private static int points(Racer2 basket) {
    int lane = lane(basket);
    // Points for a bin by lane: 1 at 3500, 3 at 6000 and 6 for any other lane.
    return lane == 3500 ? 1 : lane == 6000 ? 3 : 6;
  }

  /**
   * Returns the first basket in the given state; a lane of 0 matches any lane. Quickfire's lady
   * basket is the one in state 0, a plain one state 1.
   */
  private static Racer2 basket(GameScreen g, int state, int lane) {
    for (int i = 0; i < g.listeners.size(); i++) {
      Racer2 b = (Racer2) g.listeners.elementAt(i);
      if (b.state == state && (lane == 0 || lane(b) == lane)) {
        return b;
      }
    }
    throw new AssertionError("no basket");
  }

  @Test
  public void classicBallInTheBinScoresOnTheGroundResetsTheScore() {
    BinGameScreen g = classic();
    Emu.press(c, Emu.FIRE);
    Emu.until(c, () -> g.state == 1, 30);
    // Wind is set before each throw. A 19-across, 100-up swipe aims about 11 degrees right, and a
    // 1.5 push to the left brings the ball back onto the bin; the same aim to the left drifts onto
    // the ground.
    g.wind = -FixedMath.parse("1.5"); // wind to the left
    Emu.swipe(c, 320, 340, 339, 240); // aimed 11 degrees right, into the wind
    Emu.until(c, () -> g.state != 2, 200);
    assertEquals(1, g.state);
    assertEquals("in the bin", 1, g.score);
    g.wind = -FixedMath.parse("1.5");
    Emu.swipe(c, 320, 340, 301, 240); // aimed left, with the wind
    Emu.until(c, () -> g.state != 2, 200);
    assertEquals(1, g.state);
    // Landing on the ground resets the score, while getDepth keeps the best of 1.
    assertEquals("on the ground", 0, g.score);
    assertEquals("the best stays", 1, g.getDepth());
  }

  @Test
  public void aStraightThrowWithoutWindLandsInTheBin() {
    BinGameScreen g = classic();
    Emu.press(c, Emu.FIRE);
    Emu.until(c, () -> g.state == 1, 30);
    g.wind = 0;
    Emu.swipe(c, 320, 340, 320, 240); // it brakes a little short of the lane
    // The ball just thrown is the last overlay.
    Racer ball = (Racer) g.overlays.lastElement();
    long deepest = ball.depth;
    // Depth may only grow while the ball flies, so braking must not carry it back toward the
    // thrower.
    for (int i = 0; i < 200 && g.state == 2; i++) {
      Emu.frame(c);
      assertTrue("flies back at frame " + i, ball.depth >= deepest);
      deepest = ball.depth;
    }
    assertEquals("in the bin", 1, g.score);
  }

  @Test
  public void quickfireLadyBinRaisesTheComboAnyOtherBinResetsIt() {
    GameScreen g = quickfire();
    Racer2 lady = basket(g, 0, 0);
    Racer2 plain = basket(g, 1, 0);
    // The lady basket raises the combo to 2 then 3, a plain one resets it to 1, and the lady
    // raises it to 2 again; each throw adds combo × that basket's points.
    int[] combo = {2, 3, 1, 2};
    Racer2[] into = {lady, lady, plain, lady};
    for (int i = 0; i < 4; i++) {
      int before = g.getDepth();
      g.ballScored(Emu.ball(g, 0, 3500), into[i]);
      assertEquals("throw " + i, combo[i] * points(into[i]), g.getDepth() - before);
    }
  }

  @Test
  public void quickfireMissesCostTwoSecondsAndABinBuysTime() {
    GameScreen g = quickfire();
    Racer scored = Emu.ball(g, 0, 3500);
    g.ballScored(scored, basket(g, 1, 3500)); // +2 s
    g.ballFinished(scored); // and at rest in the same step: not a miss too
    // With the 2 s bonus the clock survives 30 misses of 2 s each but not a 31st, so after the
    // countdown it holds more than 58 s and at most 60.
    for (int miss = 1; miss <= 30; miss++) {
      g.ballMissed(Emu.ball(g, 0, 3500));
      assertEquals("miss " + miss, 1, g.state);
    }
    g.ballMissed(Emu.ball(g, 0, 3500));
    assertEquals("out of time", 3, g.state);
  }

  @Test
  public void quickfireBallBouncingUpUnderABasketAfterTheGroundLeavesPlay() {
    GameScreen g = quickfire();
    Emu.press(c, Emu.FIRE); // stop the arrow
    Emu.press(c, Emu.FIRE); // throw
    Racer ball = (Racer) g.overlays.lastElement();
    Racer2 basket = basket(g, 1, 3500);
    // The basket is stopped so that it stays above the ball, and the ball gets its lane so the two
    // can collide.
    basket.velocity[0] = 0;
    ball.depth = basket.lane;
    ball.launch(0, FixedMath.toFixed(100)); // off the ground, then up into the basket's side from below
    ball.posX = basket.posX - FixedMath.toFixed(150);
    ball.posY = 0;
    // Leaving the overlays means the ball came to rest rather than being caught from below.
    Emu.until(c, () -> !g.overlays.contains(ball), 60);
    assertFalse("came to rest under the basket", g.overlays.contains(ball));
  }

  @Test
  public void quickfireBallBouncingOffTheBottomStopsItsStepShortOfTheWall() {
    GameScreen g = quickfire();
    Racer2 basket = basket(g, 1, 3500);
    basket.velocity[0] = 0;
    Racer ball = Emu.ball(g, 0, 3500);
    ball.launch(FixedMath.toFixed(60), FixedMath.toFixed(140)); // 160 down this frame
    // The ball starts 40 right of the basket's centre and 340 above the ground.
    ball.posX = basket.posX + FixedMath.toFixed(40);
    ball.posY = FixedMath.toFixed(-340);
    g.addNode(ball);
    Emu.frame(c); // reaches the bottom; the right wall (inner side at 190) is a frame away
    assertEquals("in the basket", 1, g.getDepth());
    // The centre must stay at most 115 right of the basket's, 75 inside the wall's inner side at
    // 190, which holds only if the bottom bounce ends the step instead of carrying on sideways.
    assertTrue("into the wall", ball.posX - basket.posX <= FixedMath.toFixed(190 - 75));
  }

  // A ball of catch 'em thrown from the left into the front row, as the game makes them.
  private static Racer thrown(GameScreen2 g, int kind) {
    // The ball starts at x −1200 in lane 3500.
    Racer ball = Emu.ball(g, -1200, 3500);
    ball.slot = 1;
    ball.colorMode = kind;
    ball.tags[2] = 1;
    ball.listener = g;
    return ball;
  }

  @Test
  public void catchemScoresByRowSideAndComboAndBadBallsSickenBins() {
    GameScreen2 g = catchem();
    Racer2 frontLeft = bin(g);
    // Kinds: 0 good, 1 bad, −1 a drop. Good balls add 30 × combo: 30, then 60 at combo 2 for 90.
    // The bad ball adds nothing, restarts the combo and puts the bin in state 2; the next good
    // ball scores 30 at combo 1 and the bin is back in state 1; the drop adds nothing, and the
    // last ball again scores 30.
    int[] kind = {0, 0, 1, 0, -1, 0};
    int[] score = {30, 90, 90, 120, 120, 150}; // front row x3, near side x10, times the combo
    int[] binState = {1, 1, 2, 1, 1, 1};
    for (int i = 0; i < kind.length; i++) {
      if (kind[i] < 0) {
        g.ballMissed(thrown(g, 0)); // dropped: the combo starts over
      } else {
        g.ballScored(thrown(g, kind[i]), frontLeft);
      }
      assertEquals("ball " + i, score[i], g.getDepth());
      assertEquals("ball " + i, binState[i], frontLeft.state);
    }
  }

  @Test
  public void catchemDropsCostLivesBadBallsDoNotBonusBallsGiveOne() {
    GameScreen2 g = catchem();
    g.ballScored(thrown(g, 2), bin(g)); // 6 lives
    g.ballMissed(thrown(g, 1));
    // The bad ball's drop costs no life, so of the six lives, five drops leave play going and the
    // sixth ends it.
    for (int drop = 1; drop <= 5; drop++) {
      g.ballMissed(thrown(g, 0));
      assertEquals("drop " + drop, 1, g.state);
    }
    g.ballMissed(thrown(g, 0));
    assertEquals(3, g.state);
  }

  @Test
  public void catchemBallBouncingUpUnderABinAfterTheGroundIsDropped() {
    GameScreen2 g = catchem();
    Racer2 bin = bin(g);
    Racer ball = thrown(g, 0);
    // As in quickfire, a ball rising from the ground right under the front bin must come to rest
    // rather than enter it from below.
    ball.launch(0, FixedMath.toFixed(100)); // off the ground, then up into the bottom edge from below
    ball.posX = bin.posX;
    ball.posY = 0;
    g.addNode(ball);
    Emu.until(c, () -> !g.overlays.contains(ball), 60);
    assertFalse("came to rest under the bin", g.overlays.contains(ball));
  }

  @Test
  public void classicDifficultyWrapsAndSetsTheBinAndThePoints() {
    BinGameScreen g = classic();
    int[] keys = {Emu.LEFT, Emu.RIGHT, Emu.RIGHT};
    // From easy, LEFT wraps round to 8500, then RIGHT steps through 3500 to 6000.
    int[] lanes = {8500, 3500, 6000};
    for (int i = 0; i < 3; i++) {
      Emu.press(c, keys[i]);
      assertEquals(lanes[i], lane(bin(g)));
    }
    Emu.press(c, Emu.FIRE);
    Emu.until(c, () -> g.state == 1, 30);
    g.ballScored(Emu.ball(g, 0, 6000), bin(g));
    g.ballScored(Emu.ball(g, 0, 6000), bin(g));
    // Two medium throws score 3 each: 6 as the score and 6 as the best.
    assertEquals("medium: 3 a bin", 6, g.score);
    assertEquals(6, g.getDepth());
  }

  @Test
  public void classicSecondFireOnTheDifficultyPanelStartsTheGameOnce() throws Exception {
    BinGameScreen g = (BinGameScreen) play(Emu.RIGHT);
    // Fires at frames 0, 10 and 20 while the start is still pending; only the first starts the
    // game, which is aiming by frame 24.
    for (int i = 0; i < 3; i++) { // fire at 0, 10 and 20 frames: the start is still pending
      Emu.press(c, Emu.FIRE);
      Emu.frames(c, i < 2 ? 9 : 6);
    }
    assertEquals("aiming 24 frames after the first fire", 1, g.state);
    Emu.swipe(c, 320, 340, 230, 250); // 45 degrees: far off the bin
    Emu.until(c, () -> g.state != 2, 200);
    // lives is private, so it is read by reflection: 2 left after one miss shows one game and one
    // throw.
    java.lang.reflect.Field lives = BinGameScreen.class.getDeclaredField("lives");
    lives.setAccessible(true);
    assertEquals("aiming again only once the ball lands", 2, lives.getInt(g));
    assertEquals(1, g.state);
  }

  @Test
  public void textTableReadsKeyValueLines() throws Exception {
    c = Emu.app();
    // Before loadTexts the built-in table answers, and an unknown key comes back as itself.
    assertEquals("Game over", c.getProperty("G_GAME_OVER"));
    assertEquals("NO_SUCH_KEY", c.getProperty("NO_SUCH_KEY"));
    c.loadTexts("texts.txt");
    // A value may contain '=', as EQ's does.
    assertEquals("a=b", c.getProperty("EQ"));
    assertEquals("last", c.getProperty("END"));
    assertEquals("Classic", c.getProperty("M_CLASSIC"));
    assertEquals("ignored", c.getProperty("ignored"));
  }

  @Test
  public void scoreStoreKeepsOneBestPerGame() {
    Emu.clearStore();
    c = Emu.app();
    c.game = 1;
    // After clearStore game 1's best is 0, and a new best must be strictly greater.
    assertFalse("a best must beat 0", c.isHighScore(0));
    assertTrue(c.isHighScore(5));
    assertFalse("equal is not better", c.isHighScore(5));
    assertFalse(c.isHighScore(4));
    assertTrue(c.isHighScore(6));
    c.game = 2;
    // Each game keeps its own best, so game 2 still takes 1.
    assertTrue("another game's best is apart", c.isHighScore(1));
  }
}
