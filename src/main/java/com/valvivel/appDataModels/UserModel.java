/*
 * Holds one user's record behind a lazily created shared instance, with the record parsed from the
 * response's "data" key. The constructor is package-private, so code outside this package reaches
 * the model through getInstance and replaces it through setModel.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

public class UserModel {

    private static UserModel _instance = null;

    public Response response = new Response();

    //region response inner
    public class Response {

        public String message;
        public int code = 0;

        @SerializedName("data")
        public UserData userData = new UserData();

    }
    //endregion

    //region user inner
    public class UserData {

        public String UserID;
        public String UserName;
        public String Email;
        public String Mobile1;
        public String address;
        public String timeZoneID;
        public String languageID;
        public String speedUnitID;
        public String gcmRecordID;
        public String DisableVehicle;
        public String image;
        public int TotalTrackers = 0;

    }
    //endregion

    UserModel() {
    }

    public static UserModel getInstance() {
        if (_instance == null) {
            _instance = new UserModel();
        }
        return _instance;
    }

    /**
     * Swaps the shared record. Anyone holding an earlier getInstance result keeps seeing the old
     * data.
     */
    public void setModel(UserModel _data) {
        _instance = _data;
    }

}
