/*
 * Maps int keys to values using two parallel arrays kept sorted by key and searched by binary
 * search over the first mSize slots. Entries whose value is the TOMBSTONE marker count as absent;
 * gc compacts them away, and size, keyAt, valueAt and indexOfValue run it first whenever mGarbage
 * is set. put appends directly when the key is larger than every stored key and hands off to
 * insert otherwise.
 */
package unnamed;

public class SparseArray<E> implements Cloneable {
   private static final Object TOMBSTONE = new Object();
   private int mSize;
   private boolean mGarbage;
   /**
    * Sorted ascending in slots 0 to mSize-1; slots beyond mSize are spare capacity.
    */
   private int[] mKeys;
   private Object[] mValues;

   public SparseArray() {
      this(10);
   }

   public SparseArray(int initialCapacity) {
      this.mGarbage = false;
      if (initialCapacity == 0) {
         this.mKeys = ArrayUtils.EMPTY_INTS;
         this.mValues = ArrayUtils.EMPTY_OBJECTS;
      } else {
         // Capacity is rounded by ArrayUtils.computeCapacity; a zero request uses the shared empty
         // arrays until the first growth.
         initialCapacity = ArrayUtils.computeCapacity(initialCapacity);
         this.mKeys = new int[initialCapacity];
         this.mValues = new Object[initialCapacity];
      }
   }

   @Override
   public SparseArray<E> clone() {
      try {
         SparseArray<E> clone = (SparseArray<E>) super.clone();
         // Arrays are copied so the clone's writes do not touch this map; the value objects
         // themselves are shared.
         clone.mKeys = this.mKeys.clone();
         clone.mValues = this.mValues.clone();
         return clone;
      } catch (CloneNotSupportedException e) {
         throw new AssertionError(e);
      }
   }

   public E get(int key) {
      return this.getOrDefault(key, null);
   }

   public E getOrDefault(int key, E valueIfKeyNotFound) {
      // A negative result means the key is absent; a TOMBSTONE value also reads as absent.
      int i = ArrayUtils.binarySearch(this.mKeys, this.mSize, key);
      return i >= 0 && this.mValues[i] != TOMBSTONE ? (E) this.mValues[i] : valueIfKeyNotFound;
   }

   public void insert(int key, E value) {
      int i = ArrayUtils.binarySearch(this.mKeys, this.mSize, key);
      if (i >= 0) {
         this.mValues[i] = value;
      } else {
         // Turns the negative search result into the insertion point. Example: keys [2, 5, 9] and
         // key 7 give i = 2; 9 moves to slot 3 and 7 takes slot 2.
         i = ~i;
         // A tombstoned slot at the insertion point is reused, which keeps the order because that
         // slot lies between its neighbours' keys.
         if (i < this.mSize && this.mValues[i] == TOMBSTONE) {
            this.mKeys[i] = key;
            this.mValues[i] = value;
            return;
         }

         if (this.mGarbage && this.mSize >= this.mKeys.length) {
            this.gc();
            // gc moves entries, so the insertion point is searched again.
            i = ~ArrayUtils.binarySearch(this.mKeys, this.mSize, key);
         }

         if (this.mSize >= this.mKeys.length) {
            // Grows to at least mSize + 1 slots, copying every existing entry before the shift
            // below.
            int n = ArrayUtils.computeCapacity(this.mSize + 1);
            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];
            System.arraycopy(this.mKeys, 0, nkeys, 0, this.mKeys.length);
            System.arraycopy(this.mValues, 0, nvalues, 0, this.mValues.length);
            this.mKeys = nkeys;
            this.mValues = nvalues;
         }

         if (this.mSize - i != 0) {
            System.arraycopy(this.mKeys, i, this.mKeys, i + 1, this.mSize - i);
            System.arraycopy(this.mValues, i, this.mValues, i + 1, this.mSize - i);
         }

         this.mKeys[i] = key;
         this.mValues[i] = value;
         ++this.mSize;
      }

   }

   public void put(int key, E value) {
      // Example: with keys [2, 5], put(8, v) appends at slot 2 without a search, while put(3, v)
      // goes through insert.
      if (this.mSize != 0 && key <= this.mKeys[this.mSize - 1]) {
         this.insert(key, value);
      } else {
         if (this.mGarbage && this.mSize >= this.mKeys.length) {
            this.gc();
         }

         int pos = this.mSize;
         if (pos >= this.mKeys.length) {
            int n = ArrayUtils.computeCapacity(pos + 1);
            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];
            System.arraycopy(this.mKeys, 0, nkeys, 0, this.mKeys.length);
            System.arraycopy(this.mValues, 0, nvalues, 0, this.mValues.length);
            this.mKeys = nkeys;
            this.mValues = nvalues;
         }

         this.mKeys[pos] = key;
         this.mValues[pos] = value;
         ++this.mSize;
      }

   }

   public int size() {
      if (this.mGarbage) {
         this.gc();
      }

      return this.mSize;
   }

   public int keyAt(int index) {
      if (this.mGarbage) {
         this.gc();
      }

      return this.mKeys[index];
   }

   public E valueAt(int index) {
      if (this.mGarbage) {
         this.gc();
      }

      return (E) this.mValues[index];
   }

   public int indexOfValue(E value) {
      if (this.mGarbage) {
         this.gc();
      }

      for(int i = 0; i < this.mSize; ++i) {
         // Compares by identity, not equals, and returns the first match.
         if (this.mValues[i] == value) {
            return i;
         }
      }

      return -1;
   }

   public void clear() {
      int n = this.mSize;
      Object[] values = this.mValues;

      for(int i = 0; i < n; ++i) {
         // Values are nulled so they can be garbage-collected; stale keys stay but lie beyond
         // mSize.
         values[i] = null;
      }

      this.mSize = 0;
      this.mGarbage = false;
   }

   private void gc() {
      int n = this.mSize;
      int o = 0;
      int[] keys = this.mKeys;
      Object[] values = this.mValues;

      // Slides each live entry down to slot o, preserving key order, and nulls the vacated value
      // slot.
      for(int i = 0; i < n; ++i) {
         Object val = values[i];
         if (val != TOMBSTONE) {
            if (i != o) {
               keys[o] = keys[i];
               values[o] = val;
               values[i] = null;
            }

            ++o;
         }
      }

      this.mGarbage = false;
      this.mSize = o;
   }

   @Override
   public String toString() {
      if (this.size() <= 0) {
         return "{}";
      } else {
         StringBuilder buffer = new StringBuilder(this.mSize * 28);
         buffer.append('{');

         for(int i = 0; i < this.mSize; ++i) {
            if (i > 0) {
               buffer.append(", ");
            }

            buffer.append(this.keyAt(i));
            buffer.append('=');
            Object value = this.valueAt(i);
            // Printing the map itself as a value would recurse without end, so a placeholder is
            // written.
            if (value != this) {
               buffer.append(value);
            } else {
               buffer.append("(this Map)");
            }
         }

         buffer.append('}');
         return buffer.toString();
      }
   }
}
