/*
 * Robolectric tests for GPS tracking, set up with the shared session whose person id is 7 and
 * token tok-1. Two tests drive the GPS switch in MainActivity's settings dialog, then check which
 * service intent was started or stopped and what AppPreferences holds. The third builds
 * LocationService from the intent that MainActivity started and feeds it simulated locations. It
 * reads each resulting request from a MockWebServer and checks that destroying the service
 * unregisters it.
 */
package com.melnobex.marley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = TestSupport.prefs(TestSupport.SESSION);
    }

    /**
     * Opens the settings dialog with the floating button, idles the main looper so the dialog is
     * shown, and returns its GPS switch.
     */
    private View gpsSwitch(MainActivity activity) {
        activity.findViewById(R.id.fabSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.switchGpsTracking);
    }

    @Test
    public void gpsSwitchStartsServiceWithPersonIdAndStopsIt() {
        // With every location permission granted, one tap is expected to start the service at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        View gpsSwitch = gpsSwitch(Robolectric.buildActivity(MainActivity.class).setup().get());

        gpsSwitch.performClick();
        // The started intent must name LocationService and carry person_id "7" from the session.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("person_id"));
        assertTrue(prefs.isGpsTrackingEnabled());

        // A second tap switches tracking off: the service is stopped and the setting is saved as
        // false.
        gpsSwitch.performClick();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.isGpsTrackingEnabled());
    }

    @Test
    public void refusedLocationPermissionLeavesGpsOff() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        gpsSwitch(activity).performClick();
        // The refusal is delivered by calling onRequestPermissionsResult directly with request
        // code 1001 and both location permissions denied. Tracking must stay off and no service
        // may start.
        activity.onRequestPermissionsResult(1001,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.isGpsTrackingEnabled());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eachFixReachesServerWithTokenEvenAfterFailedSend() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With tracking already enabled, building MainActivity is expected to start the service by
        // itself; that intent is then used to build the service.
        prefs.setGpsTrackingEnabled(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        MockWebServer server = TestSupport.startServer();
        // The first send gets HTTP 500 and the second succeeds, which shows that a failed send
        // does not stop later locations.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{}"));
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        try {
            for (int i = 0; i < 2; i++) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(52.5 + i);
                fix.setLongitude(13.25);
                fix.setAccuracy(4.5f);
                // Each pass moves latitude by one degree and time by one minute; for i = 1 that
                // gives latitude 53.5 and time 1700000060000. Elapsed times one minute apart keep
                // the second location beyond the service's 10 s minimum interval.
                fix.setTime(1700000000000L + i * 60000);
                fix.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(i + 1));
                shadowOf(locationManager).simulateLocation(fix);
                // Idling the main looper delivers the simulated location to the listener before
                // the test waits on the server.
                shadowOf(Looper.getMainLooper()).idle();
                // A bounded wait: if no request arrives, this returns null and the test fails
                // instead of hanging.
                RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
                assertEquals("/marley/api/location", request.getPath());
                assertEquals("Bearer tok-1", request.getHeader("Authorization"));
                // The body must match exactly, field order included, with the values just set and
                // the person id from the session.
                assertEquals("{\"person_id\":\"7\",\"latitude\":" + (52.5 + i) + ",\"longitude\":13.25,\"accuracy\":4.5,\"time\":"
                        + (1700000000000L + i * 60000) + "}", request.getBody().readUtf8());
            }
            controller.destroy();
            // After destroy, the service must no longer be registered for updates.
            assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        } finally {
            // The server is shut down even when an assertion fails.
            server.shutdown();
        }
    }
}
