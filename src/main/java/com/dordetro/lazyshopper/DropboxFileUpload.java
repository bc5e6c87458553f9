/*
 * Uploads a local file to a Dropbox path on a worker thread behind a horizontal progress dialog.
 * doInBackground streams the file with putFileOverwrite, and its listener publishes byte counts
 * that onProgressUpdate turns into a percentage on the UI thread. onPostExecute closes the stream
 * and dismisses the dialog, then calls afterOperation on success or toasts the stored error. The
 * Cancel button on the UI thread and the worker share mCanceled and mErrorMsg.
 */
package com.dordetro.lazyshopper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Uploads a file to Dropbox in a background thread, over whatever stands at the target path.
 */
public class DropboxFileUpload extends AsyncTask<Void, Long, Boolean> {
	/**
	 * Application context, used only for the closing toast; the dialog is built from the context
	 * passed in, since a dialog needs one that has a window.
	 */
	private Context mContext;
	private final ProgressDialog mDialog;
	private DropboxAPI<?> mApi;
	private CloudDropbox.InterfaceDropboxOperation iDropboxOperation;
	private File fromFile;

	private String mPath;

	private FileInputStream mFis;
	private long mFileLen;
	/**
	 * Volatile because the Cancel button writes it on the UI thread while doInBackground reads it
	 * on the worker thread.
	 */
	private volatile boolean mCanceled;
	private String mErrorMsg;

	public DropboxFileUpload(Context context, DropboxAPI<?> api,
			String dropboxPath, File fromFile,
			CloudDropbox.InterfaceDropboxOperation iDropboxOperation) {
		mContext = context.getApplicationContext();

		mApi = api;
		mPath = dropboxPath;
		this.iDropboxOperation = iDropboxOperation;
		this.fromFile = fromFile;
		mFileLen = fromFile.length();

		mDialog = new ProgressDialog(context);
		mDialog.setMessage("Uploading file");
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		// Cancel only raises the flag and sets the message. doInBackground checks the flag before
		// it opens the file and again after the upload returns, so a press during the upload still
		// ends in failure.
		mDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mCanceled = true;
				mErrorMsg = "Canceled";
			}
		});

		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			if (mCanceled) {
				return false;
			}
			try {
				mFis = new FileInputStream(fromFile);
			} catch (FileNotFoundException e) {
				mErrorMsg = "Couldn't read the local file";
				return false;
			}

			mApi.putFileOverwrite(mPath, mFis, mFileLen,
					new ProgressListener() {
						@Override
						public long progressInterval() {
							return 500;
						}

						@Override
						public void onProgress(long bytes, long total) {
							publishProgress(bytes);
						}
					});
			return !mCanceled;

		} catch (DropboxUnlinkedException e) {
			// The AuthSession wasn't properly authenticated or user unlinked.
			mErrorMsg = "Not logged in to Dropbox.";
		} catch (DropboxPartialFileException e) {
			mErrorMsg = "Upload canceled";
		} catch (DropboxServerException e) {
			mErrorMsg = e.body.userError;
			if (mErrorMsg == null) {
				mErrorMsg = e.body.error;
			}
		} catch (DropboxIOException e) {
			mErrorMsg = "Network error.  Try again.";
		} catch (DropboxParseException e) {
			mErrorMsg = "Dropbox error.  Try again.";
		} catch (DropboxException e) {
			mErrorMsg = "Unknown error.  Try again.";
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Rounds to the nearest percent: 512 of 1,024 bytes gives 50.0 + 0.5, cast to 50; 1,023 of
		// 1,024 gives 100.4, cast to 100.
		int percent = (int) (100.0 * progress[0] / mFileLen + 0.5);
		mDialog.setProgress(percent);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Null when the task stopped before the file was opened, either on cancel or because the
		// file could not be read.
		if (mFis != null) {
			try {
				mFis.close();
			} catch (IOException e) {
			}
		}
		mDialog.setProgress(100);
		mDialog.dismiss();
		if (result) {
			iDropboxOperation.afterOperation();
		} else {
			Utils.ShowToast(mErrorMsg, mContext);
		}
	}
}
