/*
 * Collects the first sign-up step and hands it to CertificateAndTermsScreen. Next checks that all
 * four text fields are non-empty and then that a picture has been chosen, showing one toast for
 * the first check that fails. On success the profile bitmap is compressed into the static
 * imageByteArray. The four texts travel as intent extras named UserName, Location, UserEmail and
 * Password. The camera and gallery handling comes from PictureScreen.
 */
package firstresponse.appcamp.firstresponse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Sign-up, step 1: name, town, email, password and a profile picture. The details go to
 * CertificateAndTermsScreen as extras; the picture's JPEG bytes stay in imageByteArray.
 */
public class SignUpScreen extends PictureScreen {
    /**
     * The profile picture, read by CertificateAndTermsScreen when it creates the user.
     */
    static byte[] imageByteArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_screen);

        final EditText fullName = (EditText) findViewById(R.id.fullNameText);
        final EditText location = (EditText) findViewById(R.id.cityTownText);
        final EditText emailAddress = (EditText) findViewById(R.id.emailText);
        final EditText password = (EditText) findViewById(R.id.passText);
        // Must be set before setUpPictureButtons can deliver results, since PictureScreen writes
        // the chosen picture into this view.
        pictureView = (ImageView) findViewById(R.id.profilePictureView);
        Button nextBtn = (Button) findViewById(R.id.nextBtn);
        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
        setUpPictureButtons((Button) findViewById(R.id.cameraBtn), (Button) findViewById(R.id.galleryBtn));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent cancelBtnPressed = new Intent(SignUpScreen.this, MainMenuScreen.class);
                startActivity(cancelBtnPressed);
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CharSequence text = null;
                // Only exactly empty text fails, so a field holding just spaces passes. For
                // example, with all four fields filled but no picture chosen, this branch is
                // skipped and the next one sets "Please add a profile picture".
                if (fullName.getText().toString().equals("") || location.getText().toString().equals("") ||
                        emailAddress.getText().toString().equals("") || password.getText().toString().equals("")) {
                    text = "Please Fill In All Fields";
                } else if (pictureView.getBackground() != null) {
                    // The picture view keeps its background until a picture is set.
                    text = "Please add a profile picture";
                }

                // text stays null only when both checks passed, so each press gives exactly one
                // outcome: a toast or the move to step two.
                if (text != null) {
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                } else {
                    Bitmap profileImage = ((BitmapDrawable) pictureView.getDrawable()).getBitmap();
                    // Stored before the next screen starts, so CertificateAndTermsScreen can read
                    // it when it creates the user.
                    imageByteArray = bitmapToByteArray(profileImage);

                    Intent toStepTwo = new Intent(SignUpScreen.this, CertificateAndTermsScreen.class);
                    toStepTwo.putExtra("UserName", fullName.getText().toString());
                    toStepTwo.putExtra("Location", location.getText().toString());
                    toStepTwo.putExtra("UserEmail", emailAddress.getText().toString());
                    toStepTwo.putExtra("Password", password.getText().toString());
                    startActivity(toStepTwo);
                }
            }
        });
    }
}
