/*
 * Simulates and draws one ball in a pseudo-3D scene, holding fixed-point horizontal position,
 * height (posY, larger values lower) and depth, all projected through the GameScene. attachTo aims
 * it at a lane: until activated it rides a shallow arc toward that depth and brakes near it;
 * launch or arriving activates it, after which gravity applies and steer sweeps each step against
 * the scene's Racer2 listeners and ground, bouncing and reporting scored, touched, ground, missed
 * and finished events. update runs once per frame, then clampToTrack and updateBounds refresh
 * layer, screen coords and the debug shadow; paintAt picks or crops a frame and draws.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class Racer extends Node {

    public static boolean debugMode = true;
    public static boolean useCustomDraw = true;

    /**
     * 0 picks the frame whose width best matches the projected size, 1 crops every frame to that
     * size; other values leave frames alone.
     */
    public int mode = 0;
    private GameScene game;
    int slot;
    int colorMode;
    /**
     * Fixed-point world state: posX across, posY height with larger values lower (gravity adds to
     * it), depth into the scene; size is the diameter.
     */
    long posX, posY, depth, size, halfSize;

    /**
     * pullScale is the speed launchToward gives along the aim direction; radius is half the aimed
     * distance.
     */
    private long pullScale = FixedMath.toFixed(150), radius;
    private long friction = FixedMath.toFixed(11);
    /**
     * Unit aim direction times friction, subtracted from velocity each frame once near the target
     * depth.
     */
    private long[] dragVector = new long[2];
    long gravity = FixedMath.toFixed(20), velocityY;
    /**
     * Bounce factors: impulseScale cuts vertical speed, damping halves horizontal speed, maxSpeed
     * caps the result.
     */
    private long impulseScale = FixedMath.toFixed(50);
    private long damping = FixedMath.parse( "0.5" );
    private long maxSpeed = FixedMath.parse( "128" );

    Angles velocity;
    private Angles toTarget;
    private long easing = FixedMath.parse("0.25");
    /**
     * Midpoint between start and aim point in (x, depth); before activation the height follows a
     * circle around it whose squared radius is radiusSq.
     */
    private long[] targetPoint;
    private long radiusSq;
    private Angles targetVec = new Angles();
    private boolean nearEnd = false;
    private boolean activated = false, finished = false;
    private long stepCount;
    /**
     * nearDistance is the remaining depth at which braking starts; startY is the height the arc
     * starts from.
     */
    private long nearDistance, startY;
    private long distance;
    private long limitDepth;
    private int trackDepth;
    /**
     * contactCount makes first-contact events fire once; contactStarted suppresses ballTouched
     * after a scoring hit.
     */
    private int contactCount;
    private boolean contactStarted;
    private int[] laneWidths;
    private Node shadowNode;
    private ColoredBox arcShape;

    public final static long trackLength = FixedMath.toFixed(100);

    /**
     * Starts the ball at height -645 at the given screen x and depth, registers it in
     * game.overlays (dispose removes it), and in debug mode layers an elliptical shadow at 9000.
     */
    public Racer(GameScene game, Sprite sprite, int screenX, int destDepth, int z, int shift) {
        super(sprite);
        this.game = game;

        contactCount = 0;
        contactStarted = false;

        this.posX = (long) FixedMath.toFixed(screenX);
        this.posY = (long) FixedMath.toFixed(-645);
        this.depth = (long) FixedMath.toFixed(z);
        size = FixedMath.toFixed(150);
        halfSize = size / 2;
        this.colorMode = 0;

        game.overlays.addElement( this );

        Arc[] frames = sprite.getFrames();

        laneWidths = new int[ frames.length ];
        for ( int i = 0; i < laneWidths.length; ++i )
            laneWidths[ i ] = frames[ i ].getBounds()[ 2 ];

        clampToTrack();

        super.coords[ 0 ] = game.toScreenX( this.posX, this.depth );
        super.coords[ 1 ] = game.toScreenY( this.posY, this.depth );

        arcShape = new ArcShape( 0, 0, 0, 0, 0, 360 );
        arcShape.setColor( game.accentColor );
        shadowNode = new Node( new Sprite( arcShape ) );

        if (debugMode)
            game.addToLayer( shadowNode, 9000 );
    }

    public final void dispose()
    {
        super.dispose();
        game.overlays.removeElement( this );
        shadowNode.dispose();
    }

    private final void updateBounds()
    {
        if (debugMode)
        {
            // Width is the projected diameter; height spans the screen rows of depth ± size/2,
            // relative to the centre row y0.
            int xRad = game.toScreenYRaw( size, depth );

            int yT = game.toScreenY( 0, depth + size/2 );
            int y0 = game.toScreenY( 0, depth );
            int yB = game.toScreenY( 0, depth - size/2 );

            arcShape.setBounds( -xRad/2, yT - y0, xRad, yB - yT );

            int[] bounds = arcShape.bounds;

            // scale the shadow with the vertical position
            long scaleFactor = FixedMath.div( FixedMath.toFixed( 4000 ) + posY, FixedMath.toFixed( 4000 ) );

            // Example: at posY -2000 the factor is 2000 / 4000 = 0.5, halving every bound; at posY
            // 0 it is 1.
            for (int i = 0; i < 4; ++i)
                bounds[ i ] = (int) FixedMath.toInt( FixedMath.mul( FixedMath.toFixed( bounds[ i ] ), scaleFactor ) );

            shadowNode.coords[ 0 ] = game.toScreenX( posX, depth );
            shadowNode.coords[ 1 ] = game.toScreenY( trackLength, depth ) - 1;
        }

    }

    public final boolean paintAt(int horizOffs, int vertOffs, Graphics g)
    {
        switch (mode)
        {
            case 0:
            {
                final Racer self = this;
                int xRad = this.game.toScreenYRaw( self.size, self.depth );
                int frameIndex = 0;
                int loBound, hiBound;

                // pick the frame whose width is closest to the projected size
                for ( int i = 0; i < self.laneWidths.length; ++i )
                {
                    // The bracketing test expects widths that shrink with the index. With widths
                    // {40, 30, 20}: xRad 50 takes frame 0 at once; xRad 33 reaches i = 1, where
                    // |33 - 40| = 7 is not below |33 - 30| = 3, so frame 1; xRad 10 falls through
                    // to the last frame.
                    if ( self.laneWidths[ i ] == xRad || i == self.laneWidths.length - 1 || ( i == 0 && xRad > self.laneWidths[ i ] ) )
                    {
                        frameIndex = i;
                        break;
                    }
                    else if ( self.laneWidths[ i ] < xRad && i > 0 && self.laneWidths[ i - 1 ] > xRad )
                    {
                        loBound = Math.abs( xRad - self.laneWidths[ i - 1 ] );
                        hiBound = Math.abs( xRad - self.laneWidths[ i ] );

                        if ( loBound < hiBound )
                            frameIndex = i - 1;
                        else
                            frameIndex = i;

                        break;
                    }
                }

                final Racer self1 = self;
                self.sprite.setFrame( frameIndex );

            }
            break;

            case 1:
            {
                final Racer self = this;
                int xRad = this.game.toScreenYRaw( self.size, self.depth );
                final Racer self1 = self;
                Arc[] frames = self.sprite.getFrames();
                // Centres a square crop of the projected diameter on each frame's origin, so
                // ImageSprite.paint draws through ImageUtil.drawRegion.
                for ( int i = 0; i < frames.length; ++i )
                    ((ImageSprite) frames[ i ]).setCrop(-xRad/2, -xRad/2, xRad, xRad);

            }
            break;
        }

        if (!useCustomDraw)
            super.paintAt( horizOffs, vertOffs, g );
        else
        {
            // The projected corners already include the position, so the node's own projected
            // coords are subtracted: each corner lands at the offsets plus its distance from the
            // ball's centre.
            int screenX = horizOffs - coords[0];
            int screenY = vertOffs - coords[1];

            long minX = this.posX - size/2;
            long maxX = this.posX + size/2;

            long minY = this.posY - size/2;
            long maxY = this.posY + size/2;

            int x1 = this.game.toScreenX( minX, this.depth );
            int x2 = this.game.toScreenX( maxX, this.depth );
            int y1 = this.game.toScreenY( minY, this.depth );
            int y2 = this.game.toScreenY( maxY, this.depth );
            int centerY = this.game.toScreenY( 0, this.depth );

            switch (colorMode) {
                case 1:
                    g.setColor( 0x000000ff );
                    break;

                case 2:
                    g.setColor( 0x00ff00ff );
                    break;

                default:
                    g.setColor( 0x00404040 );
            }

            g.fillArc( x1 + screenX, y1 + screenY, x2 - x1, y2 - y1 - 1, 0, 360 );

            g.setColor( 0x00000000 );
            g.drawArc( x1 + screenX, y1 + screenY, x2 - x1, y2 - y1 - 1, 0, 360 );
            g.drawLine( x1 + screenX, centerY + screenY, x2 + screenX, centerY + screenY );
        }

        return true;
    }

    /**
     * Advances through the first collision within dt. Returns false when inactive or nothing is
     * hit in time, leaving the caller to integrate; true once it has moved the ball itself.
     */
    private boolean steer(long dt)
    {
        if (!activated)
            return false;

        long lowT = Long.MAX_VALUE;
        ShapeSweep hitItem = null;
        Racer2 hitRacer = null;

        moveVec.set( velocity.getVector()[0], velocityY );

        // Earliest hit among Racer2 listeners reporting collidesWith; a traceTo time counts only
        // within [0, dt], and the ground below must be strictly earlier to win.
        for (Enumeration e = ((GameScene) game).listeners.elements(); e.hasMoreElements();)
        {
            Racer2 rac = (Racer2) e.nextElement();

            if (rac.collidesWith(this))
            {
                long newT = rac.traceTo(posX, posY, halfSize, moveVec);

                if (newT >= 0 && newT <= dt && newT < lowT) {
                    lowT = newT;
                    hitItem = Racer2.hitTrack;
                    hitRacer = rac;
                }
            }
        }

        long newT = game.groundSweep.sweepTime(posX, posY, halfSize, moveVec, Angles.FULL);
        if (newT >= 0 && newT <= dt && newT < lowT)
        {
            lowT = newT;
            hitItem = game.groundSweep;
        }

        if (hitItem == null)
            return false;

        posX += FixedMath.mul(moveVec.getVector()[0], lowT);
        posY += FixedMath.mul(moveVec.getVector()[1], lowT);

        hitItem.bounce(moveVec);

        // The unit of the bounced vector has the same sign per axis as the speed, so subtracting
        // it pulls vertical speed toward zero and the clamp stops it crossing: 30 - 45 gives 0,
        // -30 - (-45) gives 0.
        long[] delta = moveVec.unit();
        delta[0] = FixedMath.mul(delta[0], impulseScale);
        delta[1] = FixedMath.mul(delta[1], impulseScale);

        long[] vel = moveVec.getVector();
        if (vel[1] > 0)
            vel[1] = Math.max( vel[1] - delta[1], 0 );
        else
            vel[1] = Math.min(vel[1] - delta[ 1 ], 0);

        vel[0] = FixedMath.mul(vel[0], damping);

        moveVec.set(vel[0], vel[1]);

        if (moveVec.length() > maxSpeed)
            moveVec.clamp(maxSpeed);

        velocity.set(moveVec.getVector()[0], velocity.getVector()[1]);
        velocityY = moveVec.getVector()[1];

        if (hitRacer != null && hitItem == Racer2.getTrack())
        {
            contactCount++;
            if (contactCount == 1)
            {
                game.ballScored( this, hitRacer );
                contactStarted = true;
            }

            if (velocityY == 0)
            {
                markFinished();
                game.ballFinished(this);
                return true;
            }
        }
        else if (hitItem == game.groundSweep)
        {
            contactCount++;
            if (contactCount == 1)
                game.ballHitGround(this);

            if (velocityY == 0)
            {
                markFinished();
                game.ballMissed( this );
            }

            return true;
        }

        // A hit partway through: ballTouched fires unless a score started contact, then the rest
        // of dt is simulated recursively, falling back to plain motion if no further hit occurs.
        if (lowT > 0)
        {
            pendingSlide = lowT;

            if (!contactStarted)
                game.ballTouched( this, hitRacer );

            // continue the move for the rest of the step
            if (!steer(dt - lowT))
            {
                posX += FixedMath.mul(moveVec.getVector()[0], dt - lowT);
                posY += FixedMath.mul(moveVec.getVector()[1], dt - lowT);
            }

            return true;
        }
        else
        {
            if (!contactStarted)
                game.ballTouched( this, hitRacer );

            // update sets pendingSlide to -1 before each step; a zero-time hit resets it to 0 and
            // retries once, so repeated zero-time hits stop instead of recursing forever.
            if (pendingSlide != 0)
            {
                pendingSlide = 0;
                return steer(Angles.FULL);
            }

            return true;
        }
    }

    private final void markFinished()
    {
        finished = true;

        if (mode == 1)
        {
            final Racer self = this;
            Arc f = self.sprite.getFrames()[self.sprite.getFrame()];
            self.setSprite( new Sprite( f ) );
        }
    }

    public final boolean update()
    {
        if (finished)
        {
            updateBounds();
            return true;
        }

        if (velocity != null)
        {
            long[] vel = velocity.getVector();

            if (!activated)
            {
                // Inside the circle the lift is a quarter of the half-chord. Example: aimed
                // distance 200 gives radius 100, so the lift is 0 at the start and 100 × 0.25 = 25
                // at the midpoint; leaving the circle activates the ball.
                targetVec.set(targetPoint[0] - posX, targetPoint[1] - depth);

                long dist = targetVec.length();
                long distSq = FixedMath.mul( dist, dist );
                long oldY = this.posY;

                // follow the arc while inside the jump circle
                if (distSq <= radiusSq)
                {
                    long displace = FixedMath.mul( FixedMath.sqrt( radiusSq - distSq ), easing );
                    this.posY = startY - displace;

                    // Keeps the arc's last vertical step so gravity continues from it after
                    // activation.
                    this.velocityY = this.posY - oldY;
                }
                else
                    activate();
            }

            if (activated)
                velocityY += gravity;


            pendingSlide = -1;

            if (!steer(Angles.FULL))
            {
                posX += vel[0];
                depth += vel[1];

                if (activated)
                    posY += velocityY;
            }

            if (posY < 0 - Racer2.halfHeight)
                vel[0] += game.wind;

            if ( limitDepth < depth )
            {
                depth = limitDepth;
                activate();
            }

            if (posY > trackLength - halfSize)
            {
                game.ballMissed( this );
                markFinished();
                posY = trackLength - halfSize;
            }

            long diff;

            if (!nearEnd && ((diff = (limitDepth - depth)) <= nearDistance))
                nearEnd = true;

            if (nearEnd && !activated)
            {
                // Brakes until vel[1] flips sign against the drag: vel[1] 30 with drag 11 goes 19,
                // 8, -3, then snaps to limitDepth and activates.
                vel[0] = vel[0] - dragVector[ 0 ];
                vel[1] = vel[1] - dragVector[ 1 ];

                // braked to a stop short of the lane: drop into it
                if ( vel[1] * dragVector[ 1 ] <= 0 )
                {
                    vel[0] = 0;
                    vel[1] = 0;
                    depth = limitDepth;
                    activate();
                }
            }
        }

        clampToTrack();
        super.coords[ 0 ] = game.toScreenX( posX, depth );
        super.coords[ 1 ] = game.toScreenY( posY, depth );
        updateBounds();

        return true;
    }

    /**
     * Layer follows integer depth; at or past trackDepth it is kept only for an activated ball
     * inside the trackWidth square around some track's (posX, lane), otherwise held at trackDepth
     * - 1.
     */
    private final void clampToTrack()
    {
        layer = (int) FixedMath.toInt( depth );

        if (layer >= trackDepth)
        {
            Racer2 track = null;

            if (activated)
            {
                final Racer self = this;
                for ( Enumeration e = (((GameScene) game).listeners).elements(); ( e.hasMoreElements() );)
                {
                    Racer2 tr = (Racer2) e.nextElement();

                    final Racer2 t = tr;
                    final Racer self1 = self;
                    if (( self.posX > t.posX - Racer2.trackWidth/2 &&
                            self1.posX < t.posX + Racer2.trackWidth/2 &&
                            self1.depth > t.lane - Racer2.trackWidth/2 &&
                            self1.depth < t.lane + Racer2.trackWidth/2))
                    {
                        track = tr;
                        break;
                    }
                }

                if (track != null)
                    return;
            }

            layer = trackDepth - 1;
        }
    }

    private void activate()
    {
        if (activated)
            return;

        activated = true;
    }

    public final int getWidth()
    {
        return game.toScreenYRaw( size, depth );
    }

    public final boolean isOnScreen()
    {
        int x = game.toScreenX( posX, depth );
        int halfW = getWidth()/2;

        if (x + halfW >= 0 && x - halfW <= Constants.screenWidth)
            return true;

        return false;
    }

    /**
     * moveVec is scratch (x, vertical) motion for steer; pendingSlide holds the last partial-hit
     * time, -1 at each frame's start, 0 once a retry is spent.
     */
    private Angles moveVec = new Angles();
    private long pendingSlide;

    public final void launch(long dirX, long dirY)
    {
        this.limitDepth = depth;
        velocity = new Angles();
        velocity.set(dirX, 0);
        this.velocityY = dirY;
        activate();
    }

    /**
     * Aims where the line from the ball through the spinner's current (x, depth) meets the lane
     * depth. Example: ball at x 0, depth 0, spinner at (10, 20), lane 40: t = 2, aim x 20.
     */
    public final void attachTo( SpinningEmblem spinner, Racer2 lane )
    {
        this.trackDepth = lane.getDepth();

        long[] currentXY = spinner.currentOffset();
        long t = FixedMath.div( (lane.lane - depth), (currentXY[1] - depth));
        long st = posX + FixedMath.mul( (currentXY[0] - posX), t );

        long v = lane.lane;

        launchToward( st, v );
    }

    private void launchToward( long startX, long targetDepth )
    {
        this.limitDepth = targetDepth;
        this.startY = this.posY;

        this.toTarget = new Angles(startX - this.posX, targetDepth - this.depth);

        this.distance = this.toTarget.length();

        long[] delta = this.toTarget.unit();

        this.radius = Math.abs(this.distance/2);

        this.targetPoint = new long[] { this.posX + FixedMath.mul(delta[0], radius), this.depth + FixedMath.mul( delta[1], radius ) };
        this.radiusSq = FixedMath.mul( radius, radius );

        this.velocity = new Angles();
        this.velocity.set(FixedMath.mul(delta[0], this.pullScale), FixedMath.mul(delta[1], this.pullScale));

        dragVector[0] = FixedMath.mul( delta[0], friction );
        dragVector[1] = FixedMath.mul( delta[1], friction );

        // distance covered until friction stops the racer
        long steps;
        if (friction == 0)
            steps = Integer.MAX_VALUE;
        else
        {
            long frict = Math.abs(friction);
            steps = 0;
            long speed = Math.abs(velocity.length());

            // Sums the speed left after each braking step, the final partial step adding what
            // remained. Example: speed 25, friction 10 adds 15, 5, then 10 - 5 = 5, total 25.
            while (speed > 0)
            {
                speed -= frict;
                if (speed < 0)
                    steps += Math.abs(frict + speed);
                else
                    steps += speed;
            }
        }

        this.stepCount = steps;

        // Keeps only the depth share, since update compares it with the remaining depth.
        this.nearDistance = FixedMath.mul( delta[1], this.stepCount );

        if (friction != 0)
        {
            long dragSteps = 0;
            long netSpeed = Math.abs(velocity.length());

            while (netSpeed > 0)
            {
                netSpeed -= Math.abs(friction);
                dragSteps++;
            }
        }
    }
}
