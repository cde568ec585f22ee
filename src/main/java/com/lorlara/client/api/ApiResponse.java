package com.lorlara.client.api;

/**
 * <p>The envelope of every answer of the service: a result with a success flag and its content,
 * which may be any JSON value.
 * </p>
 */
public class ApiResponse {

	private Result result;

	public Result getResult() {
		return result;
	}

	public static class Result {

		private boolean success;
		private Object content;

		public boolean getSuccess() {
			return success;
		}

		public Object getContent() {
			return content;
		}
	}
}
