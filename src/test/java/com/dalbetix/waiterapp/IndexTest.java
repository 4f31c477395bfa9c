package com.dalbetix.waiterapp;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {

    @Test
    public void withNoLookupServiceTheRetryPanelShows() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        try {
            ActivityController<Index> c = Robolectric.buildActivity(Index.class).setup();
            Index index = c.get();
            View panel = index.findViewById(R.id.netErrLayout);
            Waits.until(() -> panel.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(View.GONE, index.findViewById(R.id.downLayout).getVisibility());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
