/*
 * Decides when to ask the user to rate the app, and opens its store page. The state lives in the
 * default SharedPreferences: "set_rate_dialog" set to true stops all prompts, and
 * "set_rate_lastlaunch" holds the time from which the wait is counted. CheckRate stores that time
 * on its first call and shows the dialog once three days have passed. "Later" restarts the wait,
 * while "never" and "rate" set the flag.
 */
package com.dordetro.lazyshopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

public class Rater {
	private static final String APP_PACKAGE_NAME = "com.dordetro.lazyshopper";
    /**
     * Three days is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms; the long literals keep the product
     * in long arithmetic.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
	
    
    public static void CheckRate(final Context ctx){
    	SharedPreferences setting;
		setting = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// Once the flag is true, nothing here runs again.
		if (!setting.getBoolean("set_rate_dialog", false)){
        	// вывод диалога нужен
        	SharedPreferences.Editor editor = setting.edit();
    		Long dateLastLaunch = setting.getLong("set_rate_lastlaunch", 0);
    		// A stored 0 means no start time yet, so the current time becomes the start and the
    		// prompt cannot show before three days after this first call.
    		if (dateLastLaunch==0){
    			dateLastLaunch = System.currentTimeMillis();
    			editor.putLong("set_rate_lastlaunch", dateLastLaunch);
    		}
    		
            // Example: with a start time T, any call at T + 259,200,000 ms or later shows the
            // dialog, and so does every later call until a button changes the stored values.
            if (System.currentTimeMillis() >= dateLastLaunch + (DAYS_UNTIL_PROMPT * 24L * 60L * 60L * 1000L)) {
            	// enough days of use.  Show prompt.
                showRateDialog(ctx);
            }
            // Saves the start time written above; when nothing was put, it writes nothing new.
            editor.commit();
        }
    }


    /**
     * The dialog cannot be cancelled, so it closes only through one of its three buttons, and each
     * button updates the preferences.
     */
    public static void showRateDialog(final Context ctx) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	
    	// Add the buttons
    	builder.setTitle(R.string.txt_rater_dialogtitle)
    			.setMessage(R.string.txt_rater_dialogbody)
    			.setCancelable(false)
    			.setPositiveButton(R.string.txt_rater_button_rate, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					GoRate(ctx);
    				}
               
    			})
    			.setNeutralButton(R.string.txt_rater_button_latter, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					// напомнить позже
    					SetRateParamDate(ctx, System.currentTimeMillis());
    					dialog.dismiss();
    				}
    			})
    			.setNegativeButton(R.string.txt_rater_button_never, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					// не хочу!
    					SetRateParamDialog(ctx, true);
    					dialog.dismiss();
    					}
    		});


    	// Create the AlertDialog
    	AlertDialog dialog = builder.create();
    	dialog.show();
    	
    }

    /**
     * Saves the flag that CheckRate tests, writing it at once with commit.
     */
    private static void SetRateParamDialog(Context ctx, boolean flag){
    	SharedPreferences setting;
    	setting = PreferenceManager.getDefaultSharedPreferences(ctx);
    	SharedPreferences.Editor editor = setting.edit();
    	editor.putBoolean("set_rate_dialog", flag);
    	editor.commit();
    }
    
    /**
     * Replaces the start time of the three-day wait, writing it at once with commit.
     */
    private static void SetRateParamDate(Context ctx, Long time){
    	SharedPreferences setting;
    	setting = PreferenceManager.getDefaultSharedPreferences(ctx);
    	SharedPreferences.Editor editor = setting.edit();
    	editor.putLong("set_rate_lastlaunch", time);
    	editor.commit();
    }
    
    /**
     * Sets the flag first, so no later prompt appears whichever link opens. It uses the market:
     * URI when the Play Store package is installed, and the web address otherwise.
     */
    public static void GoRate(Context ctx) {
		SetRateParamDialog(ctx, true);
    	
        if (CheckPackage(ctx, "com.android.vending"))
        	ctx.startActivity(new Intent(
        			Intent.ACTION_VIEW, Uri.parse("market://details?" + "id=" + APP_PACKAGE_NAME)));
        else
        	ctx.startActivity(new Intent(
        			Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?" + "id=" + APP_PACKAGE_NAME)));
    }
	
	/**
	 * getApplicationInfo throws NameNotFoundException when the package is not installed, and that
	 * turns into false.
	 */
	public static boolean CheckPackage(Context ctx, String packageName) {
		PackageManager pmanager = ctx.getPackageManager();
		try {
			pmanager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
	
}
