/*
 * Preference screen that also holds the app's settings in public static fields. ReadSetting copies
 * the default SharedPreferences into those fields, which other classes read directly, such as
 * Setting.usePrice in the list adapters. This screen runs ReadSetting again in onStart and
 * onPause, so edits take effect when the user leaves. Each list or text preference shows its
 * current value as its summary, updated on every change. Two entries start the backup activity or
 * a two-step dialog that installs the database for a chosen language.
 */
package com.dordetro.lazyshopper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

public class Setting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	public static int Theme;
	public static String Currency;
	/**
	 * ReadSetting never assigns this field, so it keeps whatever value other code sets.
	 */
	public static boolean trialMode=true;
	public static boolean vibration;
	public static boolean purchaseHide;
	public static int searchFrompos;
	public static boolean purchaseDown;
	public static int cloudGroupsSymbols;
	public static boolean extendedList;
	public static String buckupPath, buckupPrefix;
	public static boolean buckupShowPreviousDB;
	public static String cloudCurrentScreen;
	public static String cloudDefaultScreen;
	public static boolean useClouds;
	public static boolean usePrice;
	public static boolean usePerson;
	public static boolean useShop;
	public static boolean cloudUsed;
	public static boolean cloudABC;
	public static boolean cloudGroups;
	public static int cloudsFontSize;
	public static boolean useCloudsFontFloat;
	public static String last_ver;
	public static boolean advice_show_list;

	/**
	 * Dialog ids that showDialog passes on to onCreateDialog.
	 */
	static final int DIALOG_INSTALL_DB = 100;
	static final int DIALOG_INSTALL_DB_OK = 101;
	/**
	 * Carries the language picked in the first dialog over to the confirmation dialog; it stays -1
	 * until a choice is made.
	 */
	private int selectedLang = -1;
	static final int ADVICE_WHATNEW=0;
	static final int ADVICE_LISTS=1;
	static final int ADVICE_LIST=2;
	/**
	 * Assigned at the end of onCreate; the confirmation dialog uses it to create the DBHelper.
	 */
	Context ctx;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
	    initSummaries(getPreferenceScreen());
	    // Registered after the first pass of summaries, so every later change, saved by this
	    // screen or elsewhere, refreshes the matching summary.
	    getPreferenceScreen().getSharedPreferences()
	            .registerOnSharedPreferenceChangeListener(this);
	
	    
	    
	    final Preference customPref = findPreference("set_buckup");
	    customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	Intent i = new Intent(preference.getContext(), DBBuckupRestore.class);
				startActivity(i);
                return true;
            }

        });
	    
	    final Preference customPrefInstall = findPreference("set_install_db");
	    customPrefInstall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	showDialog(DIALOG_INSTALL_DB);
            	
                return true;
            }

        });
	    
	    
	    // The path summary comes from the static field, so it shows what ReadSetting last loaded.
	    Preference p = findPreference("set_buckup_path");
	    p.setSummary(buckupPath);
	    
	    ctx = this;
	}
	
	
	/**
	 * Walks the whole tree, going down into every nested group, and sets the summary of each leaf
	 * preference.
	 */
	private void initSummaries(PreferenceGroup pg) {
        for (int i = 0; i < pg.getPreferenceCount(); i++) {
            Preference p = pg.getPreference(i);
            if (p instanceof PreferenceGroup)
                initSummaries((PreferenceGroup) p); // recursion
            else{
                setSummary(p);
            }
        }
    }
	
	
	/**
	 * A list preference shows its displayed entry, not the stored value; a text preference shows
	 * its text; other kinds are left as they are.
	 */
	private void setSummary(Preference pref) {
		if (pref instanceof ListPreference){
			ListPreference listPref = (ListPreference)pref;
			pref.setSummary(listPref.getEntry());
			}
		if (pref instanceof EditTextPreference){
			EditTextPreference textPref = (EditTextPreference)pref;
			pref.setSummary(textPref.getText());
			}
	}
	/**
	 * Shows the new value itself as the summary, which needs a CharSequence value for the cast to
	 * work.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
			preference.setSummary((CharSequence) newValue);
	        return true;
	}
	
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

	  // Keys that have no entry on this screen give null here; null fails both instanceof tests in
	  // setSummary, so nothing happens.
	  Preference pref = findPreference(key);
	  setSummary(pref);
	    
	}
	
	
	   
	  @Override
	  protected Dialog onCreateDialog(int id) {
		    AlertDialog alert = null;
		  // The order of these names matches the cases 0 to 3 in the confirmation dialog: en, uk,
		  // ru, nl.
		  String[] data = { "English", "Ukrainian", "Russian", "Dutch" };
		  switch (id) {
		    case DIALOG_INSTALL_DB:
		    	    
		    	 alert = new AlertDialog.Builder(this)
	            .setTitle(R.string.setting_database)
	            .setSingleChoiceItems(data, 0, null)
	            .setPositiveButton(R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    if (which == Dialog.BUTTON_POSITIVE) {
	                    	// The checked position is read when OK is pressed and kept for the
	                    	// next dialog.
	                    	selectedLang  = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
	                    	showDialog(DIALOG_INSTALL_DB_OK);
	                }
	                }
	            })
	            .create();
	            
		      break;
		    case DIALOG_INSTALL_DB_OK:
		    	alert = new AlertDialog.Builder(this)
		        .setTitle(R.string.txt_purchasedetal_attention)
		        .setMessage(R.string.txt_database_install)
		        .setPositiveButton(R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {

		          public void onClick(DialogInterface dialog, int whichButton) {

		        	 DBHelper dbHelper = new  DBHelper (ctx);
		        	 // Any value outside 0 to 3 installs nothing, and the helper is still closed.
		        	 switch (selectedLang) {
		        	
		        	 case 0:
			        	    dbHelper.installDBfromLocale("en");
			        	    break;
			        	case 1:
			        	    dbHelper.installDBfromLocale("uk");
			        	    break;
			        	case 2:
			        	    dbHelper.installDBfromLocale("ru");
			        	    break;
			        	case 3:
			        	    dbHelper.installDBfromLocale("nl");
			        	    break;
		        	 
		        	 }
		        	 dbHelper.close();

		          }
		        })
		        .setNegativeButton(R.string.txt_dialog_cancel, new DialogInterface.OnClickListener() {

		          public void onClick(DialogInterface dialog, int whichButton) {
		        	  dialog.cancel();
		          }
		        })
		        .create();
		      break;
		    }
		    return alert;
		  }
	  
	
	
	
	
	 /**
	  * Loads every setting into the static fields, using the defaults given here when a key is
	  * missing.
	  */
	 public static void ReadSetting(Context context){
		 	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
	    	// Unlike the guarded reads below, a non-numeric value here throws
	    	// NumberFormatException, and so does the font size read further down.
	    	Theme = Integer.parseInt(setting.getString("set_theme","1"));
	    	Currency=setting.getString("set_currency",context.getString(R.string.set_currency_default));
	    	// A value that cannot be parsed falls back to 1.
	    	try{ 
	    		searchFrompos=Integer.parseInt(setting.getString("set_search_frompos","1"));
	    	}catch (Exception e){
	    		searchFrompos = 1;
	    	}

	
			// A value that cannot be parsed becomes 0, and any nonzero value below 4 is raised to
			// 4: "2" gives 4, "0" stays 0, "abc" gives 0.
			try{ 
		    		cloudGroupsSymbols=Integer.parseInt(setting.getString("set_cloudscreen_groups_symbols","7"));
		    	}catch (Exception e){
		    		cloudGroupsSymbols = 0;
		    		}
		    		if ((cloudGroupsSymbols !=0) & (cloudGroupsSymbols < 4))
		    			cloudGroupsSymbols =4;
		    		
	    	usePerson = setting.getBoolean("set_useperson",true);
	    	useShop = setting.getBoolean("set_useshop",true);
	    	usePrice = setting.getBoolean("set_useprice",true);
	    	useClouds =  setting.getBoolean("set_useclouds",true);
	    	purchaseDown =  setting.getBoolean("set_purchasedown",false);
	    	purchaseHide =  setting.getBoolean("set_purchasehide",false);
	    	cloudsFontSize=Integer.parseInt(setting.getString("set_cloudsfont","18"));
	    	useCloudsFontFloat = setting.getBoolean("set_cloudsfontfloat",true);
	    	vibration =  setting.getBoolean("set_vibration",true);
	    	cloudUsed =  setting.getBoolean("set_cloudscreen_used",true);
	    	cloudABC =  setting.getBoolean("set_cloudscreen_abc",true);
	    	cloudGroups =  setting.getBoolean("set_cloudscreen_groups",true);
	    	cloudDefaultScreen=setting.getString("set_cloudscreen_defaultscreen","0");
	    	cloudCurrentScreen=setting.getString("set_cloudscreen_current","0");
			extendedList =  setting.getBoolean("set_extended_list",true);
			buckupShowPreviousDB =  setting.getBoolean("set_buckup_previousdb",true);
			buckupPath =  setting.getString("set_buckup_path","");
			buckupPrefix =  setting.getString("set_backup_prefix","lazyshopper");
			last_ver =  setting.getString("last_ver","");
			advice_show_list =  setting.getBoolean("set_advice_list",false);
	}
	 
	 /**
	  * Reloads the fields when this screen is left, so the next screen reads the edited values.
	  */
	 @Override
	public void onPause() {
		super.onPause();
		 ReadSetting(this);
	 }

	 /**
	  * Reloads before setting the path summary, so it matches the stored path when the user comes
	  * back from another activity.
	  */
	 @Override
		public void onStart() {
		 super.onStart();
		 ReadSetting(this);
		    Preference p = findPreference("set_buckup_path");
		    p.setSummary(buckupPath);
	 }
}
