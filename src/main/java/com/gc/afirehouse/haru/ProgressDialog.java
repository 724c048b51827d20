/*
 * Full-screen translucent dialog with no title bar, built in its constructor to show the
 * fragment_progress_dialog layout.
 */
package com.gc.afirehouse.haru;

import android.app.Dialog;
import android.content.Context;

public class ProgressDialog extends Dialog {
    public ProgressDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setContentView(R.layout.fragment_progress_dialog);
    }
}
