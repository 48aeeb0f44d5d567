/*
 * Acts as a content provider under the media store authority, keeping a list of file paths whose
 * one-based positions are the ids in the image URIs it hands out. picture and write copy an image
 * resource to a file, add records a path and returns its URI, and path maps a URI back to the
 * file. query either returns one row with the file path for an id URI or lists every picture
 * grouped by folder. call registers a path for a caller and returns its URI in a bundle. install
 * must run first, so that the provider is registered and FileProvider's root cache starts empty.
 */
package so1.sp.smartportal13;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** The device's media store, as the camera and the gallery leave it: content URIs of files. */
public class MediaHost extends ContentProvider {
	/**
	 * Index i holds the file behind id i + 1; entries are only appended, so an id keeps meaning
	 * the same file for the life of the provider.
	 */
	final List<String> paths = new ArrayList<>();

	/**
	 * Also empties FileProvider's cache of roots: it outlives the test, and each test has other
	 * folders.
	 */
	public static MediaHost install() throws Exception {
		// FileProvider's private static cache is reached by reflection; if the library has no
		// field of that name, install throws NoSuchFieldException.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		return Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
	}

	/** A picture in the gallery: one of the stand-in's images, copied to a file. */
	public Uri picture(File dir, String image) throws Exception {
		File f = new File(dir, image);
		write(f, image);
		return add(f.getPath());
	}

	public static void write(File f, String image) throws Exception {
		// Missing parent folders are created, so a path the app under test picked, such as a
		// capture target, can be filled.
		f.getParentFile().mkdirs();
		// The image must exist under /img/ on the test classpath; otherwise in is null and the
		// first read throws.
		try (InputStream in = MediaHost.class.getResourceAsStream("/img/" + image);
		     FileOutputStream out = new FileOutputStream(f)) {
			byte[] b = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(b)) > 0; )
				out.write(b, 0, n);
		}
	}

	public String path(Uri uri) {
		// Ids start at 1, so id 3 reads index 2; an id beyond the list size throws
		// IndexOutOfBoundsException.
		return paths.get((int) ContentUris.parseId(uri) - 1);
	}

	public Uri add(String path) {
		paths.add(path);
		// The list size after the append is the id, so the first path added gets id 1 and the
		// second gets id 2.
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle b = new Bundle();
		// Whatever the method name, arg is taken as a file path, registered, and its new URI
		// returned under EXTRA_STREAM.
		b.putParcelable(Intent.EXTRA_STREAM, add(arg));
		return b;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// An all-digit last segment marks an id URI and selects the single-row lookup; the
		// collection URI ends in a word and lists every picture.
		if (!uri.getLastPathSegment().matches("\\d+"))
			return images(projection, selection);
		// Only the DATA column is returned, whatever projection was asked for.
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
		c.addRow(new Object[] { path(uri) });
		return c;
	}

	/** Every picture, in the folder it lies in as its bucket, for the gallery's lists. */
	private Cursor images(String[] projection, String selection) {
		MatrixCursor c = new MatrixCursor(projection);
		for (String p : paths) {
			File dir = new File(p).getParentFile();
			// The bucket is the hash of the lowercased folder path, so two pictures in one folder
			// share a bucket id.
			int bucket = dir.getPath().toLowerCase().hashCode();
			// Only a selection starting with bucket_id filters, and it must read exactly
			// "bucket_id = N"; any other selection, or none, lists every picture.
			if (selection != null && selection.startsWith("bucket_id") && !selection.equals("bucket_id = " + bucket))
				continue;
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals("bucket_id") ? bucket : projection[i].equals("bucket_display_name") ? dir.getName() : p;
			c.addRow(row);
		}
		return c;
	}

	/**
	 * Returning true lets Robolectric finish setting the provider up; the remaining overrides do
	 * nothing.
	 */
	@Override
	public boolean onCreate() { return true; }
	@Override
	public String getType(Uri uri) { return null; }
	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override
	public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
