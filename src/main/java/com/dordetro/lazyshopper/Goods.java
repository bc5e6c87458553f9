/*
 * Lists goods stored in SQLite, joined with their group and unit, under three tabs: grouped by
 * group name, by name, and by rating. A search intent sets a word filter that ShowList turns into
 * LIKE clauses. Rows are multi-selected through the static checkedItems map, and popup actions
 * apply bulk UPDATE or DELETE statements to the selected ids. Picker activities and barcode scans
 * report back through onActivityResult, and every change ends in Requery. onCreate must assign
 * curContext, dbHelper, FilterStr and the tabs before the first ShowList, because ShowList and the
 * static UpdateFooter read all of them.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Goods extends Activity implements View.OnClickListener  {
	private Cursor dbGoodsCursor;
	private ListView lv_goods;
	CustomPopupWindow pw;
	TabHost tabHost;
	/**
	 * Set by ShowList: true only for tab 0, the group-ordered view, and false for tabs 1 and 2.
	 */
	public static boolean ModeViewGroup = true;
	/**
	 * Current search text, where an empty string means no filter; it is reset in onCreate, set by
	 * handleIntent, cleared by the no-filter button, and lowercased by ShowList.
	 */
	private static String FilterStr;
	
	/**
	 * Selection keyed by goods _id; only the keys are used (GetSelectedList, containsKey, size),
	 * and every put in this class stores true.
	 */
	public static Map<Long, Boolean> checkedItems = new HashMap<Long, Boolean>();
	/**
	 * Static and recreated on each onCreate, then closed in onDestroy; the static UpdateFooter and
	 * GetSelectedList callers reach the database through it.
	 */
	public static DBHelper dbHelper;
	private GoodsSqlCursorAdapter GoodsAdapter;
	public final static int INT_EDITGOODS=101;
	/**
	 * Dialog ids go to showDialog, while MODE_SELECTGROUPITEMS is an activity request code, so
	 * sharing the value 200 with DIALOG_DELETESELECTED does not make them collide.
	 */
	static final int DIALOG_DELETESELECTED = 200; 
	static final int DIALOG_CLEARRATING = 201;
	
	static final int MODE_SELECTGROUPITEMS = 200; 
	
	/**
	 * Lets static UpdateFooter and the dialog callbacks reach views, strings and toasts without an
	 * instance reference.
	 */
	static Context curContext;
	
	/**
	 * Highest rating in the goods table, recomputed by every Requery before the cursor is
	 * requeried.
	 */
	static long MaxRating;
	
	/**
	 * Ordering matters here: curContext, dbHelper and the filter (including one from a launching
	 * search intent) must exist before ShowList, and the tabs must be added before ShowList reads
	 * the current tab.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
		Themes.SetCurrentTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.goods);
		Utils.SetBlurBackground(this);
		curContext = this;
		
		dbHelper = new DBHelper(this);
		FilterStr="";
		handleIntent(getIntent());
		
		lv_goods = (ListView)findViewById(R.id.listviewgoods);
        // checkedItems is static and outlives earlier instances of this activity, so each new
        // screen starts with no selection.
        checkedItems.clear();
       
    	tabHost = (TabHost)findViewById(android.R.id.tabhost);
    	// TabHost found with findViewById needs setup() before tabs can be added.
    	tabHost.setup();

        // Tabs are added in the order grouped, list, rating, which gives indices 0, 1 and 2;
        // ShowList's switch depends on that order.
        Utils.setupTab(tabHost, this.lv_goods, getString(R.string.txt_goods_groupview), R.drawable.green_btn_groupview);
        Utils.setupTab(tabHost, this.lv_goods, getString(R.string.txt_goods_listview), R.drawable.green_btn_listview);
        Utils.setupTab(tabHost, this.lv_goods, getString(R.string.txt_goods_ratingview), R.drawable.green_btn_ratingview);
        
        tabHost.setCurrentTab(0);
    	tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
    		public void onTabChanged(String tabId) {
    			// Switching tabs rebuilds the cursor and adapter with that tab's ORDER BY.
    			ShowList();
    		}
    	}); 
		
		ShowList();

		findViewById(R.id.goods_filter).setOnClickListener(this);
		findViewById(R.id.goods_nofilter).setOnClickListener(this);
		findViewById(R.id.goods_add).setOnClickListener(this);
		findViewById(R.id.goods_menuedit).setOnClickListener(this);
		findViewById(R.id.goods_barcode).setOnClickListener(this);
		
		registerForContextMenu(lv_goods);
		
		AdService adService = new AdService(this, R.id.goods_adView);
       	adService.getAds(AdService.RANDOM_GOODS,AdService.AD_FIRST);
	}

	
/**
 * Rebuilds the cursor, adapter and click listener from the current tab and FilterStr. For example,
 * the filter "Milk Bread" becomes "milk bread" and then adds two LIKE clauses, one for %milk% and
 * one for %bread%, so a name must contain every word.
 */
public void ShowList(){
	Button nofilter = (Button)findViewById(R.id.goods_nofilter);
	String fsql="";
	
	if(!FilterStr.equals("")){
		FilterStr = FilterStr.toLowerCase();
		StringTokenizer st = new StringTokenizer(FilterStr);
		while(st.hasMoreTokens()){
			String item = st.nextToken();
			// double quotes inside the literal are escaped by doubling them
			fsql = fsql+" and goods.goods_name like \"%"+item.replace("\"", "\"\"")+"%\"";
		}
		
		// The no-filter button is shown only while a filter is active.
		nofilter.setVisibility(View.VISIBLE);
		Utils.ShowToast(getString(R.string.txt_goods_setfilter) + FilterStr, this);
	}else{
		nofilter.setVisibility(View.GONE);
	}

	// The previous cursor is closed before a new one replaces it, and no longer managed, so a
	// restart does not requery it.
	if(dbGoodsCursor!=null){
		stopManagingCursor(dbGoodsCursor);
		dbGoodsCursor.close();
	}
	
	// ORDER BY uses 1-based positions in the select list: 6 is groupgoods_name, 5 is rating_fixed,
	// 4 is rating and 2 is goods_name. Reordering the selected columns therefore changes the
	// sorting. Tab 0 sorts by group then rating_fixed, tab 1 by name, and tab 2 by rating and
	// rating_fixed descending, then group.
	switch(tabHost.getCurrentTab()){
	case 0:
		dbGoodsCursor = dbHelper.database.rawQuery("SELECT goods._id,goods.goods_name,goods.is_active is_active,goods.rating rating,goods.rating_fixed rating_fixed,groupgoods.groupgoods_name,units.unit_name,goods.barcode barcode  FROM goods, groupgoods, units  WHERE goods.id_unit=units._id and groupgoods._id=goods.id_group "+fsql+ "ORDER BY 6,5", null);
		ModeViewGroup = true;
	break;
	case 1:
		dbGoodsCursor = dbHelper.database.rawQuery("SELECT goods._id, goods.goods_name,goods.is_active is_active,goods.rating rating,goods.rating_fixed rating_fixed, groupgoods.groupgoods_name, units.unit_name,goods.barcode barcode FROM goods, groupgoods, units  WHERE goods.id_unit=units._id and groupgoods._id=goods.id_group "+fsql+ "ORDER BY 2", null);
		ModeViewGroup = false;
	break;
	case 2:
		dbGoodsCursor = dbHelper.database.rawQuery("SELECT goods._id, goods.goods_name,goods.is_active is_active,goods.rating rating,goods.rating_fixed rating_fixed, groupgoods.groupgoods_name, units.unit_name,goods.barcode barcode FROM goods, groupgoods, units  WHERE goods.id_unit=units._id and groupgoods._id=goods.id_group "+fsql+ "ORDER BY 4 DESC,5 DESC,6", null);
		ModeViewGroup = false;
	break;
	}
	
	// Managed so that the activity handles the cursor across its lifecycle, until the next
	// ShowList unmanages and closes it.
	startManagingCursor(dbGoodsCursor); 
	// The from/to column arrays are empty, so no column is mapped to a view through them.
	GoodsAdapter = new GoodsSqlCursorAdapter(this, R.layout.item_goods, dbGoodsCursor, new String[] {},new int[] {}, dbHelper);
	GoodsAdapter.CheckedMode = true;
	lv_goods.setAdapter(GoodsAdapter);
	lv_goods.requestFocus();
	lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		// The id comes from the cursor's _id column, so a tap opens the editor for that goods row.
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			EditGoods(id); 
		}
	});
	// Besides requerying, this refreshes the footer and MaxRating for the new list.
	Requery();
}

/**
 * Picks one of four footer texts. With no selection and no filter, it shows the goods and group
 * counts. With a filter and no selection, it shows the filter between asterisks. With 3 selected
 * and the filter "milk", it shows the selected text formatted with 3, then ", ", the active-filter
 * label and "*milk*".
 */
public static void UpdateFooter(){
	TextView footer = (TextView)((Activity)curContext).findViewById(R.id.goods_footer);

	if(checkedItems.size()==0){
		if(FilterStr.equals("")){
			footer.setText(String.format(curContext.getString(R.string.txt_goods_footer),
										 Utils.GetIntQueryResult("SELECT count(*) FROM goods",dbHelper),
										 Utils.GetIntQueryResult("SELECT count(*) FROM groupgoods",dbHelper)
					));
		}else{
			footer.setText(curContext.getString(R.string.txt_goods_activefilter)+"*"+FilterStr+"*");
		}
	}else{
		if(FilterStr.equals("")){
			footer.setText(String.format(curContext.getString(R.string.txt_selected),checkedItems.size()));
		}else{
			footer.setText(String.format(curContext.getString(R.string.txt_selected),checkedItems.size())+", "+curContext.getString(R.string.txt_goods_activefilter)+"*"+FilterStr+"*");
		}
	}
}	
	
/**
 * The footer and MaxRating are updated before the cursor requery, so both reflect the database
 * after the change that triggered this call.
 */
private void Requery(){
	UpdateFooter();
	MaxRating=Utils.GetIntQueryResult("SELECT Max(rating) from goods",dbHelper);
	dbGoodsCursor.requery();
}
	
/**
 * Opens the editor with a name and barcode already filled in; onActivityResult passes id 0 here
 * after an online barcode lookup.
 */
protected void EditGoodsBarcode(long id, String name, String barcodeType, String barcode) {
	Intent i = new Intent(this, EditGoods.class);
	i.putExtra("id_goods", id);
	i.putExtra("goods_name", name);
	
	i.putExtra("barcode_type", barcodeType);
	i.putExtra("barcode", barcode);
	startActivityForResult(i, INT_EDITGOODS);
}

/**
 * Id 0 is what the add button and context menu item 1 pass.
 */
protected void EditGoods(long id) {
	Intent i = new Intent(this, EditGoods.class);
	i.putExtra("id_goods", id);
	startActivityForResult(i, INT_EDITGOODS);
}

/**
 * Only RESULT_OK results are handled. A result that parses as a barcode scan goes to GoodsBarcode.
 * Any other result is dispatched by request code, reading the chosen id from the "id" extra, and
 * then ends in Requery.
 */
protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	super.onActivityResult(requestCode, resultCode, data); 
	if (resultCode == RESULT_OK){
		BarcodeData scanResult = BarcodeIntegrator.parseActivityResult(requestCode, resultCode, data);
		if(scanResult!=null){
			new GoodsBarcode(scanResult, this) {
				@Override
				protected void AfterLocalSearch(long id) {
					EditGoods(id);
					Utils.ShowToast(R.string.txt_barcode_found_local, getApplicationContext());
				}

				@Override
				protected void AfterOnlineSearch(String result, BarcodeData barcode) {
					// An empty online result only adds a toast; the editor still opens with the
					// scanned barcode and its format.
					if(result.equals("")){
						Utils.ShowToast(R.string.txt_barcode_notfound_online, getApplicationContext());
					}
					EditGoodsBarcode(0, result, barcode.formatName, barcode.contents);
				}
			}.getGoodsBarcode(dbHelper);
		}else{
			switch (requestCode) {
			case Utils.MODE_SELECT_UNIT: 
				Bundle extras = data.getExtras();
				// Applies the chosen unit to every selected row; GetSelectedList yields a list
				// such as "5,9,12".
				dbHelper.database.execSQL("UPDATE goods SET id_unit="+extras.getLong("id")+" WHERE _id in ("+GetSelectedList()+")");
				Utils.ShowToast(R.string.txt_itemsupdated, this);
				break;
			case Utils.MODE_SELECT_GOODSGROUP: 
				Bundle extras2 = data.getExtras();
				dbHelper.database.execSQL("UPDATE goods SET id_group="+extras2.getLong("id")+" WHERE _id in ("+GetSelectedList()+")");
				Utils.ShowToast(R.string.txt_itemsupdated, this);
				break;
				
			case MODE_SELECTGROUPITEMS:
				Bundle extras3 = data.getExtras();
				// Replaces the selection with the goods of the chosen group.
				SetAllSelections(true, extras3.getLong("id"));
				break;
			}
			Requery();
		}
	}
} 
	
/**
 * Items from the string array get ids equal to their positions. Id 3 (set active) or id 4 (set
 * inactive) is then added according to the long-pressed row's is_active value.
 * onContextItemSelected dispatches on these ids.
 */
@Override 
public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
	if(v.getId()==R.id.listviewgoods){
		menu.setHeaderTitle(getString(R.string.txt_goods_title));
		String[] menuItems = getResources().getStringArray(R.array.contextmenu_actions);
		for (int i = 0; i<menuItems.length; i++) {
			menu.add(0, i, i, menuItems[i]);
		}
	}
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	
	if(Utils.GetIntQueryResult("SELECT is_active FROM goods WHERE _id="+info.id,dbHelper)==0){
		menu.add(0, 3, 3, getString(R.string.txt_goods_setactive));
	}else{
		menu.add(0, 4, 4, getString(R.string.txt_goods_setinactive));
	}
}

@Override 
public boolean onContextItemSelected(MenuItem item) {
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	switch (item.getItemId()) {
		case 0: EditGoods(info.id);break;
		case 1: EditGoods(0); break;
		// Removes only the long-pressed row from goods, then refreshes the list.
		case 2: dbHelper.database.delete("goods", "_id="+info.id, null); Requery(); break;
		case 3: dbHelper.database.execSQL("UPDATE goods SET is_active=1 WHERE _id="+info.id); Requery(); break;
		case 4: dbHelper.database.execSQL("UPDATE goods SET is_active=0 WHERE _id="+info.id); Requery(); break;
	}
	return true;
} 

/**
 * Joins the selected ids with commas for use in an IN (...) clause; the order follows HashMap
 * iteration, and an empty selection gives "".
 */
public static String GetSelectedList(){
	String res = "";
		
	for (Map.Entry<Long, Boolean> entry : checkedItems.entrySet()) {
		res = res + (res.equals("")?"":",") + entry.getKey();
	}
	return res;
}

/**
 * Clears the selection, and when Sel is true refills it: Group 0 means every goods row, any other
 * value only rows with that id_group.
 */
private void SetAllSelections(boolean Sel, long Group){
	checkedItems.clear();
	if(Sel){
		Cursor dbTmp;
		if (Group==0) {
			dbTmp = dbHelper.database.rawQuery("SELECT _id FROM goods", null);			
		}else{
			dbTmp = dbHelper.database.rawQuery("SELECT _id FROM goods WHERE id_group="+Group, null);
		}
			
		dbTmp.moveToFirst();
		for (int i = 0; i < dbTmp.getCount(); i++) {
			checkedItems.put(dbTmp.getLong(0), true);
			dbTmp.moveToNext();
		}
		dbTmp.close();
	}
	
	Requery();
	
}

/**
 * Builds the complement of the selection over all goods rows, so ids that are no longer in the
 * table drop out of the selection.
 */
private void InvertSelections(){
	Map<Long, Boolean> resultMap= new HashMap<Long, Boolean>();
	
	Cursor dbTmp = dbHelper.database.rawQuery("SELECT _id FROM goods", null);
	dbTmp.moveToFirst();
	for (int i = 0; i < dbTmp.getCount(); i++) {
		// The int value is widened to long, so containsKey compares correctly against the map's
		// Long keys.
		long id = dbTmp.getInt(0);
		if(!checkedItems.containsKey(id)){
			resultMap.put(id, true);
		}
		dbTmp.moveToNext();
	}
	
	checkedItems.clear();
	checkedItems.putAll(resultMap);
	resultMap.clear();
	dbTmp.close();
	
	Requery();
}

/**
 * Serves both the screen buttons and the popup entries. Popup cases rely on pw having been created
 * by goods_menuedit, and each of them dismisses it. Actions that need a selection show a toast
 * when checkedItems is empty.
 */
@Override
public void onClick(View v) {
	switch (v.getId()) {
		case R.id.goods_barcode://сканировать штрих код
			BarcodeIntegrator.initiateScan(this);
			break;
		case R.id.goods_nofilter:
			FilterStr = "";
			ShowList(); 
			Utils.ShowToast(R.string.txt_goods_nofilter, this);
			break;
		case R.id.goods_filter://фильтр
			onSearchRequested();
			break;
		case R.id.goods_menuedit:
			// A new popup is built on every press, and its entries are wired back to this same
			// listener.
			pw = new CustomPopupWindow(v); 
			pw.setContentView(R.layout.popup_goods);
			pw.getRootView().findViewById(R.id.popup_goods_select_all).setOnClickListener(this);
			pw.getRootView().findViewById(R.id.popup_goods_unselect_all).setOnClickListener(this);
			pw.getRootView().findViewById(R.id.popup_goods_invertselection).setOnClickListener(this);
			pw.getRootView().findViewById(R.id.popup_goods_selectgroup).setOnClickListener(this);
			
			pw.getRootView().findViewById(R.id.popup_goods_setgroup).setOnClickListener(this);
			pw.getRootView().findViewById(R.id.popup_goods_setunit).setOnClickListener(this);
			
			pw.getRootView().findViewById(R.id.popup_goods_clearrating).setOnClickListener(this);
			pw.getRootView().findViewById(R.id.popup_goods_deleteselected).setOnClickListener(this);
			
			pw.getRootView().findViewById(R.id.popup_goods_setactive).setOnClickListener(this);
			pw.getRootView().findViewById(R.id.popup_goods_setnoactive).setOnClickListener(this);
			
			pw.getRootView().findViewById(R.id.popup_goods_selectnoactive).setOnClickListener(this);
			
			pw.showDropDown(5,3);
			break;
		case R.id.goods_add://добавить
			EditGoods(0);
			break;
		case R.id.popup_goods_clearrating://очистить рейтинг
			if(checkedItems.size()>0){
				showDialog(DIALOG_CLEARRATING);
			}else{
				Utils.ShowToast(R.string.txt_purchasedetal_noselecteditem, this);					
			}
			pw.dismiss();
			break;
		case R.id.popup_goods_setunit:
			if(checkedItems.size()>0){
				Utils.SelectUnit(this,getString(R.string.txt_selectunit));
			}else{
				Utils.ShowToast(R.string.txt_purchasedetal_noselecteditem, this);					
			}
			pw.dismiss();
			break;
		case R.id.popup_goods_setgroup:
			if(checkedItems.size()>0){
				Utils.SelectGoodsGroup(this,getString(R.string.txt_selectgroup));
			}else{
				Utils.ShowToast(R.string.txt_purchasedetal_noselecteditem, this);					
			}
			pw.dismiss();
			break;
		case R.id.popup_goods_setactive: //отметить активными
			if(checkedItems.size()>0){
				dbHelper.database.execSQL("UPDATE goods SET is_active=1 WHERE _id in ("+GetSelectedList()+")");
				Utils.ShowToast(R.string.txt_itemsupdated, this);
				Requery();
			}else{
				Utils.ShowToast(R.string.txt_purchasedetal_noselecteditem, this);					
			}
			pw.dismiss();
			break;
		case R.id.popup_goods_setnoactive: //отметить неактивными
			if(checkedItems.size()>0){
				dbHelper.database.execSQL("UPDATE goods SET is_active=0 WHERE _id in ("+GetSelectedList()+")");
				Utils.ShowToast(R.string.txt_itemsupdated, this);
				Requery();
			}else{
				Utils.ShowToast(R.string.txt_purchasedetal_noselecteditem, this);					
			}
			pw.dismiss();
			break;
		case R.id.popup_goods_deleteselected://удалить все выделенные
			if(checkedItems.size()>0){
				showDialog(DIALOG_DELETESELECTED);
			}else{
				Utils.ShowToast(R.string.txt_purchasedetal_noselecteditem, this);					
			}
			pw.dismiss();
			break;
		case R.id.popup_goods_selectnoactive://выделить не активные
			// Replaces the current selection with all inactive goods.
			checkedItems.clear();
			Cursor dbTmp = dbHelper.database.rawQuery("SELECT _id FROM goods WHERE is_active=0", null);
			dbTmp.moveToFirst();
			for (int i = 0; i < dbTmp.getCount(); i++) {
				checkedItems.put(dbTmp.getLong(0), true);
				dbTmp.moveToNext();
			}
			dbTmp.close();
			
			Requery();
			pw.dismiss();
			break;
		case R.id.popup_goods_selectgroup://выделить группу
			// Opens the group list in selectable mode; the chosen group returns to
			// onActivityResult under MODE_SELECTGROUPITEMS.
			Intent i = new Intent(this,SimpleDiction.class);
			i.putExtra("selectable",1);
			i.putExtra("table","groupgoods");
			i.putExtra("name_field","groupgoods_name");
			i.putExtra("icon",Utils.getThemeDrawable(new int[] {R.drawable.green_title_goodsgroup,R.drawable.dark_title_goodsgroup,R.drawable.ilazy_title_goodsgroup}));
			i.putExtra("title", getString(R.string.txt_simplediction_groupgoods_title));
			i.putExtra("footer", getString(R.string.txt_footer_selectgroup));
			i.putExtra("caption",getString(R.string.txt_simplediction_person_caption));
			i.putExtra("caption_edit",getString(R.string.txt_simplediction_person_caption_edit));
			i.putExtra("caption_new",getString(R.string.txt_simplediction_person_caption_add));
			startActivityForResult(i, MODE_SELECTGROUPITEMS);
			
			pw.dismiss();
			break;
		case R.id.popup_goods_invertselection://инвертировать выделение
			InvertSelections();
			pw.dismiss();
			break;
		case R.id.popup_goods_unselect_all://снять выделение
			SetAllSelections(false,0);
			pw.dismiss();
			break;
		case R.id.popup_goods_select_all://выделить все
			SetAllSelections(true,0);
			pw.dismiss();
		break;
	}
}

/**
 * Builds the confirmation dialogs for the two bulk actions that can't be undone; the OK callbacks
 * run the SQL and then Requery.
 */
protected Dialog onCreateDialog(int id) {
	AlertDialog dialog;
	switch(id) {
	case DIALOG_DELETESELECTED: 
		dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.txt_goods_deleteselected)
			.setPositiveButton(R.string.txt_dialog_ok,
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Both deletes read the same selection; checkedItems is cleared only
					// afterwards, because clearing it first would leave the purchase_detal delete
					// with an empty id list.
					dbHelper.database.execSQL("DELETE FROM goods WHERE _id in ("+GetSelectedList()+")");
					dbHelper.database.execSQL("DELETE FROM purchase_detal WHERE id_goods in ("+GetSelectedList()+")");
					checkedItems.clear();
					Utils.ShowToast(R.string.txt_itemsdeleted, curContext);
					Requery();
				}
				}
			)
			.setNegativeButton(R.string.txt_dialog_cancel,
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
				}
			)
			.create();
			break;
	case DIALOG_CLEARRATING: 
		dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.popup_clearrating)
		.setPositiveButton(R.string.txt_dialog_ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Resets rating to 0 for the selected rows only; the selection itself is kept.
				dbHelper.database.execSQL("UPDATE goods SET rating=0 WHERE _id in ("+GetSelectedList()+")");
				Utils.ShowToast(R.string.txt_itemsupdated, curContext);
				Requery();
				}
				}
				)
				.setNegativeButton(R.string.txt_dialog_cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					}
					}
					)
					.create();
					break;
			default:
	    	dialog = null;
	    }
	    return dialog;
	}

	/**
	 * A new search delivered to this running activity replaces the filter, and the list is rebuilt
	 * with it.
	 */
	@Override 
	protected void onNewIntent(Intent intent) { 
	    setIntent(intent); 
	    handleIntent(intent);
	    ShowList();
	}

	/**
	 * Only ACTION_SEARCH changes FilterStr, trimmed; any other intent keeps the current filter.
	 */
	private void handleIntent(Intent intent) { 
	    if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        FilterStr = intent.getStringExtra(SearchManager.QUERY).trim();
	    }
	}

	/**
	 * Closes the helper that this instance created in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}

	


}
