/*
 * An Android list screen that browses a Dropbox account for files with one extension and lets the
 * user open, rename or delete them. RefreshList rebuilds ArrayListRecords, the list behind a
 * SimpleAdapter, from curMode: either a one-row list of clouds or the current Dropbox folder.
 * Folder contents are fetched on an AsyncTask into tmpArrayListRecords and copied over on the UI
 * thread. Each row carries a one-character "flag" that the click and context-menu handlers switch
 * on to navigate, log in or out, or pass a file to the registered listener. The folder shown is
 * held in cloudDropbox.curPath, which is saved on pause.
 */
package com.dordetro.lazyshopper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudsManager extends ListActivity {
	public static final String PACKAGE_NAME = "com.dordetro.lazyshopper";
	public static final String PACKAGE_DBNAME = "lazyshopper";
	public static final String LIST_EXT = ".lslist";
	public static final String BUCKUP_EXT = ".lsbackup";
	public static final String BUCKUP_PREFIXNAME = "lazyshopper";
	/**
	 * Values for curMode. They decide which rows RefreshList builds and what getCurrentPath and
	 * isLogged report.
	 */
	static final int MODE_LIST_CLOUDS = 0;
	static final int MODE_DROPBOX = 1;
	static final int DIALOG = 100;
	/**
	 * Row flags, stored as one-character strings under the "flag" key. Each one picks the action
	 * in onListItemClick.
	 */
	static final char STATE_CLOUDS_LIST = '1';
	static final char STATE_CLOUD_DROPBOX_LIST = '2';
	static final char STATE_CLOUD_DROPBOX_ROOT = '3';
	static final char STATE_CLOUD_DROPBOX_PARENT = '4';
	static final char STATE_CLOUD_DROPBOX_DIR = '5';
	static final char STATE_CLOUD_DROPBOX_FILE = '6';
	static final char STATE_CLOUD_DROPBOX_LOGOUT = '7';
	/**
	 * The adapter was built on this exact list object, so it is only ever cleared and refilled,
	 * never replaced.
	 */
	List<HashMap<String, String>> ArrayListRecords;
	/**
	 * Filled by the background load and merged into ArrayListRecords in onPostExecute.
	 */
	List<HashMap<String, String>> tmpArrayListRecords;
	SimpleAdapter adapter;
	TabHost tabHost;
	int curMode;
	Context curContext;
	String msgError;
	/**
	 * Set by the progress dialog's Cancel button and read once, right after the metadata call.
	 */
	boolean mCanceled;
	// The folder load that is running now; a load that a newer one replaced gives way to it.
	AsyncTask<Void, Void, Boolean> downloadTask;
	/**
	 * Only files ending with this are listed. It is also re-appended on rename and picks the
	 * comment text "backup file" or "export list".
	 */
	String filterExt = BUCKUP_EXT;

	ICloudsManagerChangeListener cloudsManagerChangeListener;

	CloudDropbox cloudDropbox = null;

	public interface ICloudsManagerChangeListener {

		public void onFileClick(String filename);

		public void pathUpdate(String path);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Themes.SetCurrentTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		curContext = this;
		// Must exist before RefreshList, because the clouds row reads haveKeys().
		cloudDropbox = new CloudDropbox(curContext);
		tmpArrayListRecords = new ArrayList<HashMap<String, String>>();
		ArrayListRecords = new ArrayList<HashMap<String, String>>();
		adapter = new SimpleAdapter(this, ArrayListRecords, R.layout.item_4field, new String[] { "filename", "filesize", "comm", "date" },
				new int[] { R.id.items4_first_left, R.id.items4_first_right, R.id.items4_secont_left, R.id.items4_second_right });
		this.setListAdapter(adapter);
		RefreshList(MODE_LIST_CLOUDS);

		registerForContextMenu(getListView());
	}

	public void setFilterExt(String filter) {
		filterExt = filter;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HashMap<String, String> map = (HashMap<String, String>) l.getAdapter().getItem(position);
		// Rows come from newFileItem, so every row has a non-empty one-character flag.
		char curFlag = map.get("flag").charAt(0);
		String selectedFile = map.get("filename");
		switch (curFlag) {
		case STATE_CLOUDS_LIST:
			RefreshList(MODE_LIST_CLOUDS);
			break;
		case STATE_CLOUD_DROPBOX_LIST:
			// If isLogged is still false afterwards, RefreshList in MODE_DROPBOX adds no rows;
			// onResume reloads once dropboxApi is set.
			cloudDropbox.Login();
			RefreshList(MODE_DROPBOX);
			break;

		case STATE_CLOUD_DROPBOX_LOGOUT:
			cloudDropbox.Logout();
			RefreshList(MODE_LIST_CLOUDS);
			break;

		case STATE_CLOUD_DROPBOX_ROOT:
			cloudDropbox.curPath = "/";
			RefreshList(MODE_DROPBOX);
			break;

		case STATE_CLOUD_DROPBOX_PARENT:
			// drop the trailing slash, then cut back to the previous one
			cloudDropbox.curPath = cloudDropbox.curPath.substring(0, cloudDropbox.curPath.lastIndexOf("/"));
			// For example, "/a/b/" becomes "/a/b" and then "/a/". This row is only offered when
			// curPath is not "/".
			cloudDropbox.curPath = cloudDropbox.curPath.substring(0, cloudDropbox.curPath.lastIndexOf("/") + 1);
			RefreshList(MODE_DROPBOX);
			break;

		// For example, the row "[docs]" with curPath "/" gives the new curPath "/docs/".
		case STATE_CLOUD_DROPBOX_DIR:
			// folder names are shown as "[name]"
			cloudDropbox.curPath = cloudDropbox.curPath + selectedFile.substring(1, selectedFile.length() - 1).trim() + "/";
			RefreshList(MODE_DROPBOX);
			break;
		case STATE_CLOUD_DROPBOX_FILE:
			// No null check here, so a listener must be set before any file row can be clicked.
			cloudsManagerChangeListener.onFileClick(selectedFile);
			break;
		}
	}

	private HashMap<String, String> newFileItem(String flag, String filename, String filesize, String date, String comment) {
		HashMap<String, String> Result = new HashMap<String, String>();
		Result.put("flag", flag);
		Result.put("filename", filename);
		Result.put("filesize", filesize);
		Result.put("date", date);
		Result.put("comm", comment);
		return Result;
	}

	/**
	 * Clears both lists and sets curMode before building rows. In Dropbox mode only the navigation
	 * rows are added here; the folder entries arrive later from downloadTask.
	 */
	private void RefreshList(int mode) {
		ArrayListRecords.clear();
		tmpArrayListRecords.clear();
		curMode = mode;
		switch (curMode) {
		case MODE_LIST_CLOUDS:
			// The size column shows whether stored keys exist, not whether a session is active.
			ArrayListRecords.add(newFileItem(String.valueOf(STATE_CLOUD_DROPBOX_LIST), "DROPBOX", cloudDropbox.haveKeys() ? "authorized" : "unauthorized", "",
					"Dropbox.com cloud system"));
			break;
		case MODE_DROPBOX:
			if (cloudDropbox.isLogged) {
				ArrayListRecords.add(newFileItem(String.valueOf(STATE_CLOUD_DROPBOX_LOGOUT), "[LOGOUT]", "", "", "Logout from current dropbox account"));
				// At the root, ".." leads back to the clouds list instead of a parent folder.
				if (!cloudDropbox.curPath.equals("/")) {
					ArrayListRecords.add(newFileItem(String.valueOf(STATE_CLOUD_DROPBOX_ROOT), "[ . ]", "", "Root", ""));
					ArrayListRecords.add(newFileItem(String.valueOf(STATE_CLOUD_DROPBOX_PARENT), "[ .. ]", "", "Parent", ""));
				} else {
					ArrayListRecords.add(newFileItem(String.valueOf(STATE_CLOUDS_LIST), "[ .. ]", "", "Clouds list", ""));
				}
				// Lets the navigation rows appear while the folder is still loading.
				adapter.notifyDataSetChanged();
				// Reset before each load so that a cancel from an earlier load does not discard
				// this one. The earlier load is no longer downloadTask, so it stays discarded.
				mCanceled = false;
				downloadTask = new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						showDialog(DIALOG);
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							DropboxAPI.Entry entries = cloudDropbox.dropboxApi.metadata(cloudDropbox.curPath, 0, null, true, null);
							// The identity check stops a load that a newer RefreshList has
							// replaced from adding rows to the shared temp list.
							if (mCanceled || downloadTask != this) {
								return false;
							}
							// Two passes so that every folder is listed before any file, whatever
							// order Dropbox returns them in.
							for (DropboxAPI.Entry e : entries.contents)
								if (!e.isDeleted) {
									if (e.isDir) {
										tmpArrayListRecords.add(newFileItem(String.valueOf(STATE_CLOUD_DROPBOX_DIR), "[" + e.fileName() + "]", "", "Folder", ""));
										publishProgress();
									}
								}
							for (DropboxAPI.Entry e : entries.contents)
								if (!e.isDeleted) {
									if (!e.isDir && e.fileName().endsWith(filterExt)) {
										String sizeInfo;
										// Integer division: 800 gives "800 Bytes", 1500 gives "1
										// Kb" and 2047 also gives "1 Kb".
										if (e.bytes < 1024) {
											sizeInfo = String.valueOf(e.bytes) + " Bytes";
										} else {
											sizeInfo = String.valueOf(e.bytes / 1024) + " Kb";
										}
										tmpArrayListRecords.add(newFileItem(String.valueOf(STATE_CLOUD_DROPBOX_FILE), e.fileName(), sizeInfo, e.modified, filterExt
												.equals(BUCKUP_EXT) ? "backup file" : "export list"));
										publishProgress();
									}
								}

						} catch (DropboxException e) {
							e.printStackTrace();
							msgError = "Network error";
							return false;
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean aResult) {
						super.onPostExecute(aResult);
						// A replaced load leaves the dialog and rows to the newer load.
						if (downloadTask != this)
							return;
						removeDialog(DIALOG);
						if (!aResult) {
							Utils.ShowToast(msgError, curContext);
							// RefreshList clears tmpArrayListRecords, so the addAll below adds
							// nothing after a failure or a cancel.
							RefreshList(MODE_LIST_CLOUDS);
						}
						// Merged here on the UI thread, so the adapter's list is only changed from
						// that thread.
						ArrayListRecords.addAll(tmpArrayListRecords);
						adapter.notifyDataSetChanged();
					}
				};
				downloadTask.execute();
				break;
			}

		}

		// In Dropbox mode this fires before the folder load completes; the path is already final
		// by then.
		if (cloudsManagerChangeListener != null) {
			cloudsManagerChangeListener.pathUpdate(getCurrentPath());
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG:
			// removeDialog in onPostExecute discards this dialog, so each load builds a new one.
			ProgressDialog progressDialog = new ProgressDialog(curContext);
			dialog = progressDialog;
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Reading...");
			// The button only sets the flag. If the metadata call has already returned and been
			// checked, the listing still completes.
			progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCanceled = true;
					msgError = "Canceled";
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Only file rows get a menu. Item ids are the array indices, which cases 0 and 1 below
		// match.
		String f = ((HashMap<String, String>) adapter.getItem(info.position)).get("flag");

		if (f.equals(String.valueOf(STATE_CLOUD_DROPBOX_FILE))) {

			menu.setHeaderTitle(getString(R.string.txt_buckuprestore_menutitle));
			String[] menuItems;
			menuItems = getResources().getStringArray(R.array.contextmenu_buckuprestore);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		final String f = ((HashMap<String, String>) adapter.getItem(info.position)).get("filename");
		switch (item.getItemId()) {
		case 0: // rename file
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			// show the file name without extension
			String renameFile = f;
			// indexOf finds the first occurrence, so "weekly.lsbackup" shows as "weekly".
			if (renameFile.indexOf(filterExt) > -1)
				input.setText(renameFile.substring(0, renameFile.indexOf(filterExt)));
			else
				input.setText(renameFile);

			alert.setTitle(R.string.txt_buckuprestore_renamebuckupfile).setView(input).setPositiveButton(R.string.txt_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The extension is appended back, so the renamed file still passes the list
					// filter.
					final String value = input.getText().toString() + filterExt;
					final ProgressDialog pd = new ProgressDialog(curContext);
					pd.setCancelable(false);
					pd.setMessage("Renaming " + f + " to " + value);

					pd.show();

					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								// Both paths are built from curPath, so a rename never moves the
								// file to another folder.
								cloudDropbox.dropboxApi.move(cloudDropbox.curPath + f, cloudDropbox.curPath + value);
								return true;
							} catch (DropboxException e) {
								msgError = "Error in rename operation";
								return false;
							}
						}

						@Override
						protected void onPostExecute(Boolean aResult) {
							super.onPostExecute(aResult);
							pd.dismiss();
							if (!aResult)
								Utils.ShowToast(msgError, curContext);
							// The reload runs whether the rename succeeded or failed, so the list
							// reflects the server either way.
							RefreshList(curMode);
						}
					}.execute();
				}
			}).setNegativeButton(R.string.txt_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
		}
			break;
		case 1: // delete file
		{
			final ProgressDialog pd = new ProgressDialog(curContext);
			pd.setCancelable(false);
			pd.setMessage("Deleting " + f + "...");
			pd.show();

			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// The path is built the same way as for rename, from curPath plus the
						// row's file name.
						cloudDropbox.dropboxApi.delete(cloudDropbox.curPath + f);
						return true;
					} catch (DropboxException e) {
						msgError = "Error in delete operation";
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean aResult) {
					super.onPostExecute(aResult);
					pd.dismiss();
					if (!aResult)
						Utils.ShowToast(msgError, curContext);
					// The list is reloaded after both success and failure.
					RefreshList(curMode);
				}
			}.execute();
		}
			break;

		}
		return true;
	}

	/**
	 * Reloads whichever mode is shown, for callers outside this class.
	 */
	public void UpdateList() {
		RefreshList(curMode);
	}

	/**
	 * Returns false in clouds mode even if a Dropbox session exists.
	 */
	public boolean isLogged() {
		boolean result = false;
		switch (curMode) {
		case MODE_DROPBOX:
			result = (cloudDropbox != null && cloudDropbox.isLogged);
			break;
		}
		return result;
	}

	/**
	 * For example, "Dropbox/docs/" in Dropbox mode, or "List of clouds" in clouds mode.
	 */
	public String getCurrentPath() {
		String result = "";
		switch (curMode) {
		case MODE_LIST_CLOUDS:
			result = "List of clouds";
			break;
		case MODE_DROPBOX:
			result = "Dropbox" + cloudDropbox.curPath;
			break;
		}
		return result;
	}

	public int getCurrentMode() {
		return curMode;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the screen resumes with dropboxApi set, for example after returning from the
		// Dropbox sign-in, the keys are stored and the current folder is reloaded.
		if (cloudDropbox.dropboxApi != null) {
			cloudDropbox.finishAuthSaveKeys();
			RefreshList(MODE_DROPBOX);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here means the last folder shown can be picked up again next time.
		cloudDropbox.saveCurPath();
	}

	public void SetOnCloudsManagerChangeListener(ICloudsManagerChangeListener cl) {
		this.cloudsManagerChangeListener = cl;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
