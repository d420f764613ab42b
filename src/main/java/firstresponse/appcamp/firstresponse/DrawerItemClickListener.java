/*
 * Maps a drawer row to a screen and starts it from the clicked view's context. The work is posted
 * to the Handler that the hosting screen supplies, so it runs after the click callback returns
 * rather than inside it. Every position from 3 upward falls into the last branch, which logs the
 * user out before opening MainMenuScreen.
 */
package firstresponse.appcamp.firstresponse;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.parse.ParseUser;

/**
 * Opens the screen picked in the navigation drawer. Positions follow the menu_items array:
 * Current Report, Make A Report, Settings, Log Out.
 */
public class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Supplied by the screen that owns the drawer; SettingsScreen creates it in onCreate on the
     * main thread.
     */
    private final Handler mHandler;

    public DrawerItemClickListener(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = view.getContext();
                Class<?> screen;
                if (position == 0) {
                    screen = CurrentReport.class;
                } else if (position == 1) {
                    screen = ReportScreen.class;
                } else if (position == 2) {
                    screen = SettingsScreen.class;
                } else {
                    // Log Out: the only way out for a signed-in user, as CurrentReport's Back says.
                    ParseUser.logOut();
                    screen = MainMenuScreen.class;
                }
                context.startActivity(new Intent(context, screen));
            }
        });
    }
}
