/*
 * Checks the service's Android face: the foreground notification, the binder chosen by intent
 * action (legacy "provider" at version 1, the binder from binder() at version 2, null otherwise),
 * whether the keyDriver command sees a running KeyAccessibilityService, and the restore screen's
 * default day and month.
 */
package com.calmebex.mobileadapter.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmebex.mobileadapter.keydriver.KeyAccessibilityService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServiceTest extends AppTest {
    @Test
    public void startsInForegroundAndAnswersItsActions() throws Exception {
        // service is created by AppTest, so starting in the foreground has already happened.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(R.drawable.ic_stat_name, n.getSmallIcon().getResId());
        assertEquals(1, IDataProvider.Stub.asInterface(service.onBind(new Intent("provider"))).getVersion());
        assertEquals(2, binder().getVersion());
        // Unknown actions and intents with no action get no binder.
        assertNull(service.onBind(new Intent("other")));
        assertNull(service.onBind(new Intent()));
    }

    @Test
    public void keyDriverAnswersWhetherTheAccessibilityServiceRuns() throws Exception {
        // true only between creating and destroying a KeyAccessibilityService instance.
        assertEquals("{\"result\":false}", run("keyDriver", "{}"));
        ServiceController<KeyAccessibilityService> keys = Robolectric.buildService(KeyAccessibilityService.class).create();
        assertEquals("{\"result\":true}", run("keyDriver", "{}"));
        keys.destroy();
        assertEquals("{\"result\":false}", run("keyDriver", "{}"));
    }

    @Test
    public void restoreScreenOpensOnMarchSecond() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("2", ((TextView) a.findViewById(R.id.day)).getText().toString());
        assertEquals("Март", ((Spinner) a.findViewById(R.id.month)).getSelectedItem().toString());
    }
}
