/*
 * Exercises sign-in from the main menu. A registered responder reaches CurrentReport, and the
 * installation is tagged with their town. A wrong password opens a three-item dialog: try again,
 * sign up, or password reset, and the reset can succeed or fail. Blank or spaced input is refused
 * without leaving the screen. signIn always starts from a new launch of the menu and types into
 * both fields before pressing Sign In.
 */
package firstresponse.appcamp.firstresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.parse.ParseTestReset;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

public class SignInTest extends AppTest {
    /**
     * unique keeps this email apart from the other accounts on the same backend.
     */
    final String email = "signin" + unique + "@example.com";

    SignInScreen signIn(String typedEmail, String typedPassword) {
        MainMenuScreen menu = launch();
        menu.findViewById(R.id.signInBtn).performClick();
        SignInScreen screen = follow(menu, SignInScreen.class);
        ((EditText) screen.findViewById(R.id.emailText)).setText(typedEmail);
        ((EditText) screen.findViewById(R.id.passText)).setText(typedPassword);
        screen.findViewById(R.id.signInBtn).performClick();
        return screen;
    }

    @Test
    public void registeredUserSignsInAndTheInstallationFollowsTheTown() throws Exception {
        // The returned id is the UserID that the installation lookup below must match.
        String id = createUser(email, true, true, 365 * DAY);
        final SignInScreen screen = signIn(email, PASSWORD);
        waitFor("CurrentReport", () -> shadowOf(screen).peekNextStartedActivity() != null);
        // The toast is shown before the sign-in finishes and is still the latest one when
        // CurrentReport starts.
        assertEquals("Signing you in...", ShadowToast.getTextOfLatestToast());
        assertEquals(CurrentReport.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        JSONObject where = new JSONObject().put("UserID", id);
        JSONObject installation = rest("GET", "installations?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0);
        assertEquals(town, installation.getString("Location"));
        assertTrue(installation.getJSONArray("channels").toString().contains(town.toLowerCase()));
    }

    @Test
    public void failedSignInOffersTryAgainSignUpAndAPasswordReset() throws Exception {
        createUser(email, true, true, 365 * DAY);
        final SignInScreen screen = signIn(email, "wrong" + PASSWORD);
        // The dialog is found by its title prefix; its three items are clicked in turn below.
        AlertDialog failed = awaitDialog("Sign-In Failed:");

        // Item 0 restarts SignInScreen and finishes the current one.
        shadowOf(failed).clickOnItem(0);
        assertEquals(SignInScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        shadowOf(failed).clickOnItem(1);
        assertEquals(SignUpScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(failed).clickOnItem(2);
        waitFor("Reset Email Sent", () -> "Reset Email Sent".equals(ShadowToast.getTextOfLatestToast()));
        // Only the newest mail for this address is checked, so a link must contain "password" for
        // the reset just requested.
        waitFor("the reset mail", () -> !recorded("mail.log", email).isEmpty()
                && recorded("mail.log", email).get(recorded("mail.log", email).size() - 1).getString("link").contains("password"));

        ParseTestReset.failRequestsTo("/requestPasswordReset");
        // The same dialog is clicked again, now with the reset request failing, and the toast
        // starts with "Reset Failed: ".
        shadowOf(failed).clickOnItem(2);
        waitFor("Reset Failed", () -> ShadowToast.getTextOfLatestToast().startsWith("Reset Failed: "));
    }

    @Test
    public void blankOrSpacedFieldsAreRefusedAndCancelReturns() {
        // An empty email with a filled password is refused before any request is made.
        SignInScreen screen = signIn("", PASSWORD);
        assertEquals("Please Fill In Both Fields", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.emailText)).setText("a b@example.com");
        screen.findViewById(R.id.signInBtn).performClick();
        assertEquals("Email and Password Cannot Contain Spaces", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.cancelBtn).performClick();
        assertEquals(MainMenuScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
