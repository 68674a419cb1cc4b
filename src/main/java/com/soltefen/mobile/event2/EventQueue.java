package com.soltefen.mobile.event2;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Keeps elements in one deque per key, held in a concurrent map.
 */
public final class EventQueue<Element extends SessionState> implements EventIterable<Element> {

    public static final Logger logger = LoggerFactory.getLogger(EventQueue.class);
    // fallback queue used when no keyed queue holds elements.
    public final LinkedBlockingDeque unkeyedQueue = new LinkedBlockingDeque();
    public final ConcurrentHashMap queuesByKey = new ConcurrentHashMap(16, 0.75f, 4);


    /**
     * Every keyed queue is drained into one list, each under the counter's size policy; the
     * unkeyed queue is not included.
     */
    public final ArrayList drainAllBySize(ElementCounter<Element> elementsCounter) {
        int grow = size();
        ArrayList elements = new ArrayList(grow);

        Collection<LinkedBlockingDeque> values = this.queuesByKey.values();

        for (LinkedBlockingDeque<Element> q : values) {
            drainQueueWithPolicy(q, elements, elementsCounter);
        }
        return elements;
    }

    /**
     * Reads the content of first non empty queue into the received collection.
     * @param list
     * @param elementsCounter
     */
    public final void drainFirstNonEmpty(ArrayList<Element> list, ThresholdCounter<Element> elementsCounter) {
        if (0 == size()) {
            return;
        }
        Collection<LinkedBlockingDeque> values = this.queuesByKey.values();
        // Falls back to the unkeyed queue when every keyed queue is empty.
        LinkedBlockingDeque emptyQueue = unkeyedQueue;
        for (LinkedBlockingDeque<Element> q : values) {
            if (!q.isEmpty()) {
                emptyQueue = q;
                break;
            }
        }
        drainQueueWithPolicy(emptyQueue, list, elementsCounter);
    }

    public static final class EventIterator<T> implements Iterator<T> {
        public final LinkedBlockingDeque<Iterator<T>> iterators;

        public EventIterator(ArrayList<Iterator<T>> iterators) {
            this.iterators = new LinkedBlockingDeque(iterators);
        }


        @Override
        public boolean hasNext() {
            // Exhausted iterators are dropped until one with more elements is found.
            while (!iterators.isEmpty() && !iterators.peekFirst().hasNext()) {
                iterators.removeFirst();
            }
            return !iterators.isEmpty();
        }

        @Override
        public T next() {
            // Throws if no elements remain; call hasNext first.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            T next = iterators.peekFirst().next();
            // Exhausted iterators are dropped so next moves on to the following queue.
            if (!iterators.peekFirst().hasNext()) {
                iterators.removeFirst();
            }
            return next;
        }
    }

    /**
     * @return an Iterator over the elements that are maintained in the Structure.
     * This Iterator is weakly Consistent, meaning if events are added/removed while the Iterator is in the middle of it,
     * it may of may not see the effects of subsequent Insertion/removal of elements
     */
    @Override
    public Iterator<Element> iterator() {
        ArrayList<Iterator<Element>> iterators = new ArrayList<Iterator<Element>>();
        for (Iterable<Element> table : (Collection<Iterable<Element>>) queuesByKey.values()) {
            iterators.add(table.iterator());
        }
        return new EventIterator(iterators);
    }

    public final void drainQueueWithPolicy(BlockingQueue queue, ArrayList<Element> sink, ElementCounter<Element> elementsCounter) {
        boolean validInput = null != sink && null != elementsCounter;
        if (validInput) {
            // Drained elements are appended after anything already in the sink, and the counter
            // sees the whole sink.
            queue.drainTo(sink);
            if (sink.isEmpty()) {
                return;
            }
            int countedElements = elementsCounter.countItemsUpTo(sink);
            // A zero count means even the first element exceeds the limit; only that one is
            // dropped.
            if (0 == countedElements) {
                // a single event breaks the packet size limit, we drop the event.
                logger.log('w', "Dropping event %s as the event alone breaks size policy", sink.remove(0));
                // all remaining events should be requeued.
                requeueAll(sink);
                sink.clear();
            } else {
                // all items are here up to the index specified countedElements
                if (countedElements < sink.size()) {
                    int originalEventsCount = sink.size();
                    ArrayList<Element> eventsForNextTimeFrame = new ArrayList<Element>();
                    // Elements from countedElements onward go back, e.g. with 5 drained and 3
                    // counted, indices 3 and 4 are requeued.
                    for (int i = countedElements; i < originalEventsCount; i++) {
                        Element element = sink.get(i);
                        eventsForNextTimeFrame.add(element);
                    }
                    logger.log('w', "sending only %d events out of %s in current batch as total events size breaks size policy", countedElements, sink.size());
                    // removeAll drops by equality, so an equal element earlier in the sink would
                    // be removed too.
                    sink.removeAll(eventsForNextTimeFrame);

                    // requeue the remaining events at the head of their queues, keeping their order.
                    requeueAll(eventsForNextTimeFrame);
                }
            }
        }
    }

    /**
     * Appends all elements to the queue of their key.
     * Stops adding after the first element that could not be added.
     *
     * @param elements
     * @return true if every element was added
     */
    public final boolean offerAll(Collection<Element> elements) {
        if (null == elements) {
            return false;
        }
        boolean added = true;
        for (Element t : elements) {
            // After a failed offer the rest are skipped, though the loop keeps running.
            if (added) {
                String key = t.getSessionKey();
                // A new key's queue is created atomically, so concurrent callers share one queue.
                queuesByKey.putIfAbsent(key, new LinkedBlockingDeque());
                added = ((Deque) queuesByKey.get(key)).offer(t);
            }
        }
        return added;
    }


    /**
     * Requeue all elements at the head of the queue of their key, keeping their order.
     * Stops adding after the first element that could not be added.
     *
     * @param elements
     * @return true if every element was added
     */
    public final boolean requeueAll(List<Element> elements) {
        boolean added = true;
        // Walking from the end and offering at the head leaves elements in their original order.
        for (ListIterator<Element> it = elements.listIterator(elements.size()); it.hasPrevious(); ) {
            Element t = it.previous();
            if (added) {
                String key = t.getSessionKey();
                queuesByKey.putIfAbsent(key, new LinkedBlockingDeque());
                added = ((Deque) queuesByKey.get(key)).offerFirst(t);
            }
        }
        return added;
    }

    /**
     * @return The amount of elements this collection maintains.
     */
    public final int size() {
        int size = 0;
        for (Queue<Element> table : (Collection<Queue<Element>>) queuesByKey.values()) {
            size += table.size();
        }
        return size;
    }


    /**
     * Sums getByteSize over all keyed queues; the unkeyed queue is not counted.
     */
    public final int totalBytes() {
        int total = 0;
        Collection<Queue> tables = queuesByKey.values();
        for (Queue<Element> deque : tables) {
            Iterator<Element> iterator = deque.iterator();
            while (iterator.hasNext()) {
                Element element = iterator.next();
                total += element.size();
            }
        }
        return total;
    }
}
