import java.util.Random;

public final class RandomUtil {
    private static final Random RANDOM = new Random();

    /**
     * A random whole number from min to max, both included.
     */
    static int between(int min, int max) {
        // nextInt excludes its bound, hence the + 1: between(1, 4) gives 1 to 4. A max below min
        // throws.
        return min + RANDOM.nextInt(max - min + 1);
    }
}
