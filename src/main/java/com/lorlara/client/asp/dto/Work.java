package com.lorlara.client.asp.dto;

/**
 * <p>A work on the platform, found by its direct project.
 * </p>
 */
public class Work {

	private String id;

	public String getId() {
		return id;
	}
}
