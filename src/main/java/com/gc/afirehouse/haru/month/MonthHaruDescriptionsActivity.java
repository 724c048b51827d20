/*
 * Shows one month's icon descriptions and that month's memos in two lists, and lets the user edit
 * or clear a single memo. onCreate sets the calendar from intent extras, then a background task
 * reads the month row, the icon-set row and the memo rows through the content provider. On success
 * the fetched memos are appended to the adapter's list and a handler message rebuilds the icon
 * items and refreshes both lists. A tap opens an edit dialog and a long press opens a delete
 * dialog. Both store the memo's position in mIndexMemo and run a save task that updates the
 * database and the list, then sends the same handler refresh.
 */
package com.gc.afirehouse.haru.month;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.ProgressDialog;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.guide.UsageGuideActivity;
import com.gc.afirehouse.haru.util.HaruUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MonthHaruDescriptionsActivity extends FragmentActivity 
	implements CommonVariables, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Used as the tag only in the error logs of the two background tasks.
	 */
	private final String TAG = "HaruDescriptionsDialogActivity";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private final int DIALOG_MEMO = 10000;
	private final int DIALOG_MEMO_DELETE = 10001;
	
	private Context mContext;
	private ProgressDialog mProgressDialog;
	
	private FetchDatabaseWork mAsyncTask;
	
	private ListView mListViewHaruItem;
	private ListView mListViewMonthMemo;
	private TextView mTextViewUsageGuideDisplay;
	
	/**
	 * One row of the icon list; the two resource ids are drawables looked up by name, and
	 * getIdentifier yields 0 when no drawable has that name.
	 */
	public class HaruItem {
		public int mResourceHaruIconFrame;
		public int mResourceHaruIconField;
		public String mBaseLinkHaruIcon;
		public String mStrHaruDescription;
	}
	
	/**
	 * mMemoOrder is 1 to 4 and picks the memoN column of the memo row; mMemoDate is the row's date
	 * string, used later to find that row again.
	 */
	public class MonthMemo {
		public String mMemoDate;
		public String mMemoTitle;
		public int mMemoOrder;
		public String mMemoContents;
	}
	
	private ArrayList<HaruItem> mArrListHaruItem = new ArrayList<HaruItem>();
	private HaruItemListCustomAdapter mAdapterHaruItem;
	
	private ArrayList<MonthMemo> mArrListMonthMemo = new ArrayList<MonthMemo>();
	/**
	 * Filled on the background thread, so the list the adapter shows is changed only on the UI
	 * thread.
	 */
	private ArrayList<MonthMemo> mArrListFetchedMonthMemo = new ArrayList<MonthMemo>();
	private HaruMonthMemoCustomAdapter mAdapterMonthMemo;
	
	/**
	 * Position in mArrListMonthMemo of the memo the open dialog acts on; onPrepareDialog sets it
	 * and SaveUpdateHaruMemo reads it.
	 */
	private int mIndexMemo = 0;
	
	private Calendar mMainCalendar = Calendar.getInstance();
	/**
	 * Indexed by icon slot 0 to HARU_MAX_COUNT-1; written by getHaruDataFromDB and read by
	 * makeHaruItemList and the icon adapter's getView.
	 */
	private String [] mStrHaruDescriptions = new String[HARU_MAX_COUNT];
	private String [] mStrTintColors = new String[HARU_MAX_COUNT];
	/**
	 * Prefix of the drawable names for the chosen icon set.
	 */
	private String mStrHaruBasePath = "";
	
	/**
	 * Created while the activity is constructed, so it runs on the main thread; it is sent after
	 * the fetch and after every save.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			makeHaruItemList();
			mAdapterMonthMemo.notifyDataSetChanged();
			
			// Once hidden, the memo list stays gone; nothing in this activity makes it visible
			// again.
			if(mArrListMonthMemo.size() == 0)
				mListViewMonthMemo.setVisibility(View.GONE);
			
			 // Loading Dialog 종료
			mProgressDialog.dismiss();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dialog_month_haru_descriptions);
		overridePendingTransition(R.anim.pull_down_in, R.anim.fade_out);
		
		mContext = this;

		// Create Loading Dialog
		mProgressDialog = new ProgressDialog(mContext);
		
		Intent i = getIntent();
		// MONTH is zero-based for Calendar, so an extra of 0 formats as month "01"; missing extras
		// give year 0, month 0, day 1. Only year and month reach the queries.
		mMainCalendar.set(
				i.getIntExtra("YEAR", 0),
				i.getIntExtra("MONTH", 0),
				i.getIntExtra("DAY", 1));
		
		initViews();
		
		// Each adapter keeps the very list object passed here, so filling that list and calling
		// notifyDataSetChanged is enough to redraw.
		mAdapterHaruItem = new HaruItemListCustomAdapter(this, mArrListHaruItem);
		mListViewHaruItem.setAdapter(mAdapterHaruItem);
		
		mAdapterMonthMemo = new HaruMonthMemoCustomAdapter(this, mArrListMonthMemo);
		mListViewMonthMemo.setAdapter(mAdapterMonthMemo);
		
		// Fetch Database
		mAsyncTask = new FetchDatabaseWork();
		// The fetch runs once per activity. getHaruDataFromDB appends to its memo list without
		// clearing it, and onPostExecute hands that list on to the adapter's.
		mAsyncTask.execute("");
		
		/* flurry analytics start */
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
		/* flurry analytics end */
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		/* flurry analytics start */
		FlurryAgent.onEndSession(this);
		/* flurry analytics end */
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Must run before the adapters are set, since it assigns the ListView fields they are attached
	 * to.
	 */
	private void initViews()
	{
		mListViewHaruItem = (ListView)findViewById(android.R.id.list);
		mListViewMonthMemo = (ListView)findViewById(R.id.listView_month_memo);		
		mTextViewUsageGuideDisplay = (TextView)findViewById(R.id.tv_settings_usage_guide_display);
		
		mTextViewUsageGuideDisplay.setOnClickListener(this);
		mListViewMonthMemo.setOnItemClickListener(this);
		mListViewMonthMemo.setOnItemLongClickListener(this);
	}
	
	/**
	 * onPreExecute shows the progress dialog on the UI thread. Any exception from the queries is
	 * logged and turns into false, and then only the dialog is dismissed, leaving both lists
	 * empty.
	 */
	private class FetchDatabaseWork extends AsyncTask<String, Void, Boolean> {
		 @Override
		 protected void onPreExecute() {
			 mProgressDialog.show();
		 }
		 @Override
		 protected Boolean doInBackground(String... strings) {
			 Boolean result = false;
			 try{
				 Log.d("FetchDatabaseWork", "doInBackground");

				 getHaruDataFromDB();
				 
				 result = true;
			 } catch (Exception e) {
				 Log.e(TAG, "FetchDatabaseWork Error", e);
			 }
			 return result;
		 }
		 
		 @Override
		 protected void onPostExecute(Boolean success) {
			 if (success) {
				 // Copies the background results into the adapter's list on the UI thread before
				 // the refresh message.
				 mArrListMonthMemo.addAll(mArrListFetchedMonthMemo);
				 handler.sendMessage(handler.obtainMessage());
			 } else {
				 mProgressDialog.dismiss();
			 }
		 }
	 }
	
	/**
	 * Runs on the background thread. It fills the description, tint and base-path fields and a
	 * memo list of its own, which the fetch task hands on to the adapter's list on the UI thread.
	 */
	private void getHaruDataFromDB() {
		
		// "yyyy-MM" gives an exact key for the month table and a prefix for the memo table's LIKE,
		// which matches every date string that starts with that month.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        String date = sdf.format(mMainCalendar.getTime());
		String selectionMonthRow = "date = '" + date + "'";
		String selectionMonth = "date like '" + date + "%'";
		
		// Icon set id used when the month has no row.
		int haruid = 1;
		
		String[] projection1 = new String[] {
				"haru_icon_id",
				"description1",
				"description2",
				"description3",
				"description4",
				"tint_color1",
				"tint_color2",
				"tint_color3",
				"tint_color4"
		};
		
		Cursor cursorMonth = getContentResolver().query(
				HaruContentProvider.CONTENT_URI_MONTH,
				projection1,
				selectionMonthRow,
				null,
				null);
		
		// Only the first month row is read. Column 0 is the icon id, columns 1 to 4 are
		// descriptions and 5 to 8 are tints, which match i + 1 and i + 5 when HARU_MAX_COUNT is 4.
		// A null description becomes "" and a null tint becomes "#FFFFFF", which getView treats as
		// no tint. With no row the arrays keep null entries, and both readers check for null.
		if (cursorMonth != null && cursorMonth.getCount() > 0 && cursorMonth.moveToNext()) {
			haruid = cursorMonth.getInt(0);
			for(int i=0;i<HARU_MAX_COUNT;i++) {
				if (cursorMonth.getString(i + 1) != null)
					mStrHaruDescriptions[i] = cursorMonth.getString(i + 1);
				else
					mStrHaruDescriptions[i] = "";
				
				if (cursorMonth.getString(i + 5) != null)
					mStrTintColors[i] = cursorMonth.getString(i + 5);
				else
					mStrTintColors[i] = "#FFFFFF";
			}
		}
		if (cursorMonth != null) {
			cursorMonth.close();
		}
		
		// The icon row is addressed by appending its id to the provider URI.
		Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_HARUICON.toString() + "/" + haruid);
		
		String[] projection2 = new String[] {
				"haru_icon_maker",
				"haru_icon_package",
				"haru_icon_name",
				"purchase_id"
		};
		
		Cursor cursorHaru = getContentResolver().query(
				uri,
				projection2,
				null,
				null,
				null);
		
		// The base path is maker_package_name. A null or empty cursor falls back to the basic
		// clover set.
		if (cursorHaru != null && cursorHaru.getCount() > 0) {
			if (cursorHaru.moveToNext()) {
				mStrHaruBasePath = cursorHaru.getString(0) + "_" + cursorHaru.getString(1) + "_" + cursorHaru.getString(2);
			}
		}
		else {
			mStrHaruBasePath = "haru_basic_clover";
		}
		
		if (cursorHaru != null) {
			cursorHaru.close();
		}
		
		// Ascending date keeps memos in day order; within a day they come in slot order 1 to 4.
		String orderBy = "date asc";
		
		String[] projection3 = new String[] {
				"date",
				"memo1",
				"memo2",
				"memo3",
				"memo4"
		};
		
		Cursor cursorMemo = getContentResolver().query(
				HaruContentProvider.CONTENT_URI_MEMO,
				projection3,
				selectionMonth,
				null,
				orderBy);
		
		if (cursorMemo != null && cursorMemo.getCount() > 0) {
			// Each row gives one MonthMemo per non-empty memo column. For example, a row with
			// memo1 "a" and memo3 "b" gives two items, with orders 1 and 3 and titles ending in "
			// 1" and " 3".
			while (cursorMemo.moveToNext()) {
				for(int i=0; i<4; i++) {
					if (cursorMemo.getString(i + 1) != null && !cursorMemo.getString(i + 1).equals("")) {
						MonthMemo item = new MonthMemo();
						item.mMemoDate = cursorMemo.getString(0);
						item.mMemoTitle = cursorMemo.getString(0) + ", " + getResources().getString(R.string.plan_memo_title) + " " + (i + 1);
						item.mMemoOrder = i + 1;
						item.mMemoContents = cursorMemo.getString(i + 1);
						mArrListFetchedMonthMemo.add(item);
					}
				}
			}
		}
		
		if (cursorMemo != null) {
			cursorMemo.close();
		}
	}
	
	/**
	 * Runs on the UI thread from the handler. Clearing first keeps the refresh after each save
	 * from duplicating rows. Slot i uses the drawables basePath_thumb_frame and basePath_thumb_i,
	 * and an empty or missing description shows the default store string.
	 */
	private void makeHaruItemList() {
		
		mArrListHaruItem.clear();
		
		for(int i=0; i<HARU_MAX_COUNT; i++) {
			HaruItem item = new HaruItem();
			item.mResourceHaruIconFrame = getResources().getIdentifier(mStrHaruBasePath + "_thumb_frame", "drawable", getPackageName());
			item.mResourceHaruIconField = getResources().getIdentifier(mStrHaruBasePath + "_thumb_" + i, "drawable", getPackageName());
			item.mBaseLinkHaruIcon = mStrHaruBasePath;
			if (mStrHaruDescriptions[i] != null && !mStrHaruDescriptions[i].equals(""))
				item.mStrHaruDescription = mStrHaruDescriptions[i];
			else
				item.mStrHaruDescription = getResources().getString(R.string.store_auto_description);
			mArrListHaruItem.add(item);
		}
		
		mAdapterHaruItem.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		
		// Only the usage-guide text view is registered with this listener.
		switch(vId) {
		case R.id.tv_settings_usage_guide_display:			// 사용방법 팝업 보이기
			Intent intent = new Intent(this, UsageGuideActivity.class);
			intent.putExtra("CallActivity", getClass().getSimpleName());
			startActivityForResult(intent, ACTIVITY_REQUEST_SETTINGS_GUIDE);
			
			/* flurry analytics start */
			FlurryAgent.logEvent("ShowUsage From Month");
			/* flurry analytics end */
			
			break;
		}
	}
	
	/**
	 * showDialog calls this once per id and reuses the returned dialog, so per-memo content is
	 * filled in onPrepareDialog. messageDialog and alertDialog are only aliases of dialog, and an
	 * unknown id returns a dialog with no content.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = new Dialog(this,R.style.Theme_SharePreviewDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Dialog messageDialog;		// Haru Speech Bubble Dialog
		final Dialog alertDialog;		// 삭제 확인용 Dialog
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		switch(id) {
		case DIALOG_MEMO:
			messageDialog = dialog;
			View v = inflater.inflate(R.layout.activity_dialog_sns_message, null);
			messageDialog.setContentView(v);
			break;
			
		case DIALOG_MEMO_DELETE:
			alertDialog = dialog;
			View v1 = inflater.inflate(R.layout.layout_alert_dialog, null);
			alertDialog.setContentView(v1);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		// The bundle comes from showDialog in onItemClick or onItemLongClick. The listeners below
		// are set again on every prepare, so they act on the memo being shown.
		mIndexMemo = bundle.getInt("Position");
		
		switch(id) {
		case DIALOG_MEMO:
			/* Dialog Control */
			TextView textViewDialog = (TextView)dialog.findViewById(R.id.textView_sns_title);
			Button btnDialogCancel = (Button)dialog.findViewById(R.id.btn_sns_cancel);
			Button btnDialogOK = (Button)dialog.findViewById(R.id.btn_sns_ok);
			
			final EditText editMemo = (EditText)dialog.findViewById(R.id.editText_sns_message);
			
			textViewDialog.setText(bundle.getString("Title"));
			
			editMemo.setText(bundle.getString("Contents"));
			// Places the cursor after the existing text.
			editMemo.setSelection(bundle.getString("Contents").length());
			
			// 취소 버튼
			btnDialogCancel.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			// 저장 버튼
			btnDialogOK.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Save Memo
					SaveUpdateHaruMemo saveTask = new SaveUpdateHaruMemo();
					// The text is trimmed, and saving blank text takes the same path as delete:
					// the column is cleared and the item removed.
					saveTask.execute(editMemo.getEditableText().toString().trim());
					dialog.dismiss();
					
					/* flurry analytics start */
					FlurryAgent.logEvent("SaveUpdateMemo From Month");
					/* flurry analytics end */
				}
			});
			
			break;
			
		case DIALOG_MEMO_DELETE:
			final Dialog alertDialog = dialog;
			
			TextView textViewMessageDialog = (TextView)dialog.findViewById(R.id.textView_dialog_msg);
			
			textViewMessageDialog.setText(bundle.getString("Title") + "\n" + getResources().getString(R.string.plan_memo_delete));
			textViewMessageDialog.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));
			
			Button dialogCancelButton = (Button)dialog.findViewById(R.id.btn_dialog_cancel);
			dialogCancelButton.setText(getResources().getString(R.string.exit_dialog_cancel));
			
			Button dialogOKButton = (Button)dialog.findViewById(R.id.btn_dialog_ok);
			dialogOKButton.setText(getResources().getString(R.string.exit_dialog_ok));
			
			// 취소 버튼
			dialogCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			
			// 삭제 버튼
			dialogOKButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Save Memo
					SaveUpdateHaruMemo saveTask = new SaveUpdateHaruMemo();
					// Deleting writes an empty string into the memo column; the row itself stays.
					saveTask.execute("");
					alertDialog.dismiss();
					
					/* flurry analytics start */
					FlurryAgent.logEvent("DeleteMemo From Month");
					/* flurry analytics end */
				}
			});
			
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mArrListMonthMemo directly, because the memo adapter reads its rows
		// from that list.
		Bundle b = new Bundle();
		b.putInt("Position", position);
		MonthMemo item = mArrListMonthMemo.get(position);
		b.putString("Title", item.mMemoTitle);
		b.putString("Contents", item.mMemoContents);
		showDialog(DIALOG_MEMO, b);
		
		/* flurry analytics start */
		FlurryAgent.logEvent("ShowMemo From Month");
		/* flurry analytics end */
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle b = new Bundle();
		b.putInt("Position", position);
		MonthMemo item = mArrListMonthMemo.get(position);
		b.putString("Title", item.mMemoTitle);
		b.putString("Contents", item.mMemoContents);
		showDialog(DIALOG_MEMO_DELETE, b);
		
		// Returning true consumes the long press, so onItemClick is not fired as well.
		return true;
	}
	
	/**
	 * Takes one argument, the new memo text, where empty means clear. It finds the _id of the row
	 * for the memo's date and updates the column only when a row exists (rowid > 0). The list
	 * changes and the refresh happen even when no row was found.
	 */
	private class SaveUpdateHaruMemo extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected Boolean doInBackground(final String... strings) {
			Boolean result = false;
			try{
				
				String selection = "date = '" + mArrListMonthMemo.get(mIndexMemo).mMemoDate + "'";
				String[] projection = new String[] {
						"_id"
				};
				
				int rowid = 0;
				Cursor cursorMemo = getContentResolver().query(
						HaruContentProvider.CONTENT_URI_MEMO,
						projection,
						selection,
						null,
						null);
				
				if (cursorMemo != null && cursorMemo.getCount() > 0) {
					if (cursorMemo.moveToNext()) {
						rowid = cursorMemo.getInt(0);
					}
				}
				
				if (cursorMemo != null) {
					cursorMemo.close();
				}
				
				ContentValues values = new ContentValues();
				if (rowid > 0) {
					// The column name is built from the order, so order 3 writes memo3. The update
					// uses the date selection, so every row with that date is changed.
					values.put("memo" + mArrListMonthMemo.get(mIndexMemo).mMemoOrder, strings[0].trim());
					mContext.getContentResolver().update(HaruContentProvider.CONTENT_URI_MEMO, values, selection, null);
				}
				
				// The adapter's list is changed on the UI thread, ahead of the refresh that
				// onPostExecute sends.
				runOnUiThread(new Runnable() {
					public void run() {
						// Blank text removes the item, shifting later positions down. Otherwise a
						// new MonthMemo copying date, title and order replaces the old one at the
						// same index.
						if (strings[0].trim().equals(""))
							mArrListMonthMemo.remove(mIndexMemo);
						else {
							MonthMemo item = new MonthMemo();
							item.mMemoDate = mArrListMonthMemo.get(mIndexMemo).mMemoDate;
							item.mMemoTitle = mArrListMonthMemo.get(mIndexMemo).mMemoTitle;
							item.mMemoOrder = mArrListMonthMemo.get(mIndexMemo).mMemoOrder;
							item.mMemoContents = strings[0].trim();
							mArrListMonthMemo.set(mIndexMemo, item);
						}
					}
				});
				
				result = true;
			} catch (Exception e) {
				Log.e(TAG, "SaveUpdateHaruValue Error", e);
			}
			return result;
		}
		 
		@Override
		protected void onPostExecute(Boolean success) {
			// Sent whether or not the save succeeded; the refresh rebuilds the icon list and hides
			// the memo list if its last memo was removed.
			handler.sendMessage(handler.obtainMessage());
		}
	}
	
	/**
	 * getItem returns the position rather than the HaruItem. Row views are reused through
	 * convertView, so every view property is set again on each call.
	 */
	private class HaruItemListCustomAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<HaruItem> mItemList;
		
		public HaruItemListCustomAdapter(Context c, ArrayList<HaruItem> list) {
			
			mContext = c;
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItemList = list;
		}
		
		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			
			if (convertView == null) {
		       // convertView가 null인 경우만 새로 생성한다
				rowView = mInflater.inflate(R.layout.listview_row_month_haru_descriptions, parent, false);
		    }
			ImageView haruIconFrame = (ImageView)rowView.findViewById(R.id.imageView_month_haru_desc_icon_frame);
			ImageView haruIconField = (ImageView)rowView.findViewById(R.id.imageView_month_haru_desc_icon_field);
			TextView haruDescription = (TextView)rowView.findViewById(R.id.textView_month_haru_description);
			
			haruIconFrame.setImageResource(mItemList.get(position).mResourceHaruIconFrame);
			haruIconField.setImageResource(mItemList.get(position).mResourceHaruIconField);
			
			// A tint is applied only when HaruUtils allows tinting for this icon set and the
			// stored color is set and not white. In every other case the filter is cleared, so a
			// reused row does not keep an earlier row's tint. The tint array is indexed by the
			// same slot as the row.
			if (HaruUtils.isAvailableTintColor(mItemList.get(position).mBaseLinkHaruIcon)) {
				if (mStrTintColors[position] != null && !mStrTintColors[position].equals("") && !mStrTintColors[position].equals("#FFFFFF")) {
					haruIconField.setColorFilter(Color.parseColor(mStrTintColors[position]));
				}
				else {
					haruIconField.setColorFilter(null);
				}
			}
			else {
				haruIconField.setColorFilter(null);
			}
			
			haruDescription.setText(mItemList.get(position).mStrHaruDescription);
			haruDescription.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));
			
			return rowView;
		}
	}
	
	/**
	 * getView reads the outer mArrListMonthMemo, not mItemList; onCreate passes that same list in,
	 * so the count and the rows agree. getItem returns null.
	 */
	private class HaruMonthMemoCustomAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<MonthMemo> mItemList;
		
		public HaruMonthMemoCustomAdapter(Context c, ArrayList<MonthMemo> list) {
			
			mContext = c;
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItemList = list;
		}
		
		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			
			if (convertView == null) {
		       // convertView가 null인 경우만 새로 생성한다
				rowView = mInflater.inflate(R.layout.listview_row_month_memo, parent, false);
		    }
			TextView title = (TextView)rowView.findViewById(R.id.tv_month_memo_title);			
			title.setText(mArrListMonthMemo.get(position).mMemoTitle);
			
			TextView subtitle = (TextView)rowView.findViewById(R.id.tv_month_memo_subtitle);
			subtitle.setText(mArrListMonthMemo.get(position).mMemoContents);
			
			return rowView;
		}
	}

}
