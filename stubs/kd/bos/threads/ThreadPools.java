// Stand-in of the host platform: makes the thread pools.
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool();
    }
}
