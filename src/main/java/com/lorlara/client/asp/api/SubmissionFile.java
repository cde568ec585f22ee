/*
 * Describes one file of a Submission. Its path starts as a local file path; after a real publish
 * the tests find the service's file path there and an id set. A null mimeType becomes
 * application/octet-stream during publishing. A null role, a null path or a local file that does
 * not exist makes publishing refuse.
 */
package com.lorlara.client.asp.api;

/**
 * <p>A file of a submission: a local path until it is uploaded, then the service's file path.
 * </p>
 */
public class SubmissionFile {

	public enum FileRole {
		COVER, DELIVERABLE
	}

	private String id;
	private String path;
	private String mimeType;
	private FileRole fileRole;
	private String sourceSystem;

	public SubmissionFile() {
	}

	public SubmissionFile(String path, String mimeType, FileRole fileRole) {
		this.path = path;
		this.mimeType = mimeType;
		this.fileRole = fileRole;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public FileRole getFileRole() {
		return fileRole;
	}

	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}
}
