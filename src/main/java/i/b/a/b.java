package i.b.a;

/**
 * Colour helpers.
 */
public class b {
    /**
     * The colour with its alpha set to the given fraction (0 to 1).
     */
    public static int f(int color, float alpha) {
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }
}
