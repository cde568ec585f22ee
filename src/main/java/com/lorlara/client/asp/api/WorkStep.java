package com.lorlara.client.asp.api;

import com.lorlara.client.asp.api.details.WorkStepDetails;

/**
 * <p>A step of a work, such as its design concepts; its details hold the submissions published
 * to it.
 * </p>
 */
public class WorkStep {

	public enum StepType {
		designConcepts, completeDesigns, finalFixes
	}

	private String workId;
	private String id;
	private StepType stepType;
	private WorkStepDetails details;

	public WorkStep() {
	}

	public WorkStep(String workId, String id, StepType stepType) {
		this.workId = workId;
		this.id = id;
		this.stepType = stepType;
	}

	public String getWorkId() {
		return workId;
	}

	public String getId() {
		return id;
	}

	public StepType getStepType() {
		return stepType;
	}

	public WorkStepDetails getDetails() {
		return details;
	}

	public void setDetails(WorkStepDetails details) {
		this.details = details;
	}
}
