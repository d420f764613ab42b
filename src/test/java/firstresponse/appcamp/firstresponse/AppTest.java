/*
 * Base class for Robolectric tests that drive the real activities against a locally running Parse
 * server. Before each test it shortens Parse's retries, grants location permissions and turns GPS
 * on; after each test it tears Parse down. Helpers start the app from its launcher intent and
 * follow the intents each screen starts. Others pump the main looper until asynchronous Parse
 * results arrive and prepare server data through raw REST calls. Every user and report a test
 * makes carries the random unique suffix.
 */
package firstresponse.appcamp.firstresponse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * What the screen tests share: the app as its host starts it, the back end of stubs/parse-server
 * (started by the README's test command), and the device's GPS.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SERVER = "http://localhost:1337/parse/";
    static final String PASSWORD = "secret1";
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms; the L makes DAY a long, so multiples such as 365 * DAY,
     * about 3.15 × 10^10, stay in long arithmetic.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /** Unique to this test, so that its town and emails meet no other test's data. */
    final String unique = UUID.randomUUID().toString().substring(0, 8);
    final String town = "Town" + unique;
    Application app;

    @Before
    public void setUpDevice() {
        ParseTestReset.shortRetries();
        // The Application Robolectric created for this test, whose onCreate has already run
        // FirstResponseApplication's Parse setup.
        app = RuntimeEnvironment.getApplication();
        // As a phone grants a targetSdk 22 app's permissions at install.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // GPS starts enabled; a test can call gps(false) to turn the provider off.
        gps(true);
    }

    @After
    public void resetParse() {
        // Runs after every test, pass or fail, so that the next test's Application can initialize
        // Parse again.
        ParseTestReset.reset();
    }

    /** Idles the main looper, where Parse's callbacks arrive, until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Checks first, then sleeps 20 ms and idles. The check after the 1000th sleep throws, so a
        // condition gets at least 1000 × 20 ms = 20 seconds.
        for (int i = 0; !condition.call(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            // Idling runs whatever Parse's background work has posted to the main looper, such as
            // save and query callbacks, before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The dialog with this title, once it shows. */
    static AlertDialog awaitDialog(String title) throws Exception {
        // Both existence and title are checked, since an earlier dialog with another title may
        // still be the latest one.
        waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog's button; the dialog hands the press on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling delivers what the press posted, so the screen has reacted before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainMenuScreen as the launcher starts it. */
    MainMenuScreen launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails at once if the manifest's launcher activity is not MainMenuScreen.
        assertEquals(MainMenuScreen.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(MainMenuScreen.class, launcher).setup().get();
    }

    /** The next screen that the activity started, created as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once; CurrentReportTest waits with peekNextStartedActivity to avoid
        // consuming it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Picks a picture in the gallery that the screen's gallery button opens. */
    static void pickFromGallery(Activity screen) throws Exception {
        screen.findViewById(R.id.galleryBtn).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The gallery button wraps its GET_CONTENT intent in a chooser, so the actual request sits
        // in the chooser's EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picture = File.createTempFile("picture", ".png");
        writePicture(picture);
        // Answering the chooser intent delivers the result with its request code, 1, so
        // PictureScreen decodes the file through its gallery path.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    static void writePicture(File file) throws Exception {
        // A 40 × 30 solid red PNG gives BitmapFactory a real image to decode.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    void gps(boolean enabled) {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /** A GPS fix delivered to the pending location requests. */
    void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(new Date().getTime());
        // The fix goes to listeners registered with the shadowed LocationManager; the tests idle
        // the main looper afterwards before pressing Respond.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** The server's REST API, with the master key unless another key header is given. */
    static JSONObject rest(String method, String path, JSONObject body, String... keyHeader) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "firstresponse");
        // With no extra arguments the master key is sent. Otherwise keyHeader must hold a header
        // name followed by its value, as report() passes them.
        if (keyHeader.length == 0) {
            c.setRequestProperty("X-Parse-Master-Key", "firstresponse-master");
        } else {
            c.setRequestProperty(keyHeader[0], keyHeader[1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Statuses of 400 and above read the error stream, so a server error returns as JSON with
        // an error field instead of throwing; the deleted-report check relies on this.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    static JSONObject date(long time) throws Exception {
        // Builds Parse's Date JSON in UTC; for time 0 the iso value is 1970-01-01T00:00:00.000Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date").put("iso", iso.format(new Date(time)));
    }

    /** A user of this test's town, as the validation staff leave it; returns its objectId. */
    String createUser(String email, boolean emailVerified, boolean certificateVerified, long expiryFromNow) throws Exception {
        // expiryFromNow may be negative; -DAY gives a certificate that expired a day before the
        // test.
        JSONObject user = new JSONObject().put("username", email).put("password", PASSWORD).put("email", email)
                .put("FullName", "Test Responder").put("Location", town)
                .put("CertificateVerified", certificateVerified)
                .put("ExpiryDate", date(new Date().getTime() + expiryFromNow));
        String id = rest("POST", "users", user).getString("objectId");
        if (emailVerified) {
            // emailVerified is set by a second request once the user exists.
            rest("PUT", "users/" + id, new JSONObject().put("emailVerified", true));
        }
        return id;
    }

    /** A verified responder of this test's town, signed in on the device. */
    ParseUser signInResponder() throws Exception {
        String email = "responder" + unique + "@example.com";
        createUser(email, true, true, 365 * DAY);
        // logIn blocks until the server answers and leaves this user as
        // ParseUser.getCurrentUser().
        return ParseUser.logIn(email, PASSWORD);
    }

    /** The lines that a stand-in of stubs/parse-server wrote to data/NAME that contain the text. */
    static List<JSONObject> recorded(String name, String text) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        File file = new File("stubs/parse-server/data", name);
        // A missing file yields an empty list, so waitFor keeps polling until the server has
        // written it.
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                if (line.contains(text)) {
                    found.add(new JSONObject(line));
                }
            }
        }
        return found;
    }
}
