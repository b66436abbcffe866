package com.calnovex.ethercat.sugar;

import java.util.Iterator;

/**
 * Pull-model Iterator，包装 blocking {@code take}，close 后停止。
 */
class StateChangeIterator implements Iterator<SlaveStateQueue.StateChangeEvent> {
    private final SlaveStateQueue owner;
    private SlaveStateQueue.StateChangeEvent current;

    StateChangeIterator(SlaveStateQueue q) {
        this.owner = q;
    }

    @Override
    public boolean hasNext() {
        // Checked only before blocking; a close that happens while take is waiting is seen on the
        // next call.
        if (owner.closed) return false;
        try {
            // hasNext consumes the event and next only returns it, so read each event with exactly
            // one hasNext/next pair.
            this.current = owner.queue.take();
            return true;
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
