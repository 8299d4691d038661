public interface WidgetListener {
  void onFocus(Node widget);
  boolean onTick(Node widget);
  boolean onEvent(Node widget, int x, int y);
  void onAction(Node widget, int id);
  boolean onClick(Node widget, int x, int y, int button);
}
