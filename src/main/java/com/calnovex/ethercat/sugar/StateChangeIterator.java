package com.calnovex.ethercat.sugar;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Pull-model Iterator，分段阻塞等待下一事件，close 后（含等待中）停止。
 */
class StateChangeIterator implements Iterator<SlaveStateQueue.StateChangeEvent> {
    private final SlaveStateQueue owner;
    private SlaveStateQueue.StateChangeEvent current;

    StateChangeIterator(SlaveStateQueue q) {
        this.owner = q;
    }

    @Override
    public boolean hasNext() {
        if (owner.closed) return false;
        try {
            // hasNext consumes the event and next only returns it, so read each event with exactly
            // one hasNext/next pair. The wait runs in short slices, so close() on another thread
            // ends it.
            SlaveStateQueue.StateChangeEvent ev = null;
            while (ev == null && !owner.closed) ev = owner.queue.poll(20, TimeUnit.MILLISECONDS);
            this.current = ev;
            return ev != null;
        } catch (InterruptedException ie) {
            // The interrupt flag is restored for the caller, and the stream just ends.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public SlaveStateQueue.StateChangeEvent next() {
        return current;
    }
}
