/*
 * Shows one calendar day as a title, a subtitle and a square frame with four stacked field images,
 * and lets a tap on a field switch it on or off and store the result. When the fragment resumes,
 * it may first restore its date from shared preferences, using counters kept as static fields on
 * DayViewActivity. It then sets the titles and runs FetchDatabaseWork in the background to read
 * the month's descriptions, tints and icon path and the day's stored value. That task posts a
 * message to the handler, which fills in the images on the UI thread. A tap is matched to a field
 * through mask bitmaps, and the field's visibility is animated; when the animation starts,
 * SaveUpdateHaruValue writes the visible fields back to the day table as a four-digit value.
 */
package com.gc.afirehouse.haru.day;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gc.afirehouse.haru.CalendarDayCellData;
import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.settings.EditHaruActivity;
import com.gc.afirehouse.haru.util.HaruUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("HandlerLeak")
public class DayViewPageFragment extends Fragment implements OnTouchListener, CommonVariables {
	
	private final String TAG = "DayViewPageFragment";
	
	private Context mContext;

	/**
	 * The day this page shows; only year, month and day are used, and the same instance is
	 * returned by getDayCalendar, so callers that change it change this page.
	 */
	private Calendar mInitCalendar = Calendar.getInstance();	

	private TextView mTextViewDayTitle;
	private TextView mTextViewDaySubTitle;
	private ImageView mImageViewHaruIconFrame;
	private ImageView[] mImageViewHaruIconField = new ImageView[4];
	
	/**
	 * Raw screen coordinates of the last ACTION_DOWN and the movement up to ACTION_UP, used to
	 * tell a tap from a drag.
	 */
	private float deltaX = 0f;
	private float deltaY = 0f;
	private float initialX = 0f;
	private float initialY = 0f;
	/**
	 * True while a toggle animation runs, from onAnimationStart to onAnimationEnd; onTouch ignores
	 * input during that time, so a second tap cannot start another save before the animation ends.
	 */
	private boolean mIsTouch;
	
	private String mStrYear = "";
	private String mStrMonth = "";
	private String mStrDay = "";
	
	private CalendarDayCellData mDayInstance = new CalendarDayCellData();
	
	/**
	 * Set by loadDescriptions when at least one of the month's four descriptions is non-null and
	 * non-empty; it gates both the day-value query and saving.
	 */
	private boolean mHasHaruContents = false;
	private String[] mStrHaruDescriptions = new String[4];
	/**
	 * Tint strings per field, read from the month row; a null column leaves the previous entry in
	 * place.
	 */
	private String[] mStrTintColors = new String[4];
	/**
	 * Row id of the month record for this date, or 0 when none was found; toggles are only saved
	 * when it is positive.
	 */
	private int mMonthTableId = 0;
	

	public DayViewPageFragment() {
		
	}
	
	public DayViewPageFragment(Calendar c) {
		mInitCalendar = c;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_day_view_page, container, false);	
			
		initViews(view);			
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The application context is kept instead of the activity, and all later resource,
		// preference, toast and content-resolver calls go through it.
		if (getActivity().getApplicationContext() != null)
			mContext = getActivity().getApplicationContext();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Counter-based restore: onSaveInstanceState stored each page's date under "day0", "day1"
		// and so on. Here pages read those keys in the order they resume, one key per page, once
		// two or more were saved. Missing keys read as zero.
		if (DayViewActivity.mStaticDayFragmentSaveNumber >= 2) {
			SharedPreferences pref = mContext.getSharedPreferences("com.afirehouse.haru.dayviewpage", Activity.MODE_PRIVATE);
			String prefixKey = "day"+DayViewActivity.mStaticDayFragmentLoadNumber;
						
			mInitCalendar.set(pref.getInt(prefixKey+"year", 0), pref.getInt(prefixKey+"month", 0), pref.getInt(prefixKey+"day", 0));
			
			DayViewActivity.mStaticDayFragmentLoadNumber += 1;
		}
		
		// Once every saved entry has been read, or when both counters are zero, the save flag and
		// both counters are cleared, so the next save starts again at "day0".
		if (DayViewActivity.mStaticDayFragmentSaveNumber == DayViewActivity.mStaticDayFragmentLoadNumber) {
			DayViewActivity.mStaticDaySaveInstance = false;
			DayViewActivity.mStaticDayFragmentSaveNumber = 0;
			DayViewActivity.mStaticDayFragmentLoadNumber = 0;
		}
		
		setDayTitles();
		
		FetchDatabaseWork databaseWork = new FetchDatabaseWork();
		// The database reads must finish before the images can be set; initViewsValues runs later
		// from the handler.
		databaseWork.execute("");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only saves while DayViewActivity has raised the flag; each page takes the next index and
		// increments the shared counter, which onResume later replays in the same order.
		if (DayViewActivity.mStaticDaySaveInstance) {
			SharedPreferences pref = mContext.getSharedPreferences("com.afirehouse.haru.dayviewpage", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			String prefixKey = "day"+DayViewActivity.mStaticDayFragmentSaveNumber;
			
			editor.putString(prefixKey, prefixKey);
			editor.putInt(prefixKey+"year", mInitCalendar.get(Calendar.YEAR));
			editor.putInt(prefixKey+"month", mInitCalendar.get(Calendar.MONTH));
			editor.putInt(prefixKey+"day", mInitCalendar.get(Calendar.DAY_OF_MONTH));
			editor.commit();
			
			DayViewActivity.mStaticDayFragmentSaveNumber += 1;
		}
	}
	
	@Override
	public void onDestroyView() {		
		// Detaches drawable callbacks before the views are released; for these TextView and
		// ImageView fields only the background step applies.
		unbindDrawables(mTextViewDayTitle);
		unbindDrawables(mTextViewDaySubTitle);
		unbindDrawables(mImageViewHaruIconFrame);
		unbindDrawables(mImageViewHaruIconField[0]);
		unbindDrawables(mImageViewHaruIconField[1]);
		unbindDrawables(mImageViewHaruIconField[2]);
		unbindDrawables(mImageViewHaruIconField[3]);
		
		super.onDestroyView();
	}
	
	/**
	 * Clears the background drawable's callback, then recurses through any ViewGroup children and
	 * removes them.
	 */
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
	
	/**
	 * Runs the three reads in order: descriptions first, because they set mHasHaruContents, then
	 * the icon path and month id, and only when there is content, the day's stored value. Any
	 * exception is logged and reported as false, and then no message is sent.
	 */
	private class FetchDatabaseWork extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				loadDescriptions();

				mDayInstance.setHaruBasePath(getHaruBasePathFromDB(mInitCalendar));
				
				if (mHasHaruContents) {
					mDayInstance.setHaruValue(getHaruValueFromDB(mInitCalendar));					
				}

				return true;
			} catch (Exception e) {
				Log.e(TAG, "FetchDatabaseWork Error", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Message msg = new Message();
			
			if (result) {
				msg.what = HANDLER_MSG_WHAT_DAY_QUERY_SUCCESS;
				handler.sendMessage(msg);
			}
		}
	}	
	
	/**
	 * Bound to the looper of the thread that builds the fragment. On the success message it
	 * applies the fetched data to the views and increments the activity's static load count.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (m.what == HANDLER_MSG_WHAT_DAY_QUERY_SUCCESS) {
				initViewsValues();
				DayViewActivity.mStaticDayFragmentLoadCount++;
			}
		}
	};	
	
	/**
	 * Writes the current on/off state of the four fields to the day row for mInitCalendar. It
	 * first reloads the row's id and stored value, so the comparison below is against the
	 * database, not against the last fetch.
	 */
	private class SaveUpdateHaruValue extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				int dayId = 0;

				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
				String date = s.format(mInitCalendar.getTime());
				
				String selection = "date = '" + date + "'";
				Cursor cursor = mContext.getContentResolver().query(HaruContentProvider.CONTENT_URI_DAY,
						new String[] { "_id", "haru_value" }, selection, null, null);
				
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToNext()) {
						dayId = cursor.getInt(0);
						mDayInstance.setHaruValue(cursor.getInt(1));
					}
				}
				
				if (cursor != null) cursor.close();
				cursor = null; 
				
				ContentValues values = new ContentValues();
				int k;

				// A field that was off in the database and is shown now gets its date_field column
				// stamped with the current time.
				boolean[] booleanResult = compareHaruValueDBWithCurrentState();

				for (k = 0; k < 4; k++) {
					if (booleanResult[k]) { // true only insert date_field.
						SimpleDateFormat ss = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
						String timeStamp = ss.format(Calendar.getInstance().getTime());
						values.put("date_field"+(k+1), timeStamp);
					}
				}

				// An existing row is updated. Fields that were on in the database and are now
				// hidden get an "undo_" timestamp. haru_value is replaced with the digit code from
				// getSelectedHaruValue.
				if (dayId != 0) {
					// For Undo state case.
					booleanResult = getUndoHaruValue();
					
					for (k = 0; k < 4; k++) {
						if (booleanResult[k]) { // true only insert date_field.
							SimpleDateFormat ss = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
							String timeStamp = ss.format(Calendar.getInstance().getTime());
							values.put("date_field"+(k+1), "undo_" + timeStamp);
						}
					}
					values.put("haru_value", getSelectedHaruValue());					
					
					Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_DAY.toString() + "/" + dayId);
					mContext.getContentResolver().update(uri, values, selection, null);
				} else {
					// No row for this date yet, so a new one is inserted, linked to the month row
					// with bg_id 1.
					values.put("date", date);
					values.put("month_id", mMonthTableId);
					values.put("bg_id", 1);
					values.put("haru_value", getSelectedHaruValue());
					
					mContext.getContentResolver().insert(HaruContentProvider.CONTENT_URI_DAY, values);
				}
				
				// Reads back the stored value so mDayInstance matches what the database now holds.
				cursor = mContext.getContentResolver().query(HaruContentProvider.CONTENT_URI_DAY,
						new String[] { "haru_value" }, selection, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToNext()) {
						mDayInstance.setHaruValue(cursor.getInt(0));
					}
				}							

				if (cursor != null) cursor.close();

				return true;
			} catch (Exception e) {
				Log.e(TAG, "SaveUpdateHaruValue Error", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handler.sendMessage(handler.obtainMessage());
		}
	}	
	
	/**
	 * Looks up the four field views by the generated ids imageView_day_haru_icon_field_0 to _3.
	 * Each field and the frame are made square, with a side equal to the screen width minus the
	 * common_10_dip dimension, so the fields sit exactly over the frame and one touch coordinate
	 * fits all of them.
	 */
	private void initViews(View v) {
		mStrYear = v.getResources().getString(R.string.suffix_year);
		mStrMonth = v.getResources().getString(R.string.suffix_month);
		mStrDay = v.getResources().getString(R.string.suffix_day);
		
		mTextViewDayTitle = (TextView) v.findViewById(R.id.textView_day_title);

		mTextViewDaySubTitle = (TextView) v.findViewById(R.id.textView_day_sub_title);
		
		mImageViewHaruIconFrame = (ImageView) v.findViewById(R.id.imageView_day_haru_icon_frame);
		for (int i=0; i < 4; i++) {
			mImageViewHaruIconField[i] = (ImageView) v.findViewById(
					v.getResources().getIdentifier("imageView_day_haru_icon_field_" + i, "id", getActivity().getPackageName()));
			mImageViewHaruIconField[i].setOnTouchListener(this);
			
			// Square field sized to the screen width
			LayoutParams params = mImageViewHaruIconField[i].getLayoutParams();
			params.width = getResources().getDisplayMetrics().widthPixels - (int)getResources().getDimension(R.dimen.common_10_dip);
			params.height = getResources().getDisplayMetrics().widthPixels - (int)getResources().getDimension(R.dimen.common_10_dip);
			mImageViewHaruIconField[i].setLayoutParams(params);
		}	
		LayoutParams params = mImageViewHaruIconFrame.getLayoutParams();
		params.width = getResources().getDisplayMetrics().widthPixels - (int)getResources().getDimension(R.dimen.common_10_dip);
		params.height = getResources().getDisplayMetrics().widthPixels - (int)getResources().getDimension(R.dimen.common_10_dip);
		mImageViewHaruIconFrame.setLayoutParams(params);
		mImageViewHaruIconFrame.setOnTouchListener(this);		
	}
	
	private void initViewsValues() {
		setTitleColorBase();
		initHaruIconFieldImage();
	}
	
	/**
	 * The title is day number, day suffix and weekday name; the subtitle is year and month.
	 * Calendar.MONTH is zero-based, so a MONTH of 0 is shown as 1. The same date is also copied
	 * into mDayInstance.
	 */
	private void setDayTitles() {
		String day = mInitCalendar.get(Calendar.DAY_OF_MONTH) + mStrDay;
		day += " " + getDayName(mInitCalendar.get(Calendar.DAY_OF_WEEK));

		String subDay = mInitCalendar.get(Calendar.YEAR) + mStrYear;
		subDay += "  " + (mInitCalendar.get(Calendar.MONTH)+1) + mStrMonth;

		mDayInstance.setYear(mInitCalendar.get(Calendar.YEAR));
		mDayInstance.setMonth(mInitCalendar.get(Calendar.MONTH));
		mDayInstance.setDay(mInitCalendar.get(Calendar.DAY_OF_MONTH));
		
		mTextViewDayTitle.setText(day);
		mTextViewDaySubTitle.setText(subDay);
	}

	/**
	 * Maps a Calendar.DAY_OF_WEEK value to its localized name; any other value yields an empty
	 * string.
	 */
	private String getDayName(int index) {
		String day = "";

		switch (index) {
		case Calendar.SUNDAY:
			day = mContext.getResources().getString(R.string.calendar_sunday);
			break;
		case Calendar.MONDAY:
			day = mContext.getResources().getString(R.string.calendar_monday);
			break;
		case Calendar.TUESDAY:
			day = mContext.getResources().getString(R.string.calendar_tuesday);
			break;
		case Calendar.WEDNESDAY:
			day = mContext.getResources().getString(R.string.calendar_wednesday);
			break;
		case Calendar.THURSDAY:
			day = mContext.getResources().getString(R.string.calendar_thursday);
			break;
		case Calendar.FRIDAY:
			day = mContext.getResources().getString(R.string.calendar_friday);
			break;
		case Calendar.SATURDAY:
			day = mContext.getResources().getString(R.string.calendar_saturday);
			break;
		default:
			break;
		}

		return day;
	}
	
	public Calendar getDayCalendar() { 
		return mInitCalendar;
	}
	
	/**
	 * Copies only year, month and day into the existing calendar, so the instance that
	 * getDayCalendar handed out stays the same object.
	 */
	public void setDayCalendar(Calendar c) {
		mInitCalendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
	
	public String getMyTag() {
		return TAG;
	}	
	
	@SuppressLint({ "ClickableViewAccessibility", "ClickableViewAccessibility", "ClickableViewAccessibility", "ClickableViewAccessibility" })
	public boolean onTouch(View view, MotionEvent event) {
		// While a toggle animation runs, every event is refused.
		if (mIsTouch) return false;

		FlurryAgent.logEvent("TouchHaruIcon From Day");
		
		int action = event.getAction();
		switch (action) {
			// Returning true on down and move keeps the event stream coming to this listener until
			// ACTION_UP.
			case MotionEvent.ACTION_DOWN:
				initialX = event.getRawX();
				initialY = event.getRawY();
				return true;
			case MotionEvent.ACTION_UP :
				deltaX = event.getRawX() - initialX ;
				deltaY = event.getRawY() - initialY;
				// A tap is a release within 10 pixels of the press on both axes. The field index
				// is then found from the view-local coordinates. A field with a description is
				// toggled; with no descriptions for the month, or an empty one for that field, the
				// editor opens instead.
				if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
					int idx = getTouchedImageOrder(event.getX(), event.getY());
					if (idx != -1) {
						if (mHasHaruContents) {
							if (!mStrHaruDescriptions[idx].equals("")) {
								toggleButtonImage(idx);
							} else {
								showEdit();
							}
						} else {
							showEdit();
						}
					}
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				return true;
		}
		
		return false;
	}
	
	/**
	 * Opens EditHaruActivity with the calling activity's class name and the year and zero-based
	 * month of this page, plus an empty base path.
	 */
	private void showEdit() {
		showToast(getResources().getString(R.string.toast_setup_haru), Toast.LENGTH_SHORT);
		
		Intent intent = new Intent(getActivity(), EditHaruActivity.class);
		intent.putExtra("CalledActivity", getActivity().getClass().getSimpleName());
		intent.putExtra("YEAR", mInitCalendar.get(Calendar.YEAR));
		intent.putExtra("MONTH", mInitCalendar.get(Calendar.MONTH));
		intent.putExtra("HaruBasePath", "");
		startActivityForResult(intent, ACTIVITY_REQUEST_EDIT_FROM_DAY);
	}
	
	private int getTouchedImageOrder(float x, float y) {
		// Decodes the four masks named base_mask_0 to base_mask_3, each scaled to the frame's
		// square, which the field views share. Returns the first mask that is not transparent
		// under the touch, so overlaps go to the lower index. Returns -1 outside the frame or when
		// no mask is hit.
		int idx = -1;
		// The masks are scaled to the frame's width on both sides, so a touch point maps straight
		// to a mask pixel; the frame is square from initViews.
		int frameWidth = mImageViewHaruIconFrame.getWidth();
		Rect clipRect = new Rect();
		mImageViewHaruIconFrame.getDrawingRect(clipRect);
		
		Bitmap[] maskBitmaps = new Bitmap[4];

		for (int i=0; i < 4; i++) {
			maskBitmaps[i] = BitmapFactory.decodeResource(getResources(),
					getResources().getIdentifier(mDayInstance.getHaruBasePath()+"_"+"mask_"+i, "drawable", getActivity().getPackageName()));
			
			maskBitmaps[i] = Bitmap.createScaledBitmap(maskBitmaps[i], frameWidth, frameWidth, false);
		}

		// Bounds are strict on all four sides, so a touch on the frame's exact edge counts as
		// outside; coordinates are truncated to ints for getPixel.
		if (((y > clipRect.top) && (y < clipRect.bottom)) 
				&& (x < clipRect.right && x > clipRect.left)) {
			for (int i=0; i < 4; i++) {
				if (maskBitmaps[i].getPixel((int)x, (int)y) != Color.TRANSPARENT) {
					idx = i;
					maskBitmaps[i].recycle();
					break;
				}
			}
		} else
			idx = -1;

		return idx;
	}	
	
	/**
	 * Drawables are found by name: the frame is basePath + "_frame" and field i is basePath + "_"
	 * + i.
	 */
	private void initHaruIconFieldImage() {
		mImageViewHaruIconFrame.setImageResource(mContext.getResources().
				getIdentifier(mDayInstance.getHaruBasePath()+"_"+"frame", "drawable", mContext.getPackageName()));		
		
		for (int i=0; i < 4; i++) {
			mImageViewHaruIconField[i].setImageResource(mContext.getResources().
					getIdentifier(mDayInstance.getHaruBasePath()+"_"+i, "drawable", mContext.getPackageName()));			

			// A tint is used only when the icon set allows tints and the stored color is set and
			// not "#FFFFFF"; otherwise the filter is cleared, so an earlier tint does not remain
			// after the data changes.
			if (HaruUtils.isAvailableTintColor(mDayInstance.getHaruBasePath()) 
					&& mStrTintColors[i] != null && !mStrTintColors[i].equals("") && !mStrTintColors[i].equals("#FFFFFF")) {
				mImageViewHaruIconField[i].setColorFilter(Color.parseColor(mStrTintColors[i])); 
			
			} else {
				mImageViewHaruIconField[i].setColorFilter(null);				
			}

			// A field is visible only when its bit is set in the stored day value and its
			// description is non-empty.
			if (mDayInstance.getHaruValueBooleanArray()[i] && !mDayInstance.getHaruDescriptions()[i].equals("")) {
				mImageViewHaruIconField[i].setVisibility(View.VISIBLE);				
			} else {
				mImageViewHaruIconField[i].setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The visibility is switched before the animation starts, so when onAnimationStart launches
	 * the save, isShown already gives the new state that getSelectedHaruValue encodes.
	 */
	private void toggleButtonImage(int which) {
		if (which != -1) {
			if (mImageViewHaruIconField[which].getVisibility() == View.VISIBLE) {
				Animation an = AnimationUtils.loadAnimation(mContext, R.anim.fade_out_haru);
				mImageViewHaruIconField[which].setVisibility(View.GONE);
				an.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation arg0) {
						mIsTouch = true;
						if (mHasHaruContents && mMonthTableId > 0) {
							SaveUpdateHaruValue saveHaru = new SaveUpdateHaruValue();
							saveHaru.execute("");		
						}
					}

					public void onAnimationRepeat(Animation animation) {		
						
					}

					public void onAnimationEnd(Animation animation) {
						mIsTouch = false;
					}
				});
				mImageViewHaruIconField[which].startAnimation(an);
			} else if (mImageViewHaruIconField[which].getVisibility() == View.GONE) {
				mImageViewHaruIconField[which].setVisibility(View.VISIBLE);
				Animation an = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_haru);
				an.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation arg0) {
						mIsTouch = true;
						if (mHasHaruContents && mMonthTableId > 0) {
							SaveUpdateHaruValue saveHaru = new SaveUpdateHaruValue();
							saveHaru.execute("");
						}
					}

					public void onAnimationRepeat(Animation animation) {		
						
					}

					public void onAnimationEnd(Animation animation) {	
						mIsTouch = false;
					}
				});
				mImageViewHaruIconField[which].startAnimation(an);
			}
		} 
	}
	
	/**
	 * Resolves the drawable name prefix for this month in three lookups. The month row, matched on
	 * "yyyy-MM", gives the icon id, the month id and the tints; icon id 1 is used when there is no
	 * month row. The icon row gives maker_package_name, or "haru_basic_clover" when the row is
	 * missing.
	 */
	private String getHaruBasePathFromDB(Calendar calendar) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM");
		String date = s.format(calendar.getTime());
		
		String selection = "date = '" + date + "'";
		Cursor cursor = mContext.getContentResolver().query(HaruContentProvider.CONTENT_URI_MONTH,
				new String[] { "_id", "haru_icon_id", "tint_color1", "tint_color2", "tint_color3", "tint_color4" }, selection, null, null);
		String haruBasePath = "";
		int haruId = 1;
		int purchaseId = 1;

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				mMonthTableId = cursor.getInt(0);
				haruId = cursor.getInt(1);
				
				for (int i=0; i < 4; i++) {
					if (cursor.getString(i+2) != null) mStrTintColors[i] = cursor.getString(i+2);
				}
			}
		}
		
		if (cursor != null) cursor.close();
		
		Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_HARUICON.toString() + "/" + haruId);
		cursor = mContext.getContentResolver().query(uri, new String[] { "haru_icon_maker", "haru_icon_package", "haru_icon_name", "purchase_id" }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				haruBasePath = cursor.getString(0) + "_" + cursor.getString(1) + "_" + cursor.getString(2);
				purchaseId = cursor.getInt(3);
			}
			
		} else {
			haruBasePath = "haru_basic_clover";
		}

		if (cursor != null) cursor.close();

		// For an icon set that is not free, the purchase row is checked. is_free of -1, an empty
		// order_id and a non-zero purchase_state send the page back to the basic icon set.
		if (!HaruUtils.isFreePackage(haruBasePath)) {
			uri = Uri.parse(HaruContentProvider.CONTENT_URI_PURCHASE.toString() + "/" + purchaseId);
			cursor = mContext.getContentResolver().query(uri, new String[] { "is_free", "order_id", "purchase_state" }, null, null, null);
			
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToNext()) {
					if (cursor.getInt(0) == -1 && cursor.getString(1).equals("") && cursor.getInt(2) != 0) { // purchase not confirmed, fall back to the basic icon
						haruBasePath = "haru_basic_clover";
					}
				}
			}

			if (cursor != null) cursor.close();
		}

		return haruBasePath;
	}	
	
	/**
	 * Formats a date-only copy of the calendar as "yyyy-MM-dd" and returns that row's haru_value,
	 * or 0 when the day has no row.
	 */
	private int getHaruValueFromDB(Calendar calendar) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		String date = s.format(c.getTime());
		int haruValue = 0;
		
		String selection = "date = '" + date + "'";
		Cursor cursor = mContext.getContentResolver().query(HaruContentProvider.CONTENT_URI_DAY,
				new String[] { "haru_value" }, selection, null, null);
		
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				haruValue = cursor.getInt(0);
			}
		}
		
		if (cursor != null) cursor.close();

		return haruValue;
	}	
	
	/**
	 * Clears all four descriptions to "" before the query, so a month without a row leaves empty
	 * strings. A row can still put nulls in the array, because getString returns null for a null
	 * column.
	 */
	private void loadDescriptions() {
		mHasHaruContents = false;
		
		for (int k=0; k < 4; k++)
			mStrHaruDescriptions[k] = "";

		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM");
		String date = s.format(mInitCalendar.getTime());
		
		String selection = "date = '" + date + "'";
		Cursor cursor = mContext.getContentResolver().query(HaruContentProvider.CONTENT_URI_MONTH,
				new String[] { "description1", "description2", "description3", "description4" }, selection, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				for (int i=0; i < 4; i++)
					mStrHaruDescriptions[i] = cursor.getString(i);
			}
		}
		
		if (cursor != null) cursor.close();
		
		for (int j=0; j < 4; j++) {
			if (mStrHaruDescriptions[j] != null && !mStrHaruDescriptions[j].equals("")) {
				mHasHaruContents = true;
			}
		}

		// Hands the array to mDayInstance, which initHaruIconFieldImage later reads to decide
		// visibility.
		mDayInstance.setHaruDescriptions(mStrHaruDescriptions);
	}
	
	private void showToast(String message, int length) {
		Toast toast = Toast.makeText(mContext, message, length);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}	
	
	/**
	 * Packs the four visible states into decimal digits, field 0 as thousands down to field 3 as
	 * ones. For example, fields 0 and 2 shown and 1 and 3 hidden gives 1000 + 10 = 1010.
	 */
	private int getSelectedHaruValue() {
		int haruValue = 0;
		int fieldValue = 0;

		for (int i=0; i < 4; i++) {
			if (mImageViewHaruIconField[i].isShown()) {
				if (i == 0) {
					fieldValue = 1000;
				} else if (i == 1) {
					fieldValue = 100;
				} else if (i == 2) {
					fieldValue = 10;
				} else if (i == 3) {
					fieldValue = 1;
				}
			} else {
				fieldValue = 0;
			}
			
			haruValue += fieldValue;
		}

		return haruValue;
	}
	
	private boolean[] getSelectedHaruValueBooleanArray() {
		boolean[] selectedValue = new boolean[4];

		for (int i=0; i < 4; i++) {
			if (mImageViewHaruIconField[i].isShown()) {
				selectedValue[i] = true;
			} else {
				selectedValue[i] = false;
			}
		}

		return selectedValue;
	}
	
	/**
	 * True only where the database had the field off and it is shown now; every other case stays
	 * false.
	 */
	private boolean[] compareHaruValueDBWithCurrentState() {
		boolean[] compareResult = new boolean[4];
		boolean[] dbValue = mDayInstance.getHaruValueBooleanArray();		
		boolean[] selectedValue = getSelectedHaruValueBooleanArray();
		
		for (int i=0; i < 4; i++) {
			if (dbValue[i] == false) {
				if (selectedValue[i]) {
					compareResult[i] = true;
				}
			} else {
				compareResult[i] = false;
			}
		}

		return compareResult;
	}

	/**
	 * True only where the database had the field on and it is now hidden; these become the "undo_"
	 * stamps.
	 */
	private boolean[] getUndoHaruValue() {
		boolean[] compareResult = new boolean[4];
		boolean[] dbValue = mDayInstance.getHaruValueBooleanArray();		
		boolean[] selectedValue = getSelectedHaruValueBooleanArray();
		
		for (int i=0; i < 4; i++) {
			if (dbValue[i] && !selectedValue[i]) {
				compareResult[i] = true;
			} else {
				compareResult[i] = false;
			}
		}

		return compareResult;
	}	
	
	/**
	 * Title colors come from the two basic font color constants in CommonVariables.
	 */
	private void setTitleColorBase() {
		mTextViewDayTitle.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));
		mTextViewDaySubTitle.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_2ND));
	}	
}
