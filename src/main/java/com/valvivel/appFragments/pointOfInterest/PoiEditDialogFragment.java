/*
 * Shows a title-less dialog for entering a point of interest's name, type, keyword, radius and
 * description at a given map position, and reports the result through a static listener. Field
 * labels and POI types come from the EditPOIModel singleton, which also gives the starting values
 * when editing, unless the static mSelectedDataMap holds values captured at the last cancel. The
 * radius lives in an int field that the up/down buttons and a text watcher change, with a flag
 * stopping the watcher from reacting to text set by code. Save and close both go through
 * closeDialog, whose cancel call also runs onCancel, which copies the fields into the map and
 * notifies onCancelDialog.
 */
package com.valvivel.appFragments.pointOfInterest;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.EditPOIModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class PoiEditDialogFragment extends DialogFragment {
    /**
     * Callbacks to the host; each is invoked only when a listener has been set, so with none the
     * dialog still closes but reports nothing.
     */
    public interface PoiDialogListener {
        void onCloseDialog();
        /**
         * Every value arrives as a string: poiType is the type ID held in the spinner's tag, lat
         * and lng come from Double.toString, and radius is the radius field's text as shown.
         */
        void onSavePoi(String poiType, String name, String description, String lat, String lng, String radius, String keyword);
        /**
         * Receives the dialog's centre and the int radius widened to double, e.g. 12 arrives as
         * 12.0.
         */
        void onCancelDialog(LatLng latLng, double radius);
    }

    private AQuery mAQuery;
    private LatLng mLatLng;
    /**
     * Starts at 5, the same minimum the down button and checkEditableValue keep to.
     */
    private int radius = 5;
    private EditText poiDescEdt,nameEdt,radiusShowEdt,poiKeywordEdt;
    private TextView poiTypeSpinner;
    // Suppresses the radius text watcher while the field is updated programmatically
    private boolean isEdit, watcherDisable = false;
    /**
     * Static, so one listener is shared by every instance and outlives any single fragment; it
     * must be set before the dialog is shown to receive events.
     */
    private static PoiDialogListener mPoiDialogListener;
    private EditPOIModel.Labels mLabels;
    private static final String POI_NAME_KEY = "poi_name";
    private static final String POI_DESC_KEY = "poi_desc";
    private static final String POI_RADIUS_KEY = "poi_radius";
    private static final String POI_TYPE_ID_KEY = "poi_type_id";
    private static final String POI_TYPE_KEY = "poi_type";
    private static final String POI_KEYWORD_KEY = "poi_keyword";
    /**
     * When non-null this map takes priority over both the model data and the defaults in
     * initDialogView.
     */
    public static HashMap<String, String> mSelectedDataMap;
    private static final String LAT_LNG_KEY = "lat_lng_key";
    private static final String RADIUS_KEY = "radius_key";
    private static final String EDIT_KEY = "edit_key";


    public static void setPoiDialogListener(PoiDialogListener listener) {
        mPoiDialogListener = listener;
    }

    /**
     * The centre and edit flag travel in the arguments and are read back in onCreate; the centre
     * is dereferenced on save, so a null one makes saving throw.
     */
    public static PoiEditDialogFragment newInstance(LatLng centerLatLng, boolean edit) {
        PoiEditDialogFragment dialogFragment = new PoiEditDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(LAT_LNG_KEY, centerLatLng);
        args.putBoolean(EDIT_KEY, edit);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog gets its content, which the fragment sets
        // after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            mLatLng = getArguments().getParcelable(LAT_LNG_KEY);
            isEdit = getArguments().getBoolean(EDIT_KEY);
        }
        // Labels are read once here, so the model's response must already be loaded when the
        // fragment is created.
        mLabels = EditPOIModel.getInstance().response.labels;

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.poi_dialog_layout, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // AQuery is bound to the inflated view so the id lookups in initDialogView search inside
        // this layout; it has to exist before initDialogView runs.
        mAQuery = new AQuery(getActivity(), view);
        initDialogView();
    }

    private void initDialogView() {
        TextView poiTitleTv = mAQuery.id(R.id.poiTitleTv).getTextView();
        ImageButton dialogCloseBtn = (ImageButton) mAQuery.id(R.id.dialogCloseBtn).getView();

        TextView poiNameLabelTv = mAQuery.id(R.id.poiNameLabelTv).getTextView();
        nameEdt = mAQuery.id(R.id.poiNameEdt).getEditText();

        TextView poiTypeLabelTv = mAQuery.id(R.id.poiTypeLabelTv).getTextView();
        poiTypeSpinner = mAQuery.id(R.id.poiTypeSpinner).getTextView();
        // An empty tag is the baseline, so reading the tag on save or cancel never hits null even
        // if no type gets assigned.
        poiTypeSpinner.setTag("");

        TextView poiKeywordLabelTv = mAQuery.id(R.id.poiKeywordLabelTv).getTextView();
        poiKeywordEdt = mAQuery.id(R.id.poiKeywordEdt).getEditText();

        TextView poiRadiusLabelTv = mAQuery.id(R.id.poiRadiusLabelTv).getTextView();
        radiusShowEdt = mAQuery.id(R.id.radiusShowEdt).getEditText();

        Button radiusUpBtn = mAQuery.id(R.id.radiusUpBtn).getButton();
        Button radiusDownBtn = mAQuery.id(R.id.radiusDownBtn).getButton();

        TextView poiDescriptionLabelTv = mAQuery.id(R.id.poiDescLabelTv).getTextView();
        poiDescEdt = mAQuery.id(R.id.poiDescEdt).getEditText();
        Button saveBtn = mAQuery.id(R.id.savePOIBtn).getButton();

        // With no labels the layout's own texts stay in place.
        if(mLabels != null) {
            poiTitleTv.setText(mLabels.popUpTitle);
            poiNameLabelTv.setText(mLabels.poiName);
            poiTypeLabelTv.setText(mLabels.poiType);
            poiKeywordLabelTv.setText(mLabels.keyword);
            poiRadiusLabelTv.setText(mLabels.poiRadios);
            poiDescriptionLabelTv.setText(mLabels.poiDescription);
            saveBtn.setText(mLabels.save);
        }

        // Sources in priority order: stored map values, then the model's data when editing, then
        // defaults for a new POI.
        if(isEdit && mSelectedDataMap == null) {
            EditPOIModel.Data dataModel = EditPOIModel.getInstance().response.data;
            nameEdt.setText(dataModel.poiName);
            EditPOIModel.POIType poiType = getSelectedPoiType();
            poiTypeSpinner.setText(poiType.poiTypeName);
            poiTypeSpinner.setTag(poiType.poiTypeID);
            poiKeywordEdt.setText(dataModel.keyword);
            radiusShowEdt.setText(String.valueOf(dataModel.radiusInMeter));
            // Keeps the radius field in step with the shown text, so the first button press counts
            // from the model's radius, e.g. 20 up gives 21.
            radius = dataModel.radiusInMeter;
            poiDescEdt.setText(dataModel.poiDescription);

        } else if(mSelectedDataMap != null) {
            nameEdt.setText(mSelectedDataMap.get(POI_NAME_KEY));
            poiTypeSpinner.setText(mSelectedDataMap.get(POI_TYPE_KEY));
            String savedPoiTypeId = mSelectedDataMap.get(POI_TYPE_ID_KEY);
            if(savedPoiTypeId != null) {
                poiTypeSpinner.setTag(savedPoiTypeId);
            }
            poiKeywordEdt.setText(mSelectedDataMap.get(POI_KEYWORD_KEY));
            // Integer.valueOf throws if the stored radius is not numeric; putValuesToMap always
            // writes radius, so it stays an integer string.
            radius = Integer.valueOf(mSelectedDataMap.get(POI_RADIUS_KEY));
            radiusShowEdt.setText(String.valueOf(radius));
            poiDescEdt.setText(mSelectedDataMap.get(POI_DESC_KEY));
        } else {
            // A new POI gets the preselected or first type and the default radius; name, keyword
            // and description stay empty.
            EditPOIModel.POIType poiType = getSelectedPoiType();
            poiTypeSpinner.setText(poiType.poiTypeName);
            poiTypeSpinner.setTag(poiType.poiTypeID);
            radiusShowEdt.setText(String.valueOf(radius));
        }


        // The close button notifies onCloseDialog first; closeDialog then cancels, which also
        // stores the fields and fires onCancelDialog.
        dialogCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mPoiDialogListener) {
                    mPoiDialogListener.onCloseDialog();
                }
                closeDialog();
            }
        });

        poiTypeSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showPoiTypePopupMenu(v);
            }
        });


        // The flag is raised so setText does not run checkEditableValue again; the cursor is put
        // after the last digit.
        radiusUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                watcherDisable = true;
                onRadiusUpDownClick(true);
                String radiusText = String.valueOf(radius);
                radiusShowEdt.setText(radiusText);
                radiusShowEdt.setSelection(radiusText.length());
                watcherDisable = false;
            }
        });

        radiusDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                watcherDisable = true;
                onRadiusUpDownClick(false);
                String radiusText = String.valueOf(radius);
                radiusShowEdt.setText(radiusText);
                radiusShowEdt.setSelection(radiusText.length());
                watcherDisable = false;
            }
        });


        // Typed radius values keep radius at least 5 through checkEditableValue; an empty
        // field leaves radius unchanged.
        radiusShowEdt.addTextChangedListener(new CustomTextWatcher(radiusShowEdt));


        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String poiType, poiName, poiDesc, radiusStr, keywordStr;

                // The fields are sent as they are now: values kept by a cancel were put back into
                // them when the dialog reopened, and edits made since must not be lost. The tag
                // starts as "" and is replaced by a type ID when a type is chosen or preselected,
                // so toString never sees null here.
                poiType = poiTypeSpinner.getTag().toString();
                poiName = nameEdt.getText().toString();
                poiDesc = poiDescEdt.getText().toString();
                radiusStr = radiusShowEdt.getText().toString();
                keywordStr = poiKeywordEdt.getText().toString();

                // The centre comes from the arguments, not from anything typed, so the saved
                // position is always where the dialog was opened.
                String latStr = Double.toString(mLatLng.latitude);
                String lngStr = Double.toString(mLatLng.longitude);

                if(null != mPoiDialogListener) {
                    mPoiDialogListener.onSavePoi(poiType, poiName, poiDesc, latStr, lngStr, radiusStr, keywordStr);
                }

                closeDialog();
            }
        });
    }

    /**
     * Creates the map on first use; radius is stored from the field rather than the text, so a
     * typed "3" is kept as "5".
     */
    private void putValuesToMap() {
        if(null == mSelectedDataMap) {
            mSelectedDataMap = new HashMap<>();
        }

        mSelectedDataMap.put(POI_NAME_KEY,nameEdt.getText().toString());
        mSelectedDataMap.put(POI_TYPE_KEY,poiTypeSpinner.getText().toString());
        mSelectedDataMap.put(POI_TYPE_ID_KEY,poiTypeSpinner.getTag().toString());
        mSelectedDataMap.put(POI_KEYWORD_KEY,poiKeywordEdt.getText().toString());
        mSelectedDataMap.put(POI_RADIUS_KEY, String.valueOf(radius));
        mSelectedDataMap.put(POI_DESC_KEY, poiDescEdt.getText().toString());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        putValuesToMap();

        if(null != mPoiDialogListener) {
            mPoiDialogListener.onCancelDialog(mLatLng, radius);
        }
    }


    /**
     * Up has no upper bound; down lowers only while above 5, e.g. 6 becomes 5 and 5 stays 5.
     */
    private void onRadiusUpDownClick(boolean isUp) {
        if(isUp) {
            radius++;
        } else if(radius > 5){
            radius--;
        }
    }

    private void showPoiTypePopupMenu(View view) {
        final TextView tv = (TextView) view;
        
        // With no types the menu is simply not shown and the current choice stays.
        if(EditPOIModel.getInstance().response.data.poiTypeList == null || EditPOIModel.getInstance().response.data.poiTypeList.isEmpty()) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        int count = EditPOIModel.getInstance().response.data.poiTypeList.size();

        for(int i = 0; i < count; i++) {
            EditPOIModel.POIType poiType = EditPOIModel.getInstance().response.data.poiTypeList.get(i);
            // Each item's ID is its list index, which the click handler uses to find the chosen
            // type.
            popupMenu.getMenu().add(0, i, 0, poiType.poiTypeName);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                tv.setText(item.getTitle());
                // Looks the type up by index, so the list must not change between showing the menu
                // and the click.
                String poiTypeId = EditPOIModel.getInstance().response.data.poiTypeList.get(item.getItemId()).poiTypeID;
                // The ID goes to the model as well as to the tag, so the model knows of the choice
                // too.
                EditPOIModel.getInstance().setSelectedPoiType(poiTypeId);
                tv.setTag(poiTypeId);
                return true;
            }
        });

        popupMenu.show();
    }


    /**
     * Clamps the stored radius to a minimum of 5; for example "3" keeps 5. A value of 5 or more is
     * written back with the cursor at the end, while a smaller one stays as typed, since it may be
     * the first digit of a radius such as 20. Non-numeric input such as "-" alone makes
     * Integer.valueOf throw.
     */
    private void checkEditableValue(EditText editText, String text) {
        if(!text.isEmpty()) {
            int value = Integer.valueOf(text);
            radius = value < 5 ? 5 : value;
            if(value >= 5) {
                String radiusText = Integer.toString(radius);
                watcherDisable = true;
                editText.setText(radiusText);
                editText.setSelection(radiusText.length());
                watcherDisable = false;
            }
        }
    }

    private EditPOIModel.POIType getSelectedPoiType() {

        // The first type is the default; a later type with selected set overrides an earlier one,
        // and an empty list makes get(0) throw.
        EditPOIModel.POIType selectedPoiType = EditPOIModel.getInstance().response.data.poiTypeList.get(0);

        for(EditPOIModel.POIType poiType: EditPOIModel.getInstance().response.data.poiTypeList) {
            if(poiType.selected)
                selectedPoiType = poiType;
        }

        return selectedPoiType;
    }

    private void closeDialog() {
        // cancel fires the cancel listener that DialogFragment installs, so onCancel runs on every
        // close, then dismiss removes the dialog.
        getDialog().cancel();
        getDialog().dismiss();
    }



    /**
     * Feeds each edit of the radius field to checkEditableValue unless the flag shows the change
     * came from code.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;
        private String edText;

        public CustomTextWatcher(EditText editText) {
            mEditText = editText;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the whole text after the change, since afterTextChanged reads it from here.
            edText = s.toString();
        }

        public void afterTextChanged(Editable s) {
            // Skipped while the buttons or checkEditableValue set the text themselves, which would
            // otherwise call back into this watcher.
            if(!watcherDisable) {
                checkEditableValue(mEditText, edText);
            }
        }
    }

}
