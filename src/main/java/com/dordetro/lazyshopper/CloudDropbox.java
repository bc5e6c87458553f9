/*
 * Wraps a Dropbox API session whose access tokens and current folder persist in the private
 * preferences file "dropbox_setting". Login creates the API once, reusing stored tokens when
 * present; otherwise it starts Dropbox authentication and returns false. After the user returns,
 * finishAuthSaveKeys must run to complete the login and store the tokens. Logout unlinks and wipes
 * the preferences. curPath is written by saveCurPath and reloaded whenever getKeys runs.
 */
package com.dordetro.lazyshopper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class CloudDropbox {

	private static final String CLOUD_DROPBOX_SETTING = "dropbox_setting";
	private static final String CLOUD_DROPBOX_KEY = "dropbox_key";
	private static final String CLOUD_DROPBOX_SECRET = "dropbox_secret";
	private static final String CLOUD_DROPBOX_DIR = "dropbox_dir";

	private static final String DROPBOX_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String DROPBOX_SECRET = "YOUR_DROPBOX_APP_SECRET";
	private static final Session.AccessType DROPBOX_ACCESS_TYPE = Session.AccessType.DROPBOX;

	/**
	 * Stays null until Login runs; Logout and finishAuthSaveKeys dereference it, so Login must be
	 * called first.
	 */
	public DropboxAPI<AndroidAuthSession> dropboxApi = null;
	Context ctx;

	boolean isLogged;
	/**
	 * Used as a prefix for upload paths, so it is expected to end with "/".
	 */
	String curPath = "/";

	public CloudDropbox(Context c) {
		ctx = c;
		isLogged = false;
	}
	
	//***** Interface
	public interface InterfaceDropboxOperation {
		public void afterOperation();
	}
	
	// Login
	public boolean Login() {
		if (dropboxApi == null)
			dropboxApi = new DropboxAPI<AndroidAuthSession>(buildSession());

		// When there are no stored tokens, authentication starts here and false is returned; the
		// login completes later in finishAuthSaveKeys.
		if (!isLogged)
			dropboxApi.getSession().startAuthentication(ctx);

		return isLogged;
	}

	// Logout
	public void Logout() {
		dropboxApi.getSession().unlink();
		clearKeys();
		isLogged = false;
	}
	
	// finish authentication and save cloud keys
	public void finishAuthSaveKeys() {
		AndroidAuthSession session = dropboxApi.getSession();
		// If authentication did not succeed, nothing changes and isLogged stays false.
		if (session.authenticationSuccessful()) {
			try {
				// MANDATORY call to complete auth.
				// Sets the access token on the session
				session.finishAuthentication();

				isLogged = true;

				AccessTokenPair tokens = session.getAccessTokenPair();

				// Сохраняем ключи
				SharedPreferences prefs = ctx
						.getSharedPreferences(CLOUD_DROPBOX_SETTING, 0);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(CLOUD_DROPBOX_KEY, tokens.key);
				edit.putString(CLOUD_DROPBOX_SECRET, tokens.secret);
				edit.commit();

			} catch (IllegalStateException e) {
				// The failure is only reported; isLogged may already be true from the earlier
				// line.
				Utils.ShowToast("Couldn't authenticate with Dropbox:"
						+ e.getLocalizedMessage(), ctx);
			}
		}
	}

	// clear cloud keys
	public void clearKeys() {
		SharedPreferences prefs = ctx
				.getSharedPreferences(CLOUD_DROPBOX_SETTING, 0);
		SharedPreferences.Editor edit = prefs.edit();
		// Clearing removes the saved folder as well, so curPath reads back as "/" next time.
		edit.clear();
		edit.commit();
	}

	// if have cloud keys
	public boolean haveKeys() {
		return (getKeys() != null);
	}

	// Get dropbox keys
	private String[] getKeys() {
		String[] ret = null;
		SharedPreferences prefs = ctx
				.getSharedPreferences(CLOUD_DROPBOX_SETTING, 0);
		String key = prefs.getString(CLOUD_DROPBOX_KEY, null);
		String secret = prefs.getString(CLOUD_DROPBOX_SECRET, null);
		// Side effect: every haveKeys or buildSession call also reloads curPath from preferences.
		curPath = prefs.getString(CLOUD_DROPBOX_DIR, "/");
		// Tokens count as present only when both the key and the secret are stored.
		if (key != null && secret != null) {
			ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
		} 
		return ret;
	}
	
	// save current dropbox path
	public void saveCurPath() {
		SharedPreferences prefs = ctx
				.getSharedPreferences(CLOUD_DROPBOX_SETTING, 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(CLOUD_DROPBOX_DIR, curPath);
		edit.commit();
	}	
	
	// Wrap stored keys into an AndroidAuthSession and return
	private AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(DROPBOX_KEY,DROPBOX_SECRET);
		AndroidAuthSession session;

		String[] stored = getKeys();
		// Stored tokens produce an already-authorised session, so Login skips the authentication
		// step.
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0],
					stored[1]);
			session = new AndroidAuthSession(appKeyPair, DROPBOX_ACCESS_TYPE,
					accessToken);
			isLogged = true;
		} else {
			session = new AndroidAuthSession(appKeyPair, DROPBOX_ACCESS_TYPE);
			isLogged = false;
		}
		return session;
	}
}
