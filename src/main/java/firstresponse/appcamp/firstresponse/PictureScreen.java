/*
 * Base activity that fills pictureView from either the camera or the gallery and turns the shown
 * bitmap into JPEG bytes for upload. A subclass assigns pictureView, passes its two buttons to
 * setUpPictureButtons, and later reads the picture back through bitmapToByteArray. The camera path
 * first creates an empty file, hands its Uri to the camera app, and decodes that file when the
 * result returns. The gallery path decodes the stream behind the returned content Uri. Both paths
 * end by clearing the view's background, which callers use as the sign that a picture is present.
 */
package firstresponse.appcamp.firstresponse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The camera and gallery code of the screens that take a picture: sign-up's profile picture and the
 * certificate on CertificateAndTermsScreen and CertificateInfoScreen. pictureView keeps its
 * placeholder background until a picture is set, so a background means no picture yet.
 */
public abstract class PictureScreen extends Activity {

    /**
     * Created before the camera starts and read back when REQUEST_TAKE_PHOTO returns, since the
     * camera writes the picture into this file and not into the result intent.
     */
    File photoFile;
    /**
     * Assigned by each subclass in onCreate; onActivityResult writes into it, so it must be set
     * before either button is pressed.
     */
    ImageView pictureView;

    static final int REQUEST_TAKE_PHOTO = 0;
    String mCurrentPhotoPath;

    void setUpPictureButtons(Button cameraBtn, Button galleryBtn)
    {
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
                // Request code 1 marks a gallery pick; onActivityResult matches this same literal.
                startActivityForResult(Intent.createChooser(uploadPicture, "Select Picture"), 1);
            }
        });
    }

    //Sets the picture from the camera or the gallery
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled result changes nothing, so the view keeps its background and the submit
        // checks still report no picture.
        if(resultCode == RESULT_OK)
        {
            if(requestCode == REQUEST_TAKE_PHOTO)
            {
                //Get the path of the photo then set the bitmap
                String imagePath = photoFile.getPath();
                Bitmap bitMap = BitmapFactory.decodeFile(imagePath);

                pictureView.setImageBitmap(bitMap);
                // The background is cleared after setImageBitmap; screens test the background to
                // decide whether a picture was chosen.
                pictureView.setBackground(null);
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

                    pictureView.setImageBitmap(bitMap);
                    pictureView.setBackground(null);
                }
                catch(Exception e)
                {
                    // If opening or reading the stream throws, only a debug log is written and the
                    // view keeps its background.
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
                // EXTRA_OUTPUT tells the camera app where to write the full picture, which is why
                // onActivityResult reads photoFile rather than the returned intent.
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
        // createTempFile inserts generated characters between prefix and suffix, giving JPEG_, the
        // timestamp, an underscore, that generated part and .jpg. Two shots taken in the same
        // second therefore still get different files.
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
    byte[] bitmapToByteArray(Bitmap bitmapToConvert)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG quality 10 on the 0 to 100 scale; the certificate upload and the sign-up profile
        // picture both use these bytes.
        bitmapToConvert.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream);
        byte[] imageByteArray = byteArrayOutputStream.toByteArray();
        return imageByteArray;
    }
}
