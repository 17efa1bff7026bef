/*
 * Shows the about screen with its title and the app's version name, read from PackageManager for
 * the package that holds PingMe; if that lookup throws NameNotFoundException, the text reads
 * "Version Unknown".
 */
package com.valdedex.pingme;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.valdedex.pingme.utils.Logger;

public class AboutActivity extends CommonActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_view);

        setTitleText(R.string.about_description);

        // Fallback shown when the package lookup below fails.
        String version = "Unknown";
        try {
            // The ComponentName is built only to obtain the package name passed to getPackageInfo;
            // flags 0 request no extra package details.
            ComponentName componentName = new ComponentName(getApplicationContext(), PingMe.class);
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(componentName.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info(this, "Cant read version number");
        }
        ((TextView) findViewById(R.id.version_text_view)).setText("Version " + version);
    }

    @Override
    protected void handleMessageActivity(Message msg) {}
}
