/*
 * Wraps the assistant server's HTTP API for an Android app. Each public call queues blocking
 * OkHttp work on one background thread and hands the outcome back on the main thread through a
 * callback. sendVoiceText chains two requests, chat and then speech synthesis. login and
 * sendLocation build a JSON body and go through the shared post helper. Every request gets a
 * bearer header when a session token is set, and shutdown stops the background thread and the HTTP
 * client's pools.
 */
package com.melnobex.marley;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MarleyApiClient {
    private static final String TAG = "MarleyApiClient";
    // A setting, read once: -Dmarley.baseUrl points the app at another server.
    private static final String BASE_URL = System.getProperty("marley.baseUrl", "https://assistant.example/marley");



    private final OkHttpClient httpClient;
    /**
     * A single thread means queued requests run one at a time, in the order they were submitted,
     * so a slow voice round trip delays a later location post.
     */
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final Gson gson;

    /**
     * Null means requests go out without an Authorization header. The field is read when each
     * queued request is built on the background thread, not when the call is made.
     */
    private String sessionToken;

    public void setSessionToken(String token) {
        this.sessionToken = token;
    }

    public interface VoiceResponseCallback {
        void onSuccess(String originalText, String responseText, String audioUrl, Double wakeScore, Double threshold);
        void onError(String errorMessage);
    }

    public interface ResponseCallback {
        void onSuccess(String body);
        void onError(String errorMessage);
    }

    /**
     * A read may wait up to 120 seconds before OkHttp throws an IOException, which reaches callers
     * as a "Network error: " message.
     */
    public MarleyApiClient() {
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.gson = new Gson();
    }


    /**
     * The chat reply's "response" text is fed into the TTS request, so speech is only requested
     * for a non-empty reply. Both onSuccess paths here pass null for wakeScore and threshold.
     */
    public void sendVoiceText(String text, VoiceResponseCallback callback) {
        executor.execute(() -> {
            try {
                // Step 1: Call the chat API
                Log.d(TAG, "Sending chat message: " + text);

                JsonObject chatRequestBody = new JsonObject();
                chatRequestBody.addProperty("message", text);
                // Every voice request uses this same fixed session id, whatever token is set.
                chatRequestBody.addProperty("session_id", "android_voice");

                Request.Builder chatRequestBuilder = new Request.Builder()
                        .url(BASE_URL + "/api/chat")
                        .post(RequestBody.create(chatRequestBody.toString(), MediaType.parse("application/json")));

                // Add auth header if available
                if (sessionToken != null) {
                    chatRequestBuilder.addHeader("Authorization", "Bearer " + sessionToken);
                }

                Request chatRequest = chatRequestBuilder.build();

                String responseText = "";

                try (Response chatResponse = httpClient.newCall(chatRequest).execute()) {
                    // The body is read before the status check because parseError needs it, and
                    // OkHttp lets a body be read only once.
                    String chatBodyString = chatResponse.body() != null ? chatResponse.body().string() : "";

                    if (!chatResponse.isSuccessful()) {
                        Log.e(TAG, "Chat request failed: " + chatResponse.code());
                        String errorMsg = parseError(chatBodyString, chatResponse);
                        mainHandler.post(() -> callback.onError(errorMsg));
                        return;
                    }

                    // Parse chat response to get text
                    JsonObject chatJson = gson.fromJson(chatBodyString, JsonObject.class);
                    // A missing "response" key yields "", which stops the flow below with an
                    // error. A body that is not a JSON object throws instead and ends up in the
                    // generic catch.
                    responseText = chatJson.has("response") ? chatJson.get("response").getAsString() : "";

                    Log.d(TAG, "Chat response: " + responseText);
                }

                // An empty reply reports an error and makes no TTS call.
                if (responseText.isEmpty()) {
                    mainHandler.post(() -> callback.onError("Empty response from server"));
                    return;
                }

                // Step 2: Call the TTS API to get audio
                JsonObject ttsRequestBody = new JsonObject();
                ttsRequestBody.addProperty("text", responseText);
                ttsRequestBody.addProperty("voice", "ryan-high");

                Request.Builder requestBuilder = new Request.Builder()
                        .url(BASE_URL + "/api/tts")
                        .post(RequestBody.create(ttsRequestBody.toString(), MediaType.parse("application/json")));

                // Add auth header if available
                if (sessionToken != null) {
                    requestBuilder.addHeader("Authorization", "Bearer " + sessionToken);
                }

                Request ttsRequest = requestBuilder.build();

                try (Response ttsResponse = httpClient.newCall(ttsRequest).execute()) {
                    String ttsBodyString = ttsResponse.body() != null ? ttsResponse.body().string() : "";

                    if (!ttsResponse.isSuccessful()) {
                        Log.e(TAG, "TTS request failed: " + ttsResponse.code());
                        // Still return the text response even if TTS fails
                        final String finalResponseText = responseText;
                        // A failed TTS call still counts as success: the caller gets the reply
                        // text with a null audioUrl, and the TTS error body is dropped.
                        mainHandler.post(() -> callback.onSuccess(text, finalResponseText, null, null, null));
                        return;
                    }

                    // Parse TTS response to get audio URL
                    JsonObject ttsJson = gson.fromJson(ttsBodyString, JsonObject.class);
                    // A successful TTS answer without "audio_url" gives "" rather than null, so
                    // callers can tell this case from a failed TTS call.
                    String audioUrl = ttsJson.has("audio_url") ? ttsJson.get("audio_url").getAsString() : "";

                    Log.d(TAG, "TTS audio URL: " + audioUrl);

                    // responseText is reassigned above, so it is not effectively final; the lambda
                    // needs this final copy.
                    final String finalResponseText = responseText;
                    mainHandler.post(() -> callback.onSuccess(
                            text,
                            finalResponseText,
                            audioUrl,
                            null,
                            null
                    ));
                }

            } catch (IOException e) {
                // Covers failures while connecting, sending or reading either body; the catch
                // below takes JSON parsing faults and null results from fromJson.
                Log.e(TAG, "Network error: " + e.getMessage());
                mainHandler.post(() -> callback.onError("Network error: " + e.getMessage()));
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error: " + e.getMessage());
                mainHandler.post(() -> callback.onError("Error: " + e.getMessage()));
            }
        });
    }

    /** Signs in; onSuccess gets the session, such as {"token","person_id","name"}, as JSON. */
    public void login(String name, String password, ResponseCallback callback) {
        // The session JSON is passed to onSuccess untouched. setSessionToken has to be called with
        // its token for later requests to carry the header.
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("password", password);
        post("/api/login", body, callback);
    }

    /**
     * time is sent exactly as given, with no unit conversion, and accuracy is sent as a float
     * number.
     */
    public void sendLocation(String personId, double latitude, double longitude, float accuracy,
                             long time, ResponseCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("person_id", personId);
        body.addProperty("latitude", latitude);
        body.addProperty("longitude", longitude);
        body.addProperty("accuracy", accuracy);
        body.addProperty("time", time);
        post("/api/location", body, callback);
    }

    /**
     * Returns at once. Exactly one callback, onSuccess with the answer's body or onError, is
     * posted to the main thread for each call.
     */
    private void post(String path, JsonObject body, ResponseCallback callback) {
        executor.execute(() -> {
            Request.Builder requestBuilder = new Request.Builder()
                    .url(BASE_URL + path)
                    .post(RequestBody.create(body.toString(), MediaType.parse("application/json")));
            if (sessionToken != null) {
                requestBuilder.addHeader("Authorization", "Bearer " + sessionToken);
            }
            try (Response response = httpClient.newCall(requestBuilder.build()).execute()) {
                // Read before the status check so that parseError can use the body on failure.
                String bodyString = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    Log.e(TAG, path + " failed: " + response.code());
                    String errorMsg = parseError(bodyString, response);
                    mainHandler.post(() -> callback.onError(errorMsg));
                    return;
                }
                // The body is not parsed here; callers decode the JSON themselves.
                mainHandler.post(() -> callback.onSuccess(bodyString));
            } catch (IOException e) {
                Log.e(TAG, "Network error: " + e.getMessage());
                mainHandler.post(() -> callback.onError("Network error: " + e.getMessage()));
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error: " + e.getMessage());
                mainHandler.post(() -> callback.onError("Error: " + e.getMessage()));
            }
        });
    }

    /**
     * Uses the server's "error" field when there is one, for example {"error":"bad password"}
     * gives "bad password". An empty body, a body that is not JSON, or one without that key falls
     * back to the status line, such as "HTTP 401: " plus the response message.
     */
    private String parseError(String body, Response response) {
        try {
            if (body != null && !body.isEmpty()) {
                JsonObject json = gson.fromJson(body, JsonObject.class);
                if (json.has("error")) {
                    return json.get("error").getAsString();
                }
            }
        } catch (Exception e) {
            // Ignore parse errors
        }
        return "HTTP " + response.code() + ": " + response.message();
    }

    /**
     * Work already queued still runs under ExecutorService.shutdown. Any later call to
     * sendVoiceText or post makes execute throw RejectedExecutionException on the caller's thread.
     * Finally, idle pooled connections are closed.
     */
    public void shutdown() {
        executor.shutdown();
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
    }
}
