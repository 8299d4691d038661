import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A node holding other nodes, with their origin at its own. The first child
 * is on top: children are painted last to first.
 */
public class Group extends Node {

  public static int[] emptyBounds = {0, 0, 0, 0};

  Vector children = new Vector();
  private int[] packed = emptyBounds;
  private int[] paintClip;

  public void add(Node node) {
    if (node.parent != null) {
      node.parent.children.removeElement(node);
    }
    node.parent = this;
    children.addElement(node);
  }

  public void clear() {
    Node[] nodes = snapshot();
    for (int i = 0; i < nodes.length; i++) {
      nodes[i].parent = null;
    }
    children.removeAllElements();
  }

  // Makes the group's bounds the union of its children's.
  public void pack() {
    Node[] nodes = snapshot();
    int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
    for (int i = 0; i < nodes.length; i++) {
      int[] b = nodes[i].getBounds();
      left = Math.min(left, b[0]);
      top = Math.min(top, b[1]);
      right = Math.max(right, b[0] + b[2]);
      bottom = Math.max(bottom, b[1] + b[3]);
    }
    packed = nodes.length == 0 ? emptyBounds : new int[]{left, top, right - left, bottom - top};
  }

  public int[] getBounds() {
    return new int[]{packed[0] + coords[0], packed[1] + coords[1], packed[2], packed[3]};
  }

  // Children are drawn clipped to this rectangle, relative to the group's origin.
  public void setPaintClip(int x, int y, int width, int height) {
    paintClip = new int[]{x, y, width, height};
  }

  // Disposes the children without telling their listeners, then the group.
  public void dispose() {
    Node[] nodes = snapshot();
    for (int i = 0; i < nodes.length; i++) {
      nodes[i].listener = null;
      nodes[i].dispose();
    }
    super.dispose();
  }

  public boolean paintAt(int x, int y, Graphics g) {
    super.paintAt(x, y, g);
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    if (paintClip != null) {
      g.clipRect(x + paintClip[0], y + paintClip[1], paintClip[2], paintClip[3]);
    }
    Node[] nodes = snapshot();
    for (int i = nodes.length - 1; i >= 0; i--) { // the first child is on top
      if (nodes[i].hasFlag(4096)) {
        nodes[i].paintAt(x + nodes[i].coords[0], y + nodes[i].coords[1], g);
      }
    }
    g.setClip(cx, cy, cw, ch);
    return true;
  }

  // Steps the children.
  public boolean update() {
    Node[] nodes = snapshot();
    for (int i = 0; i < nodes.length; i++) {
      nodes[i].step();
    }
    return true;
  }

  // Hands a tap to the topmost listened node under it; true when one took it.
  public boolean onPointer(int type, int x, int y) {
    Node[] nodes = snapshot();
    for (int i = 0; i < nodes.length; i++) {
      Node node = nodes[i];
      int[] b = node.getBounds();
      if (node.listener != null && x >= b[0] && y >= b[1] && x < b[0] + b[2] && y < b[1] + b[3]
          && node.listener.onClick(node, type, x, y)) {
        return true;
      }
      if (node instanceof Group && ((Group) node).onPointer(type, x - node.coords[0], y - node.coords[1])) {
        return true;
      }
    }
    return false;
  }

  Node[] snapshot() {
    synchronized (children) {
      Node[] nodes = new Node[children.size()];
      children.copyInto(nodes);
      return nodes;
    }
  }
}
