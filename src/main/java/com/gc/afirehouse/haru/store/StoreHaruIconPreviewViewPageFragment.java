/*
 * Shows one icon preview page: a square frame image with four field images on top that can each be
 * toggled, all loaded by building drawable names from a path chosen by maker, package and
 * position. The constructor fixes the path and saves it in the arguments, onCreateView reads it
 * back, and initViews then sizes and fills the views. Touches on the frame or on any field go to
 * onTouch, which treats a short press as a tap, finds the opaque mask under the finger and fades
 * that field in or out.
 */
package com.gc.afirehouse.haru.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.R;

public class StoreHaruIconPreviewViewPageFragment extends Fragment implements View.OnTouchListener,CommonVariables{

	private final String TAG = StoreHaruIconPreviewViewPageFragment.class.getSimpleName();
	private ImageView mImageViewHaruIconFrame;

	/**
	 * Four field layers indexed 0 to 3, matching the drawable suffixes _0 to _3 and the mask
	 * suffixes _mask_0 to _mask_3.
	 */
	private ImageView[] mImageViewHaruIconField = new ImageView[4];



	/**
	 * Set from raw screen coordinates: initialX and initialY on ACTION_DOWN, deltaX and deltaY on
	 * ACTION_UP as the distance moved since the press.
	 */
	private float deltaX = 0, deltaY = 0;
	private float initialX = 0, initialY = 0;
	private String mHaruIconPath = "";

	
	
	/**
	 * Used when the fragment is re-created; onCreateView then takes mHaruIconPath back from the
	 * arguments the other constructor set. Without them the path stays empty, so onResume
	 * finishes the host activity.
	 */
	public StoreHaruIconPreviewViewPageFragment() {
		
	}
	
	/**
	 * Joins maker and package with an underscore, so "haru" and "basic" give "haru_basic", and
	 * takes the path at position from the matching array. Any other pair leaves the path empty.
	 * The path also goes into the arguments so a re-created fragment gets it back.
	 */
	public StoreHaruIconPreviewViewPageFragment(String haruMakerID ,  String haruPackageID, int position) {
		String maker_package = haruMakerID+"_"+haruPackageID;
		if(maker_package.equals("haru_basic")){
			mHaruIconPath = HARU_BASIC_PATH_ARRAY[position];
		}else if(maker_package.equals("nineglory_koreanpattern")){
			mHaruIconPath = NINEGLORY_KOREANPATTERN_PATH_ARRAY[position];
		}else if(maker_package.equals("haru_alice")){
			mHaruIconPath = HARU_ALICE_PATH_ARRAY[position];
		}
		Bundle args = new Bundle();
		args.putString("HaruIconPath", mHaruIconPath);
		setArguments(args);
	}

	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(getArguments() != null)
			mHaruIconPath = getArguments().getString("HaruIconPath");
		View v = inflater.inflate(R.layout.fragment_store_haruicon_view_page, container, false);
		initViews(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no path no drawable can be named, so the page closes its activity rather than show
		// empty views.
		if(mHaruIconPath.equals("")){
			getActivity().finish();
		}
	}

	@Override
	public void onDestroyView() {
		unbindDrawables(mImageViewHaruIconFrame);
		unbindDrawables(mImageViewHaruIconField[0]);
		unbindDrawables(mImageViewHaruIconField[1]);
		unbindDrawables(mImageViewHaruIconField[2]);
		unbindDrawables(mImageViewHaruIconField[3]);
		super.onDestroyView();
	}
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}




	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true on ACTION_DOWN and ACTION_MOVE keeps the rest of the gesture coming to
		// this listener. ACTION_UP and any other action return false.
		boolean handled = true;
		int actionValue = event.getAction();
		switch (actionValue) {
		case MotionEvent.ACTION_DOWN:
			initialX = event.getRawX();
			initialY = event.getRawY();
			break;

		case MotionEvent.ACTION_UP:
			deltaX = event.getRawX() - initialX;
			deltaY = event.getRawY() - initialY;

			// 여기서 판단
			if( Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10 ){ // 같은 곳
				toggleButtonImage(getTouchedImageOrder(event.getX(), event.getY()));
				handled = false;
			}else{  //overlap
				handled = false;
			}

			break;

		case MotionEvent.ACTION_MOVE:
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	private void initViews(View v) {

		mImageViewHaruIconFrame = (ImageView)v.findViewById(R.id.imageView_store_preivew_haru_icon_frame);
		
		for(int i= 0 ; i < 4;i++){
			mImageViewHaruIconField[i] = (ImageView) v.findViewById(v.getResources().getIdentifier("imageView_store_preivew_haru_icon_field_"+i, "id", getActivity().getPackageName()));
			mImageViewHaruIconField[i].setOnTouchListener(this);
			
			ViewGroup.LayoutParams params = mImageViewHaruIconField[i].getLayoutParams();
			// The fields, the frame and every scaled mask all use size_store_preview_icon, so the
			// view coordinates of a touch index the mask bitmaps pixel for pixel.
			params.width = getResources().getDimensionPixelSize(R.dimen.size_store_preview_icon);
			params.height = getResources().getDimensionPixelSize(R.dimen.size_store_preview_icon);
			mImageViewHaruIconField[i].setLayoutParams(params);

		}
		
		ViewGroup.LayoutParams params = mImageViewHaruIconFrame.getLayoutParams();
		params.width = getResources().getDimensionPixelSize(R.dimen.size_store_preview_icon);
		params.height = getResources().getDimensionPixelSize(R.dimen.size_store_preview_icon);
		mImageViewHaruIconFrame.setLayoutParams(params);
		mImageViewHaruIconFrame.setOnTouchListener(this);
		
		initHaruIconFieldImage();
	}



	private int getTouchedImageOrder(float x, float y){
		int touchedImageOrder = -1;
		
		
		int pixels = getResources().getDimensionPixelSize(R.dimen.size_store_preview_icon);
		Rect touchRect = new Rect();
		mImageViewHaruIconFrame.getDrawingRect(touchRect); // visible bounds of the frame
		// The masks are decoded from path+"_mask_"+i and scaled again on every call.
		Bitmap[] maskBitmaps = new Bitmap[4];
		for(int i = 0 ; i< 4;i++){
			int maskId = getResources().getIdentifier(mHaruIconPath+"_mask_"+i, "drawable", getActivity().getPackageName());
			Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), maskId);
			maskBitmaps[i] = Bitmap.createScaledBitmap(tempBitmap, pixels, pixels, false);
		}
		// x and y are relative to the touched view and must lie strictly inside the frame's
		// drawing rect before any mask pixel is read.
		if( ( y > touchRect.top) && (y < touchRect.bottom) ){
			if((x < touchRect.right) && (x > touchRect.left)){
				// Masks are checked in order 0 to 3, and the first one with a non-transparent
				// pixel at the point wins. If masks 0 and 1 are transparent there and mask 2 is
				// not, the result is 2. No hit returns -1.
				for(int i = 0 ; i < 4;i++){
					if(maskBitmaps[i].getPixel((int)x,(int)y) != Color.TRANSPARENT){
						touchedImageOrder = i;
						maskBitmaps[i].recycle();
						break;
					}
				}
			}
		}
		return touchedImageOrder;
	}

	private void toggleButtonImage(int which){
		if(which == -1)
			return ;

		// A visible field fades out and becomes GONE, and a GONE field becomes VISIBLE and fades
		// in, so repeated taps alternate. An INVISIBLE field is left as it is.
		if(mImageViewHaruIconField[which].getVisibility() == View.VISIBLE ){
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_haru);
			mImageViewHaruIconField[which].startAnimation(fadeOutAnimation);
			mImageViewHaruIconField[which].setVisibility(View.GONE);

		}else if (mImageViewHaruIconField[which].getVisibility() == View.GONE){
			mImageViewHaruIconField[which].setVisibility(View.VISIBLE);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_haru);
			mImageViewHaruIconField[which].startAnimation(fadeInAnimation);

		}
	}

	private void initHaruIconFieldImage(){
		



		// The frame drawable is named path+"_frame" and field i is path+"_"+i, both looked up by
		// name in this app's package.
		int frameId = getResources().getIdentifier(mHaruIconPath+"_"+"frame", "drawable", getActivity().getPackageName());
		mImageViewHaruIconFrame.setImageResource(frameId);


		for(int i=0;i<4;i++){
			int fieldId = getResources().getIdentifier(mHaruIconPath+"_"+i, "drawable", getActivity().getPackageName());
			mImageViewHaruIconField[i].setImageResource(fieldId);

		}



	}



}
