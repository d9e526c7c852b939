/*
 * Checks that SparseArray keeps integer keys sorted whatever order they are put in, replaces the
 * value for a repeated key and starts from an empty array; it also checks that the identity
 * transformer returns its input resource unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import org.junit.Test;

public class SparseArrayTest {

    @Test
    public void keysStayInOrderWhateverOrderTheyArePutIn() {
        SparseArray<String> array = new SparseArray<>(2);
        for (int key : new int[]{9, 2, 5, 14, 0, 7}) {
            array.put(key, "v" + key);
        }
        // Key 5 is already present, so its value is replaced and the size stays at six.
        array.put(5, "five");
        assertEquals("{0=v0, 2=v2, 5=five, 7=v7, 9=v9, 14=v14}", array.toString());
        assertEquals(6, array.size());
        // Sorted keys are 0, 2, 5, 7, 9, 14, so index 3 holds key 7 and index 4 holds v9.
        assertEquals(7, array.keyAt(3));
        assertEquals("v9", array.valueAt(4));
        assertEquals("v14", array.get(14));
        assertNull(array.get(3));
        assertEquals("none", array.getOrDefault(3, "none"));
        String value = array.get(2);
        assertEquals(1, array.indexOfValue(value));
        // An equal but distinct String gives -1, so the lookup matches by reference, not by
        // equals.
        assertEquals(-1, array.indexOfValue(new String("v2")));

        // The later asserts show that the clone keeps all six entries and the same value object
        // after the original is cleared.
        SparseArray<String> copy = array.clone();
        array.put(1, "v1");
        array.clear();
        assertEquals("{}", array.toString());
        assertEquals(6, copy.size());
        assertSame(value, copy.get(2));
    }

    @Test
    public void emptyArrayGrowsOnFirstInsert() {
        SparseArray<String> array = new SparseArray<>(0);
        array.put(3, "a");
        array.put(1, "b");
        assertEquals("{1=b, 3=a}", array.toString());
    }

    @Test
    public void identityTransformerGivesBackTheSameResource() {
        Resource<String> resource = new SimpleResource<>("chant");
        assertSame(resource, IdentityResourceTransformer.<String>getInstance().transcode(resource, new Options()));
    }
}
