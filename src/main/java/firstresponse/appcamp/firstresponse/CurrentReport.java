/*
 * Home screen for a logged-in responder: it checks account state, shows the newest emergency
 * report for the user's location, and launches walking directions to it. onCreate first gates on
 * emailVerified and CertificateVerified; if either is false, it unsubscribes from the push channel
 * named after the location and shows dialogs that end in logout and the main menu. A fully
 * verified user whose ExpiryDate has passed is marked unverified and offered a new certificate.
 * The drawer, GPS check and Report query still run behind any dialog. The query callback deletes
 * reports older than ten minutes, keeps the newest one and wires the respond button. That button
 * reads responderLocation, which getLocation fills asynchronously.
 */
package firstresponse.appcamp.firstresponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.LocationCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;
import java.util.List;

public class CurrentReport extends Activity {
    DrawerLayout drawerLayout;
    ListView drawerList;
    /**
     * Stays null until a getLocation callback succeeds; the respond button checks it before
     * measuring distance.
     */
    ParseGeoPoint responderLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_report);

        // Declare the handler that feeds into the Navigation drawer
        Handler mHandler = new Handler();

        // Get current user
        ParseUser currentUser = ParseUser.getCurrentUser();

        // Get the location of the currently logged in user
        final String location = currentUser.get("Location").toString().toLowerCase();
        final Date currentDate = new Date();
        Date expiryDate = currentUser.getDate("ExpiryDate");

        final TextView emergencyTitleEditable = (TextView) findViewById(R.id.emergencyTitleEditable);
        final TextView exactLocationEditable = (TextView) findViewById(R.id.exactLocationEditable);
        final Button respondButton = (Button) findViewById(R.id.respondButton);

        // Assess the responder's location. For use in Reports.
        getLocation();

        // If current user is not verified and certificate is un-verified as well
        if (currentUser.get("emailVerified").equals(false) && currentUser.get("CertificateVerified").equals(false)) {
            ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
            // Unsubscribing from the location channel stops report pushes for that location on
            // this device; the installation is saved afterwards.
            ParsePush.unsubscribeInBackground(location.toLowerCase());
            currentInstallation.saveInBackground();

            new AlertDialog.Builder(this)
                    .setTitle("Verify Your Email Address")
                    .setCancelable(false)
                    .setMessage("Your email address is unverified, please verify your email address to be able to sign in and receive accounts.")
                    .setPositiveButton("Okay",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The certificate notice is chained inside the first dialog's
                                    // button, so it only appears after the email notice is
                                    // acknowledged.
                                    new AlertDialog.Builder(CurrentReport.this)
                                            .setTitle("Certificate Unverified")
                                            .setMessage("Please be patient while we work to verify your certificate, try logging in frequently in the next 7 days.")
                                            .setCancelable(false)
                                            .setPositiveButton("Okay",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            // Make sure to log out if they press OK
                                                            ParseUser.logOut();
                                                            Intent toMainMenu = new Intent(CurrentReport.this, MainMenuScreen.class);
                                                            startActivity(toMainMenu);
                                                        }
                                                    })
                                            .show();
                                }
                            })
                    .show();
        }
        // If current user is not verified but certificate is verified
        else if (currentUser.get("emailVerified").equals(false)) {
            ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
            ParsePush.unsubscribeInBackground(location.toLowerCase());
            currentInstallation.saveInBackground();

            new AlertDialog.Builder(this)
                    .setTitle("Verify Your Email Address")
                    .setCancelable(false)
                    .setMessage("Your email address is unverified, please verify your email address to be able to sign in and receive accounts.")
                    .setPositiveButton("Okay",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Make sure to log out if they press OK
                                    ParseUser.logOut();
                                    Intent toMainMenu = new Intent(CurrentReport.this, MainMenuScreen.class);
                                    startActivity(toMainMenu);
                                }
                            })
                    .show();
        }
        // If current user is verified but certificate is un-verified
        else if (currentUser.get("CertificateVerified").equals(false)) {
            ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
            ParsePush.unsubscribeInBackground(location.toLowerCase());
            currentInstallation.saveInBackground();

            new AlertDialog.Builder(this)
                    .setTitle("Certificate Unverified")
                    .setMessage("Please be patient while we work to verify your certificate, try logging in frequently in the next 7 days.")
                    .setCancelable(false)
                    .setPositiveButton("Okay",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                    // Make sure to log out if they press OK
                                    ParseUser.logOut();
                                    Intent toMainMenu = new Intent(CurrentReport.this, MainMenuScreen.class);
                                    startActivity(toMainMenu);
                                }
                            }).show();
        }
        // If all is well
        else {
            // If the certificate has expired
            if (currentDate.after(expiryDate)) {
                // Clearing the flag means the next visit to this screen takes the
                // certificate-unverified branch and logs the user out unless a new certificate is
                // verified.
                currentUser.put("CertificateVerified", false);
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The dialog is built in the save callback whether or not the save
                        // succeeded, since the exception is not checked.
                        new AlertDialog.Builder(CurrentReport.this)
                                .setTitle("Certificate Expired")
                                .setMessage("Your certificate has expired, do you wish to add a new one now or later?")
                                .setCancelable(false)
                                .setNegativeButton("Later",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Make sure to log out if they press Later
                                                ParseUser.logOut();
                                                Context context = getApplicationContext();
                                                CharSequence text = "To add a new certificate just attempt to sign in again.";
                                                int duration = Toast.LENGTH_SHORT;

                                                Toast toast = Toast.makeText(context, text, duration);
                                                toast.show();
                                                Intent toMainMenu = new Intent(CurrentReport.this, MainMenuScreen.class);
                                                startActivity(toMainMenu);
                                            }
                                        })
                                .setPositiveButton("Now",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // "Now" keeps the user logged in and opens
                                                // CertificateInfoScreen to supply a new certificate.
                                                Intent toCertificateInfo = new Intent(CurrentReport.this, CertificateInfoScreen.class);
                                                startActivity(toCertificateInfo);
                                            }
                                        }).show();
                    }
                });
            }
        }

        // Set up Navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        // The drawer entries come from the menu_items string array, and clicks are handled by
        // DrawerItemClickListener.
        drawerList.setAdapter((new ArrayAdapter<String>(this, R.layout.drawer_list_item,
                getResources().getStringArray(R.array.menu_items))));
        drawerList.setOnItemClickListener(new DrawerItemClickListener(mHandler));

        LocationManager checkGPS = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = checkGPS.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // A disabled GPS provider only triggers the prompt; loading continues and the location
        // request may still be answered by other means or fail.
        if (statusOfGPS != true) {
            showGPSDisabledAlertToUser();
        }

        Context context = getApplicationContext();
        CharSequence text = "Receiving Information. Please Be Patient.";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

        // A one-element array lets the anonymous callback assign the chosen report while the local
        // itself stays final.
        final ParseObject[] currentLatest = new ParseObject[1];

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Report");
        // Matches the Location field exactly as stored on the user, with no lowercasing.
        query.whereEqualTo("Location", currentUser.get("Location"));

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> reports, ParseException e) {
                if (e != null) {
                    // A failed query tells nothing of whether there is a report, so not "No Report".
                    emergencyTitleEditable.setText("Could Not Get Reports: " + e.getMessage());
                    emergencyTitleEditable.setTextColor(getResources().getColor(R.color.FRRed));
                    // The button is disabled so it cannot act on stale or missing data.
                    respondButton.setEnabled(false);
                } else if (reports == null || reports.size() == 0) {
                    // Set UI items to blank.
                    emergencyTitleEditable.setText("No Report");
                    emergencyTitleEditable.setTextColor(getResources().getColor(R.color.FRRed));
                    exactLocationEditable.setText("No Report");
                    exactLocationEditable.setTextColor(getResources().getColor(R.color.FRRed));

                    respondButton.setEnabled(false);
                } else {

                    Date currentDate = new Date();

                    // Set the max object to initial. Then change if another object is larger
                    currentLatest[0] = reports.get(0);

                    // Check for which Report is the most recent
                    // For each report in the found objects
                    for (ParseObject foundReport : reports) {

                        // Age in milliseconds; 600000 ms is ten minutes. Example: a report created
                        // 11 minutes ago has age 660000, is deleted in the background and is never
                        // chosen.
                        long creationDuration = currentDate.getTime() - foundReport.getCreatedAt().getTime();
                        if (creationDuration > 600000) {
                            foundReport.deleteInBackground();
                        } else if (foundReport.getCreatedAt().after(currentLatest[0].getCreatedAt())) {
                            currentLatest[0] = foundReport;
                        }
                    }

                    // Rechecks the winner because the seed is never replaced when no fresh report
                    // exists. Example: a single 12-minute-old report is seeded, deleted in the
                    // loop, then nulled here.
                    long creationDuration = currentDate.getTime() - currentLatest[0].getCreatedAt().getTime();
                    if (creationDuration > 600000) {
                        currentLatest[0] = null;
                    }

                    final ParseObject report = currentLatest[0];

                    if (report == null) {
                        // Set UI items to blank.
                        emergencyTitleEditable.setText("No Report");
                        emergencyTitleEditable.setTextColor(getResources().getColor(R.color.FRRed));
                        exactLocationEditable.setText("No Report");
                        exactLocationEditable.setTextColor(getResources().getColor(R.color.FRRed));

                        respondButton.setEnabled(false);
                    }
                    // Else set the UI items to display the report and enable button.
                    else
                    {
                        // Captured as final so the click listener can measure distance and build
                        // directions from it later.
                        final ParseGeoPoint reportLocation = report.getParseGeoPoint("LocationGeoPoint");

                        emergencyTitleEditable.setText(report.getString("EmergencyTitle"));
                        emergencyTitleEditable.setTextColor(getResources().getColor(R.color.FRBlue));
                        exactLocationEditable.setText(report.getString("ExactLocation"));
                        exactLocationEditable.setTextColor(getResources().getColor(R.color.FRBlue));

                        // Respond button setup
                        respondButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Without a fix yet, pressing shows a toast and starts another
                                // location request; the user must press again once it arrives.
                                if (responderLocation == null) {
                                    Context context = getApplicationContext();
                                    CharSequence text = "Please wait 20 seconds while we get your location";
                                    int duration = Toast.LENGTH_SHORT;

                                    Toast toast = Toast.makeText(context, text, duration);
                                    toast.show();

                                    getLocation();
                                } else if (responderLocation.distanceInKilometersTo(reportLocation) > 1.5) {
                                    // Set UI items to blank.
                                    emergencyTitleEditable.setText("No Report");
                                    emergencyTitleEditable.setTextColor(getResources().getColor(R.color.FRRed));
                                    exactLocationEditable.setText("No Report");
                                    exactLocationEditable.setTextColor(getResources().getColor(R.color.FRRed));

                                    respondButton.setEnabled(false);

                                    new AlertDialog.Builder(CurrentReport.this)
                                            .setTitle("Too Far Away")
                                            .setMessage("You are too far away to respond in time, thank you for attempting to respond!")
                                            .setCancelable(false)
                                            .setPositiveButton("Okay",
                                                    new DialogInterface.OnClickListener() {
                                                        // The empty listener just lets the button dismiss
                                                        // the dialog.
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                        }
                                                    })
                                            .show();
                                } else {
                                    String longitudeString = Double.toString(reportLocation.getLongitude());
                                    String latitudeString = Double.toString(reportLocation.getLatitude());

                                    // Latitude comes before longitude, and mode=w asks Google Maps
                                    // navigation for walking directions. Example: lat 51.5, lng
                                    // -0.12 gives "google.navigation:q=51.5,-0.12&mode=w".
                                    String constructedURI = "google.navigation:q=" + latitudeString + "," + longitudeString + "&mode=w";

                                    Uri directionsURI = Uri.parse(constructedURI);

                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, directionsURI);
                                    startActivity(mapIntent);
                                }

                            }
                        });

                    }
                }
            }

        });
    }

    /**
     * Requests a single location through Parse with a 20000 ms timeout, asking for fine accuracy
     * and allowing high power use. Success overwrites responderLocation; failure only logs and
     * keeps any earlier value. When calls overlap, whichever successful callback finishes last
     * wins.
     */
    public void getLocation() {
        // Assess the responders location. For use in Reports.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        ParseGeoPoint.getCurrentLocationInBackground(20000, criteria, new LocationCallback() {
            // Sets the responder location to an object.
            @Override
            public void done(ParseGeoPoint geoPoint, ParseException e) {
                if (e == null) {
                    responderLocation = geoPoint;
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /* Dialog for GPS */

    private void showGPSDisabledAlertToUser() {
        // The dialog has no cancel option and only an "Enable GPS" button, which opens the system
        // location settings.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(
                        "GPS is disabled on your device. Please enable accurate GPS and allow location feedback.")
                .setCancelable(false)
                .setPositiveButton("Enable GPS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never leaves this screen; it only shows this
        // hint, and the drawer or dialogs are the way out.
        Context context = getApplicationContext();
        CharSequence text = "If you wish to log-out do so via the side menu.";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
