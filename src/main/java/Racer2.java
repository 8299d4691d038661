/*
 * Models one racer as a solid box that moves in fixed-point world space, with posX across the
 * track, posY vertical (0 is the ground and negative is above it) and lane as depth. It keeps a
 * group of scene nodes lined up with that position: body, wheel, back wheel sprite, front overlay
 * and a ground shadow. The static block builds three collision sweeps in local coordinates, and
 * every instance shares them. traceTo and update move those sweeps to the racer's position and
 * then move them back. update is the per-frame step: overlay timer, spring bounce, movement,
 * ground clamp, horizontal wrap, pushing overlapping Racer objects out, then gravity.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Racer2 extends Node {
    /**
     * Read by the constructor, which adds the shadow node to the scene only when this is true, and
     * by every updateNodes call.
     */
    public static boolean useShadows = true;
    /**
     * When true, each update with no timed overlay frame shows overlay frame 6 for 3 ticks
     * whenever Platform.randomInt(96) returns 0.
     */
    public static boolean autoBrake = false;
    /**
     * paintAt picks the debug colour from this, and trigger refuses to jump while it is 2.
     */
    public int state = 1;
    public static boolean debugDraw = true;
    private GameScene world;
    /**
     * trigger sets velocity[1] to the negative of this, because negative y is upward.
     */
    long jumpSpeed = FixedMath.toFixed(70L);
    /**
     * update adds this to velocity[1] on each tick that ends with the racer above the ground (posY
     * < 0).
     */
    private long gravity = FixedMath.toFixed(7L);
    long posX;
    private long posY;
    /**
     * Depth of the racer. collidesWith compares it with Racer.depth, so only racers on exactly
     * this depth can be pushed.
     */
    long lane;
    /**
     * Height of the collision box, measured upward from posY (top = posY - halfHeight, bottom =
     * posY).
     */
    static long halfHeight;
    static long trackWidth;
    /**
     * Holds leftTrack, rightTrack and bottomTrack in that order. They are static and shared, so
     * every translate to a racer's position must be undone before another racer uses them.
     */
    private static Vector tracks;
    private static Angles leftBody;
    private static Angles rightBody;
    private static Angles leftRamp;
    private static Angles rightRamp;
    private static Angles leftCorner;
    private static Angles rightCorner;
    private static Angles bottomEdge;
    private static ShapeSweep leftTrack;
    private static ShapeSweep rightTrack;
    private static ShapeSweep bottomTrack;
    static ShapeSweep hitTrack;
    private Sprite bodySprite;
    private Sprite trackSprite;
    private Sprite tailSprite;
    private Sprite wheelSprite;
    private Node frontNode;
    private Node backNode;
    private Node bodyNode;
    private Node wheelNode;
    private Node shadowNode;
    private ColoredBox shadowQuad;
    /**
     * Scale factors applied to trackWidth and halfHeight in the static block to place the outline
     * points.
     */
    private static final long widthFactor = FixedMath.parse("0.94354838");
    private static final long sideFactor = FixedMath.parse("0.12903225");
    private static final long topFactor = FixedMath.parse("0.89032258");
    private static final long heightFactor = FixedMath.parse("0.21");
    private int speed;
    /**
     * Horizontal wrap bound: update keeps posX within -speedLimit to +speedLimit.
     */
    private long speedLimit;
    private int frameTimer = 0;
    /**
     * Length in ticks of the current timed overlay frame, or -1 when none is running.
     */
    private int frameLength = -1;
    /**
     * Overlay frame (only 2 or 3) to restore when the timed frame ends, otherwise -1.
     */
    private int savedFrame;
    /**
     * Screen-y offset added to the body by every updateNodes call after shift sets it.
     */
    private int moveDelta;
    private boolean bouncing;
    private int bounceCount;
    private int bounceLimit;
    /**
     * Spring offset that swings between -springLimit and +springLimit while bouncing.
     */
    private long springPos;
    private long springVel;
    private static long springLimit = FixedMath.toFixed(10L);
    private static long bounceSpeed = FixedMath.toFixed(10L);
    /**
     * Screen y of the ground under the racer. It is taken from the body's bottom once in the
     * constructor and changed only by shift.
     */
    private int baseY;
    /**
     * Per-tick movement in x and y, in the same fixed-point units as posX and posY.
     */
    long[] velocity = new long[2];
    private long maxSpeed = FixedMath.toFixed(1000L);

    static {
        // Worked values, taking trackWidth 400 and halfHeight 570: sideSpan ≈ 51.6, widthSpan ≈
        // 377.4, topSpan ≈ 356.1, heightSpan ≈ 119.7. That gives leftOuter ≈ (-251.6, -570),
        // leftTop (-200, -570), leftMid ≈ (-188.7, -119.7) and leftBase ≈ (-178.1, 0). The right
        // side is the mirror image.
        trackWidth = FixedMath.toFixed(400L);
        halfHeight = FixedMath.toFixed(570L);
        long sideSpan = FixedMath.mul(trackWidth, sideFactor);
        long widthSpan = FixedMath.mul(trackWidth, widthFactor);
        long topSpan = FixedMath.mul(trackWidth, topFactor);
        long heightSpan = FixedMath.mul(halfHeight, heightFactor);
        long[] leftOuter = new long[]{0L - trackWidth / 2L - sideSpan, 0L - halfHeight};
        long[] leftTop = new long[]{0L - trackWidth / 2L, 0L - halfHeight};
        long[] leftMid = new long[]{0L - widthSpan / 2L, 0L - heightSpan};
        long[] leftBase = new long[]{0L - topSpan / 2L, 0L - 0L};
        long[] rightOuter = new long[]{0L + trackWidth / 2L + sideSpan, 0L - halfHeight};
        long[] rightTop = new long[]{0L + trackWidth / 2L, 0L - halfHeight};
        long[] rightMid = new long[]{0L + widthSpan / 2L, 0L - heightSpan};
        long[] rightBase = new long[]{0L + topSpan / 2L, 0L - 0L};
        // Each Angles is built from a start point and an end point. Each side group joins the
        // outer point to the top, the outer point to the base, and the top to the mid point.
        leftBody = new Angles(leftOuter[0], leftOuter[1], leftTop[0], leftTop[1]);
        leftRamp = new Angles(leftOuter[0], leftOuter[1], leftBase[0], leftBase[1]);
        leftCorner = new Angles(leftTop[0], leftTop[1], leftMid[0], leftMid[1]);
        rightBody = new Angles(rightOuter[0], rightOuter[1], rightTop[0], rightTop[1]);
        rightRamp = new Angles(rightOuter[0], rightOuter[1], rightBase[0], rightBase[1]);
        rightCorner = new Angles(rightTop[0], rightTop[1], rightMid[0], rightMid[1]);
        // The bottom edge joins the two mid points and gets its own single-segment sweep.
        bottomEdge = new Angles(leftMid[0], leftMid[1], rightMid[0], rightMid[1]);
        bottomTrack = new ShapeSweep(bottomEdge);
        Angles[] leftAngles = {leftBody, leftRamp, leftCorner};
        Angles[] rightAngles = {rightBody, rightRamp, rightCorner};
        ShapeGroup leftGroup = new ShapeGroup(leftAngles);
        ShapeGroup rightGroup = new ShapeGroup(rightAngles);
        leftTrack = new ShapeSweep(leftGroup);
        rightTrack = new ShapeSweep(rightGroup);
        (tracks = new Vector<ShapeSweep>()).addElement(leftTrack);
        tracks.addElement(rightTrack);
        tracks.addElement(bottomTrack);
    }

    /**
     * Takes x and depth as plain integers and converts them. depth becomes both lane and the
     * racer's own draw layer. The body goes at layer depth - 200, the back node one above the
     * body, the front overlay at depth - 201 and the wheel node at depth + 200.
     */
    public Racer2(GameScene scene, Sprite body, Sprite track, int x, int depth) {
        this.world = scene;
        this.posX = FixedMath.toFixed(x);
        this.posY = FixedMath.toFixed(0L);
        this.lane = FixedMath.toFixed(depth);
        this.layer = depth;
        this.springPos = 0L;
        // Registers with the scene as a listener; dispose removes it again.
        scene.listeners.addElement(this);
        this.trackSprite = track;
        this.bodySprite = body;
        this.bodyNode = new Node(this.bodySprite);
        // The body is projected at the back face of the box (lane - trackWidth/2), matching
        // updateNodes, so the first frame lines up before any update.
        this.bodyNode.setBottom(scene.toScreenY(0L, this.lane - trackWidth / 2L));
        this.bodyNode.coords[0] = scene.projectX(this.posX, this.lane - trackWidth / 2L);
        this.bodyNode.layer = depth - 200;
        this.bodyNode.target = this;
        int layer = 1025;
        (this.bodyNode).tags[2] = (short) layer;
        this.bodyNode.listener = scene;
        this.baseY = this.bodyNode.bottom();
        this.backNode = new Node();
        this.backNode.coords[0] = this.bodyNode.coords[0];
        this.backNode.setY(this.bodyNode.coords[1]);
        this.backNode.layer = this.bodyNode.layer + 1;
        this.frontNode = new Node();
        this.frontNode.coords[0] = this.bodyNode.coords[0];
        this.frontNode.coords[1] = this.bodyNode.coords[1];
        this.frontNode.layer = depth - 200 - 1;
        // The overlay stays hidden until setFrame is given a real frame.
        this.frontNode.hide();
        this.wheelNode = new Node(this.trackSprite);
        this.wheelNode.setY((this.bodyNode).bottom());
        this.wheelNode.coords[0] = (this.bodyNode).coords[0];
        this.wheelNode.layer = depth + 200;
        // A full 360-degree arc with zero bounds; updateNodes rewrites its bounds each tick to
        // form the shadow.
        this.shadowQuad = new ArcShape(0, 0, 0, 0, 0, 360);
        this.shadowQuad.setColor(scene.accentColor);
        this.shadowNode = new Node(new Sprite(this.shadowQuad));
        // The shadow is added to the scene only here. Toggling useShadows later does not add it or
        // remove it.
        if (useShadows) {
            scene.addToLayer(this.shadowNode, 9000);
        }

        scene.addNode(this.bodyNode);
        scene.addNode(this.wheelNode);
        scene.addNode(this.frontNode);
        scene.addNode(this.backNode);
    }

    /**
     * Must be called before trigger, flip or any landing, because those dereference wheelSprite.
     * Loop mode 2 is set on the sprite that the back node shows.
     */
    public final void setWheel(Sprite sprite) {
        this.wheelSprite = sprite;
        this.wheelSprite.start();
        this.wheelSprite.setLoopMode(2);
        this.backNode.setSprite(this.wheelSprite);
    }

    public final void setBody(Sprite sprite) {
        this.bodyNode.setSprite(sprite);
    }

    public final void setTrack(Sprite sprite) {
        this.wheelNode.setSprite(sprite);
    }

    /**
     * The back node then shows a stopped copy with transform 3, synced to the running wheel.
     * wheelSprite still refers to the original, so later frame changes from trigger and stopWheel
     * go to the original.
     */
    public final void flip(int unused) {
        Sprite copy;
        (copy = this.wheelSprite.copy()).stop();
        copy.setTransform(3);
        copy.syncWith(this.wheelSprite);
        this.backNode.setSprite(copy);
    }

    /**
     * Passing null clears tailSprite, which makes setFrame and its timer do nothing. Otherwise the
     * copy is started and hidden at once through setFrame(-1, -1).
     */
    public final void setOverlay(Sprite sprite) {
        this.tailSprite = sprite;
        if (sprite == null)
            return;

        this.tailSprite = (sprite.copy());
        this.tailSprite.start();
        this.frontNode.setSprite(this.tailSprite);
        this.setFrame(-1, -1);
    }

    /**
     * Frame -1 hides the overlay. Length -1 leaves the frame showing with no timer. A timed frame
     * that starts while frame 2 or 3 is visible saves that frame. Example: frame 2 visible, then
     * setFrame(6, 3); savedFrame becomes 2, and after 3 updates frame 2 returns and the overlay
     * stays shown. If frame 5 was showing, savedFrame is -1 and the overlay hides when the timer
     * ends.
     */
    public final void setFrame(int frame, int length) {
        if (this.tailSprite == null) {
            return;
        }

        if (this.frameLength == -1 && length != -1 && this.frontNode.hasFlag(4096)) {
            this.savedFrame = this.tailSprite.getFrame();
            if (this.savedFrame < 2 || this.savedFrame > 3) {
                this.savedFrame = -1;
            }
        } else {
            this.savedFrame = -1;
        }

        if (frame == -1) {
            this.frontNode.hide();
            this.frameLength = length;
            return;
        }

        this.frameTimer = 0;
        this.frameLength = length;
        this.tailSprite.setFrame(frame);
        this.frontNode.show();
    }

    /**
     * Returns -1 when the front node lacks flag 4096, the flag setFrame also checks to decide
     * whether the overlay is visible.
     */
    public final int getFrame() {
        if (!this.frontNode.hasFlag(4096)) {
            return -1;
        } else {
            return this.tailSprite.getFrame();
        }
    }

    /**
     * baseY accumulates every delta, but the body's offset is replaced by the latest one. Example:
     * shift(5) twice moves the shadow by 10 and the body by 5.
     */
    public final void shift(int moveDelta) {
        this.moveDelta = moveDelta;
        this.baseY += moveDelta;
        this.updateNodes();
    }

    /**
     * The sign is dropped: -300 gives speed 300, and posX then wraps inside ±300.
     */
    public final void setSpeedLimit(int limit) {
        this.speed = Math.abs(limit);
        this.speedLimit = FixedMath.toFixed(this.speed);
    }

    /**
     * Swept box test: each box is stretched in the direction it is moving, so a fast racer cannot
     * pass through between ticks. Example: other at posX 100 with halfSize 20 and x motion +30
     * covers x 80 to 150. This racer's box spans posX ± trackWidth/2 horizontally and posY -
     * halfHeight to posY vertically.
     */
    public final boolean collidesWith(Racer other) {
        if (other.depth != this.lane) {// z-axis
            return false;
        }
        long motionX = other.velocity.getVector()[0];
        long left = other.posX - other.halfSize;
        long top = other.posY - other.halfSize;
        long right = other.posX + other.halfSize;
        long bottom = other.posY + other.halfSize;
        if(motionX > 0L) {
            right += motionX;
        } else {
            left += motionX;
        }

        if(other.velocityY > 0L) {
            bottom += other.velocityY;
        } else {
            top += other.velocityY;
        }

        long halfWidth = trackWidth / 2L;
        long ownLeft = this.posX - halfWidth;
        long ownTop = this.posY - halfHeight;
        long ownRight = this.posX + halfWidth;
        long ownBottom = this.posY;
        if(this.velocity[0] > 0L) {
            ownRight += this.velocity[0];
        } else {
            ownLeft += this.velocity[0];
        }

        if(this.velocity[1] > 0L) {
            ownBottom += this.velocity[1];
        } else {
            ownTop += this.velocity[1];
        }

        return Angles.boxesOverlap(left, top, right, bottom, ownLeft, ownTop, ownRight, ownBottom);
    }

    /**
     * Returns the smallest non-negative sweep time of a circle moving along motion against any of
     * the three tracks, or -1 when none is hit. hitTrack records which track won, and stays null
     * on a miss. Each track is moved back after testing because the tracks are shared by every
     * racer.
     */
    public final long traceTo(long x, long y, long radius, Angles motion) {
        hitTrack = null;
        long best = Long.MAX_VALUE;

        Enumeration sweeps = tracks.elements();
        while (sweeps.hasMoreElements()) {
            ShapeSweep track;
            (track = (ShapeSweep) sweeps.nextElement()).translate(this.posX, this.posY);
            long time;
            if ((time = track.sweepTime(x, y, radius, motion, Angles.FULL)) >= 0L && time < best) {
                hitTrack = track;
                best = time;
            }
            track.translate(0L - this.posX, 0L - this.posY);
        }

        if(best < Long.MAX_VALUE) {
            return best;
        } else {
            return -1;
        }
    }

    /**
     * Returns the body node's layer (depth - 200), not lane.
     */
    public final int getDepth() {
        return this.bodyNode.layer;
    }

    /**
     * The shared bottom sweep, in local coordinates except while traceTo or update has it moved.
     */
    public static ShapeSweep getTrack() {
        return bottomTrack;
    }

    /**
     * Undoes the constructor's registration and disposes every node it created, including the
     * shadow even when it was never added to the scene.
     */
    public final void dispose() {
        super.dispose();
        (this.world).listeners.removeElement(this);
        this.wheelNode.dispose();
        this.bodyNode.dispose();
        this.frontNode.dispose();
        this.backNode.dispose();
        this.shadowNode.dispose();
    }

    /**
     * Recomputes every node from posX, posY and lane. Body, wheel, front and back share one screen
     * x, and the wheel hangs from the body's bottom.
     */
    private final void updateNodes() {
        this.bodyNode.coords[0] = this.world.projectX(this.posX, this.lane - trackWidth / 2L);
        this.wheelNode.coords[0] = this.bodyNode.coords[0];
        this.frontNode.coords[0] = this.bodyNode.coords[0];
        this.bodyNode.setBottom(this.world.toScreenY(this.posY, this.lane - trackWidth / 2L) + this.moveDelta);
        this.wheelNode.setY((this.bodyNode).bottom());
        this.frontNode.coords[1] = this.bodyNode.coords[1];
        this.backNode.coords[0] = this.bodyNode.coords[0];
        this.backNode.setY(this.bodyNode.coords[1]);
        Racer2 self = this;
        if (useShadows) {
            // The shadow ellipse is trackWidth wide when projected at lane, and spans the screen y
            // of the front face to the back face, measured from the middle depth.
            int size = self.world.toScreenYRaw(trackWidth, self.lane);
            int frontY = self.world.toScreenY(0L, self.lane + trackWidth / 2L);
            int midY = self.world.toScreenY(0L, self.lane);
            int backY = self.world.toScreenY(0L, self.lane - trackWidth / 2L);
            self.shadowQuad.setBounds(0 - size / 2, frontY - midY, size, backY - frontY);
            int[] bounds = self.shadowQuad.bounds;
            // shrink the shadow as the racer rises
            long scale = FixedMath.div(FixedMath.toFixed(1500L) + self.posY, FixedMath.toFixed(1600L));

            // Scales all four bounds, offsets included. Example: posY 0 gives scale 1500/1600 =
            // 0.9375, and posY -300 gives 1200/1600 = 0.75.
            for (int i = 0; i < 4; ++i) {
                bounds[i] = (int) FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(bounds[i]), scale));
            }

            self.shadowNode.coords[0] = self.bodyNode.coords[0];
            // Pinned to baseY rather than the body, so the shadow stays on the ground during a
            // jump.
            self.shadowNode.coords[1] = self.baseY - 1;
        }
    }

    /**
     * Ignored while a bounce is running, so repeated calls do not restart it. Each bounce ends
     * after two zero crossings of springPos.
     */
    public final void startBounce(int unused) {
        if (this.bouncing) {
            return;
        }

        this.bounceLimit = 2;
        this.bounceCount = 0;
        this.springVel = bounceSpeed;
        this.bouncing = true;
    }

    /**
     * Always returns true. It leaves early with the racer at rest, skipping the wrap and the
     * pushing.
     */
    public final boolean update() {
        if (this.frameLength > 0) {
            ++this.frameTimer;
            if (this.frameTimer == this.frameLength) {
                if (this.savedFrame != 2 && this.savedFrame != 3) {
                    this.frontNode.hide();
                    this.frameLength = -1;
                } else {
                    this.tailSprite.setFrame(this.savedFrame);
                    this.frameLength = -1;
                    this.savedFrame = -1;
                }
            }
        }

        // Random braking only fires when no timed frame is running.
        if (this.frameLength == -1 && Platform.randomInt(96) == 0 && autoBrake) {
            this.setFrame(6, 3);
        }

        // Forces springVel to 0 outside a bounce, so adding it to velocity[0] and taking it back
        // off changes nothing.
        if (!this.bouncing) {
            this.springVel = 0L;
        }

        Racer2 self = this;
        long previous;
        if (this.bouncing) {
            // Worked trace with springLimit 10 and bounceSpeed 10, springPos going 10, 0, -10, 0.
            // Tick 1: 0 to 10, no crossing. Tick 2: at the limit the velocity reverses; 10 to 0,
            // crossing 1. Tick 3: 0 to -10; a start at 0 is not counted. Tick 4: reverses; -10 to
            // 0, crossing 2, so the bounce ends with springVel 10.
            if (self.springPos <= 0L - springLimit || self.springPos >= springLimit) {
                self.springVel = 0L - self.springVel;
            }

            previous = self.springPos;
            self.springPos += self.springVel;
            if (previous > 0L && self.springPos <= 0L || previous < 0L && self.springPos >= 0L) {
                ++self.bounceCount;
                if (self.bounceCount == self.bounceLimit) {
                    // This final springVel still nudges x once through the next lines. The next
                    // update then resets it to 0.
                    self.springVel = 0L - previous;
                    self.springPos = 0L;
                    self.bouncing = false;
                }
            }
        }

        // springVel affects only this tick's x movement; it is subtracted again before returning,
        // so the stored velocity is unchanged.
        this.velocity[0] += this.springVel;
        this.posX += this.velocity[0];
        this.posY += this.velocity[1];
        // posY > 0 means the racer sank below the ground. The overshoot comes off the vertical
        // velocity, the racer snaps to 0 and landing is reported.
        if(this.posY > 0L) {
            this.velocity[1] -= this.posY;
            this.posY = 0L;
            self.stopWheel();
        }

        this.updateNodes();
        // Fully at rest: only the spring adjustment is undone, and no wrap or push happens.
        if (this.velocity[0] == 0L && this.velocity[1] == 0L && this.posY == 0L) {
            this.velocity[0] -= this.springVel;
            return true;
        }

        // Wraps across a span of 2 × speedLimit. Example: speedLimit 300 and posX -310 gives 290.
        // Nodes are refreshed before the world rebins the racer.
        if (this.posX < 0L - this.speedLimit) {
            this.posX += this.speedLimit << 1;
            this.updateNodes();
            this.world.binWrapped(this);
        } else if (this.posX > this.speedLimit) {
            this.posX -= this.speedLimit << 1;
            this.updateNodes();
            this.world.binWrapped(this);
        }

        this.velocity[0] -= this.springVel;
        // Pushes each overlapping Racer out of this racer's outline. Every track that reports
        // overlap moves the other racer by its push vector, then the world's ground sweep moves it
        // back out of the ground. Pushes from the three tracks add up.
        for (Enumeration overlays = this.world.overlays.elements(); overlays.hasMoreElements(); ) {
            Racer other;
            if (this.collidesWith(other = (Racer) overlays.nextElement())) {
                for (Enumeration sweeps = tracks.elements(); sweeps.hasMoreElements(); ) {
                    ShapeSweep track;
                    (track = (ShapeSweep) sweeps.nextElement()).translate(this.posX, this.posY);
                    long[] push;
                    if ((push = track.sweep(other.posX, other.posY, other.halfSize)) != null) {
                        other.posX += push[0];
                        other.posY += push[1];
                        long[] borderPush;
                        if ((borderPush = this.world.groundSweep.sweep(other.posX, other.posY, other.halfSize)) != null) {
                            other.posX += borderPush[0];
                            other.posY += borderPush[1];
                        }
                    }

                    track.translate(0L - this.posX, 0L - this.posY);
                }
            }
        }

        // Gravity only while airborne. On the ground, vertical velocity is cleared, and a downward
        // speed is reported as a landing.
        if(this.posY < 0L) {
            this.velocity[1] += this.gravity;
        } else {
            if(this.velocity[1] > 0L) {
                self.stopWheel();
            }

            this.velocity[1] = 0L;
        }

        return true;
    }

    public final Node getBodyNode() {
        return this.bodyNode;
    }

    /**
     * Returns the body node's screen bounds.
     */
    public final int[] getTrackPoints() {
        return this.bodyNode.getBounds();
    }

    /**
     * Starts a jump only when state is not 2 and the racer is exactly at rest vertically
     * (velocity[1] and posY both 0). It returns whether the jump started.
     */
    public final boolean trigger() {
        if (this.state == 2) {
            return false;
        }

        if ((this.velocity[1] == 0L && this.posY == 0L ? 0 : 1) != 0) {
            return false;
        } else {
            Racer2 self = this;
            self.wheelSprite.setFrame(1);
            this.setFlag(512, false);
            this.velocity[1] = 0L - this.jumpSpeed;
            return true;
        }
    }

    /**
     * Resets the wheel to frame 0 and reports the landing to the world. It can run twice in one
     * tick when the ground clamp leaves downward velocity.
     */
    private void stopWheel() {
        Racer2 self = this;
        self.wheelSprite.setFrame(0);
        self.world.binLanded(this);
    }

    /**
     * Debug wireframe of the collision box: back face at lane - trackWidth/2, front face at lane +
     * trackWidth/2, joined at the corners. Magenta points mark the top corners at lane itself. A
     * state outside 0 to 2 keeps the graphics' current colour.
     */
    public final boolean paintAt(int x, int y, Graphics g) {
        if (debugDraw) {
            switch (this.state) {
                case 0:
                    g.setColor(255, 0, 0);
                    break;
                case 1:
                    g.setColor(0, 255, 0);
                    break;
                case 2:
                    g.setColor(0, 255, 255);
            }

            Graphics canvas = g;
            int ay = y;
            int ax = x;
            Racer2 self = this;
            long left = self.posX - trackWidth / 2L;// Center at mid
            long right = self.posX + trackWidth / 2L;
            long top = self.posY - halfHeight;// Bottom at 0 for collision
            long bottom = self.posY;
            int leftX = self.world.projectX(left, self.lane);
            int rightX = self.world.projectX(right, self.lane);
            int topY = self.world.toScreenY(top, self.lane);
            self.world.toScreenY(bottom, self.lane);
            int backTop = self.world.toScreenY(top, self.lane - trackWidth / 2L);
            int backBottom = self.world.toScreenY(bottom, self.lane - trackWidth / 2L);
            int backLeft = self.world.projectX(left, self.lane - trackWidth / 2L);
            int backRight = self.world.projectX(right, self.lane - trackWidth / 2L);
            int frontTop = self.world.toScreenY(top, self.lane + trackWidth / 2L);
            int frontBottom = self.world.toScreenY(bottom, self.lane + trackWidth / 2L);
            int frontLeft = self.world.projectX(left, self.lane + trackWidth / 2L);
            int frontRight = self.world.projectX(right, self.lane + trackWidth / 2L);
            canvas.drawLine(backLeft + ax, backTop + ay, backLeft + ax, backBottom + ay);
            canvas.drawLine(backLeft + ax, backTop + ay, backRight + ax, backTop + ay);
            canvas.drawLine(backRight + ax, backTop + ay, backRight + ax, backBottom + ay);
            canvas.drawLine(backLeft + ax, backBottom + ay, backRight + ax, backBottom + ay);
            canvas.drawLine(frontLeft + ax, frontTop + ay, frontLeft + ax, frontBottom + ay);
            canvas.drawLine(frontLeft + ax, frontTop + ay, frontRight + ax, frontTop + ay);
            canvas.drawLine(frontRight + ax, frontTop + ay, frontRight + ax, frontBottom + ay);
            canvas.drawLine(frontLeft + ax, frontBottom + ay, frontRight + ax, frontBottom + ay);
            canvas.drawLine(backLeft + ax, backTop + ay, frontLeft + ax, frontTop + ay);
            canvas.drawLine(backLeft + ax, backBottom + ay, frontLeft + ax, frontBottom + ay);
            canvas.drawLine(backRight + ax, backTop + ay, frontRight + ax, frontTop + ay);
            canvas.drawLine(backRight + ax, backBottom + ay, frontRight + ax, frontBottom + ay);
            g.setColor(255, 0, 255);
            g.drawLine(leftX + ax, topY + ay, leftX + ax, topY + ay);
            g.drawLine(rightX + ax, topY + ay, rightX + ax, topY + ay);
        }

        return true;
    }

    /**
     * Reports the raw fixed-point position and depth through FixedMath.toString.
     */
    public final String toString() {
        return super.toString() + " fp_x:" + FixedMath.toString(this.posX) + " fp_y:" + FixedMath.toString(this.posY) +
                " fp_z:" + FixedMath.toString(this.lane);
    }
}
