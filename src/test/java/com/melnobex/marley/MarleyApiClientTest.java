/*
 * Tests MarleyApiClient's voice flow against a MockWebServer. sendVoiceText posts the text to the
 * chat endpoint and, when a reply comes back, asks the TTS endpoint for audio. The send helper
 * waits for the asynchronous callback and returns its result as a pair. The cases check request
 * paths, bodies and the bearer header, and how chat errors and an empty reply become onError
 * messages. The last case checks that a failed TTS request still delivers the reply, with a null
 * audio URL.
 */
package com.melnobex.marley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MarleyApiClientTest {
    private MockWebServer server;
    /**
     * One client per test instance; tearDown shuts it down after each test.
     */
    private final MarleyApiClient client = new MarleyApiClient();
    private String[] answer;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        client.shutdown();
        server.shutdown();
    }

    /** Sends the text and returns {reply, audio URL} from onSuccess, or {"error", message}. */
    private String[] send(String text) throws Exception {
        // Reset before each send so waitFor cannot pick up the previous call's answer.
        answer = null;
        client.sendVoiceText(text, new MarleyApiClient.VoiceResponseCallback() {
            @Override
            public void onSuccess(String originalText, String responseText, String audioUrl, Double wakeScore, Double threshold) {
                answer = new String[]{responseText, audioUrl};
            }

            @Override
            public void onError(String errorMessage) {
                answer = new String[]{"error", errorMessage};
            }
        });
        TestSupport.waitFor(() -> answer != null);
        return answer;
    }

    @Test
    public void chatThenTtsGiveReplyAndAudioUrlWithToken() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"response\":\"It is noon\"}"));
        server.enqueue(new MockResponse().setBody("{\"audio_url\":\"http://host/a.wav\"}"));
        // A token set before sending must appear as a Bearer header on both the chat and the TTS
        // request.
        client.setSessionToken("tok-1");
        String[] result = send("what time is it");
        assertEquals("It is noon", result[0]);
        assertEquals("http://host/a.wav", result[1]);

        RecordedRequest chat = server.takeRequest();
        assertEquals("/marley/api/chat", chat.getPath());
        assertEquals("Bearer tok-1", chat.getHeader("Authorization"));
        // The chat body carries session_id android_voice, and the TTS body below sends the reply
        // text with voice ryan-high.
        assertEquals("{\"message\":\"what time is it\",\"session_id\":\"android_voice\"}", chat.getBody().readUtf8());
        RecordedRequest tts = server.takeRequest();
        assertEquals("/marley/api/tts", tts.getPath());
        assertEquals("Bearer tok-1", tts.getHeader("Authorization"));
        assertEquals("{\"text\":\"It is noon\",\"voice\":\"ryan-high\"}", tts.getBody().readUtf8());
    }

    @Test
    public void chatErrorsAndEmptyReplyGiveOnError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error\":\"Not signed in\"}"));
        // The error field of a 401 body becomes the message, and with no token set the request has
        // no Authorization header.
        assertEquals("Not signed in", send("hi")[1]);
        assertNull(server.takeRequest().getHeader("Authorization"));

        server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
        // A body that is not JSON gives the status code with MockWebServer's reason phrase
        // instead.
        assertEquals("HTTP 503: Server Error", send("hi")[1]);

        server.enqueue(new MockResponse().setBody("{\"response\":\"\"}"));
        // An empty reply counts as an error, and no TTS request follows: three sends made only
        // three requests.
        assertEquals("Empty response from server", send("hi")[1]);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void ttsFailureStillGivesReplyWithoutAudio() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"response\":\"Hello\"}"));
        // The TTS request fails with 500, yet onSuccess still gets the chat reply with a null
        // audio URL.
        server.enqueue(new MockResponse().setResponseCode(500));
        String[] result = send("hi");
        assertEquals("Hello", result[0]);
        assertNull(result[1]);
    }
}
