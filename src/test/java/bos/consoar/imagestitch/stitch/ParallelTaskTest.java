/*
 * Checks how ParallelTask splits the indexes of its results array into ranges, one per thread, how
 * storeResult fills them, how await reports a failing range, and that no worker threads remain
 * afterwards. The task helper labels every slot with its own range's "start-end", so the array
 * shows which range wrote each index.
 */
package bos.consoar.imagestitch.stitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class ParallelTaskTest {

    /**
     * Stores each index's own range as "start-end", and fails the range that starts at failAt.
     */
    private static ParallelTask<Integer, String> task(String[] results, final int failAt) {
        return new ParallelTask<Integer, String>(failAt, results) {
            @Override
            protected void processRange(Integer input, int start, int end) {
                // Only the range whose start equals failAt throws, so passing -1 makes every range
                // succeed.
                if (start == input) {
                    throw new IllegalStateException("range " + start);
                }
                for (int i = start; i <= end; i++) {
                    storeResult(i, start + "-" + end);
                }
            }
        };
    }

    @Test
    public void theLastRangeTakesTheRemainder() throws Exception {
        String[] results = new String[10];
        ParallelTask<Integer, String> task = task(results, -1);
        // Worked: 10 results over 3 threads gives 10/3 = 3 per range, so 0-2 and 3-5, and the last
        // range takes the leftover index as 6-9.
        task.splitAndRun(3);
        task.await();

        assertEquals(new TreeSet<>(Arrays.asList("0-2", "3-5", "6-9")), new TreeSet<>(Arrays.asList(results)));
        assertEquals("6-9", results[9]);
    }

    @Test
    public void moreThreadsThanResultsGiveOneResultEach() throws Exception {
        String[] results = new String[2];
        ParallelTask<Integer, String> task = task(results, -1);
        // With 8 threads but only 2 results, the expected array shows one index per range and no
        // extra range writing anywhere.
        task.splitAndRun(8);
        task.await();

        assertArrayEquals(new String[]{"0-0", "1-1"}, results);
    }

    @Test
    public void aFailingRangeIsReportedByAwait() throws Exception {
        String[] results = new String[4];
        ParallelTask<Integer, String> task = task(results, 2);
        // Two ranges over 4 results are 0-1 and 2-3; the second starts at failAt = 2 and throws
        // before it stores anything.
        task.splitAndRun(2);
        try {
            task.await();
            fail("await returned as if every range had run");
        } catch (RuntimeException expected) {
            // await wraps the range's exception, so the original message is on the cause.
            assertEquals("range 2", expected.getCause().getMessage());
        }

        // The successful range still fills its slots, while the failed range leaves its slots
        // null.
        assertArrayEquals(new String[]{"0-1", "0-1", null, null}, results);
    }

    @Test
    public void aFinishedTaskLeavesNoThreadsRunning() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ParallelTask<Integer, String> task = task(new String[4], -1);
        task.splitAndRun(4);
        task.await();

        Set<Thread> added = new HashSet<>();
        // Worker threads may still be ending just after await returns, so this polls up to 100
        // times at 50 ms, about 5 seconds in all.
        for (int i = 0; i < 100; i++) {
            added = new HashSet<>(Thread.getAllStackTraces().keySet());
            added.removeAll(before);
            // Threads that have already ended but are still listed do not count as left running.
            added.removeIf(thread -> !thread.isAlive());
            if (added.isEmpty()) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals(new HashSet<Thread>(), added);
    }
}
