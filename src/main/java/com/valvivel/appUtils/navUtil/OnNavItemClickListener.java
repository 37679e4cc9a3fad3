package com.valvivel.appUtils.navUtil;

/**
 * Left Menu Click Listener
 */
public interface OnNavItemClickListener {

    /**
     * passback completes view holder on left click
     * @param vHolder
     */
    void passNavItemClick(LeftNavigationItemAdapter.ViewHolder vHolder);
}
