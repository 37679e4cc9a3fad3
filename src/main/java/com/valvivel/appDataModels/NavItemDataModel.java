/*
 * Builds the side navigation menu: a parsed reply supplies the item titles, and
 * populateNavItemList turns them into six NavItem rows with icons and fixed positions. The single
 * instance comes only from getInstance, and setModel can swap it. The reply must be in place
 * before the list is built, and each rebuild clears the previous rows first.
 */
package com.valvivel.appDataModels;

import com.valvivel.R;

import java.util.ArrayList;

/**
 * The *_POS constants are list indexes and must match the order in which populateNavItemList adds
 * items.
 */
public class NavItemDataModel
{
    public static final int LANGUAGE_POS = 0;
    public static final int TIMEZONE_POS = 1;
    public static final int SPEED_METER_POS = 2;
    public static final int ALARM_POS = 3;
    public static final int ALERT_POS = 4;
    public static final int LOGOUT_POS = 5;

    private static NavItemDataModel _instance = null;

    public static NavItemDataModel getInstance()
    {
        if (_instance == null)
            _instance = new NavItemDataModel();
        return _instance;
    }

    public void setModel(NavItemDataModel model)
    {
        _instance = model;
    }


    /**
     * Rows in display order; each row's index equals its position value.
     */
    public ArrayList<NavItem> navDataList;
    public Response response;
    public boolean isDataLoaded = false;


    /**
     * response is not created here, so populateNavItemList throws until a parsed response has been
     * set.
     */
    private NavItemDataModel()
    {
        navDataList = new ArrayList<>();
    }

    /**
     * navItemDrawable holds the row's own icon and navItemIconRes a second one, which is the arrow
     * drawable for every row except sign-out.
     */
    public class NavItem
    {
        public String navItemText;
        public int navItemDrawable;
        public int navItemIconRes;
        public int position;
    }

    public class Response
    {
        public String code;
        public String message;
        public Data data;

        public Response()
        {
            data = new Data();
        }
    }


    public class Data
    {
        public String language;
        public String timeZone;
        public String SpeedMeter;
        public String Alarms;
        public String signOutLink;
        public String pageTitle;
    }

    /**
     * Works on the shared instance, not on this; each title comes from response.data, e.g.
     * data.Alarms becomes the row at ALARM_POS, index 3.
     */
    public void populateNavItemList()
    {
        // Clearing first keeps repeated calls from stacking rows, so each call leaves exactly six.
        NavItemDataModel.getInstance().navDataList.clear();

        NavItemDataModel.getInstance().navDataList.add(getNavItem(NavItemDataModel.getInstance().response.data.language, R.drawable.ic_menu_lang, R.drawable.arrow, NavItemDataModel.LANGUAGE_POS));
        NavItemDataModel.getInstance().navDataList.add(getNavItem(NavItemDataModel.getInstance().response.data.timeZone, R.drawable.ic_menu_timezone, R.drawable.arrow, NavItemDataModel.TIMEZONE_POS));
        NavItemDataModel.getInstance().navDataList.add(getNavItem(NavItemDataModel.getInstance().response.data.SpeedMeter, R.drawable.ic_menu_speedmeter, R.drawable.arrow, NavItemDataModel.SPEED_METER_POS));
        NavItemDataModel.getInstance().navDataList.add(getNavItem(NavItemDataModel.getInstance().response.data.Alarms, R.drawable.ic_menu_alarm, R.drawable.arrow, NavItemDataModel.ALARM_POS));
        // The Alerts title is fixed text, not taken from response.data like the other titles.
        NavItemDataModel.getInstance().navDataList.add(getNavItem("Alerts", R.drawable.ic_menu_alert, R.drawable.arrow, NavItemDataModel.ALERT_POS));
        NavItemDataModel.getInstance().navDataList.add(getNavItem(NavItemDataModel.getInstance().response.data.signOutLink, R.drawable.ic_menu_signout, R.drawable.signout, NavItemDataModel.LOGOUT_POS));
    }

    private NavItem getNavItem(String navItemText, int navItemDrawable, int navItemIconRes, int position)
    {
        NavItem navItem = new NavItem();
        navItem.navItemText = navItemText;
        navItem.navItemDrawable = navItemDrawable;
        navItem.navItemIconRes = navItemIconRes;
        navItem.position = position;
        return navItem;
    }


}
