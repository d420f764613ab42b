/*
 * Tests the settings screen for a signed-in responder. Each drawer item starts its screen, and the
 * last item also signs the user out. The certificate renewal path goes through
 * CertificateInfoScreen: it refuses a submit without a picture, uploads the picture, signs the
 * user out and opens a main menu that offers the validation email. A failed renewal shows a toast
 * and leaves the user signed in.
 */
package firstresponse.appcamp.firstresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    @Test
    public void drawerItemsOpenTheirScreensAndLogOutSignsOut() throws Exception {
        signInResponder();
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        ListView drawer = (ListView) settings.findViewById(R.id.drawer_list);
        // The array lists the target screens in drawer order 0 to 3; the main menu entry is the
        // log-out item, which is why the current user is null after the loop.
        Class<?>[] screens = {CurrentReport.class, ReportScreen.class, SettingsScreen.class, MainMenuScreen.class};
        for (int position = 0; position < screens.length; position++) {
            // performItemClick needs a row view, so the adapter builds one with no view to reuse.
            drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[position].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        // Checked only after every item has been clicked, since the log-out entry is the last one.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void renewedCertificateIsStoredAndTheMainMenuAsksForValidation() throws Exception {
        final String id = signInResponder().getObjectId();
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        settings.findViewById(R.id.updateCertificateBtn).performClick();
        final CertificateInfoScreen renewal = follow(settings, CertificateInfoScreen.class);

        renewal.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please add a certificate image", ShadowToast.getTextOfLatestToast());
        pickFromGallery(renewal);
        renewal.findViewById(R.id.submitBtn).performClick();
        // The save does not finish inside the click, so the test waits for the next activity; by
        // then the user has already been signed out.
        waitFor("the main menu", () -> shadowOf(renewal).peekNextStartedActivity() != null);
        assertNull(ParseUser.getCurrentUser());
        // The stored file name carries a prefix ahead of the given name, so only its ending is
        // compared.
        assertTrue(rest("GET", "users/" + id, null).getJSONObject("certificatepicture").getString("name").endsWith("certificatepicture.jpeg"));

        MainMenuScreen menu = follow(renewal, MainMenuScreen.class);
        click(awaitDialog("Email Our Validation Service"), AlertDialog.BUTTON_POSITIVE);
        // The validation button starts a chooser; the send intent travels inside it as
        // EXTRA_INTENT, and its body names the account's objectId.
        Intent send = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Verification Update Request", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please update verification on account: " + id, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedRenewalIsToldAndKeepsTheUserSignedIn() throws Exception {
        signInResponder();
        ParseTestReset.failRequestsTo("/classes/_User");
        CertificateInfoScreen renewal = Robolectric.buildActivity(CertificateInfoScreen.class).setup().get();
        pickFromGallery(renewal);
        renewal.findViewById(R.id.submitBtn).performClick();
        // The toast is "Certificate Not Saved: " followed by an error text, so the prefix is
        // matched; String.valueOf covers the case where no toast has been shown yet.
        waitFor("Certificate Not Saved", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Certificate Not Saved: "));
        assertNotNull(ParseUser.getCurrentUser());
    }
}
