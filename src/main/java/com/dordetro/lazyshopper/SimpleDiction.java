/*
 * Shows the rows of a database table named by the launching intent's extras as a list, and lets
 * the user add, edit or delete them. onCreate copies the extras into the Cur* fields, builds the
 * cursor and adapter, and calls Refresh, which sets the footer and requeries. Edits open
 * EditSimpleDiction; when it returns RESULT_OK, Refresh runs again. In selectable mode, tapping a
 * row returns its id to the caller instead of opening the editor.
 */
package com.dordetro.lazyshopper;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class SimpleDiction extends ListActivity implements  View.OnClickListener
{
	
	private String CurTable;
	
	private String CurNameField;
	
	private String CurTitle;

	private String CurCaption;
	
	private String CurCaptionEdit;
	
	private String CurCaptionNew;
	
	/**
	 * Public and static, so the value is shared by every instance and is overwritten by each
	 * onCreate that has extras.
	 */
	public static int CurIcon;
	
	private String CurFooter="";
	
	private DBHelper dbHelper;
	private Cursor dbDictionCursor;
	private SimpledictionSqlCursorAdapter DictionAdapter;
	
	/**
	 * 1 turns the list into a picker that returns the chosen id; any other value, including 0 when
	 * the extra is absent, opens the editor on tap.
	 */
	private int SelectableMode;
	
	 
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView so the layout inflates with the chosen
        // style.
        Themes.SetCurrentTheme(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.simplediction);
        
        dbHelper = new DBHelper(this);
        
        Bundle extras = getIntent().getExtras(); 
        if (extras!=null)
        {
        	SelectableMode=extras.getInt("selectable");
        	CurTable=extras.getString("table");
        	CurNameField=extras.getString("name_field");
        	CurIcon=extras.getInt("icon");
        	CurTitle=extras.getString("title");
        	if (extras.containsKey("footer"))
        		CurFooter=extras.getString("footer");
        	CurCaption=extras.getString("caption");
        	CurCaptionEdit=extras.getString("caption_edit");
        	CurCaptionNew=extras.getString("caption_new");

        	
        	((TextView) findViewById(R.id.simplediction_title)).setText(CurTitle);
        	((ImageView) findViewById(R.id.simplediction_icon)).setBackgroundResource(CurIcon);
        }
        else
        {
        	// Without extras there is no table to query, so the activity closes; the return keeps
        	// the query code from running with null fields.
        	Utils.ShowToast("Internal Error: No params for SimpleDiction.java",getApplicationContext());
        	finish();
        	return;
        }
        
        
        // In picker mode a fixed row with _id 1 and the empty-text label is put first so the user
        // can choose nothing; UNION takes its column names from that first select, so both
        // branches expose "name" for the adapter. Table rows with _id 1 or lower are never listed.
        if (SelectableMode==1)
        	dbDictionCursor = dbHelper.database.rawQuery("SELECT 1 _id,'"+getString(R.string.txt_empty)+"' name FROM Dual UNION SELECT _id,"+CurNameField+" FROM "+CurTable+" WHERE _id>1 ORDER BY "+CurNameField, null);
        else
        	dbDictionCursor = dbHelper.database.rawQuery("SELECT _id,"+CurNameField+" as name FROM "+CurTable+" WHERE _id>1 ORDER BY "+CurNameField, null);
        
        // The activity manages the cursor's lifecycle, so it is deactivated and requeried along
        // with the activity.
        startManagingCursor(dbDictionCursor);
        dbDictionCursor.moveToFirst();
        DictionAdapter = new SimpledictionSqlCursorAdapter(this,R.layout.item_simplediction,dbDictionCursor,new String[]{"name"},new int[]{R.id.item_simplediction_title},dbHelper);
        
        setListAdapter(DictionAdapter);
        Refresh();
        
        findViewById(R.id.simplediction_add).setOnClickListener(this);
        findViewById(R.id.simplediction_back).setOnClickListener(this);

        
        registerForContextMenu(findViewById(android.R.id.list));
        
    
        new AdService(this,R.id.simplediction_adView).getAds(AdService.RANDOM_SIMPLEDICTION,AdService.AD_FIRST);

    }
    
    protected void EditDiction(long id)
    {
    	// id 0 asks the editor for a new row (from the add button or context item 1); any other id
    	// edits that row.
    	Intent i = new Intent(this, EditSimpleDiction.class);
    	i.putExtra("id", id);
    	i.putExtra("table", CurTable);
    	i.putExtra("name_field", CurNameField);
    	i.putExtra("icon", CurIcon);
    	i.putExtra("caption", CurCaption);
    	i.putExtra("caption_edit", CurCaptionEdit);
    	i.putExtra("caption_new", CurCaptionNew);
    	startActivityForResult(i,Utils.MODE_EDIT);
    }
    

    protected void Refresh()
    {
    	TextView f=((TextView) findViewById(R.id.simplediction_footer));
    	// An empty CurFooter, the default when no "footer" extra is given, shows a live count; for
    	// example, rows with _id 2, 3 and 5 give "Items: 3".
    	if (CurFooter.equals(""))
    	{
	    	Cursor dbCount = dbHelper.database.rawQuery("SELECT count(*) FROM "+CurTable+" WHERE _id>1", null);
	    	dbCount.moveToFirst();
	    	f.setText("Items: "+dbCount.getInt(0));
	    	dbCount.close();
    	}
    	else
    	{
    		f.setText(CurFooter);
    	}
		// Requerying reloads the list so adds, edits and deletes appear.
		dbDictionCursor.requery();
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
    {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	
    	// Only real rows (_id above 1) get a menu, so the picker's placeholder row cannot be
    	// edited or deleted.
    	if(v.getId() == android.R.id.list&&info.id>1)
    	{
	    	menu.setHeaderTitle(CurTitle);
	    	
	    	String [] menuItems = getResources().getStringArray(R.array.contextmenu_actions);
	    	for(int i = 0; i<menuItems.length;i++)
	    	{
	    		   menu.add(Menu.NONE, i, i,menuItems[i]);
	    	}
    	}
    }
 
    @Override
    protected void onListItemClick(ListView parent, View v, int position, long id)
    {
    	if(SelectableMode==1)
    	{
	    	Intent intent = new Intent(); 
	    	intent.putExtra("id", id); 
	    	setResult(RESULT_OK, intent); 
	    	finish();    		
    	}
    	else
    	{
    		EditDiction(id);
    	}
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Item ids are indexes into contextmenu_actions, so that array's order must match edit,
		// new, delete.
		switch(item.getItemId())
		{
			case 0:
				EditDiction(info.id);
				break;
			case 1:
				EditDiction(0);
				break;
            case 2:
                dbHelper.database.delete(CurTable,"_id="+info.id,null);
                Refresh();
                break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onClick(View v) 
	{
	    switch (v.getId()) 
	    {
	      case R.id.simplediction_back:
	    	  // Only picker mode reports an explicit cancel to its caller.
	    	  if(SelectableMode==1)
	    	  {
		    	  Intent intent = new Intent(); 
		    	  setResult(RESULT_CANCELED, intent); 
	    	  }
	    	  finish();
	    	  break;
	      case R.id.simplediction_add:
	    	  EditDiction(0);
	    	  break;
	    }		
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		
		// The request code is not checked; any RESULT_OK return refreshes the list.
		if (resultCode == RESULT_OK)
			Refresh();
		
    }    

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the helper created in onCreate, which the cursor and delete calls depend on.
		dbHelper.close();
	}


    
}
