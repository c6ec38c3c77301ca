package com.pritalia.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ScreenUtils {

    /**
     * A dialog with a confirm and a cancel button; a null listener just closes it.
     */
    public static void displayConfirm(Activity activity, String title, String message,
                                      DialogInterface.OnClickListener ok,
                                      DialogInterface.OnClickListener cancel,
                                      String okLabel, String cancelLabel) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okLabel, ok)
                .setNegativeButton(cancelLabel, cancel)
                .show();
    }
}
