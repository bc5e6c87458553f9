/*
 * Lets the user create or rename a single name value in a database table, where the table, the
 * column, the row id, the captions and the icon all come from the launching intent's extras.
 * onCreate reads these extras into the fields and, for an existing row, loads its current name.
 * onClick then writes the trimmed, lower-cased text back with an update or an insert, and reports
 * RESULT_OK or RESULT_CANCELED to the caller. dbHelper is opened in onCreate and closed in
 * onDestroy.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class EditSimpleDiction extends Activity implements
		OnClickListener {
	
	private DBHelper dbHelper;
	/**
	 * Row id being edited; a value of 0 or less means a new row is to be inserted.
	 */
	private long CurID;
	private String CurTable;
	private String CurNameField;
	private int CurIcon;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Themes.SetCurrentTheme(this);
        setContentView(R.layout.edit_simplediction);
        dbHelper = new DBHelper(this);        
        EditText et_name=(EditText)findViewById(R.id.editsimplediction_data);        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// A positive id switches the title to the edit caption, both here and in the load and
        	// save branches below.
        	CurID=extras.getLong("id");
        	CurTable=extras.getString("table");
        	CurNameField=extras.getString("name_field");
        	CurIcon=extras.getInt("icon");
        	((TextView)findViewById(R.id.editsimplediction_title)).setText((CurID>0?extras.getString("caption_edit"):extras.getString("caption_new")));
        	((ImageView)findViewById(R.id.editsimplediction_icon)).setBackgroundResource(CurIcon);
            et_name.setHint(extras.getString("caption"));
        }
        else {
        	Utils.ShowToast("Internal Error: No params for EditSimpleDiction.java", this);
        	// finish() does not end onCreate, so the code below still runs; CurID then stays 0 and
        	// the empty-text branch is taken.
        	finish();
        }
        if (CurID>0) {
	        // The column and table names are joined straight into the SQL. The row is assumed to
	        // exist, because the cursor is read right after moveToFirst.
	        Cursor EditCursor = dbHelper.database.rawQuery( "SELECT "+CurNameField+" FROM "+CurTable+" WHERE _id="+CurID, null);
	    	EditCursor.moveToFirst();
	    	et_name.setText(EditCursor.getString(0));
	    	EditCursor.close();        	
        }
        else {
        	et_name.setText("");
        }

        findViewById(R.id.editsimplediction_save).setOnClickListener(this);
        findViewById(R.id.editsimplediction_cancel).setOnClickListener(this);
    }
    
	public void onClick(View v) {
	    switch (v.getId()) {
	        case R.id.editsimplediction_save: {	    		
	    		EditText et_name=(EditText)findViewById(R.id.editsimplediction_data);
	  	    	String CurName="";
	  	    	// Input is normalised before saving, e.g. "  Milk " becomes "milk". Blank input is
	  	    	// refused with a toast.
	  	    	CurName=et_name.getText().toString().trim().toLowerCase();
	  	    	if (!CurName.equals("")){
	  		    	ContentValues cv = new ContentValues();
	  		    	cv.put(CurNameField, CurName);
	  		    	// An insert stores the new row id in CurID.
	  		    	if (CurID>0) dbHelper.database.update(CurTable, cv, "_id="+CurID, null);
	  		    	else CurID=dbHelper.database.insert(CurTable, null, cv);
	  		    	setResult(RESULT_OK);
	  	    		finish();
	  	    	}
	  	    	else Utils.ShowToast(getString(R.string.txt_messages_nodata), this);
	        }
	        break;
	        case R.id.editsimplediction_cancel: {
	        	setResult(RESULT_CANCELED);
	    		finish();
	        }
	        break;
	    }
	}    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();      
        dbHelper.close();
    }	    

}
