/*
 * Shows one month as a grid of day cells, each with a layered icon and a memo marker, and opens
 * the day view when an in-month cell is tapped. onCreateView binds the cell views by generated
 * resource names. onResume sets the title and starts FetchDatabaseWork. Its background half reads
 * the month's icon set, tint colors and descriptions into fields, then builds mDayList day by day
 * from the content provider. onPostExecute posts to handler, which fills the cells from that list.
 * When MonthViewActivity's static save flag is set, pages write their month to shared preferences
 * in save order and read them back in the same order on resume.
 */
package com.gc.afirehouse.haru.month;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gc.afirehouse.haru.CalendarDayCellData;
import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.util.HaruUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MonthViewPageFragment extends Fragment implements CommonVariables, View.OnClickListener{
	
//===========================================================================================
// constants, fields
//===========================================================================================
	
	private static final String TAG = "MonthViewPageFragment";
	
	/**
	 * Application context set in onAttach and used by the background queries, drawable lookups and
	 * memo string; while it is unset makeOverlayedThumbImage returns null.
	 */
	private Context mContext;
	
	/**
	 * Month shown by this page; the Calendar constructor and setMonthCalendar put it on day 1, and
	 * getCalendar reads its DAY_OF_WEEK as the weekday of the month's first cell.
	 */
	private Calendar mMainCalendar;
	/**
	 * First day of the month before mMainCalendar, refreshed by each getCalendar call to number
	 * the leading cells.
	 */
	private Calendar mPrevCalendar;
	
	private String mStrYear = "";
	private String mStrMonth = "";
	private TextView mTextViewCalendarTitle;
	private TextView[] mTextViewCalendarDayNames = new TextView[DAY_COUNT];

	/**
	 * Parallel arrays indexed by grid position 0 to DAY_MAX-1, filled in initViews; index i
	 * matches element i of mDayList.
	 */
	private LinearLayout[] mLayoutDayCell = new LinearLayout[DAY_MAX];
	private ImageView[] mImageViewHaruIcon = new ImageView[DAY_MAX];
	private TextView[] mTextViewDayCell = new TextView[DAY_MAX];
	private TextView[] mTextViewDayCellOther = new TextView[DAY_MAX];
	/**
	 * Cells in grid order: leading days of the previous month, this month's days, then trailing
	 * days of the next month. getCalendar builds it on the background thread; the handler and
	 * onClick read it.
	 */
	private ArrayList<CalendarDayCellData> mDayList = new ArrayList<CalendarDayCellData>();
	
	/**
	 * Icon set prefix for the month, for example the fallback haru_basic_clover; written by
	 * FetchDatabaseWork and consulted when deciding whether to tint.
	 */
	private String mStrHaruBasePath = "";
	/**
	 * Per-layer tint colors and descriptions from the month row; a layer is drawn only when its
	 * description is non-empty. They start empty in onCreateView and are overwritten only by
	 * non-null database values.
	 */
	private String[] mStrTintColors = new String[HARU_MAX_COUNT];
	private String[] mStrDescriptions = new String[HARU_MAX_COUNT];

	/**
	 * Memo count for the day most recently queried. getHaruValueFromDB adds to it, and getCalendar
	 * copies it into that day's cell and then sets it back to 0, so the two steps must stay paired
	 * in that order.
	 */
	private int mCountMemos = 0;
	
//===========================================================================================
// constructor
//===========================================================================================	
	public MonthViewPageFragment() {
		// The no-arg form, used when the framework recreates the fragment, starts at the current
		// date and time rather than day 1; onResume may then replace it from preferences.
		mMainCalendar = Calendar.getInstance();
	}	
	public MonthViewPageFragment(Calendar c) {
		mMainCalendar = Calendar.getInstance();
		// Keeps only the year and month of c, with day 1; the time of day stays the current one.
		mMainCalendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
	}
	
//===========================================================================================
// android life-cycle methods override
//===========================================================================================	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_month_view_page, container, false);
		initViews(view);
		
		// Every layer starts with an empty tint and description, so a month without a database row
		// draws only the frame.
		for(int i=0; i<HARU_MAX_COUNT; i++){
			mStrTintColors[i]="";
			mStrDescriptions[i]="";
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.e(TAG, "onResume");
		
		// Restore path: each page takes the key month N for the next load number, so pages read
		// back in the order they were saved. Example: after three pages saved month0 to month2,
		// the third resume here raises the load number to 3.
		if(MonthViewActivity.mStaticMonthSaveInstance){
			Log.d(TAG, "SharedPreferences");
			
			SharedPreferences pref = getActivity().getSharedPreferences("com.afirehouse.haru.monthviewpage", Context.MODE_PRIVATE);
			String prefixKey = "month" + MonthViewActivity.mStaticMonthFragmentLoadNumber;
			
			mMainCalendar.set(
					pref.getInt(prefixKey+"year", 0), 
					pref.getInt(prefixKey+"month", 0), 
					pref.getInt(prefixKey+"day", 0));
			
			Log.d(TAG, "Month resotre = " + pref.getString(prefixKey, "") + "," 
					+ pref.getInt(prefixKey+"year", 0) + "," 
					+ pref.getInt(prefixKey+"month", 0) + "," 
					+ pref.getInt(prefixKey+"day", 0)
			);
			
			MonthViewActivity.mStaticMonthFragmentLoadNumber++;
		}
		
		// Once every saved page has been reloaded, the shared flag and counters reset. When
		// nothing was saved, both counters are 0 and this simply clears them again.
		if(MonthViewActivity.mStaticMonthFragmentSaveNumber == MonthViewActivity.mStaticMonthFragmentLoadNumber){
			MonthViewActivity.mStaticMonthSaveInstance = false;
			MonthViewActivity.mStaticMonthFragmentSaveNumber = 0;
			MonthViewActivity.mStaticMonthFragmentLoadNumber = 0;
		}		
		
		setThisYearAndMonth();
		
		// Each resume refetches from the content provider and redraws through handler, so changes
		// stored there appear on every return to the page.
		FetchDatabaseWork task = new FetchDatabaseWork();
		String strArg = "";
		task.execute(strArg);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context outlives the activity; background work and later resource
		// lookups use it.
		if(getActivity().getApplicationContext() != null){
			mContext = getActivity().getApplicationContext();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}	
	
	@Override
	public void onDestroyView() {
		
		// Detaches drawable callbacks on the icons, day texts and weekday names before the view
		// hierarchy goes away; the cell layouts are not passed.
		for(int i=0; i<DAY_MAX; i++)	{
			unbindDrawables(mImageViewHaruIcon[i]);
			unbindDrawables(mTextViewDayCell[i]);
			unbindDrawables(mTextViewDayCellOther[i]);
		}

		for(int i=0; i<DAY_COUNT; i++){
			unbindDrawables(mTextViewCalendarDayNames[i]);
		}
		
		super.onDestroyView();
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Save half of the restore protocol: year, month and day go under month N for the next
		// save number, and the string entry stores the key itself. commit writes synchronously
		// before the counter moves on.
		if(MonthViewActivity.mStaticMonthSaveInstance){
			SharedPreferences pref = getActivity().getSharedPreferences("com.afirehouse.haru.monthviewpage", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			
			String prefixKey = "month" + MonthViewActivity.mStaticMonthFragmentSaveNumber;
			editor.putString(prefixKey, prefixKey);
			editor.putInt(prefixKey+"year", mMainCalendar.get(Calendar.YEAR));
			editor.putInt(prefixKey+"month", mMainCalendar.get(Calendar.MONTH));
			editor.putInt(prefixKey+"day", mMainCalendar.get(Calendar.DATE));
			editor.commit();
			
			MonthViewActivity.mStaticMonthFragmentSaveNumber++;
		}		
	}
	

//===========================================================================================
// internal methods
//===========================================================================================
	
	private void initViews(View v) {
		
		mTextViewCalendarTitle = (TextView) v.findViewById(R.id.textView_month_title);
		// Suffix strings placed after the year and month numbers in the title.
		mStrYear = v.getResources().getString(R.string.suffix_year);
		mStrMonth = v.getResources().getString(R.string.suffix_month);

		for(int i=0; i<DAY_COUNT; i++){
			// Views are found by generated names with the index appended, so the layout must
			// define each name for every index up to the array length.
			mTextViewCalendarDayNames[i] = 
					(TextView) v.findViewById(v.getResources().getIdentifier("textView_calendar_day_"+i,
				                                                             "id",
				                                                             getActivity().getPackageName()));
		}
		
		for(int i=0; i<DAY_MAX; i++)	{
			mLayoutDayCell[i] =
			(LinearLayout) v.findViewById(v.getResources().getIdentifier("layout_day_cell_"+i, 
																"id", 
																getActivity().getPackageName()));
			mLayoutDayCell[i].setPadding(PADDING_SIZE_MONTH_CELL, PADDING_SIZE_MONTH_CELL, PADDING_SIZE_MONTH_CELL, PADDING_SIZE_MONTH_CELL);
			
			mImageViewHaruIcon[i] =
			(ImageView) v.findViewById(v.getResources().getIdentifier("imageView_haru_icon_"+i, 
																"id", 
																getActivity().getPackageName()));			
			// Icons stay hidden until initCalendarViews shows them for in-month days, so padding
			// cells never show an icon.
			mImageViewHaruIcon[i].setVisibility(View.GONE);
			mTextViewDayCell[i] =
			(TextView) v.findViewById(v.getResources().getIdentifier("textView_day_number_"+i, 
																"id", 
																getActivity().getPackageName()));	
			mTextViewDayCellOther[i] =
			(TextView) v.findViewById(v.getResources().getIdentifier("textView_day_other_"+i, 
																"id", 
																getActivity().getPackageName()));			
		}
	}
	
	public Calendar getMonthCalendar() {
		return mMainCalendar;
	}
	/**
	 * Only year and month are copied, and the day is forced to 1; the grid is not redrawn until
	 * drawCalendar or the next resume.
	 */
	public void setMonthCalendar(Calendar c) {
		mMainCalendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
	}
	
	public String getMyTag() {
		return TAG;
	}
	
	/**
	 * Builds the grid list for calendar, which must be on day 1. It adds dayOfWeek-1 leading
	 * previous-month cells, then every day of this month with its value and memo count from the
	 * database, then next-month days up to DAY_MAX cells. Example: a 30-day month starting
	 * Wednesday (DAY_OF_WEEK 4) after a 31-day month gets 29, 30, 31 and then 1 to 30, or 33 cells
	 * before the trailing ones.
	 */
	private void getCalendar(Calendar calendar) {
		
		mPrevCalendar = getPrevMonth(calendar);
		ArrayList<CalendarDayCellData> dayList = new ArrayList<CalendarDayCellData>();
		
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int thisMonthLastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int lastMonthStartDay = mPrevCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Subtracting dayOfWeek-2 makes the leading run end on the previous month's last day; a
		// Sunday start makes no leading cells.
		lastMonthStartDay -= (dayOfWeek-1-1);
		
		
		Calendar today = Calendar.getInstance();
		int date;
		for (int i = 0; i < dayOfWeek-1; i++) {
			date = lastMonthStartDay + i;
			
			CalendarDayCellData day = new CalendarDayCellData();
			day.setDay(date);
			day.setInMonth(false);
			day.setToday(false);
			dayList.add(day);
		}

		for (int i = 1; i <= thisMonthLastDay; i++) {
			CalendarDayCellData day = new CalendarDayCellData();
			day.setDay(i);
			day.setInMonth(true);
			
			// Compares day of month only; initCalendarViews checks year and month again before
			// highlighting.
			if (i == today.get(Calendar.DAY_OF_MONTH)) {
				day.setToday(true);
			} else {
				day.setToday(false);	
			}
			
			day.setHaruBasePath(mStrHaruBasePath);
			// As a side effect, getHaruValueFromDB raises mCountMemos for day i; the next line
			// reads it and it is cleared after the add.
			day.setHaruValue(getHaruValueFromDB(calendar, i));
			day.setCountMemos(mCountMemos);
			
			dayList.add(day);
			mCountMemos = 0;
		}

		// Runs DAY_MAX minus the cells already added times, numbering the next month from 1.
		for (int i = 1; i < DAY_MAX - (thisMonthLastDay + dayOfWeek - 1) + 1; i++) {
			
			CalendarDayCellData day = new CalendarDayCellData();
			day.setDay(i);
			day.setInMonth(false);
			day.setToday(false);
			dayList.add(day);
		}
		// A new list takes the old one's place whole, so a redraw running meanwhile reads one
		// complete list.
		mDayList = dayList;
	}
	
	private void setThisYearAndMonth() {
		// Title is the year, year suffix, two spaces, then the one-based month and the month
		// suffix; MONTH index 0 shows as 1.
		String calendarTitle = "" + mMainCalendar.get(Calendar.YEAR);
		calendarTitle +=  mStrYear;
		calendarTitle += ("  " + (mMainCalendar.get(Calendar.MONTH)+1));
		calendarTitle +=  mStrMonth;
		mTextViewCalendarTitle.setText(calendarTitle);
	}
	
	private Calendar getPrevMonth(Calendar calendar) {
		// Day is set to 1 before stepping back, so the result is the first of the previous month;
		// add rolls January back into December of the prior year.
		Calendar result = Calendar.getInstance();
		result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
		result.add(Calendar.MONTH, -1);
		return result;
	}
	
	private void initCalendarViews() {
		
		// Row count is the list size divided by DAY_COUNT, so any remainder is not drawn. Only
		// in-month cells are touched, so padding cells keep their hidden icon and the layout's
		// default text.
		int maxLine = mDayList.size() / DAY_COUNT;
		int listIndex = 0;
		
		for (int i = 0; i < maxLine; i++) {
			for (int j = 0; j < DAY_COUNT; j++) {
				CalendarDayCellData day = mDayList.get(listIndex);
				
				if(day.isInMonth()){
					mImageViewHaruIcon[listIndex].setVisibility(View.VISIBLE);
					// makeOverlayedThumbImage returns null when any of its five drawables is
					// missing, which leaves this icon without an image.
					mImageViewHaruIcon[listIndex].setImageBitmap(
							makeOverlayedThumbImage(
									mDayList.get(listIndex).getHaruValueBooleanArray(),
									mDayList.get(listIndex).getHaruBasePath()));

					Calendar today = Calendar.getInstance();
					// Highlights only when day, year and month all match the current date.
					if(	day.getDay() == today.get(Calendar.DAY_OF_MONTH) && 
						mMainCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
						mMainCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH)){
						mLayoutDayCell[listIndex].setBackgroundResource(R.drawable.filled_box_today);
					}
					
					mTextViewDayCell[listIndex].setText(day.getDay() + "");
					// Listeners go on in-month cells only and are re-attached on every redraw,
					// because onClick removes them from all cells.
					mLayoutDayCell[listIndex].setOnClickListener(this);
					
					// Any memo shows a single marker string in the memo color; the count itself is
					// not displayed.
					if(day.getCountMemos()>0){
						mTextViewDayCellOther[listIndex].setText(mContext.getResources().getString(R.string.settings_usage_guide_dot_progress));
						mTextViewDayCellOther[listIndex].setTextColor(Color.parseColor(HARU_MONTH_MEMO_COLOR));
						mTextViewDayCellOther[listIndex].setVisibility(View.VISIBLE);
					}else{
						mTextViewDayCellOther[listIndex].setText("");
						mTextViewDayCellOther[listIndex].setVisibility(View.GONE);
					}
				}
				
				listIndex++;
			}
		}
	}

	/**
	 * Composes a day icon. The named set's _thumb_frame drawable is drawn first, then each
	 * _thumb_0 to _thumb_3 layer whose flag is set and whose description is non-empty. Every layer
	 * is drawn at the origin over the frame. An empty or null path falls back to
	 * haru_basic_clover.
	 */
	private Bitmap makeOverlayedThumbImage(boolean[] boolArray, String haruPath) {
		
		if(haruPath==null || haruPath.equals("")){
			haruPath = "haru_basic_clover";
		}
		
		Bitmap[] field = new Bitmap[5];
		int[] arrResources = new int[5];
		
		if (mContext != null) {
			
			arrResources[0] = mContext.getResources().getIdentifier(haruPath+"_thumb_0", "drawable", mContext.getPackageName());
			arrResources[1] = mContext.getResources().getIdentifier(haruPath+"_thumb_1", "drawable", mContext.getPackageName());
			arrResources[2] = mContext.getResources().getIdentifier(haruPath+"_thumb_2", "drawable", mContext.getPackageName());
			arrResources[3] = mContext.getResources().getIdentifier(haruPath+"_thumb_3", "drawable", mContext.getPackageName());
			arrResources[4] = mContext.getResources().getIdentifier(haruPath+"_thumb_frame", "drawable", mContext.getPackageName());
		}
		
		// Any unresolved name, or a null mContext that leaves the ids at 0, returns null before
		// getDrawable is reached.
		if(arrResources[0]==0 ||
		   arrResources[1]==0 ||
		   arrResources[2]==0 ||
		   arrResources[3]==0 ||
		   arrResources[4]==0
		){
			return null;
		}
		
		for (int i = 0; i < 5; i++) {
			
			// The cast requires each of these resources to be a bitmap drawable.
			field[i] = ((BitmapDrawable) mContext.getResources()
					.getDrawable(arrResources[i])).getBitmap();
		}

		// The result takes the frame's size and config, so the frame sets the output dimensions.
		Bitmap resultBmp = Bitmap.createBitmap(field[4].getWidth(), 
				field[4].getHeight(), field[4].getConfig());
		Canvas canvas = new Canvas(resultBmp);
		canvas.drawBitmap(field[4], 0, 0, null);

		for (int i = 0; i < HARU_MAX_COUNT; i++) {
			if (boolArray[i] && !mStrDescriptions[i].equals("")) {
				// Tints only when the month's icon set allows it and the color is set and not pure
				// white. LightingColorFilter with multiplier 0 and the color as addend turns every
				// drawn pixel's RGB into that color, while alpha keeps the layer's shape.
				if (HaruUtils.isAvailableTintColor(mStrHaruBasePath)
						&& !mStrTintColors[i].equals("")
						&& !mStrTintColors[i].equals("#FFFFFF")) {
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColorFilter(new LightingColorFilter(0,
							Color.parseColor(mStrTintColors[i])));
					canvas.drawBitmap(field[i], 0, 0, paint);
				} else {
					canvas.drawBitmap(field[i], 0, 0, null);
				}
			}
		}

		return resultBmp;
	}
	
	public ArrayList<CalendarDayCellData> getDayList() {
		// Returns null instead of an empty list until a fetch has filled it.
		return (mDayList.size()>0)? mDayList : null;
	}
	
	/**
	 * Detaches background drawable callbacks; for view groups it also recurses into the children
	 * and then removes them.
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
	
	@Override
	public void onClick(View v) {

		int viewId = v.getId();
		
		for(int i=0; i<DAY_MAX; i++)	{
			// Clears every cell listener first, so further taps do nothing until initCalendarViews
			// attaches them again.
			mLayoutDayCell[i].setOnClickListener(null);
		}
		
		for(int i=0; i<DAY_MAX; i++){
			// Cells match by view id, and index i maps into mDayList. Only in-month days open the
			// day view, and the cast requires the host activity to be a MonthViewActivity.
			if(mLayoutDayCell[i].getId() == viewId){
				
				if(mDayList.get(i).isInMonth()){
					
					((MonthViewActivity)getActivity()).showSelectedDayView(
							mMainCalendar.get(Calendar.YEAR), 
							mMainCalendar.get(Calendar.MONTH), 
							mDayList.get(i).getDay());
					
					FlurryAgent.logEvent("ShowSeletedDay From Month");
					
					break;
				}
			}
		}
	}

//===========================================================================================
// SQLite methods
//===========================================================================================
	private String getHaruBasePathFromDB(Calendar c){
		
		// Month rows are keyed by a yyyy-MM string.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM");
		String date = s.format(c.getTime());
		
		
		// Defaults: icon id 1 when the month has no row, purchase id 1 when the icon row gives
		// none.
		int haruId = 1;
		int purchaseId = 1;
		String selection = "date = '" + date + "'";
		String haruBasePath = "";
		
		Cursor cursorMonth = mContext.getContentResolver().query(HaruContentProvider.CONTENT_URI_MONTH, 
			new String[]
			{
				"haru_icon_id", 
				"tint_color1",
				"tint_color2",
				"tint_color3",
				"tint_color4",	
				"description1",
				"description2",
				"description3",
				"description4"
			}, 
			selection, null, null);
		
		if (cursorMonth != null) {
			if (cursorMonth.getCount() > 0) {
				if (cursorMonth.moveToNext()) {
					
					// Column 0 is the icon id, columns 1 to 4 the tint colors and 5 to 8 the
					// descriptions, hence the i+1 and i+5 offsets; null values leave the earlier
					// field value in place.
					haruId = cursorMonth.getInt(0);
					
					for(int i=0; i<HARU_MAX_COUNT; i++){
						
						if(cursorMonth.getString(i+1) != null){
							mStrTintColors[i] = cursorMonth.getString(i+1);
						}
						
						if(cursorMonth.getString(i+5) != null){
							mStrDescriptions[i] = cursorMonth.getString(i+5);
						}
					}
				}
			}
		}
		
		if(cursorMonth != null){
			cursorMonth.close();
		}
		
		// The icon row is fetched by appending its id to the icon URI.
		Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_HARUICON.toString() + "/" + haruId);
		Cursor cursorHaru = mContext.getContentResolver().query(uri, 
			new String[]{
				"haru_icon_maker", 
				"haru_icon_package", 
				"haru_icon_name",
				"purchase_id"
			}, 
			null, null, null);
		
		if (cursorHaru != null && cursorHaru.getCount() > 0) {
			if (cursorHaru.moveToNext()) {
				// The path joins maker, package and name with underscores; makeOverlayedThumbImage
				// appends the _thumb_ suffixes to it.
				haruBasePath = 
						cursorHaru.getString(0)+"_"+
						cursorHaru.getString(1)+"_"+
						cursorHaru.getString(2);
				purchaseId = cursorHaru.getInt(3);
			}
		}else{
			// With no icon row the basic set is used. A row that cannot be read leaves an empty
			// path, which doInBackground replaces with the same basic set.
			haruBasePath = "haru_basic_clover";
		}
		
		if(cursorHaru != null){
			cursorHaru.close();
		}
		
		// Packages that HaruUtils.isFreePackage does not report as free are checked against their
		// purchase row.
		if(!HaruUtils.isFreePackage(haruBasePath)){
		
			Uri pUri = Uri.parse(HaruContentProvider.CONTENT_URI_PURCHASE.toString() + "/" + purchaseId);
			Cursor cursorPurchase = mContext.getContentResolver().query(pUri, 
				new String[]{
					"is_free",
					"order_id",
					"purchase_state"
				}, 
				null, null, null);
			
			if (cursorPurchase != null) {
				if (cursorPurchase.getCount() > 0) {
					if (cursorPurchase.moveToNext()) {
						
						// fall back to the basic icon set when the package has no valid purchase
						if(cursorPurchase.getInt(0) == -1 &&
						   cursorPurchase.getString(1).equals("") &&
						   cursorPurchase.getInt(2) != 0)
						{
							haruBasePath = "haru_basic_clover";
						}
					}
				}
			}
			
			if(cursorPurchase != null){
				cursorPurchase.close();
			}
		}
		
		return haruBasePath;
	}
	
	private int getHaruValueFromDB(Calendar c, int day){
		
		// Day rows are keyed by a yyyy-MM-dd string built from c's year and month with the given
		// day.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");

		Calendar dayCalendar = Calendar.getInstance();
		dayCalendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day);
		
		String date = s.format(dayCalendar.getTime());

		// Stays 0 when the day has no row.
		int haruValue = 0;

		String selection = "date = '" + date + "'";

		Cursor cursor = mContext.getContentResolver().query(HaruContentProvider.CONTENT_URI_DAY,
    				new String[] {"haru_value"}, selection, null, null);		

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToNext()) {
					
					haruValue = cursor.getInt(0);
				}
			}
		}
		
		if(cursor != null){
			cursor.close();
		}
		
		// Uses the same date selection against the memo table; each non-null, non-empty memo
		// column of the first row adds one to mCountMemos. Example: only memo1 and memo3 filled
		// gives 2.
		Cursor cursorMemo = mContext.getContentResolver().query(HaruContentProvider.CONTENT_URI_MEMO,
				new String[] {
				"memo1", 
				"memo2",
				"memo3",					
				"memo4"
				}, selection, null, null);
		
		if (cursorMemo != null) {
			if (cursorMemo.getCount() > 0) {
				if (cursorMemo.moveToNext()) {
					
					for(int i=0; i<4; i++){
						
						if(cursorMemo.getString(i)!=null && !cursorMemo.getString(i).equals("")){
							
							mCountMemos++;
						}
					}
				}
			}
		}		
		
		if(cursorMemo != null){
			cursorMemo.close();
		}
		
		return haruValue;
	}
	
//===========================================================================================
//  color theme 
//===========================================================================================
	
	private void setCalendarColorBase(){
		
		// Applies fixed color constants to the title, weekday names and day numbers after every
		// redraw.
		mTextViewCalendarTitle.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));
		for(int i=0; i<DAY_COUNT; i++){
			mTextViewCalendarDayNames[i].setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_2ND));
		}
		for(int i=0; i<DAY_MAX; i++){
			mTextViewDayCell[i].setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_2ND));
		}		
	}
	
//===========================================================================================
// calendar control
//===========================================================================================
	
	public void drawCalendar() {
		
		// Public refresh that reruns the same background fetch as onResume and redraws through
		// handler.
		FetchDatabaseWork task = new FetchDatabaseWork();
		String strArg = "";
		task.execute(strArg);
	}
	
//===========================================================================================
// handler
//===========================================================================================	
	Handler handler = new Handler() {
		
		// Created on the thread that constructs the fragment, so handleMessage runs there; this is
		// the only place the grid views are filled from mDayList.
		@Override
		public void handleMessage(Message msg) 
		{
			initCalendarViews();
			setCalendarColorBase();
		}
	};
	
//===========================================================================================
// private inner classes
//===========================================================================================	
	
	private class FetchDatabaseWork extends AsyncTask<String, Void, Boolean> 
	{
        @Override
        protected void onPreExecute() 
        {
        }
        
        @Override
        protected Boolean doInBackground(String... args) 
        {
        	Boolean b;
        	try{
        		
				// The base path, tints and descriptions must be loaded before getCalendar and the
				// redraw that read them.
				mStrHaruBasePath = getHaruBasePathFromDB(mMainCalendar);
				if(mStrHaruBasePath==null || mStrHaruBasePath.equals("")){
					mStrHaruBasePath = "haru_basic_clover";
				}					
	        	
	        	getCalendar(mMainCalendar);
	        	b = true;
        	}catch(Exception e){
        		// Errors are logged and turned into false; onPostExecute ignores the flag and
        		// redraws from whatever mDayList holds.
        		Log.e(TAG, "FetchDatabaseWork Error", e);
        		b = false;
        	}
        	
        	return b;
        }

        @Override
        protected void onPostExecute(Boolean success) 
        {
			handler.sendMessage(handler.obtainMessage());
        }
    }

}
