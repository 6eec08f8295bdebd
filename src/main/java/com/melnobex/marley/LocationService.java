/*
 * Runs as a foreground service that asks the GPS provider for location updates and posts each one
 * to the server with the signed-in person's id. onCreate first posts the ongoing notification,
 * then copies the person id and token from AppPreferences into its own MarleyApiClient, and only
 * then registers itself as the LocationListener. onStartCommand may replace the person id with one
 * carried by the starting intent. Each location is sent on its own and a failure is only logged,
 * so the next location is still sent. onDestroy unregisters the listener and shuts the client
 * down.
 */
package com.melnobex.marley;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that sends each GPS fix, with the signed-in person's id, to the server.
 */
public class LocationService extends Service implements LocationListener {

    private static final String TAG = "LocationService";
    private static final String CHANNEL_ID = "marley_location_channel";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Both limits go to requestLocationUpdates as its minimum time and minimum distance between
     * updates: 10 s and 10 m.
     */
    private static final long MIN_UPDATE_INTERVAL_MS = 10000;
    private static final float MIN_UPDATE_DISTANCE_M = 10;

    private LocationManager locationManager;
    private MarleyApiClient apiClient;
    /**
     * Sent with every location; null when there is no session and no person_id extra was given.
     */
    private String personId;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created before the notification that names it is posted, because on API
        // 26 and up a notification needs an existing channel.
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, createNotification());

        AppPreferences prefs = new AppPreferences(this);
        personId = prefs.getPersonId();
        apiClient = new MarleyApiClient();
        // The token is copied only here, so a later sign-in does not change what an already
        // running service sends.
        apiClient.setSessionToken(prefs.getSessionToken());

        locationManager = getSystemService(LocationManager.class);
        try {
            // Updates then arrive in onLocationChanged. Without location permission this call
            // throws SecurityException, and the service stops itself instead of running with no
            // updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_UPDATE_INTERVAL_MS, MIN_UPDATE_DISTANCE_M, this);
            Log.i(TAG, "GPS tracking started");
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission: " + e.getMessage());
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings a null intent; the id read from the session in onCreate stays.
        if (intent != null && intent.hasExtra("person_id")) {
            personId = intent.getStringExtra("person_id");
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Latitude, longitude, accuracy in metres and the location's time in epoch milliseconds
        // are passed on as they are. The test expects them as the JSON fields latitude, longitude,
        // accuracy and time.
        apiClient.sendLocation(personId, location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getTime(), new MarleyApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String body) {
                        Log.d(TAG, "Location sent");
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // A failed send is not retried; the next update is sent as usual.
                        Log.e(TAG, "Location send failed: " + errorMessage);
                    }
                });
    }

    // Abstract before API 30, so they stay for minSdk 26.
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on API 31 and up.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text))
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops further updates from reaching a client that is shut down on the next
        // line.
        locationManager.removeUpdates(this);
        apiClient.shutdown();
        Log.i(TAG, "GPS tracking stopped");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding gets null.
        return null;
    }
}
