/*
 * An immutable 2D point with float coordinates, Euclidean distance and value equality.
 * orderTriangle uses distance to rearrange three points in place into a fixed order of corners.
 * equals compares exact coordinates, and hashCode combines their bit patterns.
 */
package app.geometry;

public class FloatPoint {
    public final float xCoord;
    public final float yCoord;

    public FloatPoint(float x, float y) {
        this.xCoord = x;
        this.yCoord = y;
    }

    public static float distance(FloatPoint oa, FloatPoint ob) {
        float oaX = oa.xCoord;
        float oaY = oa.yCoord;
        float obX = ob.xCoord;
        float obY = ob.yCoord;
        float xDiff = oaX - obX;
        float yDiff = oaY - obY;
        // Computed in float, so (0,0) to (3,4) gives sqrt(9 + 16) = 5.
        return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    // Puts the point opposite the longest side in the middle, the other two ordered by the sign of the cross product
    public static void orderTriangle(FloatPoint[] patterns) {
        FloatPoint a;
        FloatPoint b;
        FloatPoint c;
        FloatPoint pointA = patterns[0];
        FloatPoint pointB = patterns[1];
        FloatPoint pointC = patterns[2];
        float abAbs = distance(pointA, pointB);
        float bcAbs = distance(pointB, pointC);
        float acAbs = distance(pointA, pointC);
        // For A(0,0), B(4,0) and C(0,3), AB is 4, BC is 5 and AC is 3. BC is the longest side, so
        // A, the corner opposite it, becomes a.
        if (bcAbs >= abAbs && bcAbs >= acAbs) {
            a = pointA;
            b = pointB;
            c = pointC;
        } else if (acAbs >= bcAbs && acAbs >= abAbs) {
            a = pointB;
            b = pointA;
            c = pointC;
        } else {
            a = pointC;
            b = pointA;
            c = pointB;
        }
        // Continuing the example with a=A, b=B and c=C, 0*0 - 3*4 = -12 is negative. b and c
        // therefore swap, and the array ends as C, A, B.
        if (((c.xCoord - a.xCoord) * (b.yCoord - a.yCoord)) - ((c.yCoord - a.yCoord) * (b.xCoord - a.xCoord)) < 0.0f) {
            FloatPoint temp = b;
            b = c;
            c = temp;
        }
        patterns[0] = b;
        patterns[1] = a;
        patterns[2] = c;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof FloatPoint)) {
            return false;
        }
        FloatPoint otherPoint = (FloatPoint) other;
        return this.xCoord == otherPoint.xCoord && this.yCoord == otherPoint.yCoord;
    }

    @Override
    public final int hashCode() {
        // Each coordinate contributes its bit pattern, combined as bits(x)*31 + bits(y) with int
        // overflow wrapping, so equal coordinates give equal hashes.
        return (Float.floatToIntBits(this.xCoord) * 31) + Float.floatToIntBits(this.yCoord);
    }

    @Override
    public final String toString() {
        return "(" + this.xCoord + ',' + this.yCoord + ')';
    }
}
