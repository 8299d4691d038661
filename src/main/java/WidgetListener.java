/**
 * Callbacks a widget node sends for events, ticks, actions and clicks.
 */
public interface WidgetListener {
  void handleEvent(Node widget);
  boolean onTick(Node widget);
  boolean onEvent(Node widget, int axis, int code);
  void onAction(Node widget, int id);
  boolean onClick(Node widget, int type, int x, int y);
}
