/*
 * Keeps one in-memory holder for the current selection, shared across the app: a tracker ID, a
 * selected vehicle, a continuous-history list and one trip's data. Each setter stores the
 * reference it is given and each getter returns it. Values therefore stay null until set, and
 * callers share the same list object rather than a copy.
 */
package com.valvivel.appUtils;

import com.valvivel.appDataModels.ContinuousHistoryModel;
import com.valvivel.appDataModels.TripHistoryModel;
import com.valvivel.appDataModels.UserVehiclesModel;

import java.util.ArrayList;

public class AppDataUtil {
    private static AppDataUtil instance = null;
    private String trackerId;
    private ArrayList<ContinuousHistoryModel.History> mContinuousHistoryList;
    private UserVehiclesModel.Vehicle mSelectedVehicle;

    public ArrayList<ContinuousHistoryModel.History> getContinuousHistoryList() {
        return mContinuousHistoryList;
    }

    public void setContinuousHistoryList(ArrayList<ContinuousHistoryModel.History> continuousHistoryList) {
        this.mContinuousHistoryList = continuousHistoryList;
    }

    public TripHistoryModel.TripData getTripData() {
        return mTripData;
    }

    public void setTripData(TripHistoryModel.TripData tripData) {
        this.mTripData = tripData;
    }

    private TripHistoryModel.TripData mTripData;

    private  AppDataUtil(){

    }

    public static AppDataUtil getInstance() {
        // The instance is created lazily on the first call, and later calls return that same
        // object, so state set in one place is visible everywhere that calls getInstance.
        if(instance == null){
            instance = new AppDataUtil();
        }
        return instance;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    public void setSelectedVehicle(UserVehiclesModel.Vehicle selectedVehicle) {
        this.mSelectedVehicle = selectedVehicle;
    }

    public UserVehiclesModel.Vehicle getSelectedVehicle() {
        return this.mSelectedVehicle;
    }
}
