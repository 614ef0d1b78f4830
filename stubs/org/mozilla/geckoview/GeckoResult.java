/*
 * Stand-in for GeckoView's GeckoResult: a value or a failure that arrives once, now or later.
 * Listeners given to accept run when the value arrives; isComplete, getValue and getException let
 * the stand-in and tests read the outcome.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class GeckoResult<T> {
    private final List<Consumer<? super T>> listeners = new ArrayList<>();
    private boolean complete;
    private T value;
    private Throwable exception;

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T value) {
        List<Consumer<? super T>> waiting;
        synchronized (this) {
            settle(value, null);
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Consumer<? super T> listener : waiting) listener.accept(value);
    }

    public synchronized void completeExceptionally(Throwable exception) {
        settle(null, exception);
        listeners.clear();
    }

    private void settle(T value, Throwable exception) {
        if (complete) throw new IllegalStateException("GeckoResult is already complete");
        complete = true;
        this.value = value;
        this.exception = exception;
    }

    /** Runs the listener with the value once it arrives; a failure never reaches it. */
    public void accept(Consumer<? super T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return;
            }
            if (exception != null) return;
        }
        listener.accept(value);
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized T getValue() {
        return value;
    }

    public synchronized Throwable getException() {
        return exception;
    }
}
