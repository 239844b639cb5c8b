/*
 * Orders cache entries largest first by comparing their sizes in reverse.
 */
package com.velsavan.vision.client.cache

class SizeDescendingComparator : Comparator<CacheEntry> {
    override fun compare(a: CacheEntry, b: CacheEntry): Int {
        return compareValues(b.size, a.size)
    }
}
