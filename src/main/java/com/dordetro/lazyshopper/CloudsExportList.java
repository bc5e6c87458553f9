/*
 * Saves a shopping list, passed as text in the "export_list" extra, as a file in the user's
 * Dropbox. CloudsManager runs as the only tab, shows only files ending in ".lslist", and reports
 * its current folder to the footer. The create button opens a name dialog, but only when logged
 * in. Confirming writes the text to a cache file and uploads it to the manager's current Dropbox
 * folder under the chosen name. After the upload, the file list refreshes.
 */
package com.dordetro.lazyshopper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CloudsExportList extends TabActivity implements View.OnClickListener {
	TabHost tabHost;

	/**
	 * Taken from the tab host's current activity, so tab 0 must be current before the lookup.
	 */
	CloudsManager cloudsManager;

	static final int DIALOG_EXPORTLIST_DROPBOX = 201;

	public static final String LIST_EXT = ".lslist";

	/**
	 * A single cache file is overwritten by each export.
	 */
	private static final String CACHE_FILE_NAME = "cache.tmp";

	Context curContext;

	TextView footer;

	String exportList;

	// ****************************************************
	// * LifeCycle
	// ****************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Themes.SetCurrentTheme(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.export_toclouds);

		exportList = getIntent().getExtras().getString("export_list");

		curContext = this;

		footer = (TextView) findViewById(R.id.buckupresore_footer);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		Utils.setupTab(tabHost, new Intent(this, CloudsManager.class),
				getString(R.string.txt_cloud), 0);

		tabHost.setCurrentTab(0);

		cloudsManager = (CloudsManager) getCurrentActivity();
		// Only files with the list extension appear, matching the names this screen creates.
		cloudsManager.setFilterExt(LIST_EXT);
		cloudsManager
				.SetOnCloudsManagerChangeListener(new CloudsManager.ICloudsManagerChangeListener() {

					@Override
					public void pathUpdate(String path) {
						footer.setText(path);
					}

					@Override
					public void onFileClick(String fName) {
					}
				});

		findViewById(R.id.buckupresore_create).setOnClickListener(this);
		findViewById(R.id.buckupresore_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buckupresore_back:
			finish();
			break;
		case R.id.buckupresore_create:
			if (cloudsManager.isLogged())
				showDialog(DIALOG_EXPORTLIST_DROPBOX);
			else
				Utils.ShowToast("Please login to cloud", curContext);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// showDialog reuses a dialog once it is created, so this field and its default name are
		// built only on the first show.
		final EditText input = new EditText(this);
		switch (id) {

		case DIALOG_EXPORTLIST_DROPBOX:

			// The default name is the backup prefix followed by the day, month and two-digit year,
			// each as two digits.
			input.setText(Setting.buckupPrefix
					+ new SimpleDateFormat("ddMMyy").format(new Date()));
			input.setSelectAllOnFocus(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.txt_export_purchase_title)
					.setView(input)
					.setPositiveButton(R.string.txt_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// save in cache
									String tempFile = curContext.getCacheDir()
											.getAbsolutePath()
											+ "/"
											+ CACHE_FILE_NAME;

									// If the cache file cannot be written, the dialog stays open
									// and nothing is uploaded.
									if (!Utils.stringToFile(exportList, tempFile)) {
										Utils.ShowToast("Couldn't save the list", curContext);
										return;
									}
									// Target path is curPath plus the typed name plus ".lslist";
									// with curPath "/" and name "weekly", this gives
									// "/weekly.lslist".
									DropboxFileUpload upload = new DropboxFileUpload(
											curContext,
											cloudsManager.cloudDropbox.dropboxApi,
											cloudsManager.cloudDropbox.curPath
													+ input.getText() + LIST_EXT,
											new File(tempFile),
											new CloudDropbox.InterfaceDropboxOperation() {
												@Override
												public void afterOperation() {
													// Refreshes the manager's listing so the new file
													// appears.
													cloudsManager.UpdateList();
												}
											});

									upload.execute();
									// Closes the dialog right after starting the upload.
									dialog.cancel();
								}
							})
					.setNegativeButton(R.string.txt_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							});

			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}
}
