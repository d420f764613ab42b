/*
 * Lets a signed-in user choose a new certificate picture with the camera or gallery buttons that
 * PictureScreen wires up, then upload it on submit. Submit checks pictureView's background,
 * compresses the shown bitmap to JPEG bytes and stores them as a ParseFile on the current user. It
 * then saves in the background. Only when the save callback reports success is the user logged out
 * and sent to MainMenuScreen with the extras that ask for the validation email. A failure keeps
 * them on this screen with a toast.
 */
package firstresponse.appcamp.firstresponse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Renews the signed-in user's certificate. The new picture replaces certificatepicture, then the
 * user is logged out and the main menu asks them to email the validation service.
 */
public class CertificateInfoScreen extends PictureScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certificate_info_screen);

        // pictureView must be assigned before either picture button can deliver a result, because
        // PictureScreen.onActivityResult writes into it.
        pictureView = (ImageView) findViewById(R.id.certificateView);
        Button submitBtn = (Button) findViewById(R.id.submitBtn);
        setUpPictureButtons((Button) findViewById(R.id.cameraBtn), (Button) findViewById(R.id.galleryBtn));

        submitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A background means no new picture has been chosen yet.
                if (pictureView.getBackground() != null) {
                    Context context = getApplicationContext();
                    CharSequence text = "Please add a certificate image";
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                } else {
                    // The cast holds because PictureScreen clears the background only after
                    // calling setImageBitmap, which leaves a BitmapDrawable in the view.
                    Bitmap certificateImage = ((BitmapDrawable) pictureView.getDrawable()).getBitmap();
                    final ParseUser user = ParseUser.getCurrentUser();
                    // The bytes come from bitmapToByteArray, so the upload is the JPEG at quality
                    // 10 that PictureScreen produces.
                    user.put("certificatepicture", new ParseFile("certificatepicture.jpeg", bitmapToByteArray(certificateImage)));
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // The main menu's validation email names the account by this id.
                                Intent toMain = new Intent(CertificateInfoScreen.this, MainMenuScreen.class);
                                toMain.putExtra("EmailNeeded", true);
                                // The id is read from the captured user before logOut clears the
                                // current user, so the order of these two lines matters.
                                toMain.putExtra("UserID", user.getObjectId());
                                ParseUser.logOut();
                                startActivity(toMain);
                            } else {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Certificate Not Saved: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }
}
