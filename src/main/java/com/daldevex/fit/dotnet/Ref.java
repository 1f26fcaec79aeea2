package com.daldevex.fit.dotnet;

/**
 * Java doesn't have a way to pass variables by reference, so we have this
 * class that is used instead. To get the value, use 'ref.item'.
 */
public class Ref<T> {

    /**
     * This is a public field. Callers assign item directly, since there is no setter.
     */
    public T item;

    public Ref() {
        this(null);
    }

    public Ref(T pRef) {
        item = pRef;
    }

    public T getValue() {
        return item;
    }
}
