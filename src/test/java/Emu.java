import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The one place that sets up MicroEmulator headlessly (once per run) and
 * builds the application as MenuMIDlet does, with its frame loop held so
 * that tests step frames themselves.
 */
final class Emu {

  /**
   * Key codes passed straight to keyPressed and keyReleased.
   */
  static final int FIRE = -5, LEFT = -3, RIGHT = -4;

  // kept for the whole run: a second canvas sees the first one's records
  static final MemoryRecordStoreManager STORE = new MemoryRecordStoreManager();
  /**
   * Guards setUp so the device, bridge, store and images are built once per run. It is read under
   * the class lock.
   */
  private static boolean ready;
  private static Image SCREEN;
  private static Image PAPER;

  private Emu() {
  }

  static synchronized void setUp() {
    if (ready) {
      return;
    }
    final J2SEFontManager fonts = new J2SEFontManager();
    final J2SEInputMethod input = new J2SEInputMethod();
    // One-element array: ctx must hand out the display, yet the display is built from ctx, so it
    // is filled in after.
    final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
    final DisplayComponent screen = new DisplayComponent() { // paints nowhere
      public void addDisplayRepaintListener(DisplayRepaintListener l) {
      }

      public void removeDisplayRepaintListener(DisplayRepaintListener l) {
      }

      public MutableImage getDisplayImage() {
        return null;
      }

      public void repaintRequest(int x, int y, int w, int h) {
      }
    };
    EmulatorContext ctx = new EmulatorContext() {
      public DisplayComponent getDisplayComponent() {
        return screen;
      }

      public InputMethod getDeviceInputMethod() {
        return input;
      }

      public DeviceDisplay getDeviceDisplay() {
        return display[0];
      }

      public FontManager getDeviceFontManager() {
        return fonts;
      }

      public InputStream getResourceAsStream(String name) {
        return Emu.class.getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
        return false;
      }
    };
    display[0] = new J2SEDeviceDisplay(ctx);
    try {
      // If this throws, ready stays false and the next setUp tries again.
      DeviceImpl device = DeviceImpl.create(ctx, Emu.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
      DeviceFactory.setDevice(device);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    MIDletBridge.setMicroEmulator(new MicroEmulator() {
      public RecordStoreManager getRecordStoreManager() {
        return STORE;
      }

      public Launcher getLauncher() {
        return null;
      }

      public String getAppProperty(String key) {
        return null;
      }

      public InputStream getResourceAsStream(String name) {
        return Emu.class.getResourceAsStream(name);
      }

      public void notifyDestroyed(MIDletContext c) {
      }

      public void destroyMIDletContext(MIDletContext c) {
      }

      public int checkPermission(String permission) {
        return 1;
      }

      public boolean platformRequest(String url) {
        return false;
      }
    });
    // Binds the store to the emulator, so it must follow setMicroEmulator.
    STORE.init(MIDletBridge.getMicroEmulator());
    // images are read through the current MIDlet's class
    MIDletBridge.setCurrentMIDlet(new MenuMIDlet());
    // Off-screen target for paint(), the size app() gives Platform's screen.
    SCREEN = Image.createImage(640, 360);
    // Read after setCurrentMIDlet, as the comment above requires.
    PAPER = Platform.createImage("paperframes.png");
    ready = true;
  }

  // A started application on its menu; its loop thread never steps.
  static MainCanvas app() {
    setUp();
    // Platform fields are static and shared by every canvas, so each app() sets them again before
    // building one.
    Platform.pathSeparator = "/";
    Platform.screenWidth = 640;
    Platform.screenHeight = 360;
    Platform.softKeyLeft = -6;
    Platform.softKeyRight = -7;
    Platform.keyFire = -8;
    final MainCanvas c = new MainCanvas();
    // Paused before start so the loop thread never ticks. Tests step frames only through frame(),
    // which keeps frame counts exact.
    c.paused = true;
    quietly(new Runnable() {
      public void run() {
        c.start();
      }
    });
    return c;
  }

  // Runs r without the stack traces of the sound players: no audio line here.
  static void quietly(Runnable r) {
    PrintStream err = System.err;
    // The saved stream comes back in finally, even when r throws.
    System.setErr(new PrintStream(new ByteArrayOutputStream()));
    try {
      r.run();
    } finally {
      System.setErr(err);
    }
  }

  // What the frame loop does for one frame, but painting.
  static void frame(MainCanvas c) {
    c.tick();
  }

  static void paint(MainCanvas c) {
    // Every paint draws into the one shared image. Only drawing code runs; nothing is shown.
    c.paint(SCREEN.getGraphics());
  }

  static void frames(MainCanvas c, int n) {
    for (int i = 0; i < n; i++) {
      frame(c);
    }
  }

  static void press(MainCanvas c, int key) {
    // Press and release come before the frame, so that frame sees one whole keystroke.
    c.keyPressed(key);
    c.keyReleased(key);
    frame(c);
  }

  static void tap(MainCanvas c, int x, int y) {
    // A tap is a swipe of zero length.
    swipe(c, x, y, x, y);
  }

  static void swipe(MainCanvas c, int x1, int y1, int x2, int y2) {
    // Only the two end points reach the canvas, with no drag in between.
    c.pointerPressed(x1, y1);
    c.pointerReleased(x2, y2);
    frame(c);
  }

  // Frames until the condition holds, at most max; the frames it took.
  static int until(MainCanvas c, Cond cond, int max) {
    int n = 0;
    // The condition is checked before each frame, so one already met costs 0 frames. It returns
    // max when never met, so callers assert the condition afterwards.
    while (!cond.met() && n < max) {
      frame(c);
      // Paints every 200 frames so that long runs also exercise the drawing code.
      if (++n % 200 == 0) {
        paint(c);
      }
    }
    return n;
  }

  interface Cond {
    boolean met();
  }

  // A paper ball of the scene, as the games make them.
  static Racer ball(GameScene scene, int x, int depth) {
    return new Racer(scene, new Sprite(PAPER), x, -645, depth, 150);
  }

  // A new install: no saved records.
  static void clearStore() {
    setUp();
    // STORE outlives canvases, so tests that count on no saved best must clear it first.
    STORE.deleteStores();
  }
}
