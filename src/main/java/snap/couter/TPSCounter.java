package snap.couter;

import java.util.Arrays;

/**
 * A class for collecting Transactions Per Second.
 */
public class TPSCounter {

    // The array for transactions per second
    private final int tps[] = new int[60];

    // The array for transactions per minute
    private final int tpm[] = new int[60];

    // The array for transactions per hour
    private final int tph[] = new int[168];

    // The count of the number of transactions in the current second
    private int tpsCount = 0;

    // The last second processed
    private int tpsPos = 0;

    // The last second processed, in seconds since the epoch (at first, the minute's second 0, as tpsPos)
    private volatile long tpsTime = System.currentTimeMillis()/60000*60;

    // The count of the number of transactions in the current minute
    private int tpmCount = 0;

    // The last minute processed
    private int tpmPos = 0;

    // The last hour processed
    private int tphPos = 0;

    /**
     * Register occurrence.
     */
    public void count() 
    {
        // Get the action time and current action time index
        long now = System.currentTimeMillis()/1000;
        // Slot in the per-second ring, e.g. now 125 gives slot 5.
        int s = (int)(now % 60);

        // Rotate to next sec if needed
        if (now != tpsTime) {
            // Double-checked so only one thread rotates; the others then see tpsTime equal to now.
            synchronized(tps) {
                if (now != tpsTime) {

                    // If next minute registry, do min/hr, wrap from 59/0 if necessary, or a minute or more has passed
                    if (s < tpsPos || now - tpsTime >= 60) {
                        // A slot smaller than the last one (e.g. 59 then 3) or a gap of a minute
                        // or more closes the current minute.
                        countMinute(tpsCount);
                        tpsCount = 0;
                    }
                    // After a full minute without counts every second slot is stale.
                    if (now - tpsTime >= 60)
                        Arrays.fill(tps, 0);

                    // Increment TPS array pos, zero-ing secs, wrapping from 59 to 0
                    tpsPos = (tpsPos + 1) % 60;
                    // Zeroes skipped seconds: moving from slot 10 to 14 clears 11, 12 and 13, then
                    // 14 below.
                    while (tpsPos != s) {
                        tps[tpsPos] = 0;
                        tpsPos = (tpsPos + 1) % 60;
                    }
                    tps[tpsPos] = 0;
                    tpsTime = now;
                }
            }
        }

        // Increment time action occurrence
        synchronized(tps) {
            // Counted after rotation so the hit lands in the freshly cleared slot for this second.
            tps[s]++;
            tpsCount++;
        }
    }

    /**
     * Counts a minute.
     */
    private void countMinute(int count) 
    {
        // Increment TPM array pos
        tpm[tpmPos] = count; tpmCount += count; tpmPos++;

        // If wrapping from 59 to 0, do hour, wrap
        if (tpmPos >= 60) { tpmPos = 0; countHour(tpmCount); tpmCount = 0; }
    }

    /**
     * Counts an hour.
     */
    private void countHour(int count) 
    {
        // Increment TPH array pos
        tph[tphPos] = count;
        // The hour slots form a ring of tph.length, overwriting the oldest.
        tphPos = (tphPos + 1) % tph.length;

    }

    /**
     * Returns the average number of transactions per second over the last minute.
     */
    public int getTps()
    {
        synchronized(tps) {
            int s = 0; for (int t : tps) s += t;
            // Integer division truncates, e.g. 119 transactions give 1.
            return s / 60;
        }
    }

    /**
     * Returns the all of the TPS.
     */
    public int[] getAllTps()
    {
        synchronized(tps) {
            // Returns a rotated copy starting at tpsPos, the current second's slot, so later
            // writes don't change it.
            int tps2[] = new int[60];
            for (int t = 0; t < 60; t++)
                tps2[t] = tps[(t + tpsPos) % 60];
            return tps2;
        }
    }

    /**
     * Returns the all of the TPM.
     */
    public int[] getAllTpm()
    {
        // Locks tps because tpm and tph are only written during rotation, which holds that lock.
        synchronized(tps) {
            // Starts at tpmPos, the next slot to write, so index 0 is the oldest minute and 59 the
            // newest.
            int tpm2[] = new int[60];
            for (int t = 0; t < 60; t++)
                tpm2[t] = tpm[(t + tpmPos) % 60];
            return tpm2;
        }
    }

    /**
     * Returns the all of the TPH.
     */
    public int[] getAllTph()
    {
        synchronized(tps) {
            // Same rotation as minutes: index 0 is the oldest hour.
            int tph2[] = new int[tph.length];
            for (int t = 0; t < tph2.length; t++)
                tph2[t] = tph[(t + tphPos) % tph2.length];
            return tph2;
        }
    }

}
