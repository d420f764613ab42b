package firstresponse.appcamp.firstresponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CertificateAndTermsScreen extends Activity {

    Button submitBtn;
    Button cancelBtn;
    Button cameraBtn;
    Button galleryBtn;

    CheckBox termsCheckBox;

    File photoFile;
    ImageView certificateView;

    static final int REQUEST_TAKE_PHOTO = 0;
    String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certificate_and_terms_screen);

        certificateView = (ImageView) findViewById(R.id.certificateView);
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
                Intent cancelBtnPressed= new Intent(CertificateAndTermsScreen.this,SignUpScreen.class); //Create an intent to call the Sign Up Screen when Cancel Button Clicked
                startActivity(cancelBtnPressed); //Call the Intent
            }
        });

        //Allows the user to take a photo and upload the image to the appropriate layout in the background
        cameraBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dispatchTakePictureIntent();
            }
        });

        //Allows the user to use an image from the gallery and upload it to the appropriate layout in the background.
        galleryBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent uploadPicture = new Intent();
                uploadPicture.setType("image/*").setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(uploadPicture, "Select Picture"), 1);
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //If the certificateView has background this means they have not selected an image yet.
                if(certificateView.getBackground() != null)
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
                    Bitmap certificateImage = ((BitmapDrawable)certificateView.getDrawable()).getBitmap();
                    certificatePictureByteArray = bitmapToByteArray(certificateImage);

                    //Create a new ParseUser then add the files, date and all other info into the back-end
                    ParseUser user = new ParseUser();

                    profilePicture = new ParseFile("profilepicture.jpeg", profilePictureByteArray);
                    certificatePicture = new ParseFile("certificatepicture.jpeg", certificatePictureByteArray);

                    try
                    {
                        profilePicture.save();
                        certificatePicture.save();
                    }
                    catch(ParseException e1)
                    {
                        e1.printStackTrace();
                    }

                    defaultDate = new Date();

                    user.setUsername(emailAddress);
                    user.setEmail(emailAddress);
                    user.setPassword(password);
                    user.put("FullName", fullName);
                    user.put("Location", location);
                    user.put("profilepicture", profilePicture);
                    user.put("certificatepicture", certificatePicture);
                    user.put("ExpiryDate", defaultDate);
                    user.put("CertificateVerified", false);
                    user.signUpInBackground(new SignUpCallback()
                    {
                        public void done(ParseException e)
                        {
                            if(e == null)
                            {
                                String userID = user.getObjectId();

                                /** Alert asking them to send email **/

                                new AlertDialog.Builder(CertificateAndTermsScreen.this)
                                        .setTitle("Email Our Validation Service")
                                        .setMessage("You will now be asked to send an auto generated email to our validation service. Certificate validation usually takes 1-7 days, so please be patient.")
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                ParseUser.logOut();
                                                //Intent to go back to the Main Menu Activity
                                                Intent toMain= new Intent(CertificateAndTermsScreen.this,MainMenuScreen.class);
                                                startActivity(toMain);

                                                /** Auto generated email to our verification service **/

                                                //Send an email to our email address.
                                                Intent i = new Intent(Intent.ACTION_SEND);
                                                i.setType("message/rfc822");
                                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"requests@service.example"});
                                                i.putExtra(Intent.EXTRA_SUBJECT, "Verification Request");
                                                i.putExtra(Intent.EXTRA_TEXT, "Please verify account: " + userID);
                                                try
                                                {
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
                            else if(e.getCode() == 203 || e.getCode() == 202)
                            {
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
                                                        Intent signInSuccess = new Intent(CertificateAndTermsScreen.this, SignInScreen.class);
                                                        startActivity(signInSuccess);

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
                                                        Intent signInSuccess = new Intent(CertificateAndTermsScreen.this, SignUpScreen.class);
                                                        startActivity(signInSuccess);
                                                    }
                                                })
                                        .show();
                            }
                            else
                                e.printStackTrace();
                        }
                    });
                }
            }
        });

    }

    //Sets the certificate image from the camera or the gallery
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == RESULT_OK)
        {
            if(requestCode == REQUEST_TAKE_PHOTO)
            {
                //Get the path of the photo then set the bitmap
                String imagePath = photoFile.getPath();
                Bitmap bitMap = BitmapFactory.decodeFile(imagePath);

                certificateView.setImageBitmap(bitMap);
                certificateView.setBackground(null);
            }
            else if(requestCode == 1)
            {
                try
                {
                    //Retrieve the file from the data and convert it to bitmap
                    Uri uriImage = data.getData();
                    InputStream imageStream = getContentResolver().openInputStream(uriImage);
                    Bitmap bitMap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();

                    certificateView.setImageBitmap(bitMap);
                    certificateView.setBackground(null);
                }
                catch(Exception e)
                {
                    Log.d("onActivityResult", "Converting datas to bitmap failed");
                }

            }
        }

    }

    //Allows the user to take a photo and create the file object
    private void dispatchTakePictureIntent()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            try
            {
                photoFile = createImageFile();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }

    }

    //Creates the image that is used when the camera is called
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Method to convert a Bitmap to a byte array
     *
     * @param bitmapToConvert (Bitmap: the bitmap to convert using ByteArrayOutputStream)
     * @return byte[] (The byte array containing the image)
     */
    private byte[] bitmapToByteArray(Bitmap bitmapToConvert)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmapToConvert.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream);
        byte[] imageByteArray = byteArrayOutputStream.toByteArray();
        return imageByteArray;
    }
}
