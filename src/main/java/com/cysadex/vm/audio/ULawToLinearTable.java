package com.cysadex.vm.audio;

/**
 * The G.711 u-law decoding table: entry n is the 16-bit linear sample for the u-law byte n.
 */
public final class ULawToLinearTable
{
    private static final int BIAS = 0x84;

    public static final int[] ULAW_TO_LINEAR_16_BIT = new int[256];

    static
    {
        for (int i = 0; i < 256; i++)
        {
            // u-law bytes are stored inverted: sign bit, 3 exponent bits, 4 mantissa bits.
            int u = ~i & 0xFF;
            int exponent = (u >> 4) & 0x07;
            int mantissa = u & 0x0F;
            int magnitude = (((mantissa << 3) + BIAS) << exponent) - BIAS;
            ULAW_TO_LINEAR_16_BIT[i] = (u & 0x80) != 0 ? -magnitude : magnitude;
        }
    }

    private ULawToLinearTable()
    {
    }
}
