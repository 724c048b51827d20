/*
 * Lets the user edit one month's icon: four descriptions, each tied to one colored field of the
 * icon, and a tint color per field. On resume a background task reads the month row, the icon row
 * and the purchase row through HaruContentProvider. It then posts a message to the handler, which
 * paints the views from mDayInstance. Typing and color picking change only mStrHaruDescriptions
 * and mStrTintColors. Leaving through back or the store menu compares those arrays with the stored
 * copy in mDayInstance, then inserts or updates the row. Only after the task's handler message
 * does the activity finish or open the store.
 */
package com.gc.afirehouse.haru.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gc.afirehouse.haru.CalendarDayCellData;
import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.ProgressDialog;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.store.StoreMainActivity;
import com.gc.afirehouse.haru.util.HaruUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditHaruActivity extends FragmentActivity implements CommonVariables,
		View.OnClickListener, View.OnTouchListener, ColorPicker.OnColorChangedListener{

	private final String TAG = "EditHaruActivity";
	private Context mContext;

	/**
	 * Index 0 is the store menu and index 1 is the back menu, matching the ids
	 * imageView_floating_menu_0 and _1 handled in onClick.
	 */
	private ImageView[] mImageViewFloatingMenu = new ImageView[2];
	private TextView mTextViewFloatingTitle;

	private FrameLayout mFLayoutHaruIcon;
	private ImageView mImageViewHaruIconFrame;
	/**
	 * Four stacked field layers of the big icon; each gets its own drawable and tint, and touches
	 * on them pick a field through the masks.
	 */
	private ImageView[] mImageViewHaruIconField = new ImageView[4];

	private LinearLayout[] mLayoutHaruDescriptionField = new LinearLayout[4];
	private ImageView[] mImageViewDescriptionHaruIconFrame = new ImageView[4], mImageViewDescriptionHaruIconField = new ImageView[4], mImageViewDescriptionClear = new ImageView[4];
	private EditText[] mEditTextDescriptionHaruIconField = new EditText[4];

	/**
	 * Raw screen coordinates from ACTION_DOWN, and the distance moved by ACTION_UP; onTouch uses
	 * them to tell a tap from a drag.
	 */
	private float deltaX = 0, deltaY = 0;
	private float initialX = 0, initialY = 0;

	/**
	 * Chooses the back menu icon in initViews and the result code set in finishActivity.
	 */
	private String mCalledActivityName = "";

	/**
	 * Holds the path and the values as last read from the database; needUpdate and
	 * updateHaruContentDB compare the edited arrays against it.
	 */
	private CalendarDayCellData mDayInstance = new CalendarDayCellData();
	private Calendar mCurrentCalendar = Calendar.getInstance();

	private ProgressDialog mProgressDialog;

	/**
	 * The current edits: descriptions and "#RRGGBB" tints per field, where "" means unset, plus
	 * the three underscore-separated parts of the icon path used to find the icon row on insert.
	 */
	private String[] mStrHaruDescriptions = new String[4],
			mStrTintColors = new String[4],
			mStrArrHaruPath = new String[3];

	/**
	 * Set by the store menu so that finishActivity opens the store instead of closing once the
	 * save finishes.
	 */
	private boolean mShowStore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_haru);
		mContext = this;

		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		mProgressDialog = new ProgressDialog(mContext);

		// Get using activity's name
		Intent intent = getIntent();
		// Must be read before initViews, which picks the back menu drawable from it.
		mCalledActivityName = intent.getStringExtra("CalledActivity");

		// A missing extra gives 0 for both year and month.
		mDayInstance.setYear(intent.getIntExtra("YEAR", 0));
		mDayInstance.setMonth(intent.getIntExtra("MONTH", 0));

		// Initialize date information for the calendar
		mCurrentCalendar.set(Calendar.YEAR, mDayInstance.getYear());
		// Pins the calendar to day 1 of the chosen month; the "yyyy-MM" key built from it later
		// ignores the day.
		mCurrentCalendar.set(Calendar.MONTH, mDayInstance.getMonth());
		mCurrentCalendar.set(Calendar.DATE, 1);
		
		// Starting from "" rather than null lets isExistCurrentContents, needUpdate and the save
		// methods call equals and trim without null checks.
		for (int h=0; h<4; h++){
			mStrHaruDescriptions[h] = "";
			mStrTintColors[h] = "";
		}

		initViews();

		// Track count of visitors
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		// Calendar months are 0-based, so MONTH 2 is shown as 3.
		mTextViewFloatingTitle.setText(mCurrentCalendar.get(Calendar.YEAR)
				+ getResources().getString(R.string.suffix_year)
				+ ((mCurrentCalendar.get(Calendar.MONTH) + 1))
				+ getResources().getString(R.string.suffix_month)
				+ getResources().getString(R.string.edit_haru_title_suffix));

		// Only an empty path starts the fetch, so a later resume with a loaded path does not
		// reload and overwrite unsaved edits; returning from the store refreshes through
		// onActivityResult instead.
		if (mDayInstance.getHaruBasePath().equals("")) {
			new FetchDatabaseWork().execute("");
		}

		setTextColorBase();
		setListenerForViews();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the store's own result code triggers a reload, because a purchase there can change
		// which icon path is valid.
		if (requestCode == ACTIVITY_REQUEST_STORE_MAIN && resultCode == ACTIVITY_RESULT_STORE_MAIN) {
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			// Refresh haru path
			new FetchDatabaseWork().execute("");
		}
	}

	@Override
	public void onBackPressed() {
		// Nothing edited means nothing to save, so the activity closes at once; otherwise the
		// task's handler message closes it after the write.
		if (isExistCurrentContents()) {
			if (isExistDBContents()) {
				new UpdateDataTask().execute("");
			} else {
				new InsertDataTask().execute("");
			}
		} else {
			finishActivity();
		}
	}

	/**
	 * Runs on the main thread; each task posts here from onPostExecute so the dialog is dismissed
	 * and the views or the navigation are changed after the database work.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			// QUERY paints the loaded data; INSERT and UPDATE show a toast and close; NONE closes
			// without a toast after a failed or skipped save.
			if (msg.what == HANDLER_MSG_WHAT_EDITHARU_QUERY) {
				setHaruContentFromData();
			} else if (msg.what == HANDLER_MSG_WHAT_EDITHARU_INSERT) {
				showToast(getResources().getString(
						R.string.edit_insert_db_success), Toast.LENGTH_SHORT);
				finishActivity();
			} else if (msg.what == HANDLER_MSG_WHAT_EDITHARU_UPDATE) {
				showToast(getResources().getString(
						R.string.edit_update_db_success), Toast.LENGTH_SHORT);
				finishActivity();
			} else if (msg.what == HANDLER_MSG_WHAT_EDITHARU_NONE){
				finishActivity();
			}
		}
	};

	private void finishActivity(){
		// The store flag wins over the caller check; when the caller name matches neither known
		// activity, nothing happens and the activity stays open.
		if (mShowStore){
			showStore();
		} else if (mCalledActivityName.equals("DayViewActivity")) {
			Intent intent = new Intent();
			setResult(ACTIVITY_RESULT_EDIT_TO_DAY, intent);
			finish();
		} else if (mCalledActivityName.equals("MonthViewActivity")) {
			Intent intent = new Intent();
			setResult(ACTIVITY_RESULT_EDIT_TO_MONTH, intent);
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The text watcher already keeps the array in step, so this copy repeats the trimmed text
		// from the fields.
		for (int i = 0; i < 4; i++) {
			mStrHaruDescriptions[i] = mEditTextDescriptionHaruIconField[i]
					.getText().toString().trim();
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
		case R.id.imageView_floating_menu_0: // Show Store Icon
			// The flag is set before saving so that the handler's finishActivity call routes to
			// the store once the insert or update completes.
			mShowStore = true;
			if (isExistCurrentContents()) {
				if (isExistDBContents()) {
					new UpdateDataTask().execute("");
				} else {
					new InsertDataTask().execute("");
				}
			} else {
				showStore();
			}
			break;

		case R.id.imageView_floating_menu_1:
			onBackPressed();
			break;

		case R.id.imageView_edit_haru_description_clear_0: // clear description
			mEditTextDescriptionHaruIconField[0].setText("");
			FlurryAgent.logEvent("Clear Plan 1");
			break;

		case R.id.imageView_edit_haru_description_clear_1:
			mEditTextDescriptionHaruIconField[1].setText("");
			FlurryAgent.logEvent("Clear Plan 2");
			break;

		case R.id.imageView_edit_haru_description_clear_2:
			mEditTextDescriptionHaruIconField[2].setText("");
			FlurryAgent.logEvent("Clear Plan 3");
			break;

		case R.id.imageView_edit_haru_description_clear_3:
			mEditTextDescriptionHaruIconField[3].setText("");
			FlurryAgent.logEvent("Clear Plan 4");
			break;

		default:
			break;
		}
	}

	// OnTouch event for getting color
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true for ACTION_DOWN keeps the later MOVE and UP events coming to this
		// listener.
		boolean result = true;
		int actionValue = event.getAction();
		switch (actionValue) {
		case MotionEvent.ACTION_DOWN:
			// Raw coordinates are screen based, so the tap test still works if the view moves
			// between down and up.
			initialX = event.getRawX();
			initialY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			deltaX = event.getRawX() - initialX;
			deltaY = event.getRawY() - initialY;

			// A tap is under 10 pixels in both axes: down at (100,200) and up at (105,208) gives
			// deltas 5 and 8 and opens the picker, while up at (100,215) gives a delta of 15 and
			// is ignored as a drag.
			if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
				FlurryAgent.logEvent("TouchHaruIcon From Edit");
				// Some icon paths accept no tint, and for them a toast replaces the picker.
				if (HaruUtils.isAvailableTintColor(mDayInstance.getHaruBasePath())){
					// Uses view-local getX and getY, not raw coordinates, because the masks are
					// tested in the field view's own pixel space.
					showColorPickerDialog(event.getX(), event.getY());
					FlurryAgent.logEvent("ShowColorPicker From Edit");
				} else {
					showToast(getResources().getString(R.string.edit_haru_color_picker_msg),
							Toast.LENGTH_SHORT);
				}
			}
			result = false;
			break;
		default:
			result = false;
		}
		return result;
	}

	private void showColorPickerDialog(float x, float y) {
		// -1 means the touch hit no field, and then no picker opens.
		int touchedField = getTouchedImageOrder(x, y);
		if (touchedField != -1) {
			showColorPicker("" + touchedField, touchedField);
		}
	}

	/**
	 * Returns the index 0 to 3 of the first mask with a non-transparent pixel at the touch point.
	 * Returns -1 when the touch lies outside the frame or hits no mask. Masks are named
	 * "<base>_mask_<i>" and scaled to the frame's square, which the field views share.
	 */
	private int getTouchedImageOrder(float x, float y) {
		// The frame is laid out square in initViews, so its width serves as both dimensions of the
		// scaled masks.
		int pixels = mImageViewHaruIconFrame.getWidth();
		Rect touchRect = new Rect();
		mImageViewHaruIconFrame.getDrawingRect(touchRect);

		Bitmap[] maskBitmaps = new Bitmap[4];
		for (int i = 0; i < 4; i++) {
			// Looks up the mask drawable by name at run time, for example
			// "haru_basic_clover_mask_2" for field 2 of the default path.
			Bitmap original = BitmapFactory.decodeResource(getResources(),
					getResources().getIdentifier(
							mDayInstance.getHaruBasePath() + "_mask_" + i,
							"drawable", getPackageName()));
			// Scaling with no filtering keeps hard mask edges, so a pixel is either in a field or
			// not.
			maskBitmaps[i] = Bitmap.createScaledBitmap(original, pixels, pixels,
					false);
		}

		// When touched inside frame
		if (y > touchRect.top && y < touchRect.bottom && x < touchRect.right
				&& x > touchRect.left) {
			// Masks are tested in index order, so where two overlap the lower index wins.
			for (int i = 0; i < 4; i++) {
				// Any non-zero ARGB value counts as a hit; only fully transparent black pixels
				// (value 0) are treated as empty.
				if (maskBitmaps[i].getPixel((int) x, (int) y) != 0) {
					maskBitmaps[i].recycle();
					return i;
				}
			}
		}
		return -1;
	}

	private void initViews() {
		
		mTextViewFloatingTitle = (TextView) findViewById(R.id.textView_floating_title);
		
		// Views are found by building resource id names with an index suffix, so the layout must
		// define ids ending in _0, _1 and so on.
		for (int i = 0; i < 2; i++) {
			mImageViewFloatingMenu[i] = (ImageView) findViewById(getResources()
					.getIdentifier("imageView_floating_menu_" + i, "id",
							getPackageName()));

		}

		if (mCalledActivityName.equals("DayViewActivity")) {
			mImageViewFloatingMenu[1].setImageResource(R.drawable.selector_menu_day);
		} else if (mCalledActivityName.equals("MonthViewActivity")) {
			mImageViewFloatingMenu[1]
					.setImageResource(R.drawable.selector_menu_month);
		}


		mFLayoutHaruIcon = (FrameLayout) findViewById(R.id.layout_edit_haru_haru_icon);
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mFLayoutHaruIcon.getLayoutParams();
		// Exact densities only: mdpi gets a 40dip top margin, hdpi 50dip, xhdpi 80dip and any
		// other density falls back to 50dip.
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		if (densityDpi == DisplayMetrics.DENSITY_MEDIUM){
			flp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.common_40_dip), 0, 0);
		} else if (densityDpi == DisplayMetrics.DENSITY_HIGH){
			flp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.common_50_dip), 0, 0);
		} else if (densityDpi == DisplayMetrics.DENSITY_XHIGH){
			flp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.common_80_dip), 0, 0);
		} else {
			flp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.common_50_dip), 0, 0);
		}
		mFLayoutHaruIcon.setLayoutParams(flp);
		
		for (int i = 0; i < 4; i++) {
			mImageViewHaruIconField[i] = (ImageView) findViewById(getResources()
					.getIdentifier("imageView_edit_haru_haru_icon_field_" + i,"id", getPackageName()));
			// Each field is a square of screen width minus a margin: 60dip on mdpi, 20dip on
			// xhdpi, 40dip otherwise; a 480px hdpi screen where 40dip is 60px gives a 420px
			// square.
			ViewGroup.LayoutParams fieldParams = mImageViewHaruIconField[i].getLayoutParams();
			if (densityDpi == DisplayMetrics.DENSITY_MEDIUM){
				fieldParams.width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_60_dip);
				fieldParams.height = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_60_dip);
			} else if (densityDpi == DisplayMetrics.DENSITY_HIGH){
				fieldParams.width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_40_dip);
				fieldParams.height = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_40_dip);
			} else if (densityDpi == DisplayMetrics.DENSITY_XHIGH){
				fieldParams.width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_20_dip);
				fieldParams.height = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_20_dip);
			} else {
				fieldParams.width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_40_dip);
				fieldParams.height = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_40_dip);
			}
			mImageViewHaruIconField[i].setLayoutParams(fieldParams);

			// The description row widgets share index i with the field, so row i describes and
			// previews field i.
			mLayoutHaruDescriptionField[i] = (LinearLayout) findViewById(getResources()
					.getIdentifier("layout_edit_haru_description_field_" + i, "id",
							getPackageName()));
			mImageViewDescriptionHaruIconFrame[i] = (ImageView) findViewById(getResources()
					.getIdentifier("imageView_edit_haru_description_frame_" + i, "id",
							getPackageName()));
			mImageViewDescriptionHaruIconField[i] = (ImageView) findViewById(getResources()
					.getIdentifier("imageView_edit_haru_description_field_" + i, "id",
							getPackageName()));
			mEditTextDescriptionHaruIconField[i] = (EditText) findViewById(getResources()
					.getIdentifier("editText_edit_haru_description_" + i, "id",
							getPackageName()));
			mImageViewDescriptionClear[i] = (ImageView) findViewById(getResources()
					.getIdentifier("imageView_edit_haru_description_clear_" + i, "id",
							getPackageName()));

			// Each watcher keeps its index so its text lands in the matching slot of
			// mStrHaruDescriptions.
			mEditTextDescriptionHaruIconField[i].addTextChangedListener(new textWatcher(i));
		}
		
		// The frame follows the same sizing rule as the fields so that the masks scaled to its
		// width line up with touches on the fields.
		mImageViewHaruIconFrame = (ImageView) findViewById(R.id.imageView_edit_haru_haru_icon_frame);
		ViewGroup.LayoutParams frameParams = mImageViewHaruIconFrame.getLayoutParams();
		if (densityDpi == DisplayMetrics.DENSITY_MEDIUM){
			frameParams.width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_60_dip);
			frameParams.height = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_60_dip);
		} else if (densityDpi == DisplayMetrics.DENSITY_HIGH){
			frameParams.width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_40_dip);
			frameParams.height = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_40_dip);
		} else if (densityDpi == DisplayMetrics.DENSITY_XHIGH){
			frameParams.width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_20_dip);
			frameParams.height = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_20_dip);
		} else {
			frameParams.width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_40_dip);
			frameParams.height = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.common_40_dip);
		}
		mImageViewHaruIconFrame.setLayoutParams(frameParams);
	}

	private void setHaruContentFromData() {
		// Every drawable is named from the base path: "<base>_frame", "<base>_i",
		// "<base>_thumb_frame" and "<base>_thumb_i".
		mImageViewHaruIconFrame.setImageResource(getResources().getIdentifier(
				mDayInstance.getHaruBasePath() + "_frame", "drawable",
				getPackageName()));
		for (int i = 0; i < 4; i++) {
			// Show HaruIcon field and paint with color
			mImageViewHaruIconField[i].setImageResource(getResources()
					.getIdentifier(mDayInstance.getHaruBasePath() + "_" + i,
							"drawable", getPackageName()));
			mImageViewDescriptionHaruIconFrame[i]
					.setImageResource(getResources()
							.getIdentifier(mDayInstance.getHaruBasePath() + "_" + "thumb_frame",
									"drawable", getPackageName()));
			mImageViewDescriptionHaruIconField[i]
					.setImageResource(getResources()
							.getIdentifier(mDayInstance.getHaruBasePath() + "_" + "thumb_" + i,
									"drawable", getPackageName()));
			mImageViewDescriptionClear[i].setImageResource(R.drawable.haru_basic_clover_menu_close);
			// Setting the text fires the field's watcher, which copies the value into
			// mStrHaruDescriptions and shows or hides the clear icon.
			mEditTextDescriptionHaruIconField[i].setText(mDayInstance
					.getHaruDescriptions()[i]);

			// Filters are cleared when the path takes no tint or the stored color is null or
			// empty, so a previous icon's tint does not stay on the reused views.
			if (!HaruUtils.isAvailableTintColor(mDayInstance.getHaruBasePath())){
				mImageViewHaruIconField[i].setColorFilter(null);
				mImageViewDescriptionHaruIconField[i].setColorFilter(null);
			} else {
				if (mDayInstance.getTintColors()[i] != null && !mDayInstance.getTintColors()[i].equals("")) {
					setHaruFieldWithTintColor(i, mDayInstance.getTintColors()[i]);
				} else{
					mImageViewHaruIconField[i].setColorFilter(null);
					mImageViewDescriptionHaruIconField[i].setColorFilter(null);
				}
			}
		}
	}
	
	private void showStore(){
		// The flag is cleared first so that a later back press after returning from the store
		// closes normally.
		mShowStore = false;
		Intent intent = new Intent(this, StoreMainActivity.class);
		// The store gets the month and current path; its result comes back through
		// onActivityResult, which reloads the path.
		intent.putExtra("CurrentMonth", mDayInstance.getCurrentMonth());
		intent.putExtra("CurrentHaruPath", mDayInstance.getHaruBasePath());
		startActivityForResult(intent, ACTIVITY_REQUEST_STORE_MAIN);
		FlurryAgent.logEvent("ShowStore From Edit");
	}

	private String getHaruBasePathFromDB(Calendar calendar) {
		// Builds the month key: a calendar set to March 2014 (MONTH 2) formats as "2014-03".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		String date = formatter.format(calendar.getTime());

		// Both ids start at 1, so with no month row the icon and purchase lookups fall back to row
		// 1.
		int iconId = 1;
		int purchaseId = 1;

		String selection = "date = '" + date + "'";

		String haruBasePath = "";

		// These stay null wherever no month row or a null column exists; isExistDBContents later
		// reads those nulls as "no stored content".
		String[] tempDesc = new String[4];
		String[] tempTint = new String[4];

		Cursor cursorMonth = getApplicationContext().getContentResolver()
				.query(HaruContentProvider.CONTENT_URI_MONTH,
						new String[] { "haru_icon_id", "description1",
								"description2", "description3", "description4",
								"tint_color1", "tint_color2", "tint_color3",
								"tint_color4" }, selection, null,
						null);
		// Only the first matching row is read; the loop breaks after one pass.
		if (cursorMonth != null && cursorMonth.getCount() > 0) {
			while (cursorMonth.moveToNext()) {
				iconId = cursorMonth.getInt(0);
				// Columns 1 to 4 are descriptions and 5 to 8 are tints for fields 0 to 3.
				for (int i = 0; i < 4; i++) {
					// Non-null values also seed the edit arrays, so the current state starts equal
					// to the stored one.
					if (cursorMonth.getString(i + 1) != null){
						mStrHaruDescriptions[i] = cursorMonth.getString(i + 1);
						tempDesc[i] = cursorMonth.getString(i + 1);
					}
					if (cursorMonth.getString(i + 5) != null){
						mStrTintColors[i] = cursorMonth.getString(i + 5);
						tempTint[i] = cursorMonth.getString(i + 5);
					}
				}
				
				break;
			}
		}
		
		mDayInstance.setHaruDescriptions(tempDesc);
		mDayInstance.setTintColors(tempTint);
		
		if (cursorMonth != null) {
			cursorMonth.close();
		}

		// Appends the id to the icon content URI to address a single icon row.
		Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_HARUICON.toString()
				+ "/" + iconId);
		Cursor cursorHaru = getApplicationContext().getContentResolver()
				.query(uri, new String[] { "haru_icon_maker", "haru_icon_package",
						"haru_icon_name", "purchase_id" }, null, null, null);

		if (cursorHaru != null && cursorHaru.getCount() > 0) {
			while (cursorHaru.moveToNext()) {
				// The path joins maker, package and name with underscores, and the three parts are
				// kept separately for the insert lookup.
				haruBasePath = cursorHaru.getString(0) + "_"
						+ cursorHaru.getString(1) + "_"
						+ cursorHaru.getString(2);
				for (int i = 0; i < 3; i++) {
					mStrArrHaruPath[i] = cursorHaru.getString(i);
				}
				purchaseId = cursorHaru.getInt(3);
				break;
			}
		} else { // When the path couldn't be fetched, set default path
			// Default path
			haruBasePath = "haru_basic_clover";

			// Splitting "haru_basic_clover" on "_" gives "haru", "basic" and "clover", so the
			// default has exactly the three parts the array holds.
			String[] tempPath = haruBasePath.split("_");
			for (int j = 0; j < 3; j++) {
				mStrArrHaruPath[j] = tempPath[j].trim();
			}
		}
		if (cursorHaru != null) {
			cursorHaru.close();
		}
		
		// Check if the package is free
		if (!HaruUtils.isFreePackage(haruBasePath)){
			// Check if the package is purchased
			Uri pUri = Uri.parse(HaruContentProvider.CONTENT_URI_PURCHASE
					.toString()
					+ "/" + purchaseId);
			// Reads the purchase row tied to the icon; free packages skip this check.
			Cursor cursorPurchase = getApplicationContext().getContentResolver()
					.query(pUri, new String[] { "is_free", "order_id", "purchase_state" }, null, null, null);
			if (cursorPurchase != null && cursorPurchase.getCount() > 0) {
				while (cursorPurchase.moveToNext()) {
					 // With is_free -1, an empty order_id and a non-zero purchase_state, the icon
					 // is dropped back to the default path.
					 if (cursorPurchase.getInt(0) == -1
							 && cursorPurchase.getString(1).equals("")
							 && cursorPurchase.getInt(2) != 0){
						 haruBasePath = "haru_basic_clover";
					 }
					break;
				}
			}
			if (cursorPurchase != null) {
				cursorPurchase.close();
			}
		}
		return haruBasePath;
	}

	/**
	 * True when any stored description or tint is non-null, which happens only when a month row
	 * existed with a non-null column; all four null gives false and leads to an insert.
	 */
	private boolean isExistDBContents() {
		boolean result = true;
		for (int i = 0; i < 4; i++) {
			if (mDayInstance.getHaruDescriptions()[i] != null
					|| mDayInstance.getTintColors()[i] != null) {
				result = true;
				break;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * True when any field has a non-empty description or tint; four empty pairs give false, and
	 * then nothing is saved.
	 */
	private boolean isExistCurrentContents() {
		boolean result = true;
		for (int i = 0; i < 4; i++) {
			if (!mStrHaruDescriptions[i].equals("")
					|| !mStrTintColors[i].equals("")) {
				result = true;
				break;
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * True on the first field whose description or tint differs from the stored one; a null stored
	 * value never equals a string, so it counts as changed.
	 */
	private boolean needUpdate() {
		boolean result = true;

		// For example, stored "Run" and "#FF0000" for every field and the same current values give
		// false, and the update task then closes with no toast.
		for (int i = 0; i < 4; i++) {
			if (!mStrHaruDescriptions[i].equals(mDayInstance
					.getHaruDescriptions()[i])
					|| !mStrTintColors[i].equals(mDayInstance.getTintColors()[i])) {
				result = true;
				break;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Writes a new month row from the current edits, linked to the icon row found by its three
	 * path parts.
	 */
	private void insertHaruContentIntoDB() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		String date = formatter.format(mCurrentCalendar.getTime());

		// Both ids start at 0 and are set from the first icon row that matches.
		int iconId = 0;
		int bgId = 0;

		// The selection is built by joining the three path parts as quoted literals.
		String selection = "haru_icon_maker = '"
				+ mStrArrHaruPath[0] + "' and ";
		selection += "haru_icon_package = '"
				+ mStrArrHaruPath[1] + "' and ";
		selection += "haru_icon_name = '"
				+ mStrArrHaruPath[2] + "'";

		Cursor cursorHaru = getApplicationContext().getContentResolver()
				.query(HaruContentProvider.CONTENT_URI_HARUICON,
						new String[] { "_id", "bg_id" },
						selection, null, null);
		if (cursorHaru != null && cursorHaru.getCount() > 0) {
			while (cursorHaru.moveToNext()) {
				iconId = cursorHaru.getInt(0);
				bgId = cursorHaru.getInt(1);
				break;
			}
		} else {
			// -1 marks a missing icon row; then nothing is inserted and the method returns
			// normally.
			iconId = -1;
		}
		if (cursorHaru != null) {
			cursorHaru.close();
		}

		ContentValues monthValues = new ContentValues();

		if (iconId != -1) {
			monthValues.put("date", date);
			monthValues.put("haru_icon_id", iconId);
			// Each new row starts with haru_state 0.
			monthValues.put("haru_state", 0);
			monthValues.put("description1",
					mStrHaruDescriptions[0].trim());
			monthValues.put("description2",
					mStrHaruDescriptions[1].trim());
			monthValues.put("description3",
					mStrHaruDescriptions[2].trim());
			monthValues.put("description4",
					mStrHaruDescriptions[3].trim());
			// Unset tints are stored as "#FFFFFF", so an inserted row always has all four tint
			// columns filled.
			for (int k = 0; k < 4; k++) {
				if (!mStrTintColors[k].equals("")) {
					monthValues.put("tint_color" + (k + 1),
							mStrTintColors[k].trim());
				} else {
					monthValues.put("tint_color" + (k + 1),
							"#FFFFFF");
				}
			}
			// bg_id is copied from the icon row onto the month row.
			monthValues.put("bg_id", bgId);
			getContentResolver().insert(HaruContentProvider.CONTENT_URI_MONTH,
					monthValues);
		}
	}

	/**
	 * Updates the month row keyed by the "yyyy-MM" date; with no matching row, monthId stays 0 and
	 * nothing is written.
	 */
	private void updateHaruContentDB() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		String date = formatter.format(mCurrentCalendar.getTime());

		String selection = "date = '" + date + "'";

		int monthId = 0;
		Cursor cursor = getApplicationContext().getContentResolver().query(
				HaruContentProvider.CONTENT_URI_MONTH,
				new String[] { "_id" },
				selection, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				monthId = cursor.getInt(0);
				break;
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		ContentValues monthValues = new ContentValues();
		// Descriptions are written only when changed, but all four tints are written each time, so
		// an unset tint is saved as "".
		for (int i = 0; i < 4; i++) {
			if (!mStrHaruDescriptions[i].equals(mDayInstance.getHaruDescriptions()[i])) {
				monthValues.put("description" + (i + 1),
						mStrHaruDescriptions[i]);
			}
			monthValues.put("tint_color" + (i + 1),
					mStrTintColors[i]);
		}

		if (monthId != 0) {
			Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_MONTH
					.toString() + "/" + monthId);
			getContentResolver().update(uri, monthValues, null, null);
		}
	}

	private void showToast(String return_message, int length) {
		Toast toast = Toast.makeText(getApplicationContext(), return_message,
				length);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Both colors are parsed from shared constants, with the second used for the hint text of
	 * empty fields.
	 */
	private void setTextColorBase() {
		mTextViewFloatingTitle.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));
		for (int i = 0; i < 4; i++) {
			mEditTextDescriptionHaruIconField[i].setTextColor(Color
					.parseColor(HARU_BASIC_FONT_COLOR_1ST));
			mEditTextDescriptionHaruIconField[i].setHintTextColor(Color
					.parseColor(HARU_BASIC_FONT_COLOR_2ND));
		}
	}

	private void setListenerForViews() {
		// mContext is this activity, which implements both listener interfaces; these calls run on
		// every resume and replace the earlier listeners.
		mTextViewFloatingTitle.setOnClickListener((View.OnClickListener) mContext);
		for (int i = 0; i < 2; i++) {
			mImageViewFloatingMenu[i]
					.setOnClickListener((View.OnClickListener) mContext);
		}
		for (int i = 0; i < 4; i++) {
			mImageViewHaruIconField[i]
					.setOnTouchListener((View.OnTouchListener) mContext);
			mImageViewDescriptionClear[i]
					.setOnClickListener((View.OnClickListener) mContext);
		}
	}

	/**
	 * Shows the progress dialog while the path is fetched; on success the handler dismisses it and
	 * paints the views.
	 */
	private class FetchDatabaseWork extends
			AsyncTask<String, Void, Boolean> { // params, progress, result

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean result = false;
			try {
				// Fills mDayInstance and the edit arrays as a side effect of reading the path.
				mDayInstance
						.setHaruBasePath(getHaruBasePathFromDB(mCurrentCalendar));
				result = true;
			} catch (Exception e) {
				Log.e(TAG, "FetchDatabaseWork Error", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure no message is posted; only the progress dialog is dismissed.
			if (result) {
				// Success only posts QUERY; the handler both dismisses the dialog and calls
				// setHaruContentFromData.
				Message msg = new Message();
				msg.what = HANDLER_MSG_WHAT_EDITHARU_QUERY;
				handler.sendMessage(msg);
			} else {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Any exception during insert becomes a NONE message, so the activity still closes, only
	 * without the success toast.
	 */
	private class InsertDataTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... args) {
			boolean result = false;
			try {
				FlurryAgent.logEvent("InsertHaruContents From Edit");
				insertHaruContentIntoDB();
				result = true;
			} catch (Exception e) {
				Log.e(TAG, "InsertDataTask Error", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// INSERT on success and NONE on failure; both paths lead to finishActivity in the
			// handler.
			Message msg = new Message();
			if (result) {
				msg.what = HANDLER_MSG_WHAT_EDITHARU_INSERT;
				handler.sendMessage(msg);

			} else {
				msg.what = HANDLER_MSG_WHAT_EDITHARU_NONE;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Returns true only when something changed and the update ran without error; unchanged data
	 * also ends in NONE and closes with no toast.
	 */
	private class UpdateDataTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... args) {
			boolean result = false;
			try {
				if (needUpdate()) {
					FlurryAgent.logEvent("UpdateHaruContents From Edit");
					updateHaruContentDB();
					result = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "UpdateDataTask Error", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			Message msg = new Message();
			if (result) {
				msg.what = HANDLER_MSG_WHAT_EDITHARU_UPDATE;
				handler.sendMessage(msg);
			} else {
				msg.what = HANDLER_MSG_WHAT_EDITHARU_NONE;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Keeps one description slot in step with its EditText; the slot index is fixed when the
	 * watcher is made.
	 */
	private class textWatcher implements TextWatcher {

		private int listIndex;

		private textWatcher(int position) {
			listIndex = position;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Trimmed text is stored while the visibility test uses the raw text, so "  " shows
			// the clear icon yet stores "".
			mStrHaruDescriptions[listIndex] = s.toString().trim();
			if (!s.toString().equals("")) {
				mImageViewDescriptionClear[listIndex].setVisibility(View.VISIBLE);
			} else {
				mImageViewDescriptionClear[listIndex].setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}
	
	/**
	 * The key is the field index as a string, which colorChanged turns back into an index; an
	 * unset tint starts the picker at white.
	 */
	public void showColorPicker(String key, int fieldNumber) {

        new ColorPicker(mContext, this, key, mStrTintColors[fieldNumber]
                .equals("") ? Color.WHITE : Color
                .parseColor(mStrTintColors[fieldNumber]), Color.WHITE).show();
    }

    @Override
    public void colorChanged(String key, int color) {
        // Masking with 0xFFFFFF drops alpha, so 0xFF3366CC becomes "#3366CC", the form parseColor
        // and the database expect.
        String hexColor = String.format("#%06X", (0xFFFFFF & color));
        // The new color lives only in the edit array until a save writes it.
        mStrTintColors[Integer.parseInt(key)] = hexColor;
        setHaruFieldWithTintColor(Integer.parseInt(key), hexColor);
    }
    
    private void setHaruFieldWithTintColor(int index, String hexColor){
    	// White multiplies each pixel by 1 and so shows the drawable in its own colors, while any
    	// other color uses the single-argument setColorFilter, which is SRC_ATOP and paints every
    	// visible pixel in that flat color.
    	if (Color.parseColor(hexColor) == Color.WHITE) {
            mImageViewHaruIconField[index].setColorFilter(
                    Color.parseColor(hexColor), PorterDuff.Mode.MULTIPLY);

            // For the thumbnail filter
            mImageViewDescriptionHaruIconField[index].setColorFilter(
                    Color.parseColor(hexColor), PorterDuff.Mode.MULTIPLY);
        } else {
            mImageViewHaruIconField[index].setColorFilter(Color
                    .parseColor(hexColor));

            // For the thumbnail filter
            mImageViewDescriptionHaruIconField[index].setColorFilter(Color
                    .parseColor(hexColor));
        }
    }
}
