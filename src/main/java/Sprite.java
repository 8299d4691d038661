import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames shown one at a time, advanced every few frames of the game.
 */
public class Sprite {

  private Arc[] frames;
  private int frame;
  private int delay;      // game frames per sprite frame; 0 never advances
  private int ticks;
  private int loopMode;   // 0 loops, 1 plays once, 2 holds the frame
  private boolean running = true;
  private int transform;
  private int mode;       // 1 plays backwards

  public Sprite(Image image) {
    this(new ImageSprite(image));
  }

  public Sprite(Arc frame) {
    frames = new Arc[]{frame};
  }

  public Sprite(boolean unused) {
    frames = new Arc[0];
  }

  // n frames of w x h in a row from x, y.
  public Sprite(Image image, int x, int y, int w, int h, int n) {
    this(image, x, y, w, h, n, 0, n);
  }

  // n frames of w x h from x, y, wrapping every cols frames.
  public Sprite(Image image, int x, int y, int w, int h, int n, int delay, int cols) {
    frames = new Arc[n];
    for (int i = 0; i < n; i++) {
      frames[i] = new ImageSprite(0, 0, image, Platform.makeRect(x + (i % cols) * w, y + (i / cols) * h, w, h), null);
    }
    this.delay = delay;
  }

  public void addFrame(Arc frame) {
    Arc[] list = new Arc[frames.length + 1];
    System.arraycopy(frames, 0, list, 0, frames.length);
    list[frames.length] = frame;
    frames = list;
  }

  public Arc[] getFrames() {
    return frames;
  }

  public int getFrame() {
    return frame;
  }

  public void setFrame(int frame) {
    this.frame = frame;
    ticks = 0;
  }

  // Bounds of the current frame around the sprite's origin.
  public int[] getRegion() {
    return frames.length == 0 ? Group.emptyBounds : frames[frame].getBounds();
  }

  public void setFrameDelay(int delay) {
    this.delay = delay;
  }

  public void setLoopMode(int loopMode) {
    this.loopMode = loopMode;
  }

  // A sprite sharing the frames, with its own state.
  public Sprite copy() {
    Sprite s = new Sprite(false);
    s.frames = frames;
    s.frame = frame;
    s.delay = delay;
    s.loopMode = loopMode;
    s.running = running;
    s.transform = transform;
    s.mode = mode;
    return s;
  }

  public void start() {
    running = true;
  }

  public void stop() {
    running = false;
  }

  public void rewind() {
    setFrame(0);
  }

  public void syncWith(Sprite other) {
    frame = other.frame;
    ticks = other.ticks;
  }

  public void setTransform(int transform) {
    this.transform = transform;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void paint(Graphics g, int x, int y) {
    if (frames.length > 0) {
      frames[frame].paint(g, x, y);
    }
  }

  // One game frame; false when a play-once sprite has shown its last frame.
  boolean tick() {
    if (!running || delay <= 0 || loopMode == 2 || ++ticks < delay) {
      return true;
    }
    ticks = 0;
    int next = mode == 1 ? frame - 1 : frame + 1;
    if (next < 0 || next >= frames.length) {
      if (loopMode == 1) {
        return false;
      }
      next = mode == 1 ? frames.length - 1 : 0;
    }
    frame = next;
    return true;
  }
}
