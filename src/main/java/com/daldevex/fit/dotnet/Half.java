package com.daldevex.fit.dotnet;

/**
 * Provides conversions between the bits of a 16-bit floating point number
 * and a 32-bit float.
 */
public class Half {

    /**
     * Offset to the exponent bits after shifting the bits of a half-precision (16-bit) float.
     */
    private static final int HPFLOAT_SHIFTED_EXP_OFFSET = 10;

    /**
     * Offset to the exponent bits after shifting the bits of a single-precision (32-bit) float.
     */
    private static final int SPFLOAT_SHIFTED_EXP_OFFSET = 23;

    /**
     * Converts a 16-bit float stored in a 32-bit int with no precision loss.
     *
     * @param bits a 16-bit float stored in the first 16-bits of a 32-bit int
     * @return the value as a 32-bit float
     */
    public static float shortBitsToHalf(int bits) {
        /*
        Layout of half-precision (16-bit) floating point format: SEEEEEFFFFFFFFFF
            S - sign bit
            E - exponent
            F - fractional part (mantissa)
            Exponent bias: 15

        Layout of single-precision (32-bit) floating point format: SEEEEEEEEFFFFFFFFFFFFFFFFFFFFFFF
            S - sign bit
            E - exponent
            F - fractional part (mantissa)
            Exponent bias: 127
         */

        // Extract sign bit, exponent, and mantissa from half-precision float
        int s = (bits >> 15) & 0x0001;    // sign
        // The half layout is 1 sign bit, 5 exponent bits and 10 mantissa bits.
        int e = (bits >> HPFLOAT_SHIFTED_EXP_OFFSET) & 0x001f;    // exponent
        int m = bits & 0x03ff;            // mantissa

        float result;
        // An exponent of 0x1f is reserved for infinity and NaN. Example: 0x3C00 has s=0, e=15 and
        // m=0, so e becomes 127 and the result is 1.0f. The mantissa shifts left by 13 (23 - 10)
        // to fill the float's 23-bit field.
        if (e > 0 && e < 0x1f) {
            // Normalized value
            //
            // Formula to convert normalized exponent:
            // e += Exponent bias of 32-bit float - Exponent bias of 16-bit float
            e += 127 - 15;
            //noinspection SuspiciousNameCombination
            result = Float.intBitsToFloat((s << 31) | (e << SPFLOAT_SHIFTED_EXP_OFFSET) | (m << 13));
        } else if (e == 0) {
            // Denormalized value
            if (m == 0) {
                // +/- 0
                result = Float.intBitsToFloat(s << 31);
            } else {
                // +/- denormalized value
                result = (s == 1 ? -m : m) / 16777216f;
            }
        } else {
            // Infinity or NaN
            if (m == 0) {
                // +/- Infinity
                if (s == 1) {
                    result = Float.NEGATIVE_INFINITY;
                } else {
                    result = Float.POSITIVE_INFINITY;
                }
            } else {
                // Not a Number
                result = Float.NaN;
            }
        }

        return result;
    }

    /**
     * Converts a 32-bit float to a 16-bit float with some precision loss.
     *
     * @param v a 32-bit float to be converted
     * @return the bits of the 16-bit float
     */
    public static short halfToShortBits(float v) {
        // NaN and both infinities have an exponent of 255, so they reach the out-of-range branch
        // below.
        int i = Float.floatToIntBits(v);

        // Extract sign bit, exponent, and mantissa from single-precision floating point format.
        int s = (i >> 31) & 0x0001;
        // The float layout is 1 sign bit, 8 exponent bits and 23 mantissa bits.
        int e = (i >> SPFLOAT_SHIFTED_EXP_OFFSET) & 0x00ff;
        int m = i & 0x7fffff;

        short val;
        // This branch covers zero and float denormals. The sign is kept and the magnitude becomes
        // zero.
        if (e == 0) {
            // TODO determine 0 or +/- underflow result.
            val = (short) (s << 15);
        } else {
            // Adjust the exponent to fit the half-precision float exponent range
            int ne = e - 127 + 15;

            // Check for out of range.
            if (ne < 0) {
                // Underflow to zero
                val = 0;

                //TODO Handle denormalized numbers properly.
            } else if (ne >= 31) {
                // Exponents of 31 and above cannot be encoded. An exponent of 255 (infinity or NaN) gives
                // ne = 143 and lands here.
                throw new IllegalArgumentException();
            } else {
                // Compute the new mantissa
                int nm = m >> (SPFLOAT_SHIFTED_EXP_OFFSET - HPFLOAT_SHIFTED_EXP_OFFSET);
                if (nm > 1023) {
                    throw new IllegalArgumentException();
                }
                // The low 13 mantissa bits are dropped without rounding. Example: 1.5f is
                // 0x3FC00000, so e=127 and m=0x400000, giving ne=15 and nm=0x200, which packs to
                // 0x3E00.
                val = (short) ((s << 15) | (ne << HPFLOAT_SHIFTED_EXP_OFFSET) | nm);
            }
        }

        return val;
    }
}
