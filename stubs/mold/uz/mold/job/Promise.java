// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.job;

import java.util.ArrayList;
import java.util.List;

import uz.mold.job.internal.Manager;

/**
 * The outcome of a job. Callbacks run on the main thread once the job is done, in the order they
 * were added; one added after that runs too.
 */
public final class Promise<R> {

    public interface OnFail {
        void onFail(Throwable e);
    }

    public interface OnAlways<R> {
        void onAlways(boolean success, R result, Throwable e);
    }

    private final List<Runnable> pending = new ArrayList<>();
    private boolean done;
    private boolean success;
    private R result;
    private Throwable error;

    Promise() {
    }

    public Promise<R> fail(final OnFail onFail) {
        return add(new Runnable() {
            @Override
            public void run() {
                if (!success) {
                    onFail.onFail(error);
                }
            }
        });
    }

    public Promise<R> always(final OnAlways<R> onAlways) {
        return add(new Runnable() {
            @Override
            public void run() {
                onAlways.onAlways(success, result, error);
            }
        });
    }

    private synchronized Promise<R> add(Runnable callback) {
        if (done) {
            Manager.handler.post(callback);
        } else {
            pending.add(callback);
        }
        return this;
    }

    synchronized void complete(boolean success, R result, Throwable error) {
        this.success = success;
        this.result = result;
        this.error = error;
        this.done = true;
        for (Runnable callback : pending) {
            Manager.handler.post(callback);
        }
        pending.clear();
    }
}
