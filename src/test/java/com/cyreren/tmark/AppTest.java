/*
 * Drives the app's screens on Robolectric's main looper: a test logs in, taps through screens and
 * follows each intent a screen starts into the screen it names. startServer runs before every test
 * and resets the server data, the application's static login state, the frame clock and the
 * overlay permission. open, recreate and deliver all register their controllers in one map, which
 * closeScreens walks after the test. The waiting helpers (waitFor, started, follow, alert) advance
 * the looper in small steps while background threads finish, and loginAs, openCollection and
 * openFirstPiece chain them into the usual path to a piece's product screen.
 */
package com.cyreren.tmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the API server's replacement, started once per JVM and
 * set back to its seed data before each test. Screens are started as the app starts them: a test
 * follows the intent a screen sent and opens the screen it names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static {
        // The phone under test reaches this machine only: any other host goes through a proxy
        // that isn't there, so the call fails at once and nothing leaves the machine.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "localhost");
            System.setProperty(scheme + ".proxyPort", "9");
            // Loopback addresses skip the proxy, so the local API server stays reachable while
            // every other host fails.
            System.setProperty(scheme + ".nonProxyHosts", "localhost|127.*");
        }
    }

    /**
     * Set anew before every test; subclasses read the server's data through it.
     */
    protected ApiServer server;
    /**
     * Every open screen, keyed by its activity so recreate and deliver can find its controller;
     * the linked map keeps opening order, so closeScreens tears screens down in the order they
     * were opened.
     */
    private final Map<Activity, ActivityController<?>> controllers = new LinkedHashMap<>();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // The seed data comes back here, so moments, transfers or password changes from the
        // previous test are gone.
        server.reset();
        // a new process: no open database, the default login type
        ReflectionHelpers.setStaticField(TMarkApplication.class, "manager", null);
        TMarkApplication.isNativeLogin = true;
        // frames run as the clock moves on, as on a phone: the loading dialog's endless blinking
        // then takes no more frames than the time it is shown for
        ShadowChoreographer.setPaused(true);
        // the user let the app draw over other apps when it first asked
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void closeScreens() {
        // recreate removes the controller it replaces, so a screen is only destroyed once here.
        for (ActivityController<?> controller : controllers.values()) {
            try {
                // A controller whose activity has already finished throws, and the loop goes on to
                // the next one so the remaining screens still close.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
    }

    protected Context app() {
        return TMarkApplication.getContext();
    }

    protected SharedPreferences prefs() {
        // Same preference file the app reads, named by a string resource.
        return app().getSharedPreferences(app().getString(R.string.preference_name), Context.MODE_PRIVATE);
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in one go.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        // 50 ms of looper time lets work posted during start-up run; with the choreographer
        // paused, frames only come as this clock moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // the screen's window takes the focus, as on a phone
        if (!controller.get().isFinishing()) {
            controller.get().onWindowFocusChanged(true);
        }
        return controller.get();
    }

    protected <T extends Activity> T open(Class<T> type) {
        // Explicit intent with no extras.
        return open(type, new Intent(app(), type));
    }

    /** Recreates the screen, as turning the phone does, and returns the new one. */
    protected <T extends Activity> T recreate(T activity) {
        android.os.Bundle state = new android.os.Bundle();
        // The old controller leaves the map before it is destroyed, and its state is saved into
        // the bundle first, so the new screen can restore from it.
        controllers.remove(activity).saveInstanceState(state).pause().stop().destroy();
        // The same intent and the saved bundle go to setup(state), as the system does after a
        // rotation.
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state);
        controllers.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return controller.get();
    }

    /** Hands the open screen a new intent, as the system does for a tag the screen listens for. */
    protected void deliver(Activity activity, Intent intent) {
        // newIntent calls onNewIntent on the live screen instead of creating a new one.
        controllers.get(activity).newIntent(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits for the app's background work (HTTP, database) while the main looper runs. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline in wall-clock time, because HTTP and database work run on real threads, not on
        // the looper's clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round runs 20 ms of looper time, so results posted from background threads
            // reach the main thread before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop after 15 s without the condition.
                fail("timed out");
            }
            // Real sleep gives the background threads time to progress between rounds.
            Thread.sleep(20);
        }
    }

    /** Waits for the screen to start another and returns that intent. */
    protected Intent started(final Activity from) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so only the final get below removes it.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        // Taking the intent off the queue means the next call waits for a newer one.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits for the screen to start the given one, opens it as the app would, and returns it. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        Intent intent = started(from);
        // Checks the target by class name only; the intent with its extras then goes unchanged to
        // open.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Logs in with e-mail and password as a member does, and returns the menu it opens. */
    protected MenuActivity loginAs(String email, String password) throws Exception {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // null in place of the clicked view.
        login.login(null);
        return follow(login, MenuActivity.class);
    }

    /** Opens My Collection from the menu and waits until it lists the collection. */
    protected MyCollectionActivity openCollection(MenuActivity menu) throws Exception {
        menu.myCollection(null);
        MyCollectionActivity collection = follow(menu, MyCollectionActivity.class);
        ListView list = (ListView) collection.findViewById(R.id.list);
        // The adapter appears once the collection is loaded, and the latest dialog (the loading
        // dialog) must be closed as well before the list is used.
        waitFor(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        return collection;
    }

    /** Opens the first piece of the member's collection, with its moments fetched. */
    protected ProductInfoActivity openFirstPiece(MenuActivity menu) throws Exception {
        MyCollectionActivity collection = openCollection(menu);
        ListView list = (ListView) collection.findViewById(R.id.list);
        // A row view built for position 0 is passed as the clicked view, standing for a tap on the
        // first row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ProductInfoActivity info = follow(collection, ProductInfoActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return info;
    }

    protected String memberId() {
        // null when no member id is stored.
        return prefs().getString(app().getString(R.string.key_member_id), null);
    }

    /** Waits for an alert and returns its message. */
    protected String alert(Activity from) throws Exception {
        Intent intent = started(from);
        // Alerts are their own screen, AlertMessageActivity, with the text in the "msg" extra.
        assertEquals(AlertMessageActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getStringExtra("msg"));
        return intent.getStringExtra("msg");
    }
}
