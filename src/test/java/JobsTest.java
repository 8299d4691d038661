/*
 * Plays whole player journeys through the canvas the emulator builds: sliding and picking games on
 * the menu, each of the three games from its start to game over and back, the best score surviving
 * a restart, and pausing the frame loop. Each test puts its canvas in the shared field c, feeds it
 * keys, taps, swipes and frames through Emu, and reads scene, state and panel coordinates back.
 * Game states are checked as bare numbers: 5 countdown, 4 difficulty, 1 playing, 2 a throw in
 * flight, 3 over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What a player does, through MainCanvas as the MIDlet builds it. */
public class JobsTest extends AppTest {

  @Test
  public void rightSlidesTheMenuAndWrapsToTheLastGame() {
    c = Emu.app();
    Emu.press(c, Emu.RIGHT);
    Emu.press(c, Emu.FIRE); // still sliding: ignored
    assertNull(c.scene);
    // Thirty frames let the slide finish, so this FIRE is taken and opens the last game.
    Emu.frames(c, 30);
    Emu.press(c, Emu.FIRE);
    assertTrue(c.scene instanceof BinGameScreen);
  }

  @Test
  public void tappingThePanelStartsTheGameShown() {
    c = Emu.app();
    Class[] games = {GameScreen.class, GameScreen2.class, BinGameScreen.class};
    // Each round taps the centre panel, returns to the menu and presses LEFT, so the three rounds
    // visit the games in menu order.
    for (int i = 0; i < 3; i++) {
      Emu.tap(c, 320, 180);
      assertEquals(games[i], c.scene.getClass());
      c.returnToMenu();
      Emu.press(c, Emu.LEFT);
      Emu.frames(c, 30);
    }
  }

  @Test
  public void quickfireRunsOutOfTimeThenBackToMenu() {
    GameScreen g = (GameScreen) play(0);
    assertEquals(5, g.state); // countdown
    // The countdown must end within 130 frames; play must then outlast 1170 frames and end within
    // 60 more, which pins the game's length between those bounds.
    Emu.until(c, () -> g.state != 5, 130);
    assertEquals(1, g.state);
    Emu.until(c, () -> g.state != 1, 1170);
    assertEquals("59 s in, still playing", 1, g.state);
    Emu.until(c, () -> g.state != 1, 60);
    assertEquals(3, g.state);
    backToMenuByKey(g);
  }

  @Test
  public void catchemDropsBallsUntilNoLivesThenBackToMenu() {
    GameScreen2 g = (GameScreen2) play(Emu.LEFT);
    // No input is sent, so every ball falls and the lives run out within 3000 frames.
    Emu.until(c, () -> g.state == 1, 100);
    assertEquals(1, g.state);
    Emu.until(c, () -> g.state == 3, 3000);
    assertEquals(3, g.state);
    backToMenuByKey(g);
  }

  @Test
  public void classicMissesUntilNoLivesThenBackToMenu() {
    BinGameScreen g = (BinGameScreen) play(Emu.RIGHT);
    assertEquals(4, g.state); // difficulty
    Emu.press(c, Emu.FIRE);
    Emu.until(c, () -> g.state == 1, 30);
    // Classic starts with three lives: each swipe puts the game in state 2 until the ball comes
    // down, and the third miss ends the game.
    for (int life = 3; life > 0; life--) {
      assertEquals(1, g.state);
      Emu.swipe(c, 320, 340, 230, 250); // 45 degrees: far off the bin
      assertEquals(2, g.state);
      Emu.until(c, () -> g.state != 2, 200);
    }
    assertEquals(3, g.state);
    backToMenuByKey(g);
  }

  // The game-over panel lands, a key sends it away, then the menu is back.
  private void backToMenuByKey(Game g) {
    Emu.frames(c, 90);
    Emu.paint(c);
    Emu.press(c, Emu.FIRE);
    // gone counts the frames until the scene is cleared.
    int gone = Emu.until(c, () -> c.scene == null, 200);
    assertNull(c.scene);
    assertTrue("sooner than the panel leaves by itself", gone < 100);
    Emu.press(c, Emu.RIGHT);
    // The menu panel rests at x 320, so any other x shows that RIGHT started a slide.
    assertTrue("the menu takes the keys again", c.selector.getPanel().coords[0] != 320);
  }

  @Test
  public void bestScoreIsKeptAcrossARestart() {
    // With the store cleared, 7 is a first best for quickfire; after shutdown and a fresh app the
    // same 7 no longer beats it but 8 does, so the best was stored.
    Emu.clearStore();
    c = Emu.app();
    Emu.press(c, Emu.FIRE); // quickfire
    assertTrue(c.isHighScore(7));
    c.shutdown();
    c = Emu.app();
    Emu.press(c, Emu.FIRE);
    assertFalse(c.isHighScore(7));
    assertTrue(c.isHighScore(8));
  }

  @Test
  public void pauseStopsTheFramesAndResumeGoesOn() throws Exception {
    final MenuMIDlet m = new MenuMIDlet();
    Emu.quietly(new Runnable() {
      public void run() {
        m.startApp();
      }
    });
    // The MIDlet is started for real, so its canvas is read from Platform.gameCanvas rather than
    // made by Emu.app.
    c = (MainCanvas) Platform.gameCanvas;
    m.pauseApp();
    assertTrue(c.paused);
    Node panel = c.selector.getPanel();
    c.keyPressed(Emu.RIGHT);
    Thread.sleep(150); // 3 frames
    assertEquals("no frame while paused", 320, panel.coords[0]);
    m.startApp();
    assertFalse(c.paused);
    // Polls every 10 ms for about a second at most, stopping as soon as the panel leaves x 320.
    for (int i = 0; i < 100 && panel.coords[0] == 320; i++) {
      Thread.sleep(10);
    }
    assertTrue("the slide goes on", panel.coords[0] != 320);
    m.destroyApp(true);
  }
}
