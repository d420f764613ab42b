/*
 * Collects an emergency report (title, town and exact spot) together with the device's GPS
 * position. It stores the report as a Parse Report object, then pushes an alert to the channel
 * named after the lowercased town. A location request starts in onCreate and writes lat and longit
 * from its callback; submit needs both to be nonzero, otherwise it requests the location again and
 * asks the user to wait. After the save and push succeed, signed-out users go to MainMenuScreen
 * and signed-in users to CurrentReport.
 */
package firstresponse.appcamp.firstresponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.LocationCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SendCallback;

import java.util.LinkedList;

public class ReportScreen extends Activity {
    DrawerLayout drawerLayout;
    ListView drawerList;
    /**
     * Coordinates of the latest fix, written by the getLocation callback; 0 means no fix yet, so
     * submission is refused while either one is still 0.
     */
    double lat = 0, longit = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_screen);

        Button submitReport = (Button) findViewById(R.id.submitBtn);
        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);

        LocationManager lm = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);
        // This only warns when the GPS provider is off; getLocation still runs next either way.
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!gpsEnabled){
            showGPSDisabledAlertToUser();
        }

        getLocation();


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);

        // Signed-in users get a drawer filled from the menu_items array, with clicks handled by
        // DrawerItemClickListener given a Handler created here; for anyone else the drawer is
        // locked shut so it cannot be swiped open.
        if(ParseUser.getCurrentUser() != null){
            final Handler mHandler = new Handler();
            drawerList.setAdapter(new ArrayAdapter(this, R.layout.drawer_list_item, getResources().getStringArray(R.array.menu_items)));
            drawerList.setOnItemClickListener(new DrawerItemClickListener(mHandler));
        }else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        final EditText emergencyTitleText = (EditText) findViewById(R.id.emergencyTitleText);
        final EditText locationText = (EditText) findViewById(R.id.cityTownText);
        final EditText exactLocationText = (EditText) findViewById(R.id.exactLocationText);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel returns signed-out users to the main menu and signed-in users to
                // SettingsScreen; this activity is not finished either way.
                if (ParseUser.getCurrentUser() == null) {
                    Intent cancelBtnPressed = new Intent(ReportScreen.this, MainMenuScreen.class);

                    startActivity(cancelBtnPressed);
                } else {
                    Intent cancelBtnPressed = new Intent(ReportScreen.this, SettingsScreen.class);

                    startActivity(cancelBtnPressed);
                }
            }
        });

        submitReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Fields are compared only against empty text, so a field holding just spaces
                // passes.
                if(emergencyTitleText.getText().toString().equals("") || exactLocationText.getText().toString().equals("") ||
                        locationText.getText().toString().equals("")) {
                    Context context = getApplicationContext();
                    CharSequence text = "Please Fill In All Fields";
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }else{
                    // Example: if the 20 s location request has not returned yet, lat and longit
                    // are still 0, so the else branch starts another request instead of saving.
                    if (longit != 0 && lat != 0) {
                        final ParseGeoPoint reportLocation = new ParseGeoPoint(lat, longit);
                        ParseObject report = new ParseObject("Report");
                        report.put("EmergencyTitle", emergencyTitleText.getText().toString());
                        report.put("LocationGeoPoint", reportLocation);
                        report.put("Location", locationText.getText().toString());
                        report.put("ExactLocation", exactLocationText.getText().toString());
                        // The installation ID ties the report to this device whether or not anyone
                        // is signed in.
                        report.put("InstallationID", ParseInstallation.getCurrentInstallation().getInstallationId());
                        report.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The push is sent only after the save succeeds, so responders are
                                // never alerted about a report that was not stored.
                                if (e == null) {
                                    ParsePush pushReport = new ParsePush();
                                    LinkedList<String> channels = new LinkedList<String>();
                                    // The channel is the town text lowercased, the same form
                                    // MainMenuScreen and SignInScreen use when they subscribe;
                                    // e.g. "York" reaches devices subscribed to "york".
                                    channels.add(locationText.getText().toString().toLowerCase());
                                    pushReport.setChannels(channels);
                                    pushReport.setMessage("Report Detected. Please Click to View!");
                                    pushReport.sendInBackground(new SendCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                Context context = getApplicationContext();
                                                CharSequence text = "Report Sent";
                                                int duration = Toast.LENGTH_SHORT;

                                                Toast toast = Toast.makeText(context, text, duration);
                                                toast.show();

                                                if (ParseUser.getCurrentUser() == null) {
                                                    Intent intent = new Intent(ReportScreen.this, MainMenuScreen.class);
                                                    startActivity(intent);
                                                } else {
                                                    Intent intent = new Intent(ReportScreen.this, CurrentReport.class);
                                                    startActivity(intent);
                                                }

                                                // Finished so the submitted form is not left on the
                                                // back stack.
                                                finish();
                                            } else {
                                                // The report is already saved at this point, so the
                                                // form closes rather than let it be sent twice.
                                                e.printStackTrace();
                                                Toast.makeText(getApplicationContext(), "Report Saved, But Responders Could Not Be Alerted", Toast.LENGTH_LONG).show();
                                                finish();
                                            }
                                        }
                                    });

                                } else {
                                    // The save failed, so the activity stays open with the fields
                                    // intact and the user can press submit again.
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), "Report Not Sent. Please Try Again.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {

                        Context context = getApplicationContext();
                        CharSequence text = "Please Wait 20 Seconds While We Get Your Location";
                        int duration = Toast.LENGTH_SHORT;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                        // Starts a fresh request while an earlier one may still be pending;
                        // whichever returns first sets lat and longit.
                        getLocation();

                    }
                }


            }
        });

}

    /**
     * Asks Parse for the current position with fine accuracy and a 20000 ms timeout. The callback
     * runs later and only then sets lat and longit, so callers cannot rely on them right after
     * this returns.
     */
    public void getLocation(){

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);

        ParseGeoPoint.getCurrentLocationInBackground(20000, criteria, new LocationCallback() {
            @Override
            public void done(ParseGeoPoint geoPoint, ParseException e) {
                if(e == null){

                    lat = geoPoint.getLatitude();
                    longit = geoPoint.getLongitude();

                    Log.d("Latitude", Double.toString(geoPoint.getLatitude()));
                    Log.d("Longitude", Double.toString(geoPoint.getLongitude()));

                }else {
                    // On error or timeout the coordinates keep their previous values, so a first
                    // failure leaves them at 0.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Non-cancelable dialog whose only button opens the system location settings; this activity
     * stays underneath.
     */
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("GPS is disabled on your device. Please enable accurate GPS and allow location feedback.")
                .setCancelable(false)
                .setPositiveButton("Enable GPS",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
}
