/**
 * Drift on x: no gravity, the speed loses the damping every frame.
 */
public class Bounce extends Animator {

  public Bounce(Node owner) {
    super(owner, 15);
    gravity = 0;
  }

  public void update() {
    speed = speed > 0 ? Math.max(0, speed - damping) : Math.min(0, speed + damping);
    super.update();
  }
}
