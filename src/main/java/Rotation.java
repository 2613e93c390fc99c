final class Rotation {

    public static int rotateCornerX(int rotation, int x, int y) {
        rotation &= 3;
        if (rotation == 0) return y;
        if (rotation == 1) return x;
        if (rotation == 2) return 7 - y;
        return 7 - x;
    }

    public static int rotateCornerY(int x, int rotation, int y) {
        rotation &= 3;
        if (rotation == 0) return x;
        if (rotation == 1) return 7 - y;
        if (rotation == 2) return 7 - x;
        return y;
    }

    public static int rotateCellX(int rotation, int width, int x, int y, int height) {
        rotation &= 3;
        if (rotation == 0) return x;
        if (rotation == 1) return y;
        if (rotation == 2) return 7 - x - (height - 1);
        return 7 - y - (width - 1);
    }

    public static int rotateCellY(int x, int width, int rotation, int height, int y) {
        rotation &= 3;
        if (rotation == 0) return x;
        if (rotation == 1) return 7 - y - (height - 1);
        if (rotation == 2) return 7 - x - (width - 1);
        return y;
    }
}
