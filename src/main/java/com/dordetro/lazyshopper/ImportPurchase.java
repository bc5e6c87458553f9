/*
 * Imports a shopping list from one of three sources, each shown as a tab: inbox SMS whose body
 * starts with {ls}, text typed into a field, or a file picked in the cloud tab and downloaded from
 * Dropbox into the cache. Every source ends in ParseImport, which splits the text into items,
 * turns each into an ImportPurchaseRecord held in importArraylist, and opens the import dialog.
 * Confirming that dialog runs ImportArrayList, which writes the records as purchase_detal rows
 * under CurIDPurchase, first creating a purchase row when that id is 0, and then finishes the
 * activity with RESULT_OK.
 */
package com.dordetro.lazyshopper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import com.dordetro.lazyshopper.CloudDropbox.InterfaceDropboxOperation;
import com.dordetro.lazyshopper.CloudsManager.ICloudsManagerChangeListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportPurchase extends TabActivity implements OnClickListener {
	
	/**
	 * Every Dropbox download is written to this one file in the cache directory, so each download
	 * replaces the previous one before it is parsed.
	 */
	private static final String CACHE_FILE_NAME = "cache.tmp";
	private DBHelper dbHelper;
	static final int DIALOG_IMPORTLIST = 100;
	static final int DIALOG_RESTOREOK = 101;
	static final int DIALOG_IMPORTLIST_DROPBOX = 102;
	Context curContext;

	String selectedFile;
	/**
	 * Purchase that imported items are added to. The value 0, which getLong also returns when the
	 * extra is missing, means a new purchase is created on import and its row id is then stored
	 * here.
	 */
	Long CurIDPurchase;
	
	/**
	 * Regex form of the {ls} marker; the braces are escaped because the string is passed to
	 * replaceAll.
	 */
	public static final String IMPORT_PREFIX = "\\{ls\\}";

	/**
	 * Records from the last ParseImport call, read by ImportArrayList; cleared at the start of
	 * every parse.
	 */
	ArrayList importArraylist;
	
	ListView listcontent;
	TabHost tabHost;
	
	static final int MODE_DROPBOX = 1;
	
	CloudsManager cloudsManager = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Themes.SetCurrentTheme(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.import_purchase);
		
		dbHelper = new DBHelper(this);
		CurIDPurchase = getIntent().getExtras().getLong("id_purchase");

		curContext = this;
		
		importArraylist = new ArrayList();
		
		listcontent = (ListView)findViewById(R.id.contentlist);
		LinearLayout textcontent = (LinearLayout)findViewById(R.id.importpurchase_textcontent);
		

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();


		Utils.setupTab(tabHost, listcontent, getString(R.string.txt_import_purchase_sms),0,1);  
		Utils.setupTab(tabHost, textcontent, getString(R.string.txt_import_purchase_text),0,2); 
		Intent iCloudsManager = new Intent(this, CloudsManager.class);
		Utils.setupTab(tabHost, iCloudsManager, getString(R.string.txt_cloud), 0); 
		
		// The cloud tab must be current before getCurrentActivity is called, so the returned
		// activity is the CloudsManager that the cast below expects.
		tabHost.setCurrentTab(2);
		
		cloudsManager = (CloudsManager) getCurrentActivity();
		cloudsManager.setFilterExt(CloudsManager.LIST_EXT);
		cloudsManager.SetOnCloudsManagerChangeListener(new ICloudsManagerChangeListener() {
            
            @Override
            public void pathUpdate(String path) {
                                            
            }
            
            public void onFileClick(final String file)
            {
                
                switch(cloudsManager.getCurrentMode())
                {
                
                case MODE_DROPBOX:
                    
                    final String tmpFile = curContext.getCacheDir().getAbsolutePath() + "/" + CACHE_FILE_NAME;

                    // Downloads the selected file from the current Dropbox folder into the cache
                    // file, and only after the operation completes reads it back as text and
                    // parses it.
                    final DropboxFileDownload download = new DropboxFileDownload(curContext, cloudsManager.cloudDropbox.dropboxApi,
                            cloudsManager.cloudDropbox.curPath + file, (new File(tmpFile)),new InterfaceDropboxOperation() {
                        @Override
                        public void afterOperation() {
                            ParseImport(Utils.fileToString(tmpFile));
                        }
                    });
                    download.execute();
                    break;
                }
            }
        });
		
		// The SMS list is rebuilt each time tab 0 is selected, so it shows the inbox as it is at
		// that moment.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String arg0) {
				switch (tabHost.getCurrentTab()) {
				case 0:
					ShowList();
					break;
				}
			}
		});
		
		findViewById(R.id.importpurchase_btn_totext).setOnClickListener(this);
		findViewById(R.id.importpurchase_btn_clear).setOnClickListener(this);
		findViewById(R.id.importpurchase_back).setOnClickListener(this);
		
		
	}

	//показать список(из смс)
	public void ShowList() {
		switch (tabHost.getCurrentTab()) {
		case 0:
			SimpleAdapter adapter = new SimpleAdapter(this, 
					ImportFromSMSMMS(), 
					R.layout.item_importpurchase, 
					new String[] { "from", "date", "body" }, 
					new int[] { R.id.import_title, R.id.import_date, R.id.import_commetns });
			ListView lv = (ListView)findViewById(R.id.contentlist);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each row is a map built in ImportFromSMSMMS; its body already has the marker
					// removed and is lower-cased.
					@SuppressWarnings("unchecked")
					HashMap<String, String> map =  (HashMap<String, String>) parent.getAdapter().getItem(position);
					ParseImport(map.get("body"));
				}
			});
			
			break;
		}
	}

	//по смске(смс и ммс) получить список импорта
	private List<HashMap<String, String>> ImportFromSMSMMS() {
		List<HashMap<String, String>> Result = new ArrayList<HashMap<String, String>>();
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		ContentResolver contentResolver = getContentResolver();
		// Selects inbox messages whose body begins with {ls}, oldest first.
		Cursor cursor = contentResolver.query(Uri.parse("content://sms/inbox"), null, 
				"body like \"{ls}%\"", null, "date ASC");

		if (cursor.moveToFirst()) {
			// Walks the cursor by its count, advancing with moveToNext at the end of each pass.
			for (int i = 0; i < cursor.getCount(); i++) {

				String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
				Long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("from", "From: " + address);
				// Every occurrence of the marker is removed, not only the leading one, and the
				// text is lower-cased.
				map.put("body", body.toLowerCase().replaceAll(IMPORT_PREFIX, ""));
				map.put("date", formatter.format(new Date(date)));
				Result.add(map);
				cursor.moveToNext();

			}
		}
		cursor.close();
		return Result;
	}

	//разбирает итэм на отдельные части
	private ImportPurchaseRecord ParceItemImport(String str)
	{
		ImportPurchaseRecord result_item = new ImportPurchaseRecord();
				
		// The first parenthesised number is the quantity, such as '(2)', '(1.5)' or '(.5)', and
		// its text is cut from the string. Without one, quantity keeps the field default 0. For
		// 'milk (2) [low fat]' this gives quantity 2, comment 'low fat' and name 'milk'.
		Pattern patt = Pattern.compile("(\\((?:\\d+\\.?\\d*|\\.\\d+)\\))");
		Matcher match = patt.matcher(str);
		
		if (match.find()) {
			result_item.quantity = Float.parseFloat(match.group(1).replace("(", "").replace(")", ""));
			str = str.replace(match.group(1), "");
		}	
		
		// The greedy .+ spans from the first '[' to the last ']', and all brackets are then
		// stripped, so 'a [x] b [y]' gives comment 'x b y'. Without brackets the comment stays
		// null.
		match = Pattern.compile("(\\[.+\\])").matcher(str);
		
		if (match.find()) {
			result_item.comment =  match.group(1).replace("[", "").replace("]", "");
			str = str.replace(match.group(1), "");
		}	
		
		str = str.trim();
		
		// Exact name lookup, with single quotes doubled for the SQL literal; the name was already
		// lower-cased by ParseImport. A positive id links the item to known goods, otherwise the
		// text is kept as a hand-entered name.
		int id = Utils.GetIntQueryResult("SELECT _id FROM goods WHERE goods_name='" + str.replace("'", "''") + "'", dbHelper);
		
		if (id > 0) {
			result_item.id_goods = id;
			result_item.hand_goods_name = "";
		}else {
			result_item.id_goods = 0;
			result_item.hand_goods_name = str;
		}

		// An item that is empty after quantity and comment are removed, such as the gap in 'a;;b',
		// is dropped by returning null.
		if (str.equals("")) {
			result_item = null;
		}
		
		return result_item;
	}

	//разбирает строку импорта на массив
	private void ParseImport(String str) {
		importArraylist.clear();
		// Line breaks also separate items, so 'bread;milk (2)' followed by a line with 'eggs'
		// gives three items.
		String[] items = str.toLowerCase().replaceAll("\n", ";").split(";");
		
		for (int i=0;i<items.length;i++) {
			
			ImportPurchaseRecord import_item = ParceItemImport(items[i]);

			if (import_item != null) {
				importArraylist.add(import_item);
			}
			
		}
		
		importArraylist.trimToSize();
		// The dialog opens only when at least one item survived parsing; otherwise only a toast is
		// shown.
		if (importArraylist.size() > 0) {
			showDialog(DIALOG_IMPORTLIST);
			Utils.ShowToast(String.format(getString(R.string.txt_import_purchase_find), importArraylist.size()), curContext);
		}else { 
			Utils.ShowToast(getString(R.string.txt_import_purchase_nodata), curContext);
		}
		
	}

	//добавляет список из массива 
	private boolean ImportArrayList(String listname) {
		boolean result = true;
		ContentValues cv;

		if (importArraylist.size() > 0) {

			// Without a target purchase, a new active purchase row is created, named 'Exported
			// list' when the name field is empty. Its id is kept so the items below, and any later
			// import in this activity, attach to it.
			if (CurIDPurchase == 0 ) {
				cv = new ContentValues();
				cv.put("purchase_name", (listname.equals("")? "Exported list":listname));
				cv.put("comments","");
				cv.put("is_active",true);
				cv.put("notification",0);

				CurIDPurchase = dbHelper.database.insert("purchase", null, cv);

			}

			for (int i=0;i<importArraylist.size(); i++) {
				ImportPurchaseRecord r = (ImportPurchaseRecord)importArraylist.get(i);

				cv = new ContentValues();
				
				if (r.id_goods == 0) {
					cv.put("hand_goods_name", r.hand_goods_name);
					cv.put("id_goods", 0);
				}else {
					cv.put("hand_goods_name", "");
					cv.put("id_goods", r.id_goods);
					// Known goods also copy their unit and last price into the new row; if the
					// goods row is not found, these columns are left out.
					Cursor c = dbHelper.database.rawQuery("SELECT id_unit, last_price FROM goods g WHERE g._id="+r.id_goods, null);
					if (c.moveToFirst()) {
						cv.put("price", c.getFloat(1));
						cv.put("id_unit", c.getLong(0));
					}
					c.close();
				}
				cv.put("comments", r.comment);
				cv.put("quantity", r.quantity);
				cv.put("id_purchase", CurIDPurchase);
			
				dbHelper.database.insert("purchase_detal", null, cv);
				
			}
		}else { //Если нет итэмов вернуть ошибку
			result = false;
		}
		
		return result;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog dialog = null;
		builder = null;
		final EditText input;
		
		switch (id) {
		case DIALOG_IMPORTLIST:
	        input = new EditText(this);
	        input.setText("");
	        input.setHint(R.string.layout_editpurchase_name);
	        
			builder = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.txt_import_purchase_import))
					.setPositiveButton(R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The activity closes with RESULT_OK only when rows were written; an
							// empty list leaves it open.
							if (ImportArrayList(input.getText().toString())) {
								setResult(RESULT_OK);
								finish();
							}
							dialog.cancel();
							}
					})
					.setNegativeButton(R.string.txt_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
			
			// The name field is shown only when a new purchase will be created. Android builds a
			// managed dialog once per id and reuses it, so this choice and this EditText are fixed
			// at the first showDialog.
			if (CurIDPurchase == 0) {
				builder.setView(input);
			}
			
			dialog = builder.create();
		break;
		}

		return dialog;
	}
	
	@Override
	public void onClick(View v) {
		EditText importtext = (EditText)findViewById(R.id.importpurchase_text);
		
		switch (v.getId()) {
		case R.id.importpurchase_btn_totext:
			ParseImport(importtext.getText().toString());
			break;
		case R.id.importpurchase_btn_clear:
			importtext.setText("");
			break;
		case R.id.importpurchase_back:
			// Leaving by the back button reports RESULT_CANCELED, and nothing is written.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		
		
	}
}
