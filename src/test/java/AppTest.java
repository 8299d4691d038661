import org.junit.After;
import org.junit.BeforeClass;

/** Base of the tests that run the application: one canvas a test, stopped after it. */
public abstract class AppTest {

  MainCanvas c;

  @BeforeClass
  public static void device() {
    Emu.setUp();
  }

  @After
  public void stop() {
    // Null when the test never built a canvas.
    if (c != null) {
      c.shutdown();
    }
  }

  // A new application: the menu slid once with key (0 for none), then the game shown started.
  Game play(int key) {
    c = Emu.app();
    if (key != 0) {
      Emu.press(c, key);
      // The slide must end before FIRE counts, since a press while the menu slides is ignored.
      Emu.frames(c, 30);
    }
    Emu.press(c, Emu.FIRE);
    return c.scene;
  }
}
