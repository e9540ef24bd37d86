/*
 * Reads the entered username and password and posts them, form-encoded, to the portal on a
 * background thread. The JSON reply decides the outcome. When its "error" field is 0, the "data"
 * profile fields are committed to the "login" preferences, and MainActivity is started on the UI
 * thread. Any other reply shows the reply's "message" as a toast. A thrown exception shows "Sign
 * in failed" with the exception's message.
 */
package com.oblarex.arduinoupgrade;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Signs the user in to the portal and keeps the profile in the "login" preferences.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read again on each click, so a click always sends the current field
     * contents.
     */
    EditText etUsername, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.editUsername);
        etPassword = findViewById(R.id.editPassword);
        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the username is trimmed, so leading or trailing spaces in the password are
                // sent as typed.
                doLogin(etUsername.getText().toString().trim(), etPassword.getText().toString());
            }
        });
    }

    /**
     * Returns at once, because the request runs on its own thread; Android does not allow network
     * calls on the main thread. The result reaches the screen only through runOnUiThread. Each
     * call starts a separate thread.
     */
    public void doLogin(final String username, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL loginURL = new URL(ListoCommon.serverBase + ListoCommon.loginURL);
                    HttpURLConnection con = (HttpURLConnection) loginURL.openConnection();
                    con.setRequestMethod("POST");
                    // POST with output enabled lets the form body be written to the connection
                    // before the reply is read.
                    con.setDoOutput(true);
                    // Encoding keeps '&' and '=' inside a value from splitting the form, so a
                    // password "a&b" is sent as "a%26b".
                    String body = "username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8");
                    OutputStream os = con.getOutputStream();
                    os.write(body.getBytes("utf-8"));
                    // The body has to be complete before getInputStream, which sends the request
                    // and waits for the reply.
                    os.close();
                    // HttpURLConnection throws an IOException here for an error HTTP status, and
                    // that ends in the catch block below.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String wholeResponse = "", line = "";
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with newlines, which the JSON parser treats as
                        // whitespace.
                        wholeResponse += line + "\n";
                    }
                    reader.close();
                    final JSONObject jot = new JSONObject(wholeResponse);
                    // getInt throws if "error" is missing or not a number, which also leads to the
                    // failure toast.
                    final boolean signedIn = jot.getInt("error") == 0;
                    if (signedIn) {
                        // A missing profile field throws before commit, so the preferences are
                        // left unchanged.
                        JSONObject data = jot.getJSONObject("data");
                        SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
                        editor.putBoolean("logged_in", true);
                        editor.putString("username", data.getString("username"));
                        editor.putString("firstname", data.getString("firstname"));
                        editor.putString("lastname", data.getString("lastname"));
                        editor.putInt("level", data.getInt("level"));
                        // commit writes synchronously on this worker thread, so the profile is
                        // stored before MainActivity is started and reads it.
                        editor.commit();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (signedIn) {
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                // Finishing removes the login screen, so Back from the main screen
                                // does not return to it.
                                finish();
                            } else {
                                // optString gives an empty string when the reply has no "message".
                                Toast.makeText(LoginActivity.this, jot.optString("message"), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (final Exception ex) {
                    // Covers network, HTTP and JSON failures alike.
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "Sign in failed: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }
}
