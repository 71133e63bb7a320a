// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.job;

/** Work that JobApi runs off the main thread. */
public abstract class ShortJob<R> {

    public abstract R execute() throws Exception;
}
