/*
 * Landing screen with a vertical pager snapped to its middle page and an animated background,
 * which checks the app version before moving on to login. The launch intent picks the path. A SKIP
 * extra goes straight to login or to the terms screen, depending on the stored agreement flag.
 * Exit finishes the activity, and any other launch asks for overlay permission on API 23 and
 * later. openLogin shows a progress dialog and asks CheckVersionService for the latest version,
 * and the observer then either raises an update alert or forwards the user. While the activity is
 * resumed, page-change events arrive through the EventBus and fade in page-specific backgrounds
 * with TransitionDrawable.
 */
package com.cyreren.tmark;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.cyreren.tmark.event.EventBus;
import com.cyreren.tmark.event.PageChangedEvent;
import com.cyreren.tmark.service.CheckVersionService;
import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.NotificationSendService;
import com.cyreren.tmark.view.VerticalPager;
import com.cyreren.tmark.widget.CustomProgressDialog;
import com.squareup.otto.Subscribe;

import net.hockeyapp.android.CrashManager;

public class MainActivity extends AbstractFullscreenActivity {
    /**
     * Page that the pager snaps to once its first layout is done, which is the middle page of the
     * vertical pager.
     */
    private static final int CENTRAL_PAGE_INDEX = 1;
    private VerticalPager mVerticalPager;
    private CheckVersionService checkVersionService;
    private CustomProgressDialog progressDialog;

    /**
     * Becomes true only when the delayed landing fade starts after 4400 ms; until then, page
     * changes schedule one delayed transition instead of running it at once.
     */
    private boolean landing_animation = false;
    private TransitionDrawable transition;
    private boolean isFinish = false;

    /**
     * hasScrolled is set on the first page change away from the middle page, and hasTriggered
     * makes sure only one delayed transition is ever scheduled.
     */
    private boolean hasScrolled = false;
    private boolean hasTriggered= false;
    private final Handler handler = new Handler();

    /**
     * Latest page event; the delayed runnable reads it when it runs, so it acts on the newest page
     * rather than the one that scheduled it.
     */
    protected PageChangedEvent _event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d("TEST1234", "max size: " + TMarkApplication.getDatabaseInstance().getMaxRevTreeDepth());
        // Limits the database's revision tree depth to 1, with the value logged before and after
        // the change.
        TMarkApplication.getDatabaseInstance().setMaxRevTreeDepth(1);
        Log.d("TEST1234", "max size: " +  TMarkApplication.getDatabaseInstance().getMaxRevTreeDepth());

        Intent getIntent = getIntent();
        // finish() does not stop onCreate, so the view setup, version observer and service start
        // below still run on this path.
        if(getIntent.hasExtra("SKIP")){
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
            Boolean tncFlag = sharedPref.getBoolean(getString(R.string.key_tnc_agree) ,false);
            if(tncFlag) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(getApplicationContext(), TermsAndConditionsActivity.class);
                startActivity(intent);
            }
        }else if(getIntent.getBooleanExtra("Exit", false)){
            finish();
        } else {

            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.txt_permission_draw_over_other_apps, Toast.LENGTH_LONG).show();
                    // Opens the system screen where the user can grant this package permission to
                    // draw over other apps.
                    Intent gotoset = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivity(gotoset);
                }
            }

            if (Build.VERSION.SDK_INT >= 24) {
                LocaleList.getDefault();

                Log.d("TEST1234", "LOCALE LIST: " + LocaleList.getDefault());
            }

        }

        findViews();

        // The layout's background must be a TransitionDrawable, otherwise this cast throws.
        transition = (TransitionDrawable) findViewById(R.id.main).getBackground();
        // After 4400 ms the first 1000 ms fade starts, and from then on page changes animate at
        // once.
        handler.postDelayed(new Runnable() {
            public void run() {
                transition.startTransition(1000);
                landing_animation = true;
            }
        }, 4400);

        checkVersionService = new CheckVersionService();
        checkVersionService.addCheckLatestAppVersion(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                try {
                    // A result that is not a String throws here and lands in the catch below,
                    // which only logs it.
                    String latestVersion = (String) result;
                    String[] latestVersionArray = latestVersion.split("\\.");
                    // get version name from android manifest
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;
                    String[] versionArray = version.split("\\.");

                    // The first two parts decide a forced update, the third an optional one.
                    // Example: 2.1.0 against 2.0.5 gives secondDiff 1, so forceUpdate. 2.0.6
                    // against 2.0.5 gives only thirdDiff 1, so optional. A part that is not a
                    // number throws into the catch below, which only logs. Versions are compared
                    // part by part as numbers, so 2.10.0 is newer than 2.9.0.
                    int order = 0;
                    // The loop stops at the first part that differs. For example, "2.0.5" against
                    // "2.0.5" keeps order at 0 and the user is forwarded, while "2.0.6" gives
                    // order 1.
                    for (int i = 0; i < Math.min(latestVersionArray.length, versionArray.length) && order == 0; i++)
                        order = Integer.compare(Integer.parseInt(latestVersionArray[i]), Integer.parseInt(versionArray[i]));
                    if(order > 0) {
                        int firstDiff = Integer.parseInt(latestVersionArray[0]) - Integer.parseInt(versionArray[0]);
                        int secondDiff = Integer.parseInt(latestVersionArray[1]) - Integer.parseInt(versionArray[1]);
                        if(firstDiff > 0 || secondDiff > 0) {
                            // The last argument tells the alert result handler whether this is a
                            // forced or an optional update.
                            buildAlert4Result(getString(R.string.alert_update) , null, "forceUpdate");
                        } else {
                            int thirdDiff = Integer.parseInt(latestVersionArray[2]) - Integer.parseInt(versionArray[2]);
                            if(thirdDiff > 0) {
                                buildAlert4Result(getString(R.string.alert_update) , null, "optional update");
                            }
                        }
                    } else {
                        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
                        Boolean tncFlag = sharedPref.getBoolean(getString(R.string.key_tnc_agree), false);
                        // Only the login path finishes this screen, so Back from the terms screen
                        // returns here.
                        if(tncFlag) {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), TermsAndConditionsActivity.class);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    // After an exception no navigation happens and the user stays on this screen.
                    Log.e("PSP", e.getMessage(), e);
                }
            }

            @Override
            public void fail(Object result) {

                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
                Boolean tncFlag = sharedPref.getBoolean(getString(R.string.key_tnc_agree), false);
                if(tncFlag) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), TermsAndConditionsActivity.class);
                    startActivity(intent);
                }

            }

            @Override
            public void complete() {
                super.complete();

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Cleared so that each openLogin call builds a new dialog.
                progressDialog = null;
            }
        });

        // Hands the service the app name and expiry text in the current language.
        Intent updateStrings = new Intent(this, NotificationSendService.class);
        // Passes the app name and the expiry message in the current language to
        // NotificationSendService with its init command.
        updateStrings.putExtra("Command", NotificationSendService.COMMAND_INIT_SERVICE);
        updateStrings.putExtra("appname", getResources().getString(R.string.app_name));
        updateStrings.putExtra("expiremessage", getResources().getString(R.string.expire_message));
        startService(updateStrings);

    }

    private void findViews() {

        mVerticalPager = (VerticalPager) findViewById(R.id.main);

        initViews();
    }

    private void initViews() {
        snapPageWhenLayoutIsReady(mVerticalPager, CENTRAL_PAGE_INDEX);
    }

    private void snapPageWhenLayoutIsReady(final View pageView, final int page) {
        // Snapping has to wait for the pager's first layout so its page sizes are known, and the
        // listener removes itself so the snap happens only once.
        pageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                mVerticalPager.snapToPage(page, 1);
                // Before API 16 only the older name removeGlobalOnLayoutListener exists; newer
                // versions use removeOnGlobalLayoutListener through the TargetApi helper.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    pageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    removeGlobalOnLayoutListenerForJellyBean(pageView);
                }
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            private void removeGlobalOnLayoutListenerForJellyBean(View pageView) {
                pageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the calls balanced and delivers page
        // events only while the screen is in the foreground.
        EventBus.getInstance().register(this);

        checkForCrashes();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog = null;
        }

    }

    @Subscribe
    public void onLocationChanged(final PageChangedEvent event) {
        _event = event;

        // Vertical swiping is allowed only when the current page has vertical neighbours.
        mVerticalPager.setPagingEnabled(event.hasVerticalNeighbors());

        if(event.getCurrentPage()!= PageChangedEvent.MIDDLE){
            hasScrolled = true;
        }

        // Before the landing fade, the first move off the middle page schedules a single
        // transition 4400 ms later. After the landing fade, each event transitions at once, and a
        // return to the middle page reverses the fade.
        if(!landing_animation && hasScrolled && !hasTriggered){
            hasTriggered = true;
            handler.postDelayed(new Runnable() {
                public void run() {
                    doTransition(_event, false);
                    isFinish = true;
                }
            }, 4400);
        }else if(landing_animation){
            doTransition(_event, true);
        }

    }

    /**
     * Only the LEFT, RIGHT, TOP and BOTTOM pages swap the background. The background must be a
     * TransitionDrawable or the cast throws. MIDDLE reverses only when reverse is true.
     */
    private void doTransition(PageChangedEvent event, boolean reverse){
        switch (event.getCurrentPage()) {
            case PageChangedEvent.LEFT:
                findViewById(R.id.main).setBackground(getResources().getDrawable(R.drawable.fragment_info_1));
                break;
            case PageChangedEvent.RIGHT:
                findViewById(R.id.main).setBackground(getResources().getDrawable(R.drawable.fragment_info_4));
                break;
            case PageChangedEvent.TOP:
                findViewById(R.id.main).setBackground(getResources().getDrawable(R.drawable.fragment_info_2));
                break;
            case PageChangedEvent.BOTTOM:
                findViewById(R.id.main).setBackground(getResources().getDrawable(R.drawable.fragment_into_5));
                break;
            default:
                break;
        }

        // Read again because setBackground may have replaced the drawable above.
        transition = (TransitionDrawable) findViewById(R.id.main).getBackground();
        if(event.getCurrentPage() == PageChangedEvent.MIDDLE && reverse) {
            transition.reverseTransition(1000);
        }else if(event.getCurrentPage() != PageChangedEvent.MIDDLE){
            transition.startTransition(1000);
        }
    }

    public void openLogin(View view) {
        // Each tap builds and shows a new dialog, which the version observer's complete()
        // dismisses.
        progressDialog = new CustomProgressDialog(this, "listenerNetwork");
        progressDialog.show();
        checkVersionService.getVersion();
    }

    public void tnc(View view) {
        Intent intent = new Intent(this, TermsAndConditionsActivity.class);
        startActivity(intent);
    }

    private void checkForCrashes() {
        String buildType = getResources().getString(R.string.app_build_type);
        // Only build types whose name contains release or uat register crash reporting with
        // HockeyApp.
        if(buildType.contains("release") || buildType.contains("uat")) {
            CrashManager.register(this, getResources().getString(R.string.hockey_app_id), new HockeyAppCustomCrashManagerListener());
        }
    }

}
