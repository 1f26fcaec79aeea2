package com.daldevex.fit.dotnet;

/**
 * Defines the methods on an ordered collection that is similar to IList<> in
 * the .Net framework.
 */
public interface IList<T> {

    /**
     * Returns the index of an item.
     *
     * @param item the item to find the index of.
     * @return The index of the item, or -1 if the item is not in the list.
     */
    public int IndexOf(T item);

    /**
     * Inserts an item in to the list.
     *
     * @param index the index at which to insert the item.
     * @param item the item to insert.
     */
    public void Insert(int index, T item);

    /**
     * Removes the item at the given index.
     *
     * @param index the index of the item to remove.
     */
    public void RemoveAt(int index);

    /**
     * Gets or sets the item at the specified index.
     *
     * @param index the index of the item to get.
     * @return The item at the specified index.
     */
    T get(int index);

    /**
     * Gets or sets the item at the specified index.
     *
     * @param index the index of the item to set.
     * @param value the new value.
     */
    public void set(int index, T value);
}
