package unnamed;

import java.util.Random;

/**
 * Random numbers for piece types and bomb cells. CLDC 1.0's Random has no nextInt(int), so the
 * range is cut from nextInt().
 */
public class RandomUtil
{
    public static final Random random = new Random ();

    /**
     * Returns a number from 0 to n-1.
     */
    public static int nextInt (int n)
    {
        // The shift drops the sign bit, so the remainder is never negative.
        return (random.nextInt () >>> 1) % n;
    }
}
