/*
 * Declares one callback that receives a follow-up vehicle id and whether that vehicle's ignition
 * is now on.
 */
package com.valvivel.appInterfaces;

public interface OnFollowUpVehicleIgnitionListener {
    void onChangeIgnition(String followupVehicleId, boolean isIgnitionOn);
}
