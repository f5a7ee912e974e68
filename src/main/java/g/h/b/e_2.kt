/*
 * Copies a collection into an Object array and treats size only as a first guess: the array grows
 * if the iterator yields more elements and is trimmed if it yields fewer. b fills a caller's array
 * instead when it is large enough.
 */
@file:JvmName("e_2")

package g.h.b

// 构造空数组
@JvmField
public val a: Array<Any?> = arrayOfNulls<Any>(0)

// 把集合转换为Object数组
public fun a(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    // Empty input returns the shared empty array instead of allocating.
    if (size == 0) return a
    val iterator = collection.iterator()
    // A collection that reports elements but iterates none still gives the empty array.
    if (!iterator.hasNext()) return a
    // 创建数组
    var result = arrayOfNulls<Any>(size)
    var i = 0
    // 遍历集合
    while (true) {
        // 赋值
        result[i++] = iterator.next()
        // 越界尝试应对策略
        if (i >= result.size) {
            // 已经正常遍历完成
            if (!iterator.hasNext()) return result
            // 扩容至新数组
            var newSize = (i * 3 + 1) ushr 1
            // Growth is about 1.5 times: i = 10 gives 31 ushr 1 = 15. ushr keeps the result
            // positive when i*3+1 only passes Int.MAX_VALUE, and a larger overflow gives a value
            // at or below i, which is clamped to Int.MAX_VALUE - 2.
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // 集合遍历完成，提前结束
            return result.copyOf(i)
        }
    }
}

// 把集合转换为数组，传入的数组容量足够时直接复用
public fun b(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        // Nulling the first slot marks for the caller that nothing was copied.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    // 容量不足时创建同类型的新数组
    @Suppress("UNCHECKED_CAST")
    var result: Array<Any?> = if (size <= array.size) array
        else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var i = 0
    // 遍历集合
    while (true) {
        // 赋值
        result[i++] = iterator.next()
        // 越界尝试应对策略
        if (i >= result.size) {
            // 已经正常遍历完成
            if (!iterator.hasNext()) return result
            // 扩容至新数组
            var newSize = (i * 3 + 1) ushr 1
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // 集合遍历完成，提前结束
            if (result === array) {
                // A null right after the last element shows where the data ends in the caller's
                // larger array.
                array[i] = null
                return array
            }
            // Arrays created here, by reflection or by growth, keep the caller's component type
            // through copyOf and are trimmed to i elements.
            return result.copyOf(i)
        }
    }
}
