/*
 * Lets the user pick one of their vehicles from a searchable list and hands the pick to a
 * registered listener. After the view is created, the search box is wired and the list is
 * requested from UserVehicleService, whose reply reaches vehicleListCallback, is stored in the
 * UserVehiclesModel singleton and shows the full list. Typing runs a case-insensitive match on
 * tracker names and swaps in an adapter over the matches, or back over the full list. Tapping a
 * row reports the vehicle to OnVehicleSelectListener and closes the dialog.
 */
package com.valvivel.appFragments.maintenance;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.UserVehiclesModel;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.UserVehicleService;
import com.valvivel.appUtils.Util;

import java.util.ArrayList;

public class VehicleListDialogFragment extends DialogFragment {
    private AQuery mAQuery;
    private ListView mVehicleLv;
    private UserVehicleService mUserVehicleService;

    private EditText edtVehicleSearch;
    private VehicleListAdapter mVehicleListAdapter;
    private OnVehicleSelectListener mOnVehicleSelectListener;
    /**
     * Full list last read from the singleton by setVehicleListAdapter.
     */
    private ArrayList<UserVehiclesModel.Vehicle> mVehicleArrayList;
    /**
     * Current search matches; created in onCreate so the text watcher can clear it before any
     * search has run.
     */
    private ArrayList<UserVehiclesModel.Vehicle> mVehicleSearchList;


    /**
     * Optional; with no listener set, a tap only closes the dialog.
     */
    public void setOnVehicleSelectListener(OnVehicleSelectListener onVehicleSelectListener) {
        mOnVehicleSelectListener = onVehicleSelectListener;
    }

    public static VehicleListDialogFragment newInstance() {
        return new VehicleListDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature is requested before the dialog gets any content, as Android requires, which
        // leaves the dialog without a title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserVehicleService = new UserVehicleService(getActivity());
        mVehicleSearchList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vehicle_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);

        // initView runs first so the ListView is bound before the reply arrives and gets its
        // adapter.
        initView();
        getUserVehicleList(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    private void initView() {
        mVehicleLv = mAQuery.id(R.id.vehicleListView).getListView();
        edtVehicleSearch = mAQuery.id(R.id.edtVehicleSrch).getEditText();

        // Tapping anywhere on the search row focuses the text field and opens the keyboard.
        mAQuery.id(R.id.llSearch).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtVehicleSearch.requestFocus();
                Util.showKeyboard(edtVehicleSearch);
            }
        });

        edtVehicleSearch.addTextChangedListener(vehicleSearchTextListener);
    }

    /**
     * Each edit runs the three methods in order: the match list is emptied, refilled only when
     * text remains, then the adapter is rebuilt. For example, deleting the last letter leaves
     * textCount at 0 and the match list empty, so the full list comes back.
     */
    private TextWatcher vehicleSearchTextListener = new TextWatcher() {
        // Length of the text after the latest change, read later by afterTextChanged.
        int textCount = 0;

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            mVehicleSearchList.clear();
        }

        @Override
        public void onTextChanged(CharSequence inputText, int start, int before, int count) {
            textCount = inputText.toString().length();
            if (textCount > 0) {
                mVehicleSearchList = performSearch(inputText.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The full list shows both for empty text and for text with no matches; a keyword that
            // no tracker name contains still leaves every vehicle visible.
            if (mVehicleSearchList.isEmpty() || textCount <= 0) {
                setVehicleListAdapter(false);
            } else {
                setVehicleListAdapter(true);
            }
        }
    };


    private void getUserVehicleList(boolean showProgressDialog) {
        mUserVehicleService.getVehicleList(new CallBack(this, "vehicleListCallback"), showProgressDialog);
    }

    /**
     * Receives the service's reply; only code "2" shows the list, and any other code leaves the
     * ListView without a new adapter.
     */
    public void vehicleListCallback(Object caller, Object model) {
        UserVehiclesModel.getInstance().setModel((UserVehiclesModel) model);

        String code = UserVehiclesModel.getInstance().response.code + "";
        if (code.equalsIgnoreCase("2")) {
            setVehicleListAdapter(false);
        }
    }

    private void setVehicleListAdapter(boolean canPerformSearch) {
        // Each call builds a fresh adapter and reattaches the item click listener.
        mVehicleListAdapter = null;

        if (canPerformSearch) {
            mVehicleListAdapter = new VehicleListAdapter(mVehicleSearchList);

        } else {
            // The full list is reread from the singleton, so it follows the latest reply.
            mVehicleArrayList = UserVehiclesModel.getInstance().response.vehicleList;
            mVehicleListAdapter = new VehicleListAdapter(mVehicleArrayList);
        }

        mVehicleLv.setAdapter(mVehicleListAdapter);
        mVehicleLv.setOnItemClickListener(mVehicleListItemClickListener);
    }

    /**
     * Returns the vehicles whose tracker name contains the keywords, ignoring case. Names shorter
     * than the keywords are skipped before the check; for example "Ab" keeps "Cab 12", since "cab
     * 12" contains "ab", while a one-letter name is skipped.
     */
    private ArrayList<UserVehiclesModel.Vehicle> performSearch(String keyWords) {
        ArrayList<UserVehiclesModel.Vehicle> tempList = new ArrayList<>();
        int keywordLength = keyWords.length();

        String trackerName;
        for (UserVehiclesModel.Vehicle vehicle : UserVehiclesModel.getInstance().response.vehicleList) {
            trackerName = vehicle.TrackerName;
            if (keywordLength <= trackerName.length()) {
                keyWords = keyWords.toLowerCase();
                String matchString = keyWords.substring(0, keywordLength);
                if (trackerName.toLowerCase().contains(matchString)) {
                    tempList.add(vehicle);
                }
            }
        }
        return tempList;
    }

    private AdapterView.OnItemClickListener mVehicleListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // The item is read from whichever adapter is attached, so pos indexes the filtered
            // list while a search is shown and the full list otherwise.
            VehicleListAdapter vehicleListAdapter = (VehicleListAdapter) adapterView.getAdapter();
            UserVehiclesModel.Vehicle vehicle = vehicleListAdapter.getItem(pos);
            if (mOnVehicleSelectListener != null) {
                // The listener hears of the pick before the dialog closes.
                mOnVehicleSelectListener.onVehicleSelect(vehicle);
            }
            VehicleListDialogFragment.this.getDialog().cancel();
            VehicleListDialogFragment.this.getDialog().dismiss();
        }
    };

    private class VehicleListAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        ArrayList<UserVehiclesModel.Vehicle> dataList;
        UserVehiclesModel.Labels labels;

        VehicleListAdapter(ArrayList<UserVehiclesModel.Vehicle> dataList) {
            this.dataList = dataList;
            this.mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public UserVehiclesModel.Vehicle getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Labels are reread from the singleton for each row and supply the date and time
            // prefixes.
            labels = UserVehiclesModel.getInstance().response.labels;
            UserVehiclesModel.Vehicle vehicle = getItem(position);

            ListRowViewHolder holder;
            if (view == null) {
                holder = new ListRowViewHolder();
                view = mInflater.inflate(R.layout.user_vehicle_list_item, null, false);
                holder.carStateImgV = (ImageView) view.findViewById(R.id.imgCarStatus);
                holder.carNameTv = (TextView) view.findViewById(R.id.carNameTv);
                holder.dateTv = (TextView) view.findViewById(R.id.dateTv);
                holder.timeTv = (TextView) view.findViewById(R.id.timeTv);
                view.setTag(holder);
            } else {
                holder = (ListRowViewHolder) view.getTag();
            }

            holder.carNameTv.setText(vehicle.TrackerName);

            // Any Engine value other than "On", in any letter case, shows the red state image.
            boolean isEngineOn = vehicle.Engine.equalsIgnoreCase("On");
            if (isEngineOn) {
                holder.carStateImgV.setImageResource(R.drawable.car_state_bg_green);
            } else {
                holder.carStateImgV.setImageResource(R.drawable.car_state_bg_red);
            }

            // Each line is the label, a colon and a space, then the vehicle's value.
            holder.dateTv.setText(labels.date + ": " + vehicle.Date);
            holder.timeTv.setText(labels.time + ": " + vehicle.Time);
            return view;
        }
    }

    private class ListRowViewHolder {
        ImageView carStateImgV;
        TextView carNameTv;
        TextView dateTv;
        TextView timeTv;
    }

    /**
     * Implemented by the caller to receive the vehicle picked from the list.
     */
    public interface OnVehicleSelectListener {
        public void onVehicleSelect(UserVehiclesModel.Vehicle vehicle);
    }
}
