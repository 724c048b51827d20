package com.gc.afirehouse.haru;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Same progress layout hosted in a fragment. Back presses and outside touches cannot dismiss it,
 * so the host must dismiss it.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog pbarDialog = new Dialog(getActivity(), android.R.style.Theme_Light_NoTitleBar_Fullscreen);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.fragment_progress_dialog, null);

        pbarDialog.setContentView(dialogView);
        pbarDialog.setCanceledOnTouchOutside(false);
        // Set on the fragment: DialogFragment hands its own cancelable flag to the dialog once the
        // dialog is created, so a flag set on the dialog here would be overwritten.
        setCancelable(false);
        // Replaces the light theme's window background so the screen behind stays visible.
        pbarDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return pbarDialog;
    }
}
