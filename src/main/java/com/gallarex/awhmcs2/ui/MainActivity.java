/*
 * Hosts the main screen: a four-tab FragmentTabHost whose tabs each show a TabPager opened on a
 * different default_fragment index, plus a left drawer filled with SupportDepartmentsFragment. Tab
 * changes and taps on the already selected tab both go through onTabReselect, which removes the
 * current content fragments and builds a fresh TabPager. A receiver registered in onStart updates
 * tab badges, refreshes the menu, and stores a support filter (status, did, dname) in fields that
 * onTabReselect hands to the Support pager. A missing profile, a PIN lock or a logout sends the
 * user to LoginActivity with CLEAR_TOP and finishes this activity.
 */
package com.gallarex.awhmcs2.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.aGALLAREX;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.ProfileItem;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.ui.content.SupportDepartmentsFragment;
import com.gallarex.awhmcs2.ui.dialog.ProfileDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainActivity extends ActionBarActivity implements OnTabReselectListener, View.OnTouchListener {

    private static final String TAG = "MainActivity";

    /**
     * Tab positions are Home 0, Clients 1, Support 2, Billing 3; setBadgeValue, onTabReselect and
     * the receiver all use these indexes.
     */
    private FragmentTabHost _tabHost = null;
    private DrawerLayout _drawerLayout = null;
    private ActionBarDrawerToggle _drawerToggle = null;
    private LinearLayout _contentLayout = null;
    private LinearLayout _leftDrawer = null;
    private Model model = Model.getInstance();
    private MessageReceiver _broadcastReceiver = new MessageReceiver();
    private Handler handler = new Handler();
    /**
     * Badge views are reached through each tab indicator's tag rather than through this map.
     */
    private HashMap<Integer, View> badges = new HashMap<Integer, View>();

    /**
     * Support filter picked in the drawer, set by the ticket-status broadcast and read when the
     * Support tab's pager is built.
     */
    private String _selectedTicketStatus = null, _selectedTicketDid = null, _selectedDName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // Falls back to the Home tab when there is no saved state or no "currentTab" key, since
        // getInt returns 0 then.
        int defaultTab = 0;
        if (savedInstanceState != null) {
            defaultTab = savedInstanceState.getInt("currentTab");
        }

        model.setScreenContext(this);
        NetManager.getInstance().setScreenContext(this);

        // Initialize tabhost
        _tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab so the tab host knows its fragment manager and
        // container.
        _tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Add tabs
        _tabHost.addTab(createTab("Home", R.drawable.tab_home), TabPager.class, bundleForTab(0));
        // The bundle argument is the pager's default_fragment, not the tab position: Clients at
        // position 1 opens fragment 3, Support at 2 opens 1, Billing at 3 opens 2.
        _tabHost.addTab(createTab("Clients", R.drawable.tab_clients), TabPager.class, bundleForTab(3));
        _tabHost.addTab(createTab("Support", R.drawable.tab_support), TabPager.class, bundleForTab(1));
        _tabHost.addTab(createTab("Billing", R.drawable.tab_billing), TabPager.class, bundleForTab(2));

        _tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int tab = getTabHost().getCurrentTab();
                // Every tab but Home needs a license; showNeedLicenseError switches back to tab 0
                // and shows a dialog.
                if (tab != 0 && !model.hasAndroidLicense()) {
                    showNeedLicenseError();
                }

                // Posted so the rebuild runs after the tab host has finished its own tab switch.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTabReselect();
                    }
                });
            }
        });

        TabWidget tabWidget = _tabHost.getTabWidget();
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View v = tabWidget.getChildAt(i);
            // Lets onTouch catch a tap on the tab that is already selected, which raises no
            // tab-change event.
            v.setOnTouchListener(this);
        }

        // Left side navigation drawer
        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                // The open and close broadcasts let other components react to the drawer, and the
                // menu is invalidated so it can change with the drawer state.
                Intent intent = new Intent("com.gallarex.awhmcs.NOTIFICATION_DRAWER_OPEN");
                sendBroadcast(intent);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                Intent intent = new Intent("com.gallarex.awhmcs.NOTIFICATION_DRAWER_CLOSE");
                sendBroadcast(intent);
                invalidateOptionsMenu();
            }
        };
        _drawerLayout.setDrawerListener(_drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.badge);

        _contentLayout = (LinearLayout) findViewById(R.id.content_frame);
        _leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);

        // Restores the tab after the listener is in place, so the license check and rebuild apply
        // to it too.
        _tabHost.setCurrentTab(defaultTab);

        configureLeftDrawer();
    }

    public FragmentTabHost getTabHost() {
        return _tabHost;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    private void configureLeftDrawer() {
        SupportDepartmentsFragment fragment = new SupportDepartmentsFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.left_content, fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button; a null item is reported as handled.
        return (item == null) || _drawerToggle.onOptionsItemSelected(item);
    }

    private void setBadgeValue(int tab, int count) {
        View tabView = _tabHost.getTabWidget().getChildTabViewAt(tab);
        // createTab stored the badge TextView as the indicator's tag.
        TextView badgeView = (TextView) tabView.getTag();

        if (badgeView != null) {
            badgeView.setText(String.format(Locale.US, "%d", count));
            // A count of zero or less hides the badge instead of showing "0".
            if (count > 0)
                badgeView.setVisibility(View.VISIBLE);
            else badgeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        //Unregister the broadcast receiver
        unregisterReceiver(_broadcastReceiver);
        // Stops pending network requests so their results do not reach a destroyed screen.
        NetManager.getInstance().cancelAllRequests();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        aGALLAREX.activityResumed();

        // A locked PIN sends the user back to LoginActivity each time this screen resumes.
        if (model.hasPinCode() && model.isPinLocked()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        aGALLAREX.activityPaused();
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filters = new IntentFilter("com.gallarex.awhmcs.NOTIFICATION_STATS_CHANGED");
        filters.addAction("com.gallarex.awhmcs.NOTIFICATION_PERMISSIONS_CHANGED");
        filters.addAction("com.gallarex.awhmcs.NOTIFICATION_TICKET_STATUS_CHANGED");
        // The filter lists only stats, permissions and ticket-status actions, so only those reach
        // MessageReceiver.
        registerReceiver(_broadcastReceiver, filters);

        // With no current profile the content is hidden and the drawer closed before
        // checkProfileStatus redirects to login.
        if (model.getCurrentProfile() == null) {
            _contentLayout.setVisibility(View.GONE);
            _drawerLayout.closeDrawer(Gravity.LEFT);
            checkProfileStatus();
        } else { //Update admin details
            model.getAdminDetails();
        }
    }

    private Bundle bundleForTab(int tabNumber) {
        Bundle bundle = new Bundle();
        bundle.putInt("default_fragment", tabNumber);

        // Only the Support pager (default_fragment 1) takes the ticket filter; during onCreate the
        // filter fields are still null, so only default_fragment is set.
        if (tabNumber == 1) {
            if (_selectedTicketStatus != null)
                bundle.putString("status", _selectedTicketStatus);

            if (_selectedDName != null)
                bundle.putString("dname", _selectedDName);

            if (_selectedTicketDid != null)
                bundle.putString("did", _selectedTicketDid);
        }

        return bundle;
    }

    private void lockApp() {
        Model.getInstance().setPinLocked(true);

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void logout() {
        model.logout();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry at once, not
            // just the top one.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            super.onBackPressed();
        }
    }

    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final Bundle extras = intent.getExtras();

            // Each branch posts its work to the main-thread handler before touching views or
            // fields.
            if (action.compareTo("com.gallarex.awhmcs.NOTIFICATION_LOGGEDIN_USER_CHANGED") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkProfileStatus();
                    }
                });
            } else if (action.compareTo("com.gallarex.awhmcs.NOTIFICATION_STATS_CHANGED") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Awaiting-reply tickets badge the Support tab (2) and pending orders
                        // badge the Billing tab (3).
                        setBadgeValue(2, model.getStats().getTicketsAwaitingreply());
                        setBadgeValue(3, model.getStats().getOrdersPending());
                    }
                });
            } else if (action.compareTo("com.gallarex.awhmcs.NOTIFICATION_PERMISSIONS_CHANGED") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        invalidateOptionsMenu();
                    }
                });
            } else if (action.compareTo("com.gallarex.awhmcs.NOTIFICATION_TICKET_STATUS_CHANGED") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Status and did are cleared even when extras are null, but dname is only
                        // replaced when extras exist.
                        _selectedTicketDid = null;
                        _selectedTicketStatus = null;

                        if (extras != null) {
                            _selectedTicketStatus = (extras.containsKey("status")) ? extras.getString("status") : null;
                            _selectedTicketDid = (extras.containsKey("did")) ? extras.getString("did") : null;
                            _selectedDName = (extras.containsKey("dname")) ? extras.getString("dname") : null;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("status", _selectedTicketStatus);
                        bundle.putString("did", _selectedTicketDid);
                        bundle.putString("dname", _selectedDName);
                        // The same filter is stored on the Model so other code can read the
                        // drawer's selection.
                        Model.getInstance().setDrawerSupportBundle(bundle);

                        // Switching to Support fires the tab-change listener, which rebuilds the
                        // pager with the new filter; if Support was already current no change
                        // event fires.
                        getTabHost().setCurrentTab(2);
                        _drawerLayout.closeDrawer(Gravity.LEFT);
                    }
                });
            }
        }
    }

    private TabHost.TabSpec createTab(String title, int image) {
        TabHost.TabSpec spec = _tabHost.newTabSpec(title);

        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        TextView titleV = (TextView) tabIndicator.findViewById(R.id.title);
        ImageView imageV = (ImageView) tabIndicator.findViewById(R.id.icon);
        TextView badgeV = (TextView) tabIndicator.findViewById(R.id.badgeView);

        titleV.setText(title);
        imageV.setImageResource(image);
        // The tag carries the badge view to setBadgeValue.
        tabIndicator.setTag(badgeV);

        spec.setIndicator(tabIndicator);
        return spec;
    }

    public void onFinishProfileDialog(ProfileItem profile) {
        if (profile != null && profile.isValid()) {
            ArrayList<ProfileItem> profiles = model.getProfiles();

            // contains and indexOf rely on ProfileItem.equals; an edited profile moves to the end,
            // so [A, B, C] with B edited becomes [A, C, B].
            if (profiles.contains(profile)) {
                int idx = profiles.indexOf(profile);
                profiles.remove(idx);
                profiles.add(profile);
            } else {
                profiles.add(profile);
            }

            model.saveProfilesToDisk();
        }
    }

    public boolean handleOptionsItem(MenuItem item) {
        // The drawer toggle gets the first chance at the item, as in onOptionsItemSelected.
        if (item == null || _drawerToggle.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike logout and lockApp, this opens LoginActivity without finishing this
                // activity.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void editProfile(ProfileItem profile) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ProfileDialog dialog = ProfileDialog.newInstance(profile, false);
        dialog.show(ft, "profile_dialog");
    }

    private void checkProfileStatus() {
        // An empty profile list counts as logged out even when a current profile is still set.
        if (model.getCurrentProfile() == null || model.getProfiles().size() == 0) {
            model.setCurrentProfile(null);

            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void showNeedLicenseError() {
        // Posted so the switch back to Home and the dialog run after the current tab change
        // completes.
        if (!isFinishing()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getTabHost().setCurrentTab(0);
                    // Linkify turns addresses in the message into clickable spans.
                    final SpannableString spanString = new SpannableString(getString(R.string.msg_license_required));
                    Linkify.addLinks(spanString, Linkify.ALL);

                    AlertDialog dialog;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        dialog = new AlertDialog.Builder(MainActivity.this, R.style.GALLAREXDialog).create();
                    } else {
                        dialog = new AlertDialog.Builder(MainActivity.this).create();
                    }

                    dialog.setMessage(spanString);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
                    dialog.show();
                    // The message view exists only after show, and it needs LinkMovementMethod for
                    // the links to respond to taps.
                    TextView txtView = (TextView) dialog.findViewById(android.R.id.message);
                    if (txtView != null) {
                        txtView.setLinkTextColor(getResources().getColor(R.color.link_text));
                        txtView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            });
        }
    }

    @Override
    public void onTabReselect() {
        Fragment fragment = null;
        Bundle bundle = new Bundle();

        // Maps tab position to pager index the same way as the bundles in onCreate: 0 to 0, 1 to
        // 3, 2 to 1, 3 to 2.
        switch (getTabHost().getCurrentTab()) {
            case 0:
                fragment = new TabPager();
                bundle.putInt("default_fragment", 0);
                fragment.setArguments(bundle);
                break;

            case 1:
                fragment = new TabPager();
                bundle.putInt("default_fragment", 3);
                fragment.setArguments(bundle);
                break;

            case 2:
                fragment = new TabPager();
                bundle.putInt("default_fragment", 1);
                if (_selectedTicketStatus != null) {
                    bundle.putString("status", _selectedTicketStatus);
                }

                if (_selectedDName != null) {
                    bundle.putString("dname", _selectedDName);
                }

                if (_selectedTicketDid != null) {
                    bundle.putString("did", _selectedTicketDid);
                }

                fragment.setArguments(bundle);
                break;

            case 3:
                fragment = new TabPager();
                bundle.putInt("default_fragment", 2);
                fragment.setArguments(bundle);
                break;
        }

        if (fragment != null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();

            if (fragments != null) {
                for (Fragment frag : fragments) {
                    // Removes each live fragment shown outside the drawer's left_content so old
                    // tab content does not stay under the new pager; the drawer's department list
                    // is kept.
                    if (frag != null && !frag.isDetached() && !frag.isRemoving()) {
                        try {
                            // A fragment with no view makes getView() null, and the resulting
                            // NullPointerException just skips that fragment.
                            ViewGroup vg = (ViewGroup) frag.getView().getParent();
                            if (vg != null && vg.getId() != R.id.left_content) {
                                getSupportFragmentManager().beginTransaction().remove(frag).commit();
                            }
                        } catch (NullPointerException ignored) {}
                    }
                }
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.realtabcontent, fragment)
                    .commitAllowingStateLoss();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only a press on the tab that is already current counts as a reselect; other tabs keep
        // normal tab-host handling.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && view.equals(getTabHost().getCurrentTabView())) {
            View v = getTabHost().getCurrentView();
            Context context = v.getContext();
            if (context instanceof OnTabReselectListener) {
                ((OnTabReselectListener)context).onTabReselect();
                // Consuming the touch keeps the tab host from handling the same press.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable detection of key press for the Options hardware button on LG Devices
        return keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // Force a detection of key up for the Options hardware button on LG Devices
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            // Opens the menu on key up because the matching key down on these devices was
            // consumed.
            openOptionsMenu();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
}
