/*
 * Base for the screen tests. Before each test it starts an in-process ApiServer and clears the
 * current user. After each test it winds down every activity it started and then stops the server.
 * Its helpers let a subclass sign in as a user the server holds, write string preferences, launch
 * an activity through Robolectric, check the two policy links, and poll the main looper until a
 * condition holds. Activities must be launched through start so that the teardown reaches them.
 */
package com.mingle.twine;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mingle.twine.activities.PlusPolicyActivity;
import com.mingle.twine.activities.TermConditionsActivity;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.managers.SessionManager;
import com.mingle.twine.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh API server replacement, on the port of the api.base_url setting,
 * with nobody signed in; the screens a test starts are destroyed after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApiServer server;
    /**
     * Holds every controller made by start, so stopServer can pause, stop and destroy each one
     * before the server goes away.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() {
        // The api.base_url system property must be set and must carry an explicit port, because
        // URI.getPort returns -1 when the URL has none.
        server = new ApiServer(URI.create(System.getProperty("api.base_url")).getPort());
        server.start();
        CurrentUserProvider.getInstance().setUser(null);
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Signs in as sign-in would: the user the server holds becomes current, its token stored.
     */
    protected User signIn(int userId) {
        // server.user returns the user as JSON, and parsing it with Gson gives the User object the
        // rest of the app works with.
        User user = new Gson().fromJson(server.user(userId), User.class);
        CurrentUserProvider.getInstance().setUser(user);
        setPreference(SessionManager.KEY_ACCESS_TOKEN, user.getAccessToken());
        return user;
    }

    protected void setPreference(String key, String value) {
        // commit writes synchronously, so the value can be read as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup drives the activity through create, start, post-create, resume and visible, so the
        // screen is ready for assertions straight away.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * The policy text's two links open the terms and the plus-policy screens.
     */
    protected void assertPolicyLinksOpen(Activity activity, TextView policy) {
        Spanned text = (Spanned) policy.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // getSpans does not promise any order, so sorting by start offset makes links[0] the first
        // link in the text and links[1] the second.
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        links[0].onClick(policy);
        assertEquals(TermConditionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(policy);
        assertEquals(PlusPolicyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Runs the main thread's tasks until the condition holds; fails after ten seconds.
     */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the queued main-thread work, including callbacks posted after a server
            // response, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            try {
                // The short pause lets background threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
