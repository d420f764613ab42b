/*
 * Signs an existing user in with an email and password after checking that both fields are filled
 * and contain no whitespace. On success it binds the device installation to the user, subscribes
 * to the push channel of the user's lowercased Location, and opens CurrentReport once the
 * installation save returns. These are the same steps MainMenuScreen takes for a user who is
 * already signed in. On failure a non-cancelable list lets the user retry, go to sign-up, or
 * request a password reset for the typed email.
 */
package firstresponse.appcamp.firstresponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

public class SignInScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_screen);

        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
        Button signinBtn = (Button) findViewById(R.id.signInBtn);
        final EditText emailAddress = (EditText) findViewById(R.id.emailText);
        final EditText password = (EditText) findViewById(R.id.passText);

        // Order matters: the failure dialog's handler maps index 0 and index 1 to the first two
        // entries and any other index to the third.
        final String[] options = {"Try Again", "Sign Up", "Reset Password"};

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent cancelBtnPressed = new Intent(SignInScreen.this, MainMenuScreen.class);

                startActivity(cancelBtnPressed);
            }
        });

        signinBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
             // Set if either field holds any whitespace character, including tabs and newlines;
             // e.g. "ab c" stops the first scan at the space.
             boolean whiteSpace = false;

                char [] chars = emailAddress.getText().toString().toCharArray();
                for (char c : chars) {
                    if (Character.isWhitespace(c)) {
                        whiteSpace = true;
                        break;
                    }

                }
                chars = password.getText().toString().toCharArray();
                for (char c : chars) {
                    if (Character.isWhitespace(c)) {
                        whiteSpace = true;
                        break;
                    }

                }
                // The empty check comes first, so an empty field reports missing input even when
                // the other field contains spaces.
                if (emailAddress.getText().toString().equals("") || password.getText().toString().equals("")) {
                    Context context = getApplicationContext();
                    CharSequence text = "Please Fill In Both Fields";
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                } else if(whiteSpace){
                        Context context = getApplicationContext();
                        CharSequence text = "Email and Password Cannot Contain Spaces";
                        int duration = Toast.LENGTH_SHORT;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();

                } else{
                    // The email field's text is sent as the username argument of the Parse login.
                    ParseUser.logInInBackground(String.valueOf(emailAddress.getText()), String.valueOf(password.getText()), new LogInCallback() {
                        @Override
                        public void done(final ParseUser user, ParseException e) {
                            // A null user means the login failed; e is not shown, and the dialog
                            // below offers next steps instead.
                            if (user != null) {
                                Context context = getApplicationContext();
                                CharSequence text = "Signing you in...";
                                int duration = Toast.LENGTH_SHORT;

                                Toast toast = Toast.makeText(context, text, duration);
                                toast.show();

                                final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
                                currentInstallation.put("UserID", user.getObjectId());
                                currentInstallation.put("Location", user.get("Location"));
                                // The user's Location field must be set, since toString is called
                                // on it; the lowercased value names the channel ReportScreen
                                // pushes to.
                                ParsePush.subscribeInBackground(user.get("Location").toString().toLowerCase());
                                // CurrentReport opens when the save returns, without checking e;
                                // this screen is not finished.
                                currentInstallation.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        Intent toCurrentReport = new Intent(SignInScreen.this, CurrentReport.class);
                                        startActivity(toCurrentReport);
                                    }
                                });

                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(SignInScreen.this);
                                builder.setTitle("Sign-In Failed:")
                                        .setCancelable(false)
                                        .setItems(options, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Try Again relaunches this screen and finishes the
                                                // current one, so the user gets empty fields.
                                                if (which == 0) {
                                                    Intent intent = new Intent(SignInScreen.this, SignInScreen.class);
                                                    startActivity(intent);
                                                    finish();
                                                } else if (which == 1) {
                                                    Intent intent = new Intent(SignInScreen.this, SignUpScreen.class);
                                                    startActivity(intent);
                                                    finish();
                                                } else {
                                                    ParseUser.requestPasswordResetInBackground(String.valueOf(emailAddress.getText()), new RequestPasswordResetCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            Context context = getApplicationContext();
                                                            // On failure the server's error text is shown, e.g.
                                                            // "Reset Failed: " followed by e.getMessage().
                                                            CharSequence text = e == null ? "Reset Email Sent" : "Reset Failed: " + e.getMessage();
                                                            int duration = Toast.LENGTH_SHORT;

                                                            Toast toast = Toast.makeText(context, text, duration);
                                                            toast.show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                builder.show();
                            }
                        }
                    });
                }
            }
        });

    }
}
