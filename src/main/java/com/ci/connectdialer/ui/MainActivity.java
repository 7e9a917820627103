/*
 * Runs the dialer's main screen: a navigation drawer, a two-tab pager of recent calls and
 * contacts, and a dialpad toggled by a floating button or by swipes. onCreate drops a duplicate
 * launcher copy and checks that the build is authorized, then initApp registers this activity as
 * the callback target for call events, star-code resets, notifications and auth state, builds the
 * views, and starts the foreground tab service and a version check. Account creation and editing
 * run through startActivityForResult, and onActivityResult turns the returned result string into a
 * connect, reconnect or disconnect on the shared call manager. The session listener is attached
 * only after two onTabShown calls. exitApp clears shared state and sets exiting, so that onDestroy
 * then kills the process.
 */
package com.ci.connectdialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci.connectdialer.ClientVerifier;
import com.ci.connectdialer.core.account.AuthManager;
import com.ci.connectdialer.core.ckslib.CksLogger;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.store.NotificationDatabase;
import com.ci.connectdialer.core.utilities.AppUtils;
import com.ci.connectdialer.core.utilities.CallStateReceiver;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.ConnectivityChecker;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.DialerStatusInfo;
import com.ci.connectdialer.core.utilities.DialerUtils;
import com.ci.connectdialer.core.utilities.DialogHelper;
import com.ci.connectdialer.core.utilities.NotificationHelper;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.ci.connectdialer.core.utilities.StarCodeHandler;
import com.ci.connectdialer.core.utilities.StateListener;
import com.ci.connectdialer.core.utilities.SwipeGestureListener;
import com.ci.connectdialer.core.utilities.SwipeListener;
import com.ci.connectdialer.core.utilities.UpdateChecker;
import com.ci.connectdialer.pushNotification.PushNotificationSetup;
import com.ci.connectdialer.pushNotification.PushNotificationStarter;
import com.connect.dialer.speed.R;
import com.telrerix.DialerState;

public class MainActivity extends AppCompatActivity
implements View.OnClickListener, AuthManager.AuthStateListener, UpdateChecker.UpdateHost,
ConnectivityChecker.VersionCheckTask.VersionListener, SwipeListener, NotificationHelper.NotificationFactory, StarCodeHandler.AccountResetListener, DialerController.CallEventListener, Dialpad.VisibilityListener {

    /**
     * Same value as Intent.ACTION_MAIN. isFromLauncher tests for it, and buildContentIntent sets
     * it, so a tap on the notification reaches MainActivity the same way a launcher start does.
     */
    private static final String MAIN_LAUNCH_ACTION = "android.intent.action.MAIN";
    /**
     * Used only as the log tag for the two onCreate trace lines.
     */
    private static final String SINGLE_INSTANCE_FROM_NOTIFICATION = "ApplicationStarted";
    /**
     * Extra keys put on the EditAccountActivity intent. NEW_ACCOUNT is true for creation and false
     * for editing, and ACCOUNT_NAME carries the name to start from.
     */
    private static final String ACCOUNT_NAME = "account_name";
    private static final String NEW_ACCOUNT = "new_account";

    /**
     * onActivityResult handles the two account request codes identically; the in-call code only
     * sets returnedFromIncall.
     */
    private static final int REQUEST_SETTINGS_ACCOUNT = 9936;
    private static final int REQUEST_EDIT_ACCOUNT = 9937;
    private static final int REQUEST_INCALL_ACTIVITY = 9938;


    private UpdateChecker updateChecker;
    private StateListener sessionListener;
    /**
     * Set true in onResume and false in onPause and exitApp.
     */
    private boolean isResumed = false;
    /**
     * Set when IncallActivity's result arrives and cleared again in every onStart.
     */
    private boolean returnedFromIncall = false;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView menuToggle;
    /**
     * Built in setupDialpad. Both dispatchTouchEvent and the dialpad's touch listener feed events
     * to it, so swipes anywhere on the screen reach onSwipe.
     */
    private GestureDetector gestureDetector = null;
    /**
     * Makes onResume start the splash screen only on the first resume of this instance.
     */
    private boolean firstResume = true;
    /**
     * Set by showUpdateItem. It stops updateNotificationBadge from switching the toggle back to
     * the plain menu icon when the unread count is zero.
     */
    private boolean updateAvailable = false;
    /**
     * Set only by exitApp. onDestroy kills the process when it is true.
     */
    private boolean exiting = false;

    /**
     * Looks up views from activity_main, so it only works after setContentView, as initApp
     * arranges. It also makes the toolbar the support action bar and wires the menu toggle image
     * to onClick.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Header index 0 is the first header view of the NavigationView. The app-name text in it
        // is routed to onClick, which ignores it.
        TextView textView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.drawerAppNameTv);
        Typeface type = Typeface.createFromAsset(getAssets(), "MTCORSVA.ttf");
        textView.setTypeface(type);
        textView.setOnClickListener(this);


        // Only the open event does anything: the unread-notification badge is recomputed each time
        // the drawer finishes opening.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                updateNotificationBadge();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Set up the navigation drawer.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // close drawer
                        drawerLayout.closeDrawers();

                        // Every item first closes the drawer, then this chain picks the action.
                        // Ids it does not list just close the drawer. Reconnect here resets the
                        // account without re-attaching the session listener, as reconnect() would.
                        if (item.getItemId() == R.id.nav_reconnect) {
                            CallStateReceiver.getCallManager().resetAccount();
                        } else if (item.getItemId() == R.id.nav_ivr) {
                            // Stops a call or dialog from starting once the activity is finishing.
                            if(isFinishing()) return true;
                            // The IVR number is a stored preference read with an empty default.
                            // When unset, a message dialog is shown instead of dialing.
                            String dialerIvrInput = PreferenceUtils.getStringPref(MainActivity.this, DialerPreferences.dialerIvr, "");
                            if (!dialerIvrInput.equals("")) {
                                CallStateReceiver.getCallManager().dialNumber("IVR", dialerIvrInput, -1);
                            } else {
                                DialogHelper.showMessageDialog(MainActivity.this, "No IVR assigned");
                            }
                        } else if (item.getItemId() == R.id.nav_account_settings) {
                            // The branch sends a false hasProfile to account creation and a true
                            // one to editing, matching checkAccountSetup, which also creates an
                            // account when hasProfile is false.
                            if (DialerPreferences.hasProfile(MainActivity.this) == false) {
                                createNewAccount();
                            } else {
                                editExistingAccount();
                            }
                        }
                        else if (item.getItemId() == R.id.nav_about) {
                            showAbout();
                        }
                        else if (item.getItemId() == R.id.nav_update) {
                            UpdateChecker.openUpdatePage(MainActivity.this);
                        }
                        else if (item.getItemId() == R.id.nav_call_records) {
                            openCallRecords();
                        }
                        else if (item.getItemId() == R.id.nav_notifications) {
                            openNotifications();
                        }
                        else if (item.getItemId() == R.id.nav_exit) {
                            // Exit only asks for confirmation; exitApp runs only if the user picks
                            // Yes.
                            showExitDialog(MainActivity.this);
                        }
                        // Returning true reports the item as handled.
                        return true;
                    }
                });

        // getSupportActionBar can return null, hence the guard before clearing the title.
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        // Opens the drawer through onClick. showUpdateItem and updateNotificationBadge both swap
        // this icon.
        menuToggle = (ImageView) findViewById(R.id.drawerToggleMenu);
        menuToggle.setOnClickListener(this);
    }

    /**
     * Fills the about_view version line by formatting the app's version name into the versionAbout
     * string. The three social icons share onClick, which maps each icon id to a URL string
     * resource.
     */
    private void showAbout() {
        View alertContentView = getLayoutInflater().inflate(R.layout.about_view, null);
        TextView versionName = (TextView) alertContentView.findViewById(R.id.aboutVersion);

        versionName.setText(String.format(getString(R.string.versionAbout),
                DialerUtils.getVersionName(this)));

        ImageView fbIcon, twitterIcon, gplusIcon;
        fbIcon = (ImageView) alertContentView.findViewById(R.id.about_fb);
        twitterIcon = (ImageView) alertContentView.findViewById(R.id.about_twitter);
        gplusIcon = (ImageView) alertContentView.findViewById(R.id.about_gplus);
        fbIcon.setOnClickListener(this);
        twitterIcon.setOnClickListener(this);
        gplusIcon.setOnClickListener(this);

        // Shown without a title; the inflated view carries all the content.
        DialogHelper.showViewDialog(this, null, alertContentView);

    }

    private void openCallRecords() {
        Intent intent = new Intent(this, FileManagerActivity.class);
        startActivity(intent);
    }

    /**
     * Opens NotificationDatabase with a fixed name and schema version 3 on every call, then counts
     * unread rows. With 0 the item reads "Notifications", and the toggle gets the plain icon
     * unless an update is flagged. With 2 it reads "Notifications (2)" in the warning color, and
     * the toggle gets the same marked icon that an update uses.
     */
    private void updateNotificationBadge() {
        NotificationDatabase db = new NotificationDatabase(getApplicationContext(),
                "com.connect.dialer.speed.notificatation.db", null, 3);
        int count = db.countUnread();
        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem notificationsItem = null;
        // If the nav view is not found, the menu item stays null and only the toggle icon is
        // updated.
        if (navView != null) {
            Menu menu = navView.getMenu();
            notificationsItem = menu.findItem(R.id.nav_notifications);
        }

        if (count == 0) {
            String itemTitle = "Notifications";
            if (notificationsItem != null) {
                notificationsItem.setTitle(itemTitle);
            }

            // Keeps the update marker set by showUpdateItem from being cleared when there is
            // nothing unread.
            if (menuToggle != null && !updateAvailable){
                menuToggle.setImageResource(R.drawable.ic_menu_white_36dp);
            }
        } else {
            String itemTitle = "Notifications (" + count + ")";
            SpannableString string = new SpannableString(itemTitle);
            // The span covers the whole title, so the count and the label share the warning color.
            string.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorWarning)), 0, string.length(), 0);
            if (notificationsItem != null) {
                notificationsItem.setTitle(string);
            }
            // With no toggle view the title is still updated, but the icon step is skipped.
            if (menuToggle == null)return;
            menuToggle.setImageResource(R.drawable.ic_menu_update_white_36dp);
        }
    }

    // Tab settings

    private TabLayout tabLayout;
    /**
     * Also fixes the page count: getCount returns its length and getPageTitle indexes it. Adding a
     * title therefore adds a page, and getItem needs a matching case.
     */
    private static final String[] TAB_TITLES = { "RECENT", "CONTACTS" };

    /**
     * Uses the framework FragmentManager, because MainPagerAdapter extends the v13 adapter built
     * on android.app fragments. setupWithViewPager then takes tab labels from getPageTitle.
     */
    private void setupTabs() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new MainPagerAdapter(getFragmentManager()));

        tabLayout = (TabLayout) findViewById(R.id.tab_layout_top);
        tabLayout.setupWithViewPager(viewPager);

        // Selecting or reselecting any tab hides the dialpad. These callbacks dereference dialpad,
        // so they must not fire before setupDialpad has run.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                dialpad.setVisibility(View.GONE);
            }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    dialpad.setVisibility(View.GONE);
                }
            });
        // Unselected tabs use colorPrimary and the selected one is white. onVisibilityChanged
        // switches to all-primary while the dialpad is shown and restores this pairing afterwards.
        tabLayout.setTabTextColors(getResources().getColor(R.color.colorPrimary), Color.WHITE);
    }

    /**
     * Does nothing unless the stored preference says an update exists. Otherwise it sets
     * updateAvailable, gives the toggle the marked icon and relabels nav_update with the latest
     * version in red. For example, a stored "2.5" becomes "Update App (2.5)". It also tints the
     * item's icon and makes the item visible.
     */
    private void showUpdateItem() {

        if (!DialerPreferences.isUpdateAvailable(this)) {
            return;
        }

        updateAvailable = true;

        if (menuToggle != null) {
            menuToggle.setImageResource(R.drawable.ic_menu_update_white_36dp);
        }

        String latestVersion = DialerPreferences.getLastDialerVersionUpdate(this);

        String itemTitle = "Update App (" + latestVersion + ")";
        int itemColor = Color.parseColor("#B71C1C");
        Menu menu = navigationView.getMenu();
        MenuItem updateItem = menu.findItem(R.id.nav_update);
        SpannableString styledString = new SpannableString(itemTitle);
        styledString.setSpan(new ForegroundColorSpan(itemColor), 0, styledString.length(), 0);
        updateItem.setTitle(styledString);
        // SRC_IN draws the icon's shape entirely in itemColor and keeps its alpha.
        updateItem.getIcon().setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
        updateItem.setVisible(true);
    }

    /**
     * An index with no tab gives a null tab and is ignored. This needs tabLayout, so it only works
     * after setupTabs.
     */
    public void selectTab(int index) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }
    }

    public void openNotifications() {
        Intent intent = new Intent(this, NotificationAllActivity.class);
        startActivity(intent);
    }

    /**
     * FragmentPagerAdapter asks getItem for each position the first time that page is needed: 0
     * gives the call list and 1 the contacts list.
     */
    private class MainPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount is 2, so the pager only requests positions 0 and 1.
            switch (position) {
                case 0:
                    return new CallsFragment();
                case 1:
                   return new ContactsFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_TITLES[position];
        }
    }

    /**
     * Launches account creation at most once per activity instance, and only when no profile is
     * stored. It returns true only when it did launch, and onResume forwards that value to
     * startSplash as splashTimeout.
     */
    private boolean checkAccountSetup(){
        if (accountPrompted == false && DialerPreferences.hasProfile(this) == false) {
            accountPrompted = true;
            createNewAccount();
            return true;
        }
        return false;
    }

    /**
     * DialpadController builds the dialpad views. This activity then receives visibility changes
     * through onVisibilityChanged and swipes through onSwipe.
     */
    private void setupDialpad(){
        dialpadManager = new DialpadController(this);

        dialpadManager.setUpViews();
        dialpad = dialpadManager.getDialpad();
        dialpad.setOnDialpadVisibilityListener(this);

        SwipeGestureListener swipeGestureListener = new SwipeGestureListener();
        swipeGestureListener.setListener(this);
        gestureDetector = new GestureDetector(this, swipeGestureListener);

        // Touches that reach the dialpad view itself go to the swipe detector and are consumed by
        // returning true.
        dialpad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // The FAB only shows the dialpad. Hiding the FAB itself then happens in
        // onVisibilityChanged.
        fab = (FloatingActionButton) findViewById(R.id.fab_main_pad);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialpad.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Registers this activity with star-code reset handling, call events, notification building
     * and auth state. After this, callbacks such as onReset, onCallEvent and buildNotification
     * arrive here, so it runs first in initApp.
     */
    private void initServices() {
        StarCodeHandler starCodeHandler = StarCodeHandler.getInstance();
        starCodeHandler.setResetListener(this);

        DialerController.setEventListener(this);

        NotificationHelper.setNotificationFactory(this);

        AuthManager.setStateListener(this);
    }

    /**
     * Opens the splash screen with NEW_TASK and SINGLE_TOP. The SplashTimeout extra tells it
     * whether account creation was just launched.
     */
    private void startSplash(boolean splashTimeout){
        Intent intent = new Intent(this, SplashActivityNew.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("SplashTimeout", splashTimeout);
        startActivity(intent);
    }

    /**
     * isTaskRoot is false when another activity sits below this one in its task.
     */
    private boolean isActivityBackstack() {
        return !isTaskRoot();
    }


    /**
     * True only when the intent has both CATEGORY_LAUNCHER and the MAIN action. A null intent or a
     * null action gives false.
     */
    private boolean isFromLauncher(Intent activityIntent) {
        boolean isFromLauncher = false;
        if (activityIntent != null) {
            String action = activityIntent.getAction();
            isFromLauncher = activityIntent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    action != null && action.equals(MAIN_LAUNCH_ACTION) ? true : false;
        }
        return isFromLauncher;
    }

    /**
     * A launcher-style start that lands on top of an existing task is finished at once. onCreate
     * then returns before any setup runs.
     */
    private boolean finishDuplicateLauncher() {
        if (isActivityBackstack() && isFromLauncher(getIntent())) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Read by checkAccountSetup so that automatic account creation is offered once.
     */
    private boolean accountPrompted = false;
    /**
     * Set by onIdentityLoaded. isActivityFinishing reports its inverse.
     */
    private boolean identityLoaded = false;

    /**
     * super dispatches first, so views still get every event. The gesture detector then sees the
     * same event, and its result, not super's, is returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * disconnect releases the call manager. connect and reconnect fetch it through getCallManager
     * and attach the session listener first, which is still null until checkStart has run twice.
     * connect then refreshes the account and reconnect resets it.
     */
    private void disconnect(){
        CallStateReceiver.releaseCallManager();
    }
    private void connect(){
        CallStateReceiver.getCallManager().setStateListener(getSessionListener());
        CallStateReceiver.getCallManager().refreshAccount();
    }
    private void reconnect(){
        CallStateReceiver.getCallManager().setStateListener(getSessionListener());
        CallStateReceiver.getCallManager().resetAccount();
    }

    /**
     * Opens the editor on the current account's name with NEW_ACCOUNT false. The result comes back
     * under REQUEST_EDIT_ACCOUNT.
     */
    private void editExistingAccount(){
        Intent intent = new Intent(this, EditAccountActivity.class);
        intent.putExtra(NEW_ACCOUNT, false);

        String oldName = DialerPreferences.readCurrentAccount(this).getAccountName();
        intent.putExtra(ACCOUNT_NAME, oldName);

        startActivityForResult(intent, REQUEST_EDIT_ACCOUNT);

    }

    /**
     * Opens the editor on a fresh name from DialerPreferences with NEW_ACCOUNT true. The result
     * comes back under REQUEST_SETTINGS_ACCOUNT.
     */
    private void createNewAccount(){
        Intent intent = new Intent(this, EditAccountActivity.class);
        intent.putExtra(NEW_ACCOUNT, true);

        String oldName = DialerPreferences.getNewAccountName(this);
        intent.putExtra(ACCOUNT_NAME, oldName);

        startActivityForResult(intent, REQUEST_SETTINGS_ACCOUNT);
    }

    // Dialpad callbacks
    @Override
    public void onSwipe(int visibility) {
        // Swipes can arrive through dispatchTouchEvent before setupDialpad has set the dialpad;
        // they are ignored then.
        if(dialpad == null){
            return;
        }
        dialpad.setVisibility(visibility);
    }

    // Dialpad section

    private DialpadController dialpadManager;
    private Dialpad dialpad;
    private FloatingActionButton fab;

    /**
     * Counts onTabShown calls and ignores the tab index. For example, tab 0 then tab 1 gives count
     * 2 and creates the presenter, and so would two calls for the same tab. A third call leaves
     * the presenter in place, because only a count of exactly 2 matches.
     */
    private int tabShownCount = 0;
    private void checkStart(){
        tabShownCount ++;
        // The session listener is created once both tabs have been shown
        if(tabShownCount == 2){
            sessionListener = new DialerPresenter(this);
            CallStateReceiver.getCallManager().setStateListener(sessionListener);
        }
    }

    public void onTabShown(int tabIndex){
        checkStart();
    }

    /**
     * The argument is ignored. Like onSwipe, this does nothing before the dialpad exists.
     */
    public void showDialpad(int unused){
        if(dialpad == null){
            return;
        }
        dialpad.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses a string resource id as the constant int that identifies the service notification.
     */
    @Override
    public int getNotificationId(){
        return R.string.service_running;
    }

    public StateListener getSessionListener(){
        return sessionListener;
    }

    private int pendingCount = 0;

    /**
     * Example: name "A|B", number "+1 (555) 12-34" and id 42 give the payload "A B|15551234|42".
     * The pipes in the name are replaced so that they cannot break the three-field format, and
     * digits, '*', '#' and ',' are the only characters the number keeps.
     */
    public void sendContactEntry(String name, String number, long contactId) {
        // Strip the separator from the name and keep only dialable characters in the number
        name =  name.replaceAll("[|]"," ");
        number = number.replaceAll("[^\\d*#,]","");

        // Command payload is name, number and contact id joined by pipes.
        CallStateReceiver.getCallManager().notifyState(DialerState.JContact, name + "|" + number + "|" + contactId);
    }

    @Override
    public void onIdentityLoaded(){
        identityLoaded = true;
    }

    /**
     * Called from onStart and onActivityResult with the freshly read account; the body does
     * nothing.
     */
    public void onAccountResult(DialerStatusInfo info){

    }

    /**
     * Reports true until onIdentityLoaded has run for this instance.
     */
    @Override
    public boolean isActivityFinishing(){
        return !identityLoaded;
    }

    @Override
    public void onUpdateAcknowledged(){
    }

    // Version check callbacks
    @Override
    public void onVersion(String version) {
        boolean update = UpdateChecker.checkForUpdate(this, version);
        if (update) {
            showUpdateItem();
        }
    }

    @Override
    public void onNetworkChanged(){
        // The dialog is posted to the main looper after a one-second delay, so it is shown on the
        // UI thread whichever thread calls this. Download opens the market page and exits the app;
        // Cancel only closes the dialog.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showCustomConfirmDialog(MainActivity.this,
                        "Use Connect Dialer",
                        "To use in this country please install Connect Dialer.",
                        "Download",
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UpdateChecker.openDialerMarketPage(MainActivity.this);
                                exitApp();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

            }
        }, 1000);
    }

    @Override
    public void onVisibilityChanged(int dialpadVisibility) {
        // VISIBLE hides the FAB and its label, makes all tab text colorPrimary and darkens the
        // indicator. GONE restores the FAB, the white selected text and the white indicator.
        // INVISIBLE changes nothing.
        if (dialpadVisibility == View.VISIBLE) {
            fab.setVisibility(View.GONE);
            findViewById(R.id.fab_main_pad_word).setVisibility(View.GONE);
            tabLayout.setTabTextColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary));
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorPrimaryDark));
        } else if (dialpadVisibility == View.GONE) {
            fab.setVisibility(View.VISIBLE);
            findViewById(R.id.fab_main_pad_word).setVisibility(View.VISIBLE);
            tabLayout.setTabTextColors(getResources().getColor(R.color.colorPrimary), Color.WHITE);
            tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        }
    }


    /**
     * Builds the ongoing service notification on the named channel. Tapping it opens
     * buildContentIntent, and any exception during building yields null.
     */
    @Override
    public Notification buildNotification(String text, long when){
        try{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_connect_speed")
                    .setSmallIcon(R.drawable.ic_action_ic_launcher)
                    .setContentIntent(buildContentIntent())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text);

            Notification notification = builder.build();
            notification.flags = Notification.FLAG_NO_CLEAR; // keep the notification from being cleared
            return notification;
        }
        catch(Exception e){
            return null;
        }
    }

    /**
     * The context is cast to Activity. A finishing activity gets no dialog, and any exception,
     * including a failed cast, is caught and logged.
     */
    public void showExitDialog(Context context) {
        try {
            if (((Activity) context).isFinishing()) {
                return;
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    context);

            // set title
            alertDialogBuilder.setTitle(R.string.app_name);

            alertDialogBuilder.setIcon(R.drawable.ic_launcher);

            // set dialog message
            alertDialogBuilder
                    .setMessage("Want to exit?")
                    .setCancelable(true)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    exitApp();
                                }
                            })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        } catch (Exception e) {
            // Logged with an empty tag.
            Log.e("", e.toString());
        }
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW for it.
     */
    public final void openUrl(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Resets the static auth flags, clears two stored address strings, re-encodes the saved
     * accounts and resets the controller state. It then stops the tab service, releases the call
     * manager and clears the log. Setting exiting before finish makes onDestroy kill the process
     * once these writes are done.
     */
    @Override
    public void exitApp(){
        DialerPreferences.autoRedial = true;
        DialerPreferences.authenticating = false;
        PreferenceUtils.putStringPref(this, "auth_ip_1", "");
        PreferenceUtils.putStringPref(this, "dns_ip_custom", "");

        DialerPreferences.reencodeAllAccounts(this);
        DialerController.resetState();

        Intent tabService = new Intent(getApplicationContext(), CksTabService.class);
        stopService(tabService);
        CallStateReceiver.releaseCallManager();
        CksLogger.clearLog();
        // Calls the framework's back handling directly, skipping this class's override, so the
        // exit dialog is not shown again.
        super.onBackPressed();
        isResumed = false;
        exiting = true;
        finish();
    }

    /**
     * The dialog's only button ends the app through exitApp.
     */
    public void showInternalError(){

        DialogHelper.showTitledMessageDialogWithListener(this, "Internal Error",
                "Please contact with your provider",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitApp();
                   }
                }
        );
    }

    /**
     * Uses the same action and category as a launcher start, so a tap that creates a second
     * instance on top of the task is finished by finishDuplicateLauncher. The request code and
     * flags are both 0.
     */
    public PendingIntent buildContentIntent(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(MainActivity.MAIN_LAUNCH_ACTION);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(CksTabService.getAppContext(), 0, intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles both account requests the same way. With RESULT_OK, "connect", "reconnect" or
        // "disconnect" runs the matching method, and any non-null result, even an unknown one,
        // rereads the account. A cancel carrying "no_account" exits the app. Null data gives a
        // null result, so nothing happens.
        if(requestCode == REQUEST_SETTINGS_ACCOUNT || requestCode == REQUEST_EDIT_ACCOUNT){
            String returnedResult = data != null ? data.getStringExtra("result") : null;
            if (resultCode == RESULT_OK) {
                if (returnedResult != null) {
                    if(returnedResult.equals("connect")) {
                        connect();
                    }else if(returnedResult.equals("reconnect")) {
                        reconnect();
                    }else if(returnedResult.equals("disconnect")) {
                        disconnect();
                    }
                    // update new account info
                    DialerStatusInfo info = DialerPreferences.readCurrentAccount(this);
                    onAccountResult(info);
                }
            }else if(resultCode == RESULT_CANCELED){
                if("no_account".equals(returnedResult)){
                    exitApp();
                }
            }
        }else if(requestCode == REQUEST_INCALL_ACTIVITY){
            returnedFromIncall = true;
        }
    }

    /**
     * A star-code account reset sends the user straight to new-account creation.
     */
    @Override
    public void onReset(){
        createNewAccount();
    }

    /**
     * Order matters: listeners are registered before any views exist, and setContentView precedes
     * every view lookup. setupDialpad runs before selectTab(0) because the tab listeners it may
     * trigger hide the dialpad.
     */
    public void initApp(){
        initServices();

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        DialerUtils.checkVersionChange(getApplicationContext());
        setContentView(R.layout.activity_main);

        setupDrawer();

        setupTabs();

        setupDialpad();
        selectTab(0);

        // The instance is not kept here; onResume fetches it again.
        CksNativeLibrary.getInstance();

        // Check for update
        showUpdateItem();

        // Check for the latest version thread
        new ConnectivityChecker.VersionCheckTask(this, this).execute();

        Intent serviceIntent = new Intent(getApplicationContext(), CksTabService.class);
        // On newer Android versions a service started this way must call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);

        updateNotificationBadge();

        PushNotificationSetup.init(getApplicationContext());

        // Migrate accounts
        migrateAccounts();
    }

    /**
     * A stored flag of "0" (also the default when absent) means the migration has not run yet. The
     * flag is set to "1" before the rewrite, so the migration is not retried later, even if a step
     * fails. The global password is replaced by its xorDecode result, and the saved account is
     * reloaded, given that password and stored back under the account key prefix plus its name.
     */
    public void migrateAccounts(){
        boolean encodedPassword = PreferenceUtils.getStringPref(this, DialerPreferences.encryptedPassword, "0").equals("0");
        if(encodedPassword) {
            PreferenceUtils.putStringPref(this, DialerPreferences.encryptedPassword, "1");

            // Set up the global password
            String oldGlobal = PreferenceUtils.getStringPref(this, DialerPreferences.password, "");
            String newGlobal = AppUtils.xorDecode(oldGlobal);
            PreferenceUtils.putStringPref(this, DialerPreferences.password, newGlobal);

            // Set up the saved account
            String oldName = PreferenceUtils.getStringPref(this, DialerPreferences.accountName, "");
            DialerStatusInfo info = DialerPreferences.loadAccount(this, oldName);
            info.setPassword(newGlobal);

            PreferenceUtils.putStringPref(this, DialerPreferences.accountKeyPrefix + oldName, info.toString());
        }
    }

    @Override
    public void onClick(View v) {
        int redirectUrlResId;

        // The toggle opens the drawer only when it is closed and refreshes the badge. Each social
        // icon picks a URL string resource that falls through to openUrl, and every other id
        // returns without action.
        switch (v.getId()){
            case R.id.drawerToggleMenu:
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.openDrawer(Gravity.START);
                    updateNotificationBadge();
                }
                return;
            case R.id.about_fb:
                redirectUrlResId = R.string.fb_url;
                break;
            case R.id.about_twitter:
                redirectUrlResId = R.string.twitter_url;
                break;
            case R.id.about_gplus:
                redirectUrlResId = R.string.gplus_url;
                break;
            case R.id.drawerAppNameTv:
                return;
            default:
                return;
        }
        openUrl(getString(redirectUrlResId));
    }

    /**
     * The duplicate-launcher check comes before anything else, so a discarded copy never verifies
     * the build or touches shared state. An unauthorized build shows only the internal-error
     * dialog and skips initApp.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateChecker = new UpdateChecker(this, this);

        Log.e(SINGLE_INSTANCE_FROM_NOTIFICATION, "Initial");

        if(finishDuplicateLauncher()) {
            return;
        }

        Log.e(SINGLE_INSTANCE_FROM_NOTIFICATION, "Single Instance");

        // Allow this build to be started?

        boolean allowed = ClientVerifier.isAuthorizedBuild(this, R.string.app_name, R.drawable.ic_launcher);
        if(!allowed) {
            showInternalError();
            return;
        }

        // Static auth and redial flags are reset on every create, before initApp registers
        // listeners.
        AuthManager.authSettingsPending = false;
        AuthManager.newAuthSettings = false;
        DialerPreferences.autoRedial = true;
        DialerPreferences.authenticating = false;
        initApp();

        PushNotificationStarter.start(getApplicationContext());
    }

    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// The presenter is refreshed on destroy. It is then detached from the controller, which
    	// outlives this screen, and the footer rotation that refresh restarts is stopped. The cast
    	// assumes sessionListener is only ever set to a DialerPresenter, as checkStart does.
    	if(sessionListener != null) {
            DialerPresenter presenter = (DialerPresenter)sessionListener;
            presenter.refresh();
            if(CallStateReceiver.callManager != null) {
                CallStateReceiver.callManager.removeStateListener(presenter);
            }
            presenter.handler.removeCallbacks(presenter.footerRotator);
        }
        // Frees the dialpad's tone generator whenever the activity is destroyed, not only on exit.
        if(dialpadManager != null) {
            dialpadManager.releaseToneGenerator();
        }
        // Only after exitApp: kills the process so that no service or static state outlives the
        // exit.
        if(exiting){
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * Rereads the current account each time the screen becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        DialerStatusInfo info = DialerPreferences.readCurrentAccount(this);
        onAccountResult(info);

        // Reset the incall return flag
        returnedFromIncall = false;
    }

    /**
     * checkAccountSetup runs on every resume but prompts only once. If the controller reports a
     * registered state while the native library says it is not ready, the account is refreshed. An
     * ongoing call reopens the in-call screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        boolean splashTimeout = checkAccountSetup();
        if(firstResume){
            firstResume = false;
            startSplash(splashTimeout);
        }

        CksNativeLibrary jniInstance = CksNativeLibrary.getInstance();
        if(DialerController.connectionState == DialerState.ERegistered && jniInstance != null && !jniInstance.IsReady()) {
            CallStateReceiver.getCallManager().refreshAccount();
        }
        if (DialerController.inCall) {
            onCallEvent();
        }

        updateNotificationBadge();
    }

    /**
     * Back first closes an open drawer, then hides a visible dialpad, and only then asks whether
     * to exit.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if(dialpad.getVisibility() == View.VISIBLE) {
            dialpad.setVisibility(View.GONE);
        }else {
            showExitDialog(this);
        }
    }

    @Override
    public void onCallEvent(){
        // The class is resolved against the service's application context, and nothing is launched
        // while that context is null. The result comes back under REQUEST_INCALL_ACTIVITY.
        Context context = CksTabService.getAppContext();
        if(context != null){
            Intent intent = new Intent();
            intent.setClass(context, IncallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, REQUEST_INCALL_ACTIVITY);
        }
    }


}
