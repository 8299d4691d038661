import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of a game scene: holds the nodes sorted by layer, the HUD, and the
 * default listener callbacks. The canvas steps it once a frame.
 */
public abstract class Game extends Group implements WidgetListener {

  public static int unitSize = 24; // tile size for a 640x360 screen
  /**
   * Computed once at class init (36 for 24). Later changes to unitSize do not follow.
   */
  static int barHeight = unitSize * 3 / 2;
  // sound handles: start, score, ground hit, game over
  static int startSound = -1;
  static int scoreSound = -1;
  static int groundSound = -1;
  static int gameOverSound = -1;
  static boolean autoScroll = true;
  // jump impulse of the catch 'em bins by row
  static long easyHitSpeed = FixedMath.toFixed(70);
  static long mediumHitSpeed = FixedMath.toFixed(70);
  static long hardHitSpeed = FixedMath.toFixed(70);

  protected Constants app;
  int state;
  int paddingX;
  int paddingY;
  Sprite backdrop;
  int[] background = {0, 0, 0};
  private Node backdropNode;
  private Vector hud = new Vector(); // {key, icon node, label node, text, digits and side}
  private boolean running;
  private Hashtable timers = new Hashtable(); // the last timer node of each id

  public Game(Constants app) {
    this.app = app;
  }

  public abstract void startGame();

  public abstract void restoreGame() throws IOException;

  public abstract void loadState(DataInputStream dis) throws IOException;

  // Adds a node in front of those with a larger layer, behind its equals.
  public void addNode(Node node) {
    add(node);
    layoutScene();
  }

  public void addToLayer(Node node, int layer) {
    node.layer = layer;
    addNode(node);
  }

  // Sorts the nodes by layer, nearest first, keeping the order of equal ones.
  public void layoutScene() {
    synchronized (children) {
      for (int i = 1; i < children.size(); i++) {
        Node node = (Node) children.elementAt(i);
        int j = i;
        // Stable insertion sort: a node moves only past strictly larger layers.
        while (j > 0 && ((Node) children.elementAt(j - 1)).layer > node.layer) {
          j--;
        }
        if (j != i) {
          children.removeElementAt(i);
          children.insertElementAt(node, j);
        }
      }
    }
  }

  // Colour the screen is cleared with before painting; null for none.
  public void setBackgroundColors(int[] rgb) {
    background = rgb;
  }

  // handleEvent(node) gets a node tagged id after ticks frames; while one of that id is pending, a call changes nothing.
  public void scheduleTimer(int id, int ticks) {
    Node node = (Node) timers.get(new Integer(id));
    // A finished timer node was disposed, leaving parent null, so a fresh one replaces it.
    if (node == null || node.parent != this) {
      node = new Node();
      // tags[2] carries the id that handleEvent sees.
      node.tags[2] = (short) id;
      // Disposal at the end of the lifetime calls back handleEvent on this scene.
      node.listener = this;
      addNode(node);
      timers.put(new Integer(id), node);
      // ticks <= 0 never expires, because Node counts down only a positive lifetime. Later calls
      // with that id then change nothing.
      node.setLifetime(ticks);
    }
  }

  // Acts as if the key of the game action had been pressed.
  public void dispatchAction(int action) {
    // app must be a Platform, or the cast fails.
    keyPressed(((Platform) app).getKeyCode(action));
  }

  public void resetControls() {
    ((Platform) app).clearKeys();
  }

  public void initSurface() {
  }

  // A HUD entry: an icon and a number of the given digits, on the left (1) or right (2).
  public void addHudItem(String key, Sprite icon, int digits, int unused, int side) {
    TextLabel text = new TextLabel(Fonts.system, Fonts.bodyBold, "0", null);
    Node label = new Node(new Sprite(text));
    Node iconNode = new Node(icon);
    addToLayer(iconNode, 0);
    addToLayer(label, 0);
    hud.addElement(new Object[]{key, iconNode, label, text, new int[]{digits, side}});
    refreshLayout();
  }

  public void setHudValue(String key, int value) {
    for (int i = 0; i < hud.size(); i++) {
      Object[] item = (Object[]) hud.elementAt(i);
      if (item[0].equals(key)) {
        ((TextLabel) item[3]).setText(String.valueOf(value));
      }
    }
    refreshLayout();
  }

  // Places the HUD bar and its entries along the top of the screen.
  public void refreshLayout() {
    if (backdrop != null && backdropNode == null) {
      // Made once, on the first layout after backdrop is set.
      backdropNode = new Node(Constants.screenWidth / 2, barHeight / 2, backdrop);
      addToLayer(backdropNode, 1);
    }
    int digit = Fonts.system.stringWidth("0", Fonts.bodyBold);
    int left = paddingX;
    int right = Constants.screenWidth - paddingX;
    for (int i = 0; i < hud.size(); i++) {
      Object[] item = (Object[]) hud.elementAt(i);
      Node icon = (Node) item[1];
      Node label = (Node) item[2];
      int[] spec = (int[]) item[4];
      icon.coords[1] = barHeight / 2;
      label.coords[1] = barHeight / 2;
      if (spec[1] == 1) {
        icon.setLeft(left);
        label.setLeft(icon.right() + paddingX);
        // The next entry starts after the room reserved for all digits, not the current text, so
        // entries stay put as numbers grow.
        left = label.getBounds()[0] + spec[0] * digit + 2 * paddingX;
      } else {
        // Any side other than 1 is laid out from the right.
        label.setRight(right);
        // The icon sits left of the room reserved for the digits.
        icon.setRight(right - spec[0] * digit - paddingX);
        right = icon.getBounds()[0] - 2 * paddingX;
      }
    }
  }

  // Per-frame hook.
  public boolean moveCamera() {
    return true;
  }

  public void keyPressed(int keyCode) {
  }

  public void keyReleased(int keyCode) {
  }

  public int getDepth() {
    return 0;
  }

  public void onVisibilityChanged(boolean visible) {
    if (!visible) {
      resetControls();
    }
  }

  public void resetState() {
    state = 0;
  }

  public void start() {
    running = true;
  }

  public boolean isRunning() {
    return running;
  }

  // Steps every node once.
  public void tick() {
    super.update();
  }

  public boolean update() {
    // Nodes step before the camera hook runs.
    tick();
    return moveCamera();
  }

  public void handleEvent(Node node) {
  }

  public boolean onTick(Node node) {
    return true;
  }

  public boolean onEvent(Node node, int axis, int code) {
    return true;
  }

  public void onAction(Node node, int id) {
  }

  public boolean onClick(Node node, int type, int x, int y) {
    return false;
  }
}
