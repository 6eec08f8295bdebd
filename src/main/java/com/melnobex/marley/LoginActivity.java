/*
 * Shows the sign-in form, checks that both fields are filled and sends name and password through
 * MarleyApiClient. While the request runs, the progress bar shows and the button is disabled, so a
 * second tap cannot send again. On success the session JSON is saved, on disk only if the box is
 * ticked, and the screen hands over to MainActivity and finishes. On error the form is enabled
 * again and the server's message is shown.
 */
package com.melnobex.marley;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Signs in with name and password, saves the server's session and opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText editName;
    private EditText editPassword;
    private CheckBox checkKeepLoggedIn;
    private Button btnLogin;
    private ProgressBar progressBar;
    private TextView textError;

    private AppPreferences prefs;
    private MarleyApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        prefs = new AppPreferences(this);
        apiClient = new MarleyApiClient();

        editName = findViewById(R.id.editName);
        editPassword = findViewById(R.id.editPassword);
        checkKeepLoggedIn = findViewById(R.id.checkKeepLoggedIn);
        btnLogin = findViewById(R.id.btnLogin);
        progressBar = findViewById(R.id.progressBar);
        textError = findViewById(R.id.textError);

        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // Only the name is trimmed; the password is sent exactly as typed, spaces included.
        String name = editName.getText().toString().trim();
        String password = editPassword.getText().toString();
        if (name.isEmpty() || password.isEmpty()) {
            showError("Please enter your name and password");
            return;
        }

        textError.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        btnLogin.setEnabled(false);

        apiClient.login(name, password, new MarleyApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String sessionJson) {
                // The checkbox is read when the answer arrives, so ticking it while the request
                // runs still counts.
                prefs.saveSession(sessionJson, checkKeepLoggedIn.isChecked());
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes the login screen, so Back from MainActivity does not return to
                // it.
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                btnLogin.setEnabled(true);
                showError(errorMessage);
            }
        });
    }

    private void showError(String message) {
        textError.setText(message);
        textError.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // The activity owns its client and shuts it down when it is destroyed, including when it
        // finishes after a successful sign-in.
        apiClient.shutdown();
        super.onDestroy();
    }
}
