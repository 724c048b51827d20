/*
 * Feeds a ViewPager with one preview fragment per icon of a maker/package pair, and getItem
 * creates a new fragment for each position. The page count comes from setIconMaxCount, which the
 * constructor calls only after both IDs are stored.
 */
package com.gc.afirehouse.haru.store;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.gc.afirehouse.haru.CommonVariables;

public class StoreHaruIconPreviewViewPagerAdapter extends FragmentStatePagerAdapter implements CommonVariables{
	private final String TAG = StoreHaruIconPreviewViewPagerAdapter.class.getSimpleName();
	private String mHaruMakerID, mHaruPackageID;
	/**
	 * Stays 12 when the joined IDs match no HARU_MAKER_PACKAGE entry.
	 */
	private int mMaxCount = 12; 
	private Context mContext;
	public StoreHaruIconPreviewViewPagerAdapter(
			FragmentManager fm, String haruMakerID , String haruPackageID, Context con) {
		super(fm);
		mContext = con;
		mHaruMakerID = haruMakerID;
		mHaruPackageID = haruPackageID;
		setIconMaxCount();
	}

	@Override
	public Fragment getItem(int position) {
		StoreHaruIconPreviewViewPageFragment frag = new StoreHaruIconPreviewViewPageFragment(mHaruMakerID,mHaruPackageID, position);

		return frag;
	}

	@Override
	public int getCount() {
		return mMaxCount;
	}
	
	public String getHaruPath(int position){
		// Uses the same mapping as the fragment constructor and returns "" for an unknown pair.
		String maker_package = mHaruMakerID+"_"+mHaruPackageID;

		return (maker_package.equals("haru_basic")) ?
				HARU_BASIC_PATH_ARRAY [position]
						: (maker_package.equals("nineglory_koreanpattern")) ?
								NINEGLORY_KOREANPATTERN_PATH_ARRAY[position]
										: (maker_package.equals("haru_alice")) ?
												HARU_ALICE_PATH_ARRAY[position]
														: "";

	}

	private void setIconMaxCount(){
		String maker_package = mHaruMakerID+"_"+mHaruPackageID;
		for(int i = 0 ; i< HARU_MAKER_PACKAGE.length;i++){
			// HARU_ICON_COUNT is read at the same index as the matching HARU_MAKER_PACKAGE entry.
			// The loop does not stop at a match, so if an entry appears twice the last match sets
			// the count.
			if(maker_package.equals(HARU_MAKER_PACKAGE[i])){
				mMaxCount = HARU_ICON_COUNT[i];
			}
		}
	}
}
