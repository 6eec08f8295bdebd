/*
 * Robolectric tests of the sign-in screen against a MockWebServer, with each test starting without
 * a session. They fill the form and click the button, then wait for the asynchronous answer. After
 * that they check the request body, what both AppPreferences and the raw preferences file hold,
 * and which activity was opened.
 */
package com.melnobex.marley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private MockWebServer server;
    private AppPreferences prefs;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        prefs = TestSupport.prefs(null);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Sets both fields and the keep-logged-in box, then clicks. Callers must wait before checking
     * results, because the answer arrives asynchronously.
     */
    private void signIn(String name, String password, boolean keepLoggedIn) {
        ((EditText) activity.findViewById(R.id.editName)).setText(name);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkKeepLoggedIn)).setChecked(keepLoggedIn);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Reads the disk copy directly and skips AppPreferences' in-memory session, so the tests can
     * tell a kept session from a process-only one.
     */
    private String storedSession() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("marley_prefs", Context.MODE_PRIVATE)
                .getString("session_json", null);
    }

    @Test
    public void signInSavesSessionAndOpensMain() throws Exception {
        server.enqueue(new MockResponse().setBody(TestSupport.SESSION));
        signIn("ana", "pw1", true);
        // The progress bar is visible right after the click, before any answer is back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // The activity finishing marks the end of the success path.
        TestSupport.waitFor(activity::isFinishing);
        RecordedRequest request = server.takeRequest();
        assertEquals("/marley/api/login", request.getPath());
        assertEquals("{\"name\":\"ana\",\"password\":\"pw1\"}", request.getBody().readUtf8());
        assertEquals(TestSupport.SESSION, storedSession());
        assertEquals("7", prefs.getPersonId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutKeepLoggedInSessionLastsOnlyWhileProcessRuns() throws Exception {
        server.enqueue(new MockResponse().setBody(TestSupport.SESSION));
        signIn("ana", "pw1", false);
        TestSupport.waitFor(activity::isFinishing);
        // hasSession is true through the process copy while storedSession shows nothing on disk.
        assertTrue(prefs.hasSession());
        assertNull(storedSession());
    }

    @Test
    public void emptyFieldOrRefusalShowsMessage() throws Exception {
        TextView textError = activity.findViewById(R.id.textError);
        // An empty password is caught before sending: the message shows and the server gets no
        // request.
        signIn("ana", "", true);
        assertEquals(View.VISIBLE, textError.getVisibility());
        assertEquals("Please enter your name and password", textError.getText().toString());
        assertEquals(0, server.getRequestCount());

        // The test expects the error field of a 401 body to become the shown message, with no
        // session saved and the screen kept open.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error\":\"Wrong name or password\"}"));
        signIn("ana", "wrong", true);
        // The progress bar going away marks the end of the error path.
        TestSupport.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Wrong name or password", textError.getText().toString());
        assertFalse(prefs.hasSession());
        assertFalse(activity.isFinishing());
    }
}
