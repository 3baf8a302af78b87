package com.pelvatix.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A simple HashMap-based memory cache. The main purpose is to hold references to things over orientation
 * changes to prevent weak references from being dropped.
 * <p/>
 * USE WITH EXTREME CARE. Make sure your application is in a known state prior to caching things to memory, lest you
 * get leaks. Prefer the FileCache where ever possible.
 *
 * @param <K> The type used as a key
 * @param <V> The type of the object to be stored
 */
public class MemoryCache<K, V> {

    private int maxsize;

    public MemoryCache(int size) {
        this.maxsize = size;
    }

    private ConcurrentHashMap<K, CacheItem> cache = new ConcurrentHashMap<K, MemoryCache<K, V>.CacheItem>();


    public V get(K key) {
        return get(key, 0);
    }

    /**
     * Returns the item from the cache if it is newer than the cutoff value, if the value exists at all.
     *
     * @param newerthan The cutoff time in UNIX timestamps
     */
    public V get(K key, long newerthan) {
        CacheItem item = cache.get(key);
        return (item != null && item.created >= newerthan) ? item.getItem() : null;
    }


    public void put(K key, V value) {
        cache.remove(key);
        cache.put(key, new CacheItem(key, value));
        purge();
    }

    protected class CacheItem {

        public K key;
        public long updated;
        public long created;
        private V value;

        /**
         * Returns the value stored in this CacheItem and updates the 'last accessed' property.
         *
         * @return value of this CacheItem
         */
        public V getItem() {
            updated = System.currentTimeMillis();
            return value;
        }

        public CacheItem(K key, V value) {
            this.value = value;
            this.key = key;
            updated = System.currentTimeMillis();
            created = System.currentTimeMillis();
        }
    }

    private void purge() {
        if (cache.size() > maxsize) {
            // evict the least recently updated item
            CacheItem targetItem = null;
            for (K key : cache.keySet()) {
                CacheItem tempItem = cache.get(key);
                if (tempItem == null) {
                    continue;
                }
                if (targetItem == null){
                    targetItem = tempItem;
                    continue;
                }
                if (tempItem.updated < targetItem.updated) {
                    targetItem = tempItem;
                }
            }

            if (targetItem != null) {
                cache.remove(targetItem.key);
            }
        }
    }

    public void clear() {
        cache.clear();
    }

}
