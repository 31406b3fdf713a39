// Stand-in of the host platform: a thread pool; tasks run in place, in the order they are submitted.
package kd.bos.threads;

public class ThreadPool {

    public void submit(Runnable task) {
        task.run();
    }
}
