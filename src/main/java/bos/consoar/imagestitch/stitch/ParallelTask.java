/*
 * Runs an abstract processRange over contiguous index ranges of a results array on a thread pool,
 * and lets the caller block until every range has finished. A caller builds an instance with the
 * input and the results array, calls splitAndRun, then calls await. Subclasses write their outputs
 * through storeResult, which serialises writes on a private lock.
 */
package bos.consoar.imagestitch.stitch;

import bos.consoar.imagestitch.support.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ParallelTask<A, R> {
    private static final String logTag = Logger.makeTag(ParallelTask.class);

    /**
     * Each instance creates its own pool of four threads per core. Idle threads end after a
     * second, so a discarded instance leaves none behind.
     */
    private static final int poolSize = Runtime.getRuntime().availableProcessors() * 4;
    private final Object lock = new Object();
    private CountDownLatch doneLatch;
    private ExecutorService executor;
    private int activeThreads = 0;
    private R[] results;
    private A input;
    private Exception failure;

    public ParallelTask(A input, R[] results) {
        this.results = results;
        this.input = input;
        executor = Executors.newFixedThreadPool(poolSize);
        ((ThreadPoolExecutor) executor).setKeepAliveTime(1, TimeUnit.SECONDS);
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    /**
     * Called on a pool thread with an inclusive range, so end is the last index to process, not
     * one past it.
     */
    protected abstract void processRange(A input, int start, int end);

    protected void storeResult(int index, R result) {
        synchronized (lock) {
            results[index] = result;
        }
    }

    /**
     * Splits results.length indices into threadCount inclusive ranges, with the last range also
     * taking the remainder: e.g. length 10 and 3 threads give 0-2, 3-5 and 6-9. With fewer indices
     * than threads, each index gets its own task. The method returns at once, and await does the
     * waiting.
     */
    public void splitAndRun(int threadCount) {
        int taskEnd;
        final int length = results.length;
        if (length <= threadCount) {
            threadCount = length;
        }
        activeThreads = threadCount;
        failure = null;
        // A new latch is made for each call and is counted down once per range in finally, so a
        // range that throws still releases await.
        doneLatch = new CountDownLatch(activeThreads);

        int taskSize = length / threadCount;
        int remainder = length % threadCount;

        Logger.log(logTag, "threadCount " + threadCount + " length " + length);
        Logger.log(logTag, "taskSize " + taskSize);

        for (int i = 0; i < threadCount; i++) {
            final int taskStart = i * taskSize;
            taskEnd = taskStart + taskSize - 1;
            if (i == threadCount - 1) {
                taskEnd = taskStart + taskSize + remainder - 1;
            }

            final int end = taskEnd;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.log(logTag, "taskStart " + taskStart + " taskEnd " + end + " Start");
                        processRange(input, taskStart, end);
                        Logger.log(logTag, "taskStart " + taskStart + " taskEnd " + end + " End");
                    } catch (Exception e) {
                        // await reports it once every range has ended
                        failure = e;
                    } finally {
                        doneLatch.countDown();
                    }

                }
            });
        }
    }

    /**
     * splitAndRun must be called first, because doneLatch is created there. This waits for the
     * ranges of the latest call, and throws if one of them failed.
     */
    public void await() throws InterruptedException {
        doneLatch.await();
        if (failure != null) {
            throw new RuntimeException(failure);
        }
    }
}
