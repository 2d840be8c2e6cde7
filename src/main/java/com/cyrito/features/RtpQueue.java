/*
 * Keeps players waiting for a random-teleport partner, keyed by player id in insertion order so
 * the oldest entries are matched first. Callers add an entry with an expiry time and a cap,
 * periodically expire entries against the current time, and use pair to take two same-dimension
 * players at once.
 */
package com.cyrito.features;

public final class RtpQueue {
    private final java.util.Map<java.util.UUID, Entry> waiting = new java.util.LinkedHashMap<>();

    public boolean add(java.util.UUID player, String dimension, long expiresAt, int maxQueue) {
        // Refuses a player who is already queued, or a full queue; the cap counts entries in every
        // dimension, not per dimension.
        if (waiting.containsKey(player) || waiting.size() >= maxQueue) return false;
        waiting.put(player, new Entry(player, dimension, expiresAt));
        return true;
    }

    public Entry get(java.util.UUID player) { return waiting.get(player); }

    public Entry remove(java.util.UUID player) { return waiting.remove(player); }

    public java.util.List<Entry> expire(long now) {
        java.util.List<Entry> expired = waiting.values().stream()
                .filter(entry -> entry.expires() <= now)
                .toList();
        expired.forEach(entry -> waiting.remove(entry.player()));
        return expired;
    }

    public java.util.List<Entry> pair(String dimension) {
        java.util.List<Entry> pair = waiting.values().stream()
                .filter(entry -> entry.dimension().equals(dimension))
                .limit(2).toList();
        // Fewer than two matches leaves the queue untouched and returns an empty list.
        if (pair.size() != 2) return java.util.List.of();
        pair.forEach(entry -> waiting.remove(entry.player()));
        return pair;
    }

    public long size(String dimension) {
        return waiting.values().stream()
                .filter(entry -> entry.dimension().equals(dimension))
                .count();
    }

    public void clear() { waiting.clear(); }
    public record Entry(java.util.UUID player, String dimension, long expires) {}
}
