/*
 * Lets the user pick a speed unit from a list fetched through SettingsService, narrow that list by
 * typed text, and save the choice. onViewCreated starts two requests. The unit-list callback
 * builds the adapter with the id stored in mPref checked, and the labels callback sets the
 * action-bar title. Each edit of searchEdt filters the full list kept in the SpeedMeterModel
 * singleton and installs a fresh adapter for the result. A row or checkbox tap marks the row,
 * hides the keyboard and sends updateSettings; speedUnitID holds the id until the reply arrives,
 * and on code 2 it is written to mPref and the screen is popped.
 */
package com.valvivel.appFragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appDataModels.AppUiDataModels.UiSpeedMeterModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.SpeedMeterModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.SettingsService;
import com.valvivel.appServices.UILabelService;
import com.valvivel.appUtils.Constants;
import com.valvivel.appUtils.Util;

import java.util.ArrayList;

public class SpeedMeterFragment extends AppBaseFragment implements View.OnClickListener {

    private ListView speedMeterLV;

    private EditText searchEdt;

    private SpeedMeterListAdapter mSpeedMeterListAdapter;

    private SettingsService mSettingsService;

    private UILabelService mUiLabelService;

    /**
     * Result of the latest filter pass; replaced by a new list on every text change rather than
     * filled in place.
     */
    private ArrayList<SpeedMeterModel.SpeedMeter> speedMeterSearchList;

    /**
     * Id of the unit most recently sent to the server, kept so updateSpeedMeterCallback can
     * persist exactly what was requested.
     */
    private String speedUnitID = "";

    public static SpeedMeterFragment newInstance() {
        SpeedMeterFragment fragment = new SpeedMeterFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsService = new SettingsService(getActivity());
        mUiLabelService = new UILabelService(getActivity());
        // Must exist before any typing, because beforeTextChanged calls clear() on it.
        speedMeterSearchList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speed_meter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mAQuery is inherited from AppBaseFragment and is bound to this fragment's view, so the
        // lookups below search only this layout.
        mAQuery = new AQuery(getActivity(), view);

        speedMeterLV = mAQuery.id(R.id.speedMeterLV).getListView();
        searchEdt = mAQuery.id(R.id.searchEdt).getEditText();

        // A tap anywhere on the search row focuses the field and opens the keyboard, not just a
        // tap on the EditText itself.
        mAQuery.id(R.id.searchLayout).clicked(this);

        searchEdt.addTextChangedListener(searchEdtTextWatcher);

        getSpeedMeter();
        getLabels();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchLayout:
                searchEdt.requestFocus();
                Util.showKeyboard(searchEdt);
                break;
        }
    }

    /**
     * UI Labels methods
     */
    private void getLabels() {
        mUiLabelService.getLabel(Constants.UiLabels.FOR_SPEED_METER, UiSpeedMeterModel.getInstance(), new CallBack(this, "labelsCallback"), false);
    }

    /**
     * The string given to CallBack in getLabels matches this method's name, so keep the two
     * identical when renaming. Appending "" turns the response code into text whatever its type,
     * so the check compares it to "2".
     */
    public void labelsCallback(Object caller, Object model){
        UiSpeedMeterModel.getInstance().setModel((UiSpeedMeterModel) model);
        if((UiSpeedMeterModel.getInstance().response.code+"").equalsIgnoreCase("2")) {
            UiSpeedMeterModel.Labels labels = UiSpeedMeterModel.getInstance().response.labels;
            setActionBarTitle(labels.pageTitle);
        }
    }

    /**
     * Get current speed meter and all list of speed meters
     */
    private void getSpeedMeter() {
        mSettingsService.getSpeedMeter(new CallBack(this, "SpeedMeterCallback"), true);
    }

    /**
     * On code 2 the list is shown. Any other code only shows the server message, and the ListView
     * is left without an adapter.
     */
    public void SpeedMeterCallback(Object caller, Object model) {
        SpeedMeterModel.getInstance().setModel((SpeedMeterModel) model);
        if((SpeedMeterModel.getInstance().response.code+"").equalsIgnoreCase("2")) {
            setSpeedMeterListAdapter(SpeedMeterModel.getInstance().response.speedMeterList);
        } else {
            showToast(SpeedMeterModel.getInstance().response.message);
        }
    }

    /**
     * A new adapter is built on every call, so the checked row is set again from the id saved in
     * mPref. A tapped choice the server has not yet confirmed is therefore not carried into a
     * filtered list. setSelectedItem runs after setAdapter so its notifyDataSetChanged redraws the
     * rows now shown.
     */
    private void setSpeedMeterListAdapter(ArrayList<SpeedMeterModel.SpeedMeter> dataList) {
        mSpeedMeterListAdapter = new SpeedMeterListAdapter(dataList);
        speedMeterLV.setAdapter(mSpeedMeterListAdapter);
        speedMeterLV.setOnItemClickListener(speedMeterListItemClickListener);
        mSpeedMeterListAdapter.setSelectedItem(AlthurayaTrackingApplication.mPref.getSpeedUnitId());
    }

    private AdapterView.OnItemClickListener speedMeterListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the adapter currently attached, which may hold the filtered list
            // rather than the full one, so the item is read from the adapter.
            SpeedMeterModel.SpeedMeter speedMeter = mSpeedMeterListAdapter.getItem(position);
            mSpeedMeterListAdapter.setSelectedItem(speedMeter.speedUnitID);
            Util.hideKeyboard(searchEdt);
            updateSpeedMeter(speedMeter);
        }
    };

    private void updateSpeedMeter(SpeedMeterModel.SpeedMeter speedMeter) {
        // A null unit sends nothing and leaves speedUnitID unchanged.
        if(speedMeter != null) {
            speedUnitID = speedMeter.speedUnitID;
            mSettingsService.updateSettings(SettingsService.SettingType.SPEED_UNIT, speedUnitID, new CallBack(this, "updateSpeedMeterCallback"), true);
        }
    }

    public void updateSpeedMeterCallback(Object caller, Object model) {
        GeneralModel.getInstance().setModel((GeneralModel)model);
        // Only code 2 stores the unit locally and leaves the screen. The toast below runs in every
        // case, so failures still show the server's message.
        if((GeneralModel.getInstance().response.code+"").equalsIgnoreCase("2")) {
            AlthurayaTrackingApplication.mPref.setSpeedUnitId(speedUnitID);
            popupBack();
        }
        showToast(GeneralModel.getInstance().response.message);
    }

    /**
     * Search edit text text change listener
     */
    private TextWatcher searchEdtTextWatcher = new TextWatcher() {

        // Carries the new text length from onTextChanged to afterTextChanged.
        int keyLen;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            speedMeterSearchList.clear();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            keyLen = s.length();
            speedMeterSearchList = performSearch(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both an empty field and a search with no matches fall back to the full list. For
            // example, text that appears in no unit name shows every unit rather than an empty
            // list.
            if (keyLen > 0 && !speedMeterSearchList.isEmpty()) {
                setSpeedMeterListAdapter(speedMeterSearchList);
            } else {
                setSpeedMeterListAdapter(SpeedMeterModel.getInstance().response.speedMeterList);
            }
        }
    };

    /**
     * Search implementation
     *
     * @param keyword text to search
     * @return matched list item
     */
    private ArrayList<SpeedMeterModel.SpeedMeter> performSearch(String keyword) {
        // Case-insensitive substring match over the full list held by the model. substring(0,
        // keyLen) spans the whole keyword, and names shorter than the keyword are skipped because
        // they cannot contain it. For example, "KM" matches a name "km/h", and an empty keyword
        // matches every name.
        ArrayList<SpeedMeterModel.SpeedMeter> tempList = new ArrayList<>();
        int keyLen = keyword.length();
        for (SpeedMeterModel.SpeedMeter speedMeter : SpeedMeterModel.getInstance().response.speedMeterList) {
            if (keyLen <= speedMeter.speedUnitName.length()) {
                if (speedMeter.speedUnitName.toLowerCase().contains(keyword.toLowerCase().substring(0, keyLen))) {
                    tempList.add(speedMeter);
                }
            }
        }
        return tempList;
    }

    /*
    * List adapter
    */
    private class SpeedMeterListAdapter extends BaseAdapter {

        /**
         * Row id to show as checked, compared to each row's id ignoring case. It is empty until
         * setSelectedItem is called, so no row is checked before then.
         */
        private String selectedItemId = "";
        /**
         * The adapter keeps the list it was given, not a copy.
         */
        private ArrayList<SpeedMeterModel.SpeedMeter> dataList;
        private LayoutInflater mInflater;

        public SpeedMeterListAdapter(ArrayList<SpeedMeterModel.SpeedMeter> list) {
            mInflater = LayoutInflater.from(SpeedMeterFragment.this.getActivity());
            dataList = list;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public SpeedMeterModel.SpeedMeter getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are only meaningful for the list this
            // adapter holds.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ListRowViewHolder holder;
            // Recycled rows reuse the holder stored in the view tag, which avoids repeating
            // findViewById on each bind.
            if (convertView == null) {
                holder = new ListRowViewHolder();
                // Shares the time-zone row layout, so its view ids are timeZoneNameTv and
                // langChkBox.
                convertView = mInflater.inflate(R.layout.time_zone_list_item, null, false);
                holder.itemNameTv = (TextView) convertView.findViewById(R.id.timeZoneNameTv);
                holder.itemChkBox = (CheckBox) convertView.findViewById(R.id.langChkBox);
                convertView.setTag(holder);
            } else {
                holder = (ListRowViewHolder) convertView.getTag();
            }

            // Reset first, because a recycled row may still show the checked state of the item it
            // displayed before.
            holder.itemChkBox.setChecked(false);

            if (getItem(position).speedUnitID.equalsIgnoreCase(selectedItemId)) {
                holder.itemChkBox.setChecked(true);
            }

            // The listener is replaced on every bind, so the position it captures always matches
            // the item now shown in this row.
            holder.itemChkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A checkbox tap takes the same path as a row tap: mark the row, hide the
                    // keyboard, send the update.
                    setSelectedItem(getItem(position).speedUnitID);
                    Util.hideKeyboard(searchEdt);
                    updateSpeedMeter(getItem(position));
                }
            });

            holder.itemNameTv.setText(getItem(position).speedUnitName);

            return convertView;
        }

        /**
         * notifyDataSetChanged makes the ListView rebind its rows, so the check moves to the row
         * matching itemId.
         */
        public void setSelectedItem(String itemId) {
            selectedItemId = itemId;
            notifyDataSetChanged();
        }

        /**
         * Returns the first row whose id matches selectedItemId ignoring case, or null when none
         * matches.
         */
        public SpeedMeterModel.SpeedMeter getSelectedItem() {
            for (SpeedMeterModel.SpeedMeter speedMeter : dataList) {
                if(speedMeter.speedUnitID.equalsIgnoreCase(selectedItemId)) {
                    return speedMeter;
                }
            }
            return null;
        }
    }

    /*
    * Holder class , this class hold views
    */
    private class ListRowViewHolder {
        TextView itemNameTv;
        CheckBox itemChkBox;
    }
}
