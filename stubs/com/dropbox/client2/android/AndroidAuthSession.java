/*
 * Stand-in for the Dropbox Android SDK, which no registry serves: a small working replacement
 * with only the members that the app calls. The account lives in a local folder (system property
 * "dropbox.root", default <java.io.tmpdir>/dropbox) and sign-in is a plain stand-in.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {

	private AccessTokenPair accessTokenPair;
	private boolean authenticated;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	/**
	 * The sign-in stand-in accepts at once; no browser or server is asked. As with the SDK, the
	 * sign-in screen (AuthActivity, declared in the manifest) comes and goes, and the caller
	 * finishes the sign-in when it resumes.
	 */
	public void startAuthentication(Context context) {
		authenticated = true;
		context.startActivity(new Intent(context, AuthActivity.class));
	}

	public boolean authenticationSuccessful() {
		return authenticated;
	}

	public String finishAuthentication() throws IllegalStateException {
		if (!authenticated)
			throw new IllegalStateException("Authentication not started");
		authenticated = false;
		accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		return null;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void unlink() {
		accessTokenPair = null;
	}
}
