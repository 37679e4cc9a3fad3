/*
 * Gives the app's screen fragments a shared base that links them to the hosting activity's back
 * handling, the NavToolBar singleton and the bottom web-address bar. Each instance hands itself to
 * AppBaseActivity as the custom back-press listener whenever it starts, and answers those presses
 * through popupBack. Toolbar, drawer and title changes all go through NavToolBar.getInstance().
 * The toolbar back arrow forwards to one static listener that every instance shares. Subclasses
 * must supply their own view, and they use the protected helpers for titles, toasts, navigation
 * locking and preferences.
 */
package com.valvivel.appFragments.appBase;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appInterfaces.OnCustomBackPressListener;
import com.valvivel.appInterfaces.ToolbarBackPressListener;
import com.valvivel.appUtils.AppPreferences;
import com.valvivel.appUtils.navUtil.NavToolBar;

public abstract class AppBaseFragment extends Fragment implements
        OnCustomBackPressListener {

    /**
     * Left null here; each subclass shown assigns it in onViewCreated, bound to its root view, so
     * view lookups through it only work after that point.
     */
    protected AQuery mAQuery;
    /**
     * Static, so a single listener serves the back arrow of every fragment, and each call to
     * setToolbarBackListener replaces it for all of them.
     */
    private static ToolbarBackPressListener mToolbarBackListener;

    public static void setToolbarBackListener(ToolbarBackPressListener mListener) {
        mToolbarBackListener = mListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the options-menu callbacks of its activity.
        setHasOptionsMenu(true);
    }

   /**
    * Re-declared abstract so every subclass must inflate its own layout.
    */
   @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState);

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so a fragment that comes back into view
        // registers itself again as the back-press target.
        AppBaseActivity.setOnCustomBackPressListener(this);
    }

    @Override
    public void onCustomBackPress() {
        popupBack();
    }

    protected void setActionBarTitle(String title) {
        NavToolBar.getInstance().setActionBarTitle(title);
    }

    protected void setActionBarTitlePadding(int padL, int padT, int padR, int padB) {
        NavToolBar.getInstance().setActionBarTitlePadding(padL, padT, padR, padB);
    }

    protected void setBottomWebAddressBarText(String message) {
        AppBaseActivity.setBottomWebViewText(message, getActivity());
    }

    /**
     * Does nothing when the fragment has no activity or the back stack is empty. Otherwise it
     * takes the top entry (with 3 entries, lastIdx is 2) and uses that entry's name as a fragment
     * tag. It removes any fragment found under that tag, then pops the stack. If no fragment
     * carries that tag, only the pop runs. Any exception is printed and swallowed.
     */
    protected void popupBack() {
        if (  getActivity() != null && getActivity().getSupportFragmentManager() != null ) {
            FragmentManager lFragmentManager = getActivity().getSupportFragmentManager();
            int mCount = lFragmentManager.getBackStackEntryCount();
            if (mCount > 0) {
                int lastIdx = mCount - 1;
                try {
                    FragmentManager.BackStackEntry bse = lFragmentManager.getBackStackEntryAt(lastIdx);
                    String lTAG = bse.getName();
                    Fragment lFrag = lFragmentManager.findFragmentByTag(lTAG);
                    FragmentTransaction ft=lFragmentManager.beginTransaction();
                    // Both the commit and popBackStack are queued rather than run at once, so the
                    // removal is scheduled ahead of the pop.
                    if(lFrag!=null && ft!=null) {
                        ft.remove(lFrag);
                        ft.commit();
                    }
                    lFragmentManager.popBackStack();
                } catch (Exception ig) {
                    ig.printStackTrace();
                }
            }
        }
    }

    protected void showToast(String message) {
        // Concatenating with "" turns a null message into the text "null" instead of passing null
        // to the toast.
        Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
    }

    /**
     * Locks the left drawer and hides the top navigation button together; unLockSideNavigation
     * reverses both.
     */
    protected void lockSideNavigation() {
        NavToolBar.getInstance().lockLeftDrawer();
        NavToolBar.getInstance().setVisibilityTopNavButton(false);
    }

    protected void unLockSideNavigation() {
        NavToolBar.getInstance().unLockLeftDrawer();
        NavToolBar.getInstance().setVisibilityTopNavButton(true);
    }

    /**
     * When isMenu is true, the icon opens the drawer. When it is false, the back arrow first
     * closes the drawer and then calls the shared static listener, if one is set; any exception
     * the listener throws is ignored.
     */
    public void setNavigationIcon(boolean isMenu) {

        if (isMenu) {
            NavToolBar.getInstance().setNavigationIcon(R.drawable.side_drawer, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavToolBar.getInstance().openLeftDrawer();
                }
            });

        } else {
            NavToolBar.getInstance().setNavigationIcon(R.drawable.back_arrow, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavToolBar.getInstance().closeLeftDrawer();
                    try {
                        if (mToolbarBackListener != null) {
                            mToolbarBackListener.onToolbarBackPress();
                        }
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    public void setTopRightButton(int res, View.OnClickListener listener) {
        NavToolBar.getInstance().setTopRightButtonIcon(res, listener);
    }

    public void setTopRightButtonVisibility(boolean topRightBtnVisible) {
        NavToolBar.getInstance().setTopRightButtonVisibility(topRightBtnVisible);
    }

    protected void setBottomAddressBarVisibility(boolean shown) {
        AppBaseActivity.setBottomWebViewVisibility(shown, getActivity());
    }

    /**
     * Returns the preferences object held statically by the application class.
     */
    protected AppPreferences getAppPref() {
        return AlthurayaTrackingApplication.mPref;
    }

}
