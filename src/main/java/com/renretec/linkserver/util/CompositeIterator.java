package com.renretec.linkserver.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Presents an ordered composite view of the elements of a sequence of iterators. Any element obtained from the next inner iterator becomes
 * part of the composite iterator. When the current inner iterator is exhausted, this class switches to the following inner iterator, etc.
 * After all inner iterators are exhausted, the {@link #hasNext()} method will return {@code false}.
 * 
 * This is a naive implementation and we assume that the inner iterators are not too many and are themselves relatively cheap to invoke their
 * methods. Therefore it is up to the caller to find a working solution to reduce the quantity of {@link Iterator#hasNext()} and
 * {@link Iterator#next()} invocations if required.
 * 
 */
public class CompositeIterator<E> implements Iterator<E> {

    /**
     * current starts as an empty iterator, so the first hasNext() moves straight to the first
     * inner iterator.
     */
    private final Iterator<? extends Iterator<E>> inputsIterator;
    private Iterator<E> current = Collections.emptyIterator();

    /**
     * The only constructor. Takes an {@link Iterable} collection of iterators, which must not be {@code null}. Each element of the argument
     * is an iterator itself, that will be "unwrapped" as part of this composite iterator. Also the argument itself is allowed to contain
     * {@code null} elements amid the others, but these will cause {@link #hasNext()} to fail when it reaches them.
     * 
     * @param iterators the collection of iterators to unwrap. This class is <em>not</em> thread-safe with respect to this collection.
     * @throws NullPointerException if {@code iterators} is {@code null}
     */
    public CompositeIterator(Collection<? extends Iterator<E>> iterators) {
        inputsIterator = Objects.requireNonNull(iterators, "iterators must not be null").iterator();
    }

    @Override
    public boolean hasNext() {
        boolean currentHasNext;
        // Skips any number of exhausted or empty inner iterators in a row. It stops at the first
        // one that has an element, or when no inputs are left. hasNext() can therefore move
        // current forward, and is repeated safely since an iterator that is not exhausted is kept.
        while(!(currentHasNext=current.hasNext()) && inputsIterator.hasNext()) {
            current = inputsIterator.next();
        }
        return currentHasNext;
    }

    @Override
    public E next() {
        // Calling hasNext() first makes sure current points at an iterator that still has
        // elements.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return current.next();
    }

}
