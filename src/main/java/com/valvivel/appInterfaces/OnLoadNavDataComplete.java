/*
 * Declares one no-argument callback that signals that navigation data has finished loading.
 */
package com.valvivel.appInterfaces;

public interface OnLoadNavDataComplete {

    void onNavDataLoaded();

}
