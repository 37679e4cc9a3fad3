/*
 * Holds the shared branch list and its labels, each branch carrying its name, base URL, ID and
 * flag name. The constructor is private, so other classes get a model only through getInstance,
 * which creates one lazily, or by parsing one and installing it with setModel.
 */
package com.valvivel.appDataModels;

import java.util.ArrayList;

public class AppBranchesModel {

    private static AppBranchesModel _instance = null;

    public static AppBranchesModel getInstance() {
        if (_instance == null) {
            _instance = new AppBranchesModel();
        }
        return _instance;
    }

    private AppBranchesModel() {
    }

    public void setModel(AppBranchesModel _obj) {
        _instance = _obj;
    }

    public Response response;

    public class Response {
        public String code;
        public String message;
        public ArrayList<Data> data;
        public Labels labels;

        public Response() {
            data =new ArrayList<>();
            labels = new Labels();
        }
    }
    public class Data {
        public String branchName;
        public String baseURL;
        public String branchID;
        public String flagName;
    }

    public class Labels {
        public String pageTitle;
        public String selectBranch;
        public String websiteLink;
    }
}
