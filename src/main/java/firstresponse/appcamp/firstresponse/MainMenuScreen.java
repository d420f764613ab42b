/*
 * Acts as the entry screen. On first launch it shows a terms dialog that must be accepted. If the
 * launching intent carries the EmailNeeded extra, it offers to compose a validation email naming
 * the passed user ID. When a Parse user is already signed in, it links the device installation to
 * that user, subscribes to a push channel named after the user's lowercased Location, and opens
 * CurrentReport once the installation save returns. Otherwise its three buttons lead to sign-in,
 * sign-up or reporting, and the back key is disabled.
 */
package firstresponse.appcamp.firstresponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class MainMenuScreen extends Activity {
    /**
     * User ID read from the launching intent in onCreate; validationEmail puts it in the email
     * body, so it must be set before that dialog's button is pressed.
     */
    String UserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu_screen);
        SharedPreferences settings = getSharedPreferences("PrefsFile",MODE_PRIVATE);
        if (!settings.contains("first_time")){
            settings.edit().putBoolean("first_time",true);
        }
        // getBoolean defaults to true, so a fresh install with no stored key shows the terms; the
        // flag is then committed as false, so later launches skip the dialog.
        if (settings.getBoolean("first_time",true)){
            // The dialog cannot be cancelled and the Accept handler is empty, so pressing Accept
            // is the only way to dismiss it.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("By opening and using first response you are declaring:\n" +
                    "- The creator and any associates (i.e Acme) cannot be held responsible if a report is unsuccessful in any way\n" +
                    "- You will not attempt to copy any of the content found in this app\n" +
                    "- You will not fraudulently create reports, and if found to be doing so you will be subject to the consequences\n" +
                    "- The creator and associates cannot guarantee that a responder will be found\n" +
                    "- The creator and associates cannot guarantee that the responder will be certified to administer first aid, despite our best efforts to do so\n" +
                    "- The administration of first aid is not the concern of First Response or it’s associates and is entirely the concern of the responder\n" +
                    "- The app is a proof of concept for Acme AppCamp 2015 and as such the correct functioning of the app cannot be guaranteed. \n" +
                    "- First Response is a proof of concept app and not a replacement or alternative to the emergency services\n").setTitle("Terms and Conditions").setCancelable(false)
                            .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            // Committed right after show() returns, so the terms count as seen even if the app
            // closes before Accept is pressed.
            settings.edit().putBoolean("first_time",false).commit();
        }

        ParseUser currentUser = ParseUser.getCurrentUser();
        if(getIntent() != null){
            // Only the presence of EmailNeeded matters; its value is never read.
            if(getIntent().hasExtra("EmailNeeded")){
                UserID = getIntent().getStringExtra("UserID");
                validationEmail();
            }
        }

        if(currentUser != null){
            // The sign-in toast shows only when the user has no CurrentReport value; the
            // installation setup below runs either way.
            if(currentUser.get("CurrentReport") == null){
                Context context = getApplicationContext();
                CharSequence text = "Signing you in...";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();

            }
            // Links this device's installation to the signed-in user, so pushes can target it by
            // UserID or Location; SignInScreen performs the same steps after a fresh login.
            final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
            currentInstallation.put("UserID" , currentUser.getObjectId());
            currentInstallation.put("Location", currentUser.get("Location"));
            // The channel name is the user's Location lowercased, the same form ReportScreen
            // pushes to; e.g. a Location of "Leeds" subscribes to "leeds". Location must be set,
            // since toString is called on it.
            ParsePush.subscribeInBackground(currentUser.get("Location").toString().toLowerCase());
            // CurrentReport opens when the save finishes, and e is not checked, so it opens
            // whether or not the save succeeded; the button setup below still runs meanwhile
            // because the save is asynchronous.
            currentInstallation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    Intent toCurrentReport = new Intent(MainMenuScreen.this, CurrentReport.class);
                    startActivity(toCurrentReport);
                }
            });
        }




        Button signInBtn = (Button) findViewById(R.id.signInBtn);
        Button signUpBtn = (Button) findViewById(R.id.signUpBtn);
        Button reportBtn = (Button) findViewById(R.id.reportBtn);

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent signUp = new Intent(MainMenuScreen.this, SignUpScreen.class);
                startActivity(signUp);
            }
        });

        reportBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent report = new Intent(MainMenuScreen.this, ReportScreen.class);
                startActivity(report);
            }
        });

        signInBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent signIn = new Intent(MainMenuScreen.this, SignInScreen.class);
                startActivity(signIn);
            }
        });

    }

    /**
     * Shows a non-cancelable notice; Okay builds a send intent with a fixed recipient and subject
     * and a body naming UserID, then offers it through a chooser.
     */
    public void validationEmail(){
        new AlertDialog.Builder(this)
                .setTitle("Email Our Validation Service")
                .setCancelable(false)
                .setMessage("You will now be asked to send an auto generated email to our validation service." +
                        " Certificate validation usually takes 1-7 days, so please be patient.")
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type narrows the chooser to apps that handle email
                        // messages.
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, "Verification Update Request");
                        i.putExtra(Intent.EXTRA_TEXT, "Please update verification on account: " + UserID);
                        try {
                            startActivity(Intent.createChooser(i, "Send Verification Update Request..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(MainMenuScreen.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                   })
                   .show();
    }


    /**
     * Back only shows a toast, so this screen cannot be left with the back key.
     */
    @Override
    public void onBackPressed(){
        Context context = getApplicationContext();
        CharSequence text = "Cannot Go Back.";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

    }


}
