package com.lorlara.client.asp;

/**
 * <p>Settings of an {@link ASPClient}, filled by ASPClientFactory.
 * </p>
 */
public class ASPClientConfiguration {

	private String apiBaseUrl;

	public void setApiBaseUrl(String apiBaseUrl) {
		this.apiBaseUrl = apiBaseUrl;
	}
}
