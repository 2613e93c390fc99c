/**
 * Reads two sections of up to four coefficient pairs, each with a start and an end value, and
 * turns them into filter coefficients for a blend between the two. read sets the counts,
 * coefficients and gains that computeFilter then interpolates. computeFilter multiplies one
 * second-order factor per pair into a polynomial and stores it as floats and as ints scaled by
 * 65536. filterState, fixedCoefficients, fixedGain and gainScale are static, so every instance
 * writes the same buffers.
 */
final class FilterBank {
	/**
	 * Only section 0 sets gainScale and fixedGain and scales its coefficients by the gain. Returns
	 * the number of coefficients written, e.g. 3 pairs give 6.
	 */
	public int computeFilter(int section, float blend) {
		if (section == 0) {
			gainScale = (float) Math.pow(0.10000000000000001D,
					(float) (gains[0] + (gains[1] - gains[0]) * blend)
							* 0.003051758F / 20F);
			fixedGain = (int) (gainScale * 65536F);
		}
		// With no pairs, the section's fixed coefficients keep their previous contents.
		if (sectionCounts[section] == 0)
			return 0;
		float atten0 = computeAttenuation(section, 0, blend);
		filterState[section][0] = -2F * atten0
				* (float) Math.cos(computeAngle(blend, 0, section));
		filterState[section][1] = atten0 * atten0;
		// Each pass multiplies the current polynomial by (1 + cos·x + sq·x²). Entries are updated
		// from the top down, so each step still reads the previous product's lower entries.
		for (int index = 1; index < sectionCounts[section]; index++) {
			float atten = computeAttenuation(section, index, blend);
			float cos = -2F * atten
					* (float) Math.cos(computeAngle(blend, index, section));
			float sq = atten * atten;
			// The two new highest entries are set first, from the old top entries, before the loop
			// below changes those entries.
			filterState[section][index * 2 + 1] = filterState[section][index * 2 - 1] * sq;
			filterState[section][index * 2] = filterState[section][index * 2 - 1] * cos
					+ filterState[section][index * 2 - 2] * sq;
			for (int temp = index * 2 - 1; temp >= 2; temp--) {
				filterState[section][temp] += filterState[section][temp - 1] * cos
						+ filterState[section][temp - 2] * sq;
			}

			filterState[section][1] += filterState[section][0] * cos + sq;
			filterState[section][0] += cos;
		}

		if (section == 0) {
			for (int index = 0; index < sectionCounts[0] * 2; index++) {
				filterState[0][index] *= gainScale;
			}

		}
		for (int index = 0; index < sectionCounts[section] * 2; index++) {
			fixedCoefficients[section][index] = (int) (filterState[section][index] * 65536F);
		}

		return sectionCounts[section] * 2;
	}

	private float computeAttenuation(int section, int index, float blend) {
		// Blend 0 gives the start value and 1 the end value; e.g. start 100, end 300 and blend 0.5
		// give 200.
		float coeff = coefficientB[section][0][index] + blend
				* (coefficientB[section][1][index] - coefficientB[section][0][index]);
		float stable = 0.001525879F * coeff;
		return 1.0F - (float) Math.pow(10.0D, -stable / 20F);
	}

	private float computeAngle(float blend, int index, int section) {
		float linWave = coefficientA[section][0][index] + blend
				* (coefficientA[section][1][index] - coefficientA[section][0][index]);
		linWave *= 0.0001220703F;
		float amp = 32.7032F * (float) Math.pow(2D, linWave);
		return hzToRadians(amp);
	}

	private float hzToRadians(float freq) {
		// e.g. 11025 gives pi.
		return (3.141593F * freq) / 11025F;
	}

	public final int[] sectionCounts;
	private final int[][][] coefficientA;
	private final int[][][] coefficientB;
	private final int[] gains;
	private static final float[][] filterState = new float[2][8];
	static final int[][] fixedCoefficients = new int[2][8];
	static int fixedGain;
	private static float gainScale;
	
	public FilterBank() {
		sectionCounts = new int[2];
		coefficientA = new int[2][2][4];
		coefficientB = new int[2][2][4];
		gains = new int[2];
	}
	
	public void read(ByteBuffer2 buf, PointSeries pointSeries) {
		int countPacked = buf.readUnsignedByte();
		int count0 = countPacked >> 4;
		int count1 = countPacked & 0xf;
		// Each nibble may be at most 4, the coefficient array length; a higher count is rejected
		// before any state changes.
		if (count0 > coefficientA[0][0].length || count1 > coefficientA[1][0].length) {
			throw new IllegalArgumentException("Filter section count out of range: " + countPacked);
		}
		sectionCounts[0] = count0;
		sectionCounts[1] = count1;
		if (countPacked != 0) {
			gains[0] = buf.readUnsignedShort();
			gains[1] = buf.readUnsignedShort();
			int flags = buf.readUnsignedByte();
			for (int section = 0; section < 2; section++) {
				for (int element = 0; element < sectionCounts[section]; element++) {
					coefficientA[section][0][element] = buf.readUnsignedShort();
					coefficientB[section][0][element] = buf.readUnsignedShort();
				}
			}
			for (int section = 0; section < 2; section++) {
				for (int element = 0; element < sectionCounts[section]; element++) {
					// Section 0 tests flag bits 0 to 3 and section 1 bits 4 to 7; e.g. section 1,
					// element 2 tests bit 6 (0x40). A clear bit copies the start value to the end
					// value.
					if ((flags & 1 << section * 4 << element) != 0) {
						coefficientA[section][1][element] = buf.readUnsignedShort();
						coefficientB[section][1][element] = buf.readUnsignedShort();
					} else {
						coefficientA[section][1][element] = coefficientA[section][0][element];
						coefficientB[section][1][element] = coefficientB[section][0][element];
					}
				}
			}
			// Points follow only when a flag is set or the gains differ.
			if (flags != 0 || gains[1] != gains[0]) {
				pointSeries.readPoints(buf);
			} 
			return;
		}
		// A zero count byte ends the record and clears both gains; coefficients keep their old
		// values.
		gains[1] = 0;
		gains[0] = 0;
	}
}
