/*
 * Checks WaveFilter's running average and the states WaveDetecter returns as values rise and fall,
 * each with hand-picked inputs.
 */
package com.galnelor.pedometer;

import static com.galnelor.pedometer.WaveDetecter.WAVE_BOTTOM;
import static com.galnelor.pedometer.WaveDetecter.WAVE_FALL;
import static com.galnelor.pedometer.WaveDetecter.WAVE_TOO_LOW;
import static com.galnelor.pedometer.WaveDetecter.WAVE_TOO_SOON;
import static com.galnelor.pedometer.WaveDetecter.WAVE_TOP;
import static com.galnelor.pedometer.WaveDetecter.WAVE_UP;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WaveRulesTest {
    @Test
    public void filterAveragesTheLastFiftyValuesInARing() {
        WaveFilter filter = new WaveFilter();
        // The ring starts as zeros, so 5 alone averages to 5/50 = 0.1.
        assertEquals(0.1f, filter.computeValue(5f), 1e-6f);
        for (int i = 1; i < 49; i++) {
            filter.computeValue(1f);
        }
        // Fifty values give 5 plus 49 ones, so 54/50 = 1.08. The next value overwrites the 5 and
        // leaves fifty ones, which average to 1.
        assertEquals(1.08f, filter.computeValue(1f), 1e-6f);
        assertEquals(1f, filter.computeValue(1f), 1e-6f);
    }

    @Test
    public void detecterCountsOnlyATroughAfterAPeak() {
        WaveDetecter detecter = new WaveDetecter(0.1f, 0);
        assertEquals(WAVE_UP, detecter.isDetect(1f));
        assertEquals(WAVE_UP, detecter.isDetect(2f));
        // The first drop after a rise reports the top, and the first rise after a fall reports the
        // bottom.
        assertEquals(WAVE_TOP, detecter.isDetect(1f));
        assertEquals(WAVE_FALL, detecter.isDetect(0f));
        assertEquals(WAVE_BOTTOM, detecter.isDetect(0.5f));
        assertEquals(WAVE_UP, detecter.isDetect(1f));
    }

    @Test
    public void detecterRejectsLowAndHastySwingsAndKeepsThePeak() {
        WaveDetecter low = new WaveDetecter(0.1f, 0);
        low.isDetect(0.05f);
        low.isDetect(0f);
        // From peak 0.05 down to 0 is only 0.05, below the 0.1 threshold, so this swing is too
        // low. The peak is kept, so -0.2 lies 0.25 under it and counts.
        assertEquals(WAVE_TOO_LOW, low.isDetect(0.05f));
        low.isDetect(-0.2f);
        assertEquals(WAVE_BOTTOM, low.isDetect(-0.15f));

        WaveDetecter soon = new WaveDetecter(0.1f, 10000);
        soon.isDetect(1f);
        soon.isDetect(0f);
        // With 10000 as the second argument this top comes too soon, whereas 0 above accepts it.
        assertEquals(WAVE_TOO_SOON, soon.isDetect(1f));
    }
}
