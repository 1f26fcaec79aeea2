package com.daldevex.fit.dotnet;

/**
 * This is a keyed get/set pair standing in for an indexer property.
 */
public interface IIndexer<K, V> {

    /**
     * Gets the value of an index in the indexer
     * @param key the key of the entry in the indexer
     * @return the value in the entry
     */
    public V get(K key);

    /**
     * Sets the value of an index in the indexer
     * @param key the key of the entry in the indexer
     * @param value the value to place in the entry
     */
    public void set(K key, V value);
}
