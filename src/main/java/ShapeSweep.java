/**
 * Resolves a circle against a collision outline, which is either one Angles segment or a
 * ShapeGroup of segments, each segment treated as its face plus its two end corners. sweep gives
 * the push-out vector for a circle that already overlaps, or null when the push is zero. sweepTime
 * gives the earliest fractional time at which a circle moving along a motion segment first
 * touches, and leaves the contact normal in scratch for bounce to reflect against. For groups,
 * lastEdge remembers the previous segment's end point, so a corner shared by adjacent segments is
 * tested once. Results live in per-instance arrays and static scratch boxes, so each answer must
 * be read before the next call.
 */
public final class ShapeSweep {
    /**
     * Selects the outline: 0 is one Angles, 1 is a ShapeGroup, 2 is a single point at
     * offsetX/offsetY.
     */
    private int type;
    private long offsetX;
    private long offsetY;
    private ShapeGroup group;
    private Angles shape;
    /**
     * After sweepTime, holds the contact normal that bounce reflects against.
     */
    private Angles scratch = new Angles();
    /**
     * The same array is returned by every sweep call on this instance, so the next call overwrites
     * it.
     */
    private long[] result = new long[2];
    private Angles probe = new Angles();
    private long[] hitPoint = new long[2];
    /**
     * End point of the previously tested segment in a group. It is reset to Long.MAX_VALUE at the
     * start of each group call so that no real corner matches it.
     */
    private long[] lastEdge = new long[2];
    private long[] bestHit = new long[2];
    /**
     * Static scratch boxes shared by every instance.
     */
    private static Angles sweepBox = new Angles();
    private static Angles moveBox = new Angles();
    private static Angles hitBox = new Angles();
    private static long[] hitPos = new long[2];
    private static long[] slidePos = new long[2];
    private static long[] delta = new long[2];

    public ShapeSweep(Angles shape) {
        this.type = 0;
        this.shape = shape;
    }

    public ShapeSweep(ShapeGroup group) {
        this.type = 1;
        this.group = group;
    }

    /**
     * Moves the whole outline by dx, dy. Racer2 pairs each move with the opposite move so the
     * shared geometry returns to local coordinates.
     */
    public final void translate(long dx, long dy) {
        switch (this.type) {
            case 0:
                long[] start = this.shape.getStart();
                this.shape.moveTo(start[0] + dx, start[1] + dy);
                break;
            case 1:
                this.group.translate(dx, dy);
                return;
            case 2:
                this.offsetX += dx;
                this.offsetY += dy;
                return;
        }
    }

    /**
     * For a group, stops at the first segment that gives a nonzero push. A zero push is reported
     * as null, just like no contact.
     */
    public final long[] sweep(long x, long y, long radius) {
        result[0] = 0;
        result[1] = 0;
        switch(this.type) {
            case 0:
                this.sweepAgainst(x, y, radius, this.shape);
                break;
            case 1:
                ShapeGroup groupRef = this.group;
                long px = x;
                long py = y;
                long r = radius;
                ShapeSweep self = this;
                lastEdge[0] = Long.MAX_VALUE;
                self.lastEdge[1] = Long.MAX_VALUE;
                Angles[] shapes = groupRef.getShapes();

                for(int i = 0; i < shapes.length; ++i) {
                    self.sweepAgainst(px, py, r, shapes[i]);
                    if (result[0] != 0 || result[1] != 0) {
                        break;
                    }
                }

                break;
            case 2:
                this.sweepEdge(x, y, radius, this.offsetX, this.offsetY, 0L);
        }

        if (result[0] == 0 && result[1] == 0) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * Returns early when the bounding boxes do not overlap. When the centre lies before the
     * segment's start along its direction (dot < 0), the start corner is tested instead, unless
     * that start equals the previous segment's end. When the centre lies past the end, the end
     * corner is tested and remembered. Otherwise the face is tested.
     */
    private void sweepAgainst(long x, long y, long radius, Angles edge) {
        if (!overlapsBox(edge, x, y, radius, (Angles)null)) {
            return;
        }

        long[] start = edge.getStart();
        if (lastEdge[0] != start[0] || lastEdge[1] != start[1]) {
            this.probe.set(x - start[0], y - start[1]);
            long startSide;
            if ((startSide = edge.dot(this.probe)) < 0L) {
                this.sweepEdge(x, y, radius, start[0], start[1], 0L);
                return;
            }
        }

        long[] end = edge.getEnd();
        this.probe.set(x - end[0], y - end[1]);
        long endSide;
        if ((endSide = edge.dot(this.probe)) > 0L) {
            this.lastEdge[0] = end[0];
            this.lastEdge[1] = end[1];
            this.sweepEdge(x, y, radius, end[0], end[1], 0L);
            return;
        }

        // push the circle out along the perpendicular from the edge line
        long[] offset;
        long distance;
        if ((distance = FixedMath.sqrt(FixedMath.mul((offset = this.probe.offsetTo(edge))[0], offset[0])
                + FixedMath.mul(offset[1], offset[1]))) < radius) {
            long length = distance;
            if (distance == 0L) {
                // the centre lies on the edge line: push out along the normal that points up
                offset = edge.normal();
                length = offset[1] > 0L ? 0L - edge.length() : edge.length();
            }
            offset[0] = FixedMath.div(offset[0], length);
            offset[1] = FixedMath.div(offset[1], length);
            // Example: radius 20 with the centre 5 from the edge line gives a push of 15 along the
            // unit offset. When the distance is 0, the push is the full radius.
            long depth = radius - distance;
            this.result[0] = 0L + FixedMath.mul(offset[0], depth);
            this.result[1] = 0L + FixedMath.mul(offset[1], depth);
        }
    }

    /**
     * Pushes a circle out of a single point. Example: reach 10 with the centre 4 from the corner
     * gives a push of 6 along the corner-to-centre direction. Every call here passes extra as 0.
     */
    private void sweepEdge(long x, long y, long radius, long cornerX, long cornerY, long extra) {
        this.probe.set(x - cornerX, y - cornerY);
        long reach = radius + extra;
        long length;
        if ((length = this.probe.length()) < reach) {
            long depth = reach - length;
            long[] direction = this.probe.unit();
            this.result[0] = FixedMath.mul(direction[0], depth);
            this.result[1] = FixedMath.mul(direction[1], depth);
        }

    }

    /**
     * For a group, the winning normal is copied out because each segment call overwrites scratch.
     * A group ignores a time of 0 (best > 0), while a single segment returns it.
     */
    public final long sweepTime(long x, long y, long radius, Angles motion, long limit) {
        switch(this.type) {
            case 0:
                return this.sweepTimeAgainst(x, y, radius, motion, limit, this.shape);
            case 1:
                ShapeGroup groupRef = this.group;
                long stepLimit = limit;
                Angles path = motion;
                long r = radius;
                long py = y;
                long px = x;
                ShapeSweep self = this;
                lastEdge[0] = Long.MAX_VALUE;
                self.lastEdge[1] = Long.MAX_VALUE;

                long best = Long.MAX_VALUE;

                long[] bestNormal = new long[2];
                self.hitPoint[0] = 0L;
                self.hitPoint[1] = 0L;
                Angles[] shapes = groupRef.getShapes();

                for(int i = 0; i < shapes.length; ++i) {
                    long time;
                    if ((time = self.sweepTimeAgainst(px, py, r, path, stepLimit, shapes[i])) >= 0L && time < best) {
                        best = time;
                        bestNormal[0] = self.scratch.getVector()[0];
                        bestNormal[1] = self.scratch.getVector()[1];
                    }
                }

                if (best < Long.MAX_VALUE && best > 0L) {
                    self.scratch.set(bestNormal[0], bestNormal[1]);
                    return best;
                }

                return -1L;
            case 2:
                return this.sweepCorner(x, y, radius, motion, limit, this.offsetX, this.offsetY, 0L);
            default:
                return -1L;
        }
    }

    /**
     * Compares the segment's bounding box with the circle's box, stretched by the motion vector
     * when motion is not null, as a cheap reject before exact tests.
     */
    private static boolean overlapsBox(Angles edge, long x, long y, long radius, Angles motion) {
        long[] start = edge.getStart();
        long[] end = edge.getEnd();
        long minX;
        long maxX;
        if (start[0] <= end[0]) {
            minX = start[0];
            maxX = end[0];
        } else {
            minX = end[0];
            maxX = start[0];
        }

        long minY;
        long maxY;
        if (start[1] <= end[1]) {
            minY = start[1];
            maxY = end[1];
        } else {
            minY = end[1];
            maxY = start[1];
        }

        long left = x - radius;
        long right = x + radius;
        long top = y - radius;
        long bottom = y + radius;
        if (motion != null) {
            long[] vector;
            if ((vector = motion.getVector())[0] < 0L) {
                left += vector[0];
            } else if (vector[0] > 0L) {
                right += vector[0];
            }

            if (vector[1] < 0L) {
                top += vector[1];
            } else if (vector[1] > 0L) {
                bottom += vector[1];
            }
        }

        return Angles.boxesOverlap(minX, minY, maxX, maxY, left, top, right, bottom);
    }

    /**
     * Moves the start of the caller's motion to the circle's surface point nearest the edge, so
     * the caller's Angles is changed. The time for the face comes from intersecting that line with
     * the edge. The start and end corners can then replace that time with an earlier non-negative
     * one, or with their own result when the face missed. bestHit keeps the edge's own vector for
     * a face hit, or the corner normal from scratch.
     */
    private long sweepTimeAgainst(long x, long y, long radius, Angles motion, long limit, Angles edge) {
        if (!overlapsBox(edge, x, y, radius, motion)) {
            return -1L;
        }

        long[] offset = motion.offsetTo(edge);
        long time = -1L;
        long distance;
        if ((distance = FixedMath.sqrt(FixedMath.mul(offset[0], offset[0]) + FixedMath.mul(offset[1], offset[1]))) != 0L) {
            offset[0] = FixedMath.mul(FixedMath.div(offset[0], distance), radius);
            offset[1] = FixedMath.mul(FixedMath.div(offset[1], distance), radius);
            motion.moveTo(x + offset[0], y + offset[1]);
            time = motion.intersect(new long[2], edge, limit);
        }

        this.bestHit[0] = edge.getVector()[0];
        this.bestHit[1] = edge.getVector()[1];
        long[] start;
        long startTime;
        if (((start = edge.getStart())[0] != this.lastEdge[0] || start[1] != this.lastEdge[1])
                && ((startTime = this.sweepCorner(x, y, radius, motion, limit, start[0], start[1], 0L)) < time && startTime >= 0L || time < 0L)) {
            time = startTime;
            this.bestHit[0] = this.scratch.getVector()[0];
            this.bestHit[1] = this.scratch.getVector()[1];
        }

        long[] end = edge.getEnd();
        this.lastEdge[0] = end[0];
        this.lastEdge[1] = end[1];
        long endTime;
        if ((endTime = this.sweepCorner(x, y, radius, motion, limit, end[0], end[1], 0L)) < time && endTime >= 0L || time < 0L) {
            time = endTime;
            this.bestHit[0] = this.scratch.getVector()[0];
            this.bestHit[1] = this.scratch.getVector()[1];
        }

        this.scratch.set(this.bestHit[0], this.bestHit[1]);
        return time;
    }

    /**
     * hitPos is treated as the closest point of the motion line to the corner. If the corner lies
     * farther from it than reach, the circle misses. Otherwise Pythagoras steps back along the
     * motion to the first touch. Example: travel 100, reach 10, closest approach 50 along the
     * motion at 6 away: back = 8, touch at 42, time 0.42. Touches behind the start or beyond
     * travel are misses.
     */
    private long sweepCorner(long x, long y, long radius, Angles motion, long limit, long cornerX, long cornerY, long extra) {
        long travel = FixedMath.mul(motion.length(), limit);
        long reach = radius + extra;
        sweepBox.set(cornerX - x, cornerY - y);
        long[] normal = sweepBox.normal();
        this.scratch.set(normal[0], normal[1]);
        long[] projected = sweepBox.project(motion);
        hitPos[0] = x + projected[0];
        hitPos[1] = y + projected[1];
        hitBox.setStart(hitPos[0], hitPos[1]);
        hitBox.setEnd(cornerX, cornerY);
        long slack;
        if ((slack = reach - hitBox.length()) < 0L) {
            return -1L;
        }

        // step back along the motion until the circle just touches the corner
        long back = FixedMath.sqrt(FixedMath.mul(reach, reach) - FixedMath.mul(hitBox.length(), hitBox.length()));
        slidePos[0] = hitPos[0] - FixedMath.mul(motion.unit()[0], back);
        slidePos[1] = hitPos[1] - FixedMath.mul(motion.unit()[1], back);
        moveBox.set(slidePos[0] - x, slidePos[1] - y);
        if (moveBox.length() > travel) {
            return -1L;
        }

        long side;
        if ((side = moveBox.dot(motion)) < 0L) {
            return -1L;
        }

        delta[0] = slidePos[0] - x;
        delta[1] = slidePos[1] - y;
        long distance = FixedMath.sqrt(FixedMath.mul(delta[0], delta[0]) + FixedMath.mul(delta[1], delta[1]));
        // A zero-length motion would divide by zero, so it reports a touch at time 0.
        if (travel == 0L) {
            return 0L;
        }

        return FixedMath.div(distance, travel);
    }

    /**
     * Reflects motion about scratch, so it has to follow a sweepTime call on this same instance.
     */
    public final void bounce(Angles motion) {
        long[] reflected = new long[2];
        motion.reflect(reflected, this.scratch);
        motion.set(reflected[0], reflected[1]);
    }

    /**
     * A single segment prints that segment; the other types fall back to Object's toString.
     */
    public final String toString() {
        switch(this.type) {
            case 0:
                return this.shape.toString();
            case 1:
            case 2:
            default:
                return super.toString();
        }
    }
}
