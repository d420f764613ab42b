/*
 * Drives CurrentReport for users of the test's town against the local server. Reports are seeded
 * through REST with backdated createdAt values. Each test then signs a user in, launches the main
 * menu and follows it into CurrentReport. The cases cover which report shows, the distance check
 * behind Respond and failed queries. They also cover the dialogs that sign out users whose email
 * or certificate is unverified or expired.
 */
package firstresponse.appcamp.firstresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public class CurrentReportTest extends AppTest {
    /**
     * Reports are placed at this point; the tests offset GPS fixes from it in latitude only.
     */
    static final double LAT = 53.3498, LNG = -6.2603;

    /** A report of this test's town, filed minutesAgo minutes ago. */
    String report(String title, int minutesAgo) throws Exception {
        JSONObject report = new JSONObject().put("EmergencyTitle", title).put("Location", town)
                .put("ExactLocation", title + " street")
                .put("LocationGeoPoint", new JSONObject().put("__type", "GeoPoint").put("latitude", LAT).put("longitude", LNG))
                .put("createdAt", date(new Date().getTime() - minutesAgo * 60000L));
        return rest("POST", "classes/Report", report, "X-Parse-Maintenance-Key", "firstresponse-maintenance").getString("objectId");
    }

    /** CurrentReport as the main menu opens it for this signed-in user. */
    CurrentReport openAs(String email) throws Exception {
        ParseUser.logIn(email, PASSWORD);
        final MainMenuScreen menu = launch();
        // The main menu starts CurrentReport asynchronously, so the test polls; peek leaves the
        // intent in place for follow to consume.
        waitFor("CurrentReport", () -> shadowOf(menu).peekNextStartedActivity() != null);
        return follow(menu, CurrentReport.class);
    }

    CurrentReport openAsResponder() throws Exception {
        String email = "responder" + unique + "@example.com";
        createUser(email, true, true, 365 * DAY);
        return openAs(email);
    }

    static String shown(CurrentReport screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int colour(CurrentReport screen, int id) {
        return ((TextView) screen.findViewById(id)).getCurrentTextColor();
    }

    void awaitShown(final CurrentReport screen, final String title) throws Exception {
        // The screen fills its fields when the report query returns, so the test waits for the
        // title text.
        waitFor(title, () -> title.equals(shown(screen, R.id.emergencyTitleEditable)));
    }

    @Test
    public void newestReportOfTheTownShowsAndRespondNavigatesToIt() throws Exception {
        report("Older " + unique, 5);
        report("Newest " + unique, 1);
        final CurrentReport screen = openAsResponder();
        awaitShown(screen, "Newest " + unique);
        assertEquals("Newest " + unique + " street", shown(screen, R.id.exactLocationEditable));
        // A live report's title is shown in FRBlue; the no-report case expects FRRed instead.
        assertEquals(screen.getResources().getColor(R.color.FRBlue), colour(screen, R.id.emergencyTitleEditable));

        // The first press comes before any fix and only shows the wait toast.
        screen.findViewById(R.id.respondButton).performClick();
        assertEquals("Please wait 20 seconds while we get your location", ShadowToast.getTextOfLatestToast());
        // 0.005° of latitude is about 0.56 km north, near enough that the second press starts
        // navigation.
        fix(LAT + 0.005, LNG);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.respondButton).performClick();
        Intent navigation = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The walking-navigation Uri targets the report's coordinates, not the responder's fix.
        assertEquals("google.navigation:q=" + LAT + "," + LNG + "&mode=w", navigation.getData().toString());

        // Back is refused while signed in: a toast shows and the activity does not finish.
        screen.onBackPressed();
        assertEquals("If you wish to log-out do so via the side menu.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void responderTooFarAwayIsTurnedBack() throws Exception {
        report("Far " + unique, 1);
        final CurrentReport screen = openAsResponder();
        awaitShown(screen, "Far " + unique);
        // 0.02° of latitude is about 2.2 km; the screen answers with the Too Far Away dialog,
        // clears the report and disables Respond.
        fix(LAT + 0.02, LNG);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.respondButton).performClick();

        awaitDialog("Too Far Away");
        assertEquals("No Report", shown(screen, R.id.emergencyTitleEditable));
        assertFalse(screen.findViewById(R.id.respondButton).isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void noRecentReportShowsNoReportAndOldOnesAreDeleted() throws Exception {
        // Eleven minutes old, so the screen shows No Report for it and deletes it on the server.
        String old = report("Old " + unique, 11);
        final CurrentReport screen = openAsResponder();
        awaitShown(screen, "No Report");
        assertEquals("No Report", shown(screen, R.id.exactLocationEditable));
        assertEquals(screen.getResources().getColor(R.color.FRRed), colour(screen, R.id.exactLocationEditable));
        assertFalse(screen.findViewById(R.id.respondButton).isEnabled());
        // Once the report is deleted, GET returns an error body, which rest reads without
        // throwing.
        waitFor("the old report deleted", () -> rest("GET", "classes/Report/" + old, null).has("error"));
    }

    @Test
    public void failedQueryIsNotShownAsNoReport() throws Exception {
        report("Unseen " + unique, 1);
        // Every /classes/Report request now fails like a lost connection, so the query errors
        // instead of returning an empty list.
        ParseTestReset.failRequestsTo("/classes/Report");
        final CurrentReport screen = openAsResponder();
        // The error must appear as its own message, not be shown as No Report.
        waitFor("the error", () -> shown(screen, R.id.emergencyTitleEditable).startsWith("Could Not Get Reports: "));
        assertFalse(screen.findViewById(R.id.respondButton).isEnabled());
    }

    /** Opens CurrentReport for a new user of the town; its dialogs, OK after OK, end on the main menu. */
    void expectDialogsThenSignOut(String email, String... titles) throws Exception {
        CurrentReport screen = openAs(email);
        for (String title : titles) {
            // The dialogs come one after another; each OK is pressed before the next title is
            // awaited.
            click(awaitDialog(title), AlertDialog.BUTTON_POSITIVE);
        }
        assertNull(ParseUser.getCurrentUser());
        assertEquals(MainMenuScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Signing out removes the town's lowercased channel from the installation, so the test
        // finds installations by Location and polls the first one's channels.
        String where = URLEncoder.encode(new JSONObject().put("Location", town).toString(), "UTF-8");
        waitFor("the channel removed", () -> !rest("GET", "installations?where=" + where, null)
                .getJSONArray("results").getJSONObject(0).getJSONArray("channels").toString().contains(town.toLowerCase()));
    }

    @Test
    public void unverifiedEmailOrCertificateSignsTheUserOut() throws Exception {
        createUser("both" + unique + "@example.com", false, false, 365 * DAY);
        // With neither verified, the email dialog comes first and the certificate dialog follows.
        expectDialogsThenSignOut("both" + unique + "@example.com", "Verify Your Email Address", "Certificate Unverified");

        createUser("email" + unique + "@example.com", false, true, 365 * DAY);
        // With the certificate verified but not the email, only the email dialog appears.
        expectDialogsThenSignOut("email" + unique + "@example.com", "Verify Your Email Address");

        // The certificate alone: the email is verified by following the mailed link.
        String email = "certificate" + unique + "@example.com";
        createUser(email, false, false, 365 * DAY);
        // Creating a user with an email makes the server send a verification link, which its
        // mail.log records.
        waitFor("verification mail", () -> !recorded("mail.log", email).isEmpty());
        HttpURLConnection link = (HttpURLConnection) new URL(recorded("mail.log", email).get(0).getString("link")).openConnection();
        // Opening the link verifies the email, leaving only the certificate dialog.
        assertTrue(link.getResponseCode() < 400);
        expectDialogsThenSignOut(email, "Certificate Unverified");
    }

    @Test
    public void expiredCertificateIsMarkedUnverifiedAndAskedForAgain() throws Exception {
        String email = "expired" + unique + "@example.com";
        // -DAY sets ExpiryDate one day in the past.
        String id = createUser(email, true, true, -DAY);
        CurrentReport screen = openAs(email);
        AlertDialog expired = awaitDialog("Certificate Expired");
        // By the time the dialog shows, the screen has already written CertificateVerified false
        // to the server.
        assertFalse(rest("GET", "users/" + id, null).getBoolean("CertificateVerified"));

        // OK leads to CertificateInfoScreen so a new certificate can be uploaded.
        click(expired, AlertDialog.BUTTON_POSITIVE);
        assertEquals(CertificateInfoScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The same dialog's other button instead signs the user out with a toast and returns to
        // the main menu.
        click(expired, AlertDialog.BUTTON_NEGATIVE);
        assertNull(ParseUser.getCurrentUser());
        assertEquals("To add a new certificate just attempt to sign in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainMenuScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
