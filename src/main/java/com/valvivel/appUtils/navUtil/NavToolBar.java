/*
 * Singleton that gives screens one shared handle on the activity's toolbar and left drawer.
 * Callers register the Toolbar, DrawerLayout and activity through the setters. setToolbar also
 * caches the title text view and the top-left button, so title and top-left visibility calls do
 * nothing until a toolbar with those ids has been set. The drawer methods likewise do nothing
 * while no DrawerLayout is registered, and openLeftDrawer respects a locked-closed mode set by
 * lockLeftDrawer.
 */
package com.valvivel.appUtils.navUtil;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivel.R;

public class NavToolBar {

    private static NavToolBar mNavToolBar;
    /**
     * Static, so the toolbar and drawer registered last are the ones every caller of getInstance
     * works with.
     */
    private static Toolbar mToolbar;
    private static DrawerLayout mDrawerLayout;
    private FragmentActivity mFragmentActivity;
    private ImageView mTopActionButton;
    private TextView mToolBarTitleTv;

    private NavToolBar(){ }

    public static NavToolBar getInstance(){
        // Created lazily on the first call and reused afterwards.
        if (mNavToolBar == null) mNavToolBar = new NavToolBar();
        return mNavToolBar;
    }

    public void setToolbar(Toolbar toolbar){
        this.mToolbar = toolbar;
        // Re-caching here keeps the title and top-left button references tied to the toolbar just
        // set.
        initToolBarView();
    }

    private Toolbar getToolbar(){
        return this.mToolbar;
    }

    public void setDrawerLayout(DrawerLayout drawerLayout){
        this.mDrawerLayout = drawerLayout;
    }

    private DrawerLayout getDrawerLayout(){
        return this.mDrawerLayout;
    }

    public void setNavActivity(FragmentActivity fragmentActivity){
        this.mFragmentActivity = fragmentActivity;
    }

    /**
     * Initialize view
     */
    private void initToolBarView(){
        if (getToolbar() != null){
            mToolBarTitleTv = (TextView)getToolbar().findViewById(R.id.actionBarTitle);
            // Either view stays null when the toolbar layout lacks its id, which turns the methods
            // that use it into no-ops.
            mTopActionButton = (ImageView)getToolbar().findViewById(R.id.actonBarTopBackImgV);
        }
    }

    public void setActionBarTitle(String title){
        if (mToolBarTitleTv != null){
            mToolBarTitleTv.setText(title);
        }
    }

    public void setActionBarTitlePadding(int left, int top, int right, int bottom){
        if (mToolBarTitleTv != null){
            mToolBarTitleTv.setPadding(left, top, right, bottom);
        }
    }

    public void setVisibilityTopNavButton(boolean isVisible){
        if (mTopActionButton != null){
            mTopActionButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isLeftDrawerOpen(){
        boolean isLeftOpen = false;
        if (getDrawerLayout() != null){
            isLeftOpen = getDrawerLayout().isDrawerOpen(Gravity.LEFT);
        }
        return isLeftOpen;
    }


    public void openLeftDrawer(){
        // An explicit openDrawer call is not stopped by the lock mode, so the drawer is opened
        // only when it is not locked closed.
        if (getDrawerLayout() != null && getDrawerLayout().getDrawerLockMode(Gravity.LEFT) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED){
            getDrawerLayout().openDrawer(Gravity.LEFT);
        }
    }

    public void closeLeftDrawer(){
        // isLeftDrawerOpen returns false when no drawer is set, which also keeps the
        // getDrawerLayout call below from running on null.
        if (isLeftDrawerOpen()){
            getDrawerLayout().closeDrawer(Gravity.LEFT);
        }
    }

    public void lockLeftDrawer(){
        if (getDrawerLayout() != null){
            // Locked closed keeps the drawer shut against swipes and, through openLeftDrawer's
            // check, against programmatic opens.
            getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        }
    }

    public void unLockLeftDrawer(){
        if (getDrawerLayout() != null){
            getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
        }
    }

    /**
     * Set top left button icon with click listener
     * @param icon
     * @param listener
     */
    public void setNavigationIcon(int icon, View.OnClickListener listener){
        if (getToolbar() != null){
            // Looks the button up again instead of using the cached mTopActionButton, and makes it
            // visible, because setVisibilityTopNavButton may have hidden it with GONE.
            ImageView imageView = (ImageView)getToolbar().findViewById(R.id.actonBarTopBackImgV);
            if (imageView != null){
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(icon);
                imageView.setOnClickListener(listener);
            }
        }
    }

    /**
     * Add top right button in tool bar
     * @param icon
     * @param listener
     */
    public void setTopRightButtonIcon(int icon, View.OnClickListener listener){
        if (getToolbar() != null){
            ImageView imageView = (ImageView)getToolbar().findViewById(R.id.actonBarTopRightImgV);
            if (imageView != null){
                imageView.setVisibility(View.VISIBLE);
                // The icon is set as the view's background, not its image source as for the
                // top-left button.
                imageView.setBackgroundResource(icon);
                imageView.setOnClickListener(listener);
            }
        }
    }

    /**
     * Top Right Button Visibility
     * @param isVisible
     */
    public void setTopRightButtonVisibility(boolean isVisible){
        if (getToolbar() != null){
            ImageView imageView = (ImageView)getToolbar().findViewById(R.id.actonBarTopRightImgV);
            if (imageView != null){
                imageView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
