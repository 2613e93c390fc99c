/**
 * Maps coordinates 0 to 7 of an 8-by-8 grid through quarter turns, masking rotation to 0–3 so that
 * 4 acts like 0 and 5 like 1. The corner methods move a single point, for example rotation 2 sends
 * x 1 to 6. The cell methods also subtract width or height minus one so that a block spanning
 * several cells stays inside the grid, for example width 2 at x 1 under rotation 2 gives 5. The
 * methods take their parameters in different orders.
 */
final class Rotation {

    public static int rotateCornerX(int rotation, int y, int x) {
        rotation &= 3;
        if (rotation == 0) return x;
        if (rotation == 1) return y;
        if (rotation == 2) return 7 - x;
        return 7 - y;
    }

    public static int rotateCornerY(int y, int rotation, int x) {
        rotation &= 3;
        if (rotation == 0) return y;
        if (rotation == 1) return 7 - x;
        if (rotation == 2) return 7 - y;
        return x;
    }

    public static int rotateCellX(int rotation, int height, int x, int y, int width) {
        rotation &= 3;
        if (rotation == 0) return x;
        if (rotation == 1) return y;
        if (rotation == 2) return 7 - x - (width - 1);
        return 7 - y - (height - 1);
    }

    public static int rotateCellY(int y, int height, int rotation, int width, int x) {
        rotation &= 3;
        if (rotation == 0) return y;
        if (rotation == 1) return 7 - x - (width - 1);
        if (rotation == 2) return 7 - y - (height - 1);
        return x;
    }
}
