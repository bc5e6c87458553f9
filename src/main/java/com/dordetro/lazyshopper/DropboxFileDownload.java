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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads a file from Dropbox in a background thread into the cache
 * directory, then copies it to the target file.
 */
public class DropboxFileDownload extends AsyncTask<Void, Long, Boolean> {
	private Context mContext;
	private final ProgressDialog mDialog;
	private DropboxAPI<?> mApi;
	private CloudDropbox.InterfaceDropboxOperation iDropboxOperation;
	private File toFile;

	private String mPath;
	private static final String CACHE_FILE_NAME = "fromdropbox.tmp";

	private volatile FileOutputStream mFos;
	private Long mFileLen;
	private volatile boolean mCanceled;
	private String mErrorMsg;

	public DropboxFileDownload(Context context, DropboxAPI<?> api,
			String dropboxPath, File toFile,
			CloudDropbox.InterfaceDropboxOperation iDropboxOperation) {
		// We set the context this way so we don't accidentally leak activities
		mContext = context.getApplicationContext();

		mApi = api;
		mPath = dropboxPath;
		this.iDropboxOperation = iDropboxOperation;
		this.toFile = toFile;

		// Built and shown from the constructor, so the task must be created on the UI thread with
		// an Activity context.
		mDialog = new ProgressDialog(context);
		mDialog.setMessage("Downloading file");
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		mDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mCanceled = true;
				mErrorMsg = "Canceled";

				// This will cancel the download by closing its stream
				if (mFos != null) {
					try {
						mFos.close();
					} catch (IOException e) {
					}
				}
			}
		});

		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Cancel may be pressed before the background work starts.
			if (mCanceled) {
				return false;
			}

			// A fixed name, so each download overwrites the previous cache file.
			String cachePath = mContext.getCacheDir().getAbsolutePath() + "/"
					+ CACHE_FILE_NAME;
			try {
				mFos = new FileOutputStream(cachePath);
			} catch (FileNotFoundException e) {
				mErrorMsg = "Couldn't create a local file to store the image";
				return false;
			}

			// Metadata is read first only to learn the total size for the progress percentage.
			DropboxAPI.Entry dropboxEntry = mApi.metadata(mPath, 0, null,
					false, null);
			mFileLen = dropboxEntry.bytes;
			mApi.getFile(mPath, null, mFos,
					new ProgressListener() {
						@Override
						public long progressInterval() {
							// Update the progress bar every half-second or so
							return 500;
						}

						@Override
						public void onProgress(long bytes, long total) {
							publishProgress(bytes);
						}
					});
			// Closing the stream from Cancel can make getFile return normally, so the flag is
			// checked again here.
			if (mCanceled) {
				return false;
			}

			return true;

		} catch (DropboxUnlinkedException e) {
			// The AuthSession wasn't properly authenticated or user unlinked.
			mErrorMsg = "Not logged in to Dropbox.";
		} catch (DropboxPartialFileException e) {
			// We canceled the operation
			mErrorMsg = "Download canceled";
		} catch (DropboxServerException e) {
			// Server-side exception. These are examples of what could happen,
			// but we don't do anything special with them here.
			if (e.error == DropboxServerException._304_NOT_MODIFIED) {
			} else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
				// Unauthorized
			} else if (e.error == DropboxServerException._403_FORBIDDEN) {
				// Not allowed to access this
			} else if (e.error == DropboxServerException._404_NOT_FOUND) {
				// path not found
			} else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
				// too many entries to return
			} else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
				// unsupported media
			} else {
				// Something else
			}
			// This gets the Dropbox error, translated into the user's language
			mErrorMsg = e.body.userError;
			// userError can be null; the raw error text is used instead.
			if (mErrorMsg == null) {
				mErrorMsg = e.body.error;
			}
		} catch (DropboxIOException e) {
			mErrorMsg = "Network error.  Try again.";
		} catch (DropboxParseException e) {
			mErrorMsg = "Dropbox error.  Try again.";
		} catch (DropboxException e) {
			// Unknown error
			mErrorMsg = "Unknown error.  Try again.";
		}
		// Every handled failure ends here; mErrorMsg carries the message to onPostExecute.
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Rounded to the nearest percent, e.g. 750 of 2000 bytes gives 37.5 + 0.5, so 38.
		int percent = (int) (100.0 * progress[0] / mFileLen + 0.5);
		mDialog.setProgress(percent);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mFos != null) {
			try {
				mFos.close();
			} catch (IOException e) {
			}
		}
		mDialog.setProgress(100);
		mDialog.dismiss();
		if (result) {
			// Copy the downloaded file to its destination
			File fromFile = new File(mContext.getCacheDir().getAbsolutePath(),
					CACHE_FILE_NAME);
			// afterOperation runs only when the cached file exists and the copy succeeds.
			if (fromFile.exists()) {
				try {
					Utils.copyFile(fromFile, toFile);
					iDropboxOperation.afterOperation();
				} catch (IOException ex) {
					Utils.ShowToast("Copying error. Try again.", mContext);
				}
			}

		} else {
			// Couldn't download it, so show an error
			Utils.ShowToast(mErrorMsg, mContext);
		}
	}
}
