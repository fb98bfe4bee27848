package com.draleza.t5s.util;

/**
 * Told the outcome of each image upload.
 */
public interface S3Callback {
	/**
	 * Both names come back exactly as they were passed to S3.upload. success is false when the PUT
	 * fails.
	 */
	void s3UploadStatus(String newFileName, String oldFileName, boolean success);
}
