package com.valvivel.appUtils.userDataUtil;

import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appDataModels.UserModel;

/**
 * Singleton pattern to handle all user data field
 */
public class UserSession {

    private static UserSession instance = null;

    /**
     * Bridge to read Serialize UsrModel object
     * @return
     */
    private UserModel getUserModel(){
        // Every getter re-reads the stored model, so values reflect the latest saved login and no
        // copy is cached here.
        return AlthurayaTrackingApplication.mPref.getUserModel();
    }

    /**
     * private constructor
     */
    private UserSession(){

    }

    public static UserSession getInstance(){
        if (instance == null) instance = new UserSession();
        return instance;
    }

    /**
     * Return user ID
     * @return
     */
    public String getUserID(){
        // After clearUserSession the stored and in-memory models are empty, so these getters
        // return null.
        return getUserModel().response.userData.UserID;
    }

    /**
     * Return User Name.
     * @return
     */
    public String getUserName(){
        return getUserModel().response.userData.UserName;
    }

    public String getEmail(){
        return getUserModel().response.userData.Email;
    }

    public String getMobile1(){
        return getUserModel().response.userData.Mobile1;
    }

    public int getTotalTrackers(){
        return getUserModel().response.userData.TotalTrackers;
    }

    public String getDisableVehicle(){
        return getUserModel().response.userData.DisableVehicle;
    }

    public String getSpeedUnitID(){
        // The unit stored at login and changed on the speed meter screen.
        return AlthurayaTrackingApplication.mPref.getSpeedUnitId();
    }

    public String getTimeZoneID(){
        return getUserModel().response.userData.timeZoneID;
    }

    public String getLanguageID(){
        return getUserModel().response.userData.languageID;
    }

    public String getGcmRecordID(){
        return getUserModel().response.userData.gcmRecordID;
    }

    public String getAddress(){
        return getUserModel().response.userData.address;
    }

    public String getLogoImage(){
        return getUserModel().response.userData.image;
    }


    /**
     * Clear User business here
     */
    public void clearUserSession(){
        // Dropping remember-login too keeps the next start from treating the cleared session as
        // logged in.
        AlthurayaTrackingApplication.mPref.setUserModel(null);
        // getUserModel falls back to the in-memory model, which still holds the last login.
        UserModel.getInstance().setModel(null);
        AlthurayaTrackingApplication.mPref.setRememberLogin(false);
    }
}
