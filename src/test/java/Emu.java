import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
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

  static final int FIRE = -5, LEFT = -3, RIGHT = -4;

  // kept for the whole run: a second canvas sees the first one's records
  static final MemoryRecordStoreManager STORE = new MemoryRecordStoreManager();
  private static boolean ready;

  private Emu() {
  }

  static synchronized void setUp() {
    if (ready) {
      return;
    }
    final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
    final J2SEFontManager fonts = new J2SEFontManager();
    final J2SEInputMethod input = new J2SEInputMethod();
    EmulatorContext ctx = new EmulatorContext() {
      public DisplayComponent getDisplayComponent() {
        return null;
      }

      public InputMethod getDeviceInputMethod() {
        return input;
      }

      public DeviceDisplay getDeviceDisplay() {
        return display;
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
    try {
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
    STORE.init(MIDletBridge.getMicroEmulator());
    // images are read through the current MIDlet's class
    MIDletBridge.setCurrentMIDlet(new MenuMIDlet());
    ready = true;
  }

  // A started application on its menu; its loop thread never steps.
  static MainCanvas app() {
    setUp();
    Platform.pathSeparator = "/";
    Platform.screenWidth = 640;
    Platform.screenHeight = 360;
    Platform.softKeyLeft = -6;
    Platform.softKeyRight = -7;
    Platform.keyFire = -8;
    MainCanvas c = new MainCanvas();
    c.paused = true;
    PrintStream err = System.err;
    System.setErr(new PrintStream(new ByteArrayOutputStream())); // no audio line here
    try {
      c.start();
    } finally {
      System.setErr(err);
    }
    return c;
  }

  static void steps(MainCanvas c, int n) {
    for (int i = 0; i < n; i++) {
      c.step();
    }
  }

  static void press(MainCanvas c, int key) {
    c.keyPressed(key);
    c.keyReleased(key);
    c.step();
  }
}
