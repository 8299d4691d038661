/*
 * Runs the MIDlet lifecycle: startApp sets Platform's static screen and key settings, builds and
 * starts the canvas on first call, and later toggles pause or resume; pauseApp and destroyApp
 * forward to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet {
  private Platform canvas;
  
  public void startApp() {
    Platform.pathSeparator="/";
      Platform.debug = false; // toggle debug messages.
      Platform.screenWidth = 640;
      Platform.screenHeight = 360;
      Platform.softKeyLeft = -6;
      Platform.softKeyRight = -7;
      Platform.keyFire = -8;

    int[] palette = {255,(236),0};
    if (canvas==null) {
      Platform.setMidlet(this);
      try {
        // Loaded by name at run time, so MainCanvas needs a public no-argument constructor and
        // must extend Platform.
        canvas = (Platform) Class.forName("MainCanvas").newInstance();
      } catch (Exception e) {
          e.printStackTrace();
      }
      Display.getDisplay(this).setCurrent(canvas);
      canvas.start();
    } else {
      canvas.trace+="startApp() ";
      long now = System.currentTimeMillis();
      // A repeat start on a running canvas pauses it only when over 5000 ms have passed since the
      // last pause; for example, 3000 ms later it resumes instead.
      if (!canvas.paused && now-Platform.lastPauseTime>5000) {
        Platform.lastPauseTime = now;
        canvas.pause();
      } else {
        canvas.flushState();
        canvas.paused=false;
        canvas.resume();
      }
    }
  }
  public void pauseApp() {
    canvas.trace+="pauseApp() ";
    if (canvas!=null && !canvas.paused) {
      canvas.flushState();
      canvas.paused=true;
      canvas.pause();
    }
  }
  public void destroyApp(boolean unconditional) {
    canvas.shutdown();
  }
}
