/**
 * Reads (position, level) points and walks them as a linear ramp, one sample per interpolate call.
 * reset must precede each pass, because the walk state persists between calls.
 */
final class PointSeries {
	public static int instanceCount = 0;

	int mode;
	int initialValue;
	int deltaValue;
	private int pointCount = 1;
	private int[] positions = new int[1];
	private int[] levels = new int[1];
	private int segmentIndex;
	private int segmentEnd;
	private int accumulator;
	private int step;
	private int sampleCounter;

	public void readHeader(ByteBuffer2 buf) {
		mode = buf.readUnsignedByte();
		initialValue = buf.readInt();
		deltaValue = buf.readInt();
		readPoints(buf);
	}

	public void readPoints(ByteBuffer2 buf) {
		pointCount = buf.readUnsignedByte();
		positions = new int[pointCount];
		levels = new int[pointCount];
		for (int idx = 0; idx < pointCount; idx++) {
			positions[idx] = buf.readUnsignedShort();
			levels[idx] = buf.readUnsignedShort();
		}
	}

	void reset() {
		segmentEnd = 0;
		segmentIndex = 0;
		step = 0;
		accumulator = 0;
		sampleCounter = 0;
	}

	int interpolate(int totalSamples) {
		if (sampleCounter >= segmentEnd) {
			accumulator = levels[segmentIndex++] << 15;
			if (segmentIndex >= pointCount) {
				segmentIndex = pointCount - 1;
			}
			// Positions scale so that 65536 spans totalSamples; e.g. position 32768 with 1000
			// samples ends the segment at 500.
			segmentEnd = (int) (positions[segmentIndex] / 65536D * totalSamples);
			// An empty segment keeps the previous step.
			if (segmentEnd > sampleCounter) {
				step = ((levels[segmentIndex] << 15) - accumulator) / (segmentEnd - sampleCounter);
			}
		}
		accumulator += step;
		sampleCounter++;
		// Levels carry 15 fraction bits. The value before this step is returned, so a segment's
		// first call yields its start level.
		return (accumulator - step) >> 15;
	}

	public PointSeries() {
	}
}
