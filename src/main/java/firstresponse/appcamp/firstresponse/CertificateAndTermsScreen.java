/*
 * Final step of sign-up: the user picks a certificate image and must accept the terms before an
 * account is created. The profile image bytes come from the static SignUpScreen.imageByteArray,
 * and the text details come from the extras of the Intent that started this screen. The
 * certificate bytes are taken from the bitmap shown in the inherited pictureView. Submitting
 * uploads both images as Parse files, then signs the new ParseUser up in the background. On
 * success it logs out, returns to the main menu and opens an email chooser carrying the new
 * account id; when the address is taken it offers sign-in or going back.
 */
package firstresponse.appcamp.firstresponse;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.Date;

/**
 * Relies on PictureScreen for the shared pictureView field, the camera and gallery wiring, and
 * bitmapToByteArray.
 */
public class CertificateAndTermsScreen extends PictureScreen {

    Button submitBtn;
    Button cancelBtn;
    Button cameraBtn;
    Button galleryBtn;

    CheckBox termsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certificate_and_terms_screen);

        // pictureView is inherited, not declared here; assigning it before setUpPictureButtons
        // makes the certificate view the view the inherited picture code works with, and the
        // submit handler later reads the chosen image back from it.
        pictureView = (ImageView) findViewById(R.id.certificateView);
        termsCheckBox = (CheckBox) findViewById(R.id.termsCheckBox);
        cameraBtn = (Button) findViewById(R.id.cameraBtn);
        galleryBtn = (Button) findViewById(R.id.galleryBtn);
        submitBtn = (Button) findViewById(R.id.submitBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);

        //Go back to the previous activity to correct an error or edit information
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The new SignUpScreen is started without finishing this activity, so this screen
                // stays on the back stack beneath it.
                Intent cancelBtnPressed= new Intent(CertificateAndTermsScreen.this,SignUpScreen.class); //Create an intent to call the Sign Up Screen when Cancel Button Clicked
                startActivity(cancelBtnPressed); //Call the Intent
            }
        });

        // The camera and gallery buttons are handed to the inherited setup rather than given
        // listeners here.
        setUpPictureButtons(cameraBtn, galleryBtn);

        submitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //If the certificateView has background this means they have not selected an image yet.
                if(pictureView.getBackground() != null)
                {
                    Context context = getApplicationContext();
                    CharSequence text = "Please add a certificate image";
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
                else if(!termsCheckBox.isChecked()) //If the checkbox is not checked remind the user to accept the agreement
                {
                    Context context = getApplicationContext();
                    CharSequence text = "Please read and agree to the terms and conditions";
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
                else
                {
                    //Retrieve all of the info from the previous activity
                    String fullName  = getIntent().getStringExtra("UserName");
                    // Each key must match the extra name the launching screen used; an absent key
                    // yields null here.
                    String location = getIntent().getStringExtra("Location");
                    String emailAddress = getIntent().getStringExtra("UserEmail");
                    String password = getIntent().getStringExtra("Password");
                    byte[] profilePictureByteArray;
                    byte[] certificatePictureByteArray;
                    ParseFile profilePicture;
                    ParseFile certificatePicture;
                    Date defaultDate;

                    //Get the profile picture byte array from STEP 1
                    profilePictureByteArray = SignUpScreen.imageByteArray;

                    //Convert the certificate image to a bitmap then to a byte array
                    Bitmap certificateImage = ((BitmapDrawable)pictureView.getDrawable()).getBitmap();
                    certificatePictureByteArray = bitmapToByteArray(certificateImage);

                    //Create a new ParseUser then add the files, date and all other info into the back-end
                    ParseUser user = new ParseUser();

                    // Both uploads use fixed file names; the stored files are told apart by being
                    // attached to the user under separate keys below.
                    profilePicture = new ParseFile("profilepicture.jpeg", profilePictureByteArray);
                    certificatePicture = new ParseFile("certificatepicture.jpeg", certificatePictureByteArray);

                    try
                    {
                        // save() blocks until the upload finishes, and the profile picture is
                        // uploaded first, so a certificate failure still leaves the profile file
                        // already stored.
                        profilePicture.save();
                        certificatePicture.save();
                    }
                    catch(ParseException e1)
                    {
                        e1.printStackTrace();
                        // Signing up without both pictures stored would leave the account without them.
                        Toast.makeText(CertificateAndTermsScreen.this, "Could Not Upload Your Pictures. Please Try Again.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // ExpiryDate is set to the moment of sign-up. CurrentReport treats any current
                    // time after ExpiryDate as expired, so this value reads as expired until it is
                    // updated.
                    defaultDate = new Date();

                    // The email doubles as the username, which is why the callback treats both
                    // EMAIL_TAKEN and USERNAME_TAKEN as "address taken".
                    user.setUsername(emailAddress);
                    user.setEmail(emailAddress);
                    user.setPassword(password);
                    user.put("FullName", fullName);
                    user.put("Location", location);
                    user.put("profilepicture", profilePicture);
                    user.put("certificatepicture", certificatePicture);
                    user.put("ExpiryDate", defaultDate);
                    // New accounts start unverified; CurrentReport logs out any user whose
                    // CertificateVerified is false.
                    user.put("CertificateVerified", false);
                    // The callback runs after the network call; a null exception means the account
                    // was created.
                    user.signUpInBackground(new SignUpCallback()
                    {
                        public void done(ParseException e)
                        {
                            if(e == null)
                            {
                                // The object id is only assigned once sign-up has succeeded, so it
                                // is read here inside the success branch and captured for the
                                // email body.
                                String userID = user.getObjectId();

                                /** Alert asking them to send email **/

                                new AlertDialog.Builder(CertificateAndTermsScreen.this)
                                        .setTitle("Email Our Validation Service")
                                        .setMessage("You will now be asked to send an auto generated email to our validation service. Certificate validation usually takes 1-7 days, so please be patient.")
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // A successful Parse sign-up leaves the new user
                                                // logged in, so logging out keeps the unverified
                                                // account from staying signed in.
                                                ParseUser.logOut();
                                                //Intent to go back to the Main Menu Activity
                                                Intent toMain= new Intent(CertificateAndTermsScreen.this,MainMenuScreen.class);
                                                // The main menu is started before the chooser, so
                                                // the chooser opens on top and the user lands on the
                                                // main menu after sending or cancelling.
                                                startActivity(toMain);

                                                /** Auto generated email to our verification service **/

                                                //Send an email to our email address.
                                                Intent i = new Intent(Intent.ACTION_SEND);
                                                // The message/rfc822 type limits the chooser to apps
                                                // that handle email.
                                                i.setType("message/rfc822");
                                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"requests@service.example"});
                                                i.putExtra(Intent.EXTRA_SUBJECT, "Verification Request");
                                                i.putExtra(Intent.EXTRA_TEXT, "Please verify account: " + userID);
                                                try
                                                {
                                                    // When no app can take the send intent,
                                                    // startActivity throws ActivityNotFoundException,
                                                    // which is turned into a toast; the main menu is
                                                    // already started by then.
                                                    startActivity(Intent.createChooser(i, "Send Verification Request..."));
                                                }
                                                catch (ActivityNotFoundException ex)
                                                {
                                                    Toast.makeText(CertificateAndTermsScreen.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        })
                                        .show();

                            }
                            else if(e.getCode() == ParseException.EMAIL_TAKEN || e.getCode() == ParseException.USERNAME_TAKEN)
                            {
                                // Not cancelable, so the user must choose between signing in and
                                // going back.
                                new AlertDialog.Builder(CertificateAndTermsScreen.this)
                                        .setTitle("Your Email Address Is Taken")
                                        .setCancelable(false)
                                        .setMessage("Your email address is taken, please either sign in or go back a step in the sign up process")
                                        .setPositiveButton("Sign In",
                                                new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which)
                                                    {
                                                        //Allows them to go to the sign in screen
                                                        ParseUser.logOut();
                                                        // Logging out before leaving clears any current user
                                                        // before the sign-in screen opens.
                                                        Intent toSignIn = new Intent(CertificateAndTermsScreen.this, SignInScreen.class);
                                                        startActivity(toSignIn);

                                                    }
                                                })
                                        .setNegativeButton("Go Back",
                                                new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog,
                                                                        int which)
                                                    {
                                                        //Returns to the sign up screen
                                                        ParseUser.logOut();
                                                        Intent toSignUp = new Intent(CertificateAndTermsScreen.this, SignUpScreen.class);
                                                        startActivity(toSignUp);
                                                    }
                                                })
                                        .show();
                            }
                            else
                            {
                                // Any other failure only shows a toast, leaving the user on this
                                // screen with the image and checkbox intact so they can submit
                                // again.
                                e.printStackTrace();
                                Toast.makeText(CertificateAndTermsScreen.this, "Sign Up Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

    }
}
