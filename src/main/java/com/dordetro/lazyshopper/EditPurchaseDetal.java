/*
 * Shows a form that adds or edits one purchase_detal row belonging to the purchase passed in the
 * Intent. Goods are picked by typing with autocomplete, by tapping a word in an optional tag
 * cloud, by a barcode scan or by voice; unit, person and shop are picked on other screens that
 * answer through onActivityResult. The Cur* fields hold the form's current ids and barcode, and
 * PrepareDialog, SetGoods, CheckGoods and the save handler all read and write them. Saving an
 * edited row updates it and closes the screen, while saving a new row inserts it and clears the
 * form for the next item.
 */
package com.dordetro.lazyshopper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EditPurchaseDetal  extends Activity implements View.OnClickListener
{
	private AutoCompleteTextView   actvGoods;	
	private EditText			   etComment;
	private ValuePicker			   etPrice;
	private ValuePicker			   etQuantity;
	private DBHelper  			   dbHelper;
	/**
	 * Goods row the name is linked to; 0 means the name was typed by hand and is saved in
	 * hand_goods_name. Any edit of the goods text resets it to 0.
	 */
	private long     			   CurIDGoods;
	/**
	 * The purchase_detal row being edited; 0 means saving inserts a new row.
	 */
	private long     			   CurID;
	private String	 		 	   CurBarcodeType;
	/**
	 * UpdateBarcode calls trim on this, so it must be set (possibly to "") before UpdateBarcode
	 * runs; PrepareDialog always sets it first.
	 */
	private String   		 	   CurBarcode;
	private long     			   CurIDPurchase;
	/**
	 * Set to 1 in onCreate and not reset by PrepareDialog when clearing for a new item, so a
	 * person picked for one item carries over to the next.
	 */
	private long	 			   CurIDPerson;
	Cursor						   dbPersonCursor;
	private long     			   CurIDShop;
	Cursor						   dbShopCursor;
	/**
	 * Reset to 1 each time PrepareDialog clears the form for a new item.
	 */
	private long     			   CurIDUnit;
	/**
	 * Filled in onActivityResult just before showDialog, then read by onCreateDialog to build the
	 * list.
	 */
	private ArrayList<VoiceResult> voiceResult;
	static final int               DIALOG_VOICERESULT_SELECT = 100;	
	/**
	 * The pager and its three pages are assigned only when Setting.useClouds is on; onPause and
	 * the cloud click branch use them.
	 */
	PageSliderExt 				   pager;
	LinearLayout 				   p1;
	LinearLayout				   p2;		
	LinearLayout 				   p3;
	Context 				       curContext;


	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Settings are read before the theme and layout because the visibility choices below
        // depend on Setting flags.
        Setting.ReadSetting(this);
        Themes.SetCurrentTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.edit_purchasedetal);
        dbHelper       = new DBHelper(this);
        curContext     = EditPurchaseDetal.this;  
        dbPersonCursor = null;
        dbShopCursor   = null;
        CurIDPerson    = 1;
        CurIDShop      = 1;

    	Button btnPerson = (Button) findViewById(R.id.editpurchasedetal_person);
        if (Setting.usePerson)
        	btnPerson.setVisibility(View.VISIBLE);
        else
           	btnPerson.setVisibility(View.GONE);
        
    	Button btnShop = (Button) findViewById(R.id.editpurchasedetal_shop);
    	
        if (Setting.useShop)
        	btnShop.setVisibility(View.VISIBLE);
        else
        	btnShop.setVisibility(View.GONE);
        
        actvGoods       = (AutoCompleteTextView) findViewById(R.id.editpurchasedetal_goods);
        etComment       = (EditText) 			 findViewById(R.id.editpurchasedetal_comments);
        etPrice         = (ValuePicker) 		 findViewById(R.id.editpurchasedetal_price);
        etQuantity      = (ValuePicker) 		 findViewById(R.id.editpurchasedetal_quantity);
		etComment.focusSearch(View.FOCUS_RIGHT);
		  
        
        if (Setting.usePrice)
        	etPrice.setVisibility(View.VISIBLE);
        else
        	etPrice.setVisibility(View.GONE);
        
        // id_purchase and id_purchasedetal are expected in every launch. PrepareDialog runs first,
        // so the optional extras after it override what it loaded or defaulted; a "quantity" of 3
        // replaces the default 1.0, for example.
        Bundle extras=getIntent().getExtras();

        PrepareDialog(extras.getLong("id_purchase"),
        		      extras.getLong("id_purchasedetal"));
        if (extras.containsKey("quantity"))
        	etQuantity.SetValue(extras.getFloat("quantity"));
        
        if (extras.containsKey("goods_name"))
        	actvGoods.setText(extras.getString("goods_name"));

        if (extras.containsKey("barcode_type"))
        	CurBarcodeType = extras.getString("barcode_type");

        if (extras.containsKey("barcode"))
        	CurBarcode     = extras.getString("barcode");
        
        // Called again because the barcode extras may have replaced what PrepareDialog shows.
        UpdateBarcode();
        

        
        Goods.ModeViewGroup = false;
    	GoodsSqlCursorAdapter ga = new GoodsSqlCursorAdapter(this, R.layout.item_goods, null, new String[] {}, new int[] {},dbHelper);
    	actvGoods.setAdapter(ga);
		// Number of typed characters before suggestions drop down, taken from settings.
		actvGoods.setThreshold(Setting.searchFrompos);
		if (android.os.Build.VERSION.SDK_INT > 4)
			actvGoods.setDropDownBackgroundResource(Utils.getThemeDrawable(new int[] {R.drawable.green_dropdown,
					R.drawable.dark_dropdown,R.drawable.green_dropdown}));
        
		// The id passed here is the picked row's goods _id; SetGoods then fills unit, price and
		// barcode from that goods row.
		actvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
		    @Override
		    public void onItemClick(AdapterView<?> listView, 
		    		                View view, 
									int     position, 
									long    id)  
			{
		        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
		    	String capital = cursor.getString(cursor.getColumnIndexOrThrow("goods_name"));
		    	SetGoods(id, capital);
		    }
		});
		

		// Each enabled page is added under a tag, "0", "1" or "2"; gotoPageByTag jumps to one of
		// them and onPause saves the active page's tag.
		if (Setting.useClouds)
		{
			pager = (PageSliderExt) findViewById(R.id.editpurchasedetal_pager);
			p1    = (LinearLayout) View.inflate(this, R.layout.edit_purchasedetal_pager1, null);		
			p2    = (LinearLayout) View.inflate(this, R.layout.edit_purchasedetal_pager2, null);
			p3    = (LinearLayout) View.inflate(this, R.layout.edit_purchasedetal_pager3, null);
			if (Setting.cloudUsed)
			{
				pager.AddView(p1, "used", "0");
				// Words show the 50 most used active goods, sorted by fixed rating, then rating,
				// then name; each word's tag is the goods _id.
				BuildCloudText((Clouds)p1.findViewById(R.id.cloud_used),
						       "SELECT _id,goods_name,rating,rating_fixed FROM goods WHERE is_active>0 ORDER BY rating_fixed DESC,rating DESC,goods_name LIMIT 50");
			}
			
			if (Setting.cloudABC)
			{
				pager.AddView(p2, "abc", "1");
				// One button per distinct first letter of a goods name; the letter is both label
				// and tag, and id 1 sends its click to the letter filter in onClick.
				BuildCloudButton((Clouds)p2.findViewById(R.id.cloud_abc_button),
								 "SELECT substr(goods_name,1,1),substr(goods_name,1,1) FROM goods GROUP BY 1",
								 1);
			}

			if (Setting.cloudGroups)
			{
				pager.AddView(p3, "groups", "2");
				// A positive cloudGroupsSymbols cuts each group label to that many characters. The
				// tag is the group _id, groups with _id 1 or lower are left out, and id 2 routes
				// the click to the group filter.
				if (Setting.cloudGroupsSymbols>0)
					BuildCloudButton((Clouds)p3.findViewById(R.id.cloud_groups_button),
							 "SELECT substr(groupgoods_name,1,"+Setting.cloudGroupsSymbols+"),_id FROM groupgoods WHERE _id>1 ORDER BY 1",
							 2);
				else
					BuildCloudButton((Clouds)p3.findViewById(R.id.cloud_groups_button),
							 "SELECT groupgoods_name,_id FROM groupgoods WHERE _id>1 ORDER BY 1",
							 2);
			}	
			
			String sp; 
			// A default screen of "3" opens Setting.cloudCurrentScreen; any other value is used
			// directly as a page tag.
			if (Setting.cloudDefaultScreen.equals("3"))
				sp = Setting.cloudCurrentScreen;
			else
				sp=Setting.cloudDefaultScreen;
			
			final String fsp=sp;
			
			// Posting queues the jump to run after onCreate returns, once the pages added above
			// are in the pager.
			pager.post(new Runnable() {
			    public void run() {
			    	pager.gotoPageByTag(fsp, true);
			    }
			});
			
			
			
			
		}
		
	    // Attached after the initial setText calls so an id loaded by PrepareDialog survives.
	    // Afterwards every text change, including setText from code, sets CurIDGoods to 0, so code
	    // that sets both must set the text first.
	    actvGoods.addTextChangedListener(new TextWatcher() 
	    {
	        @Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {};
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {};
	        @Override
	        public void afterTextChanged(Editable arg0) 
	        { 
	        	CurIDGoods=0;
	        }
	    });

          
        // Each of these goes through onClick, which branches on the view id.
        findViewById(R.id.editpurchasedetal_unit).setOnClickListener(this);
        findViewById(R.id.editpurchasedetal_save).setOnClickListener(this);
        findViewById(R.id.editpurchasedetal_cancel).setOnClickListener(this);
        findViewById(R.id.editpurchasedetal_barcode).setOnClickListener(this);
        findViewById(R.id.editpurchasedetal_voice).setOnClickListener(this);
        btnPerson.setOnClickListener(this);
        btnShop.setOnClickListener(this);
    }

    /**
     * With ID > 0 the row is loaded into the form; otherwise the form is cleared for a new item
     * under the same purchase. Person and shop ids are kept in both cases, and the button labels
     * are refreshed at the end.
     */
    private void PrepareDialog(long IDPurchase,long ID)
    {
        Cursor dbCurRec;
    	    	
    	CurIDPurchase = IDPurchase;
    	CurID         = ID;
        TextView caption               = (TextView) findViewById(R.id.editpurchasedetal_title);
    	
    	if (CurID>0) 
    	{
    		caption.setText(R.string.txt_editpurchasedetal_edit);
    		// Column order here matches the getX indices below: 0 id_goods, 1 hand_goods_name, 2
    		// comments, 3 id_person, 4 id_shop, 5 id_unit, 6 quantity, 7 price, 8 barcode_type, 9
    		// barcode.
    		dbCurRec      = dbHelper.database.rawQuery("SELECT id_goods,hand_goods_name,comments,id_person,id_shop,id_unit,quantity,price,barcode_type,barcode FROM purchase_detal WHERE _id="+CurID,null);
    		dbCurRec.moveToFirst();
        	CurIDGoods     = dbCurRec.getLong(0);
        	CurIDPerson    = dbCurRec.getLong(3);
        	CurIDShop      = dbCurRec.getLong(4);
        	CurIDUnit      = dbCurRec.getLong(5);
        	etComment.setText(dbCurRec.getString(2));
        	etQuantity.SetValue(dbCurRec.getFloat(6));
        	etPrice.SetValue(dbCurRec.getFloat(7));
        	CurBarcodeType = dbCurRec.getString(8);
        	CurBarcode  = dbCurRec.getString(9);
        	// A goods id of 0 means the row stores its name in hand_goods_name; otherwise the name
        	// comes from the goods table.
        	if (CurIDGoods==0)
            	actvGoods.setText(dbCurRec.getString(1));
        	else
        	{
        		Cursor dbGoods  = dbHelper.database.rawQuery("SELECT goods_name FROM goods WHERE _id="+CurIDGoods,null);
        		dbGoods.moveToFirst();
            	actvGoods.setText(dbGoods.getString(0));
        		dbGoods.close();
        	}
        	dbCurRec.close();        	
        }
    	else
    	{
    		caption.setText(R.string.txt_editpurchasedetal_add);
    		CurID          = 0;
    		CurIDGoods     = 0;
    		CurIDUnit      = 1;
    		CurBarcodeType = "";
    		CurBarcode = "";
    		
    		actvGoods.setText("");
    		etComment.setText("");
    		etQuantity.SetValue(1.0F);
    		etPrice.SetValue(0.0F);
    	}
    	
		// Person and shop labels are set only when those features are on; the unit label is always
		// set.
		if (Setting.usePerson)
			SetPerson(CurIDPerson);
		if (Setting.useShop)
			SetShop(CurIDShop);
		SetUnit(CurIDUnit);
		actvGoods.requestFocus();
		UpdateBarcode();
    }
    
	
	/**
	 * Fills the form from the picked goods row: its unit, its last_price when positive (else 0),
	 * and its barcode. If no goods row matches, only the text and id change.
	 */
	private void SetGoods(Long id,String GoodsName)
	{
		// Must come before the id is set, because the text watcher clears CurIDGoods on this
		// setText.
		actvGoods.setText(GoodsName);
		CurIDGoods = id;
		etComment.requestFocus();
		Cursor c = dbHelper.database.rawQuery("SELECT id_unit,last_price,barcode_type,barcode FROM goods g WHERE g._id="+id,null);
		if (c.moveToFirst())
		{
			SetUnit(c.getLong(0));
			if (c.getFloat(1)>0)
				etPrice.SetValue(c.getFloat(1));
			else
				etPrice.SetValue(0f);
			CurBarcodeType = c.getString(2);
			CurBarcode     = c.getString(3);
			UpdateBarcode();
		}
		c.close();
	}
	
	
    /**
     * Stores the unit id and labels the button with the unit name, capitalised; a blank name shows
     * the "no unit" string. SetPerson and SetShop below work the same way for their tables.
     */
    protected void SetUnit(long id_unit)
    {
    	CurIDUnit = id_unit;
    	Button btn_unit = (Button) findViewById(R.id.editpurchasedetal_unit);
    	String name = Utils.GetStringQueryResult("SELECT unit_name FROM units WHERE _id="+CurIDUnit,dbHelper);
    	if (name.trim().equals(""))
    		btn_unit.setText(getString(R.string.txt_unit_empty));
    	else
    		btn_unit.setText(Utils.UpperFirstLetter(name));
    }
    
    protected void SetPerson(long id_person)
    {
    	CurIDPerson = id_person;
    	Button btn_person = (Button) findViewById(R.id.editpurchasedetal_person);
    	String name = Utils.GetStringQueryResult("SELECT person_name FROM persons WHERE _id="+CurIDPerson,dbHelper);
    	if (name.trim().equals(""))
    		btn_person.setText(getString(R.string.txt_person_empty));
    	else
    		btn_person.setText(Utils.UpperFirstLetter(name));
    }
    
    protected void SetShop(long id_shop)
    {
    	CurIDShop = id_shop;
    	Button btn_shop = (Button) findViewById(R.id.editpurchasedetal_shop);
    	String name = Utils.GetStringQueryResult("SELECT shop_name FROM shops WHERE _id="+CurIDShop,dbHelper);
    	if (name.trim().equals(""))
    		btn_shop.setText(getString(R.string.txt_shop_empty));
    	else
    		btn_shop.setText(Utils.UpperFirstLetter(name));
    }
    
    

   /**
    * The id (1 for letters, 2 for groups) tells onClick which cloud the button came from, and the
    * tag carries the letter or group id to filter on.
    */
   public void AddButtonToCloud(Clouds cloud, String str, String tag,int id)
    {        
		TextView btn = new Button(this);
		btn.setText(str);
		btn.setTag(tag);
		btn.setId(id);
		btn.setTextSize(13);
		cloud.addView(btn, null);
	    btn.setOnClickListener(this);
    }
    
	/**
	 * Column 0 of the query is the button label and column 1 its tag; every button gets the same
	 * id.
	 */
	private void BuildCloudButton(Clouds cloud,String sql,int id)
	{
		Cursor     CursorLetter;
		CursorLetter = dbHelper.database.rawQuery(sql,null);
		
		CursorLetter.moveToFirst();
		
		for (int i=0;i<CursorLetter.getCount();i++)
		{
			CursorLetter.moveToPosition(i);
			AddButtonToCloud(cloud,Utils.UpperFirstLetter(CursorLetter.getString(0)), CursorLetter.getString(1),id);
		}
		CursorLetter.close();
	}


	/**
	 * Clears the cloud first, so a letter or group click replaces the previous word list. Each
	 * word gets id 0 and the goods _id as its tag, which onClick treats as picking that goods.
	 */
	private void BuildCloudText(Clouds cloud,String sql)
	{
		if (cloud.getChildCount() > 0) cloud.removeAllViews();
		// Largest rating over all goods, used to scale each word's size below.
		int maxRating = Utils.GetIntQueryResult("SELECT max(rating) FROM goods",dbHelper);
				
		Cursor     cur;
		cur = dbHelper.database.rawQuery(sql,null);
		
		ColorStateList color1 = getResources().getColorStateList(R.drawable.green_states_textview_cloud);
		ColorStateList color2 = getResources().getColorStateList(
				Utils.getThemeDrawable(new int[] {R.drawable.green_states_textview_cloud_light,
										          R.drawable.green_states_textview_cloud_light,
										          R.drawable.ilazy_states_textview_cloud_light}));
		boolean fontColor = true;
		cur.moveToFirst();
		for (int i=0;i<cur.getCount();i++)
		{
			cur.moveToPosition(i);
			TextView t = new TextView(this);
			t.setPadding(0, 0, 0, 0);
			t.setSingleLine(true);
			t.setId(0);
			t.setTag(cur.getString(0));
			int fontSize = Setting.cloudsFontSize;
			if (Setting.useCloudsFontFloat)
			{
				// A fixed rating adds 2 sizes per point; otherwise rating adds up to 6, scaled
				// against maxRating. With base 14: fixed rating 3 gives 20; rating 10 of max 10
				// gives 14+(int)6.5=20; rating 4 of max 10 gives 14+(int)2.6=16.
				int rating = cur.getInt(2),ratingFixed=cur.getInt(3);
				if (ratingFixed>0 )
					fontSize+=ratingFixed*2;
				else
					if (rating>0)
						fontSize+=(int)(1.3*(rating*5)/maxRating);

		    	// More than 4 sizes over the base is shown bold, so 20 is bold and 16 is not.
		    	if (fontSize>Setting.cloudsFontSize+4)
			    	t.setTypeface(null,Typeface.BOLD);
			}
			
			t.setText(cur.getString(1));
			t.setTextSize(fontSize);
			
			// Words alternate between the two colour lists, starting with color1.
			if (fontColor)	
				t.setTextColor(color1);
			else	
				t.setTextColor(color2);

			if (fontColor)
				fontColor = false;
			else
				fontColor=true;
		
			t.setOnClickListener(this);
			t.setPadding(0, 0, 7, 0);
			t.forceLayout();
			
			cloud.addView(t, null);
		}
		cur.close();
		// Asks for one layout pass after all words are added.
		cloud.requestLayout();
	}
	
	/**
	 * Expects a name already trimmed, lowercased and stripped of quotes, as the save handler
	 * passes it. A name match replaces CurIDGoods; with no match it keeps its current value,
	 * either the picked id or 0.
	 */
	private void CheckGoods(String CheckGoodsName,String Comment)
	{
		String          s  = CheckGoodsName.toLowerCase().trim();
		Cursor 			c  = dbHelper.database.rawQuery("SELECT _id FROM goods WHERE goods_name='"+s+"'",null);
		if (c.moveToFirst()) CurIDGoods  = c.getLong(0);
		// Only a new item looks for a row to join; an edited row stays the row being edited.
		if (CurIDGoods>0 && CurID==0)
		{
			// The comment is compared with lower(comments), so a comment that differs only in case
			// still matches an existing row.
			Cursor cdetal = dbHelper.database.rawQuery("SELECT _id FROM purchase_detal WHERE id_goods="+CurIDGoods+" AND lower(comments)='"+Comment+"' AND id_purchase="+CurIDPurchase,null);
			if (cdetal.moveToFirst()) CurID  = cdetal.getLong(0);
			cdetal.close();
		}
		c.close();
	}


    @Override
  	public void onClick(View v) 
      {
      	switch (v.getId()) 
      	{
    	  case R.id.editpurchasedetal_cancel:
    		  // Cancel returns RESULT_OK, the same as the Back key.
    		  setResult(RESULT_OK);
    		  finish(); 
    		  break;
    	  case R.id.editpurchasedetal_unit:
    		  Utils.SelectUnit(EditPurchaseDetal.this, getString(R.string.txt_selectunit));
		      break;
    	  case R.id.editpurchasedetal_person:
    		  Utils.SelectPerson(EditPurchaseDetal.this, getString(R.string.txt_selectperson));
  		      break;
    	  case R.id.editpurchasedetal_shop:
    		  Utils.SelectShop(EditPurchaseDetal.this, getString(R.string.txt_selectshop));
    		  break;
    	  case R.id.editpurchasedetal_barcode:
        	  // The scan result comes back through onActivityResult and
        	  // BarcodeIntegrator.parseActivityResult.
        	  BarcodeIntegrator.initiateScan(this);
        	  break;
    	  case R.id.editpurchasedetal_save:
    		  // Name and comment are lowercased and have quotes removed for lookup; the name is
    		  // also stored this way as hand_goods_name, but the comment is saved below with only
    		  // a trim.
    		  String CurNameGoods = actvGoods.getText().toString().trim().toLowerCase().replace("'", "").replace("\"", "");
    		  String CurComment   = etComment.getText().toString().trim().toLowerCase().replace("'", "").replace("\"", "");
    		  if (!CurNameGoods.equals(""))
    		  {
    			  // This may set CurIDGoods from an exact lowercase name match. For a new item it
    			  // may also set CurID to an existing row with the same goods, comment and
    			  // purchase, so saving updates that row instead of adding a duplicate.
    			  CheckGoods(CurNameGoods,CurComment);
    			  ContentValues cv = new ContentValues();
    			  
    			  // Without a goods id the row keeps the typed name; with one it links the goods
    			  // and records this price as its last price.
    			  if (CurIDGoods==0) 
    			  {
    				  cv.put("hand_goods_name",CurNameGoods);	  
    				  cv.put("id_goods",0);
    			  }
    			  else
    			  {
    				  cv.put("hand_goods_name","");	  
    				  cv.put("id_goods",CurIDGoods);
    				  Utils.UpdateLastPrice(CurIDGoods,etPrice.GetValue(),dbHelper);
    			  }
    			  cv.put("comments",etComment.getText().toString().trim());
    			  cv.put("price",etPrice.GetValue());
    			  cv.put("quantity",etQuantity.GetValue());
    			  cv.put("id_person",CurIDPerson);
    			  cv.put("id_shop",  CurIDShop);
    			  cv.put("id_unit",  CurIDUnit);
    			  cv.put("id_purchase",CurIDPurchase);
    			  cv.put("barcode_type", CurBarcodeType);
    			  cv.put("barcode",      CurBarcode);

    			  // An update closes the screen. An insert keeps it open: the goods rating is
    			  // refreshed and PrepareDialog(CurIDPurchase, 0) clears the form, so the new id
    			  // stored in CurID is reset to 0 for the next item.
    			  if (CurID>0)
    			  {
    				  dbHelper.database.update("purchase_detal",cv,"_id="+CurID,null);
					  // The toast reads the action, name and quantity, with "/price" added only
					  // when prices are in use, e.g. "<update> milk 2.0/<money>".
					  Utils.ShowToastRight(getString(R.string.txt_update)+" "+CurNameGoods+" "+etQuantity.GetValue()+
							  (Setting.usePrice?"/"+Utils.GetMoneyStr(EditPurchaseDetal.this, etPrice.GetValue()):""),
							  EditPurchaseDetal.this);
    				  setResult(RESULT_OK);
    				  finish();
    			  } 
    			  else
  			      {  
    				  CurID = dbHelper.database.insert("purchase_detal",null,cv);
					  Utils.ShowToastRight(getString(R.string.txt_adding)+" "+CurNameGoods+" "+etQuantity.GetValue()+
							               (Setting.usePrice?"/"+Utils.GetMoneyStr(EditPurchaseDetal.this, etPrice.GetValue()):""),
							               EditPurchaseDetal.this);
					  if (CurIDGoods>0)
						  Utils.UpdateRatingGoods(CurIDGoods, dbHelper);					  
					  PrepareDialog(CurIDPurchase,0);
    			  }
    		  }
    		  else
    			  Utils.ShowToast(R.string.txt_messages_nodata, this);
    		  break;
    	  case R.id.editpurchasedetal_voice:
    		  VoiceHelper vh = new VoiceHelper();
    		  // Recognised phrases return to onActivityResult under request code 1, which reads
    		  // RecognizerIntent.EXTRA_RESULTS.
    		  vh.run(this);
        	  break;
    	    
    	  default:
    	    		// клики по словам и кнопкам облаков
    	    			if (v.getId()==0)                       // выбрали товар
    	    			    SetGoods(Long.valueOf(v.getTag().toString()),((TextView) v).getText().toString());
    	    			else
    	    			{
    	    				// Ids 1 and 2 are the ones BuildCloudButton gave the letter and group
    	    				// buttons. The letter filter lists active goods whose lowercase name
    	    				// starts with the tapped letter; the group filter lists active goods
    	    				// of the tapped group.
    	    				if (v.getId()==1)
    	    					BuildCloudText((Clouds) p2.findViewById(R.id.cloud_abc),"SELECT _id,goods_name,rating,rating_fixed FROM goods WHERE is_active>0 AND LOWER(goods_name) like \""+((String) v.getTag()).toLowerCase()+"%\" ORDER BY goods_name COLLATE UNICODE");
    	    				else
    	    					if (v.getId()==2)    
    	    						BuildCloudText((Clouds) p3.findViewById(R.id.cloud_groups),"SELECT _id,goods_name,rating,rating_fixed FROM goods WHERE is_active>0 AND id_group="+v.getTag()+" ORDER BY goods_name");
    	    			}
    	  		break;
   	    }
  	}
    
 	  /**
 	   * showDialog builds this dialog only once per id, so onActivityResult removes it first to
 	   * get an adapter over the new voiceResult list. Picking a phrase sets the goods text, which
 	   * clears CurIDGoods, and sets the quantity only when it is above 0.
 	   */
 	  @Override
 		protected Dialog onCreateDialog(int id)
 		{
 			Dialog dialog = null;
 			switch (id)
 			{
 				case EditPurchaseDetal.DIALOG_VOICERESULT_SELECT:
 					VoiceResultAdapter voiceAdapter = new VoiceResultAdapter(EditPurchaseDetal.this, voiceResult,VoiceResultAdapter.VOICERESULT_SIMPLE);
 					voiceAdapter.SetOnActionListener(new VoiceResultAdapter.IVoiceResultAdapterListener()
 					{
 						public void onClick(VoiceResult result,int mode)
 						{
 							actvGoods.setText(result.Name);
 							if (result.Quantity>0)
 								etQuantity.SetValue(result.Quantity);
 						}
 					});
 					dialog = new AlertDialog.Builder(this).setTitle(R.string.txt_voice_result).setAdapter(voiceAdapter, voiceAdapter).create();
 					break;
 			}
 			return dialog;
 		}
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	// Enter in the goods field moves focus to the comment; returning false leaves any other
    	// key to default handling.
    	if ((keyCode==KeyEvent.KEYCODE_ENTER)&&(actvGoods.hasFocus())) 
    	{
    		etComment.requestFocus();
        	return true;
    	}
    	else
    		return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Back closes with RESULT_OK; other keys go on to the system.
    	if (keyCode==KeyEvent.KEYCODE_BACK) 
    	{
    		setResult(RESULT_OK);
    		finish(); 
    		return true;
       	}
       	return super.onKeyDown(keyCode, event);
    }

 	
	protected void UpdateBarcode()
	{
		LinearLayout llBarcode= (LinearLayout) findViewById(R.id.editpurchasedetal_barcodeinfo);
		TextView     barcodeText= (TextView) findViewById(R.id.editpurchasedetal_barcodetext);
		
		// The barcode row is hidden when the barcode is blank and shown with its text otherwise.
		if (CurBarcode.trim().equals("")) 
		{
			llBarcode.setVisibility(View.GONE);
		}
		else
		{
			llBarcode.setVisibility(View.VISIBLE);
			barcodeText.setText(CurBarcode);
		}
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);		
		
		// Only successful results are handled. A non-null scan result starts a goods lookup by
		// barcode; the switch below still runs on the request code.
		if (resultCode == RESULT_OK) 
		{
	        final BarcodeData scanResult = BarcodeIntegrator.parseActivityResult(requestCode, resultCode, intent);
	        if (scanResult != null) {
                        GoodsBarcode goodsBarcode=new GoodsBarcode(scanResult,this)
	            {
	            		@Override
						protected void AfterSearch(BarcodeData barcode)
	            		{
							// Stores the scanned barcode on the form.
							CurBarcodeType = barcode.formatName;
							CurBarcode     = barcode.contents;							
							UpdateBarcode();
	            		};
						
						@Override
						protected void AfterLocalSearch(long id) 
						{
							// A barcode that matches local goods clears the form to a new item and
							// picks those goods.
							if (id>0)
							{
								PrepareDialog(CurIDPurchase, 0);
								SetGoods(id,Utils.GetStringQueryResult("SELECT goods_name from goods where _id="+id,dbHelper));
							}
						};
						
						@Override
						protected void AfterOnlineSearch(String result, BarcodeData barcode) 
						{
							if (result.equals("")) 
			        		{
			        			Utils.ShowToast(R.string.txt_barcode_notfound_online,getApplicationContext());
			        		}
			        		else
			        		{
			        			// A name found online is only typed into the field, so the row is
			        			// saved with a hand name unless the save lookup matches an
			        			// existing goods name.
			        			actvGoods.setText(result);
			        		}
						};
	            };
		        goodsBarcode.getGoodsBarcode(dbHelper);	
	         }        
	         
	         Bundle extras=intent.getExtras();
         
	         // The unit, shop and person choices return the chosen id in the
	         // "id" extra.
	         switch (requestCode) 
	         {
	         	case 1:	 
	         		// Removing the cached dialog makes showDialog build a new one over the new
	         		// results.
	         		removeDialog(EditPurchaseDetal.DIALOG_VOICERESULT_SELECT);
	         		voiceResult = VoiceResultAdapter.prepareVoiceResult(intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));

	         		showDialog(EditPurchaseDetal.DIALOG_VOICERESULT_SELECT);   
	         		break;
	         	case Utils.MODE_SELECT_UNIT:	    
	         		SetUnit(extras.getLong("id"));
	         		break;
	         	case Utils.MODE_SELECT_SHOP:	    
	         		SetShop(extras.getLong("id"));
	         		break;
	         	case Utils.MODE_SELECT_PERSON:	    
	         		SetPerson(extras.getLong("id"));
	         		break;
	         }
        }
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// The pager exists only when clouds are on; the active page tag is saved under
		// set_cloudscreen_current.
		if (Setting.useClouds)
		{
			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		    SharedPreferences.Editor editor = setting.edit();
		    editor.putString("set_cloudscreen_current", pager.getTagActivePage());
		    editor.commit();
		}
		Utils.UpdateWidgets(this);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Closes the helper opened in onCreate.
		dbHelper.close();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	
}
