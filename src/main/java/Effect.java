/**
 * Drives one coordinate of a node every frame and reports to the node's listener.
 * Property 5 is the axis: 15 moves x, 16 moves y.
 */
public class Effect {

  Node target;
  int targetProperty;
  int counter;
  int minRange;
  int maxRange;
  int mode;

  public Effect(Node owner, int property) {
    target = owner;
    targetProperty = property;
  }

  public void setup(Node owner, int property) {
    target = owner;
    targetProperty = property;
    counter = 0;
    mode = 0;
    minRange = Integer.MIN_VALUE;
    maxRange = Integer.MAX_VALUE;
  }

  public void update() {
  }

  public int getProp(int prop) {
    switch (prop) {
      case 0:
        return maxRange;
      case 1:
        return minRange;
      case 4:
        return mode;
      case 5:
        return targetProperty;
      default:
        return 0;
    }
  }

  public boolean setProp(int prop, int value) {
    switch (prop) {
      case 0:
        maxRange = value;
        break;
      case 1:
        minRange = value;
        break;
      case 4:
        mode = value;
        break;
      case 5:
        targetProperty = value;
        break;
    }
    return true;
  }

  // Tells the listener; false means the effect stops for this frame.
  protected final boolean fireEvent(int code) {
    WidgetListener l = target.listener;
    return l == null || l.onEvent(target, targetProperty, code);
  }
}
