/*
 * Helpers for arrays kept sorted by int key: sizing for growth and a binary search.
 */
package unnamed;

public class ArrayUtils {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * A capacity of at least n, with room to grow by half again.
     */
    public static int computeCapacity(int n) {
        // For example, 3 gives 4 and 10 gives 15.
        return n <= 4 ? 4 : n + (n >> 1);
    }

    /**
     * @return the index of key among the first size sorted keys, or the complement of its
     * insertion point
     */
    public static int binarySearch(int[] keys, int size, int key) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint right even if low + high passes
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            if (keys[mid] < key) {
                low = mid + 1;
            } else if (keys[mid] > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // For example, keys 2, 5, 9 and key 6 end with low at 2, which gives -3. A size of 0 gives
        // -1.
        return ~low;
    }
}
