/**
 * Gravity motion on y: a launch speed, gravity up to a top speed, and an
 * optional rest position where the node bounces, loses speed and halts
 * (event 9). Speeds are 16.16 pixels a frame.
 */
public class Animator extends Effect {

  int speed;
  /**
   * Half a pixel a frame added to the speed each frame, in the same 16.16 fixed point as the
   * speed.
   */
  int gravity = Platform.toFixed(1) / 2;
  int maxSpeed = Platform.toFixed(18);
  int damping;
  /**
   * limitHigh doubles as "no rest position"; update only tests for landing when rest differs from
   * it.
   */
  int rest = Platform.limitHigh; // where the node's top comes to rest
  int bounces;
  int position;

  public Animator(Node owner) {
    this(owner, 16);
  }

  Animator(Node owner, int axis) {
    super(owner, axis);
    position = Platform.toFixed(owner.coords[axis == 15 ? 0 : 1]);
  }

  public void update() {
    int axis = targetProperty == 15 ? 0 : 1;
    int[] c = target.coords;
    // Another piece of code moved the node, so tracking restarts at its whole-pixel spot and the
    // old fraction is dropped.
    if (Platform.toInt(position) != c[axis]) {
      position = Platform.toFixed(c[axis]); // moved from elsewhere
    }
    // Example: speed 17.75 px, gravity 0.5 gives 18.25, clamped to maxSpeed 18.
    speed = Math.max(-maxSpeed, Math.min(maxSpeed, speed + gravity));
    position += speed;
    if (rest != Platform.limitHigh && speed > 0) {
      // rest is where the node's top must land, so the gap between its bounds top and its y is
      // subtracted to get the coordinate.
      int restPos = rest - Platform.toFixed(target.getBounds()[1] - c[1]);
      if (position >= restPos) {
        position = restPos;
        // Reverses and weakens the speed: speed 6, damping 2 gives -4. With damping 6 or more the
        // result is not negative and the node halts.
        speed = damping - speed;
        if (++counter >= bounces || speed >= 0) {
          speed = 0;
          gravity = 0;
          c[axis] = Platform.toInt(position);
          fireEvent(9);
          return;
        }
      }
    }
    c[axis] = Platform.toInt(position);
  }

  public int getProp(int prop) {
    switch (prop) {
      case 3:
        return Platform.toInt(speed);
      case 10220220:
        return speed;
      case 21100210:
        return gravity;
      case 21100211:
        return damping;
      case 21100212:
        return maxSpeed;
      case 21100213:
        return rest;
      case 21100214:
        return bounces;
      default:
        return super.getProp(prop);
    }
  }

  public boolean setProp(int prop, int value) {
    switch (prop) {
      case 3:
        speed = Platform.toFixed(value);
        break;
      case 10220220:
        speed = value;
        break;
      case 21100210:
        gravity = value;
        break;
      case 21100211:
        damping = value;
        break;
      case 21100212:
        // The clamp in update needs a non-negative limit, so negative input is turned positive.
        maxSpeed = Math.abs(value);
        break;
      case 21100213:
        rest = value;
        break;
      case 21100214:
        bounces = value;
        break;
      default:
        return super.setProp(prop, value);
    }
    return true;
  }
}
