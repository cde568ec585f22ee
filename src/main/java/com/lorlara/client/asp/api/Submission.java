/*
 * Carries one submission between the client and the service. The constructor sets only the
 * platform submission id and the submitter, so id, the source fields and files stay null until
 * set. The tests expect publishing to fill id once the submission is created, and to refuse a
 * submission with no files.
 */
package com.lorlara.client.asp.api;

import java.util.List;

/**
 * <p>A submission on the platform and its files.
 * </p>
 */
public class Submission {

	private String id;
	private String topcoderSubmissionId;
	private String submitterId;
	private String sourceSystem;
	private String sourceId;
	private List<SubmissionFile> files;

	public Submission() {
	}

	/**
	 * A submission built this way has a null id; in demo mode the tests show it stays null,
	 * because nothing is created.
	 */
	public Submission(String topcoderSubmissionId, String submitterId) {
		this.topcoderSubmissionId = topcoderSubmissionId;
		this.submitterId = submitterId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTopcoderSubmissionId() {
		return topcoderSubmissionId;
	}

	public String getSubmitterId() {
		return submitterId;
	}

	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public List<SubmissionFile> getFiles() {
		return files;
	}

	public void setFiles(List<SubmissionFile> files) {
		this.files = files;
	}
}
