/*
 * Covers the report form end to end: a guest submission, a signed-in submission, the checks that
 * hold a report back, and the toasts for a failed push or save. A stored report is read back
 * through REST, and the push is found in the "push.log" record under a device token the test
 * registers itself. fillIn and submitWithFix give every test the same form steps. lockMode tells
 * whether the navigation drawer can be opened.
 */
package firstresponse.appcamp.firstresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseInstallation;
import com.parse.ParseTestReset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.UUID;

public class ReportScreenTest extends AppTest {

    /**
     * The title carries unique so it can be matched exactly when the stored report is read back;
     * the town is the same value later used in the lookup.
     */
    void fillIn(ReportScreen screen) {
        ((EditText) screen.findViewById(R.id.emergencyTitleText)).setText("Cardiac arrest " + unique);
        ((EditText) screen.findViewById(R.id.cityTownText)).setText(town);
        ((EditText) screen.findViewById(R.id.exactLocationText)).setText("Main Street 1");
    }

    /** Submits the filled-in form with a fix and waits for the toast that tells how it went. */
    void submitWithFix(ReportScreen screen, String toast) throws Exception {
        // The fix is delivered and the looper idled before Submit is pressed. Otherwise the screen
        // still has no coordinates and answers with the wait-for-location toast instead, as the
        // GPS test shows.
        fillIn(screen);
        fix(53.3498, -6.2603);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.submitBtn).performClick();
        // The wait matches the exact toast text, so any other outcome keeps it waiting until its
        // limit.
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    static int lockMode(ReportScreen screen) {
        // The lock mode of the start-side drawer is LOCK_MODE_LOCKED_CLOSED for a guest and
        // LOCK_MODE_UNLOCKED for a signed-in user in the tests below.
        return ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START);
    }

    @Test
    public void guestReportIsStoredAndPushedToTheTown() throws Exception {
        // A responder's phone in the town, with the device token that GCM gives it.
        String token = "token-" + unique;
        // Registers a responder installation straight through REST, on the lower-case town
        // channel. Its deviceToken is the key later used to find the push in "push.log".
        rest("POST", "installations", new JSONObject().put("installationId", UUID.randomUUID().toString())
                .put("deviceType", "android").put("pushType", "gcm").put("deviceToken", token)
                .put("channels", new JSONArray().put(town.toLowerCase())));

        MainMenuScreen menu = launch();
        menu.findViewById(R.id.reportBtn).performClick();
        ReportScreen screen = follow(menu, ReportScreen.class);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lockMode(screen));
        submitWithFix(screen, "Report Sent");
        // A guest's sent report closes the form and returns to the main menu; a signed-in reporter
        // lands on CurrentReport instead.
        assertTrue(screen.isFinishing());
        assertEquals(MainMenuScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        JSONObject where = new JSONObject().put("Location", town);
        JSONObject report = rest("GET", "classes/Report?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0);
        assertEquals("Cardiac arrest " + unique, report.getString("EmergencyTitle"));
        assertEquals("Main Street 1", report.getString("ExactLocation"));
        // Coordinates come back as JSON doubles, so they are compared within 1e-6 of the fix
        // passed in.
        assertEquals(53.3498, report.getJSONObject("LocationGeoPoint").getDouble("latitude"), 1e-6);
        assertEquals(-6.2603, report.getJSONObject("LocationGeoPoint").getDouble("longitude"), 1e-6);
        // The report records the installation of the device that sent it.
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), report.getString("InstallationID"));

        waitFor("the push", () -> !recorded("push.log", token).isEmpty());
        // The record's "data" holds the push request, and that request's own "data" holds the
        // payload with the alert text.
        JSONObject push = recorded("push.log", token).get(0).getJSONObject("data");
        assertEquals(town.toLowerCase(), push.getJSONArray("channels").getString(0));
        assertEquals("Report Detected. Please Click to View!", push.getJSONObject("data").getString("alert"));
    }

    @Test
    public void signedInReporterHasTheDrawerCancelsToSettingsAndLandsOnCurrentReport() throws Exception {
        signInResponder();
        ReportScreen screen = Robolectric.buildActivity(ReportScreen.class).setup().get();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lockMode(screen));
        ListView drawer = (ListView) screen.findViewById(R.id.drawer_list);
        // There are four drawer entries, with "Make A Report" second, in the same order that
        // SettingsTest clicks through.
        assertEquals(4, drawer.getAdapter().getCount());
        assertEquals("Make A Report", drawer.getAdapter().getItem(1));

        screen.findViewById(R.id.cancelBtn).performClick();
        // For a signed-in user Cancel leads to settings; the guest case further down leads to the
        // main menu.
        assertEquals(SettingsScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        submitWithFix(screen, "Report Sent");
        assertTrue(screen.isFinishing());
        assertEquals(CurrentReport.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gpsOffBlankFieldsAndNoFixYetHoldTheReportBack() throws Exception {
        gps(false);
        Robolectric.buildActivity(ReportScreen.class).setup();
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(gpsOff).getMessage().toString().startsWith("GPS is disabled"));

        gps(true);
        ReportScreen screen = Robolectric.buildActivity(ReportScreen.class).setup().get();
        // The blank-field check comes first. Once the fields are filled, a missing fix gives the
        // wait toast and lat stays exactly 0.
        screen.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please Fill In All Fields", ShadowToast.getTextOfLatestToast());
        fillIn(screen);
        screen.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please Wait 20 Seconds While We Get Your Location", ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.lat, 0);
        fix(53.3498, -6.2603);
        // Idling hands the fix to the screen's location listener, which sets lat.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(53.3498, screen.lat, 1e-6);

        screen.findViewById(R.id.cancelBtn).performClick();
        assertEquals(MainMenuScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedPushOrSaveIsToldAndOnlyASavedReportClosesTheForm() throws Exception {
        // With only the push failing, the report is still stored, so the form closes and exactly
        // one Report row exists for the town.
        ParseTestReset.failRequestsTo("/push");
        ReportScreen screen = Robolectric.buildActivity(ReportScreen.class).setup().get();
        submitWithFix(screen, "Report Saved, But Responders Could Not Be Alerted");
        assertTrue(screen.isFinishing());
        String where = URLEncoder.encode(new JSONObject().put("Location", town).toString(), "UTF-8");
        assertEquals(1, rest("GET", "classes/Report?where=" + where, null).getJSONArray("results").length());

        // When saving the report itself fails, the form stays open so the user can try again.
        ParseTestReset.failRequestsTo("/classes/Report");
        screen = Robolectric.buildActivity(ReportScreen.class).setup().get();
        submitWithFix(screen, "Report Not Sent. Please Try Again.");
        assertFalse(screen.isFinishing());
    }
}
