/*
 * Builds and shows AlertDialogs on a given activity and reports button presses through three small
 * listener interfaces. Every show method first checks canShow, then configures an
 * AlertDialog.Builder and shows the dialog at once. Results come back only through the listener
 * passed in, which may be null. Error and confirmation dialogs are static; single-choice and
 * message dialogs are instance methods reached through getInstance. No state is shared between
 * calls apart from the lazily created instance.
 */
package com.valvivel.appUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Alert dialogs shared by the screens: error, yes/no confirmation, single choice and message.
 * Nothing is shown for a missing or finishing activity.
 */
public class DialogUtil {

    private static final String OK = "OK";

    private static DialogUtil instance = null;

    private DialogUtil() {
    }

    /**
     * Creates the single instance on first call; the class holds no other state, so any instance
     * behaves the same.
     */
    public static DialogUtil getInstance() {
        if (instance == null) instance = new DialogUtil();
        return instance;
    }

    /**
     * A finishing activity is skipped because its window may already be going away.
     */
    private static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Error message with a single OK button that only closes the dialog.
     */
    public static void showErrorDialog(Activity activity, String title, String msg) {
        if (!canShow(activity)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Yes calls back with the confirmed message; No only closes the dialog.
     */
    public static void showConfirmationDialog(Activity activity, String title, final String msg, String yes, String no,
                                              final OnConfirmationYesClick listener) {
        if (!canShow(activity)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the callback, so the listener can open another
                // dialog without this one still on screen.
                dialog.dismiss();
                if (listener != null) {
                    // The dialog's own message is handed back, so one listener can tell several
                    // confirmations apart by their text.
                    listener.onConfirmYesClicked(msg);
                }
            }
        });
        builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Radio list with selectedPos checked (-1 for none); OK hands back the checked position and
     * item, or -1 and null when nothing is checked.
     */
    public void showSingleChoiceDialog(Activity activity, String title, final String[] items, int selectedPos,
                                       final OnSingleDialogOkListener listener) {
        if (!canShow(activity)) return;

        // A one-element array lets the anonymous listeners below update the checked position,
        // since a captured local int would have to stay final.
        final int[] checkedPos = {selectedPos};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, selectedPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap on a row only records it; nothing is reported until OK is pressed.
                checkedPos[0] = which;
            }
        });
        builder.setPositiveButton(OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    int pos = checkedPos[0];
                    // Guards the index. With selectedPos -1 and no tap, pos stays -1 and the
                    // listener gets (-1, null). A selectedPos past the end, for example 5 with
                    // three items, gets the same.
                    if (items != null && pos >= 0 && pos < items.length) {
                        listener.onOkClick(pos, items[pos]);
                    } else {
                        listener.onOkClick(-1, null);
                    }
                }
            }
        });
        builder.create().show();
    }

    /**
     * Message with one button (okText, "OK" when null); closing the dialog either way calls
     * onDialogCancel once.
     */
    public void showMessageAlert(Activity activity, String title, String msg, String okText,
                                 final OnMessageDialogCancelListener listener) {
        if (!canShow(activity)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        // A null okText falls back to the OK constant.
        builder.setPositiveButton(okText != null ? okText : OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button only dismisses; the report is left to the dismiss listener below.
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // The listener is set on the created dialog rather than on the button, so the report comes
        // after the dialog is gone, whatever closed it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDialogCancel();
                }
            }
        });
        dialog.show();
    }

    /**
     * Receives the position and text checked when OK was pressed, or -1 and null.
     */
    public interface OnSingleDialogOkListener {
        void onOkClick(int selectedPos, String selectedItem);
    }

    /**
     * Receives the confirmed dialog's message text.
     */
    public interface OnConfirmationYesClick {
        void onConfirmYesClicked(String data);
    }

    /**
     * Called once the message dialog has been dismissed.
     */
    public interface OnMessageDialogCancelListener {
        void onDialogCancel();
    }
}
