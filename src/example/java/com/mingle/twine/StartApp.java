/*
 * Boots the app under Robolectric as a device launcher would, with the API server running the
 * whole time. The server's port comes from the api.base_url system property. The launcher activity
 * comes from the package's launch intent rather than being named in code. The activity is driven
 * through setup before its language list is counted and printed. The server is stopped in a
 * finally block, so a failing launch still frees the port.
 */
package com.mingle.twine;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.mingle.SeniorPeopleMingle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import apiserver.ApiServer;

/**
 * Starts the app as its host would: the API server replacement on loopback, then the launcher
 * activity that the manifest names. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // URI.getPort gives -1 when the URL names no port explicitly.
        ApiServer server = new ApiServer(URI.create(System.getProperty("api.base_url")).getPort());
        server.start();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            ListView languages = activity.findViewById(R.id.lvLanguages);
            System.out.println("Started " + activity.getClass().getSimpleName() + " (API server at "
                    + System.getProperty("api.base_url") + "), listing " + languages.getCount() + " languages");
        } finally {
            server.stop();
        }
    }
}
