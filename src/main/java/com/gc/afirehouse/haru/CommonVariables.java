/*
 * Collects shared constants in an interface, so a class that implements it, such as
 * CalendarDayCellData, uses them without qualification. It groups store product names and their
 * icon lists, bitmap sizes, calendar grid dimensions, colors, activity request and result codes,
 * dialog and Handler message codes, share and font settings, and social-network keys. Several
 * values are derived from others: result codes are offsets from a request base, DAY_MAX is the
 * product of the grid sides, and HARU_ICON_COUNT takes the lengths of the icon arrays. The share
 * folder path and the callback Uri call into Android when the interface is initialized.
 */
package com.gc.afirehouse.haru;

import android.net.Uri;
import android.os.Environment;

/**
 * Fields in an interface are implicitly public static final, so the modifiers written here add
 * nothing.
 */
public interface CommonVariables {
	
	/* Google Play Public Key */
	public static final String HARU_GOOGLE_PUBLIC_KEY_TEMP = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	public static final String[] HARU_GOOGLE_PUBLIC_KEY = {
		"YOUR_GOOGLE_PLAY_PUBLIC_KEY_PART_1",
		"YOUR_GOOGLE_PLAY_PUBLIC_KEY_PART_2",
		"YOUR_GOOGLE_PLAY_PUBLIC_KEY_PART_3",
		"YOUR_GOOGLE_PLAY_PUBLIC_KEY_PART_4",
		"YOUR_GOOGLE_PLAY_PUBLIC_KEY_PART_5",
		"YOUR_GOOGLE_PLAY_PUBLIC_KEY_PART_6"
	};

	/* SKU Definition */
	public static final String HARU_FIRST_DATE = "1960-00-01";
	public static final String HARU_LAST_DATE = "2060-11-31";
	public static final String HARU_ID = "haru";
	/**
	 * Product names are full literals, not concatenations of the ID constants, so changing
	 * HARU_ID, NINEGLORY_ID or a package ID leaves them unchanged.
	 */
	public static final String HARU_BASIC = "haru_basic";
	public static final String HARU_BASIC_CLOVER = "haru_basic_clover";
	public static final String NINEGLORY_ID = "nineglory";
	public static final String NINEGLORY_KOREANPATTERN = "nineglory_koreanpattern";
	public static final String NINEGLORY_KOREANPATTERN_001 = "nineglory_koreanpattern_001";
	public static final String NINEGLORY_KOREANPATTERN_002 = "nineglory_koreanpattern_002";
	public static final String NINEGLORY_KOREANPATTERN_003 = "nineglory_koreanpattern_003";
	public static final String NINEGLORY_KOREANPATTERN_004 = "nineglory_koreanpattern_004";
	public static final String NINEGLORY_KOREANPATTERN_005 = "nineglory_koreanpattern_005";
	public static final String NINEGLORY_KOREANPATTERN_006 = "nineglory_koreanpattern_006";
	public static final String NINEGLORY_KOREANPATTERN_008 = "nineglory_koreanpattern_008";
	public static final String NINEGLORY_KOREANPATTERN_013 = "nineglory_koreanpattern_013";
	public static final String NINEGLORY_KOREANPATTERN_020 = "nineglory_koreanpattern_020";
	public static final String NINEGLORY_KOREANPATTERN_025 = "nineglory_koreanpattern_025";
	public static final String NINEGLORY_KOREANPATTERN_213 = "nineglory_koreanpattern_213";
	public static final String NINEGLORY_KOREANPATTERN_214 = "nineglory_koreanpattern_214";
	public static final String HARU_ALICE = "haru_alice";
	public static final String HARU_ALICE_MIYA = "haru_alice_miya";
	public static final String HARU_ALICE_FBEE = "haru_alice_fbee";
	public static final String HARU_ALICE_BERRY = "haru_alice_berry";
	public static final String HARU_ALICE_HALLOWEEN = "haru_alice_halloween";
	public static final String HARU_ALICE_RETRO = "haru_alice_retro";
	public static final String HARU_ALICE_SPRING = "haru_alice_spring";
	public static final String HARU_ALICE_XMAS = "haru_alice_xmas";
	public static final String HARU_ALICE_SKYBALL = "haru_alice_skyball";
	public static final String HARU_ALICE_STAMP = "haru_alice_stamp";
	public static final String HARU_ALICE_MSPRING = "haru_alice_mspring";
	public static final String HARU_ALICE_GEOC = "haru_alice_geoc";
	public static final String HARU_ALICE_LETTERING = "haru_alice_lettering";

	/* Maker ID */
	public static final String BASIC_ID = "basic";
	public static final String KOREANPATTERN_ID = "koreanpattern";
	public static final String CLOVER_ID = "clover";
	public static final String HAPPY_ALICE_ID = "alice";
	
	/* Product ID */
	public static final String HARU_BASIC_PRODUCT_ID = "free_pack_haru_basic";
	
	/* Bitmap / Drawable Size Setting */
	public static final float BITMAP_DIP_DAY_HARU_ICON = 360f;
	public static final float BITMAP_DIP_EDIT_HARU_ICON = 280f;
	public static final float BITMAP_DIP_THUMB_HARU_ICON = 40f;
	/**
	 * These are the integer counterparts of the dip sizes above, with the same numbers: 360, 280
	 * and 40.
	 */
	public static final int BITMAP_SIZE_DAY_HARU_ICON = 360;
	public static final int BITMAP_SIZE_EDIT_HARU_ICON = 280;
	public static final int BITMAP_SIZE_THUMB_HARU_ICON = 40;
	public static final int PADDING_SIZE_MONTH_CELL = 6;
	
	/* Fragment Tags */
	public static final String TAG_MONTH_VIEW_FRAGMENT = "MonthViewFragment";
	public static final String TAG_DAY_VIEW_FRAGMENT = "DayViewFragment";
	
	/* CalendarView */
	public static final int DAY_COUNT = 7;
	public static final int WEEK_COUNT = 6;
	/**
	 * 7 × 6 = 42 cells, enough for a month grid of six full weeks.
	 */
	public static final int DAY_MAX = DAY_COUNT * WEEK_COUNT;

	/* Development */
	public static final int HARU_MAX_COUNT = 4;
	/**
	 * This color is written as #RRGGBB. The three font colors carry a leading FF alpha byte in
	 * #AARRGGBB form, which makes them fully opaque.
	 */
	public static final String HARU_MONTH_MEMO_COLOR = "#77a8e0";
	public static final String HARU_BASIC_FONT_COLOR_1ST = "#FF626B4C";
	public static final String HARU_BASIC_FONT_COLOR_2ND = "#FF7E7C4A";
	public static final String HARU_BASIC_FONT_COLOR_3RD = "#FFB9CA8F";

	/* Activity Request / Response */
	public static final int ACTIVITY_REQUEST_MAIN = 100;
	/**
	 * Result codes are offsets from their request base: MAIN 100 gives QUIT 101, and the month
	 * base 500 gives 600, 700 and 800 for switch, quit and selected day. Changing a base moves
	 * every code derived from it; with the current bases every code in this block is distinct.
	 */
	public static final int ACTIVITY_RESULT_MAIN_QUIT =  ACTIVITY_REQUEST_MAIN + 1;
	public static final int ACTIVITY_REQUEST_MONTH_FROM_DAY = 500;
	public static final int ACTIVITY_RESULT_MONTH_SWITCH = ACTIVITY_REQUEST_MONTH_FROM_DAY + 100;
	public static final int ACTIVITY_RESULT_MONTH_QUIT = ACTIVITY_REQUEST_MONTH_FROM_DAY + 200;
	public static final int ACTIVITY_RESULT_MONTH_SELECTED_DAY = ACTIVITY_REQUEST_MONTH_FROM_DAY + 300;
	public static final int ACTIVITY_REQUEST_EDIT_FROM_DAY = 1000;
	/**
	 * The base 1000 gives edit result 1001, share request 1100 and share result 1101. The month
	 * block at 2000 mirrors it with 2001, 2100 and 2101.
	 */
	public static final int ACTIVITY_RESULT_EDIT_TO_DAY = ACTIVITY_REQUEST_EDIT_FROM_DAY + 1;
	public static final int ACTIVITY_REQUEST_SHARE_FROM_DAY = ACTIVITY_REQUEST_EDIT_FROM_DAY + 100;
	public static final int ACTIVITY_RESULT_SHARE_TO_DAY = ACTIVITY_REQUEST_SHARE_FROM_DAY + 1;
	public static final int ACTIVITY_REQUEST_EDIT_FROM_MONTH = 2000;
	public static final int ACTIVITY_RESULT_EDIT_TO_MONTH = ACTIVITY_REQUEST_EDIT_FROM_MONTH + 1;
	public static final int ACTIVITY_REQUEST_SHARE_FROM_MONTH = ACTIVITY_REQUEST_EDIT_FROM_MONTH + 100;
	public static final int ACTIVITY_RESULT_SHARE_TO_MONTH = ACTIVITY_REQUEST_SHARE_FROM_MONTH + 1;
	public static final int ACTIVITY_REQUEST_SHARE_EMAIL = 3000;
	public static final int ACTIVITY_REQUEST_SHARE_TWITTER = 4000;
	/**
	 * Comes out as 4010. The SNS message results follow 4500 as 4501 and 4502.
	 */
	public static final int ACTIVITY_RESULT_SHARE_TWITTER = ACTIVITY_REQUEST_SHARE_TWITTER + 10;
	public static final int ACTIVITY_REQUEST_SHARE_SNS_MESSAGE = 4500;
	public static final int ACTIVITY_RESULT_SHARE_FROM_FACEBOOK = ACTIVITY_REQUEST_SHARE_SNS_MESSAGE + 1;
	public static final int ACTIVITY_RESULT_SHARE_FROM_TWITTER = ACTIVITY_REQUEST_SHARE_SNS_MESSAGE + 2;
	public static final int ACTIVITY_REQUEST_STORE_MAIN = 6000;
	/**
	 * The store block runs 6000, 6001, 6002 and 6003, each code one above the last.
	 */
	public static final int ACTIVITY_RESULT_STORE_MAIN = ACTIVITY_REQUEST_STORE_MAIN + 1;
	public static final int ACTIVITY_REQUEST_STORE_PREVIEW = ACTIVITY_REQUEST_STORE_MAIN + 2;
	public static final int ACTIVITY_RESULT_STORE_PREVIEW = ACTIVITY_REQUEST_STORE_PREVIEW + 1;
	public static final int ACTIVITY_REQUEST_SETTINGS_GUIDE = 7000;

	/* Activity Result Dialog ID */
	public static final int DIALOG_STORE_NOTICE = 824;
	/**
	 * The dialog IDs are plain distinct ints with no derivation.
	 */
	public static final int DIALOG_STORE_NOTICE_NOTBUY = 8244;
	public static final int DIALOG_STORE_ERROR = 1818;
	public static final int DIALOG_GUIDE_QUIT = 8282;
	
	/* Handler Result Code */
	public static final int HANDLER_MSG_WHAT_EDITHARU_QUERY = 5001;
	/**
	 * Handler what codes are grouped by range: 5001 to 5004 for the edit query, the 61xx, 62xx,
	 * 65xx and 67xx ranges for the store operations named, and 7001 for the day query.
	 */
	public static final int HANDLER_MSG_WHAT_EDITHARU_INSERT = 5002;
	public static final int HANDLER_MSG_WHAT_EDITHARU_UPDATE = 5003;
	public static final int HANDLER_MSG_WHAT_EDITHARU_NONE = 5004;
	public static final int HANDLER_MSG_WHAT_STORE_UPDATE_OK = 6100;
	public static final int HANDLER_MSG_WHAT_STORE_UPDATE_EXCEPTION = 6101;
	public static final int HANDLER_MSG_WHAT_STORE_UPDATE_NOTBUY = 6102;
	public static final int HANDLER_MSG_WHAT_STORE_UPDATE_NO = 6103;
	public static final int HANDLER_MSG_WHAT_STORE_NETWORK_EXCEPTION = 6104;
	public static final int HANDLER_MSG_WHAT_STORE_GET_HARU_SUCCESS = 6201;
	public static final int HANDLER_MSG_WHAT_STORE_GET_HARU_FAIL = 6202;
	public static final int HANDLER_MSG_WHAT_STORE_QUERY_INVEN_FINISHED = 6501;
	public static final int HANDLER_MSG_WHAT_STORE_NOQUERY_INVEN_FINISHED = 6502;
	public static final int HANDLER_MSG_WHAT_STORE_UPDATE_PURCHASE_SUCCESS = 6701;
	public static final int HANDLER_MSG_WHAT_STORE_UPDATE_PURCHASE_FAIL = 6702;
	public static final int HANDLER_MSG_WHAT_DAY_QUERY_SUCCESS = 7001;
	
	/* Share Menu String ID */
	public static final String SNS_NAME_FACEBOOK = "Facebook";
	public static final String SNS_NAME_TWITTER = "Twitter";
	/**
	 * Evaluated once, when the interface is first initialized, from the external storage root. The
	 * trailing slash lets a file name be appended directly.
	 */
	public static final String FILE_PATH_MONTH_SHARE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/haru/";
	
	/* Font Pre-defined Name */
	public static final String TYPE_FACE_NANUM_PEN = "fonts/NanumPen.otf";
	public static final String TYPE_FACE_NANUM_BRUSH = "fonts/NanumBrush.otf";
	
	/* Social Network Twitter Key */
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET"; 
	public static final String TWITTER_ACCESS_TOKEN = "YOUR_TWITTER_ACCESS_TOKEN";
	public static final String TWITTER_ACCESS_TOKEN_SECRET = "YOUR_TWITTER_ACCESS_TOKEN_SECRET";
	/**
	 * Parsed once at initialization and shared by every user of the constant.
	 */
	public static final Uri TWITTER_CALLBACK_URL = Uri.parse("haru://twitter");
	
	/* Social Network Twitter Thread Access Message */
	public static final int HANDLER_MSG_WHAT_TWITTER_REQUEST_TOKEN_SUCCESS = 4100;
	/**
	 * Each failure code is one below its success code: 4100 and 4099 for the request token, 4110
	 * and 4109 for the image upload.
	 */
	public static final int HANDLER_MSG_WHAT_TWITTER_REQUEST_TOKEN_FAIL = 4099;
	public static final int HANDLER_MSG_WHAT_TWITTER_UPLOAD_IMAGE_SUCCESS = 4110;
	public static final int HANDLER_MSG_WHAT_TWITTER_UPLOAD_IMAGE_FAIL = 4109;
	public static final int HANDLER_MSG_WHAT_TWITTER_ACCESS_TOKEN = 4101;
	
	/* GooglePlay IAB */
	public static final int RC_REQUEST = 10001;
	
	/* Share Buttons */
	public static final int SHARE_BTN_COUNT = 3;
	
	/* Haru Maker Package Array for Makepack */
	public static final String[] HARU_MAKER_PACKAGE = {HARU_BASIC, NINEGLORY_KOREANPATTERN, HARU_ALICE};
	/**
	 * The trailing comma adds no element, so the array holds one name.
	 */
	public final static String[] HARU_BG_DRAWABLES = {"backrepeat",};
	/**
	 * Holds HARU_BASIC and NINEGLORY_KOREANPATTERN. HARU_ALICE is in HARU_MAKER_PACKAGE but not in
	 * this list.
	 */
	public static final String[] HARU_FREE_PACKAGE_LIST = {
		HARU_BASIC,
		NINEGLORY_KOREANPATTERN
	};
	/**
	 * The three store-list arrays are two long each and line up by index. Entry 0 is NINEGLORY_ID
	 * with KOREANPATTERN_ID and the nineglory koreanpattern product; entry 1 is HARU_ID with
	 * HAPPY_ALICE_ID and the haru alice product. Adding a store entry means adding to all three at
	 * the same index.
	 */
	public static final String[] HARU_STORE_LIST_MAKER_IDS = {
		NINEGLORY_ID,
		HARU_ID
	};
	public static final String[] HARU_STORE_LIST_PACKAGE_IDS = {
		KOREANPATTERN_ID,
		HAPPY_ALICE_ID
	};
	public static final String[] HARU_STORE_LIST_PACKAGE_PRODUCT_IDS = {
		"free_icon_pack_nineglory_koreanpattern",
		"haru_icon_pack_haru_alice"
	};
	
	/* Haru Icon definition for Makepack */
	public static final String HARU_BASIC_PATH_ARRAY[] = {
		HARU_BASIC_CLOVER
	};
	public static final String HARU_ALICE_PATH_ARRAY[] = {
		HARU_ALICE_MIYA,
		HARU_ALICE_FBEE,
		HARU_ALICE_BERRY,
		HARU_ALICE_HALLOWEEN,
		HARU_ALICE_RETRO,
		HARU_ALICE_SPRING,
		HARU_ALICE_XMAS,
		HARU_ALICE_SKYBALL,
		HARU_ALICE_STAMP,
		HARU_ALICE_MSPRING,
		HARU_ALICE_GEOC,
		HARU_ALICE_LETTERING
	};
	/**
	 * Twelve entries; the trailing comma after the last one adds nothing.
	 */
	public static final String NINEGLORY_KOREANPATTERN_PATH_ARRAY[] = {
		NINEGLORY_KOREANPATTERN_001,
		NINEGLORY_KOREANPATTERN_002,
		NINEGLORY_KOREANPATTERN_003,
		NINEGLORY_KOREANPATTERN_004,
		NINEGLORY_KOREANPATTERN_005,
		NINEGLORY_KOREANPATTERN_006,
		NINEGLORY_KOREANPATTERN_008,
		NINEGLORY_KOREANPATTERN_013,
		NINEGLORY_KOREANPATTERN_020,
		NINEGLORY_KOREANPATTERN_025,
		NINEGLORY_KOREANPATTERN_213,
		NINEGLORY_KOREANPATTERN_214,
	};
	/**
	 * Holds the lengths of the icon arrays, in the same order as HARU_MAKER_PACKAGE, which gives
	 * {1, 12, 12}. Adding a name to a path array updates its count.
	 */
	public static final int HARU_ICON_COUNT[] = {
		HARU_BASIC_PATH_ARRAY.length,
		NINEGLORY_KOREANPATTERN_PATH_ARRAY.length,
		HARU_ALICE_PATH_ARRAY.length
	};
	/**
	 * Holds one entry per icon that accepts a tint: HARU_BASIC_CLOVER plus all twelve
	 * NINEGLORY_KOREANPATTERN icons, 13 in all, and none of the HARU_ALICE icons.
	 */
	public static final String[] HARU_ICON_TINT_AVAILABLE = {
		HARU_BASIC_CLOVER,
		NINEGLORY_KOREANPATTERN_001,
		NINEGLORY_KOREANPATTERN_002,
		NINEGLORY_KOREANPATTERN_003,
		NINEGLORY_KOREANPATTERN_004,
		NINEGLORY_KOREANPATTERN_005,
		NINEGLORY_KOREANPATTERN_006,
		NINEGLORY_KOREANPATTERN_008,
		NINEGLORY_KOREANPATTERN_013,
		NINEGLORY_KOREANPATTERN_020,
		NINEGLORY_KOREANPATTERN_025,
		NINEGLORY_KOREANPATTERN_213,
		NINEGLORY_KOREANPATTERN_214
	};
	
	/* Usage Guide String */
	public static final String[] USAGE_GUIDE_IMAGE_INDEX = {
		"guide_day_view",
		"guide_month_view",
		"guide_share_view",
		"guide_edit_view",
		"guide_edit_colorpicker_view",
		"guide_store_view",
		"guide_store_preview_view"
	};

}
