/*
 * Keeps named values in a thread-safe map that any thread can read and write, until they are
 * removed or cleared. getOrLoad fills a missing entry on demand. Storing null counts as removing
 * the key.
 */
package kd.epm.far.common.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A named in-process cache: values live until removed or cleared.
 */
public class LocalCache {
    private final String name;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public LocalCache(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public void put(String key, Object value) {
        // ConcurrentHashMap rejects null values, so a null put removes the key.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void clear() {
        values.clear();
    }

    /**
     * Returns the cached value, or loads, caches and returns it. A null load is not cached.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOrLoad(String key, Supplier<T> loader) {
        Object value = values.get(key);
        if (value == null) {
            // Two threads may both miss the key and run the loader. putIfAbsent keeps the first
            // stored value, and every caller returns that value.
            value = loader.get();
            // A null result is not stored, so the next call runs the loader again.
            if (value != null) {
                Object prev = values.putIfAbsent(key, value);
                if (prev != null) {
                    value = prev;
                }
            }
        }
        return (T) value;
    }
}
