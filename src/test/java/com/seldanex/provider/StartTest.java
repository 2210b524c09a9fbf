package com.seldanex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GpsApp);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button share = activity.findViewById(2131231288);
        assertEquals("开始共享", share.getText().toString());
        activity.setStatus("ok");
        assertEquals("ok", activity.statusText.getText().toString());
    }
}
