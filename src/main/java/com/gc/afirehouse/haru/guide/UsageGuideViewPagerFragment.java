/*
 * Builds one page of the usage guide pager as a bare ImageView. Its drawable is looked up by name
 * from USAGE_GUIDE_IMAGE_INDEX at the page position given to the constructor.
 */
package com.gc.afirehouse.haru.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gc.afirehouse.haru.CommonVariables;

/**
 * One page of the usage guide: the picture named USAGE_GUIDE_IMAGE_INDEX[position].
 */
public class UsageGuideViewPagerFragment extends Fragment implements CommonVariables {

	private int mPosition = 0;

	/**
	 * With this constructor the page shows entry 0 of USAGE_GUIDE_IMAGE_INDEX.
	 */
	public UsageGuideViewPagerFragment() {

	}

	/**
	 * The position must lie within USAGE_GUIDE_IMAGE_INDEX, or onCreateView throws when it indexes
	 * the array.
	 */
	public UsageGuideViewPagerFragment(int position) {
		mPosition = position;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView guideImage = new ImageView(getActivity());
		guideImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// getIdentifier resolves the name among this package's drawable resources at run time, and
		// gives 0 when no drawable has that name.
		guideImage.setImageResource(getResources().getIdentifier(USAGE_GUIDE_IMAGE_INDEX[mPosition],
				"drawable", getActivity().getPackageName()));
		return guideImage;
	}
}
