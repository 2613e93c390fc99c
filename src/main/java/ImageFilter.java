/**
 * Runs a two-map ripple simulation and uses it to warp the owner's original image. Both height
 * maps live in weights, at offsets rowA and rowB, each with a spare row on either side so the
 * reads above and below stay in range. Each filter call swaps the offsets, computes the next
 * heights into the older map, and writes the displaced image into output.
 */
class ImageFilter {

    final ImageCanvas owner;
    int weightsLength;
    short[] weights;
    byte[] output;
    int[] scratch;
    int rowA;
    int rowB;
    int srcPos;
    int outPos;
    int radius;
    int centerX;
    int centerY;
    int curX;
    int curY;

    ImageFilter(ImageCanvas c) {
        owner = c;
        radius = 3;
        centerX = ImageCanvas.getWidth(c) >> 1;
        centerY = ImageCanvas.getHeight(c) >> 1;
        // That is 64 * 66 * 2 = 8448 shorts. rowA is 64 and rowB is 64 * 67 = 4288, so each
        // 4096-entry map has a guard row before and after it.
        weightsLength = ImageCanvas.getWidth(c) * (ImageCanvas.getHeight(c) + 2) * 2;
        weights = new short[weightsLength];
        output = new byte[ImageCanvas.getWidth(c) * ImageCanvas.getHeight(c)];
        scratch = new int[ImageCanvas.getWidth(c) * ImageCanvas.getHeight(c)];
        rowA = ImageCanvas.getWidth(c);
        rowB = ImageCanvas.getWidth(c) * (ImageCanvas.getHeight(c) + 3);
    }

    void filter() {
        boolean flowFlag = Settings2.flowFlag;

        // outPos serves as the temporary for swapping the two offsets.
        outPos = rowA;
        rowA = rowB;
        rowB = outPos;
        outPos = 0;
        srcPos = rowA;

        for (int y = 0; (flowFlag && y == 0) || y < ImageCanvas.getHeight(owner); y++) {
            for (int x = 0; (flowFlag && x == 0) || x < ImageCanvas.getWidth(owner); x++) {
                // Takes half the sum of the four neighbours in the newer map, minus the older
                // value at this spot; the next line damps it by 1/32, and the result replaces that
                // older value.
                short avg = (short) ((weights[srcPos - ImageCanvas.getWidth(owner)] +
                                      weights[srcPos + ImageCanvas.getWidth(owner)] +
                                      weights[srcPos - 1] +
                                      weights[srcPos + 1] >> 1) - weights[rowB + outPos]);
                avg -= (short) (avg >> 5);
                // Zeroing the first row and column stops them from rippling.
                if (x == 0 || y == 0) {
                    weights[rowB + outPos] = 0;
                    if (flowFlag) {
                        weights[rowB + outPos] = avg;
                    }
                } else {
                    weights[rowB + outPos] = avg;
                }
                // Height scales the sample position toward the center or away from it. At height
                // 64 the factor is 960/1024, so x = 40 samples (8 * 960) / 1024 + 32 = 39.
                short distortion = (short) (1024 - avg);
                curX = (x - centerX) * distortion / 1024 + centerX;
                curY = (y - centerY) * distortion / 1024 + centerY;
                // Clamping keeps every sample inside the 64 by 64 original.
                if (curX >= ImageCanvas.getWidth(owner))  curX = ImageCanvas.getWidth(owner) - 1;
                if (curX < 0) curX = 0;
                if (curY >= ImageCanvas.getHeight(owner)) curY = ImageCanvas.getHeight(owner) - 1;
                if (curY < 0) curY = 0;

                output[outPos] = ImageCanvas.getOriginal(owner)[curX + curY * ImageCanvas.getWidth(owner)];

                srcPos++;
                outPos++;
            }
        }
    }
}
