/*
 * A login form that prefills the saved username and password and, given a valid email and a
 * non-blank password, saves both to the default preferences and closes. The loginToVr flag is
 * reset to false on each creation and set to true only on that successful path, so reading it
 * after this screen shows whether credentials were submitted. Back is intercepted to show the
 * missing-username dialog instead of leaving the screen.
 */
package com.renrerix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


public class LoginActivity extends AppCompatActivity {

    /** The saved password: it is stored with each half reversed, and reversing the halves again restores it. */
    public static String storedPassword(SharedPreferences prefs) {
        // Worked example: a stored "baedc" has length 5, so it splits at 2 into "ba" and "edc" and
        // comes back as "ab" + "cde", that is "abcde". An empty stored value returns an empty
        // string.
        String stored = prefs.getString("password", "");
        return new StringBuilder(stored.substring(0, stored.length() / 2)).reverse().toString()
                + new StringBuilder(stored.substring(stored.length() / 2)).reverse();
    }
    public static final String TAG = LoginActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText usernameEdit = findViewById(R.id.username);
        final EditText passwordEdit = findViewById(R.id.password_edit);
        final Button loginButton = findViewById(R.id.login);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putBoolean("loginToVr", false);
        prefsEditor.commit();

        // A saved username needs at least two characters to be prefilled, while the password below
        // needs only one.
        if (prefs.getString("username", "").length() > 1)
        {
            usernameEdit.setText(prefs.getString("username", ""));
        }

        if (prefs.getString("password", "").length() > 0)
            {
            passwordEdit.setText(storedPassword(prefs));
            }

        // The button is enabled from the start and never disabled here, so the checks in the click
        // handler are what stop invalid input.
        loginButton.setEnabled(true);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A valid email with a blank password does nothing: nothing is saved and no dialog
                // appears. Only an invalid email shows the dialog.
                if (isValidEmail(usernameEdit.getText().toString())) {
                    if (isNotBlank(passwordEdit.getText().toString())) {
                        // Store the password with each half reversed, so it is not kept as plain text.
                        String password = passwordEdit.getText().toString();

                        // Writes through the application context, which reaches the same default
                        // preferences file as prefs.
                        SharedPreferences.Editor passwordEditor = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getContext()).edit();
                        // Splits at length / 2, so with an odd length the second half gets the
                        // extra character: "abcde" becomes "ab" and "cde" and is stored as
                        // "baedc".
                        StringBuilder sub1 = new StringBuilder(password.substring(0, password.length() / 2));
                        StringBuilder sub2 = new StringBuilder(password.substring(password.length() / 2));

                        sub1 = sub1.reverse();
                        sub2 = sub2.reverse();
                        password = sub1.toString() + sub2.toString();

                        passwordEditor.putString("password", password);
                        passwordEditor.commit();

                        prefsEditor.putString("username", usernameEdit.getText().toString());
                        prefsEditor.commit();


                        prefsEditor.putBoolean("loginToVr", true);
                        prefsEditor.commit();

                        Log.d(TAG, "EvtaBex - LoginActivity - returning to MainActivity with RESULT_OK");
                        LoginActivity.this.finish();
                    }
                }
                else
                {
                    showMissingUsernameDialog();
                }
            }
        });

        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This watcher can only enable the button; an invalid address marks the field with
                // an error instead.
                if (isValidEmail(charSequence.toString())) {
                    if (isNotBlank(passwordEdit.getText().toString())) {
                        loginButton.setEnabled(true);
                    }
                } else {
                    usernameEdit.setError(getString(R.string.invalid_username));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The same enable rule as the username watcher, applied from the password side,
                // with no error shown.
                if (isValidEmail(usernameEdit.getText().toString()) && isNotBlank(charSequence.toString())) {
                    loginButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false leaves the IME action unhandled here, so the keyboard's default
                // behaviour applies.
                return false;
            }
        });
    }

    public boolean isValidEmail(String value) {
        // The "@" test is a quick first filter; the whole value must then match the platform email
        // pattern. null gives false.
        return ((value != null) && (value.contains("@")) && (Patterns.EMAIL_ADDRESS.matcher(value).matches()));
    }

    public boolean isNotBlank(String value) {
        // Whitespace-only text such as "   " trims to empty and counts as blank.
        return ((value != null) && (value.trim().length() > 0));
    }

    @Override
    public void onBackPressed()
        {
        // Does not call super, so back never closes the login screen; only a successful login
        // finishes it.
        showMissingUsernameDialog();
        }

    public final void showMissingUsernameDialog()
        {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.login_no_username_title));
        builder.setMessage(getString(R.string.login_no_username_message))
                .setCancelable(false);
        builder.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
        public void onClick(DialogInterface dialog, int which) {
        }
        });
        AlertDialog alert = builder.create();
        if (!this.isFinishing())
            {
            alert.show();
            }
        }
}
