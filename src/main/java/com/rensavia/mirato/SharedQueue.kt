/*
 * Holds a bounded first-in, first-out queue of shared item lists. offer skips entries that are
 * empty and have no stream, and also skips an exact repeat of the newest entry. When the queue is
 * full, offer evicts the oldest entry and counts it as dropped. take removes the oldest entry and
 * reports it together with that count, then resets the count.
 */
package com.rensavia.mirato

class SharedQueue(private val capacity: Int = 4) {
    class Entry(
        val items: List<Map<String, String>>,
        val hasStream: Boolean,
        val receivedAt: Long,
    )

    private val entries = ArrayDeque<Entry>()
    private var dropped = 0

    val size: Int get() = entries.size

    fun offer(items: List<Map<String, String>>, now: Long, hasStream: Boolean = false): Boolean {
        if (items.isEmpty() && !hasStream) return false
        // Only the newest entry is compared, so the same items queued again after a different
        // entry are kept.
        if (entries.lastOrNull()?.let { it.items == items && it.hasStream == hasStream } == true) return false
        if (entries.size >= capacity) {
            entries.removeFirst()
            dropped += 1
        }
        entries.addLast(Entry(items, hasStream, now))
        return true
    }

    fun take(): Map<String, Any>? {
        val entry = entries.removeFirstOrNull() ?: return null
        return mapOf(
            "hasStream" to entry.hasStream,
            "items" to entry.items,
            "receivedAt" to entry.receivedAt,
            "dropped" to dropped,
            "remaining" to entries.size,
        ).also { dropped = 0 }
    }
}
