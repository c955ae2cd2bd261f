/*
 * Drives PedometerActivity and PedometerService together under Robolectric. launch builds the
 * activity, adds a shadow accelerometer and creates the service from the intent the activity asked
 * to start. Tests then click the activity's controls, feed synthetic accelerometer waves through
 * swing and read the counters back from the text switchers. Each click and swing ends by idling
 * the main looper, so work posted to the main thread has run before an assertion reads the views.
 */
package com.galnelor.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PedometerActivityTest {
    private PedometerActivity activity;
    private PedometerService service;
    private SensorManager sensors;
    /**
     * Index of the next sample, never reset within a test, so a second swing picks up the wave
     * where the first one stopped.
     */
    private int sample;

    /** The newest number: Robolectric's TextSwitcher writes each text into child 1 and may show child 0. */
    static String shown(Activity activity, int id) {
        return ((TextView) ((TextSwitcher) activity.findViewById(id)).getChildAt(1)).getText().toString();
    }

    static String button(Activity activity) {
        return ((Button) activity.findViewById(R.id.button_start_pause)).getText().toString();
    }

    /** Launches the activity, then creates the service from the activity's own start request. */
    private void launch() {
        activity = Robolectric.buildActivity(PedometerActivity.class).setup().get();
        sensors = activity.getApplication().getSystemService(SensorManager.class);
        // Adds the accelerometer that swing later looks up with getDefaultSensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Builds the service from the start intent the activity queued during setup, so the
        // service receives that request.
        service = Robolectric.buildService(PedometerService.class,
                shadowOf(activity).getNextStartedService()).create().get();
    }

    /** Checks Run (100 ms period, so the paced swings below count) and clicks Start. */
    private void launchCountingInRunMode() {
        launch();
        click(R.id.radioButton1);
        click(R.id.button_start_pause);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sends accelerometer events 3 ms apart whose y value swings as a wave of 75 samples. */
    private void swing(int samples, float amplitude) throws InterruptedException {
        for (int end = sample + samples; sample < end; sample++) {
            // One cycle spans 75 samples: y is 0 at sample 0, peaks near sample 19, is 0 again at
            // 37.5 and bottoms near sample 56.
            float y = (float) (amplitude * Math.sin(2 * Math.PI * sample / 75));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {0, y, 0}).build());
            // Spreads the events over real time, so each 75-sample cycle takes at least 225 ms.
            Thread.sleep(3);
        }
        ShadowLooper.idleMainLooper();
    }

    private void assertCounters(String steps, String calories, String distance) {
        assertEquals(steps, shown(activity, R.id.stepcount));
        assertEquals(calories, shown(activity, R.id.caloriecount));
        assertEquals(distance, shown(activity, R.id.distacecount));
    }

    private void assertTab(String tag, int icon, int content) {
        TabHost.TabSpec spec = shadowOf(activity.getTabHost()).getSpecByTag(tag);
        assertEquals(icon, shadowOf(shadowOf(spec).getIndicatorIcon()).getCreatedFromResId());
        assertEquals(content, shadowOf(spec).getContentViewId());
    }

    @Test
    public void launchShowsZeroCountersTabsAndStartsTheService() {
        activity = Robolectric.buildActivity(PedometerActivity.class).setup().get();
        // Untouched counters read "0000", while counted values are shown unpadded, as the later
        // tests expect.
        assertCounters("0000", "0000", "0000");
        assertEquals("Start", button(activity));
        assertTab("tabspec1", R.drawable.icon, R.id.tab1);
        assertTab("tabspec4", R.drawable.sport, R.id.tab4);
        assertEquals(PedometerService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startPauseTurnsTheAccelerometerOnAndOff() {
        launch();
        click(R.id.button_start_pause);
        assertEquals(PedometerService.SERVICE_START_STATUS, service.status);
        assertTrue(shadowOf(sensors).hasListener(service));
        assertEquals("Pause", button(activity));
        click(R.id.button_start_pause);
        assertEquals(PedometerService.SERVICE_STOP_STATUS, service.status);
        assertFalse(shadowOf(sensors).hasListener(service));
        assertEquals("Start", button(activity));
    }

    @Test
    public void aDestroyedServiceLetsGoOfTheAccelerometerAndItsControls() {
        launch();
        click(R.id.button_start_pause);
        // Destroying the service directly must drop its sensor listener, and the two clicks
        // afterwards must leave it in its deinit status.
        service.onDestroy();
        assertFalse(shadowOf(sensors).hasListener(service));
        click(R.id.button_start_pause);
        click(R.id.button_start_pause);
        assertEquals(PedometerService.SERVICE_DEINIT_STATUS, service.status);
    }

    @Test
    public void countsAStepForEachWideSwingAndNoneForSmallOnes() throws Exception {
        launchCountingInRunMode();
        // Two full cycles at amplitude 0.1 count nothing, so the step display still holds its
        // initial "0000".
        swing(150, 0.1f);
        assertEquals("0000", shown(activity, R.id.stepcount));
        // Four cycles at amplitude 5 give four steps. Calories come to 3 per step in these tests:
        // 4 steps give 12 here, and 1 step gives 3 below.
        swing(300, 5f);
        assertCounters("4", "12", "3");
    }

    @Test
    public void clearShowsZeroAndCountsAgainFromZero() throws Exception {
        launchCountingInRunMode();
        // Three cycles are counted and then cleared, so the single cycle after Clear counts from
        // zero as 1 step, 3 calories and no distance.
        swing(225, 5f);
        click(R.id.button_clear);
        assertCounters("0", "0", "0");
        swing(75, 5f);
        assertCounters("1", "3", "0");
    }

    @Test
    public void walkRejectsASwingThatRunCounts() throws Exception {
        launchCountingInRunMode();
        // 100 samples hold one full wave and a third, which is enough for one step under Run.
        swing(100, 5f);
        assertCounters("1", "3", "0");
        // After the second radio button is checked, the same wave shape adds no step.
        click(R.id.radioButton2);
        swing(75, 5f);
        assertCounters("1", "3", "0");
    }

    @Test
    public void aNewActivityShowsTheRunningServiceState() {
        launch();
        click(R.id.button_start_pause);
        click(R.id.radioButton2);
        // A second activity launched while the service runs must show the Pause label and the
        // checked second radio button.
        PedometerActivity second = Robolectric.buildActivity(PedometerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Pause", button(second));
        assertTrue(((RadioButton) second.findViewById(R.id.radioButton2)).isChecked());
        second.findViewById(R.id.button_start_pause).performClick();
        // Asks the service for its status again, so the first activity's button reflects the pause
        // made from the second activity.
        activity.getServiceStatus();
        ShadowLooper.idleMainLooper();
        assertEquals("Start", button(activity));
    }
}
