/*
 * Main screen of the shopping-list app: shows purchases from the purchase table in three tabs,
 * each bound to one is_active value, and routes editing, copying, moving, deleting and alarm
 * actions. Tabs map to is_active as tab 0 = 1, tab 1 = 0 and tab 2 = 2 through GetIsActive, and
 * each tab switch runs ShowList, which swaps the list cursor and then calls Requery to refresh the
 * tab captions and footer counts. Actions that need another screen record the source purchase id
 * in CurIDPurcahseSource before starting it, and onActivityResult reads that id back to finish
 * copies and alarm changes.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

public class LazyShopper extends Activity implements android.view.View.OnClickListener{

	private DBHelper dbHelper;
	ListView lv_listpurchase;
	/**
	 * Cursor behind the list for the current tab; ShowList replaces it and Requery refreshes it.
	 */
	public Cursor dbPurchaseCursor;
    TabHost tabHost;
    /**
     * Dialog id handled by onCreateDialog.
     */
    static final int IDD_PROGRESSDB  = 0;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int	INT_EDITPURCHASE=101;		
    private static final int	INT_COPYPURCHASE=102;		
    private static final int	INT_OPENPURCHASE=103;
    private static final int	INT_NOTIFICATION=104;
 
    /**
     * Popup built anew on each system-menu button click; the row handlers in onClick dismiss it.
     */
    CustomPopupWindow pwSysmenu;
    
	/**
	 * Purchase id a context action or copy works on, kept across the child activity so
	 * onActivityResult can use it after the result returns.
	 */
	private long CurIDPurcahseSource;
	/**
	 * Theme saved in onPause; -1 means the activity has not paused yet, so onStart skips the theme
	 * check.
	 */
	int ActivityTheme =-1;

    /**
     * Settings and theme are applied before setContentView, and the title feature is dropped
     * before it, because Android accepts window features only before the content is set.
     */
    public void onCreate(Bundle savedInstanceState)
    {    	
    	
        super.onCreate(savedInstanceState);
        Setting.ReadSetting(this);
        Themes.SetCurrentTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        dbHelper =new DBHelper(this);
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup(); 
        
        lv_listpurchase =(ListView)findViewById(R.id.contentlist);      
        
        // The three tabs share the same ListView; only the cursor behind it changes.
        Utils.setupTab(tabHost, lv_listpurchase,getString(R.string.txt_main_active_tab),0);
        Utils.setupTab(tabHost, lv_listpurchase,getString(R.string.txt_main_waiting_tab),0);
        Utils.setupTab(tabHost, lv_listpurchase,getString(R.string.txt_main_template_tab),0);

        tabHost.setCurrentTab(0);
        
        // The listener is attached after tab 0 is selected, so the first list is loaded by the
        // explicit ShowList(0) call below.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        	
  	       public void onTabChanged(String tabId) {
  	    	   ShowList(tabHost.getCurrentTab());
  	       }
  	      });

        ShowList(0);

		findViewById(R.id.purchase_add).setOnClickListener(this);
		findViewById(R.id.ib_sysmenu).setOnClickListener(this);
		
		
    	// Long-pressing a list row opens the menu built in onCreateContextMenu.
    	registerForContextMenu(lv_listpurchase);
    	tabHost.requestFocus();
    	        
		AdService adMob=new AdService(this,R.id.adView);
		adMob.getAds(AdService.RANDOM_MAIN,AdService.AD_FIRST);


	    // When the running version differs from Setting.last_ver, the new version is stored under
	    // the last_ver preference and the what's-new advice is shown; otherwise the rate prompt
	    // check runs instead, so both never happen on the same start.
	    String lv=Utils.getCurrentVersion(this);
	      
	    if (!Setting.last_ver.equals(lv)){
    	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	  SharedPreferences.Editor editor = settings.edit();
   		  editor.putString("last_ver", lv);
 		  editor.commit();
          Utils.showAdvice(this,Setting.ADVICE_WHATNEW,false);
      }else{
    	  Rater.CheckRate(this);
      }
   
    }

    /**
     * Refreshes the counts shown on screen and requeries the list cursor; tab captions are rebuilt
     * only when TabUpdate is true, as onResume skips them. ShowList must have set dbPurchaseCursor
     * before this runs.
     */
    @SuppressWarnings("deprecation")
	private void Requery(boolean TabUpdate) {
        
    	if (TabUpdate){
    		
			// Each tab caption gets its purchase count appended only when positive, e.g. 3 active
			// purchases give "<active caption> (3)", while zero leaves the bare caption.
			int CountRec=Utils.GetIntQueryResult("SELECT count(*) FROM purchase WHERE is_active=1",dbHelper);
			String CaptionTab= getString(R.string.txt_main_active_tab); 
			
			TextView CurTab=(TextView)tabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tabsText);
    	    if (CountRec>0){
    	     CurTab.setText(CaptionTab+" ("+CountRec+")");
    	    }else{
     	     CurTab.setText(CaptionTab);	
     	    }
     	    
    	    CountRec=Utils.GetIntQueryResult("SELECT count(*) FROM purchase WHERE is_active=0",dbHelper);
    	    CaptionTab= getString(R.string.txt_main_waiting_tab);
     	   
    	    CurTab=(TextView)tabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tabsText);
    	    if (CountRec>0){
    	     CurTab.setText(CaptionTab+" ("+CountRec+")");
    	    }else{
     	     CurTab.setText(CaptionTab);	
     	    }

    	    CountRec=Utils.GetIntQueryResult("SELECT count(*) FROM purchase WHERE is_active=2",dbHelper);
    	    CaptionTab= getString(R.string.txt_main_template_tab);
     	   
    	    CurTab=(TextView)tabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tabsText);
    	    if (CountRec>0){
    	     CurTab.setText(CaptionTab+" ("+CountRec+")");
    	    }else{
     	     CurTab.setText(CaptionTab);	
     	    }

    		
    		
    	}		

    	// Footer fills the format string with three counts for the current tab: purchases, their
    	// detail rows, and detail rows with is_buy=1.
    	TextView footer = (TextView)findViewById(R.id.footer_purchase);

    	footer.setText(String.format(getString(R.string.txt_main_footer),
    			Utils.GetIntQueryResult("SELECT count(*) FROM purchase WHERE is_active="+ GetIsActive(),dbHelper),
    			Utils.GetIntQueryResult("SELECT count(*) FROM purchase p, purchase_detal pd WHERE p._id=pd.id_purchase AND p.is_active="
    		             +GetIsActive(),dbHelper),
    			Utils.GetIntQueryResult("SELECT count(*) FROM purchase p, purchase_detal pd WHERE p._id=pd.id_purchase AND pd.is_buy=1 AND p.is_active="
   		             +GetIsActive(),dbHelper)
    			));

    	dbPurchaseCursor.requery();

    	
		
	}

    /**
     * Replaces the list cursor with one for the given tab's is_active value. The old cursor is
     * closed first so that switching tabs does not leak cursors, and no longer managed, so a
     * restart does not requery it.
     */
    private void ShowList(int tab) {
		
		if(dbPurchaseCursor != null) {
			stopManagingCursor(dbPurchaseCursor);
			dbPurchaseCursor.close();
		}
		  
		// The three queries differ only in the is_active filter. An out-of-range tab leaves the
		// old, already closed cursor in the field.
		switch (tab){
		case 0:
		 // The LEFT OUTER JOIN keeps purchases that have no detail rows; for them count(pd._id) is
		 // 0 and sum(pd.price*pd.quantity) is NULL, since SQL sums over no rows give NULL.
		 dbPurchaseCursor=dbHelper.database.rawQuery("SELECT p._id _id,p.purchase_name purchase_name,"+
		 "p.comments comments,p.date_create date_create,"+
		 "p.notification notification, count(pd._id) as items, sum(pd.price*pd.quantity) as items_sum " +
		 "FROM purchase p LEFT OUTER JOIN purchase_detal pd ON p._id=pd.id_purchase " +
		 "WHERE p.is_active=1 " +
		 "GROUP BY p._id,p.purchase_name,p.comments,p.date_create,p.notification", null);	  
		break;
		case 1:
			dbPurchaseCursor=dbHelper.database.rawQuery("SELECT p._id _id,p.purchase_name purchase_name," +
				"p.comments comments,p.date_create date_create,"+
		 		"p.notification notification,"+
				"count(pd._id) as items, sum(pd.price*pd.quantity) as items_sum " +
		 		"FROM purchase p LEFT OUTER JOIN purchase_detal pd ON p._id=pd.id_purchase " +		 
		 		"WHERE p.is_active=0 " + 
		 		"GROUP BY p._id,p.purchase_name,p.comments,p.date_create,p.notification", null);	
		break;
		case 2:
			dbPurchaseCursor=dbHelper.database.rawQuery("SELECT p._id _id,p.purchase_name purchase_name,"+
			"p.comments comments,p.date_create date_create,"+
			"p.notification notification,count(pd._id) as items, sum(pd.price*pd.quantity) as items_sum " +
			"FROM purchase p LEFT OUTER JOIN purchase_detal pd ON p._id=pd.id_purchase " +
			"WHERE p.is_active=2 "+ 
			"GROUP BY p._id,p.purchase_name,p.comments,p.date_create,p.notification", null);
		}

    	// Managing the new cursor ties it to the activity lifecycle, matching the
    	// stopManagingCursor call for the old one.
    	startManagingCursor(dbPurchaseCursor);
        	
    	PurchaseSqlCursorAdapter PurchaseAdapter=new PurchaseSqlCursorAdapter(this, R.layout.item_purchase,
  			  dbPurchaseCursor ,new String[]{},new int[]{},dbHelper);
         
        lv_listpurchase.setAdapter(PurchaseAdapter);
        lv_listpurchase.requestFocus();
        // Opens the purchase's detail screen with its row id and the tab's is_active value; the
        // INT_OPENPURCHASE result is ignored, and onResume refreshes the list afterwards.
        lv_listpurchase.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick (AdapterView parent, View view, int position,long id){
            	Intent pd = new Intent(LazyShopper.this, PurchaseDetal.class);
            	pd.putExtra("id_purchase", id);
            	pd.putExtra("is_active", GetIsActive());
            	startActivityForResult(pd,INT_OPENPURCHASE);
        	}

      	});
        
        // Captions are rebuilt here because a tab switch or new cursor can change any count.
        Requery(true);
	}

	/**
	 * Item ids 0 up to the array length minus one come from contextmenu_actions and are read in
	 * onContextItemSelected as edit (0), new (1) and delete (2). Extra ids depend on the tab: 4/5
	 * move an active purchase to waiting or templates, 7/8 move a waiting one to active or
	 * templates, 9/10 copy a template into active or waiting, and 11/12 set or clear an alarm
	 * outside the template tab.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
													ContextMenu.ContextMenuInfo menuInfo) {
    	

		if (v.getId()==R.id.contentlist){
    	   menu.setHeaderTitle(getString(R.string.txt_main_title));  
    	   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	   // The notification value decides whether the clear-alarm item (12) appears; it is
    	   // offered only when the stored value is above 0.
    	   long curNot=Utils.GetLongQueryResult("SELECT notification FROM PURCHASE WHERE _id="+info.id, dbHelper);
    	
           String[] menuItems = getResources().getStringArray(R.array.contextmenu_actions);
           for (int i = 0; i<menuItems.length; i++) {
           menu.add(Menu.NONE, i, i, menuItems[i]);
    	   }
           
    	   switch(tabHost.getCurrentTab()){
    	      case 0:
    	    	menu.add(Menu.NONE, 11, 3,getString(R.string.txt_main_menu_setalarm));
        	    if (curNot>0){ 
        	      menu.add(Menu.NONE, 12, 3,getString(R.string.txt_main_menu_clearalarm));
        	    }
    	    	menu.add(Menu.NONE, 3, 3,getString(R.string.txt_main_menu_dublicate));
    	        menu.add(Menu.NONE, 4, 4,getString(R.string.txt_main_menu_movetowaiting));
    		    menu.add(Menu.NONE, 5, 5,getString(R.string.txt_main_menu_movetotemplates));
    	        menu.add(Menu.NONE, 6, 6,getString(R.string.txt_main_menu_copytotemplates));
    	      break;
    	      case 1:
    	    	menu.add(Menu.NONE, 11, 3,getString(R.string.txt_main_menu_setalarm));
        	    if (curNot>0){ 
           	      menu.add(Menu.NONE, 12, 3,getString(R.string.txt_main_menu_clearalarm));
        	    }
    	    	menu.add(Menu.NONE, 3, 3,getString(R.string.txt_main_menu_dublicate));
    		    menu.add(Menu.NONE, 7, 4,getString(R.string.txt_main_menu_movetoactive));
    	        menu.add(Menu.NONE, 8, 5,getString(R.string.txt_main_menu_movetotemplates));
    	        menu.add(Menu.NONE, 6, 6,getString(R.string.txt_main_menu_copytotemplates));
    	      break;
    	      case 2:
      	    	menu.add(Menu.NONE, 3, 3,getString(R.string.txt_main_menu_dublicate));
      	        menu.add(Menu.NONE, 9, 4,getString(R.string.txt_main_menu_copytoactive));
      		    menu.add(Menu.NONE, 10, 5,getString(R.string.txt_main_menu_copytowaiting));
    	      break;
    	   } 	    	 
 		  }
    	
    }
	
	/**
	 * Runs after onCreate and after every return from a child screen, refreshing footer and list
	 * but not tab captions.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Requery(false);
	}
	
	public boolean onContextItemSelected(MenuItem item) {

      	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      	// Saved before dispatch so that actions finishing in onActivityResult (alarm, copy) know
      	// which purchase they apply to.
      	this.CurIDPurcahseSource=info.id;
      		
        switch (item.getItemId()) {
        case 0:
        	EditPurchase(info.id);
        	break;
        case 1:
        	// Id 0 asks EditPurchase for a new purchase rather than editing the pressed row.
        	EditPurchase(0);
        	break;	
        	
        case 2:
          dbHelper.database.delete("purchase", "_id="+info.id, null);
          Requery(true);
          break;
        case 3:
        	// Duplicates into the current tab; no Requery here because the copy completes in
        	// onActivityResult, which requeries.
        	CopyPurchase(info.id,GetIsActive(),"Dublicate");
        	break;
      	case 4:
      		dbHelper.database.execSQL("UPDATE purchase SET is_active=0 WHERE _id="+info.id);
      		Requery(true);
      		break;      
        case 5:
        // Ids 5 and 8 both move the row to templates; 5 is offered on the active tab, 8 on the
        // waiting tab.
        case 8:
      		dbHelper.database.execSQL("UPDATE purchase SET is_active=2 WHERE _id="+info.id);
      		Requery(true);
      		break;      
      	case 6:
        	// Copies create a new purchase through EditPurchase; the detail rows are copied only
        	// once its result returns.
        	CopyPurchase(info.id,2,getResources().getString(R.string.txt_main_menu_copytotemplates));
        	Requery(true);
        	break;
      	case 7:
      		dbHelper.database.execSQL("UPDATE purchase SET is_active=1 WHERE _id="+info.id);
      		Requery(true);
      		break;
        case 9:
        	CopyPurchase(info.id,1,getResources().getString(R.string.txt_main_menu_copytoactive));        	
        	Requery(true);
        	break;
        case 10:
        	CopyPurchase(info.id,0,getResources().getString(R.string.txt_main_menu_copytowaiting));        	
        	Requery(true);
        	break;
        case 11:
        	// The alarm time is chosen in EditNotification, starting from 0; the returned value is
        	// written in onActivityResult.
        	Intent i= new Intent(this,EditNotification.class);
        	i.putExtra("datetime", 0);
        	startActivityForResult(i,INT_NOTIFICATION);
        	break;
      	case 12:
      		// Clearing stores 0, then the next alarm is rescheduled from the table so the cleared
      		// one does not stay pending.
      		dbHelper.database.execSQL("UPDATE purchase SET notification=0 WHERE _id="+info.id);
      		AlarmReceiver.SetNextNotification(this);
      		Utils.ShowToast(R.string.txt_notification_msg_clear, this);
      		Requery(true);
      		break;
        
        }
        return true;
    }

	/**
	 * Maps the current tab to the is_active value its list shows: tab 1 gives 0, tab 2 gives 2,
	 * and tab 0 or anything else gives 1.
	 */
	private int GetIsActive() {
		int i=1;
		switch(tabHost.getCurrentTab()){
		case 1:
			i=0;
			break;
		case 2:
			i=2;
			break;
	}
		return i;

	}
    
	/**
	 * Opens EditPurchase for a new purchase (id 0) with the target is_active and caption, and
	 * records id as the source whose detail rows onActivityResult copies under the new purchase.
	 */
	protected void CopyPurchase(long id,int is_active,String caption) {
    	
    	Utils.ShowToast(caption, this); 
    	this.CurIDPurcahseSource=id;
    	Intent i = new Intent(this, EditPurchase.class);
        i.putExtra("id_purchase", 0);
     	i.putExtra("caption", caption);
        i.putExtra("is_active", is_active);
        startActivityForResult(i,INT_COPYPURCHASE);

 	}

 	/**
 	 * Id 0 creates a new purchase in the current tab's is_active group; any other id edits that
 	 * purchase.
 	 */
 	protected void EditPurchase(long id) {
    	
    	Intent i = new Intent(this, EditPurchase.class);
        i.putExtra("id_purchase", id);
     	i.putExtra("caption", "");
        i.putExtra("is_active", GetIsActive());
        startActivityForResult(i,INT_EDITPURCHASE);

	}

	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_main, menu); 
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
		case R.id.mmenu_about:
        	Intent i= new Intent(this,about.class);
        	startActivity(i);
			break;


		case R.id.mmenu_pref:
			Intent pref= new Intent();
			pref.setClass(this, Setting.class);
			startActivity(pref);

			break;
		case R.id.mmenu_exit:
			finish();
			// Returns false after finish so the exit item is not reported as handled.
			return false;
			default: return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
     
    /**
     * On restart the theme stored in the set_theme preference, defaulting to "1", is compared with
     * the running one by Themes.CheckChangeTheme.
     */
    public void onRestart(){
    	super.onRestart();
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	Themes.CheckChangeTheme(this,Integer.parseInt(settings.getString("set_theme", "1")));

    }
      
    /**
     * Builds a spinner that cannot be cancelled for IDD_PROGRESSDB; any other id yields no dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id){
    	ProgressDialog mProgress;
    	switch(id){
    	case IDD_PROGRESSDB:{
    		mProgress = new ProgressDialog(this);
    		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mProgress.setMessage("Initialisation Database...");
    		mProgress.setCancelable(false);
    		return mProgress;
    	}
    	
    }
    return null;
}

	/**
	 * Handles the add button, the system-menu button and the rows of the popup that button opens.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_sysmenu:
		  // The popup rows exist only after its content view is set and shown, so their listeners
		  // are wired after showDropDown.
		  pwSysmenu = new CustomPopupWindow(v);
		  pwSysmenu.setContentView(R.layout.popup_sysmenu);
		  pwSysmenu.showDropDown();

		
		  LinearLayout gr = (LinearLayout) pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_goods);
		  gr.setOnClickListener(this);
		  gr = (LinearLayout) pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_goodsgroup);
		  gr.setOnClickListener(this);
		  gr = (LinearLayout) pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_person);
		  gr.setOnClickListener(this);
		  gr = (LinearLayout) pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_shop);
		  gr.setOnClickListener(this);
		  gr = (LinearLayout) pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_unit);
		  gr.setOnClickListener(this);
		  gr = (LinearLayout) pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_setting);
		  gr.setOnClickListener(this);
		  gr = (LinearLayout) pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_import);
		  gr.setOnClickListener(this);
          gr.setVisibility(View.VISIBLE);
		  gr = (LinearLayout) pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_help);
		  gr.setOnClickListener(this);
		  
		  break;
		
		case R.id.purchase_add:    
		    	EditPurchase(0);
		    	break;
		
		// Each popup row dismisses the popup before opening its target.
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
			 
		case R.id.popup_sysmenu_import:
				pwSysmenu.dismiss();
             	// Import uses the edit request code, so a successful import rebuilds captions and
             	// list like an edit does.
             	Intent i= new Intent(this,ImportPurchase.class);
            	i.putExtra("id_purchase", 0);
            	startActivityForResult(i,INT_EDITPURCHASE);
			 break;
		 
		case R.id.popup_sysmenu_setting:
			  pwSysmenu.dismiss();
			  startActivity(new Intent(this, Setting.class));
			break;

		case R.id.popup_sysmenu_help: 
			  pwSysmenu.dismiss();
			  Utils.showAdvice(this,Setting.ADVICE_LISTS,true);
			break;
		default: 
			break;
		}
	}

	/**
	 * Only RESULT_OK results are handled; a cancelled child leaves the data as is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		if (resultCode==Activity.RESULT_OK){
		  switch (requestCode){
		  case INT_OPENPURCHASE:
			  break;
		  case INT_EDITPURCHASE:
			  Requery(true);
			  break;
		  case INT_COPYPURCHASE:
			  // The copy result carries the new purchase's id under "id".
			  Bundle extras = data.getExtras();
			  long new_id_purchase=extras.getLong("id");
			  // Copies every detail row of the source purchase under the new id with is_buy reset
			  // to 0, e.g. source 5 with two rows, one bought, yields two unbought rows under the
			  // new purchase.
			  dbHelper.database.execSQL(
					"INSERT INTO purchase_detal (id_purchase,id_goods,hand_goods_name,comments,price,id_unit,id_shop,id_person,quantity,is_buy) " +
					"SELECT "+new_id_purchase+",id_goods,hand_goods_name,comments,price,id_unit,id_shop,id_person,quantity,0 from purchase_detal WHERE id_purchase="+this.CurIDPurcahseSource);

			  Requery(true);
			  break;
		  // Stores the chosen time on the purchase saved from the context menu, then reschedules
		  // the next alarm and refreshes the lists.
		  case INT_NOTIFICATION:
			  Bundle extras1 = data.getExtras();
			  long ed=extras1.getLong("datetime");
			  dbHelper.database.execSQL("UPDATE purchase SET notification="+ed+" WHERE _id="+this.CurIDPurcahseSource);
			  AlarmReceiver.SetNextNotification(this);
			  Requery(true);
			  Utils.ShowToast(R.string.txt_notification_msg_set, this);
			  
		  }
		}

	}
    
	/**
	 * Saves the current theme so onStart can detect a theme change made while the activity was in
	 * the background, and updates the home-screen widgets with the latest data.
	 */
	public void onPause() {
		super.onPause();
		ActivityTheme=Setting.Theme;
        Utils.UpdateWidgets(this);
	}

	public void onStart() {
		super.onStart();
		if (ActivityTheme !=-1){
		  Themes.CheckChangeTheme(this,ActivityTheme);
		}
	}
	

	/**
	 * The helper is closed once the activity is destroyed; its database must not be used after
	 * this.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	    dbHelper.close();
	}


}
