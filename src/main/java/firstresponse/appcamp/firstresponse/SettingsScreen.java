/*
 * Shows the drawer list, built from the menu_items string array, and a button that opens
 * CertificateInfoScreen. The Handler is made in onCreate, so it posts to the main thread, where
 * DrawerItemClickListener then starts the chosen screen.
 */
package firstresponse.appcamp.firstresponse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * Settings for a signed-in user: the navigation drawer and the way to renew the certificate.
 */
public class SettingsScreen extends Activity {
    ListView drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);

        Handler mHandler = new Handler();
        drawerList = (ListView) findViewById(R.id.drawer_list);
        // Row order comes from menu_items; DrawerItemClickListener sends positions 0, 1 and 2 to
        // their screens and treats any later row as log out.
        drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item,
                getResources().getStringArray(R.array.menu_items)));
        drawerList.setOnItemClickListener(new DrawerItemClickListener(mHandler));

        Button updateCertificateBtn = (Button) findViewById(R.id.updateCertificateBtn);
        updateCertificateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent updateCertificate = new Intent(SettingsScreen.this, CertificateInfoScreen.class);
                startActivity(updateCertificate);
            }
        });
    }
}
