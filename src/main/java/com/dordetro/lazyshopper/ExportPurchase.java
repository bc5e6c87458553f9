/*
 * Builds a plain-text shopping list from the SQL query passed in the "query" extra, then offers to
 * send it by SMS or email, copy it to the clipboard, or hand it to CloudsExportList. onCreate
 * reads every row into a semicolon-separated string and shows it in an editable box, with a footer
 * giving the row count. onClick always reads the box's current text, so any edits the user makes
 * are what gets exported.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public class ExportPurchase extends Activity implements OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Themes.SetCurrentTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.export_purchase);
		Bundle extras = getIntent().getExtras();
		String exportText="";
		int LenghtList=0;
		DBHelper dbHelper = new DBHelper(this);
		// The query must return the name, the quantity and the note as columns 0, 1 and 2.
		Cursor c = dbHelper.database.rawQuery(extras.getString("query"), null);
        if (c.moveToFirst()) {	
            do {
            	exportText+=c.getString(0);
            	// A row of "milk", 2 and "low fat" gives "milk(2)[low fat];". A row of "bread", 0
            	// and null gives just "bread;".
            	if (c.getFloat(1)>0) exportText+="("+c.getString(1)+")";
            	if (c.getString(2)!=null&&!c.getString(2).equals("")) exportText+="["+c.getString(2)+"]";
                exportText+=";";
                LenghtList++;
            } while (c.moveToNext());
        }
        else {
        	// An empty result closes the screen, but onCreate still finishes, leaving empty text
        	// and a count of 0.
        	finish();
        }
        c.close();
        dbHelper.close();
		((EditText)findViewById(R.id.exportpurchase_text)).setText(exportText);
		((TextView)findViewById(R.id.exportpurchase_footer)).setText(String.format(getResources().getString(R.string.txt_export_purchase_footer), LenghtList));
    	findViewById(R.id.exportpurchase_smsmms).setOnClickListener(this);
    	findViewById(R.id.exportpurchase_email).setOnClickListener(this);
    	findViewById(R.id.exportpurchase_buffer).setOnClickListener(this);
    	findViewById(R.id.exportpurchase_cloud).setOnClickListener(this);
    	findViewById(R.id.exportpurchase_back).setOnClickListener(this);
	}
	
    public void onClick(View v) {
    	String exporttext=((EditText)findViewById(R.id.exportpurchase_text)).getText().toString();
        switch (v.getId()) {
	        case R.id.exportpurchase_smsmms: {
	        	Uri uri = Uri.parse("smsto:");
	            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
	            // Only the SMS path adds the "{ls}" prefix to the body.
	            it.putExtra("sms_body", "{ls}" + exporttext);
	            startActivity(it);
	        }
	        break;
	        case R.id.exportpurchase_email: {	        	
        		Intent email = new Intent(Intent.ACTION_SEND);
        		email.setType("text/plain");
        		email.putExtra(android.content.Intent.EXTRA_SUBJECT,"LazyShopper list");
        		email.putExtra(android.content.Intent.EXTRA_TEXT, exporttext);
        		// The chooser lets the user pick any app that handles plain-text ACTION_SEND.
        		startActivity(Intent.createChooser(email, "Send mail..."));
	        }
	        break;	   
	        case (R.id.exportpurchase_buffer): {
        		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        		clipboard.setText(exporttext);
        		Utils.ShowToast(R.string.txt_export_purchase_copytoclipboard, ExportPurchase.this);
	        }
	        break;	 
	        case (R.id.exportpurchase_cloud): {
        		Intent ec=new Intent(ExportPurchase.this, CloudsExportList.class);
            	ec.putExtra("export_list", exporttext);
            	startActivity(ec);
	        }
	        break;	 
	        case (R.id.exportpurchase_back): {
        		finish();
	        }
	        break;	 	        
        }
    }
}
