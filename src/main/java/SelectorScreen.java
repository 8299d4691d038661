/**
 * Option selector that slides between items created by a host navigator.
 * Accepts key and pointer input for navigation and confirmation and reports
 * the outcome to the host.
 */
public final class SelectorScreen extends Group implements WidgetListener {

  // layout and motion tuning
  private static int baseUnit;
  private static int limit;
  public static byte idleDelay = 6;
  /**
   * These three are static, so every instance shares them and each constructor call recomputes
   * them from Game.unitSize.
   */
  private static int step;
  private int columnCount;
  private int rowCount;
  private int marginX;
  private int marginY;

  /**
   * Create a new selector widget.
   *
   * @param id
   *            not used
   * @param host
   *            host navigator providing layout and item nodes
   * @param columns
   *            not used; the selector always has three columns
   * @param rows
   *            not used; the selector always has one row
   * @param startColumn
   *            initial column index
   * @param startRow
   *            initial row index
   * @param originX
   *            X origin on screen for panel placement
   * @param originY
   *            Y origin on screen for panel placement
   */
  public SelectorScreen(int id, Navigator host, int columns, int rows, int startColumn, int startRow, int originX, int originY) {
    marginX = Game.unitSize;
    marginY = Game.unitSize;
    baseUnit = Platform.toFixed(Game.unitSize);
    // Speed at which a reel starts and ends its slide: one unit spread over easeFrames +
    // slideFrames. With 12 frames in total, limit is a twelfth of a unit.
    limit = Platform.div(baseUnit, Platform.easeFrames + Platform.slideFrames);
    // Per-tick change in reel speed, a quarter of a unit. onTick adds it to the active reel's
    // speed.
    step = Platform.div(baseUnit, Platform.toFixed(4));
    // The columns and rows arguments are ignored. With rowCount fixed at 1, every vertical branch
    // below is skipped.
    this.columnCount = 3;
    this.rowCount = 1;
    this.screenId = 12046;
    column = startColumn;
    row = startRow;
    this.host = host;
    width = host.getArea()[2];
    height = host.getArea()[3];
    // The cursor must exist before the panel is built, because the panel wraps it and the reels
    // are positioned from its bounds.
    cursor = host.createItem(screenId, column, row);
    this.originX = originX;
    this.originY = originY;
    mode = 2;
    panel = new Group();
    panel.coords[0] = originX;
    panel.coords[1] = originY;
    panel.listener = this;
    panel.add(cursor);
    panel.pack();
    host.attach(panel);
    // Effect ids 15 and 16 are what onEvent matches: 15 steps the column, 16 steps the row.
    leftReel = new Bouncer(panel, 15);
    leftReel.setProp(4, 7);
    leftReel.setProp(0x9bf2be, 0);
    leftReel.setProp(3, 0);
    panel.addBehaviour(leftReel);
    rightReel = new Bouncer(panel, 16);
    rightReel.setProp(4, 7);
    rightReel.setProp(0x9bf2be, 0);
    rightReel.setProp(3, 0);
    panel.addBehaviour(rightReel);
    // The reels are positioned only after panel.pack(), since both methods read the packed cursor
    // bounds.
    positionLeftReel(true);
    positionRightReel(true);
    arrows = new Group();
    // left and right arrows
    if (this.columnCount > 1) {
      leftArrow = new Node(((MainCanvas) Platform.gameCanvas).arrowImages[1]);
      leftArrow.coords[1] = originY;
      arrows.add(leftArrow);
      rightArrow = new Node(((MainCanvas) Platform.gameCanvas).arrowImages[3]);
      rightArrow.coords[1] = originY;
      arrows.add(rightArrow);
    }
    // top and bottom arrows
    if (this.rowCount > 1) {
      topArrow = new Node(((MainCanvas) Platform.gameCanvas).arrowImages[0]);
      topArrow.coords[0] = originX;
      arrows.add(topArrow);
      this.bottomArrow = new Node(((MainCanvas) Platform.gameCanvas).arrowImages[2]);
      bottomArrow.coords[0] = originX;
      arrows.add(bottomArrow);
    }
    layoutArrows();
    host.attach(arrows);
    arrows.blink(idleDelay);
    rebuildFrame();
  }

  /** Rebuilds the four tap areas around the panel. */
  private final void rebuildFrame() {
    // Any earlier frame is disposed first, so repeated rebuilds leave only one set of tap areas
    // attached.
    if (frame != null) {
      frame.dispose();
    }
    frame = new Group();
    // left of the panel
    ColoredBox rect = new ColoredBox(0, panel.getBounds()[1], panel.getBounds()[0], (panel.bottom() - panel.getBounds()[1]));
    Node node = new Node(new Sprite(rect));
    node.listener = this;
    // Tags 12032..12035 are the values onClick maps to the left, right, up and down keys.
    node.tags[2] = (short)12032;
    frame.add(node);
    // right of the panel
    rect = new ColoredBox(panel.right(), panel.getBounds()[1], (Constants.screenWidth - panel.right()), (panel.bottom() - panel.getBounds()[1]));
    node = new Node(new Sprite(rect));
    node.listener = this;
    node.tags[2] = (short)12033;
    frame.add(node);
    // above the panel
    rect = new ColoredBox(panel.getBounds()[0], 0, (panel.right() - panel.getBounds()[0]), panel.getBounds()[1]);
    node = new Node(new Sprite(rect));
    node.listener = this;
    node.tags[2] = (short)12034;
    frame.add(node);
    // below the panel
    rect = new ColoredBox(panel.getBounds()[0], panel.bottom(), (panel.right() - panel.getBounds()[0]), (Constants.screenHeight - panel.bottom()));
    node = new Node(new Sprite(rect));
    node.listener = this;
    node.tags[2] = (short)12035;
    frame.add(node);
    host.attach(frame);
    frame.hide();
  }

  /**
   * Returns the internal content panel so callers can query layout metrics.
   * 
   * @return the panel group used for layout
   */
  public final Group getPanel() {
    return panel;
  }

  /** Updates the positions of left/right/top/bottom arrow nodes. */
  private void layoutArrows() {
    if (columnCount > 1) {
      leftArrow.setRight(panel.getBounds()[0] - marginX);
      rightArrow.setLeft(panel.right() + marginX);
    }
    if (rowCount > 1) {
      topArrow.setBottom(panel.getBounds()[1] - marginY);
      bottomArrow.setY(panel.bottom() + marginY);
    }
  }

  /**
   * Handles navigation and selection based on the incoming key notification.
   * Uses the canvas game action mapping to translate keys.
   */
  public final void handleKey(int key) {
    // Keys are compared only after they are mapped to game actions.
    key = Platform.gameCanvas.getGameAction(key);
    // Input is handled only in mode 2. Keys are ignored while a reel slides (mode 1) and after a
    // confirm (mode 3) until resume, action 1 or event 9.
    switch (mode) {
      case 2 :
        // Speed starts positive. The up and left cases negate it and then fall through, so one
        // shared branch starts the reel in either direction.
        int speed = limit;
        stepDelta = step;
        switch (key) {
          case 1 : // '\001'
          case 50 : // '2'
            if (rowCount > 1) {
              speed = 0 - limit;
              stepDelta = 0 - step;
            }
            // falls through with the reversed speed
          case 6 :
          case 56 : // '8'
            if (rowCount > 1) {
              positionRightReel(true);
              rightReel.setProp(0x9bf2bc, speed);
              mode = 1;
            }
            break;
          case 2 : // '\002'
          case 52 : // '4'
            if (columnCount > 1) {
              speed = 0 - limit;
              stepDelta = 0 - step;
            }
            // falls through with the reversed speed
          case 5 : // '\005'
          case 54 : // '6'
            if (columnCount > 1) {
              positionLeftReel(true);
              leftReel.setProp(0x9bf2bc, speed);
              mode = 1;
            }
            break;
          case 8 : // '\b'
          case 53 : // '5'
            // Both outcomes enter mode 3. On refusal the left reel is set to swing around the
            // panel's x. With unitSize 12, prop 3 becomes 4 and props 1/0 become x-2 and x+2.
            if (host.confirm(screenId, panel))
              mode = 3;
            else {
              // host did not accept the choice
              leftReel.setProp(3, Game.unitSize / 3);
              leftReel.setProp(1, panel.coords[0] - Game.unitSize / 6);
              leftReel.setProp(0, panel.coords[0] + Game.unitSize / 6);
              leftReel.setProp(0x9bf2be, 127);
              panel.setTimer(24, (byte)1);
              mode = 3;
            }
            break;
        }
        // The arrows stay hidden until event 9 or action 1 brings the selector back to idle.
        if (mode == 1 || mode == 3)
          arrows.hide();
        break;
    }
  }

  /**
   * Activate the selector and begin animation.
   */
  public final void activate() {
    // Enters the waiting state directly, without asking the host to confirm.
    if (mode == 2) {
      mode = 3;
      arrows.hide();
    }
  }

  /**
   * Resume input handling and idle state for the selector.
   */
  public final void resume() {
    if (mode == 3) {
      mode = 2;
      arrows.blink(idleDelay);
      // The panel's listener is re-attached to this selector.
      panel.listener = this;
    }
  }

  /**
   * Position the right reel relative to current cursor or initialize if
   * requested.
   * 
   * @param initialize
   *            when true, force initialization of reel properties
   */
  private void positionRightReel(boolean initialize) {
    // When initialize is false, only a bound that differs from originY is recomputed. This keeps
    // the edge that onEvent just pinned to the origin.
    if (initialize
        || rightReel.getProp(1) != originY) {
      rightReel.setProp(1, cursor.getBounds()[1] + 0);
    }
    if (initialize
        || rightReel.getProp(0) != originY) {
      rightReel.setProp(0, height + cursor.bottom());
    }
  }

  /**
   * Position the left reel relative to current cursor or initialize if
   * requested.
   * 
   * @param initialize
   *            when true, force initialization of reel properties
   */
  private void positionLeftReel(boolean initialize) {
    if (initialize
        || leftReel.getProp(1) != originX) {
      // For a cursor at x=20 with width 30, inside a 240-wide area, prop 1 becomes -50 and prop 0
      // becomes 220.
      leftReel.setProp(1, 0 - (cursor.getBounds()[0] + cursor.getBounds()[2]));
    }
    if (initialize
        || leftReel.getProp(0) != originX) {
      leftReel.setProp(0, width - cursor.getBounds()[0]);
    }
  }

  public final void handleEvent(Node node) {}

  /**
   * Per-frame update of the reel speed while sliding.
   */
  public final boolean onTick(Node node) {
    // Ticks from other nodes are ignored, but true is still returned for them.
    if (node != panel) {
      return true;
    }
    if (mode == 1) {
      int leftVal = leftReel.getProp(0x9bf2bc);
      int rightVal = rightReel.getProp(0x9bf2bc);
      // Speed magnitude changes by stepDelta but never falls below limit. With limit 2 and step 3
      // the speed goes 2, 5, 8; after the flip in onEvent it goes 5, 2 and then stays at 2. Only
      // one reel is adjusted per tick, and the left reel takes precedence.
      if (leftVal != 0) {
        if (leftVal + stepDelta >= limit
            || leftVal + stepDelta <= 0 - limit) {
          leftReel.setProp(0x9bf2bc, leftVal + stepDelta);
        }
      }
      else if (rightVal != 0
          && (rightVal + stepDelta >= limit
              || rightVal + stepDelta <= 0 - limit)) {
        rightReel.setProp(0x9bf2bc, rightVal + stepDelta);
      }
    }
    return true;
  }

  /**
   * Handles reel events: 7 moves the selection along the finished reel and
   * shows the new item, 9 returns the selector to idle and notifies the host.
   */
  public final boolean onEvent(Node node, int effectId, int eventCode) {
    switch (eventCode) {
      case 7 : // '\007'
        // The next ticks slow the reel down instead of speeding it up.
        stepDelta = 0 - stepDelta;
        switch (effectId) {
          case 15 : // '\017'
            // The sign of prop 3 picks the direction. The column wraps within 0..columnCount-1;
            // with 3 columns, stepping forward from 2 gives 0.
            if (leftReel.getProp(3) < 0) {
              leftReel.setProp(1, originX);
              column++;
              if (column == columnCount)
                column = 0;
            }
            else {
              leftReel.setProp(0, originX);
              column--;
              if (column < 0)
                column = columnCount - 1;
            }
            leftReel.setProp(4, 9);
            break;
          case 16 : // '\020'
            if (rightReel.getProp(3) < 0) {
              rightReel.setProp(1, originY);
              row++;
              if (row == rowCount)
                row = 0;
            }
            else {
              rightReel.setProp(0, originY);
              row--;
              if (row < 0)
                row = rowCount - 1;
            }
            rightReel.setProp(4, 9);
            break;
        }
        panel.hide();
        Platform.gameCanvas.refresh();
        panel.show();
        // The old cursor is disposed before its replacement is created. The reels are repositioned
        // only after the new cursor exists, because their bounds are read from it.
        cursor.dispose();
        cursor = host.createItem(screenId, column, row);
        positionLeftReel(false);
        positionRightReel(false);
        panel.clear();
        panel.add(cursor);
        panel.pack();
        break;
      case 9 : // '\t'
        mode = 2;
        leftReel.setProp(3, 0);
        leftReel.setProp(4, 7);
        rightReel.setProp(3, 0);
        rightReel.setProp(4, 7);
        positionLeftReel(true);
        positionRightReel(true);
        // The panel is moved back to the origin before layoutArrows, which reads the panel bounds.
        panel.coords[0] = originX;
        panel.coords[1] = originY;
        arrows.show();
        arrows.blink(idleDelay);
        layoutArrows();
        // The host is notified last, once the selector is idle again.
        host.selectionChanged(screenId);
        break;
    }
    return true;
  }

  /**
   * Handles actions: 1 resets the selector to idle, 12051 resumes it.
   */
  public final void onAction(Node node, int action) {
    switch (action) {
      case 12051 :
        resume();
        break;
      case 1 : // '\001'
        // Resets the selector to idle like event 9, but the host is not notified and the right
        // reel's props 3 and 4 are left as they are.
        panel.coords[0] = originX;
        panel.coords[1] = originY;
        positionLeftReel(true);
        positionRightReel(true);
        leftReel.setProp(0x9bf2be, 0);
        leftReel.setProp(3, 0);
        arrows.show();
        arrows.blink(idleDelay);
        layoutArrows();
        mode = 2;
        break;
    }
  }

  /**
   * Handle pointer clicks on UI elements and invoke keyboard simulation when
   * appropriate.
   */
  public final boolean onClick(Node fromNode, int sourceType, int x, int y) {
    // Only pointer source 408033 is handled. Returning false leaves every other click to other
    // listeners.
    if (sourceType != 408033) {
      return false;
    }
    else if (fromNode == panel) {
      // Tapping the panel acts like the confirm key. Tapping an area around it acts like the arrow
      // key for that side.
      handleKey(8);
      return true;
    }
    else {
      switch (fromNode.tags[2]) {
        case 12032 :
          handleKey(2);
          return true;
        case 12033 :
          handleKey(5);
          return true;
        case 12034 :
          handleKey(1);
          return true;
        case 12035 :
          handleKey(6);
          return true;
      }
    }
    return false;
  }

  /**
   * Release resources associated with the selector.
   */
  public final void dispose() {
    if (frame != null) {
      frame.dispose();
    }
    // The cursor is a child of the panel, so it is not disposed separately.
    panel.dispose();
    arrows.dispose();
  }

  /**
   * Set the vertical origin for the widget, move the panel and side arrows
   * and rebuild the tap areas.
   * 
   * @param y
   *            new vertical origin in pixels
   */
  public final void setY(int y) {
    originY = y;
    panel.coords[1] = originY;
    // leftArrow and rightArrow are always present, because columnCount is fixed at 3. The top and
    // bottom arrows are not moved here.
    leftArrow.coords[1] = originY;
    rightArrow.coords[1] = originY;
    // The tap areas follow the panel bounds, so they are rebuilt after the move.
    rebuildFrame();
  }

  private int row;
  // direction arrow indicators
  private Node                    leftArrow;
  private Node                    rightArrow;
  private Node                    topArrow;
  private Node                    bottomArrow;
  private Navigator               host;
  private Group                   arrows;
  private Group                   frame;
  // effects for horizontal (left) and vertical (right) movement
  private Effect                  leftReel;
  private Effect                  rightReel;
  private int                     mode;
  private int                     stepDelta;
  private int                     screenId;
  // current selected column and row
  private int                     column;
  // base coordinates and panel sizing
  private int                     originX;
  private int                     originY;
  private int                     width;
  private int                     height;
  // currently highlighted cursor node
  private Node                    cursor;
  // main content panel
  private Group                   panel;
}
