package com.draleza.t5s.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads, writes and reshapes image files.
 */
public class Image {

	/**
	 * Null when the path is empty or the file is missing.
	 */
	public static Bitmap get(String path) {
		// decodeFile is never called for a null or empty path.
		if (path == null || path.length() == 0) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Writes a PNG when the name ends in ".png", else a JPEG.
	 */
	public static void save(String dir, String name, Bitmap bitmap) {
		try {
			// This overwrites any file of that name in dir.
			OutputStream out = new FileOutputStream(new File(dir, name));
			// PNG is lossless and ignores the quality of 90; only JPEG uses it.
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			// A failed write is only logged, so the caller gets no sign of it.
			e.printStackTrace();
		}
	}

	public static void remove(String path) {
		// The result of delete is ignored, so a missing file raises nothing.
		new File(path).delete();
	}

	/**
	 * A file path for a picked image. A content URI's data is copied into Directory.ROOT, so the
	 * path stays readable whichever app supplied it; null when it can't be read.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		// A file or other non-content URI gives its own path, and nothing is copied.
		if (!"content".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Every content pick goes to the same "picked" file, so each pick replaces the one before.
		File file = new File(Directory.ROOT.toString(), "picked");
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file.getPath();
	}

	/**
	 * Loads the file scaled to the given width; square crops it to a square first (avatars).
	 * Null when the file can't be decoded.
	 */
	public static Bitmap getResizedImage(Context context, String path, int width, boolean square) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills outWidth and outHeight without loading any pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Decoding at a fraction of the size saves memory; the final scale is done below.
		options.inSampleSize = Math.max(1, options.outWidth / width);
		// A 3000-pixel-wide file asked for at 400 gives a sample size of 3000 / 400 = 7. The
		// decoder rounds that down to 4 and decodes at 750 pixels. An unreadable file leaves
		// outWidth at -1, so the size falls to 1 and this decode returns null.
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		if (square) {
			bitmap = squareImage(bitmap);
		}
		// The height keeps the aspect ratio. A 750 by 500 picture at width 400 gives 500 * 400 /
		// 750 = 266. The minimum of 1 keeps a very wide picture at least one pixel tall.
		return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
	}

	/**
	 * The centre square of the bitmap.
	 */
	public static Bitmap squareImage(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight(), size = Math.min(w, h);
		// The offsets centre the square. A 400 by 300 bitmap gives size 300 and an x offset of 50.
		return Bitmap.createBitmap(bitmap, (w - size) / 2, (h - size) / 2, size, size);
	}
}
