package com.gc.afirehouse.haru.settings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Tint picker of the edit screen: a dialog of colour swatches, the default colour first and the
 * initial colour framed. Tapping a swatch reports it through colorChanged(key, colour) and closes
 * the dialog.
 */
public class ColorPicker extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(String key, int color);
	}

	private static final int[] PALETTE = {
		0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF7CB342, 0xFF43A047, 0xFF00897B, 0xFF00ACC1,
		0xFF1E88E5, 0xFF3949AB, 0xFF8E24AA, 0xFFD81B60, 0xFF6D4C41, 0xFF757575, 0xFF000000
	};
	private static final int COLUMNS = 5;

	private OnColorChangedListener mListener;
	private String mKey;

	public ColorPicker(Context context, OnColorChangedListener listener, String key,
			int initialColor, int defaultColor) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mListener = listener;
		mKey = key;

		int[] colors = new int[PALETTE.length + 1];
		colors[0] = defaultColor;
		System.arraycopy(PALETTE, 0, colors, 1, PALETTE.length);

		float density = context.getResources().getDisplayMetrics().density;
		int size = (int) (48 * density);
		int margin = (int) (4 * density);

		LinearLayout grid = new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
		LinearLayout row = null;
		for (int i = 0; i < colors.length; i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(context);
				grid.addView(row);
			}
			final int color = colors[i];
			GradientDrawable swatchDrawable = new GradientDrawable();
			swatchDrawable.setColor(color);
			// The initial colour gets a dark frame; the others a light one, so white shows too.
			if (color == initialColor) {
				swatchDrawable.setStroke(margin, 0xFF333333);
			} else {
				swatchDrawable.setStroke(margin / 2, 0xFFCCCCCC);
			}

			View swatch = new View(context);
			swatch.setBackgroundDrawable(swatchDrawable);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.colorChanged(mKey, color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			row.addView(swatch, params);
		}
		setContentView(grid);
	}
}
