/*
 * Shows and edits the rows of one shopping list in the purchase_detal table, with tabs that sort
 * the same rows alphabetically, by group, by shop or by person. onCreate reads the list id from
 * the launching intent and builds the tabs. ShowList then builds the query, cursor and adapter.
 * Each later change writes SQL directly and calls Requery, which re-runs the shared cursor and
 * recomputes the footer. Static fields (list id, edit mode, selected ids, cursor, helper and
 * current activity) let static helpers such as Requery, UpdateIsBuy and EditPurchaseDetal work
 * without an instance, so onCreate must run before any of them. Results from the scanner, voice
 * input, editors and pickers come back through onActivityResult.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is the click listener for its own buttons and for every popup entry, so onClick
 * dispatches on the view id alone.
 */
public class PurchaseDetal extends Activity implements OnClickListener {
	static final int IDD_PROGRESSDB = 0;

	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog only the first time its id is
	 * shown, and Android then reuses it until removeDialog is called.
	 */
	static final int DIALOG_DELETEBOUNTH = 200;
	static final int DIALOG_DELETEUNBOUNTH = 201;
	static final int DIALOG_NOSELECTION = 202;
	static final int DIALOG_COPYTOLIST = 203;
	static final int DIALOG_COPYALLTOGOODS = 204;
    static final int DIALOG_VOICERESULT_SELECT = 205;
    
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them after checking
	 * for a barcode result.
	 */
	static final int INT_EDITPURCHASEITEM = 101;
	static final int INT_NEWPURCHASEITEM = 102;
	static final int INT_NEWGOODS = 103;
	static final int INT_IMPORT = 104;
	static final int MODE_SET_QUANTITY = 206;
	// Режим пыведения списка: 1-abc 2-по группам 3-по магазинам 4-по
	// пользователям
	public static int ModePreview = 1;
	// Режим редактирования/предосмотра
	public static boolean EditMode = false;
	// Режим редактирования шаблона листа покупок
	public static boolean ModeTemplate = false;
	/**
	 * Shared by Requery and the adapters. Requery dereferences it, so ShowList must have run
	 * first.
	 */
	public static Cursor dbPurchaseDetalCursor;
	/**
	 * Kept as a field so the copy dialog's click handler can move it to the chosen row and read
	 * that list's id.
	 */
	private Cursor dbPurchaseListCursor;
	// Идентификатор редактируемого листа покупок
	public static long CurIDPurchase;
	/**
	 * Only one of the two adapters is attached at a time. Which one depends on
	 * Setting.extendedList and EditMode.
	 */
	PurchaseDetalSqlCursorAdapter PurchaseDetalAdapter;
	PurchaseDetalExtSqlCursorAdapter PurchaseDetalAdapterExt;
	/**
	 * Keys are purchase_detal _id values. Every put in this file stores true, so only the presence
	 * of a key marks a row as selected.
	 */
	public static Map<Long, Boolean> checkedItems = new HashMap<Long, Boolean>();
	/**
	 * Points at the most recently created instance. Static methods use it to find views and start
	 * activities, and onDestroy uses it to decide who closes the helper.
	 */
	static Context curContext;
	/**
	 * Replaced by each onCreate, so all static code talks to the newest helper.
	 */
	private static DBHelper dbHelper;
	/**
	 * Both popups are kept as fields because onClick dismisses them later, when one of their
	 * entries is pressed.
	 */
	CustomPopupWindow pw;
	CustomPopupWindow pwSysmenu;
	ListView lv_listpurchasedetal;
	TabHost tabHost;
	ProgressDialog progressMultiAdd;
	/**
	 * Stays -1 until the first onPause. onStart compares it with the current theme.
	 */
	int ActivityTheme = -1;
	/**
	 * Never changed in this class, so Setting.purchaseHide alone decides whether bought rows are
	 * filtered out.
	 */
	boolean ModeHidePurchased = true;
    /**
     * Filled in onActivityResult just before the voice dialog is rebuilt, and read by
     * onCreateDialog.
     */
    private ArrayList<VoiceResult> voiceResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set first so that any static helper reached during creation already sees this instance.
		curContext = this;
		super.onCreate(savedInstanceState);
		// Read application setting
		Setting.ReadSetting(this);
		// Setting app style
		Themes.SetCurrentTheme(this);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchase_detal);
		// A fresh helper per creation replaces the static one used by every query below.
		dbHelper = new DBHelper(this);
		// The intent must carry extras, otherwise the getLong below is called on null. A missing
		// id_purchase reads as 0.
		Bundle extras = getIntent().getExtras();
		// Current purchase ID
		CurIDPurchase = extras.getLong("id_purchase");
		// clearing selection
		checkedItems.clear();
		// show purchase_name
		TextView title = (TextView) findViewById(R.id.purchasedetal_title);
		// Builds the header as "name (date)". It assumes the list row exists, because getString on
		// an empty cursor fails.
		Cursor dbTmp = dbHelper.database.rawQuery(
				"SELECT purchase_name, date_create FROM purchase WHERE _id="
						+ CurIDPurchase, null);
		dbTmp.moveToFirst();
		title.setText(dbTmp.getString(0) + " (" + dbTmp.getString(1) + ")");
		dbTmp.close();
		// Добавляем вкладки
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup must come before any tab is added to a TabHost that is not owned by a TabActivity.
		tabHost.setup();

		lv_listpurchasedetal = (ListView) findViewById(R.id.purchasedetal_list);
		// The trailing numbers 1 to 4 match the ModePreview cases in ShowList.
		Utils.setupTab(tabHost, lv_listpurchasedetal,
				getString(R.string.txt_purchasedetal_tab_abc), 0, 1);
		Utils.setupTab(tabHost, lv_listpurchasedetal,
				getString(R.string.txt_purchasedetal_tab_group), 0, 2);
		// Add shop tab if use shop
		if (Setting.useShop)
			Utils.setupTab(tabHost, lv_listpurchasedetal,
					getString(R.string.txt_purchasedetal_tab_shop), 0, 3);
		// Add person tab if use person
		if (Setting.usePerson)
			Utils.setupTab(tabHost, lv_listpurchasedetal,
					getString(R.string.txt_purchasedetal_tab_person), 0, 4);

		// Every tab switch rebuilds the query, since only the ORDER BY clause differs between
		// tabs.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				ShowList();
			}
		});

		// For availa showing contxtmenu
		lv_listpurchasedetal.setOnLongClickListener(new OnLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				registerForContextMenu(lv_listpurchasedetal);
				return false;
			}

			public boolean onLongClick(View v) {
				return false;
			}
		});

		// Registering the list makes a long press on a row open onCreateContextMenu with that
		// row's id.
		registerForContextMenu(lv_listpurchasedetal);

		// Builds the list once here. SetEditMode below builds it again, choosing the adapter by
		// the final edit mode.
		ShowList();

		// An is_active value of 2 marks a template list. onStart passes 2 or 0 back when it
		// restarts the screen.
		ModeTemplate = extras.getInt("is_active") == 2;
		// Mode template allow only editing purchase_detal
		if (ModeTemplate)
			SetEditMode(true);
		else
			SetEditMode(false);
		
		
		// All five buttons are routed to onClick.
		findViewById(R.id.purchasedetal_add).setOnClickListener(this);
		findViewById(R.id.purchasedetal_sysmenu).setOnClickListener(this);
		findViewById(R.id.purchasedetal_menuedit).setOnClickListener(this);
		findViewById(R.id.purchasedetal_barcode).setOnClickListener(this);
		findViewById(R.id.purchasedetal_voice).setOnClickListener(this);
		
		AdService ads = new AdService(this, R.id.purchasedetal_adView);
		ads.getAds(AdService.RANDOM_PURCHASEDETAL, AdService.AD_FIRST);
		
		// The list advice is shown only while this setting is false.
		if (!Setting.advice_show_list) {
			Utils.showAdvice(this, Setting.ADVICE_LIST, true);
		}
	}
	
	private void ShowList() {
		// A tab tag that is not a number would throw NumberFormatException here.
		ModePreview = Integer
				.parseInt(tabHost.getCurrentTabView().getTag().toString());
		// Restart curosr; the old one is no longer managed, so a restart does not requery it.
		if (dbPurchaseDetalCursor != null) {
			stopManagingCursor(dbPurchaseDetalCursor);
			dbPurchaseDetalCursor.close();
		}

		// Each query unions two halves. Rows linked to goods (id_goods>0) take their name and
		// group from goods and groupgoods. Hand-typed rows (id_goods=0) use hand_goods_name and
		// the literal 'Hand added' as group. Both halves inner-join unit, shop and person, so a
		// row lacking one of them is not listed. Column positions are 1 _id, 2 name, 3 group, 4
		// comments, 5 quantity, 6 is_buy, 7 unit, 8 shop, 9 person, 10 id_goods, 11 price, 12
		// barcode.
		String sql = "";
		// When hiding is on, both halves also require is_buy=0.
		if (ModeHidePurchased && Setting.purchaseHide)
			sql = "SELECT pd._id _id,g.goods_name goods_name,gg.groupgoods_name groupgoods_name,pd.comments comments,pd.quantity quantity,pd.is_buy is_buy,u.unit_name unit_name,s.shop_name shop_name,p.person_name person_name,pd.id_goods id_goods,pd.price price,pd.barcode barcode "
					+ "FROM groupgoods gg,purchase_detal pd,goods g, units u, shops s, persons p WHERE pd.is_buy=0 and pd.id_purchase="
					+ CurIDPurchase
					+ " AND id_goods>0 AND pd.id_goods=g._id AND g.id_group=gg._id AND pd.id_unit=u._id AND pd.id_shop=s._id AND pd.id_person=p._id "
					+ "UNION "
					+ "SELECT pd._id,pd.hand_goods_name,'Hand added',pd.comments,pd.quantity,pd.is_buy,u.unit_name,s.shop_name,p.person_name,pd.id_goods,pd.price,pd.barcode "
					+ "FROM purchase_detal pd,units u,shops s,persons p WHERE pd.is_buy=0 and pd.id_purchase="
					+ CurIDPurchase
					+ " AND id_goods=0 AND pd.id_unit=u._id AND pd.id_shop=s._id AND pd.id_person=p._id";
		else
			sql = "SELECT pd._id _id,g.goods_name goods_name,gg.groupgoods_name groupgoods_name,pd.comments comments,pd.quantity quantity,pd.is_buy is_buy,u.unit_name unit_name,s.shop_name shop_name,p.person_name person_name,pd.id_goods id_goods,pd.price price,pd.barcode barcode "
					+ "FROM groupgoods gg,purchase_detal pd,goods g, units u, shops s, persons p WHERE pd.id_purchase="
					+ CurIDPurchase
					+ " AND id_goods>0 AND pd.id_goods=g._id AND g.id_group=gg._id AND pd.id_unit=u._id AND pd.id_shop=s._id AND pd.id_person=p._id "
					+ "UNION "
					+ "SELECT pd._id,pd.hand_goods_name,'Hand added',pd.comments,pd.quantity,pd.is_buy,u.unit_name,s.shop_name,p.person_name,pd.id_goods,pd.price,pd.barcode "
					+ "FROM purchase_detal pd,units u,shops s,persons p WHERE pd.id_purchase="
					+ CurIDPurchase
					+ " AND id_goods=0 AND pd.id_unit=u._id AND pd.id_shop=s._id AND pd.id_person=p._id";

		// ORDER BY uses the column positions listed above. For example, "6,2" sorts unbought rows
		// (is_buy 0) first and then by name, so bought rows sink to the bottom. A mode outside 1
		// to 4 adds no ordering.
		switch (ModePreview) {
		case 1: // abc
			if (Setting.purchaseDown)
				sql += " ORDER BY 6,2";
			else
				sql += " ORDER BY 2";
			break;
		case 2: // group
			sql += " ORDER BY 3,2";
			break;
		case 3: // shop
			sql += " ORDER BY 8,2";
			break;
		case 4: // person_name
			sql += " ORDER BY 9,2";
			break;
		}
		dbPurchaseDetalCursor = dbHelper.database.rawQuery(sql, null);
		// A managed cursor follows the activity lifecycle. The previous one was unmanaged and
		// closed above, before this one replaced it.
		startManagingCursor(dbPurchaseDetalCursor);
		
		// The extended layout is used only outside edit mode. Edit mode uses the plain adapter,
		// whose click listener opens the row editor.
		if (Setting.extendedList && !EditMode) {
			PurchaseDetalAdapterExt = new PurchaseDetalExtSqlCursorAdapter(
					this, R.layout.item_purchasedetal_ext,
					dbPurchaseDetalCursor, new String[] {}, new int[] { },
					dbHelper);
			lv_listpurchasedetal.setAdapter(PurchaseDetalAdapterExt);
		} else {
			PurchaseDetalAdapter = new PurchaseDetalSqlCursorAdapter(this,
					R.layout.item_purchasedetal, dbPurchaseDetalCursor,
					new String[] { "goods_name", "groupgoods_name", "comments",
							"quantity", "is_buy", "unit_name", "shop_name",
							"person_name", "barcode" }, new int[] { },
					dbHelper);
			lv_listpurchasedetal.setAdapter(PurchaseDetalAdapter);
			lv_listpurchasedetal
					.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView parent, View view,
								int position, long id) {
							// In edit mode a tap opens the row editor. Otherwise the tap reads the
							// row's current is_buy and stores the opposite, so 0 becomes 1 and 1
							// becomes 0.
							if (EditMode)
								EditPurchaseDetal(id);
							else {
								Integer isbuy = Utils
										.GetIntQueryResult(
												"SELECT is_buy FROM purchase_detal WHERE _id="
														+ id, dbHelper);
								UpdateIsBuy(isbuy == 0 ? 1 : 0, id);
								// Requery is enough because the SQL text is unchanged. With hiding
								// on, a row just marked bought disappears on this refresh.
								Requery();
							}
						}
					});
		}
		// Also fills the footer, because Requery ends in UpdateFooter.
		Requery();
	}

	/**
	 * Static so the list click handler and the barcode callbacks can call it. Callers must Requery
	 * afterwards to see the change.
	 */
	public static void UpdateIsBuy(int isBuy, long id) {
		dbHelper.database.execSQL("UPDATE purchase_detal SET is_buy="
				+ isBuy + " WHERE _id=" + id);
	}

	// Update footer value
	public static void UpdateFooter() {
		// Looks the footer up through curContext, so it updates the newest instance's view.
		TextView footer = (TextView) ((Activity) curContext)
				.findViewById(R.id.purchasedetal_footer);
		// Counts every row of the list, including bought rows hidden by the filter.
		int lenght = Utils
				.GetIntQueryResult(
						"SELECT count(*) FROM purchase_detal WHERE id_purchase="
								+ CurIDPurchase, dbHelper);
		// Edit mode shows selected-of-total. With prices on, the footer shows bought count, bought
		// sum, total count and total sum, each sum being price*quantity. For example, a bought row
		// at 2.5 x 2 and an unbought row at 1 x 3 give a bought sum of 5 and a total of 8. Without
		// prices only the two counts are shown.
		if (EditMode) {
			footer.setText(String.format(curContext
					.getString(R.string.txt_selected), checkedItems.size(),
					lenght));
		} else if (Setting.usePrice)
			footer
					.setText(String
							.format(
									curContext
											.getString(R.string.txt_purchasedetal_editmode_off),
									Utils
											.GetIntQueryResult(
													"SELECT count(*) FROM purchase_detal WHERE is_buy=1 AND id_purchase="
															+ CurIDPurchase,
													dbHelper),
									Utils
											.GetMoneyStr(
													curContext,
													Utils
															.GetFloatQueryResult(
																	"SELECT sum(price*quantity) FROM purchase_detal WHERE is_buy=1 and id_purchase="
																			+ CurIDPurchase,
																	dbHelper)),
									lenght,
									Utils
											.GetMoneyStr(
													curContext,
													Utils
															.GetFloatQueryResult(
																	"SELECT sum(price*quantity) FROM purchase_detal WHERE id_purchase="
																			+ CurIDPurchase,
																	dbHelper))));
		else
			footer
					.setText(String
							.format(
									curContext
											.getString(R.string.txt_purchasedetal_editmode_off_noprice),
									Utils
											.GetIntQueryResult(
													"SELECT count(*) FROM purchase_detal WHERE is_buy=1 AND id_purchase="
															+ CurIDPurchase,
													dbHelper), lenght));
	}
	
	public static void Requery() {
		// Re-runs the SQL that ShowList built. Filter or order changes need ShowList instead.
		dbPurchaseDetalCursor.requery();
		UpdateFooter();
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info;
		// Menu item ids equal their index in contextmenu_actions, and onContextItemSelected reads
		// ids 0, 1 and 2 as edit, add and delete. The array order must therefore match that
		// switch.
		switch (v.getId()) {
		case R.id.purchasedetal_list:
			info = (AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(Utils.GetGoodsFromPurchasedetal(info.id,
					dbHelper));
			String[] menuItems = getResources().getStringArray(
					R.array.contextmenu_actions);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
			// Entry 3 (turn into goods) appears only for a hand-typed row, whose id_goods is 0.
			if (Utils.GetIntQueryResult(
					"SELECT id_goods FROM purchase_detal WHERE _id=" + info.id,
					dbHelper) == 0)
				menu.add(Menu.NONE, 3, 3, getString(R.string.txt_editpurchasedetal_addtogoods));
			// Entry 4 appears when the list has any hand-typed rows, and its label includes how
			// many there are.
			int ha = Utils
					.GetIntQueryResult(
							"SELECT count(*) FROM purchase_detal WHERE id_goods=0 AND id_purchase="
									+ CurIDPurchase, dbHelper);
			if (ha > 0)
				menu.add(Menu.NONE, 4, 4, String.format(getString(R.string.txt_purchasedetal_addalltogoods_menu),
								ha));
			break;
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the pressed row's _id, taken from the cursor's _id column.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 0: // Edit goods
			EditPurchaseDetal(info.id);
			break;
		case 1: // Add goods
			// Passes 0 so a new row is created. The pressed row plays no part.
			EditPurchaseDetal(0);
			break;
		case 2: // Delete goods from purchse
			dbHelper.database.delete("purchase_detal", "_id="
					+ info.id, null);
			Requery();
			break;
		case 3: // Add new item goods and set for id_goods
			// The row's name, unit and barcode prefill the goods editor. id_purchasedetal travels
			// along because the INT_NEWGOODS branch of onActivityResult expects the returned data
			// to carry id and id_purchasedetal so it can relink the row.
			Cursor dbTmp = dbHelper.database
					.rawQuery(
							"select hand_goods_name,id_unit,barcode_type,barcode from purchase_detal where _id="
									+ info.id, null);
			dbTmp.moveToFirst();
			Intent i = new Intent(this, EditGoods.class);
			i.putExtra("id_goods", 0);
			i.putExtra("goods_name", dbTmp.getString(0));
			i.putExtra("id_unit", dbTmp.getInt(1));
			i.putExtra("id_purchasedetal", info.id);
			i.putExtra("barcode_type", dbTmp.getString(2));
			i.putExtra("barcode", dbTmp.getString(3));
			startActivityForResult(i, INT_NEWGOODS);
			dbTmp.close();
			break;
		case 4: // Copy all from purchase where id_goods = 0
			// Bulk conversion asks for confirmation through DIALOG_COPYALLTOGOODS.
			showDialog(DIALOG_COPYALLTOGOODS);
			break;
		}
		return true;
	}

	// this function not static!
	public void EditPurchaseDetalBarcode(String goods_name,
			String barcode_type, String barcode) {
		Intent i = new Intent(this, EditPurchaseDetal.class);
		i.putExtra("id_purchase", CurIDPurchase);
		i.putExtra("id_purchasedetal", 0);
		i.putExtra("goods_name", goods_name);
		i.putExtra("barcode_type", barcode_type);
		i.putExtra("barcode", barcode);
		startActivityForResult(i, INT_NEWPURCHASEITEM);
	}
	/**
	 * Static, so it starts the editor through curContext. Id 0 uses the new-item request code and
	 * any other id uses the edit code; onActivityResult calls Requery for both.
	 */
	public static void EditPurchaseDetal(long id) {
		Intent i = new Intent(curContext, EditPurchaseDetal.class);
		i.putExtra("id_purchase", CurIDPurchase);
		i.putExtra("id_purchasedetal", id);
		if (id == 0)
			((Activity) curContext).startActivityForResult(i,
					INT_NEWPURCHASEITEM);
		else
			((Activity) curContext).startActivityForResult(i,
					INT_EDITPURCHASEITEM);
	}

	/**
	 * The footer text set here is overwritten almost at once, because ShowList ends in Requery and
	 * UpdateFooter. ShowList is needed because the adapter choice depends on EditMode.
	 */
	protected void SetEditMode(boolean Mode) {
		EditMode = Mode;
		TextView fp = (TextView) findViewById(R.id.purchasedetal_footer);
		if (EditMode)
			fp.setText("Edit mode : please edit records");
		else
			fp.setText("Please select buying purchase");
		ShowList();
	}
	
	/**
	 * Deletes without refreshing, so a caller must Requery afterwards.
	 */
	public void DelPurchaseDetalRecord(long id) {
		dbHelper.database.delete("purchase_detal", "_id=" + id, null);
	}
	
	// Get list selected purchase detal id
	public static String GetSelectedList() {
		// Joins the selected ids with commas, for example keys 5 and 9 give "5,9" in HashMap
		// order. An empty selection gives "". The onClick actions that build IN lists check
		// checkedItems.size() first.
		String res = "";
		// Build list purchase_detal for update
		for (Map.Entry<Long, Boolean> entry : checkedItems.entrySet())
			res += (res.equals("") ? "" : ",") + entry.getKey();
		return res;
	}

	// Escape single quotes for use inside an SQL string literal
	private static String sqlEscape(String value) {
		// Doubles each single quote, so it's becomes it''s. Null is returned as null, which string
		// concatenation turns into the text null.
		return value == null ? null : value.replace("'", "''");
	}

	// Selecting/Unselected all in list
	private void SetAllSelections(boolean Sel) {
		// Clearing first makes "unselect all" just this line plus the refresh.
		checkedItems.clear();
		// If SelAll - select all
		if (Sel) {
			// Select-all takes every row id of the list, including bought rows hidden by the
			// filter.
			Cursor dbTmp = dbHelper.database
					.rawQuery(
							"SELECT _id FROM purchase_detal WHERE id_purchase="
									+ PurchaseDetal.CurIDPurchase, null);
			dbTmp.moveToFirst();
			for (int i = 0; i < dbTmp.getCount(); i++) {
				checkedItems.put(dbTmp.getLong(0), true);
				dbTmp.moveToNext();
			}
			dbTmp.close();
		}
		// Requery redraws the checkboxes and the selected count in the footer.
		PurchaseDetal.Requery();
	}

	private void InvertSelections() {
		// Builds the inverse as ids of the list that are not selected now. For example, rows 1, 2
		// and 3 with 2 selected give 1 and 3. Selected ids no longer in the list are dropped.
		Map<Long, Boolean> resultMap = new HashMap<Long, Boolean>();
		long id;
		Cursor dbTmp = dbHelper.database
				.rawQuery(
						"SELECT _id FROM purchase_detal WHERE id_purchase="
								+ PurchaseDetal.CurIDPurchase, null);
		dbTmp.moveToFirst();		
		for (int i = 0; i < dbTmp.getCount(); i++) {
			id = dbTmp.getInt(0);
			if (!checkedItems.containsKey(id))
				resultMap.put(id, true);
			dbTmp.moveToNext();
		}
		checkedItems.clear();
		checkedItems.putAll(resultMap);
		resultMap.clear();
		dbTmp.close();
		PurchaseDetal.Requery();
	}
	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
    	case R.id.purchasedetal_barcode:
			// The scan result returns through onActivityResult, where it is parsed before the
			// request-code switch.
			BarcodeIntegrator.initiateScan(this);
	    	break;
		case R.id.purchasedetal_add:
			EditPurchaseDetal(0);
			break;
		case R.id.purchasedetal_voice:
			// Recognizer results are handled under request code 1 in onActivityResult.
			VoiceHelper vh = new VoiceHelper();
			vh.run(this);
	    	break;
		case R.id.purchasedetal_menuedit:
			// Edit mode gets the selection actions; otherwise the popup offers bought/unbought,
			// delete, import and export actions. Listeners are attached after setContentView so
			// the views exist.
			pw = new CustomPopupWindow(v);
			if (EditMode) {
				// Actions for selected items
				pw.setContentView(R.layout.popup_purchasedetal_selected);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_select_all)
						.setOnClickListener(this);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_unselect_all)
						.setOnClickListener(this);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_invertselection)
						.setOnClickListener(this);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_selectallpurchased)
						.setOnClickListener(this);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_deleteselected)
						.setOnClickListener(this);
				pw.getRootView().findViewById(
								R.id.popup_purchasedetal_setperson).setOnClickListener(this);
				pw.getRootView().findViewById(
								R.id.popup_purchasedetal_setquanity).setOnClickListener(this);
				pw.getRootView().findViewById(
								R.id.popup_purchasedetal_setshop).setOnClickListener(this);
				
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_copytolist)
						.setOnClickListener(this);

			} else {
				// Special pop-up menu
				pw.setContentView(R.layout.popup_purchasedetal);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_selectunbought)
						.setOnClickListener(this);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_selectbought)
						.setOnClickListener(this);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_deletebought)
						.setOnClickListener(this);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_deleteunbought)
						.setOnClickListener(this);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_inversebought)
						.setOnClickListener(this);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_import)
						.setOnClickListener(this);
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_export)
						.setOnClickListener(this);
			}
			// Template mode don't show "Edit mode" button
			if (ModeTemplate)
				((TextView) pw.getRootView().findViewById(
						R.id.popup_purchasedetal_editmode_text))
						.setText(getString(R.string.popup_templatemode));
			else
				pw.getRootView().findViewById(
						R.id.popup_purchasedetal_editmode)
						.setOnClickListener(this);

			pw.showDropDown(5, 3);
			break;
		case R.id.purchasedetal_sysmenu:
			// The hide and bought-down checkboxes and the delimiter are made visible only on this
			// screen, preset from the current settings.
			pwSysmenu = new CustomPopupWindow(v);
			pwSysmenu.setContentView(R.layout.popup_sysmenu);
			pwSysmenu.showDropDown();
			pwSysmenu.getRootView().findViewById(
					R.id.popup_sysmenu_goods).setOnClickListener(this);
			pwSysmenu.getRootView().findViewById(
					R.id.popup_sysmenu_goodsgroup).setOnClickListener(this);
			pwSysmenu.getRootView().findViewById(
					R.id.popup_sysmenu_person).setOnClickListener(this);
			pwSysmenu.getRootView().findViewById(
					R.id.popup_sysmenu_shop).setOnClickListener(this);
			pwSysmenu.getRootView().findViewById(
					R.id.popup_sysmenu_unit).setOnClickListener(this);
			pwSysmenu.getRootView().findViewById(
					R.id.popup_sysmenu_setting).setOnClickListener(this);
			pwSysmenu.getRootView().findViewById(
					R.id.popup_sysmenu_help).setOnClickListener(this);
			CheckBox ph = (CheckBox) pwSysmenu.getRootView().findViewById(
					R.id.popup_sysmenu_purchasehide);
			ph.setVisibility(View.VISIBLE);
			ph.setOnClickListener(this);
			ph.setChecked(Setting.purchaseHide);
			CheckBox pd = (CheckBox) pwSysmenu.getRootView().findViewById(
					R.id.popup_sysmenu_purchasedown);
			pd.setVisibility(View.VISIBLE);
			pd.setOnClickListener(this);
			pd.setChecked(Setting.purchaseDown);
			pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_delimeter)
					.setVisibility(View.VISIBLE);
			break;
		case R.id.popup_purchasedetal_selectunbought:
			// Marks every row of this list unbought. The next entries mark every row bought, or
			// flip every row.
			dbHelper.database.execSQL("UPDATE purchase_detal SET is_buy=0 WHERE id_purchase="
							+ CurIDPurchase);
			Requery();
			pw.dismiss();
			break;
		case R.id.popup_purchasedetal_selectbought:
			dbHelper.database.execSQL("UPDATE purchase_detal SET is_buy=1 WHERE id_purchase="
							+ CurIDPurchase);
			Requery();
			pw.dismiss();
			break;
		case R.id.popup_purchasedetal_inversebought:
			// SQL "not" maps 1 to 0 and 0 to 1 for each row at once.
			dbHelper.database
					.execSQL("UPDATE purchase_detal SET is_buy=not is_buy WHERE id_purchase="
							+ CurIDPurchase);
			Requery();
			pw.dismiss();
			break;
		case R.id.popup_purchasedetal_deletebought:
			// Both bulk deletes go through confirmation dialogs instead of deleting here.
			showDialog(DIALOG_DELETEBOUNTH);
			pw.dismiss();
			break;
		case R.id.popup_purchasedetal_deleteunbought:
			showDialog(DIALOG_DELETEUNBOUNTH);
			pw.dismiss();
			break;
		case R.id.popup_purchasedetal_import:
			// Import
			i = new Intent(this, ImportPurchase.class);
			i.putExtra("id_purchase", CurIDPurchase);
			// Import returns as INT_IMPORT, which triggers a Requery.
			startActivityForResult(i, INT_IMPORT);
			pw.dismiss();
			break;
		case R.id.popup_purchasedetal_export:
			// Export
			Intent e = new Intent(this, ExportPurchase.class);
			// ExportPurchase receives the SQL text, which selects name, quantity and comments for
			// linked rows and hand-typed rows. UNION drops rows that are exact duplicates.
			e
					.putExtra(
							"query",
							("SELECT g.goods_name,p.quantity,p.comments FROM purchase_detal p,goods g WHERE p.id_purchase="
									+ CurIDPurchase
									+ " AND p.id_goods>0 AND p.id_goods=g._id "
									+ "UNION "
									+ "SELECT p.hand_goods_name,p.quantity,p.comments comments FROM purchase_detal p WHERE p.id_purchase="
									+ CurIDPurchase + " AND p.id_goods=0"));
			startActivity(e);
			pw.dismiss();
			break;
		case R.id.popup_purchasedetal_editmode:
			// SetEditMode calls ShowList, which swaps adapters to match the new mode.
			SetEditMode(!EditMode);
			pw.dismiss();
			break;
		case R.id.popup_purchasedetal_copytolist:
			if (checkedItems.size() > 0)
				showDialog(DIALOG_COPYTOLIST);
			else
				Utils.ShowToast(R.string.txt_purchasedetal_noselecteditem, this);
			pw.dismiss();
			break;
		case R.id.popup_purchasedetal_setshop:
			if (checkedItems.size() > 0) {
				pw.dismiss();
				// The shop picker returns under Utils.MODE_SELECT_SHOP, where the chosen shop is
				// written to every selected row. The person picker works the same way.
				Utils.SelectShop(this, getString(R.string.txt_selectshop));
			} else
				Utils.ShowToast(R.string.txt_purchasedetal_noselecteditem, this);
			break;
		case R.id.popup_purchasedetal_setperson:
			if (checkedItems.size() > 0) {
				pw.dismiss();
				Utils.SelectPerson(this, getString(R.string.txt_selectperson));
			} else
				Utils.ShowToast(R.string.txt_purchasedetal_noselecteditem, this);
			break;
		case R.id.popup_purchasedetal_setquanity:
			if (checkedItems.size() > 0) {
				pw.dismiss();
				// SetQuantity receives the comma-joined ids and returns under MODE_SET_QUANTITY,
				// which triggers a Requery.
				Intent sq = new Intent(this, SetQuantity.class);
				sq.putExtra("list_id", GetSelectedList());
				sq.putExtra("title", String.format(getString(R.string.txt_setquantity_title), checkedItems.size()));
				startActivityForResult(sq, MODE_SET_QUANTITY);
			} else
				Utils.ShowToast(R.string.txt_purchasedetal_noselecteditem, this);
			break;
		case R.id.popup_purchasedetal_deleteselected:
			if (checkedItems.size() > 0) {
				// Deletes without confirmation. The selection is cleared because those ids no
				// longer exist.
				dbHelper.database
						.execSQL("DELETE FROM purchase_detal WHERE _id in ("
								+ GetSelectedList() + ")");
				checkedItems.clear();
				Requery();
				pw.dismiss();
			} else
				Utils.ShowToast(R.string.txt_purchasedetal_noselecteditem, this);
			break;
		case R.id.popup_purchasedetal_selectallpurchased:
			// Replaces the selection with the bought rows of this list.
			checkedItems.clear();
			Cursor dbTmp = dbHelper.database
					.rawQuery(
							"SELECT _id FROM purchase_detal WHERE is_buy=1 AND id_purchase="
									+ CurIDPurchase, null);
			dbTmp.moveToFirst();
			for (int i1 = 0; i1 < dbTmp.getCount(); i1++) {
				checkedItems.put(dbTmp.getLong(0), true);
				dbTmp.moveToNext();
			}
			dbTmp.close();
			pw.dismiss();
			Requery();
			break;
		case R.id.popup_purchasedetal_invertselection:
			InvertSelections();
			pw.dismiss();
			break;
		case R.id.popup_purchasedetal_unselect_all:
			SetAllSelections(false);
			pw.dismiss();
			break;
		case R.id.popup_purchasedetal_select_all:
			SetAllSelections(true);
			pw.dismiss();
			break;
		// sysmenu
		case R.id.popup_sysmenu_goods:
			pwSysmenu.dismiss();
			startActivity(new Intent(this, Goods.class));
			break;
		case R.id.popup_sysmenu_goodsgroup:
			pwSysmenu.dismiss();
			Utils.ViewGoodsGroup(this);
			break;
		case R.id.popup_sysmenu_unit:
			pwSysmenu.dismiss();
			Utils.ViewUnit(this);
			break;
		case R.id.popup_sysmenu_person:
			pwSysmenu.dismiss();
			Utils.ViewPerson(this);
			break;
		case R.id.popup_sysmenu_shop:
			pwSysmenu.dismiss();
			Utils.ViewShop(this);
			break;
		case R.id.popup_sysmenu_setting:
			pwSysmenu.dismiss();
			startActivity(new Intent(this, Setting.class));
			break;
		case R.id.popup_sysmenu_help:
			pwSysmenu.dismiss();
			Utils.showAdvice(this, Setting.ADVICE_LIST, true);
			break;
		case R.id.popup_sysmenu_purchasehide:
			pwSysmenu.dismiss();
			// The toggle is saved under set_purchasehide. ShowList is needed because the WHERE
			// clause changes, which Requery alone would not pick up.
			Setting.purchaseHide = !Setting.purchaseHide;
			// Save setting to preference
			SharedPreferences setting = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = setting.edit();
			editor.putBoolean("set_purchasehide", Setting.purchaseHide);
			editor.commit();

			ShowList();
			break;
		case R.id.popup_sysmenu_purchasedown:
			pwSysmenu.dismiss();
			// The toggle is saved under set_purchasedown and changes the abc tab's ORDER BY, so
			// the query is rebuilt.
			Setting.purchaseDown = !Setting.purchaseDown;
			// Save setting to preference
			SharedPreferences settingd = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editord = settingd.edit();
			editord.putBoolean("set_purchasedown", Setting.purchaseDown);
			editord.commit();

			ShowList();
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled. A barcode result is tried first, and the
		// request-code switch runs only when parsing returns null.
		if (resultCode == RESULT_OK) {
			// Barcode reader
			BarcodeData scanResult = BarcodeIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				GoodsBarcode gBarcode = new GoodsBarcode(scanResult, this) {
					@Override
					protected void AfterLocalSearch(long id) {
						// Search in purchase
						long cid = Utils
								.GetIntQueryResult(
										"SELECT _id FROM purchase_detal WHERE id_purchase="
												+ CurIDPurchase
												+ " AND id_goods=" + id, PurchaseDetal.dbHelper);
						// A matching row is marked bought. Otherwise the editor opens, prefilled
						// with the goods name and scanned code.
						if (cid > 0) {
							UpdateIsBuy(1, cid);
							Requery();
							Utils.ShowToast(
									R.string.txt_barcode_found_purchase,
									PurchaseDetal.this.getApplicationContext());
						} else {
							EditPurchaseDetalBarcode(Utils.GetStringQueryResult(
									"SELECT goods_name from goods where _id="
											+ id, PurchaseDetal.dbHelper), barcode.formatName, barcode.contents);
							Utils.ShowToast(R.string.txt_barcode_found_local,
									PurchaseDetal.this.getApplicationContext());
						}
					}
					@Override
					protected void AfterOnlineSearch(String result, BarcodeData barcode) {
						// if found in base add to purchase
						long cid_barcode = Utils
								.GetIntQueryResult(
										"SELECT _id FROM purchase_detal WHERE id_purchase="
												+ CurIDPurchase
												+ " AND barcode_type='" + sqlEscape(barcode.formatName)
												+ "' AND barcode='" + sqlEscape(barcode.contents) + "'",
										PurchaseDetal.dbHelper);
						if (cid_barcode > 0) {
							UpdateIsBuy(1, cid_barcode);
							Requery();
							Utils.ShowToast(
									R.string.txt_barcode_found_purchase,
									PurchaseDetal.this.getApplicationContext());
						} else {
							// Goto edit form
							EditPurchaseDetalBarcode(result, barcode.formatName,
									barcode.contents);
							// The editor opens even when the online name is empty. The toast then
							// only reports that nothing was found.
							if (result.equals(""))
								Utils.ShowToast(
										R.string.txt_barcode_notfound_online,
										PurchaseDetal.this
												.getApplicationContext());
						}
					}
					@Override
					protected void AfterSearch(BarcodeData barcode) {}
				};
				gBarcode.getGoodsBarcode(dbHelper);
			} else			
			switch (requestCode) {
    		case 1:
        		// VoiceRecognition
            	removeDialog(DIALOG_VOICERESULT_SELECT);
                voiceResult = VoiceResultAdapter.prepareVoiceResult(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
                showDialog(DIALOG_VOICERESULT_SELECT);
            	break;
			case INT_EDITPURCHASEITEM:
			case INT_NEWPURCHASEITEM:
			case INT_IMPORT:
			case MODE_SET_QUANTITY:
				Requery();
				break;
			case INT_NEWGOODS:
				// Link purchase_detal record to the new goods
				Bundle extras = data.getExtras();
				// Turns the hand-typed row into a linked one: the name is cleared and id_goods is
				// set to the new goods id from the editor's result.
				dbHelper.database.execSQL("UPDATE purchase_detal SET "
						+ "hand_goods_name='',id_goods="
						+ extras.getLong("id") + " WHERE _id="
						+ extras.getLong("id_purchasedetal"));
				Requery();
				break;
			case Utils.MODE_SELECT_SHOP:
				// Set shop in edit mode
				Bundle extras2 = data.getExtras();
				// Writes the chosen shop to every selected row in one statement.
				dbHelper.database.execSQL("UPDATE purchase_detal SET "
						+ "id_shop=" + extras2.getLong("id")
						+ " WHERE _id in (" + PurchaseDetal.GetSelectedList()
						+ ")");
				Utils.ShowToast(R.string.txt_itemsupdated, this);
				Requery();
				break;
			case Utils.MODE_SELECT_PERSON:
				// Set person in edit mode
				Bundle extras3 = data.getExtras();
				dbHelper.database.execSQL("UPDATE purchase_detal SET "
						+ "id_person=" + extras3.getLong("id")
						+ " WHERE _id in (" + PurchaseDetal.GetSelectedList()
						+ ")");
				Utils.ShowToast(R.string.txt_itemsupdated, this);
				Requery();
				break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog here is created once per id and then reused by showDialog.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DELETEBOUNTH:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.txt_purchasedetal_deleteallbounth)
					.setPositiveButton(R.string.txt_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Deletes only bought rows of the current list. The unbought
									// variant below also shows a toast.
									dbHelper.database
											.execSQL("DELETE FROM purchase_detal WHERE is_buy=1 and id_purchase="
													+ CurIDPurchase);
									Requery();
								}
							})
					.setNegativeButton(R.string.txt_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).create();
			break;
		case DIALOG_DELETEUNBOUNTH:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.txt_purchasedetal_deleteallunbounth)
					.setPositiveButton(R.string.txt_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dbHelper.database
											.execSQL("DELETE FROM purchase_detal WHERE is_buy=0 and id_purchase="
													+ CurIDPurchase);
									Requery();
									Utils.ShowToast(R.string.txt_itemsdeleted,
											curContext);
								}
							})
					.setNegativeButton(R.string.txt_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).create();
			break;
		case DIALOG_NOSELECTION:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.txt_purchasedetal_attention)
					.setMessage(R.string.txt_purchasedetal_noselecteditem)
					.setPositiveButton(R.string.txt_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).create();
			break;
		case DIALOG_COPYTOLIST:
			// LEFT OUTER JOIN keeps lists that have no rows, with a count of 0. The current list
			// is excluded. Because the dialog is cached, this query runs once per activity.
			dbPurchaseListCursor = dbHelper.database
					.rawQuery(
							"SELECT p._id _id,p.purchase_name purchase_name,p.comments comments,p.date_create date_create,p.notification notification,count(pd._id) as items, sum(pd.price*pd.quantity) as items_sum FROM purchase p LEFT OUTER JOIN purchase_detal pd ON p._id=pd.id_purchase WHERE p._id<>"
									+ CurIDPurchase
									+ " GROUP BY p._id,p.purchase_name,p.comments,p.date_create,p.notification",
							null);
			startManagingCursor(dbPurchaseListCursor);
			PurchaseSqlCursorAdapter PurchaseAdapter = new PurchaseSqlCursorAdapter(
					this, R.layout.item_purchase, dbPurchaseListCursor,
					new String[] { "purchase_name", "comments", "date_create" },
					new int[] { R.id.purchase_title, R.id.purchase_commetns,
							R.id.purchase_date }, dbHelper);
			dialog = new AlertDialog.Builder(this)
					.setTitle("Copy to list")
					.setAdapter(PurchaseAdapter,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Here id is the clicked position, so the cursor is moved
									// there to read the target list's _id.
									dbPurchaseListCursor.moveToPosition(id);
									// Копирование выбранных товаров, кроме
									// тех, которые уже есть в покупке
									dbHelper.database
											.execSQL("INSERT INTO purchase_detal "
													+ "(id_purchase,id_goods,hand_goods_name,comments,price,id_unit,id_shop,id_person,quantity,is_buy) SELECT "
													+ dbPurchaseListCursor
															.getLong(0)
													+ ",id_goods,hand_goods_name,comments,price,id_unit,id_shop,id_person,quantity,0 from purchase_detal "
													+ " WHERE _id in ("
													+ GetSelectedList()
													+ ") "
													+ " and ((id_goods<>0 and id_goods not in (SELECT id_goods FROM purchase_detal "
													+ "WHERE id_purchase="
													+ dbPurchaseListCursor
															.getLong(0)
													+ ")) or id_goods=0)");
									Utils.ShowToast(
											R.string.txt_purchasedetal_itemscopied,
											curContext);
								}
							}).create();
			break;
		case DIALOG_COPYALLTOGOODS:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.txt_editpurchasedetal_addtogoods)
					.setMessage(R.string.txt_purchasedetal_addalltogoods)
					.setPositiveButton(R.string.txt_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Not cancelable, so the user waits until onPostExecute
									// dismisses it.
									progressMultiAdd = new ProgressDialog(curContext);
									progressMultiAdd.setCancelable(false);
									progressMultiAdd
											.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									progressMultiAdd
											.setMessage("Processed...");
									progressMultiAdd.show();
                                	new ProgressTaskMultiAdd().execute((Void[])null);
								}
                            })

					.setNegativeButton(R.string.txt_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).create();
			break;
    	case DIALOG_VOICERESULT_SELECT:
    		VoiceResultAdapter voiceAdapter = new VoiceResultAdapter(this, voiceResult, VoiceResultAdapter.VOICERESULT_EXT);
    		voiceAdapter.SetOnActionListener(new VoiceResultAdapter.IVoiceResultAdapterListener() {

				@Override
				public void onClick(VoiceResult result, int mode) {
					switch (mode) {
					case 0:
						// Add directly and run voice input again
						Long tmpID = Utils.CheckGoodsExists(dbHelper, result.Name);
						ContentValues cv = new ContentValues();
						if (tmpID>0) {
							cv.put("hand_goods_name", "");
							cv.put("id_goods", tmpID);
						} else {
							cv.put("hand_goods_name", result.Name);
							cv.put("id_goods", 0);
						}
						// Only list, quantity and name columns are set, so unit, shop, person and
						// price take the table's defaults.
						cv.put("id_purchase", CurIDPurchase);
						cv.put("quantity", result.Quantity);
						dbHelper.database.insert("purchase_detal", null, cv);
						if (tmpID>0)
							Utils.UpdateRatingGoods(tmpID, dbHelper);
						Requery();
						// Starts voice input again at once so several items can be dictated in a
						// row.
						VoiceHelper vh = new VoiceHelper();
						vh.run((Activity) curContext);
						break;
					case 1:
			    		// open window add purchase_detal for voice result	    			
                		Intent i = new Intent(curContext, EditPurchaseDetal.class);
                		i.putExtra("id_purchase", CurIDPurchase);
                		i.putExtra("id_purchasedetal", 0);
                		i.putExtra("goods_name", result.Name);
                		i.putExtra("quantity", result.Quantity);
                		startActivityForResult(i, INT_NEWPURCHASEITEM);
						break;
					}
				}
			});
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.txt_voice_result)
            .setAdapter(voiceAdapter, voiceAdapter)
            .create();
            break;
		}
		return dialog;
	}
    /**
     * For each hand-typed row of the list, it creates a goods record from the row's name, unit,
     * barcode and price, then relinks the row to it. onPostExecute closes the progress dialog and
     * refreshes the list.
     */
    class ProgressTaskMultiAdd extends AsyncTask<Void, Integer, Boolean> {
        private int Progress;
        protected Boolean doInBackground(Void... params) {
    		Cursor c = dbHelper.database.rawQuery("SELECT _id,hand_goods_name,id_unit,barcode_type,barcode,price FROM purchase_detal WHERE id_goods=0 AND id_purchase=" + CurIDPurchase, null);
    		Progress = 0;
    		// With zero rows moveToFirst fails, so the division below never runs with Max 0.
    		int Max = c.getCount();
			if (c.moveToFirst()) {
				do {
					try {
						// Sleeps 100 ms per row. An interrupt closes the cursor and returns false.
						Thread.sleep(100);
						ContentValues cv = new ContentValues();

						cv.put("goods_name", c.getString(1));
						cv.put("id_unit", c.getInt(2));
						// Each new goods record is put in group 1.
						cv.put("id_group", 1);
						cv.put("barcode_type", c.getString(3));
						cv.put("barcode", c.getString(4));
						cv.put("last_price", c.getFloat(5));
						Long newID = dbHelper.database.insert("goods", null, cv);
						cv.clear();
						// Clearing hand_goods_name together with setting id_goods moves the row to
						// the linked half of the ShowList query.
						dbHelper.database.execSQL("UPDATE purchase_detal SET id_goods="+newID+",hand_goods_name='' WHERE _id="+c.getLong(0));
						// Progress is taken before moving on, so 4 rows report 0, 25, 50 and 75,
						// and the line after the loop sets 100.
						Progress = c.getPosition() * 100 / Max;
					  	progressMultiAdd.setProgress(Progress);
					} catch (InterruptedException e) {
						c.close();
						return false;
					}
				} while (c.moveToNext());
				progressMultiAdd.setProgress(100);
			}
			c.close();
	        return true;
        }
        protected void onProgressUpdate(Integer... progress) {
        }
        /**
         * Runs on the UI thread whatever the result, so the dialog closes and the list refreshes
         * even after an interrupt.
         */
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressMultiAdd.dismiss();
            Requery();
        }
    }
	@Override
	public void onPause() {
		super.onPause();
		// Remembers the theme in effect, so onStart can tell whether it changed while another
		// screen was open.
		ActivityTheme = Setting.Theme;
		// Home-screen widgets are refreshed whenever this screen pauses.
		Utils.UpdateWidgets(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// If theme has been change. Need restart current activity
		if ((ActivityTheme != -1) && (Setting.Theme != ActivityTheme)) {
			finish();
			Intent pd = new Intent(this, this.getClass());
			pd.putExtra("id_purchase", CurIDPurchase);
			pd.putExtra("is_active", ModeTemplate ? 2 : 0);
			startActivityForResult(pd, INT_NEWGOODS);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A restarted screen has set its own helper by now; only the newest screen closes it.
		if (curContext == this) dbHelper.close();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
}
