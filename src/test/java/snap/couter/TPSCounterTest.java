/*
 * Tests TPSCounter against the wall clock: counts land in the current second's slot, and the slot
 * arrays hold 60 seconds, 60 minutes and 168 hours.
 */
package snap.couter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TPSCounterTest {

    // Waits until a second has just started, so that a few counts stay within it
    private static void startOfSecond() throws InterruptedException {
        // E.g. at a time whose milliseconds end in 567 it sleeps 443 ms, waking 10 ms into the
        // next second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 10);
    }

    @Test
    public void countsAreReportedPerSecondAndRotateWithTheClock() throws InterruptedException {
        TPSCounter counter = new TPSCounter();
        startOfSecond();
        for (int t = 0; t < 120; t++) counter.count();
        assertEquals(2, counter.getTps());

        startOfSecond();
        for (int t = 0; t < 3; t++) counter.count();
        int[] tps = counter.getAllTps();
        assertEquals(60, tps.length);
        assertEquals(123, Arrays.stream(tps).sum());
        assertEquals(2, Arrays.stream(tps).filter(c -> c > 0).count());
        assertEquals(60, counter.getAllTpm().length);
        // 168 hours is seven days.
        assertEquals(168, counter.getAllTph().length);
    }
}
