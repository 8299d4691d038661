/*
 * Steps nodes one at a time with no canvas and checks how a Bouncer and an Animator move a node,
 * and when a node's timer fires and the node dies. A listener logs its callbacks as text for the
 * checks. Each case builds a fresh Log and node, so the logged text belongs to that case alone,
 * except where the test reuses the halted bouncer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Motion effects and node life: what the menu slide, panels and popups rest on. */
public class EngineTest {

  /** Writes down what a node tells its listener. */
  static final class Log implements WidgetListener {
    final StringBuffer events = new StringBuffer();

    public void handleEvent(Node n) {
      events.append("gone ");
    }

    public boolean onTick(Node n) {
      return true;
    }

    public boolean onEvent(Node n, int axis, int code) {
      // Logs each event code sent here; the bounce, wrap and halt checks read these codes.
      events.append(code).append(' ');
      return true;
    }

    public void onAction(Node n, int id) {
      events.append("act").append(id).append(' ');
    }

    public boolean onClick(Node n, int type, int x, int y) {
      return false;
    }
  }

  private static Node node(Log log) {
    Node n = new Node();
    n.listener = log;
    return n;
  }

  // A bouncer on x between 0 and 10 at 4 pixels a frame.
  private static Bouncer bouncer(Node n, int limit, int mode) {
    Bouncer b = new Bouncer(n, 15);
    b.setProp(1, 0);
    b.setProp(0, 10);
    b.setProp(3, 4);
    b.setProp(10220222, limit);
    b.setProp(4, mode);
    n.addBehaviour(b);
    return b;
  }

  @Test
  public void bouncerBouncesWrapsAndHalts() {
    Log log = new Log();
    Node n = node(log);
    bouncer(n, 127, 10);
    StringBuffer xs = new StringBuffer();
    for (int i = 0; i < 6; i++) {
      n.step();
      xs.append(n.coords[0]).append(' ');
    }
    // x goes up 4 a frame to 10 (8 + 4 is cut at 10), then down from 10 to 0.
    assertEquals("4 8 10 6 2 0 ", xs.toString());
    assertEquals("0 1 ", log.events.toString()); // 0 at the top bound, 1 at the bottom one

    log = new Log();
    n = node(log);
    bouncer(n, 0, 7);
    for (int i = 0; i < 3; i++) {
      n.step();
    }
    assertEquals("7 ", log.events.toString());
    // With mode 7 the third step lands on 12, and the excess of 2 past 10 carries over from 0.
    assertEquals("past 10 wraps to 0 + 2", 2, n.coords[0]);

    log = new Log();
    n = node(log);
    Bouncer halt = bouncer(n, 0, 9);
    for (int i = 0; i < 5; i++) {
      n.step();
    }
    assertEquals("9 ", log.events.toString());
    assertEquals(10, n.coords[0]);
    assertEquals(0, halt.getProp(3));

    // The log is not reset, so the first 9 is the earlier halt. x then runs 6, 2, 0 (bounce, code
    // 1), 4, 8, 10 (halt, code 9).
    halt.setup(n, 15); // used again: its bounces count from 0
    halt.setProp(1, 0);
    halt.setProp(0, 10);
    halt.setProp(3, -4);
    halt.setProp(10220222, 1);
    halt.setProp(4, 9);
    for (int i = 0; i < 6; i++) {
      n.step();
    }
    assertEquals("9 1 9 ", log.events.toString());
    assertEquals("one bounce at 0, then halted at 10", 10, n.coords[0]);
  }

  @Test
  public void animatorFallsBouncesAndHaltsAtRest() {
    Log log = new Log();
    Node n = node(log);
    Animator a = new Animator(n);
    a.setProp(21100213, Platform.toFixed(100)); // rest
    a.setProp(21100214, 2); // bounces
    a.setProp(21100211, Platform.toFixed(3)); // damping
    n.addBehaviour(a);
    int rises = 0;
    int peak = 100;
    for (int i = 0; i < 200; i++) {
      int y = n.coords[1];
      n.step();
      assertTrue("never below the rest line", n.coords[1] <= 100);
      // A rise counts only when y leaves exactly 100, and peak keeps the highest point, meaning
      // the smallest y, after the first rise.
      rises += y == 100 && n.coords[1] < 100 ? 1 : 0;
      peak = rises > 0 ? Math.min(peak, n.coords[1]) : peak;
    }
    assertEquals("one bounce, then the second landing halts", 1, rises);
    assertTrue("the bounce lost the damping: " + peak, peak > 50 && peak < 60);
    assertEquals(100, n.coords[1]);
    assertEquals("9 ", log.events.toString()); // halted once
  }

  @Test
  public void nodesDieOnceByDisposeLifetimeOrLimitsAndTimersFire() {
    Log log = new Log();
    Group parent = new Group();
    Node n = node(log);
    parent.add(n);
    n.dispose();
    n.dispose();
    assertEquals("gone ", log.events.toString());
    assertEquals(0, parent.children.size());

    log = new Log();
    n = node(log);
    n.setLifetime(3);
    // With lifetime 3 and timer 2, the second step fires act7 and the third brings the lifetime to
    // 0 and disposes.
    n.setTimer(2, (byte) 7);
    n.step();
    n.step();
    assertEquals("act7 ", log.events.toString());
    n.step();
    assertEquals("act7 gone ", log.events.toString());
    n.step();
    assertEquals("a dead node does nothing", "act7 gone ", log.events.toString());

    log = new Log();
    n = node(log);
    n.setClip(0, 0, 5, 5);
    // 19 includes bit 16, so leaving the limits disposes. The bouncer gives x 4 and then 8, past
    // the right limit 5, on the second step.
    n.setFlags((byte) 19);
    bouncer(n, 127, 10);
    n.step();
    n.step();
    assertFalse(n.hasFlag(64));
    assertEquals("left its limits", "gone ", log.events.toString());

    log = new Log();
    Group scene = new Group();
    scene.add(node(log));
    // Group.dispose clears each child's listener before disposing it, so nothing is logged.
    scene.dispose();
    assertEquals("a group dies quietly", "", log.events.toString());
  }
}
