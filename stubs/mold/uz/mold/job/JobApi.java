// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.job;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class JobApi {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private JobApi() {
    }

    /** Runs the job on a worker thread; its Promise reports back on the main thread. */
    public static <R> Promise<R> execute(final ShortJob<R> job) {
        final Promise<R> promise = new Promise<>();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    promise.complete(true, job.execute(), null);
                } catch (Throwable e) {
                    promise.complete(false, null, e);
                }
            }
        });
        return promise;
    }
}
