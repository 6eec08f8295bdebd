/*
 * Keeps the app's settings and the signed-in session in one private SharedPreferences file.
 * saveSession always puts the session JSON in a static field that lasts as long as the process,
 * and writes it to disk only when the user asked to stay logged in. Every reader goes through
 * getSessionJson, which prefers the in-memory copy. The person name, id and token are parsed from
 * that JSON again on each call. Settings are booleans and millisecond timeouts, read with defaults
 * when unset.
 */
package com.melnobex.marley;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and the signed-in session, on SharedPreferences. The session is the
 * server's sign-in answer, kept as the JSON it came in; name, person id and token are read from it.
 */
public class AppPreferences {
    private static final String PREFS_NAME = "marley_prefs";
    private static final String KEY_SESSION = "session_json";
    private static final String KEY_GPS_ENABLED = "gps_tracking_enabled";
    private static final String KEY_VOICE_ENABLED = "voice_enabled";
    private static final String KEY_SILENCE_TIMEOUT = "silence_timeout_ms";
    private static final String KEY_FOLLOW_UP_TIMEOUT = "follow_up_timeout_ms";

    // A session saved without "keep me logged in" lives only here, as long as the app's process.
    private static String processSession;

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removing the disk copy when keepLoggedIn is false matters: otherwise a session kept by an
     * earlier sign-in would come back after a restart, even though the user has since signed in
     * without the box ticked.
     */
    public void saveSession(String sessionJson, boolean keepLoggedIn) {
        processSession = sessionJson;
        if (keepLoggedIn) {
            prefs.edit().putString(KEY_SESSION, sessionJson).apply();
        } else {
            prefs.edit().remove(KEY_SESSION).apply();
        }
    }

    public boolean hasSession() {
        return getSessionJson() != null;
    }

    public String getSessionJson() {
        // After a process restart the static field is null, so only a kept session returns; one
        // saved without keep-me-logged-in then reads as null and hasSession gives false.
        return processSession != null ? processSession : prefs.getString(KEY_SESSION, null);
    }

    /**
     * Both copies must go, because clearing only the static field would let getSessionJson fall
     * back to a kept copy on disk.
     */
    public void clearSession() {
        processSession = null;
        prefs.edit().remove(KEY_SESSION).apply();
    }

    public String getPersonName() {
        return sessionField("name");
    }

    public String getPersonId() {
        return sessionField("person_id");
    }

    public String getSessionToken() {
        return sessionField("token");
    }

    private String sessionField(String key) {
        String sessionJson = getSessionJson();
        if (sessionJson == null) {
            return null;
        }
        try {
            JSONObject session = new JSONObject(sessionJson);
            // isNull covers both a missing key and a JSON null, so neither comes back as the text
            // "null". Other values go through getString, which turns a number such as 7 into "7".
            // Session text that does not parse yields null for every field instead of throwing.
            return session.isNull(key) ? null : session.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isGpsTrackingEnabled() {
        return prefs.getBoolean(KEY_GPS_ENABLED, false);
    }

    public void setGpsTrackingEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_GPS_ENABLED, enabled).apply();
    }

    public boolean isVoiceEnabled() {
        return prefs.getBoolean(KEY_VOICE_ENABLED, false);
    }

    public void setVoiceEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_VOICE_ENABLED, enabled).apply();
    }

    public int getSilenceTimeout() {
        // Unset values default to 2000 ms of silence here and 30000 ms for follow-up below.
        return prefs.getInt(KEY_SILENCE_TIMEOUT, 2000);
    }

    public void setSilenceTimeout(int milliseconds) {
        prefs.edit().putInt(KEY_SILENCE_TIMEOUT, milliseconds).apply();
    }

    public int getFollowUpTimeout() {
        return prefs.getInt(KEY_FOLLOW_UP_TIMEOUT, 30000);
    }

    public void setFollowUpTimeout(int milliseconds) {
        prefs.edit().putInt(KEY_FOLLOW_UP_TIMEOUT, milliseconds).apply();
    }
}
