package com.galnelor.pedometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PedometerActivityTest {
    static String shown(Activity activity, int id) {
        TextSwitcher switcher = activity.findViewById(id);
        return ((TextView) switcher.getChildAt(switcher.getDisplayedChild())).getText().toString();
    }

    @Test
    public void launchShowsZeroCountersTabsAndStartsTheService() {
        PedometerActivity activity = Robolectric.buildActivity(PedometerActivity.class).setup().get();
        assertEquals("0000", shown(activity, R.id.stepcount));
        assertEquals("0000", shown(activity, R.id.caloriecount));
        assertEquals("0000", shown(activity, R.id.distacecount));
        assertEquals("Start", ((Button) activity.findViewById(R.id.button_start_pause)).getText());
        int[][] tabs = {{R.drawable.icon, R.id.tab1}, {R.drawable.sport, R.id.tab4}};
        String[] tags = {"tabspec1", "tabspec4"};
        for (int i = 0; i < tabs.length; i++) {
            TabHost.TabSpec spec = shadowOf(activity.getTabHost()).getSpecByTag(tags[i]);
            assertEquals(tabs[i][0], shadowOf(shadowOf(spec).getIndicatorIcon()).getCreatedFromResId());
            assertEquals(tabs[i][1], shadowOf(spec).getContentViewId());
        }
        assertEquals(PedometerService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
