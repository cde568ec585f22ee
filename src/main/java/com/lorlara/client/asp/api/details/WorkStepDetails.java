package com.lorlara.client.asp.api.details;

import java.util.List;

/**
 * <p>Details of a work step: the ids of the submissions linked to it, in ranked order.
 * </p>
 */
public class WorkStepDetails {

	private List<String> submissionIds;

	public List<String> getSubmissionIds() {
		return submissionIds;
	}

	public void setSubmissionIds(List<String> submissionIds) {
		this.submissionIds = submissionIds;
	}
}
