/*
 * Shows a settings screen listing the languages the server offers, lets the user filter them by
 * name, and applies a language as soon as one is tapped. onViewCreated requests the language list
 * and the screen labels, and languageListCallback and labelsCallback, named to CallBack as
 * strings, receive the results. The adapter keeps a single selected language ID, and every rebuild
 * resets it to the ID saved in the application's preferences. A tap sends that ID through the
 * settings service. On response code 2, updateLanguageCallback saves the ID, flags a language
 * change and leaves the screen.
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
import com.valvivel.appDataModels.AppUiDataModels.UiLanguageModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.LanguageModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.SettingsService;
import com.valvivel.appServices.UILabelService;
import com.valvivel.appUtils.Constants;
import com.valvivel.appUtils.Util;

import java.util.ArrayList;

public class LanguageFragment extends AppBaseFragment implements View.OnClickListener {

    private EditText searchEdt;
    private SettingsService mSettingsService;
    private UILabelService mUiLabelService;
    private LanguageListAdapter mLanguageListAdapter;
    /**
     * Result of the latest search; the text watcher replaces it on every edit.
     */
    private ArrayList<LanguageModel.Language> languageSearchList;
    private ListView languageLV;
    /**
     * Keeps the ID sent until updateLanguageCallback, so only an accepted ID reaches the
     * preferences.
     */
    private String langID = "";

    public static LanguageFragment newInstance() {
        LanguageFragment fragment = new LanguageFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsService = new SettingsService(getActivity());
        mUiLabelService = new UILabelService(getActivity());
        languageSearchList = new ArrayList<LanguageModel.Language>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_language, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);
        languageLV = mAQuery.id(R.id.languageLV).getListView();
        searchEdt = mAQuery.id(R.id.searchEdt).getEditText();
        mAQuery.id(R.id.searchLayout).clicked(this);
        searchEdt.addTextChangedListener(searchEdtTextWatcher);
        getLanguageList();
        // Both requests start after the views are bound, because their callbacks use languageLV
        // and mAQuery.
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

    private void getLabels() {
        mUiLabelService.getLabel(Constants.UiLabels.FOR_LANGUAGE, UiLanguageModel.getInstance(), new CallBack(this, "labelsCallback"), false);
    }

    public void labelsCallback(Object caller, Object model) {
        UiLanguageModel.getInstance().setModel((UiLanguageModel) model);
        // The code is turned into a string before comparing, and 2 counts as success; otherwise
        // the title is left unchanged.
        if (("" + UiLanguageModel.getInstance().response.code).equalsIgnoreCase("2")) {
            final UiLanguageModel.Labels labels = UiLanguageModel.getInstance().response.labels;
            setActionBarTitle(labels.pageTitle);
        }
    }

    private void getLanguageList() {
        mSettingsService.getLanguageList(new CallBack(this, "languageListCallback"), true);
    }

    public void languageListCallback(Object caller, Object model) {
        LanguageModel.getInstance().setModel((LanguageModel) model);
        if (("" + LanguageModel.getInstance().response.code).equalsIgnoreCase("2")) {
            setLanguageListAdapter(LanguageModel.getInstance().response.languageList);
        } else {
            showToast(LanguageModel.getInstance().response.message);
        }
    }

    /**
     * Called again on every search edit, so each rebuild places the tick on the saved preference
     * ID, not on a tapped but not yet accepted one.
     */
    private void setLanguageListAdapter(ArrayList<LanguageModel.Language> dataList) {
        mLanguageListAdapter = new LanguageListAdapter(dataList);
        languageLV.setAdapter(mLanguageListAdapter);
        languageLV.setOnItemClickListener(languageListItemClickListener);
        mLanguageListAdapter.setSelectedItem(AlthurayaTrackingApplication.mPref.getLanguageID());
    }

    private AdapterView.OnItemClickListener languageListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter's current list, which may be a filtered one.
            final LanguageModel.Language selected = mLanguageListAdapter.getItem(position);
            mLanguageListAdapter.setSelectedItem(selected.languageID);
            Util.hideKeyboard(searchEdt);
            // The request goes out at once; there is no separate save button on this screen.
            updateLanguage(selected);
        }
    };

    private void updateLanguage(LanguageModel.Language selected) {
        if (null != selected) {
            langID = selected.languageID;
            mSettingsService.updateSettings(SettingsService.SettingType.LANGUAGE_UPDATE, langID, new CallBack(this, "updateLanguageCallback"), true);
        }
    }

    public void updateLanguageCallback(Object caller, Object model) {
        GeneralModel.getInstance().setModel((GeneralModel) model);
        // On a code other than 2 the preference keeps its old ID, and the server message is shown
        // either way.
        if (("" + GeneralModel.getInstance().response.code).equalsIgnoreCase("2")) {
            // The ID is stored before leaving the screen, and the change flag is set afterwards.
            AlthurayaTrackingApplication.mPref.setLanguageID(langID);
            popupBack();
            AlthurayaTrackingApplication.mPref.setLanguageChange(true);
        }
        showToast(GeneralModel.getInstance().response.message);
    }

    /**
     * keyLen carries the new text length from onTextChanged to afterTextChanged.
     */
    private TextWatcher searchEdtTextWatcher = new TextWatcher() {
        int keyLen;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The list cleared here may be the one the current adapter shows; onTextChanged then
            // swaps in a fresh list and afterTextChanged rebuilds the adapter.
            languageSearchList.clear();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            keyLen = s.length();
            languageSearchList = performSearch(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

            // An empty box or a search with no match both fall back to the full language list.
            if (keyLen > 0 && !languageSearchList.isEmpty()) {
                setLanguageListAdapter(languageSearchList);
            } else {
                setLanguageListAdapter(LanguageModel.getInstance().response.languageList);
            }
        }
    };

    /**
     * Matches case-insensitively anywhere in langName; substring(0, keyLen) keeps the whole
     * keyword, and names shorter than it are skipped, so "en" matches "English" and "French".
     */
    private ArrayList<LanguageModel.Language> performSearch(String keyword) {
        ArrayList<LanguageModel.Language> tempList = new ArrayList<LanguageModel.Language>();
        int keyLen = keyword.length();
        for (LanguageModel.Language model : LanguageModel.getInstance().response.languageList) {
            if (keyLen <= model.langName.length() && model.langName.toLowerCase().contains(keyword.toLowerCase().substring(0, keyLen))) {
                tempList.add(model);
            }
        }
        return tempList;
    }

    private class LanguageListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(getActivity());
        private ArrayList<LanguageModel.Language> dataList;
        /**
         * ID of the one ticked row, compared ignoring case in getView.
         */
        private String selectedItemId = "";

        public LanguageListAdapter(ArrayList<LanguageModel.Language> list) {
            dataList = list;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public LanguageModel.Language getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListRowViewHolder holder;
            if (convertView == null) {
                holder = new ListRowViewHolder();
                // Rows reuse the time-zone list item layout and its view IDs.
                convertView = mInflater.inflate(R.layout.time_zone_list_item, null, false);
                holder.itemNameTv = (TextView) convertView.findViewById(R.id.timeZoneNameTv);
                holder.chkBoxLang = (CheckBox) convertView.findViewById(R.id.langChkBox);
                convertView.setTag(holder);
            } else {
                holder = (ListRowViewHolder) convertView.getTag();
            }
            // Unticked first so a recycled row never keeps the tick of the row it showed before.
            holder.chkBoxLang.setChecked(false);
            if (getItem(position).languageID.equalsIgnoreCase(selectedItemId)) {
                holder.chkBoxLang.setChecked(true);
            }
            // A checkbox tap takes the same path as a row tap; the listener is set again on each
            // bind because recycled rows change position.
            holder.chkBoxLang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedItem(getItem(position).languageID);
                    Util.hideKeyboard(searchEdt);
                    updateLanguage(getItem(position));
                }
            });
            holder.itemNameTv.setText(getItem(position).langName);
            return convertView;
        }

        /**
         * Replaces any previous choice and redraws so only the matching row is ticked.
         */
        public void setSelectedItem(String itemId) {
            selectedItemId = itemId;
            notifyDataSetChanged();
        }

        /**
         * Searches only the adapter's current list, so it gives null when a filter hides the
         * chosen language or no ID matches.
         */
        public LanguageModel.Language getSelectedItem() {
            for (LanguageModel.Language model : dataList) {
                if (model.languageID.equalsIgnoreCase(selectedItemId)) {
                    return model;
                }
            }
            return null;
        }
    }

    /**
     * Caches a row's views in its tag so getView avoids repeated lookups.
     */
    private class ListRowViewHolder {
        TextView itemNameTv;
        CheckBox chkBoxLang;
    }
}
