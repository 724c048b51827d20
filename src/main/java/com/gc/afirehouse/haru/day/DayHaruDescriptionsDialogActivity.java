/*
 * Shows a dialog-styled screen for one day that lists four rows, each pairing that month's icon,
 * description and tint color with the day's memo for that slot. onCreate reads the date from the
 * intent extras and starts FetchDatabaseWork, which queries three content provider URIs off the UI
 * thread and builds the row items. The handler then refreshes the adapter and dismisses the
 * progress dialog. Tapping a row opens an edit dialog, and long-pressing a filled row opens a
 * delete dialog. Both dialogs run SaveUpdateHaruMemo, which writes one memo column and then
 * reaches the same handler. The four-slot arrays are shared by the tasks, the adapter and the
 * dialogs, always indexed by row position 0 to 3.
 */
package com.gc.afirehouse.haru.day;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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

/**
 * Uses managed dialogs: onCreateDialog builds a dialog once per id, and onPrepareDialog refills it
 * every time showDialog is called with a new bundle.
 */
public class DayHaruDescriptionsDialogActivity extends FragmentActivity implements CommonVariables, OnClickListener, OnItemClickListener, OnItemLongClickListener {
    private final String TAG = "DayHaruDescriptionsDialogActivity";

    // 메모 작성, 수정 다이얼로그
    private final int DIALOG_MEMO = 10000;
    // 메모 삭제 다이얼로그
    private final int DIALOG_MEMO_DELETE = 10001;

    private Context mContext;

    private ListView mListViewHaruItem;
    private HaruItemListCustomAdapter mAdapterHaruItem;
    /**
     * This exact list instance is handed to the adapter, so it is changed only in onPostExecute on
     * the UI thread and is followed by notifyDataSetChanged.
     */
    private ArrayList<HaruItem> mArrListHaruItem = new ArrayList<HaruItem>();
    private ArrayList<HaruItem> mArrListFetchedHaruItem = new ArrayList<HaruItem>();

    private TextView mTextViewUsageGuideDisplay;

    /**
     * Set from the intent extras in onCreate. The fetch formats it as yyyy-MM for the month table
     * and as yyyy-MM-dd for the memo table, and the save task uses the same day format.
     */
    private Calendar mMainCalendar = Calendar.getInstance();

    private ProgressDialog mProgressDialog;
    private FetchDatabaseWork mAsyncTask;

    /**
     * Slots stay null until a matching month row is read. makeHaruItemList and the adapter check
     * for null or empty before using them.
     */
    private String[] mStrHaruDescriptions = new String[4];
    /**
     * A null tint column is stored as "#FFFFFF", which the adapter treats the same as no tint.
     */
    private String[] mStrTintColors = new String[4];
    private String mStrHaruBasePath = "";
    /**
     * Slot i mirrors database column memo(i+1). It is written both by the fetch and by
     * SaveUpdateHaruMemo, so the adapter shows a saved memo without a refetch.
     */
    private String[] mStrHaruMemos = new String[4];
    /**
     * Set by onPrepareDialog from the bundle's "Position" and read later by the save task. For
     * example, position 2 selects column memo3 and slot 2.
     */
    private int mIndexMemo = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_day_haru_descriptions);
        overridePendingTransition(R.anim.pull_down_in, R.anim.fade_out);

        mContext = this;
        mProgressDialog = new ProgressDialog(mContext);

        Intent intent = getIntent();

        // Calendar months are zero-based. Missing extras fall back to year 0, month 0 and day 1.
        mMainCalendar.set(intent.getIntExtra("YEAR", 0), intent.getIntExtra("MONTH", 0), intent.getIntExtra("DAY", 1));

        initViews();

        // The adapter is attached while the list is still empty, so the screen shows no rows until
        // the fetch finishes.
        mAdapterHaruItem = new HaruItemListCustomAdapter(this, mArrListHaruItem);
        mListViewHaruItem.setAdapter(mAdapterHaruItem);

        mAsyncTask = new FetchDatabaseWork();
        // The string argument is ignored by doInBackground.
        mAsyncTask.execute("");

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();
    }


    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void initViews() {
        mListViewHaruItem = (ListView) findViewById(android.R.id.list);

        mTextViewUsageGuideDisplay = (TextView) findViewById(R.id.tv_settings_usage_guide_display);
        mTextViewUsageGuideDisplay.setOnClickListener(this);

        mListViewHaruItem.setOnItemClickListener(this);
        mListViewHaruItem.setOnItemLongClickListener(this);
    }


    /**
     * Runs three queries in a fixed order: the month row gives the icon id, descriptions and
     * colors; that id selects the icon row; and the day row gives the memos. If no month row
     * exists, haruId stays 1 and the description and color arrays keep their previous contents.
     */
    private void getHaruDataFromDB() {
        SimpleDateFormat sdfMonth = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
        String dateMonth = sdfMonth.format(mMainCalendar.getTime());
        String dateDay = sdfDay.format(mMainCalendar.getTime());

        String selectionMonth = "date = '" + dateMonth + "'";
        String selectionDay = "date = '" + dateDay + "'";

        int haruId = 1;

        Cursor cursorMonth = mContext.getContentResolver().query(
                HaruContentProvider.CONTENT_URI_MONTH,
                new String[] {"haru_icon_id",
                        "description1", "description2", "description3", "description4",
                        "tint_color1", "tint_color2", "tint_color3", "tint_color4"},
                selectionMonth,
                null,
                null
        );

        if (cursorMonth != null && cursorMonth.getCount() > 0) {
            if (cursorMonth.moveToNext()) {
                haruId = cursorMonth.getInt(0);

                // Column 0 is haru_icon_id, columns 1 to 4 are descriptions and columns 5 to 8 are
                // tint colors. For example, i = 2 reads column 3 (description3) and column 7
                // (tint_color3).
                for (int i=0; i<4; i++) {
                    if (cursorMonth.getString(i+1) != null) {
                        mStrHaruDescriptions[i] = cursorMonth.getString(i+1);
                    } else {
                        mStrHaruDescriptions[i] = "";
                    }

                    if (cursorMonth.getString(i+5) != null) {
                        mStrTintColors[i] = cursorMonth.getString(i+5);
                    } else {
                        mStrTintColors[i] = "#FFFFFF";
                    }
                }
            }
        }

        if (cursorMonth != null) {
            cursorMonth.close();
        }

        // The icon id is appended as a path segment, so haruId 1 queries the icon URI followed by
        // "/1".
        Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_HARUICON.toString() + "/" + haruId);

        Cursor cursorHaru = mContext.getContentResolver().query(
                uri,
                new String[] {"haru_icon_maker", "haru_icon_package", "haru_icon_name", "purchase_id"},
                null,
                null,
                null
        );

        if (cursorHaru != null && cursorHaru.getCount() > 0) {
            if (cursorHaru.moveToNext()) {
                // Joins maker, package and name with underscores. makeHaruItemList appends
                // "_frame" or "_0" to "_3" to this base to find drawables.
                mStrHaruBasePath = cursorHaru.getString(0) + "_" + cursorHaru.getString(1) + "_" + cursorHaru.getString(2);
            }
        } else {
            // The fallback is used when the cursor is null or empty. When a row does exist, its
            // values are joined as they are.
            mStrHaruBasePath = "haru_basic_clover";
        }

        if (cursorHaru != null) {
            cursorHaru.close();
        }

        Cursor cursorMemo = mContext.getContentResolver().query(
                HaruContentProvider.CONTENT_URI_MEMO,
                new String[] {"memo1", "memo2", "memo3", "memo4"},
                selectionDay,
                null,
                null
        );

        // Only the first matching memo row is read. With no row, mStrHaruMemos keeps its earlier
        // values, which are null on the first fetch.
        if (cursorMemo != null && cursorMemo.getCount() > 0) {
            if (cursorMemo.moveToNext()) {
                for (int i=0; i<4; i++) {
                    if (cursorMemo.getString(i) != null) {
                        mStrHaruMemos[i] = cursorMemo.getString(i);
                    } else {
                        mStrHaruMemos[i] = "";
                    }
                }
            }
        }

        if (cursorMemo != null) {
            cursorMemo.close();
        }
    }


    /**
     * Runs on the background thread, so it fills a list of its own; the fetch task copies it into
     * the adapter's list on the UI thread. Always yields exactly four items, and item i pairs with
     * mStrHaruDescriptions[i], mStrTintColors[i] and mStrHaruMemos[i].
     */
    private void makeHaruItemList() {
        mArrListFetchedHaruItem.clear();

        getHaruDataFromDB();

        for (int i=0; i<4; i++) {
            HaruItem item = new HaruItem();

            // For example, the base "haru_basic_clover" resolves "haru_basic_clover_frame" and,
            // for i = 2, "haru_basic_clover_2". getIdentifier returns 0 when no drawable has that
            // name.
            item.mResourceHaruIconFrame = this.getResources().getIdentifier(mStrHaruBasePath + "_" + "frame", "drawable", this.getPackageName());
            item.mResourceHaruIconField = this.getResources().getIdentifier(mStrHaruBasePath + "_" + i, "drawable", this.getPackageName());
            item.mBaseLinkHaruIcon = mStrHaruBasePath;

            // A null or empty description is replaced by the store_auto_description string, so
            // every row shows some text.
            if (mStrHaruDescriptions[i] != null && !mStrHaruDescriptions[i].equals("")) {
                item.mStrHaruDescription = mStrHaruDescriptions[i];
            } else {
                item.mStrHaruDescription = getResources().getString(R.string.store_auto_description);
            }

            mArrListFetchedHaruItem.add(item);
        }
    }


    @Override
    public void onClick(View v) {
        // Only the usage guide text view is registered with this listener. The guide receives this
        // activity's simple class name under "CallActivity".
        switch (v.getId()) {
            case R.id.tv_settings_usage_guide_display:
                Intent intent = new Intent(this, UsageGuideActivity.class);
                intent.putExtra("CallActivity", this.getClass().getSimpleName());
                this.startActivityForResult(intent, ACTIVITY_REQUEST_SETTINGS_GUIDE);

                // Flurry
                FlurryAgent.logEvent("ShowUsage From Day");
                break;
            default:
                break;
        }
    }


    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        // Only the empty dialog shell and layout are set here, because a managed dialog is created
        // once per id and reused. Texts and button listeners must therefore be rebound in
        // onPrepareDialog. An id other than the two constants yields a dialog with no content.
        final Dialog dialog = new Dialog(this, R.style.Theme_SharePreviewDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView;

        switch (id) {
            case DIALOG_MEMO:
                dialogView = inflater.inflate(R.layout.activity_dialog_sns_message, null);
                dialog.setContentView(dialogView);
                break;
            case DIALOG_MEMO_DELETE:
                dialogView = inflater.inflate(R.layout.layout_alert_dialog, null);
                dialog.setContentView(dialogView);
                break;
        }

        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, final Dialog messageDialog, Bundle bundle) {
        // Set before the switch for both dialog types, so the save task writes to whichever row
        // was prepared most recently.
        mIndexMemo = bundle.getInt("Position");

        switch (id) {
            case DIALOG_MEMO:
                TextView textViewDialog = (TextView) messageDialog.findViewById(R.id.textView_sns_title);
                Button btnDialogCancel = (Button) messageDialog.findViewById(R.id.btn_sns_cancel);
                Button btnDialogOK = (Button) messageDialog.findViewById(R.id.btn_sns_ok);
                final EditText editMemo = (EditText) messageDialog.findViewById(R.id.editText_sns_message);

                textViewDialog.setText(bundle.getString("Title"));
                editMemo.setText(bundle.getString("Contents"));
                // Places the cursor at the end of the existing text. "Contents" is never null here
                // because onItemClick stores "" for a missing memo.
                editMemo.setSelection(bundle.getString("Contents").length());

                btnDialogCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                });

                btnDialogOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SaveUpdateHaruMemo memoTask = new SaveUpdateHaruMemo();
                        // The trimmed text is saved. Submitting an empty box stores "", which the
                        // adapter hides just as it does after a delete.
                        memoTask.execute(editMemo.getEditableText().toString().trim());

                        // dialog 없애기
                        messageDialog.dismiss();

                        // Flurry
                        FlurryAgent.logEvent("SaveUpdateMemo From Day");
                    }
                });
                break;
            case DIALOG_MEMO_DELETE:
                TextView title = (TextView) messageDialog.findViewById(R.id.textView_dialog_msg);
                // Puts the memo title and the delete prompt on two lines.
                title.setText(bundle.getString("Title") + "\n" + getResources().getString(R.string.plan_memo_delete));
                title.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));

                Button cancelBtn = (Button) messageDialog.findViewById(R.id.btn_dialog_cancel);
                cancelBtn.setText(getResources().getString(R.string.exit_dialog_cancel));

                Button okBtn = (Button) messageDialog.findViewById(R.id.btn_dialog_ok);
                okBtn.setText(getResources().getString(R.string.exit_dialog_ok));

                cancelBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                });

                okBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SaveUpdateHaruMemo memoTask = new SaveUpdateHaruMemo();
                        // Deleting writes an empty string into this slot's memo column rather than
                        // removing the day's row, so the other three memos remain.
                        memoTask.execute("");

                        // dialog 없애기
                        messageDialog.dismiss();

                        // Flurry
                        FlurryAgent.logEvent("DeleteMemo From Day");
                    }
                });
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putInt("Position", position);
        // For example, position 0 gives the memo title followed by " 1".
        bundle.putString("Title", getResources().getString(R.string.plan_memo_title) + " " + (position + 1));

        // The slot is null when no memo row existed for the day at fetch time.
        if (mStrHaruMemos[position] == null) {
            bundle.putString("Contents", "");
        } else {
            bundle.putString("Contents", mStrHaruMemos[position].trim());
        }

        // 메모 작성/수정 다이얼로그
        showDialog(DIALOG_MEMO, bundle);

        // Flurry
        FlurryAgent.logEvent("ShowMemo From Day");
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Opens the delete dialog only when the row already has a memo, and then consumes the long
        // press so that the item click does not open the editor as well.
        if (mStrHaruMemos[position] != null && !mStrHaruMemos[position].equals("")) {
            Bundle bundle = new Bundle();
            bundle.putInt("Position", position);
            bundle.putString("Title", getResources().getString(R.string.plan_memo_title) + " " + (position + 1));
            bundle.putString("Contents", mStrHaruMemos[position].trim());

            // 메모 삭제 다이얼로그
            showDialog(DIALOG_MEMO_DELETE, bundle);
            return true;
        }

        return false;
    }


    /**
     * Reads icon resources and descriptions from its own list, but reads tint colors and memos
     * straight from the activity's arrays by position. The list order must therefore match the
     * array slots.
     */
    private class HaruItemListCustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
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
            // Reuses convertView. Every property this method changes is set in both branches (the
            // color filter is set or cleared, and the memo view is shown or hidden), so a recycled
            // row keeps no state from its previous position.
            View rowView = convertView;
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.listview_row_day_haru_descriptions, parent, false);
            }

            ImageView imageViewIconFrame = (ImageView) rowView.findViewById(R.id.imageView_day_haru_desc_icon_frame);
            ImageView imageViewIconField = (ImageView) rowView.findViewById(R.id.imageView_day_haru_desc_icon_field);
            TextView textViewDescription = (TextView) rowView.findViewById(R.id.textView_day_haru_description);
            TextView textViewMemo = (TextView) rowView.findViewById(R.id.textView_day_haru_memo);

            imageViewIconFrame.setImageResource(mItemList.get(position).mResourceHaruIconFrame);
            imageViewIconField.setImageResource(mItemList.get(position).mResourceHaruIconField);

            // A tint is applied only when HaruUtils allows tinting for this icon set and the color
            // is non-empty and not "#FFFFFF". For example, "#FF0000" gives a red filter, while
            // "#FFFFFF" clears it.
            if (HaruUtils.isAvailableTintColor(mItemList.get(position).mBaseLinkHaruIcon)
                    && mStrTintColors[position] != null
                    && !mStrTintColors[position].equals("")
                    && !mStrTintColors[position].equals("#FFFFFF")
                    ) {
                imageViewIconField.setColorFilter(Color.parseColor(mStrTintColors[position]));
            } else {
                imageViewIconField.setColorFilter(null);
            }

            textViewDescription.setText(mItemList.get(position).mStrHaruDescription);
            textViewDescription.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));
            if (mStrHaruMemos[position] != null && !mStrHaruMemos[position].equals("")) {
                textViewMemo.setVisibility(View.VISIBLE);
                textViewMemo.setText(mStrHaruMemos[position].trim());
            } else {
                textViewMemo.setVisibility(View.GONE);
            }

            return rowView;
        }
    }


    /**
     * Per-row data built by makeHaruItemList. The resource ids are 0 when getIdentifier found no
     * drawable.
     */
    public class HaruItem {
        public int mResourceHaruIconField;
        public int mResourceHaruIconFrame;
        public String mBaseLinkHaruIcon;
        public String mStrHaruDescription;
    }


    /**
     * Takes the memo text as its single argument. It finds the day's memo row, then inserts a new
     * row or updates the one existing memo column.
     */
    private class SaveUpdateHaruMemo extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Boolean doInBackground(String... textMemo) {
            try {
                SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
                String date = sdfDay.format(mMainCalendar.getTime());
                String selection = "date = '" + date + "'";

                // 0 stands for "no row found", since the value is only replaced when the query
                // returns a row.
                int memoId = 0;
                Cursor cursorMemo = mContext.getContentResolver().query(
                        HaruContentProvider.CONTENT_URI_MEMO,
                        new String[] {"_id"},
                        selection,
                        null, null);

                if (cursorMemo != null && cursorMemo.getCount() > 0) {
                    if (cursorMemo.moveToNext()) {
                        memoId = cursorMemo.getInt(0);
                    }
                }

                if (cursorMemo != null) {
                    cursorMemo.close();
                }

                ContentValues memoValues = new ContentValues();

                // A new row gets the date, this slot's memo and the deleted1 to deleted4 flags set
                // to 0, and the other memo columns are left unset. An existing row has only the
                // single memo(mIndexMemo+1) column updated, matched by the same date selection.
                if (memoId == 0) {
                    memoValues.put("date", date);
                    memoValues.put("memo" + (mIndexMemo + 1), textMemo[0].trim());
                    memoValues.put("deleted1", 0);
                    memoValues.put("deleted2", 0);
                    memoValues.put("deleted3", 0);
                    memoValues.put("deleted4", 0);

                    mContext.getContentResolver().insert(HaruContentProvider.CONTENT_URI_MEMO, memoValues);
                } else if (memoId > 0) {
                    memoValues.put("memo" + (mIndexMemo + 1), textMemo[0].trim());

                    mContext.getContentResolver().update(HaruContentProvider.CONTENT_URI_MEMO, memoValues, selection, null);
                }

                // Updated only after a successful write, so the adapter's memo text follows the
                // database when the handler refreshes the list.
                mStrHaruMemos[mIndexMemo] = textMemo[0].trim();
            } catch (Exception e) {
                Log.e(TAG, "SaveUpdateHaruValue Error", e);
                return false;
            }

            return true;
        }


        @Override
        protected void onPostExecute(Boolean completeFlag) {
            // Sends the same handler message whether or not the save succeeded. The refresh
            // therefore always runs, and the dismiss call also runs even though this task never
            // showed the progress dialog.
            handler.sendMessage(handler.obtainMessage());
        }
    }


    private class FetchDatabaseWork extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // This dialog is dismissed by the handler message after a successful fetch, or at
            // once after a failed one.
            mProgressDialog.show();
        }


        @Override
        protected Boolean doInBackground(String... args) {
            try {
                // Any exception from the queries or the resource lookups makes the task return
                // false.
                makeHaruItemList();
            } catch (Exception e) {
                Log.e(TAG, "FetchDatabaseWork Error", e);
                return false;
            }

            return true;
        }


        @Override
        protected void onPostExecute(Boolean completeFlag) {
            // On success, the fetched items are copied into the adapter's list here on the UI
            // thread, before the handler calls notifyDataSetChanged.
            if (completeFlag) {
                mArrListHaruItem.clear();
                mArrListHaruItem.addAll(mArrListFetchedHaruItem);
                handler.sendMessage(handler.obtainMessage());
            } else {
                mProgressDialog.dismiss();
            }
        }
    }


    /**
     * Created when the activity is constructed on the UI thread, so handleMessage runs there. Both
     * background tasks finish by posting to it.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            mAdapterHaruItem.notifyDataSetChanged();

            mProgressDialog.dismiss();
        }
    };
}
