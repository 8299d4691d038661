/**
 * Animates one coordinate of a Node as a fixed-point value that bounces between minPos and maxPos.
 * The axis is chosen by the value 15: coords[0] when it is 15, otherwise coords[1]. Each update
 * accelerates speed by velocity, moves position and reflects at a bound. After more than limit
 * bounces, the end mode applies instead: 9 halts, 7 wraps, and any other mode drops that bound.
 * getProp and setProp expose the state through numeric property keys, and syncToTarget writes the
 * whole-number position back to the node.
 */
public class Bouncer extends Effect {

  private int limit = 127; // number of bounces before the end mode applies; 127 means no limit.
  int bounceCount = 0;
  private int velocity;  // increase speed by velocity every frame.
  private int maxSpeed = Platform.limitHigh;
  private int minSpeed = 0;
  public int speed;

  public int position;// extra precision movement
  /**
   * Whole-number coordinate last written to the target, so update can tell whether something else
   * moved the node.
   */
  private int lastValue;
  public int minPos;
  public int maxPos;

  public Bouncer(Node owner, int mode) {
    super(owner, mode);
    setup(owner, mode);
  }

  public final void setup(Node owner, int mode) {
    super.setup(owner, mode);
    counter = 0;
    bounceCount = 0;
    speed = 0;
    minRange = Integer.MIN_VALUE;
    maxRange = Integer.MAX_VALUE;
    minPos = Platform.limitLow;
    maxPos = Platform.limitHigh;
    // The end mode is reset to 10, which falls to the default branch that releases the bound.
    this.mode = 10;
    limit = 127;
    if (mode == 15) {
      position = Platform.toFixed(owner.coords[0]);
    } else {
      position = Platform.toFixed(owner.coords[1]);
    }
  }

  public void update() {
    // Resyncing reloads position from the integer coordinate, so any fractional part of position
    // is discarded.
    if (speed == 0 || target == null) {
      return;
    }
    // resync if the target was moved from elsewhere
    if (targetProperty == 15) {
      if (lastValue != ((Node) target).coords[0]) {
        position = Platform.toFixed(((Node) target).coords[0]);
      }
    } else {
      if (lastValue != ((Node) target).coords[1]) {
        position = Platform.toFixed(((Node) target).coords[1]);
      }
    }
    // increase speed.
    if (velocity != 0) {
      // Velocity grows the magnitude in the current direction: with speed -5, velocity 2 and
      // maxSpeed 6, speed becomes -7 and is clamped to -6.
      if (speed >= 0) {
        speed += velocity;
        if (speed > maxSpeed) {
          speed = maxSpeed;
        } else if (speed < minSpeed) {
          speed = minSpeed;
        }
      } else {
        speed -= velocity;
        if (speed < (0 - maxSpeed)) {
          speed = (0 - maxSpeed);
        } else if (speed > (0 - minSpeed)) {
          speed = (0 - minSpeed);
        }
      }
    }
    position += speed;
    if (position <= minPos && speed < 0) {
      bounceCount++;
      // Bounces are counted even when limit is 127, but the end mode only applies when limit
      // differs from 127.
      if (bounceCount > limit && limit != 127) {
        switch (mode) {
          case 9: // halt at the bound
            position = minPos;
            if (!fireEvent(9)) {
              return;
            }
            speed = 0;
            break;
          case 7: // wrap around to the other bound
            int wrapFix = minPos;
            if (!fireEvent(7)) {
              return;
            }
            if (speed < 0) {
              // The overshoot carries over to the far side: with minPos 0, maxPos 100 and position
              // -3, position becomes 97.
              position = maxPos + (position - wrapFix);
            }
            break;
          default:
            // Once the bound is reset, motion continues past the old bound without reflecting, at
            // unchanged speed.
            minPos = Platform.limitLow;
            if (!fireEvent(10)) {
              return;
            }
            break;
        }
      } else {
        position = minPos;
        speed = Math.abs( speed );
        // A false result from fireEvent returns before syncToTarget, so the node and lastValue are
        // not updated this frame.
        if (!fireEvent(1)) {
          return;
        }
      }
    } else if (position >= maxPos && speed > 0) {
      bounceCount++;
      if (bounceCount > limit && limit != 127) {
        switch (mode) {
          case 9: // halt at the bound
            position = maxPos;
            if (!fireEvent(9)) {
              return;
            }
            speed = 0;
            break;
          case 7: // wrap around to the other bound
            int wrapFix = maxPos;
            if (!fireEvent(7)) {
              return;
            }
            if (speed > 0) {
              position = minPos + (position - wrapFix);
            }
            break;
          default:
            maxPos = Platform.limitHigh;
            if (!fireEvent(10)) {
              return;
            }
            break;
        }
      } else {
        position = maxPos;
        speed = (0 - speed);
        if (!fireEvent(0)) {
          return;
        }
      }
    }
    // Only runs after every branch above has completed without an early return.
    syncToTarget();
  }

  public final void syncToTarget() {
    lastValue = Platform.toInt(position);
    if (getProp(5) == 15) {
      ((Node) target).coords[0] = lastValue;
    } else {
      ((Node) target).coords[1] = lastValue;
    }
  }

  public int getProp(int prop) {
    switch (prop) {
      case 10220220:
        return speed;
      case 2212041:
        return position;
      case 3:
        // Key 3 reads speed as a whole number, while 10220220 returns the raw fixed-point value.
        return Platform.toInt(speed);
      case 10220222:
        return limit;
      default:
        return super.getProp(prop);
    }
  }

  public boolean setProp(int prop, int value) {
    switch (prop) {
      case 905071:
        velocity = value;
        break;
      case 2212041:
        position = value;
        break;
      case 905072:
        maxSpeed = Math.abs( value );
        break;
      case 1110031:
        minSpeed = Math.abs( value );
        break;
      case 10220220:
        speed = value;
        break;
      case 3:
        // Key 3 takes a whole-number speed and converts it to fixed point, unlike 10220220, which
        // stores the value as given.
        speed = Platform.toFixed(value);
        break;
      case 10220222:
        limit = value;
        break;
      case 1:
        minRange = value;
        // The whole-number range is kept alongside the fixed-point bound that update compares
        // against.
        minPos = Platform.toFixed(value);
        break;
      case 0:
        maxRange = value;
        maxPos = Platform.toFixed(value);
        break;
      default:
        super.setProp(prop, value);
    }
    // Every key reports success, including keys passed to the superclass.
    return true;
  }

}
