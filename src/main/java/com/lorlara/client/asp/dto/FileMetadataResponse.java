package com.lorlara.client.asp.dto;

/**
 * <p>The service's answer on a file: where to upload it, the file path it stands for, and the id
 * its saved metadata got.
 * </p>
 */
public class FileMetadataResponse {

	private String preSignedURL;
	private String filePath;
	private String fileId;

	public String getPreSignedURL() {
		return preSignedURL;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileId() {
		return fileId;
	}
}
