/*
 * Asserts outcomes of the imported c, a and b. c is tried on the CoroutineContext elements x, y
 * and z. a and b are tried on lists, on arrays and on collections built by sized.
 */
package g

import g.g.c
import g.h.b.a
import g.h.b.b
import org.junit.Assert.*
import org.junit.Test
import kotlin.coroutines.CoroutineContext

class LibraryTest {
    class El(val name: String) : CoroutineContext.Element {
        /**
         * Each El gets its own anonymous key object, so no two instances share a key, and
         * El("w").key matches none of x, y and z.
         */
        override val key = object : CoroutineContext.Key<El> {}
        /**
         * The name is what the fold and text assertions below concatenate.
         */
        override fun toString() = name
    }
    val x = El("x")
    val y = El("y")
    val z = El("z")
    val xyz = c(c(x, y), z)

    @Test
    fun linkedContext() {
        assertEquals(3, xyz.a())
        assertSame(x, xyz[x.key])
        assertSame(z, xyz[z.key])
        assertNull(xyz[El("w").key])
        assertEquals("xyz", xyz.fold("") { acc, element -> "$acc$element" })
        assertEquals("[x, y, z]", "$xyz")
        assertEquals(c(c(z, x), y), xyz)
        assertEquals(c(c(z, x), y).hashCode(), xyz.hashCode())
        assertNotEquals(c(x, y), xyz)
    }

    @Test
    fun minusKey() {
        assertSame(xyz.left, xyz.minusKey(z.key))
        assertEquals(c(x, z), xyz.minusKey(y.key))
        assertEquals(c(y, z), xyz.minusKey(x.key))
        assertSame(xyz, xyz.minusKey(El("w").key))
    }

    // A collection whose size differs from what its iterator yields.
    fun sized(size: Int, vararg items: Any) = object : AbstractCollection<Any>() {
        // This is the reported size only. sized(2) iterates nothing, while sized(2, 1, 2, 3, 4, 5)
        // iterates five items.
        override val size = size
        override fun iterator() = items.iterator()
    }

    @Test
    fun collectionToArray() {
        assertArrayEquals(arrayOf(1, 2, 3), a(listOf(1, 2, 3)))
        assertSame(a, a(listOf<Any>()))
        assertSame(a, a(sized(2)))
        assertArrayEquals(arrayOf(1, 2, 3, 4, 5), a(sized(2, 1, 2, 3, 4, 5)))
        assertArrayEquals(arrayOf(1), a(sized(3, 1)))
    }

    @Test
    fun collectionIntoArray() {
        // The slots are filled with 0 rather than null, so a null written by the call can be told
        // apart from an untouched slot.
        val large = arrayOf<Any?>(0, 0, 0, 0)
        assertSame(large, b(listOf(1, 2), large))
        assertArrayEquals(arrayOf(1, 2, null, 0), large)
        assertSame(large, b(listOf<Any>(), large))
        assertNull(large[0])
        @Suppress("UNCHECKED_CAST")
        val small = b(listOf("p", "q"), arrayOfNulls<String>(1) as Array<Any?>)
        assertArrayEquals(arrayOf("p", "q"), small)
        assertEquals(String::class.java, small.javaClass.componentType)
        assertArrayEquals(arrayOf(1, 2, 3), b(sized(1, 1, 2, 3), arrayOfNulls(1)))
        assertArrayEquals(arrayOf(1), b(sized(3, 1), arrayOfNulls(1)))
    }
}
