/*
 * Base of the game canvas. start launches a thread that calls tick about every 50 ms and repaints
 * even while paused, and subclasses supply step for each frame. Key callbacks keep a list of held
 * key codes and their game actions for isKeyDown, and flushState restarts the frame counter behind
 * isTimerDue. Static helpers load images and resources, draw random numbers and do 16.16
 * fixed-point math, where 1 << 16 is 1.0.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The running application: the frame loop at 20 frames a second, keys,
 * images, random numbers and 16.16 fixed point in an int.
 */
public abstract class Platform extends Constants implements Runnable {

  public static String pathSeparator = "/";
  public static boolean debug;
  public static int softKeyLeft;
  public static int softKeyRight;
  public static int keyFire;
  public static Platform gameCanvas;
  public static long lastPauseTime;
  public static boolean soundEnabled = true;
  public static int limitLow = -0x7FFF0000;
  public static int limitHigh = 0x7FFF0000;
  /**
   * In 16.16, frameDuration is 1.0 and easeFrames and slideFrames are 2.0.
   */
  public static int frameDuration = 1 << 16;
  public static int easeFrames = 2 << 16;
  public static int slideFrames = 2 << 16;
  public static int[] defaultColor = {40, 40, 70};
  public static int[] borderColor = {60, 60, 100};
  public static int[] accentColor = {110, 110, 170};
  static MIDlet midlet;
  private static Random random = new Random();

  public boolean paused;
  public String trace = "";
  private volatile boolean running;
  private int frame;
  private Vector keys = new Vector();

  protected Platform() {
    gameCanvas = this;
  }

  public static void setMidlet(MIDlet m) {
    midlet = m;
  }

  // Starts the frame loop.
  public void start() {
    running = true;
    new Thread(this).start();
  }

  public void run() {
    while (running) {
      long begin = System.currentTimeMillis();
      if (!paused) {
        tick();
      }
      repaint();
      serviceRepaints();
      // Sleeps the rest of the 50 ms frame. A frame that took 70 ms gives wait -20, so it sleeps 1
      // ms and the next frame starts late rather than catching up.
      long wait = 50 - (System.currentTimeMillis() - begin);
      try {
        Thread.sleep(wait > 0 ? wait : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  // One frame of the application.
  void tick() {
    // Counted before step, so the first step after flushState sees frame 1.
    frame++;
    step();
  }

  abstract void step();

  public void pause() {
    paused = true;
    if (sound != null) {
      sound.stopAll();
    }
  }

  public void resume() {
    paused = false;
  }

  // Forgets the keys held and restarts the frame clock.
  public void flushState() {
    clearKeys();
    frame = 0;
  }

  public void shutdown() {
    running = false;
    if (sound != null) {
      sound.stopAll();
    }
  }

  // The fire key is action 8; actions 1..8 and keys without an action pass through.
  public int getGameAction(int keyCode) {
    if (keyCode == keyFire) {
      return 8;
    }
    // Codes 1 to 8 are returned as they are, as if they were already game actions.
    if (keyCode >= 1 && keyCode <= 8) {
      return keyCode;
    }
    int action = 0;
    // The canvas may throw for a code it does not know; that case and action 0 both fall back to
    // the key code itself.
    try {
      action = super.getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
    }
    return action == 0 ? keyCode : action;
  }

  protected void keyPressed(int keyCode) {
    keys.addElement(new Integer(keyCode));
    // Both the raw code and its action are held, so isKeyDown answers for either; the fire key
    // adds keyFire and 8.
    keys.addElement(new Integer(getGameAction(keyCode)));
  }

  protected void keyReleased(int keyCode) {
    // removeElement drops one copy of each, so a key pressed twice without a release stays down
    // after one release.
    keys.removeElement(new Integer(keyCode));
    keys.removeElement(new Integer(getGameAction(keyCode)));
  }

  // True while a key, or a key of that game action, is held.
  public boolean isKeyDown(int key) {
    return keys.contains(new Integer(key));
  }

  public void clearKeys() {
    keys.removeAllElements();
  }

  // True once every n frames.
  public boolean isTimerDue(int n) {
    // With frame counted from 1, isTimerDue(3) is true at frames 3, 6 and 9; an n of 0 throws
    // ArithmeticException.
    return frame % n == 0;
  }

  public void refresh() {
    repaint();
    serviceRepaints();
  }

  public int getMediaType() {
    return 0;
  }

  public static Image createImage(String name) {
    try {
      return Image.createImage(pathSeparator + name);
    } catch (IOException e) {
      return null;
    }
  }

  public static Image createImage(int width, int height, int rgb) {
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    g.setColor(rgb);
    g.fillRect(0, 0, width, height);
    return image;
  }

  static byte[] readResource(String name) throws IOException {
    InputStream in = Platform.class.getResourceAsStream(pathSeparator + name);
    if (in == null) {
      throw new IOException(name);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[512];
    // Reads 512-byte chunks until read returns -1 at end of stream, or 0.
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  public static int[] makeRect(int x, int y, int width, int height) {
    return new int[]{x, y, width, height};
  }

  // 0 <= result < n; 0 when n <= 0.
  public static int randomInt(int n) {
    // Guards nextInt, which throws for a bound of zero or below.
    return n <= 0 ? 0 : random.nextInt(n);
  }

  // 16.16 value in [0, n).
  public static int randomRange(int n) {
    // Overflows for n of 32768 or more, since n << 16 leaves the int range.
    return randomInt(n << 16);
  }

  public static int parseNumber(String text) {
    return (int) FixedMath.parse(text);
  }

  public static void trace(int value) {
    if (debug) {
      System.out.println(value);
    }
  }

  public static int toFixed(int value) {
    return value << 16;
  }

  public static int toInt(int value) {
    // The arithmetic shift rounds down, so -1.5 (-98304) gives -2.
    return value >> 16;
  }

  public static int mul(int a, int b) {
    // Example: 1.5 × 2.0 = 98304 × 131072 >> 16 = 196608, which is 3.0.
    return (int) (((long) a * b) >> 16);
  }

  public static int div(int a, int b) {
    // Example: 3.0 / 2.0 = (196608 << 16) / 131072 = 98304, which is 1.5; a b of 0 throws
    // ArithmeticException.
    return (int) (((long) a << 16) / b);
  }
}
