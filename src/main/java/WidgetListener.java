public interface WidgetListener {
  void handleEvent(Node widget);
  boolean onTick(Node widget);
  boolean onEvent(Node widget, int x, int y);
  void onAction(Node widget, int id);
  boolean onClick(Node widget, int x, int y, int button);
}
