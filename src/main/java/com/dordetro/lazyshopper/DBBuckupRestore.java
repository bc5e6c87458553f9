/*
 * Lets the user back up the app's SQLite database file to external storage and restore it, with a
 * second tab hosting CloudsManager for Dropbox copies. The SD tab is a small file browser:
 * buckupDir is the current folder, RefreshList rebuilds ArrayListRecords as flagged rows, and the
 * item click listener switches on each row's flag char to navigate, restore a backup file or
 * restore the previous database. A backup copies the live database file into buckupDir. A restore
 * renames the live file to an underscore-prefixed name and then copies the chosen file over the
 * live path. onCreateDialog builds the dialogs by their DIALOG_ ids, and onPause stores buckupDir
 * in preferences.
 */
package com.dordetro.lazyshopper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DBBuckupRestore extends TabActivity implements View.OnClickListener 
{
	
	/**
	 * Path of the live database file. Backups and uploads read from it, and restores and downloads
	 * write to it. The forward references to PACKAGE_NAME and PACKAGE_DBNAME work because both are
	 * compile-time String constants.
	 */
	private static final File DATA_DIRECTORY_DATABASE = new File (Environment.getDataDirectory() + 
          "/data/" + DBBuckupRestore.PACKAGE_NAME+ "/databases/"+ DBBuckupRestore.PACKAGE_DBNAME); 
	
    
    /**
     * Same folder as the live database, with "_" before the name. RestoreDb renames the live file
     * to this path before overwriting it, and the previous-DB row and its restore read it back.
     */
    private static final File LASTBUCKUP_DIRECTORY_DATABASE = new File (Environment.getDataDirectory() + 
            "/data/" + DBBuckupRestore.PACKAGE_NAME+ "/databases/_"+ DBBuckupRestore.PACKAGE_DBNAME); 
    
    /**
     * Ids passed to showDialog and switched on in onCreateDialog; they only need to differ from
     * each other.
     */
    static final int DIALOG_CREATEBUCKUP_SDCARD=200;
    static final int DIALOG_EXISTBUCKUP=201;
    static final int DIALOG_RESTOREOK=202;
    static final int DIALOG_CREATEBUCKUP_DROPBOX=203;
    static final int DIALOG_RESTOREBUCKUP_DROPBOX=204;
    
    
    public static final String PACKAGE_NAME = "com.dordetro.lazyshopper";
    public static final String PACKAGE_DBNAME ="lazyshopper";

    public static final String BUCKUP_EXT = ".lsbackup";
       
	SimpleAdapter adapter;
	/**
	 * The adapter is built on this exact list, so RefreshList clears and refills it in place
	 * rather than assigning a new one.
	 */
	List<HashMap<String, String>> ArrayListRecords;
	ListView listcontent;
    TabHost tabHost;
    TextView footer;
    CloudsManager cloudsManager;
    /**
     * Folder shown in the SD tab and target of new backups; navigation rows change it, and onPause
     * saves its path.
     */
    File buckupDir;
    Context curContext;
    /**
     * Set by onFileClick just before showDialog, so the Dropbox restore dialog can build its
     * message and remote path from it.
     */
    String selectedFile; 
    
    
    /**
     * Compared with cloudsManager.getCurrentMode() both when a cloud file is clicked and when a
     * backup is created.
     */
    static final int MODE_DROPBOX=1;

    
    /**
     * Tab indexes follow the order of the setupTab calls in onCreate: the list view is added
     * first, then the CloudsManager intent.
     */
    static final int TAB_SDCARD=0;
    
    /**
     * Row flags are stored as one-char strings under "flag" and read back with charAt(0) in the
     * item click listener.
     */
    static final char STATE_SDCARD_ROOT='0';
    static final char STATE_SDCARD_PARENT='1';
    
    
    static final char STATE_SDCARD_PREVIOUSDB='2';
    static final char STATE_SDCARD_FILE='3';
    static final char STATE_SDCARD_DIR='4';
    
    
    static final int TAB_CLOUDS=1;
    static final char STATE_CLOUD_DROPBOX_LIST='5';
    static final char STATE_CLOUD_DROPBOX_ROOT='6';
    static final char STATE_CLOUD_DROPBOX_PARENT='7';
    static final char STATE_CLOUD_DROPBOX_DIR='8';
    static final char STATE_CLOUD_DROPBOX_FILE='9';
    static final char STATE_CLOUD_DROPBOX_LOGOUT='L';
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Themes.SetCurrentTheme(this);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);           
        setContentView(R.layout.buckup_restore); 
        
        // finish() does not return from onCreate, so the setup below still runs after the toast.
        if (!SDPresent()){
        	Utils.ShowToast("SD card not present. For buckup managed need SD card.",this);
        	finish();
        	}
        
   
        curContext = this;
        
        // The start folder is Setting.buckupPath when it is non-empty, else the external storage
        // root. Any exception, such as equals on a null path, also falls back to the root.
        try {
            if (Setting.buckupPath.equals("")){
            	buckupDir = new File(Environment.getExternalStorageDirectory(),"");
            }else{
            	buckupDir = new File(Setting.buckupPath);
            }	
		} catch (Exception e) {
			buckupDir = new File(Environment.getExternalStorageDirectory(),"");
		}

		ArrayListRecords = new ArrayList();
		// Each row map's "filename", "filesize", "comm" and "date" values are bound, in that
		// order, to the four TextViews of item_4field; "flag" is stored but not shown.
		adapter = new SimpleAdapter(this, ArrayListRecords, R.layout.item_4field,
				new String[] { "filename", "filesize", "comm", "date"},
				new int[] { R.id.items4_first_left, R.id.items4_first_right, R.id.items4_secont_left, R.id.items4_second_right } );
        
        
		listcontent = (ListView)findViewById(R.id.contentlist);
        footer=(TextView)findViewById(R.id.buckupresore_footer);
        
        
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup();
		
        
        Utils.setupTab(tabHost, listcontent, "SDCard",0);


        Intent cloudIntent = new Intent(this, CloudsManager.class); 
        Utils.setupTab(tabHost, cloudIntent , getString(R.string.txt_cloud),0);
        
        // Selecting the SD tab rebuilds the list for buckupDir, and selecting the cloud tab puts
        // the cloud path in the shared footer. The null check matters because the setCurrentTab
        // calls below fire this listener before cloudsManager is assigned.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            	switch (tabHost.getCurrentTab()){
            	case TAB_SDCARD:
            		RefreshList();
            	break;
            	case TAB_CLOUDS:
            		
           		if (cloudsManager!=null) footer.setText(cloudsManager.getCurrentPath());
            	    break;
            	}            
                }
            });
        
        /**
         * Switch through both tabs so the cloud tab activity gets created, then take its instance
         */
        tabHost.setCurrentTab(TAB_CLOUDS);   
        tabHost.setCurrentTab(TAB_SDCARD); 
        // The cast assumes the current activity is the CloudsManager started for the cloud tab.
        // Its listener sends path changes to the footer and file clicks to the Dropbox restore
        // dialog.
        cloudsManager= (CloudsManager) getCurrentActivity();
        cloudsManager.SetOnCloudsManagerChangeListener(new CloudsManager.ICloudsManagerChangeListener() {
			
			@Override
			public void pathUpdate(String curPath) {
				footer.setText(curPath);				
			}
			
			@Override
			public void onFileClick(String filename) {
				selectedFile = filename;
            	// Only MODE_DROPBOX opens a dialog; a click in any other mode just records
            	// selectedFile.
            	switch (cloudsManager.getCurrentMode()){
           	    case MODE_DROPBOX:
           		    showDialog(DIALOG_RESTOREBUCKUP_DROPBOX); 
           		break;
            	}
				
			}
		});
        
        listcontent.setAdapter(adapter);

		listcontent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    
			public void onItemClick(AdapterView<?> a, View v, int position, final long id) {
				HashMap item = (HashMap) ((Adapter) a.getAdapter()).getItem(position);
				char curFlag = item.get("flag").toString().charAt(0);
			
				switch (curFlag) {
				case STATE_SDCARD_ROOT:
					// Jumps straight back to the external storage root, whatever the depth.
					buckupDir = Environment.getExternalStorageDirectory();
					RefreshList();
					break;
				case STATE_SDCARD_PARENT:
					buckupDir= new File(buckupDir.getParent());
					RefreshList();
					break;
				case STATE_SDCARD_DIR:
					// Directory rows show "[name]", so substring drops the brackets before
					// resolving inside buckupDir, e.g. "[Lists]" becomes "Lists".
					String fn=item.get("filename").toString();
					buckupDir= new File(buckupDir,fn.substring(1, fn.length()-1).trim());
					RefreshList();
					break;
				case STATE_SDCARD_PREVIOUSDB:
					final String filename=item.get("filename").toString();
					new AlertDialog.Builder(v.getContext()).setTitle(R.string.txt_buckuprestore_restorebuckup).setMessage(
							String.format(getString(R.string.txt_buckuprestore_restorebuckup_prev_msg), filename)).setPositiveButton(
							R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {
			
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Same path as LASTBUCKUP_DIRECTORY_DATABASE. Renaming it over
									// the live path restores the database that the last RestoreDb
									// call moved aside.
									File source = new File (Environment.getDataDirectory() + 
					                        "/data/" + PACKAGE_NAME+ "/databases/_"+ PACKAGE_DBNAME);
									source.renameTo(DATA_DIRECTORY_DATABASE);
									
									// Once the underscore file is renamed away, the refresh no
									// longer lists the previous-DB row.
									RefreshList();
									showDialog(DIALOG_RESTOREOK);
								}
							}).setNegativeButton(R.string.txt_dialog_cancel, new DialogInterface.OnClickListener() {
			
					public void onClick(DialogInterface dialog, int whichButton) {}
        			}).show();
					break;			
				case STATE_SDCARD_FILE:
					// File rows hold the plain name, so the path is resolved against the current
					// buckupDir. A file that isValidFile rejects never reaches the confirm dialog.
					final File exportTo=new File(buckupDir,item.get("filename").toString());
					if (isValidFile(exportTo).equals("invalid")) {
						Utils.ShowToast("File is invalid", curContext);
						break;}
					new AlertDialog.Builder(v.getContext()).setTitle(R.string.txt_buckuprestore_restorebuckup).setMessage(
							String.format(getString(R.string.txt_buckuprestore_restorebuckup_msg), exportTo.getName())).setPositiveButton(
							R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {
							@Override
								public void onClick(DialogInterface dialog, int whichButton) {
					                 boolean restored = RestoreDb(exportTo);
					                 RefreshList();
					                 // The success dialog appears only when RestoreDb returns
					                 // true; RestoreDb shows its own toast when the file is
					                 // missing.
					                 if (restored) showDialog(DIALOG_RESTOREOK);
								}
							}
									
									).setNegativeButton(R.string.txt_dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
					
					break;		

				}}
			});
		
		// fill list
		RefreshList();
		registerForContextMenu(listcontent);
		
		
		// set listener on buttons
        findViewById(R.id.buckupresore_create).setOnClickListener(this);
        findViewById(R.id.buckupresore_back).setOnClickListener(this);
    }
    
    
    /**
     * Construct ArrayList item
     * @param flag: first char that mean record type
     * @param filename: first string (can be directory or filename) 
     * @param filesize
     * @param date
     * @param comment
     * @return List item
     */
    private  HashMap<String, String> newFileItem(String flag,String filename,String filesize,String date,String comment){
    	
    	// All five keys are always set, with empty strings for navigation rows, so the adapter and
    	// listeners can read any key from any row.
    	HashMap<String, String> Result = new HashMap<String, String>();
        Result.put("flag", flag);
        Result.put("filename", filename);
        Result.put("filesize", filesize);
        Result.put("date", date);
        Result.put("comm", comment);
        
        return Result;
    }
    
    
    /**
     * Refresh content list
     */
    private void RefreshList(){
    	ArrayListRecords.clear();
    	TextView footer=(TextView)findViewById(R.id.buckupresore_footer);
    	
    	 // When the setting is on and the moved-aside file exists, the previous-DB row goes first.
    	 // Sizes are whole kilobytes by integer division, e.g. 5000 bytes gives "4 Kb", and the
    	 // comment column shows the isValidFile result.
    	 if (Setting.buckupShowPreviousDB){
    		File lastBuckup = LASTBUCKUP_DIRECTORY_DATABASE;
    		if (lastBuckup.exists()){
    			ArrayListRecords.add(newFileItem(String.valueOf(STATE_SDCARD_PREVIOUSDB),
                		"<"+getResources().getString(R.string.txt_buckuprestore_previousdb)+">",
                		lastBuckup.length()/1024+" Kb",
                		new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(lastBuckup.lastModified())),
                		isValidFile(lastBuckup)
                		)); 
    		}
    	
        
    	}
      
    	// The root and parent rows are added only away from the root. The check compares path
    	// strings exactly, so another spelling of the root folder still gets both rows.
    	String root = Environment.getExternalStorageDirectory().getPath();
    	if (!buckupDir.getAbsolutePath().equals(root)){
    		// add root
    	    ArrayListRecords.add(newFileItem(String.valueOf(STATE_SDCARD_ROOT),
    			"[ . ]",
            	"Root",
            	"",
            	""
            	));
    	    // add parent
       	    ArrayListRecords.add(newFileItem(String.valueOf(STATE_SDCARD_PARENT),
      			"[ .. ]",
      			"Parent",
      			"",
       			""
       			));
    	}
       	
        // listFiles gives null for a missing or unreadable folder; the empty array keeps both
        // loops below valid.
        File[] files = buckupDir.listFiles();
        // directory may be missing or unreadable
        if (files == null) files = new File[0];
        
        // Fill list first dir after files
        for (int i=0; i < files.length;i++){
        	File file = files[i];
        	// Two passes put all folders before files. Only writable folders are listed.
        	if (file.isDirectory()&& file.canWrite()){
        		ArrayListRecords.add(newFileItem(String.valueOf(STATE_SDCARD_DIR),
        				"["+file.getName()+"]",
        				"Folder",
        				"",
        				""
        				));        		
        	}
        }
              	
       	
       	for (int i=0; i < files.length;i++){
        	File file = files[i];
        	// Only names ending in BUCKUP_EXT are listed, e.g. "week.lsbackup" but not "week.db".
        	// Each listed file is opened by isValidFile during the refresh.
        	if(!file.isDirectory()){
        		if (file.getName().endsWith(BUCKUP_EXT)) 
                ArrayListRecords.add(newFileItem(String.valueOf(STATE_SDCARD_FILE),
                		file.getName(),
                		(file.length()/1024)+" Kb",
                		new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(file.lastModified())),
                		isValidFile(file)
                		)); 
        	}
        }
        
        // The local footer shadows the field but refers to the same view.
        footer.setText(buckupDir.getAbsolutePath());
    	adapter.notifyDataSetChanged();
    };

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	// Backup file rows get the entries of contextmenu_buckuprestore with ids equal to their
    	// index, which onContextItemSelected reads as 0 rename and 1 delete. Every row also gets
    	// create-folder with id 2.
    	if (v.getId()==R.id.contentlist){
    	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		HashMap item = (HashMap) adapter.getItem(info.position);
    		String mode = (String)item.get("flag");
    		if (mode.equals(String.valueOf(STATE_SDCARD_FILE))){
                menu.setHeaderTitle(getString(R.string.txt_buckuprestore_menutitle));
                String[] menuItems = getResources().getStringArray(R.array.contextmenu_buckuprestore);
                for (int i = 0; i<menuItems.length; i++) { menu.add(Menu.NONE, i, i, menuItems[i]);}
                }
    		menu.add(Menu.NONE, 2, 2, getResources().getString(R.string.txt_buckuprestore_createdir));
    		
    	}
    }
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    // info.position indexes the same adapter rows that RefreshList built.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		HashMap recdata=(HashMap) adapter.getItem(info.position);
		
	    switch (item.getItemId()) 
	    {
		    case 0:
		        //Rename
		    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    	final EditText input = new EditText(this);
		    	final String renameFile = recdata.get("filename").toString();
		    	// The edit box is prefilled without the extension, cut at its first occurrence,
		    	// e.g. "week.lsbackup" becomes "week".
		    	if (renameFile.indexOf(BUCKUP_EXT)>-1){
		    		input.setText(renameFile.substring(0, renameFile.indexOf(BUCKUP_EXT)));
		    	}
		    	else{
		    		input.setText(renameFile);
		    	}
		    	
		    	alert.setTitle(R.string.txt_buckuprestore_renamebuckupfile).setView(input).setPositiveButton(R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {
		    	  public void onClick(DialogInterface dialog, int whichButton) {
		    	    String value = input.getText().toString();
		    	    File f = new File(buckupDir,renameFile);
		    	    // Only word characters are kept before the extension is added back, e.g. "my
		    	    // list!" becomes "mylist.lsbackup".
		    	    File nf = new File(buckupDir,value.replaceAll("[^\\w]", "").concat(BUCKUP_EXT));
		    	    f.renameTo(nf);
		    	    RefreshList();
		    	  }
		    	}).setNegativeButton(R.string.txt_dialog_cancel, new DialogInterface.OnClickListener() {
		    	  public void onClick(DialogInterface dialog, int whichButton) {}
		    	}).show();
		        break;
		    case 1:
				//Delete
		    	File f= new File(buckupDir, recdata.get("filename").toString());
		    	if (f.exists()){
		    		f.delete();
		    		RefreshList();
		    	}
				break;
		    case 2:
				//Create dir		    	
		    	AlertDialog.Builder alertdir = new AlertDialog.Builder(this);
		    	final EditText inputdir = new EditText(this);
		    	
		    	alertdir.setTitle(R.string.txt_buckuprestore_createdir).setView(inputdir).setPositiveButton(R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {
		    	  public void onClick(DialogInterface dialog, int whichButton) {
		    	    // Trimmed empty input creates nothing. Otherwise non-word characters are
		    	    // stripped, and mkdir creates a single folder level inside buckupDir.
		    	    String value = inputdir.getText().toString().trim();
		    	    if (!value.equals("")){
		    	    File newDir = new File(buckupDir,value.replaceAll("[^\\w]", ""));
		    	    newDir.mkdir();
		    	    }
		    	    RefreshList();
		    	  }
		    	}).setNegativeButton(R.string.txt_dialog_cancel, new DialogInterface.OnClickListener() {
		    	  public void onClick(DialogInterface dialog, int whichButton) {}
		    	}).show();
				
				break;
	    }
	    // Returns true for every item, so the menu selection counts as handled.
	    return(true);
	}
	
    
    /**
     * Is file contain valid db
     * @param f - check file
     * @return
     */
    
    public String isValidFile(File f){
    	// A file counts as valid only if it opens read-only and a query on table "purchase"
    	// succeeds without SQLiteException. The result then carries the database version, e.g.
    	// version 3 gives "DB ver:3, valid". Callers compare the result with "invalid" or show it
    	// as the row comment.
    	String Result = "invalid";
    	SQLiteDatabase SQLiteDB = null;
    	
        try {
            SQLiteDB = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = SQLiteDB.query(true, "purchase", null, null, null, null, null, null, null);
            cursor.close();
            int ver = SQLiteDB.getVersion();
            SQLiteDB.close();
            Result="DB ver:"+ver+", valid";    
        } catch (SQLiteException ex) {            
            // Closes the handle when the open succeeded but the query failed.
            if (SQLiteDB != null) SQLiteDB.close();
        }
    	return Result;
    };
    

    
	public static boolean SDPresent(){
		   // True only in the MEDIA_MOUNTED state, so storage mounted read-only counts as absent.
		   return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED); 
		}
	
	
	 /**
     * Make buckup if SD card present
     * @return true if success
     */
    private boolean BuckupDb(){
    boolean Result = false;
    	
        if (SDPresent()) {
            // current database file
            File db = DATA_DIRECTORY_DATABASE;
            File exportDir = buckupDir;

            // The name is the prefix plus a ddMMyy day stamp, so two backups on one day share a
            // name. That is why the create dialog checks for an existing file first and asks
            // through DIALOG_EXISTBUCKUP.
            String filename = Setting.buckupPrefix+(new SimpleDateFormat("ddMMyy")).format(new Date())+BUCKUP_EXT;
            // save the new backup file on the SD card
			File file = new File(exportDir, filename);
            // Recreates the chosen folder if it has been removed since it was browsed.
            if (!exportDir.exists()) exportDir.mkdirs();
            try {
                file.createNewFile();
                Utils.copyFile(db, file);
                Result = true;
            } catch (IOException e) {
                    // On IOException, Result stays false and the caller shows "Backup failed".
                    e.printStackTrace();
            }
        }
        return Result;
    };
    
	/**
	 * Restore DB from backup file
	 * @param importFile 
	 * @return true if success
	 */
	protected boolean RestoreDb(File importFile){
		
		boolean Result = false;
        if (SDPresent()) { 
        	File lastBuckup = LASTBUCKUP_DIRECTORY_DATABASE;
        	// exportFileCopy and exportFile both name the live database path.
        	File exportFileCopy = DATA_DIRECTORY_DATABASE;
        	
            File exportFile = DATA_DIRECTORY_DATABASE;
            
            // On a missing import file this returns false without copying, and the live database
            // stays where it is.
            if (!importFile.exists()) {
            	Utils.ShowToast("File " + importFile.getName()+ " not found!",this);
            	return false; 
            }
            
        	// The live database is moved aside first, and this is what later makes the "previous
        	// DB" row appear. A failed copy puts it back.
        	exportFileCopy.renameTo(lastBuckup);
        	
            try {
	            // The live file was just renamed away, so this creates an empty file there for the
	            // copy to fill.
	            exportFile.createNewFile();
	            Utils.copyFile(importFile, exportFile);
	            Result =true;
            } catch (IOException e) {
                 e.printStackTrace();
                 lastBuckup.renameTo(exportFileCopy);
            }
        }
        return Result;
	
	};
	
    
    @Override
    protected Dialog onCreateDialog(int id) 
	{
		// A dialog returned here is cached per id by showDialog and reused. The Dropbox restore
		// case shows its own dialog and leaves dialog null, so nothing is cached for that id and
		// each call shows a new dialog with the current selectedFile.
		AlertDialog dialog=null;
		
		switch (id) {			
			
			case DIALOG_CREATEBUCKUP_SDCARD:
				// Create buckup dialog
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.txt_buckuprestore_createbuckup)
				.setMessage(R.string.txt_buckuprestore_createbuckup_msg)
				.setPositiveButton(R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {

		//		create buckup
					public void onClick(DialogInterface dialog, int whichButton) {
		                // The name is computed at click time in the same form as in BuckupDb, so
		                // the existence check looks at the file the backup would write.
		                String filename=Setting.buckupPrefix+(new SimpleDateFormat("ddMMyy")).format(new Date())+BUCKUP_EXT;
		                
						File source = new File(buckupDir,filename); 
						if (source.exists()) { showDialog(DIALOG_EXISTBUCKUP);}
		                else { 
			                boolean saved = BuckupDb(); 
			                RefreshList();
			                if (saved) Utils.ShowToast(R.string.txt_buckuprestore_buckup_ok,curContext);
			                else Utils.ShowToast("Backup failed", curContext);
		                }
		                dialog.cancel();
					}
					
				})
				.setNegativeButton(R.string.txt_dialog_cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				})
				.create();
				break;
			case DIALOG_EXISTBUCKUP:
				// Exist buckup dialog
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.txt_buckuprestore_createbuckup)
				.setMessage(R.string.txt_buckuprestore_createbuckup_recreate)
				.setPositiveButton(R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
					    // Runs BuckupDb over the existing same-day file after the user confirms.
					    boolean saved = BuckupDb(); 
					    RefreshList();
					    if (saved) Utils.ShowToast(R.string.txt_buckuprestore_buckup_ok, curContext);
					    else Utils.ShowToast("Backup failed", curContext);		
					}
				})
				.setNegativeButton(R.string.txt_dialog_cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				})
				.create();
				break;
			case DIALOG_RESTOREOK:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.txt_buckuprestore_createbuckup)
				.setMessage(R.string.txt_buckuprestore_restore_ok)
				.setPositiveButton(R.string.txt_dialog_ok, null)
				.create();
				break;
			case DIALOG_CREATEBUCKUP_DROPBOX:
// Cloud dropbox create dialog
				final EditText input = new EditText(this);
				// The default name has no extension, because BUCKUP_EXT is added to the typed text
				// when the upload path is built.
				String filename =Setting.buckupPrefix+(new SimpleDateFormat("ddMMyy")).format(new Date());
				input.setText(filename);
				input.setSelectAllOnFocus(true);
						
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.txt_buckuprestore_createbuckup)
				.setMessage(R.string.txt_buckuprestore_createbuckup_msg)
				.setView(input)
				.setPositiveButton(R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {


					public void onClick(DialogInterface d, int whichButton) {
						// Uploads the live database file to the current cloud folder under the
						// typed name, then refreshes the cloud list in afterOperation.
						DropboxFileUpload upload = new DropboxFileUpload(curContext, cloudsManager.cloudDropbox.dropboxApi, 
								cloudsManager.cloudDropbox.curPath+input.getText()+BUCKUP_EXT, 
								DATA_DIRECTORY_DATABASE,
								new CloudDropbox.InterfaceDropboxOperation(){
									@Override
									public void afterOperation() {
										cloudsManager.UpdateList();										
									}									
								});
						upload.execute();							
						d.cancel();				
							}
						})
					.setNegativeButton(R.string.txt_dialog_cancel, new DialogInterface.OnClickListener() {
				
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					})
				.create();
				
				
				break;
			case DIALOG_RESTOREBUCKUP_DROPBOX:
// Dialoge restore
			new AlertDialog.Builder(curContext)
			.setTitle(R.string.txt_buckuprestore_restorebuckup)
			.setMessage(String.format(getString(R.string.txt_buckuprestore_restorebuckup_msg), selectedFile))
			.setPositiveButton(R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {

    					public void onClick(DialogInterface dialog, int whichButton) {
							// The download targets the live database path directly, without the
							// rename step RestoreDb uses, and DIALOG_RESTOREOK follows in
							// afterOperation.
							DropboxFileDownload download = new DropboxFileDownload(curContext, cloudsManager.cloudDropbox.dropboxApi, 
									cloudsManager.cloudDropbox.curPath+selectedFile, 
									DATA_DIRECTORY_DATABASE,
									new CloudDropbox.InterfaceDropboxOperation(){
										@Override
										public void afterOperation() {
											showDialog(DIALOG_RESTOREOK);										
						
										}									
									});
							download.execute();							
							}
						})
						.setNegativeButton(R.string.txt_dialog_cancel, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
				}
				}).show();
				break;	
		}
		return dialog;
	}

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.buckupresore_back:
    		finish();
    		break;
		case R.id.buckupresore_create:
	    	
	    	switch (tabHost.getCurrentTab()){
	    	case TAB_SDCARD:
	    		showDialog(DIALOG_CREATEBUCKUP_SDCARD);    		
	    		break;
	    		
	    	case TAB_CLOUDS:
	    		// Creating a cloud backup needs a logged-in CloudsManager; otherwise only a toast
	    		// is shown.
	    		if (cloudsManager.isLogged()){
	    		switch (cloudsManager.getCurrentMode()){
	    		case MODE_DROPBOX:
	    			// Built afresh each time, so the name carries today's date.
	    			removeDialog(DIALOG_CREATEBUCKUP_DROPBOX);
	    			showDialog(DIALOG_CREATEBUCKUP_DROPBOX);
	    			break;
	    		}
	    		}
	    		else{
	    			Utils.ShowToast("Please login to cloud",curContext);
	    		}
	    		break;   		
	    	}
			break;
		
		default:
			break;
    	}
    }
	
    @Override
    public void onPause()
    {
        super.onPause();
        // Stores the current folder under "set_buckup_path" each time the activity pauses.
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(curContext);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("set_buckup_path", buckupDir.getPath());
        editor.commit();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
       super.onConfigurationChanged(newConfig);
    }
}
