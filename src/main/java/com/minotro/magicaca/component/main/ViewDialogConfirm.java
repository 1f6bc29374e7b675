/*
 * Shows a modal message with confirm and cancel buttons and calls the listener only when confirm
 * is pressed; cancel just dismisses. The dialog is not returned, so callers cannot close or
 * inspect it afterwards.
 */
package com.minotro.magicaca.component.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框
 */
public class ViewDialogConfirm {

    public interface OnConfirmListener {
        void onConfirmClick();
    }

    public static void show(Context context, String message, final OnConfirmListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The listener is called directly. AlertDialog closes itself after a
                        // button click, so this handler does not dismiss the dialog.
                        listener.onConfirmClick();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }
}
