/*
 * Stand-in for the Dropbox Android SDK, which no registry serves: a small working replacement
 * with only the members that the app calls. The account lives in a local folder (system property
 * "dropbox.root", default <java.io.tmpdir>/dropbox) and sign-in is a plain stand-in.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends Session> {

	public static class Entry {
		public long bytes;
		public String path;
		public String modified;
		public boolean isDir;
		public boolean isDeleted;
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/** The folder that holds the account's files. */
	public static File root() {
		File root = new File(System.getProperty("dropbox.root",
				System.getProperty("java.io.tmpdir") + File.separator + "dropbox"));
		root.mkdirs();
		return root;
	}

	private static File file(String path) {
		return new File(root(), path);
	}

	private static File existing(String path) throws DropboxServerException {
		File f = file(path);
		if (!f.exists())
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found: " + path);
		return f;
	}

	private static Entry entry(File f, String path) {
		Entry e = new Entry();
		e.path = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		e.isDir = f.isDirectory();
		e.bytes = e.isDir ? 0 : f.length();
		e.modified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(f.lastModified()));
		return e;
	}

	/**
	 * fileLimit, hash and rev are ignored in this stub, so it never answers 304 or 406 and always
	 * lists the folder as it is now, unlike the SDK, which passes them to the server.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File f = existing(path);
		Entry e = entry(f, path);
		if (list && f.isDirectory()) {
			e.contents = new ArrayList<Entry>();
			String prefix = path.endsWith("/") ? path : path + "/";
			for (File child : f.listFiles())
				e.contents.add(entry(child, prefix + child.getName()));
		}
		return e;
	}

	public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File f = existing(path);
		try {
			copy(new FileInputStream(f), os, f.length(), listener);
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
	}

	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
		File f = file(path);
		f.getParentFile().mkdirs();
		try {
			copy(is, new FileOutputStream(f), length, listener);
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
		return entry(f, path);
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		File to = file(toPath);
		if (to.exists() || !existing(fromPath).renameTo(to))
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Can't move to " + toPath);
		return entry(to, toPath);
	}

	public void delete(String path) throws DropboxException {
		if (!delete(existing(path)))
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Can't delete " + path);
	}

	private static boolean delete(File f) {
		if (f.isDirectory())
			for (File child : f.listFiles())
				delete(child);
		return f.delete();
	}

	private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			long done = 0;
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				done += n;
				// onProgress runs after every chunk of up to 8192 bytes; this stub ignores
				// progressInterval, which the SDK uses to space the calls out.
				if (listener != null)
					listener.onProgress(done, total);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
