/*
 * Runs the application in two modes. While no scene is set, keys go to the selector, and taps and
 * frames go to the menu group. Once confirm builds a game screen, that scene takes input, frames
 * and painting until returnToMenu drops it. Input callbacks only append int[3] records (type, then
 * key or x, then y) to a queue, which step drains on the loop thread before advancing the scene or
 * the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: the menu of the three games and the scene being played.
 * Input is queued and handled at the start of the next frame.
 */
public final class MainCanvas extends Platform implements Navigator {

  private static final String[] GAMES = {"M_QUICKFIRE", "M_CATCHEM", "M_CLASSIC"};

  private Group menu = new Group();
  SelectorScreen selector;
  Game scene;
  private int column; // game shown in the menu
  private Vector events = new Vector();

  public void start() {
    sound = new SoundPlayer(this);
    sound.setFullScreen(this);
    Fonts.init();
    try {
      // One try covers every load, so if an early one throws, the later sounds stay unloaded and
      // start still goes on.
      loadTexts("text.txt");
      Game.startSound = sound.loadSound(readResource("start.mid"), 0);
      Game.scoreSound = sound.loadSound(readResource("score.mid"), 0);
      Game.groundSound = sound.loadSound(readResource("ground.mid"), 0);
      Game.gameOverSound = sound.loadSound(readResource("gameover.mid"), 0);
      settings.put("theme", new Integer(sound.loadSound(readResource("theme.mid"), 0)));
    } catch (Exception e) {
      e.printStackTrace();
    }
    String[] arrows = {"arrow_up.png", "arrow_left.png", "arrow_down.png", "arrow_right.png"};
    arrowImages = new Sprite[4];
    for (int i = 0; i < 4; i++) {
      arrowImages[i] = new Sprite(createImage(arrows[i]));
    }
    selector = new SelectorScreen(0, this, 3, 1, 0, 0, screenWidth / 2, screenHeight / 2);
    // The loop thread starts last, after the selector exists, because step uses selector from its
    // first frame.
    super.start();
  }

  void step() {
    while (!events.isEmpty()) {
      int[] e = (int[]) events.elementAt(0);
      events.removeElementAt(0);
      // Read once per event, so if handling an event sets scene, the later events of the same
      // frame go to that scene.
      Game s = scene;
      if (e[0] == 0) {
        if (s != null) {
          s.keyPressed(e[1]);
        } else {
          selector.handleKey(e[1]);
        }
      } else if (e[0] == 1) {
        if (s != null) {
          s.keyReleased(e[1]);
        }
      } else if (s != null) {
        s.onPointer(e[0], e[1], e[2]);
      } else {
        menu.onPointer(e[0], e[1], e[2]);
      }
    }
    if (scene != null) {
      scene.step();
    } else {
      menu.step();
    }
  }

  protected void paint(Graphics g) {
    Game s = scene;
    // With no scene the accent color fills the back, and a null color skips the fill.
    int[] rgb = s != null ? s.background : accentColor;
    if (rgb != null) {
      g.setColor(rgb[0], rgb[1], rgb[2]);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    if (s != null) {
      s.paintAt(s.coords[0], s.coords[1], g);
    } else {
      menu.paintAt(0, 0, g);
    }
  }

  protected void keyPressed(int keyCode) {
    super.keyPressed(keyCode);
    events.addElement(new int[]{0, keyCode, 0});
  }

  protected void keyReleased(int keyCode) {
    super.keyReleased(keyCode);
    events.addElement(new int[]{1, keyCode, 0});
  }

  protected void pointerPressed(int x, int y) {
    events.addElement(new int[]{408033, x, y});
  }

  protected void pointerReleased(int x, int y) {
    events.addElement(new int[]{408031, x, y});
  }

  protected void showNotify() {
    if (scene != null) {
      scene.onVisibilityChanged(true);
    }
  }

  protected void hideNotify() {
    if (scene != null) {
      scene.onVisibilityChanged(false);
    }
  }

  public int[] getArea() {
    return new int[]{0, 0, screenWidth, screenHeight};
  }

  // The menu item of a game: its name on a box.
  public Node createItem(int screenId, int column, int row) {
    // confirm uses the column of the most recent createItem call to choose the game.
    this.column = column;
    int u = Game.unitSize;
    TextLabel name = new TextLabel(Fonts.system, getTextPalette(), getProperty(GAMES[column]), new int[]{u, u, u, u});
    return new Node(new Sprite(name));
  }

  public void attach(Node node) {
    menu.add(node);
  }

  // Starts the game shown in the menu.
  public boolean confirm(int screenId, Group panel) {
    // Column 0 gives GameScreen, 1 gives GameScreen2 and any other gives BinGameScreen.
    GameScene s = column == 0 ? new GameScreen(this) : column == 1 ? (GameScene) new GameScreen2(this) : new BinGameScreen(this);
    game = column;
    s.loadThemeSetting();
    s.startGame();
    s.ensureRunning();
    // Set only after the game has started, so step and paint never see a scene halfway through
    // setup.
    scene = s;
    return true;
  }

  public void selectionChanged(int screenId) {
  }

  // Drops the scene and gives the input back to the menu.
  public void returnToMenu() {
    Game s = scene;
    // Cleared before dispose, so the loop and paint stop using the scene while it is torn down.
    scene = null;
    if (s != null) {
      s.dispose();
    }
    sound.stopAll();
    selector.resume();
  }
}
