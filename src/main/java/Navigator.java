/**
 * Host of a SelectorScreen: gives the area, makes the items and takes the choice.
 */
public interface Navigator {
  int[] getArea();
  Node createItem(int screenId, int column, int row);
  void attach(Node node);
  boolean confirm(int screenId, Group panel);
  void selectionChanged(int screenId);
}
