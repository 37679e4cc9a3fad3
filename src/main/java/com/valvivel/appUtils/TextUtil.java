/*
 * Finds a FloatLabel by id through AQuery, sets the hint as its label, configures the EditText
 * inside it and returns that EditText to the caller. The three variants differ only in how they
 * set up the field: a plain single-line text field, a single-line field with the caller's input
 * type, and a multi-line comments field. Each variant sets the hint colour to white from the
 * activity's resources.
 */
package com.valvivel.appUtils;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.iangclifton.android.floatlabel.FloatLabel;

public class TextUtil {

    public static EditText getFloatingLabelView(FragmentActivity act, AQuery aQuery, int id, String hint) {
        EditText mEditText;

        // The cast throws ClassCastException if the view with this id is not a FloatLabel.
        FloatLabel mFloatLabel = (FloatLabel) aQuery.id(id).getView();
        mFloatLabel.setLabel(hint);

        mEditText = mFloatLabel.getEditText();

        mEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); // This prevents full screen editing (landscape orientation on a small screen)
        mEditText.setMaxLines(1);
        mEditText.setSingleLine(true);
        mEditText.setHintTextColor(ContextCompat.getColor(act, R.color.white));

        return mEditText;
    }

    /**
     * Unlike the first variant, this leaves gravity and IME options as the layout set them;
     * inputType accepts any InputType flags the caller combines.
     */
    public static EditText getFloatingLabelView(FragmentActivity act, AQuery aQuery, int id, String hint, int inputType) {
        EditText mEditText;

        FloatLabel mFloatLabel = (FloatLabel) aQuery.id(id).getView();
        mFloatLabel.setLabel(hint);

        mEditText = mFloatLabel.getEditText();

        mEditText.setInputType(inputType);
        mEditText.setMaxLines(1);
        mEditText.setSingleLine(true);
        mEditText.setHintTextColor(ContextCompat.getColor(act, R.color.white));

        return mEditText;
    }

    public static EditText getFloatingLabelCommentsView(FragmentActivity act, AQuery aQuery, int id, String hint) {
        EditText mEditText;

        FloatLabel mFloatLabel = (FloatLabel) aQuery.id(id).getView();
        mFloatLabel.setLabel(hint);

        mEditText = mFloatLabel.getEditText();

        mEditText.setGravity(Gravity.TOP | Gravity.LEFT);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mEditText.setMaxLines(5);
        // The text size is the value ViewScaler returns for 3f, applied in dip units.
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewScaler.getDpFromPercentageOfHeight(3f));
        mEditText.setHintTextColor(ContextCompat.getColor(act, R.color.white));
        mEditText.setSingleLine(false);

        return mEditText;
    }


}
