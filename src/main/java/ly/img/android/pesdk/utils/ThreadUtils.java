package ly.img.android.pesdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;

/**
 * Posting to the main thread, and one background worker whose queued tasks are replaced by newer
 * tasks with the same id.
 */
public final class ThreadUtils {

    /**
     * Guarded by the class lock, through the synchronized getWorker.
     */
    private static WorkerThread worker;

    private ThreadUtils() {
    }

    /** Runs the runnable on the main looper, always posted, even when called on the main thread. */
    public static void postToMainThread(MainThreadRunnable runnable) {
        // Always posted, so the runnable runs later, even when this is called on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The one background worker, started on first use. */
    public static synchronized WorkerThread getWorker() {
        if (worker == null) {
            worker = new WorkerThread();
        }
        return worker;
    }

    /** A task meant for the main thread. */
    public abstract static class MainThreadRunnable implements Runnable {
    }

    /** A worker task; a queued task with the same id is replaced by a newer one. */
    public abstract static class ReplaceThreadRunnable implements Runnable {
        private final String id;

        public ReplaceThreadRunnable(String id) {
            this.id = id;
        }
    }

    /** One daemon thread running queued tasks in order; ids are unique in the queue. */
    public static final class WorkerThread {
        /**
         * Insertion order is run order. A put on an id already queued keeps its place and swaps
         * only the task.
         */
        private final LinkedHashMap<String, ReplaceThreadRunnable> queue = new LinkedHashMap<>();
        private boolean running = false;

        private WorkerThread() {
            Thread thread = new Thread(this::loop, "ThreadUtils-Worker");
            thread.setDaemon(true);
            thread.start();
        }

        /** Queues the task; a task with the same id still waiting is replaced in its place. */
        public synchronized void addTask(ReplaceThreadRunnable task) {
            // A task that is already running has left the map, so it is not replaced; the new task
            // queues behind it.
            queue.put(task.id, task);
            notifyAll();
        }

        /** Blocks until the queue is empty and no task runs. */
        public synchronized void waitForIdle() throws InterruptedException {
            // running covers the time between taking a task and finishing it, so an empty queue
            // alone does not mean idle.
            while (running || !queue.isEmpty()) {
                wait();
            }
        }

        private void loop() {
            while (true) {
                ReplaceThreadRunnable task;
                synchronized (this) {
                    // Reached after every task; notifyAll wakes waitForIdle so it can check again.
                    running = false;
                    notifyAll();
                    while (queue.isEmpty()) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt while waiting ends the worker loop.
                            return;
                        }
                    }
                    String id = queue.keySet().iterator().next();
                    task = queue.remove(id);
                    // The task runs outside the lock, so addTask and waitForIdle do not block
                    // while it runs.
                    running = true;
                }
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // Keeps the single worker alive for the next task.
                    e.printStackTrace();
                }
            }
        }
    }
}
