package global.cloudcoin.qmail

import kotlin.comparisons.compareValues

/**
 * Orders pairs by their string key alone; the second value never affects order.
 */
class LimitNameComparator<T> : Comparator<Pair<String, T>> {
    override fun compare(left: Pair<String, T>, right: Pair<String, T>): Int =
        compareValues(left.first, right.first)
}
