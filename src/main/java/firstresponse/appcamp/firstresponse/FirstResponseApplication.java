/*
 * Runs once when the app process starts, before any activity, and configures the Parse SDK so that
 * every later ParseUser or query call reaches the configured server.
 */
package firstresponse.appcamp.firstresponse;

import android.app.Application;

import com.parse.Parse;

/**
 * Connects the app to its Parse back end before any screen opens. The app id, client key and
 * server URL are string resources.
 */
public class FirstResponseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
