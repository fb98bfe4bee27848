package com.draleza.t5s.util;

import com.draleza.t5s.App;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.FileEntity;

import java.io.File;

/**
 * Uploads images to the public image bucket (setting t5.bucket), where they are read back at
 * BUCKET + file name.
 */
public class S3 {

	/**
	 * This is read once, when the class loads, so the t5.bucket property must be set before S3 is
	 * first used. The value ends in "/" so that a file name can be appended directly.
	 */
	public static final String BUCKET = java.lang.System.getProperty("t5.bucket", "https://images-bucket.example/");

	private static S3 instance;
	/**
	 * The callback is static, so one listener hears of every upload. A later setup replaces the
	 * earlier listener.
	 */
	private static S3Callback callback;
	private AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Sets who hears of uploads; without one, uploads go unanswered.
	 */
	public static void setup(S3Callback s3Callback) {
		callback = s3Callback;
	}

	public static S3 getInstance() {
		// The instance is created on the first call and kept after that.
		if (instance == null) {
			instance = new S3();
		}
		return instance;
	}

	/**
	 * PUTs dir + fileName to the bucket and answers the callback on the calling thread's looper.
	 */
	public void upload(String dir, final String fileName, final String oldFileName) {
		// The content type follows the name, as in Image.save, so a file written as PNG is sent as
		// image/png.
		String type = fileName.endsWith(".png") ? "image/png" : "image/jpeg";
		client.put(App.getInstance(), BUCKET + fileName, new FileEntity(new File(dir, fileName)), type,
				new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, byte[] body) {
				answer(true);
			}

			@Override
			public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
				answer(false);
			}

			private void answer(boolean success) {
				if (callback != null) {
					// oldFileName is handed back untouched for the listener to use.
					callback.s3UploadStatus(fileName, oldFileName, success);
				}
			}
		});
	}
}
