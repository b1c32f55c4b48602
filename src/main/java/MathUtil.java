/*
 * Static helpers for unsigned bytes, small in-place exchange sorts over sprite ids or plain ints,
 * clamping, hex colours and random ranges, all drawing from one shared Random. The two sprite
 * sorts read posY and visible from IconSheets.sprites, so every id passed to them must index that
 * array.
 */
import java.util.Random;

public final class MathUtil {

    private static Random random = new Random();

    /**
     * Masking with 0xFF drops sign extension, so byte -1 becomes 255 while 0x7F stays 127.
     */
    public static short toUnsigned(byte b) {
        return (short) (b & 0xFF);
    }

    /**
     * Exchange sort in place, ascending by posY, returning the same array. Only visible entries
     * are compared or swapped, so hidden ids keep their slots and the visible ones are ordered
     * among the remaining slots.
     */
    public static int[] sortVisibleByPosY(int[] ids) {
        int len = ids.length;
        for (int i = 0; i < len - 1; i++) {
            if (!IconSheets.sprites[ids[i]].visible) continue;
            for (int j = i + 1; j < len; j++) {
                if (IconSheets.sprites[ids[j]].visible && IconSheets.sprites[ids[j]].posY < IconSheets.sprites[ids[i]].posY) {
                    int t = ids[j];
                    ids[j] = ids[i];
                    ids[i] = t;
                }
            }
        }
        return ids;
    }

    public static int[] sortByPosY(int[] ids) {
        int len = ids.length;
        for (int i = 0; i < len - 1; i++) {
            for (int j = i + 1; j < len; j++) {
                if (IconSheets.sprites[ids[j]].posY < IconSheets.sprites[ids[i]].posY) {
                    int t = ids[j];
                    ids[j] = ids[i];
                    ids[i] = t;
                }
            }
        }
        return ids;
    }

    /**
     * Sorts only arr[0] to arr[count - 1] ascending in place; a count of 0 or 1 leaves arr
     * unchanged, and count must not exceed arr.length.
     */
    public static int[] sortPrefix(int[] arr, int count) {
        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                if (arr[j] < arr[i]) {
                    int t = arr[j];
                    arr[j] = arr[i];
                    arr[i] = t;
                }
            }
        }
        return arr;
    }

    /**
     * Example: hi 0x12 and lo 0xFE give 0x12FE (4862). The masks keep a negative lo from setting
     * the high bits.
     */
    public static int combineBytes(byte hi, byte lo) {
        return (MathUtil.toUnsigned(hi) << 8) | MathUtil.toUnsigned(lo);
    }

    /**
     * Max is tested first, so when min is above max, a value over max returns max.
     */
    public static int clamp(int value, int min, int max) {
        if (value > max) return max;
        if (value < min) return min;
        return value;
    }

    /**
     * The remainder lies in 0 to max - min, so min 3 and max 5 yield 3, 4 or 5.
     */
    public static int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Packs the bytes as 0xRRGGBB. toHexString is lowercase with no leading zeros, so r 0, g 0 and
     * b 0x0F give "f".
     */
    public static String toHexColor(byte r, byte g, byte b) {
        return Integer.toHexString((MathUtil.toUnsigned(r) << 16) | (MathUtil.toUnsigned(g) << 8) | MathUtil.toUnsigned(b));
    }

    /**
     * Argument order does not matter, because (5, 2) is swapped to (2, 5). Equal bounds return a
     * without drawing a number.
     */
    public static int randomBetween(int a, int b) {
        if (b == a) return a;
        if (b < a) {
            int t = b;
            b = a;
            a = t;
        }
        int r = random.nextInt();
        if (r < 0) r = -r;
        return (r % (b - a + 1)) + a;
    }

    static {
        // lookup tables that are built but never kept
        int[] coarseTable = new int[]{
                0, 871, 1736, 2588, 3420, 4226, 5000, 5736, 6428, 7071,
                7660, 8192, 8660, 9063, 9397, 9659, 9848, 9962, 10000
        };
        int[] fineTable = new int[]{
                0, 17, 35, 53, 71, 89, 107, 124, 142, 160,
                177, 195, 212, 230, 247, 265, 282, 299, 316, 333,
                350, 366, 383, 400, 416, 432, 448, 464, 480, 496,
                511, 527, 542, 557, 572, 587, 601, 616, 630, 644,
                658, 671, 685, 698, 711, 724, 736, 748, 760, 772,
                784, 795, 806, 817, 828, 838, 848, 858, 868, 877,
                886, 895, 904, 912, 920, 928, 935, 942, 949, 955,
                962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005,
                1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023,
                1024
        };
    }
}
