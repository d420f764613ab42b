/*
 * Walks the two-step sign-up. SignUpScreen takes name, town, email, password and a profile
 * picture. CertificateAndTermsScreen adds a certificate picture and the terms box, then creates
 * the user. The tests check the created user through REST, the verification mail through
 * "mail.log", and each refusal or failure through its toast. stepOne is the shared first step for
 * the tests that start at step two. MediaProvider answers the media scan that the camera path
 * triggers, so a captured photo can land in a real file.
 */
package firstresponse.appcamp.firstresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;

public class SignUpTest extends AppTest {
    final String email = "new" + unique + "@example.com";

    /** SignUpScreen from the main menu's Sign Up button, filled in, with its Next pressed. */
    CertificateAndTermsScreen stepOne() throws Exception {
        // Along the way stepOne checks both refusals of step one: an empty form, then a missing
        // profile picture.
        MainMenuScreen menu = launch();
        menu.findViewById(R.id.signUpBtn).performClick();
        SignUpScreen signUp = follow(menu, SignUpScreen.class);

        signUp.findViewById(R.id.nextBtn).performClick();
        assertEquals("Please Fill In All Fields", ShadowToast.getTextOfLatestToast());
        ((EditText) signUp.findViewById(R.id.fullNameText)).setText("Ann Example");
        ((EditText) signUp.findViewById(R.id.cityTownText)).setText(town);
        ((EditText) signUp.findViewById(R.id.emailText)).setText(email);
        ((EditText) signUp.findViewById(R.id.passText)).setText(PASSWORD);
        signUp.findViewById(R.id.nextBtn).performClick();
        assertEquals("Please add a profile picture", ShadowToast.getTextOfLatestToast());
        // peek returning null proves that the refused Next started no screen.
        assertNull(shadowOf(signUp).peekNextStartedActivity());

        pickFromGallery(signUp);
        signUp.findViewById(R.id.nextBtn).performClick();
        CertificateAndTermsScreen stepTwo = follow(signUp, CertificateAndTermsScreen.class);
        // Step two receives what was typed in step one as intent extras.
        assertEquals("Ann Example", stepTwo.getIntent().getStringExtra("UserName"));
        assertEquals(PASSWORD, stepTwo.getIntent().getStringExtra("Password"));
        // The profile picture crosses to step two through the static SignUpScreen.imageByteArray
        // rather than the intent.
        assertTrue(SignUpScreen.imageByteArray.length > 0);
        return stepTwo;
    }

    @Test
    public void signUpCreatesTheUserWithBothPicturesAndAsksForValidation() throws Exception {
        CertificateAndTermsScreen stepTwo = stepOne();
        pickFromGallery(stepTwo);
        ((CheckBox) stepTwo.findViewById(R.id.termsCheckBox)).setChecked(true);
        stepTwo.findViewById(R.id.submitBtn).performClick();
        AlertDialog validation = awaitDialog("Email Our Validation Service");

        JSONObject where = new JSONObject().put("username", email);
        JSONObject user = rest("GET", "users?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0);
        assertEquals(email, user.getString("email"));
        assertEquals("Ann Example", user.getString("FullName"));
        assertEquals(town, user.getString("Location"));
        // Stored file names have a prefix ending in an underscore; the greedy pattern strips up to
        // the last "_", so "abc_profilepicture.jpeg" becomes "profilepicture.jpeg".
        assertEquals("profilepicture.jpeg", user.getJSONObject("profilepicture").getString("name").replaceAll("^.*_", ""));
        assertEquals("certificatepicture.jpeg", user.getJSONObject("certificatepicture").getString("name").replaceAll("^.*_", ""));
        // A new account starts with both the certificate and the email unverified, and it already
        // has an ExpiryDate.
        assertFalse(user.getBoolean("CertificateVerified"));
        assertFalse(user.getBoolean("emailVerified"));
        assertNotNull(user.getJSONObject("ExpiryDate"));
        waitFor("verification mail", () -> !recorded("mail.log", email).isEmpty());
        // Sign-up alone triggers a mail whose link contains "verify_email".
        assertTrue(recorded("mail.log", email).get(0).getString("link").contains("verify_email"));

        click(validation, AlertDialog.BUTTON_POSITIVE);
        assertNull(ParseUser.getCurrentUser());
        // The latest started first: the email chooser, then the main menu.
        Intent send = shadowOf(stepTwo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped send intent is typed as email, and its body carries the new user's objectId.
        assertEquals("message/rfc822", send.getType());
        assertEquals("Please verify account: " + user.getString("objectId"), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(MainMenuScreen.class.getName(), shadowOf(stepTwo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stepTwoNeedsACertificateAndTheTermsAndRefusesATakenEmail() throws Exception {
        // An account with this email exists beforehand, so the final submit reaches the
        // taken-email dialog.
        createUser(email, false, false, 0);
        CertificateAndTermsScreen stepTwo = stepOne();
        // Step two checks its input in a fixed order: certificate first, then the terms, and only
        // then the server.
        stepTwo.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please add a certificate image", ShadowToast.getTextOfLatestToast());
        pickFromGallery(stepTwo);
        stepTwo.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please read and agree to the terms and conditions", ShadowToast.getTextOfLatestToast());

        ((CheckBox) stepTwo.findViewById(R.id.termsCheckBox)).setChecked(true);
        stepTwo.findViewById(R.id.submitBtn).performClick();
        AlertDialog taken = awaitDialog("Your Email Address Is Taken");
        // The positive button leads to sign-in and the negative one back to sign-up; both come
        // from the same dialog.
        click(taken, AlertDialog.BUTTON_POSITIVE);
        assertEquals(SignInScreen.class.getName(), shadowOf(stepTwo).getNextStartedActivity().getComponent().getClassName());
        click(taken, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(SignUpScreen.class.getName(), shadowOf(stepTwo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedSignUpOrUploadIsToldAndCreatesNoUser() throws Exception {
        CertificateAndTermsScreen stepTwo = stepOne();
        pickFromGallery(stepTwo);
        ((CheckBox) stepTwo.findViewById(R.id.termsCheckBox)).setChecked(true);
        ParseTestReset.failRequestsTo("/classes/_User");
        stepTwo.findViewById(R.id.submitBtn).performClick();
        // A failed user creation shows "Sign Up Failed: " followed by an error text.
        waitFor("Sign Up Failed", () -> ShadowToast.getTextOfLatestToast().startsWith("Sign Up Failed: "));

        ParseTestReset.failRequestsTo("/files/");
        stepTwo.findViewById(R.id.submitBtn).performClick();
        // When the picture upload fails, the toast is read right after the click, with no wait.
        // Afterwards no user exists for the email, so neither failure left a partial account.
        assertEquals("Could Not Upload Your Pictures. Please Try Again.", ShadowToast.getTextOfLatestToast());
        String where = URLEncoder.encode(new JSONObject().put("username", email).toString(), "UTF-8");
        assertEquals(0, rest("GET", "users?where=" + where, null).getJSONArray("results").length());
    }

    @Test
    public void cameraPhotoBecomesThePicture() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A camera activity is registered so that an ACTION_IMAGE_CAPTURE intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The public pictures directory is created so the screen has somewhere to put its output
        // file.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        SignUpScreen signUp = Robolectric.buildActivity(SignUpScreen.class).setup().get();
        signUp.findViewById(R.id.cameraBtn).performClick();
        Intent capture = shadowOf(signUp).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the photo itself at the output path and returns RESULT_OK with no data,
        // so the screen has to read the picture from the URI it chose.
        writePicture(new File(output.getPath()));
        shadowOf(signUp).receiveResult(capture, Activity.RESULT_OK, null);

        // After the result, the placeholder background is cleared and the picture is set as the
        // view's drawable.
        assertNull(signUp.findViewById(R.id.profilePictureView).getBackground());
        assertNotNull(((ImageView) signUp.findViewById(R.id.profilePictureView)).getDrawable());
    }

    /**
     * The device's media provider, which Android asks to scan a camera's file:// output; it answers
     * with the file's own URI, so the camera writes to the file.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Nothing is stored, so queries, inserts, deletes and updates all return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
