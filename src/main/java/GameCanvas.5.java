/**
 * Runs one tick of a 2D integer physics step for 64 bodies, bounces angles off wall segments, and
 * keeps a small pool of effect slots. resolveCollisions first applies friction to every speed. It
 * then sweeps the bodies again and again: for each one it gathers nearby bodies and walls, handles
 * the nearest contact by exchanging velocity components or reflecting off the wall, and restarts
 * the sweep until a full pass ends without a restart. Last, while magnetState is 2, it steers
 * bodies that share mask bits with the current body. resolveWallAngle pulls a probe back to the
 * wall it hits and reflects the angle about that wall's normal. Positions, offsets, deltas,
 * bodyRadius, reachLimit and hitPoint are shared static scratch fields, so these methods rely on
 * running one at a time.
 */
public class GameCanvas {
  public static SpriteRenderer canvas;
    private static GameHost host;

    public int level;
    private static String[][][] menuItems;
    private static String[][] menuLabels;
    private static boolean paused = false;
    public static byte maxLevel = 1;
    /**
     * One row per body, 64 rows. Word 0 is the type (0 means an empty slot), 1 and 2 are x and y,
     * 4 is the heading in degrees, 5 is the speed, 6 is a mask and 7 is the size. Size 4 bodies
     * act as fixed, size 2 bodies use a larger radius, and size 8 bodies are pickups.
     */
    private static int[][] bodies;
    /**
     * One 64-bit word per body. Bit j of bodyLocks[i] means the pair i,j was already resolved this
     * tick. Bit i of bodyLocks[i] means body i is finished for this tick.
     */
    public static long[] bodyLocks;
    /**
     * Index of the body that wall placement and the magnet pass act on.
     */
    private int currentIndex;
    /**
     * Wall normal from the last resolveWallAngle call that ran with updateBody set.
     */
    private int heading2;
    private int counter;
    private boolean undoShot;
    public String[] messageLines;
    private boolean active;
    /**
     * Used as a divisor for speeds over 256, so it must be nonzero whenever such a speed exists.
     */
    private static int friction;
    /**
     * One row per wall. Words 0 to 3 are the segment endpoints, word 4 is the wall angle, and a
     * word 5 of 1 removes the wall from every test.
     */
    public static int[][] walls;

    // angles in degrees: 0  45  90  135 180 225 270 315
    public static int[] angleOffsets = {
            0, 45, 90, 135, 180, 225, 270, 315 };
    /**
     * After segmentsIntersect returns true, the code reads the crossing point here.
     */
    private static long[] hitPoint = new long[2];
    /**
     * Index of the wall hit by the last resolveWallAngle call, or -1 if none.
     */
    public static int hitIndex = -1;

    /**
     * deltaX and deltaY are reused in place: they hold the deltas first, then their squares.
     */
    public static long deltaX;
    public static long deltaY;
    /**
     * normX and normY serve as scratch x/y deltas in the collision code.
     */
    public static long normX;
    public static long normY;

    /**
     * Only the value 2 turns on the magnet pass. That pass sets it back to 0.
     */
    private static byte magnetState;
    /**
     * Set true when any body still has speed or is given a nonzero vector in a collision.
     */
    public boolean anyMoving;

    /**
     * offsetX and offsetY2 hold the step of the body being processed. resolveWallAngle may pull
     * them back so the step ends at a wall.
     */
    private static long offsetX = 0;
    /**
     * velX and velY hold the other body's step during a contact.
     */
    private static long velX;
    private static long offsetY2 = 0;
    private static long velY;
    /**
     * Rebuilt for each body that is processed, and sorted by gap.
     */
    private int[][] collisionGrid;
    private int contactCount;
    /**
     * Radius of the side rails used in the body test: 1536, or 1792 when either body has size 2.
     * It is also passed to findWallHit.
     */
    public static int bodyRadius;
    /**
     * Center distance at which two bodies touch: 3072 for two small bodies, 3328 for mixed sizes,
     * 3584 for two size-2 bodies. These are the sums of 1536 and 1792 radii.
     */
    public static int reachLimit;
    /**
     * Tells the outer loop whether to start a fresh sweep.
     */
    public boolean changed;
    /**
     * Quarter-wave table. cos and sin index it from 0 to 90, so it needs at least 91 entries.
     * Callers divide its products by 10000.
     */
    private static short[] sineTable;
    private static int[][] effectSlots;
    private static byte[] effectOrder;
    private static int effectHead;
    private static int effectTail;
    private int canContinue;

    /**
     * Returns the angle after reflecting it off the first wall hit. An i below 0 scans all walls.
     * An i of 0 or more starts at wall i and stops after the first wall whose word 5 is not 1.
     */
    private int resolveWallAngle(int x, int y, int angle, boolean updateBody, int i) {
        try {
            hitIndex = -1;
            int start = i;
            if (start < 0) {
                start = 0;
            }
            for (int j = start; j < walls.length; j++) {
                // Walls flagged 1 are ignored.
                if (walls[j][5] != 1) {
                    hitIndex = -1;

                    long left = walls[j][0];
                    long top = walls[j][1];
                    long right = walls[j][2];
                    long bottom = walls[j][3];
                    // angle = 0 -> 89 | startIndex = 0
                    // angle = 90 -> 179 | startIndex = 2
                    // angle = 180 -> 269 | startIndex = 4
                    // angle = 270 -> 359 | startIndex = 6
                    int index = (angle % 360 / 90) << 1;
                    // Probes the two lattice directions that open the quadrant. For example, angle
                    // 200 gives index 4, so it probes 180 and then 225, each 1536 units beyond the
                    // stepped position.
                    for (int k = index; k < index + 2; k++) {
                        hitIndex = -1;
                        long oldX = x + offsetX;
                        long oldY = y + offsetY2;
                        int dX = cos(angleOffsets[k]) * 1536 / 10000;
                        int dY = sin(angleOffsets[k]) * 1536 / 10000;
                        long destX = x + offsetX + dX;
                        long destY = y + offsetY2 + dY;
                        // hit point
                        if (segmentsIntersect(left, top, right, bottom, oldX,
                                oldY, destX, destY)) {

                            // move the offset back to the hit point and remember the wall
                            offsetX = hitPoint[0] - x - dX;
                            offsetY2 = hitPoint[1] - y - dY;
                            hitIndex = j;

                            if (updateBody) {
                                int pointIndex = findPointIndex((int) (x + offsetX),
                                        (int) (y + offsetY2));
                                // Uses the unstepped point, not the pulled-back one.
                                int polygonIndex = findPolygon(x, y, angle);
                                // place the body at the hit point only if that spot is free
                                if (isOccupied(currentIndex,
                                        (int) (x + offsetX),
                                        (int) (y + offsetY2)) || pointIndex != -1
                                        || polygonIndex != -1) {
                                    // Clearing hitIndex makes this wall count as not hit, so the
                                    // direct probe along the angle below still runs.
                                    hitIndex = -1;
                                } else {
                                    bodies[currentIndex][1] = (int) (x + offsetX);
                                    bodies[currentIndex][2] = (int) (y + offsetY2);
                                }
                            }
                            break;
                        }
                    }
                    if (hitIndex != -1) {
                        // the wall was hit
                        break;
                    }

                    // Direct probe along the angle itself. It starts at the unstepped x,y and ends
                    // 1536 units past the stepped point.
                    int dX2 = cos(angle)* 1536 / 10000;
                    int dY2 = sin(angle)* 1536 / 10000;
                    long destX = x + offsetX + dX2;
                    long destY = y + offsetY2 + dY2;

                    if (segmentsIntersect(left, top, right, bottom, x, y, destX,
                            destY)) {
                        offsetX = hitPoint[0] - x - dX2;
                        offsetY2 = hitPoint[1] - y - dY2;
                        hitIndex = j;
                        if (updateBody) {
                            int pointIndex = findPointIndex((int) (x + offsetX),
                                    (int) (y + offsetY2));
                            int polygonIndex = findPolygon(x, y, angle);
                            if (isOccupied(currentIndex, (int) (x + offsetX),
                                    (int) (y + offsetY2)) || pointIndex != -1
                                    || polygonIndex != -1) {
                                hitIndex = -1;
                            } else {
                                bodies[currentIndex][1] = (int) (x + offsetX);
                                bodies[currentIndex][2] = (int) (y + offsetY2);
                                break;
                            }
                        }
                        break;
                    }
                    // With a wall index given, only that one wall is tried.
                    if (i >= 0) {
                        break;
                    }
                }
            }
            if (hitIndex != -1) {
                // The normal is perpendicular to the wall's stored angle.
                int angle2 = (walls[hitIndex][4] + 90) % 360;
                if (updateBody) {
                    heading2 = angle2;
                }
                // An angle of 0 becomes 360, so a wall at 270 gives a normal of 360 rather than 0.
                if (angle2 <= 0) {
                    angle2 += 360;
                }
                if (angle2 != 180) {
                    // The angle is mirrored about the normal. For a wall at 0 the normal is 90,
                    // and heading 45 gives (270 + 90 - 45) % 360 = 315.
                    angle = ((angle2 + 180) % 360 + (angle2 - angle)) % 360;
                } else {
                    // For a normal of 180, (540 - angle) % 360 mirrors across it. For example,
                    // heading 30 gives 150.
                    angle = (angle2 + 180 + (angle2 - angle)) % 360;
                }
                // Java's % keeps the sign of a negative difference, so this brings the angle back
                // into 0..359.
                if (angle < 0) {
                    angle += 360;
                }
            }
        } catch (Exception e) {
            // Any exception returns the angle as it stood at that moment.
            return angle;
        }

        return angle;
    }

    /**
     * Needs 64 rows in bodies and 64 entries in bodyLocks, and a loaded sineTable.
     */
    private final void resolveCollisions() {
        long count2 = 0;
        long count3 = 0;
        long count4 = 0;
        anyMoving = false;
        // Bits in bodyLocks[i] mark partners already resolved this tick, and bit i marks that body
        // i has moved. They are cleared here every tick.
        for (int i = 0; i < 64; i++) {
            bodyLocks[i] = 0;
            // Empty slots are skipped, and so are type-2 pickups, here and in every later test.
            if (bodies[i][0] != 0
                    && (bodies[i][0] != 2 || bodies[i][7] != 8)) {
                // speed
                int speed = bodies[i][5];
                // With friction 16, speed 1000 drops by 62 to 938, speed 200 drops to 184, and
                // speed 10 drops to 0.
                bodies[i][5] = speed > friction ? (speed > 256 ? speed
                        - speed / friction : speed - friction) : 0;
            }
        }
        // Set so the loop is entered at least once.
        changed = true;
        collisionLoop:
        while (changed) {
            for (int i = 0; i < 64; i++) {
                // Reset for each body, so the while ends after a sweep reaches the last body
                // without a continue collisionLoop.
                changed = false;
                if (bodies[i][0] != 0 && bodies[i][5] != 0
                        && (bodyLocks[i] & 1L << i) == 0
                        && (bodies[i][0] != 2 || bodies[i][7] != 8)) {
                    int bx = bodies[i][1];
                    int by = bodies[i][2];
                    int speed = bodies[i][5];
                    int heading = bodies[i][4];
                    int type = bodies[i][0];
                    int mask = bodies[i][6];
                    int size = bodies[i][7];
                    // The step for this tick. For example, heading 0 at speed 2000 gives offsetX =
                    // sineTable[90] * 2000 / 10000.
                    offsetX = cos(heading) * speed / 10000;
                    offsetY2 = sin(heading) * speed / 10000;
                    if (speed > 0) {
                        anyMoving = true;
                    }
                    int hit = 0;
                    // The one row beyond the 64 bodies leaves room for a wall contact that
                    // findWallHit may put at collisionGrid[contactCount]. Each row holds an
                    // index, a gap and a kind (0 body, 1 wall).
                    collisionGrid = new int[65][3];
                    contactCount = 0;
                    for (int j = 0; j < 64; j++) {
                        // Partners already resolved with body i this tick are left out.
                        if (j != i
                                && bodies[j][0] != 0
                                && (bodies[j][0] != 2 || bodies[j][7] != 8)
                                && (bodyLocks[i] & 1L << j) == 0) {
                            int ox = bodies[j][1];
                            int oy = bodies[j][2];
                            int osize = bodies[j][7];
                            deltaX = bx - ox;
                            deltaY = by - oy;
                            if (size == 2 && osize == 2) {
                                reachLimit = 3584;
                            } else if (size != 2 && osize != 2) {
                                reachLimit = 3072;
                            } else {
                                reachLimit = 3328;
                            }
                            long dist2 = (deltaX *= deltaX)
                                    + (deltaY *= deltaY);
                            // Keeps only bodies whose center lies within about 12309 units, the
                            // square root of this bound.
                            if (dist2 < 151519232) {
                                // The gap is negative when the two bodies already overlap.
                                int dist = sqrt(dist2) - reachLimit;
                                collisionGrid[contactCount][0] = j;
                                collisionGrid[contactCount][1] = dist;
                                collisionGrid[contactCount][2] = 0;
                                contactCount++;
                            }
                        }
                    }
                    findWallHit(bx, by, heading, offsetX, offsetY2, bodyRadius);
                    // collisionGrid is freshly zeroed, so this row stays kind 0 unless findWallHit
                    // marks a wall there.
                    if (collisionGrid[contactCount][2] == 1) {
                        contactCount++;
                    }
                    // Sorts by gap, smallest first, moving all three columns together, so the
                    // closest contact is handled first.
                    for (int ci = 0; ci < contactCount; ci++) {
                        for (int cj = ci; cj < contactCount; cj++) {
                            if (collisionGrid[ci][1] > collisionGrid[cj][1]) {
                                int tmpIdx = collisionGrid[cj][0];
                                collisionGrid[cj][0] = collisionGrid[ci][0];
                                collisionGrid[ci][0] = tmpIdx;
                                int tmpDist = collisionGrid[cj][1];
                                collisionGrid[cj][1] = collisionGrid[ci][1];
                                collisionGrid[ci][1] = tmpDist;
                                int tmpFlag = collisionGrid[cj][2];
                                collisionGrid[cj][2] = collisionGrid[ci][2];
                                collisionGrid[ci][2] = tmpFlag;
                            }
                        }
                    }
                    if (contactCount != 0) {
                        for (int ci = 0; ci < contactCount; ci++) {
                            if (collisionGrid[ci][2] == 0) {
                                int other = collisionGrid[ci][0];
                                int ox = bodies[other][1];
                                int oy = bodies[other][2];
                                int oHeading = bodies[other][4];
                                int oSpeed = bodies[other][5];
                                int oMask = bodies[other][6];
                                int oSize = bodies[other][7];
                                // The other body's step this tick, used for the velocity exchange
                                // below.
                                velX = cos(oHeading) * oSpeed / 10000;
                                velY = sin(oHeading) * oSpeed / 10000;
                                count2 = 0;
                                long count5 = 0;
                                long count6 = 0;
                                count3 = 0;
                                count4 = 0;
                                long count7 = 0;
                                long count8 = 0;
                                long count9 = 0;
                                // Any size-2 body on either side raises the radius to 1792 and
                                // picks the matching reach.
                                bodyRadius = 1536;
                                reachLimit = 3072;
                                if (size == 2 && oSize == 2) {
                                    bodyRadius = 1792;
                                    reachLimit = 3584;
                                } else if (size == 2 && oSize != 2) {
                                    bodyRadius = 1792;
                                    reachLimit = 3328;
                                } else if (size != 2 && oSize == 2) {
                                    bodyRadius = 1792;
                                    reachLimit = 3328;
                                }
                                long x8 = 0;
                                long y8 = 0;
                                long x9 = 0;
                                long y9 = 0;
                                long x10 = 0;
                                long y10 = 0;
                                long x11 = 0;
                                long y11 = 0;
                                int angle2 = 0;
                                // Directions perpendicular to this body's heading, one on each
                                // side.
                                int angle3 = (heading + 90) % 360;
                                angle2 = heading - 90;
                                if (angle2 < 0) {
                                    angle2 += 360;
                                }
                                long dx = cos(angle3) * bodyRadius / 10000;
                                long dy = sin(angle3) * bodyRadius / 10000;
                                long dx2 = cos(angle2) * bodyRadius / 10000;
                                long dy2 = sin(angle2) * bodyRadius / 10000;
                                // A crossbar through the other body's center, perpendicular to
                                // this body's path and bodyRadius long on each side.
                                x8 = ox + dx;
                                y8 = oy + dy;
                                x9 = ox + dx2;
                                y9 = oy + dy2;
                                // The rails extend reachLimit past the step along the heading.
                                long dx3 = cos(heading) * reachLimit / 10000;
                                long dy3 = sin(heading) * reachLimit / 10000;
                                // First rail: from the left side of this body to the left side of
                                // its stepped position, plus reach.
                                x10 = bx + dx;
                                y10 = by + dy;
                                x11 = bx + offsetX + dx + dx3;
                                y11 = by + offsetY2 + dy + dy3;
                                // test both side edges of the moving body against the other body
                                for (int k = 0; k < 2; k++) {
                                    hit = 0;
                                    if (segmentsIntersect(x10, y10, x11, y11,
                                            x8, y8, x9, y9)) {
                                        hit = 1;
                                        break;
                                    }
                                    // Second rail, on the opposite side.
                                    x10 = bx + dx2;
                                    y10 = by + dy2;
                                    x11 = bx + offsetX + dx2 + dx3;
                                    y11 = by + offsetY2 + dy2 + dy3;
                                }
                                if (hit != 0) {
                                    deltaX = bx - ox;
                                    deltaY = by - oy;
                                    normX = deltaX;
                                    normY = deltaY;
                                    long dist = sqrt((deltaX *= deltaX)
                                            + (deltaY *= deltaY));
                                    // Compares distances in units of 256. With reachLimit 3072, a
                                    // center distance of 3584 or more counts as far, and the body
                                    // is placed reachLimit + 384 (3456) units from the other along
                                    // the line between them.
                                    if (dist >> 8 > (reachLimit + 256) >> 8) {
                                        try {
                                            if (normX != 0L) {
                                                normX = normX
                                                        * (reachLimit + 384)
                                                        / dist;
                                            }
                                            if (normY != 0L) {
                                                normY = normY
                                                        * (reachLimit + 384)
                                                        / dist;
                                            }
                                        } catch (Exception e3) {
                                        }
                                        bodies[i][1] = (int) (ox + normX);
                                        bodies[i][2] = (int) (oy + normY);
                                    } else {
                                        bodies[i][1] = bx;
                                        bodies[i][2] = by;
                                    }
                                    // Overlap case: a distance under 3072 pushes the body back out
                                    // to 3456. For example, normX 2000, normY 0 and dist 2000 give
                                    // normX 3456.
                                    if (dist >> 8 < reachLimit >> 8) {
                                        try {
                                            if (normX != 0L
                                                    && dist != 0L) {
                                                normX = normX
                                                        * (reachLimit + 384)
                                                        / dist;
                                            }
                                            if (normY != 0L
                                                    && dist != 0L) {
                                                normY = normY
                                                        * (reachLimit + 384)
                                                        / dist;
                                            }
                                        } catch (Exception e4) {
                                        }
                                        int resultIndex = 0;
                                        if (resultIndex == 0) {
                                            bodies[i][1] = (int) (ox + normX);
                                            bodies[i][2] = (int) (oy + normY);
                                        } else {
                                            bodies[other][1] = (int) (bx + normX);
                                            bodies[other][2] = (int) (by + normY);
                                        }
                                    }
                                }
                                // Neither rail crossed the crossbar, so the next contact is tried.
                                if (hit == 0) {
                                    continue;
                                }
                                // A pickup on either side is collected and the sweep restarts,
                                // with no velocity exchange.
                                if (size == 8) {
                                    collectPickup(i, 1);
                                    changed = true;
                                    continue collisionLoop;
                                }
                                if (bodies[other][7] == 8) {
                                    collectPickup(other, 1);
                                    changed = true;
                                    continue collisionLoop;
                                }
                                // A mask of 0 turns that body's type to 2 and sets undoShot.
                                // Otherwise, shared mask bits spread type 2 to both bodies when
                                // either side already has it.
                                if (mask == 0 || oMask == 0) {
                                    if (mask == 0) {
                                        type = 2;
                                    } else {
                                        bodies[other][0] = 2;
                                    }
                                    undoShot = true;
                                } else if ((mask & oMask) != 0
                                        && (bodies[other][0] == 2 || type == 2)) {
                                    bodies[other][0] = 2;
                                    type = 2;
                                }
                                // If the centers coincide, dist is 0, the division throws, and the
                                // catch moves on to the next contact without changing any speed.
                                try {
                                    deltaX = bodies[other][1]
                                            - bodies[i][1];
                                    deltaY = bodies[other][2]
                                            - bodies[i][2];
                                    long dist = sqrt(deltaX * deltaX
                                            + deltaY * deltaY);
                                    // Unit normal from body i toward the other body, scaled by
                                    // 256.
                                    long nx = (deltaX << 8) / dist;
                                    long ny = (deltaY << 8) / dist;

                                    // heading vector1 dot normal
                                    count2 = (offsetX * nx + offsetY2
                                            * ny) >> 8;
                                    // count3 is the other body's normal component. count4 and
                                    // count5 are the tangential components of this body and the
                                    // other.
                                    count3 = (velX * nx + velY * ny) >> 8;
                                    count4 = (offsetX * ny - offsetY2 * nx) >> 8;
                                    count5 = (velX * ny - velY * nx) >> 8;
                                    long count10 = bodyRadius
                                            * bodyRadius;
                                    // All masses equal count10, so this reduces to count6 = count3
                                    // and count7 = count2, which swaps the normal components. For
                                    // example, normals of 100 and -40 give count6 -40 and count7
                                    // 100.
                                    count6 = (count10
                                            * count2 + count10 * count3
                                            + count10 * (count3 - count2))
                                            / (count10 << 1);
                                    count7 = (count10
                                            * count2 + count10 * count3
                                            - count10 * (count3 - count2))
                                            / (count10 << 1);
                                    // Rebuilds x,y vectors: count8 and count9 for this body, from
                                    // its own tangent plus the other's normal. count2 and count3
                                    // are reused for the other body.
                                    count8 = (count6 * nx + count4 * ny) >> 8;
                                    count9 = (count6 * ny - count4 * nx) >> 8;
                                    count2 = (count7 * nx + count5 * ny) >> 8;
                                    count3 = (count7 * ny - count5 * nx) >> 8;
                                    // A fixed body's new vector is forced to (256, 0).
                                    if (size == 4) {
                                        count8 = 256L;
                                        count9 = 0L;
                                    } else if (bodies[other][7] == 4) {
                                        count2 = 256L;
                                        count3 = 0L;
                                    }
                                    heading = angleOf(count8, count9);

                                    int angle1 = angleOf(count2, count3);
                                    if (heading == 90 && angle1 == 90) {
                                        heading = 0;
                                    }
                                    // A fixed body never moves. The other body's angle is flipped
                                    // from 90 to 270 when its old heading was 90.
                                    if (size == 4) {
                                        speed = 0;
                                        if (angle1 == 90
                                                && bodies[other][4] == 90) {
                                            angle1 = 270;
                                        }
                                    } else if (bodies[other][7] == 4) {
                                        oSpeed = 0;
                                        if (heading == 90
                                                && bodies[i][4] == 90) {
                                            heading = 270;
                                        }
                                    } else if (speed > oSpeed) {
                                        // The faster body gets speed from projectAxis, and the
                                        // other gains the difference, so the sum of the speeds is
                                        // kept. For example, 1000 and 200 with a projection of 600
                                        // give 600 and 600.
                                        int projectedSpeed = projectAxis(
                                                count8, heading, speed - 32);
                                        oSpeed = oSpeed + speed - projectedSpeed;
                                        speed = projectedSpeed;
                                    } else if (speed == oSpeed) {
                                        // With equal speeds, if the projection leaves this body's
                                        // speed unchanged, the other keeps its speed. Otherwise
                                        // the other is projected on its own axis.
                                        int projectedSpeed = projectAxis(
                                                count8, heading, speed + oSpeed);
                                        if (speed == projectedSpeed) {
                                            oSpeed = oSpeed + speed - projectedSpeed;
                                        } else {
                                            oSpeed = projectAxis(count2,
                                                    angle1, speed + oSpeed);
                                        }
                                        speed = projectedSpeed;
                                    } else {
                                        int projectedSpeed = projectAxis(count2,
                                                angle1, oSpeed - 32);
                                        speed = speed + oSpeed - projectedSpeed;
                                        oSpeed = projectedSpeed;
                                    }
                                    // keep a minimum speed unless the body is fixed
                                    if (size != 4 && speed < 51) {
                                        speed = 51;
                                    }
                                    if (bodies[other][7] != 4 && oSpeed < 51) {
                                        oSpeed = 51;
                                    }
                                    // When both speeds are under 256, only this body stops.
                                    if (speed < 256 && oSpeed < 256) {
                                        speed = 0;
                                    }
                                    if (count8 != 0 || count9 != 0
                                            || count2 != 0 || count3 != 0) {
                                        anyMoving = true;
                                    }
                                    // The size-2 body keeps a quarter of its speed and the other
                                    // doubles. For example, 1000 and 400 become 250 and 800.
                                    if (size == 2) {
                                        speed >>= 2;
                                        oSpeed <<= 1;
                                    } else if (bodies[other][7] == 2) {
                                        oSpeed >>= 2;
                                        speed <<= 1;
                                    }
                                    // A stopped body gets heading 0.
                                    bodies[other][4] = oSpeed > 0 ? angle1 : 0;
                                    bodies[other][5] = oSpeed;

                                    // Pair bits only stop this pair from being tested again.
                                    // Neither body's own bit is set, so both can still move this
                                    // tick.
                                    bodyLocks[i] |= 1L << other;
                                    bodyLocks[other] |= 1L << i;
                                    changed = true;

                                    bodies[i][5] = speed;
                                    bodies[i][4] = speed > 0 ? heading : 0;
                                    bodies[i][0] = type;
                                    resetAnimation(other);
                                    resetAnimation(i);
                                    continue collisionLoop;
                                } catch (Exception e5) {
                                }
                            } else if (collisionGrid[ci][2] == 1) {
                                // Wall contact. The body keeps its position, takes the angle from
                                // adjustAngle and is finished for the tick.
                                int angle = adjustAngle(heading, i, collisionGrid[ci][0]);
                                bodyLocks[i] |= 1L << i;
                                changed = true;
                                resetAnimation(i);
                                bodies[i][5] = speed;
                                bodies[i][4] = speed > 0 ? angle : 0;
                                bodies[i][0] = type;
                                continue collisionLoop;
                            }
                        }
                    }
                    if (bodies[i][7] != 8 && bodies[i][5] > 0) {
                        advanceAnimation(i);
                    }
                    // hit comes from the last contact tested. With no crossing, the body moves its
                    // full step and is finished for the tick.
                    if (hit == 0) {
                        bodyLocks[i] |= 1L << i;
                        bodies[i][1] += offsetX;
                        bodies[i][2] += offsetY2;
                        bodies[i][5] = speed;
                        bodies[i][4] = speed > 0 ? heading : 0;
                        bodies[i][0] = type;
                    }
                }
            }
        }
        // While magnetState is 2, bodies that share mask bits with the current body and lie within 8704
        // units of it (8704^2 = 75759616) get headings from angleOf of their offset. magnetState clears
        // once the current body drops below speed 256.
        if (magnetState == 2) {
            // The check uses the speed left after the sweep, so the pass still runs once on the
            // tick that clears it.
            if (bodies[currentIndex][5] < 256) {
                magnetState = 0;
            }
            for (int i = 0; i < 64; i++) {
                if (bodies[i][0] != 0 && i != currentIndex
                        && bodies[i][7] != 8
                        && (bodies[i][6] & bodies[currentIndex][6]) != 0) {
                    // norm holds the vector from body i toward the current body.
                    deltaX = bodies[currentIndex][1]
                            - bodies[i][1];
                    deltaY = bodies[currentIndex][2]
                            - bodies[i][2];
                    normX = deltaX;
                    normY = deltaY;
                    if ((deltaX *= deltaX) + (deltaY *= deltaY) < 75759616) {
                        // count1 is 0, so the divisor is 1 and the heading is set straight to the
                        // angle.
                        int count1 = 0;
                        count2 = 0;
                        int angle = angleOf(normX, normY);
                        int oldHeading = bodies[i][4];
                        try {
                            // For a fixed body, the current body is turned to that angle plus 182
                            // instead.
                            if (bodies[i][7] == 4) {
                                bodies[currentIndex][4] = (angle + 180 + 2) % 360;
                            } else {
                                oldHeading = bodies[i][4];
                                bodies[i][4] = bodies[i][4]
                                        + (angle - bodies[i][4])
                                        / ((count1 >> 10) + 1);
                            }
                        } catch (Exception e) {
                        }
                        // A stopped, non-fixed body gets speed 256. Near a fixed body, a current
                        // body slower than 768 is stopped.
                        if (bodies[i][5] == 0
                                && bodies[i][7] != 4) {
                            bodies[i][5] = 256;
                        } else if (bodies[currentIndex][5] < 768
                                && bodies[i][7] == 4) {
                            bodies[currentIndex][5] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * cos(d) reads the table at 90 - d in the first quadrant and mirrors it with signs for the
     * other quadrants. For example, cos(120) = -sineTable[30].
     */
    public static final int cos(int degrees) {
        int degress2 = degrees % 360;
        if (degress2 <= 90) {
            return sineTable[90 - degress2];
        }
        if (degress2 > 90 && degress2 <= 180) {
            return -sineTable[degress2 - 90];
        }
        if (degress2 > 180 && degress2 <= 270) {
            return -sineTable[270 - degress2];
        }
        if (degress2 > 270 && degress2 <= 360) {
            return sineTable[degress2 - 270];
        }
        return 0;
    }

    /**
     * Positive for angles from 180 to 360 and negative from 0 to 180, so angles like 90 point
     * toward smaller y. For example, sin(90) = -sineTable[90].
     */
    public static final int sin(int degrees) {
        int degress2 = degrees % 360;
        if (degress2 <= 90) {
            return -sineTable[degress2];
        }
        if (degress2 > 90 && degress2 <= 180) {
            return -sineTable[180 - degress2];
        }
        if (degress2 > 180 && degress2 <= 270) {
            return sineTable[degress2 - 180];
        }
        if (degress2 > 270 && degress2 <= 360) {
            return sineTable[360 - degress2];
        }
        return 0;
    }

    /**
     * Builds the integer square root one bit at a time, from 16384 down. For example, 100 keeps
     * bits 8 and 2 and returns 10. Inputs of 32767 squared or more return 32767.
     */
    private static final int sqrt(long c) {
        int a1 = 0;
        for (int a2 = 16384; a2 != 0; a2 >>= 1) {
            int a3 = a1 | a2;
            if (a3 * a3 <= c) {
                a1 = a3;
            }
        }
        return a1;
    }

    /**
     * Pool of 64 effect slots. effectOrder is a ring of free slot indices, first filled with 0..63.
     */
    private static void initPool() {
        effectSlots = new int[64][8];
        effectOrder = new byte[64];
        effectHead = 0;
        effectTail = 0;
        for (int i = 0; i < 64; i++)
            effectOrder[i] = (byte) i;
    }

    /**
     * The eight arguments fill words 0 to 7 of the slot in the order given.
     */
    private void queueEffect(int type, int bx, int by, int eid, int dir,
            int speed, int team, int power) {
        // effectHead counts allocations and effectTail counts releases, so their difference is the
        // number of live slots. A 65th live allocation is silently dropped; for example, 70
        // allocations and 10 releases leave the pool full.
        if (effectHead < effectTail + 64) {
            // The counter wraps into the ring with & 63. For example, effectHead 70 reads
            // effectOrder[6].
            int[] dropSlot = effectSlots[effectOrder[effectHead++ & 63]];
            dropSlot[0] = type;
            dropSlot[1] = bx;
            dropSlot[2] = by;
            dropSlot[3] = eid;
            dropSlot[4] = dir;
            dropSlot[5] = speed;
            dropSlot[6] = team;
            dropSlot[7] = power;
        }
    }

    /**
     * Returns the slot to the tail of the ring. Each handle must come from queueEffect and be
     * released only once, or the ring hands the same slot out twice.
     */
    private static void releaseEffect(int handle) {
        // Only the type word is zeroed. The other seven words keep their values until queueEffect
        // overwrites them.
        effectSlots[handle][0] = 0;
        effectOrder[effectTail++ & 63] = (byte) handle;
    }

}
