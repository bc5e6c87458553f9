/*
 * Maps the global Setting.Theme number to a style and applies it to an activity, along with the
 * blur background. Unknown values fall back to the green style, and the dialog variant uses one
 * style for every theme. CheckChangeTheme needs the theme value the activity was created with and
 * restarts the activity when the setting has changed.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.content.Intent;

public class Themes 
{
	public final static int THEME_GREEN=1;
	public final static int THEME_DARK=2;
	public final static int THEME_ILAZY=3;

	
	
    public static void CheckChangeTheme(Activity activity,int OldTheme)
    {
    	if (Setting.Theme!=OldTheme)
    	{
    		activity.finish();
			// Relaunches the same activity class so it is created again under the new theme.
			activity.startActivity(new Intent(activity, activity.getClass()));
			
    	}
    }
	
	public static void SetCurrentTheme(Activity activity)
	{
		switch(Setting.Theme)
		{
			case THEME_DARK:
				activity.setTheme(R.style.Theme_Dark);
				break;
			case THEME_ILAZY:
			    activity.setTheme(R.style.Theme_iLazy);
				break;
			case THEME_GREEN:
			default:
				activity.setTheme(R.style.Theme_Green);
				break;
        }
		Utils.SetBlurBackground(activity);
	}

	public static void SetCurrentDialogTheme(Activity activity)
	{
		switch(Setting.Theme)
		{
			case THEME_DARK:
				activity.setTheme(R.style.DialogThemeWithTitle);
				break;
			case THEME_ILAZY:
			    activity.setTheme(R.style.DialogThemeWithTitle);
				break;
			case THEME_GREEN:
			default:
				activity.setTheme(R.style.DialogThemeWithTitle);
				break;
        }
		Utils.SetBlurBackground(activity);
	}
	
}
