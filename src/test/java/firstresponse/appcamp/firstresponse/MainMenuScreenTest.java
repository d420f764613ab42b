/*
 * Drives the main menu under Robolectric. It checks the terms dialog shown on the first launch,
 * the screen each of the three buttons starts, and the refused back key. It also checks what a
 * launch does for a responder who is already signed in. That case reads the device's installation
 * back through the Parse REST API to confirm the town subscription.
 */
package firstresponse.appcamp.firstresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainMenuScreenTest extends AppTest {

    @Test
    public void termsOnFirstLaunchOnlyButtonsOpenTheirScreensAndBackStays() {
        launch();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms and Conditions", shadowOf(terms).getTitle());
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismissal posted by the click run before isShowing is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isShowing());

        MainMenuScreen menu = launch();
        // The same dialog object is still the latest after a second launch, which shows that
        // accepting the terms was remembered and no new dialog was built.
        assertSame("no second terms dialog", terms, ShadowAlertDialog.getLatestAlertDialog());

        menu.findViewById(R.id.signInBtn).performClick();
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // intent from the click just before it.
        assertEquals(SignInScreen.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.signUpBtn).performClick();
        assertEquals(SignUpScreen.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.reportBtn).performClick();
        assertEquals(ReportScreen.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Back is refused in two ways: a toast is shown and the activity does not start finishing.
        menu.onBackPressed();
        assertEquals("Cannot Go Back.", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void signedInUserIsSubscribedToTheTownAndSentToCurrentReport() throws Exception {
        ParseUser user = signInResponder();
        final MainMenuScreen menu = launch();
        // The redirect comes after work that does not finish inside launch(), so the test waits on
        // the condition; peek leaves the intent in place for the get on the next line.
        waitFor("CurrentReport", () -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(CurrentReport.class.getName(), next.getComponent().getClassName());

        // The installation is looked up by its UserID field, with the where clause sent as
        // URL-encoded JSON. Location keeps the town as typed, while the channel holds it in lower
        // case.
        JSONObject where = new JSONObject().put("UserID", user.getObjectId());
        JSONObject installation = rest("GET", "installations?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0);
        assertEquals(town, installation.getString("Location"));
        assertTrue(installation.getJSONArray("channels").toString().contains(town.toLowerCase()));
    }
}
