/*
 * Follows a push on the device side. A broadcast with the RECEIVE action and a JSON alert becomes
 * a notification showing that text. The notification's open intent resolves to
 * ParsePushBroadcastReceiver, and handing it to that receiver starts a task stack that ends at the
 * main menu.
 */
package firstresponse.appcamp.firstresponse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PushTest extends AppTest {

    @Test
    public void reportPushShowsANotificationThatOpensTheApp() throws Exception {
        // As Parse hands on a push that GCM delivered.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("alert", "Report Detected. Please Click to View!").toString());
        // The broadcast is delivered through the main looper, so it must be idled before any
        // notification exists to read.
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        // get(0) relies on this broadcast being the only notification posted in the test.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Report Detected. Please Click to View!", notification.extras.getString(Notification.EXTRA_TEXT));

        // Opening it broadcasts OPEN to the receiver that the manifest names. It starts the app
        // as a task stack, which Robolectric doesn't record: the device's context here does.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The receiver is resolved from the manifest as the package manager sees it, so a missing
        // or renamed receiver entry fails here.
        assertEquals(ParsePushBroadcastReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(open, 0).get(0).activityInfo.name);
        final List<Intent> started = new ArrayList<>();
        // The wrapper keeps every intent passed to startActivitiesAsUser instead of starting
        // anything, and all other calls pass through to app.
        ContextWrapper device = new ContextWrapper(app) {
            @Override
            public int startActivitiesAsUser(Intent[] intents, Bundle options, UserHandle user) {
                started.addAll(Arrays.asList(intents));
                return 0;
            }
        };
        new ParsePushBroadcastReceiver().onReceive(device, open);
        // The last intent of a started stack is the screen shown on top, so only the final element
        // is checked.
        assertEquals(MainMenuScreen.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
    }
}
