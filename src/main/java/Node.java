import javax.microedition.lcdui.Graphics;

/**
 * A thing placed in a scene: a sprite at a position, with flags, an effect per
 * axis, movement limits, a lifetime, a timer and blinking.
 */
public class Node {

  public int[] coords = new int[2];
  public short[] tags = new short[4];
  public WidgetListener listener;
  public Object target;
  public int layer; // draw key: larger is farther, painted first
  public Sprite sprite;
  Group parent;

  private int flags = 4096 | 1024 | 64; // visible, active, alive
  private Effect effectX;
  private Effect effectY;
  private int[] limits;
  private byte limitMode;
  private int lifetime;
  private int timer;
  private byte timerId;
  private int blinkPeriod;
  private int blinkCount;
  private int[] args = new int[4];

  public Node() {
  }

  public Node(Sprite sprite) {
    this.sprite = sprite;
  }

  public Node(int x, int y, Sprite sprite) {
    this(sprite);
    coords[0] = x;
    coords[1] = y;
  }

  public void setSprite(Sprite sprite) {
    this.sprite = sprite;
  }

  // Bounds of the current frame in the parent's space: x, y, width, height.
  public int[] getBounds() {
    // Without a sprite the node takes Group.emptyBounds, offset by its position.
    int[] b = sprite != null ? sprite.getRegion() : Group.emptyBounds;
    return new int[]{b[0] + coords[0], b[1] + coords[1], b[2], b[3]};
  }

  public int right() {
    int[] b = getBounds();
    return b[0] + b[2];
  }

  public int bottom() {
    int[] b = getBounds();
    return b[1] + b[3];
  }

  // Moves the node so that its top edge is at y.
  public void setY(int y) {
    // Moves by the difference, so the sprite region's offset from the origin is kept.
    coords[1] += y - getBounds()[1];
  }

  public void setBottom(int y) {
    coords[1] += y - bottom();
  }

  public void setLeft(int x) {
    coords[0] += x - getBounds()[0];
  }

  public void setRight(int x) {
    coords[0] += x - right();
  }

  public void setFlag(int flag, boolean on) {
    if (on) {
      flags |= flag;
    } else {
      flags &= ~flag;
    }
  }

  public boolean hasFlag(int flag) {
    return (flags & flag) != 0;
  }

  public void hide() {
    // Hiding or showing also stops blinking.
    blinkPeriod = 0;
    setFlag(4096, false);
  }

  public void show() {
    blinkPeriod = 0;
    setFlag(4096, true);
  }

  // Shows the node and toggles it every period frames until hidden or shown.
  public void blink(int period) {
    setFlag(4096, true);
    blinkPeriod = period;
    blinkCount = 0;
  }

  // After ticks frames the listener gets onAction(this, id); 0 cancels.
  public void setTimer(int ticks, byte id) {
    timer = ticks;
    timerId = id;
  }

  // The node is disposed after ticks frames.
  public void setLifetime(int ticks) {
    lifetime = ticks;
  }

  // Takes the node out of its parent and tells its listener, once.
  public void dispose() {
    // Bit 64 is cleared first, so a second call, even from handleEvent, returns here.
    if (!hasFlag(64)) {
      return;
    }
    setFlag(64, false);
    if (parent != null) {
      parent.children.removeElement(this);
      parent = null;
    }
    WidgetListener l = listener;
    // Cleared before the call, so the listener hears of this disposal once.
    listener = null;
    if (l != null) {
      l.handleEvent(this);
    }
  }

  // Movement limits: left, top, right, bottom.
  public void setClip(int left, int top, int right, int bottom) {
    limits = new int[]{left, top, right, bottom};
  }

  // What happens on leaving the limits; with bit 16 the node is disposed.
  public void setFlags(byte mode) {
    limitMode = mode;
  }

  public void setArg(int i, int value) {
    args[i] = value;
  }

  public int getArg(int i) {
    return args[i];
  }

  // Sets the effect driving x (property 5 = 15) or y (16), replacing the one there.
  public void addBehaviour(Effect effect) {
    if (effect.getProp(5) == 15) {
      effectX = effect;
    } else {
      effectY = effect;
    }
  }

  // Paints the node with its origin at x, y.
  public boolean paintAt(int x, int y, Graphics g) {
    if (sprite != null) {
      sprite.paint(g, x, y);
    }
    return true;
  }

  // Per-frame hook for subclasses.
  public boolean update() {
    return true;
  }

  // One frame: effects, limits, animation, lifetime, timer, blinking, then update().
  void step() {
    // Inactive (bit 1024) or disposed (bit 64) nodes do not step.
    if (!hasFlag(1024) || !hasFlag(64)) {
      return;
    }
    // onTick false skips the whole frame, including lifetime, timer and blinking.
    if (listener != null && !listener.onTick(this)) {
      return;
    }
    if (effectX != null) {
      effectX.update();
    }
    if (effectY != null) {
      effectY.update();
    }
    // Limits are inclusive and apply only with bit 16 of the mode.
    if (limits != null && (limitMode & 16) != 0 && (coords[0] < limits[0] || coords[1] < limits[1]
        || coords[0] > limits[2] || coords[1] > limits[3])) {
      dispose();
      return;
    }
    // A sprite whose tick returns false ends the node.
    if (sprite != null && !sprite.tick()) {
      dispose();
      return;
    }
    // A lifetime of 0 means none. A node that expires skips its timer that frame.
    if (lifetime > 0 && --lifetime == 0) {
      dispose();
      return;
    }
    // Fires once: the timer then rests at 0.
    if (timer > 0 && --timer == 0 && listener != null) {
      listener.onAction(this, timerId);
    }
    // Period 6 gives 6 frames visible, then 6 hidden.
    if (blinkPeriod > 0 && ++blinkCount >= blinkPeriod) {
      blinkCount = 0;
      flags ^= 4096;
    }
    // Reached only by a node that survived the frame.
    update();
  }
}
