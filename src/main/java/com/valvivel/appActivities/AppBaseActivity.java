package com.valvivel.appActivities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.valvivel.R;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.NavItemDataModel;
import com.valvivel.appFragments.appBase.AppBranchesFragment;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.coreTracking.alerts.AlertsPagerFragment;
import com.valvivel.appFragments.settings.AlarmFragment;
import com.valvivel.appFragments.settings.LanguageFragment;
import com.valvivel.appFragments.settings.SpeedMeterFragment;
import com.valvivel.appFragments.settings.TimeZoneFragment;
import com.valvivel.appInterfaces.OnCustomBackPressListener;
import com.valvivel.appInterfaces.OnLoadNavDataComplete;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.LoginService;
import com.valvivel.appUtils.Logger;
import com.valvivel.appUtils.keyboard.KeyBoardUtil;
import com.valvivel.appUtils.navUtil.LeftNavigationItemAdapter;
import com.valvivel.appUtils.navUtil.NavToolBar;
import com.valvivel.appUtils.navUtil.OnNavItemClickListener;
import com.valvivel.appUtils.userDataUtil.UserSession;

/**
 * Host of every screen: toolbar, left navigation drawer, fragment container and the bottom
 * web-address bar. Screens are swapped with replaceFragmentByTag; back presses go to the screen
 * registered with setOnCustomBackPressListener.
 */
public class AppBaseActivity extends AppCompatActivity implements OnNavItemClickListener, OnLoadNavDataComplete {

    /**
     * Static, like the other navigation singletons; the screen that started last receives the
     * back presses.
     */
    private static OnCustomBackPressListener mOnCustomBackPressListener;

    private DrawerLayout mDrawerLayout;
    private LeftNavigationItemAdapter mNavItemAdapter;
    private View mRootView;
    /**
     * The last reported keyboard state, so the layout listener broadcasts only transitions.
     */
    private boolean isKeyboardShown = false;

    /**
     * Replaces the screen in the fragment container. The fragment's class name is its tag and,
     * with addToBackStack, also the back-stack entry name, which AppBaseFragment.popupBack relies
     * on to find the fragment to remove.
     */
    public static void replaceFragmentByTag(FragmentActivity activity, Fragment fragment, boolean addToBackStack) {
        // A call after the screen has gone, with a null activity or fragment, does nothing.
        if (activity == null || fragment == null) return;

        // Two instances of the same fragment class share one tag and one back-stack name.
        String tag = fragment.getClass().getName();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragmentContainer, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        // Responses can arrive after the activity saved its state, so the loss of this
        // transaction on a restore is accepted rather than thrown.
        ft.commitAllowingStateLoss();
    }

    public static void setOnCustomBackPressListener(OnCustomBackPressListener listener) {
        mOnCustomBackPressListener = listener;
    }

    /**
     * Setting a text also shows the bar, which screens without a web address hide.
     */
    public static void setBottomWebViewText(String text, FragmentActivity activity) {
        if (activity == null) return;
        TextView bottomWebViewTv = (TextView) activity.findViewById(R.id.bottomWebViewTv);
        if (bottomWebViewTv != null) {
            bottomWebViewTv.setText(text);
            bottomWebViewTv.setVisibility(View.VISIBLE);
        }
    }

    public static void setBottomWebViewVisibility(boolean isVisible, FragmentActivity activity) {
        if (activity == null) return;
        View bottomWebViewTv = activity.findViewById(R.id.bottomWebViewTv);
        if (bottomWebViewTv != null) {
            bottomWebViewTv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_base);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is the toolbar's own TextView (actionBarTitle), set by each screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // The NavToolBar singleton is pointed at this activity's toolbar and drawer; nav clicks
        // and updateNavigationIcon act through it.
        NavToolBar.getInstance().setToolbar(toolbar);
        NavToolBar.getInstance().setDrawerLayout(mDrawerLayout);
        NavToolBar.getInstance().setNavActivity(this);

        initNavDrawer();

        // Each push or pop may swap the toolbar button between drawer icon and back arrow.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateNavigationIcon();
            }
        });

        // The same view as mDrawerLayout; the keyboard listener compares its height with the
        // window's.
        mRootView = findViewById(R.id.drawerLayout);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardLayoutListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so the view tree stops calling a listener of a destroyed activity.
        mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mKeyboardLayoutListener);
        // Clears the static registration so the dashboard no longer calls back into this activity.
        MainDashBoardFragment.setOnLoadNavDataComplete(null);
        super.onDestroy();
    }

    //region navigation drawer
    private void initNavDrawer() {
        RecyclerView navRecyclerView = (RecyclerView) findViewById(R.id.navRecyclerView);
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mNavItemAdapter = new LeftNavigationItemAdapter(this);
        mNavItemAdapter.setOnNavItemClickListener(this);
        navRecyclerView.setAdapter(mNavItemAdapter);

        // The items are built from the settings labels the dashboard loads.
        MainDashBoardFragment.setOnLoadNavDataComplete(this);
    }

    @Override
    public void onNavDataLoaded() {
        // The items are rebuilt from the loaded labels, and the drawer may have been unlocked, so
        // the button is refreshed too.
        mNavItemAdapter.notifyDataSetChanged();
        updateNavigationIcon();
    }

    @Override
    public void passNavItemClick(LeftNavigationItemAdapter.ViewHolder vHolder) {
        // The drawer closes for every click, even on a row with no item data.
        NavToolBar.getInstance().closeLeftDrawer();
        if (vHolder.navItemData == null) return;

        // A position not listed here only closes the drawer.
        switch (vHolder.navItemData.position) {
            case NavItemDataModel.LANGUAGE_POS:
                replaceFragmentByTag(this, LanguageFragment.newInstance(), true);
                break;
            case NavItemDataModel.TIMEZONE_POS:
                replaceFragmentByTag(this, TimeZoneFragment.newInstance(), true);
                break;
            case NavItemDataModel.SPEED_METER_POS:
                replaceFragmentByTag(this, SpeedMeterFragment.newInstance(), true);
                break;
            case NavItemDataModel.ALARM_POS:
                replaceFragmentByTag(this, AlarmFragment.newInstance(), true);
                break;
            case NavItemDataModel.ALERT_POS:
                // alerts of all vehicles, as from an alert notification
                replaceFragmentByTag(this, AlertsPagerFragment.newInstance(true), true);
                break;
            case NavItemDataModel.LOGOUT_POS:
                doLogout();
                break;
        }
    }

    /**
     * The logout URL carries the user's gcmRecordID and is built when the request is made, so the
     * session can be cleared right after; the screen goes back to the branch choice with an empty
     * back stack.
     */
    private void doLogout() {
        // The response arrives after the session is cleared; logoutCallback only stores and logs
        // it.
        new LoginService(this).doLogout(new CallBack(this, "logoutCallback"), false);
        UserSession.getInstance().clearUserSession();

        // Pops every back-stack entry; the branches screen is then added without a back-stack
        // entry, so back on it finishes the activity.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        replaceFragmentByTag(this, AppBranchesFragment.newInstance(), false);
    }

    public void logoutCallback(Object caller, Object model) {
        GeneralModel.getInstance().setModel((GeneralModel) model);
        Logger.log("logout :: " + GeneralModel.getInstance().response.code);
    }

    /**
     * Once the drawer is unlocked (the dashboard loaded its labels), the top-left button opens the
     * drawer on the first screen and is a back arrow on deeper screens. Screens that lock the
     * drawer (branches, login) keep the button hidden.
     */
    private void updateNavigationIcon() {
        // A locked drawer means the current screen manages the button itself.
        if (mDrawerLayout == null || mDrawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            NavToolBar.getInstance().setNavigationIcon(R.drawable.back_arrow, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer is closed before the back press is handled.
                    NavToolBar.getInstance().closeLeftDrawer();
                    onBackPressed();
                }
            });
        } else {
            NavToolBar.getInstance().setNavigationIcon(R.drawable.side_drawer, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavToolBar.getInstance().openLeftDrawer();
                }
            });
        }
    }
    //endregion

    /**
     * An open drawer closes first. With screens on the back stack the registered screen handles
     * the press (leaving a selection mode or popping itself); on the first screen, or when the
     * registered screen is gone, the default applies (pop or finish).
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }
        // The listener is static and can outlive its fragment, so a fragment listener counts only
        // while added; any other listener always counts.
        boolean isListenerShown = mOnCustomBackPressListener != null
                && (!(mOnCustomBackPressListener instanceof Fragment) || ((Fragment) mOnCustomBackPressListener).isAdded());
        // With an empty back stack the listener is not asked, and the default back finishes the
        // activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 && isListenerShown) {
            mOnCustomBackPressListener.onCustomBackPress();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * With adjustResize the content shrinks while the soft keyboard is up; a loss of more than a
     * quarter of the window height is taken as the keyboard. Only changes are reported.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int windowHeight = mRootView.getRootView().getHeight();
            int rootHeight = mRootView.getHeight();
            // Before the first layout both heights can be 0; skipping avoids a false report.
            if (windowHeight <= 0 || rootHeight <= 0) return;

            // Example: window 1920, root 1100, difference 820 > 480 (1920 / 4, integer division),
            // so the keyboard is taken as shown.
            boolean isShown = (windowHeight - rootHeight) > windowHeight / 4;
            if (isShown != isKeyboardShown) {
                isKeyboardShown = isShown;
                if (isShown) {
                    KeyBoardUtil.sendKeyBoardShownBroadcast();
                } else {
                    KeyBoardUtil.sendKeyBoardHideBroadcast();
                }
            }
        }
    };
}
