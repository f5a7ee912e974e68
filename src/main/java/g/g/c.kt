/*
 * Holds a coroutine context as a left-leaning chain in which each node adds one element to a left
 * context, and the innermost left is a single element. get walks from the newest element outward,
 * fold visits the oldest first, and minusKey rebuilds only the nodes above a removed element.
 */
package g.g

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

public class c(
        val left: CoroutineContext,
        val element: Element
) : CoroutineContext, Serializable {
    // 统计链上的元素个数
    fun a(): Int {
        var cur = this
        // Starts at 2 because a node holds its own element and at least one on its left:
        // c(c(A,B),C) counts 3.
        var size = 2
        while (true) {
            cur = cur.left as? c ?: return size
            size++
        }
    }
    // 沿链查找指定键的元素
    public override fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is c) {
                cur = next
            } else {
                return next[key]
            }
        }
    }
    // 遍历前置的CoroutineContext元素和子CoroutineContext自己的元素，并执行指定的回调函数
    public override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
            operation(left.fold(initial, operation), element)
    // 去掉指定键的元素
    public override fun minusKey(key: Key<*>): CoroutineContext {
        // When this node's own element matches, dropping it leaves exactly the left context.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Identity means nothing was removed further down, so this node is reused without
            // allocating.
            newLeft === left -> this
            // An emptied left leaves just this element rather than a node around an empty context.
            newLeft === EmptyCoroutineContext -> element
            else -> c(newLeft, element)
        }
    }
    // 元素个数相同且本链的每个元素都在对方中时才返回true
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is c || other.a() != a()) return false
        var cur = this
        while (true) {
            // Matching by key makes equality ignore order, so c(A,B) equals c(B,A), and the summed
            // hashCode agrees.
            if (other[cur.element.key] != cur.element) return false
            val next = cur.left
            if (next is c) {
                cur = next
            } else {
                // Here the innermost left is assumed to be a single element.
                next as Element
                return other[next.key] == next
            }
        }
    }
    // 对自身的哈希码
    public override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String =
            "[" + fold("") { acc, element -> if (acc.isEmpty()) element.toString() else "$acc, $element" } + "]"
}
