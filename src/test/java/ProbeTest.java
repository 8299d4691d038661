import org.junit.Test;
public class ProbeTest {
  @Test public void probe() throws Exception {
    MainCanvas c = Emu.app();
    System.out.println("selector " + c.selector + " scene " + c.scene);
    Emu.press(c, Emu.FIRE);
    GameScreen g = (GameScreen) c.scene;
    System.out.println("scene " + c.scene + " state " + g.state);
    for (int i = 0; i < 200 && g.state == 5; i++) c.step();
    System.out.println("state " + g.state);
    long t = System.currentTimeMillis();
    int n = 0;
    while (g.state != 3 && n < 3000) { c.step(); n++; }
    System.out.println("state " + g.state + " after " + n + " ms " + (System.currentTimeMillis() - t));
    Emu.press(c, Emu.FIRE);
    n = 0;
    while (c.scene != null && n < 3000) { c.step(); n++; }
    System.out.println("scene " + c.scene + " after " + n);
    c.shutdown();
  }
}
