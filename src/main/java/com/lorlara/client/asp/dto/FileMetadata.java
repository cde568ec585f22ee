/*
 * Plain bean of file metadata whose fields are all strings, fileSize included, read and written
 * through getters and setters without checks. Per the class comment, id holds the parent
 * submission's id, not the file's own id; the file's own identifiers are fileId and filePath, the
 * same pair that FileMetadataResponse returns.
 */
package com.lorlara.client.asp.dto;

/**
 * <p>Metadata of an uploaded file; id is the id of its parent submission.
 * </p>
 */
public class FileMetadata {

	private String id;
	private String fileName;
	private String category;
	private String fileType;
	/**
	 * Kept as text, so a caller with a numeric size must turn it into a string before setting it.
	 */
	private String fileSize;
	private String assetType;
	private String filePath;
	private String fileId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
}
