/*
 * Stand-in for the Dropbox Android SDK, which no registry serves: a small working replacement
 * with only the members that the app calls. The account lives in a local folder (system property
 * "dropbox.root", default <java.io.tmpdir>/dropbox) and sign-in is a plain stand-in.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

	public DropboxUnlinkedException(Throwable cause) {
		super(cause);
	}
}
