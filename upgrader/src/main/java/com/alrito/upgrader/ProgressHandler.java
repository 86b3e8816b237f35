/*
 * Callbacks that report a transfer's URL, destination path, expected content length and read
 * progress; NULL ignores every call.
 */
package com.alrito.upgrader;

public interface ProgressHandler {
	void setUrl(String url);
	void setToPath(String toPath);
	void onContentLengthAvailaible(long contentLength);
	void onReadProgress(long read);

	/**
	 * A shared do-nothing handler that callers can pass when they need no progress reporting.
	 */
	public static final ProgressHandler NULL = new ProgressHandler() {
		public void setUrl(String url) {

		}

		public void setToPath(String toPath) {

		}

		public void onContentLengthAvailaible(long contentLength) {

		}

		public void onReadProgress(long read) {

		}
	};

}
