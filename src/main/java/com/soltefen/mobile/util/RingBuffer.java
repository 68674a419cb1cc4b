/*
 * A fixed-capacity List over an array, where add(E) writes at a wrapping index and overwrites the
 * oldest slot once the buffer is full. Indexed methods take the index modulo capacity, and null
 * slots count as empty, so size counts non-null slots and removal nulls a slot without shifting
 * the rest. Iterators walk a copy of the array starting at the write position, so they see the
 * state at their creation and write only to that copy.
 */
package com.soltefen.mobile.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class RingBuffer<E> implements java.util.List<E> {

    public final E[] buffer;
    public final int capacity;
    /**
     * Next slot add(E) fills, kept in [0, capacity); only add(E) and clear move it.
     */
    public int writeIndex = 0;

    /**
     * type is the element class used to create the backing array; a capacity of zero or less is
     * rejected.
     */
    public RingBuffer(final int capacity, final Class type) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Expecting capacity larger then 0");
        }
        this.capacity = capacity;
        this.buffer   = (E[]) Array.newInstance(type, capacity);

        clear();
    }

    /**
     * Replaces slot index % capacity without shifting or moving writeIndex, e.g. capacity 4 and
     * index 6 write slot 2; a negative index gives a negative slot and throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void add(final int index, final E element) {
        int slot = index % capacity;
        buffer[slot] = element;
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends E> c) {
        throw new UnsupportedOperationException("addAll(int index, Collection<? extends E> c)");
    }

    @Override
    public void clear() {
        for (int idx = 0; idx < capacity; idx++) {
            buffer[idx] = null;
        }
        writeIndex = 0;
    }

    @Override
    public boolean contains(final Object o) {
        return indexOf(o) > -1;
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        for (Object elem : c) {
            if (indexOf(elem) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the array slot directly, not relative to writeIndex, so after wrapping get(0) is not
     * the oldest element.
     */
    @Override
    public E get(final int index) {
        int slot = index % capacity;
        return buffer[slot];
    }

    /**
     * Returns a raw array position; o must not be null, since equals is called on it.
     */
    @Override
    public int indexOf(final Object o) {
        for (int idx = 0; idx < capacity; idx++) {
            if (o.equals(buffer[idx])) {
                return idx;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Iterator<E> iterator() {
        return listIterator(0);
    }

    @Override
    public int lastIndexOf(final Object o) {
        for (int idx = capacity -1; idx >= 0; idx--) {
            if (o.equals(buffer[idx])) {
                return idx;
            }
        }
        return -1;
    }

    @Override
    public ListIterator<E> listIterator() {
        return listIterator(0);
    }

    /**
     * Nulls the slot in place, so later elements keep their positions and size drops only if the
     * slot was filled.
     */
    @Override
    public E remove(final int index) {
        E temp = get(index);
        int slot = index % capacity;
        buffer[slot] = null;
        return temp;
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        boolean result = false;
        for (Object element : c) {
            // Every element is tried; result is true if any of them was removed.
            result = remove(element) || result;
        }
        return result;
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        boolean result = false;
        for (int idx = 0; idx < capacity; idx++) {
            result = !c.contains(buffer[idx]);
            if (result) {
                buffer[idx] = null;
            }
        }
        return result;
    }

    /**
     * Returns the old slot value and overwrites it through add(int, E), so writeIndex is
     * untouched.
     */
    @Override
    public E set(final int index, final E element) {
        E temp = get(index);
        add(index, element);
        return temp;
    }

    /**
     * Adding null fills a slot yet leaves size unchanged, and size never exceeds capacity.
     */
    @Override
    public int size() {
        int size = 0;
        for (E element : buffer) {
            if (element != null) {
                size += 1;
            }
        }
        return size;
    }

    /**
     * Copies slots from fromIndex % capacity up to toIndex % (capacity + 1), so toIndex equal to
     * capacity reaches the end, e.g. capacity 4 and subList(1, 4) give slots 1 to 3; the list is
     * fixed-size and detached from the buffer.
     */
    @Override
    public List<E> subList(final int fromIndex, final int toIndex) {
        int first = fromIndex % capacity;
        int last = toIndex % (capacity +1);
        return Arrays.asList(Arrays.copyOfRange(this.buffer, first, last));
    }

    /**
     * Non-null slots are packed in array order, not oldest-first from writeIndex.
     */
    @Override
    public Object[] toArray() {
        Object[] array = new Object[size()];
        int current = 0;
        for (E element : buffer) {
            if (element != null) {
                array[current] = element;
                current += 1;
            }
        }
        return array;
    }

    /**
     * a is reused when it has room, otherwise copied to the needed length; the elements fill its
     * front.
     */
    @Override
    public <T> T[] toArray(final T[] a) {
        Object[] contents = toArray();
        T[] result = a.length >= contents.length ? a : Arrays.copyOf(a, contents.length);
        System.arraycopy(contents, 0, result, 0, contents.length);
        return result;
    }

    /**
     * Example with capacity 3: adding a, b, c, d leaves slots [d, b, c] and writeIndex 1, so d
     * replaced the oldest element a.
     */
    @Override
    public boolean add(final E element) {
        buffer[writeIndex] = element;
        writeIndex = (writeIndex + 1) % capacity;
        return true;
    }

    @Override
    public boolean addAll(final Collection<? extends E> c) {
        for (E element : c) {
            add(element);
        }
        return true;
    }

    /**
     * Example: after a, b, c, d in capacity 3, start is 1 and iteration yields b, c, d; with only
     * a and b added it yields null, a, b, since it always runs capacity steps.
     */
    @Override
    public ListIterator<E> listIterator(final int index) {
        return new RingBufferIterator<E>(index,
                                         capacity,
                                         writeIndex,
                                         Arrays.copyOfRange(buffer, 0, capacity));
    }

    /**
     * Only the first equal slot in array order is cleared.
     */
    @Override
    public boolean remove(final Object object) {
        int idx = indexOf(object);
        if (idx > -1) {
            buffer[idx] = null;
            return true;
        }
        return false;
    }

    /**
     * index counts steps from start, and each step maps to slot (start + index) % capacity.
     */
    public final static class RingBufferIterator<T> implements ListIterator<T> {

        public final int capacity;
        public final T[] buffer;
        public final int start;
        public int index = 0;

        public RingBufferIterator(final int index, final int capacity, final int start, final Object[] buffer) {
            this.index = index;
            this.buffer = (T[]) buffer;
            this.capacity = capacity;
            this.start = start;
        }

        @Override
        public void add(final T element) {
            // Pre-increments, so it writes one step past the current position and moves index
            // there.
            int slot = (start + (++index)) % capacity;
            buffer[slot] = element;
        }

        @Override
        public boolean hasNext() {
            // Ends after capacity steps, however many slots hold elements.
            return index < capacity;
        }

        @Override
        public boolean hasPrevious() {
            return index > 0;
        }

        @Override
        public T next() {
            int slot = (start + (index++)) % capacity;
            return buffer[slot];
        }

        @Override
        public int nextIndex() {
            return this.index + 1;
        }

        @Override
        public T previous() {
            int slot = (start + (--this.index)) % capacity;
            return buffer[slot];
        }

        @Override
        public int previousIndex() {
            return this.index - 1;
        }

        @Override
        public void remove() {
            // Clears the slot that the last next() returned, one step behind index.
            int slot = (start + this.index - 1) % capacity;
            buffer[slot] = null;
        }

        @Override
        public void set(final T element) {
            int slot = (start + this.index) % capacity;
            buffer[slot] = element;

        }
    }
}
