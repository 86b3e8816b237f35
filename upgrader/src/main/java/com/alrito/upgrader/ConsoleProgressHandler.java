/*
 * Reports download progress through UIUtils.msg. onContentLengthAvailaible must run before
 * onReadProgress, because the stored length is the divisor and stays 0 until it is set.
 */
package com.alrito.upgrader;

public class ConsoleProgressHandler implements ProgressHandler {

	private long contentLength;
	private String url;
	private String toPath;
	private double progress;

	private boolean logURL;

	public ConsoleProgressHandler() {
		this(true);
	}

	public ConsoleProgressHandler(boolean logURL) {
		this.logURL = logURL;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void setToPath(String toPath) {
		this.toPath = toPath;
	}

	@Override
	public void onContentLengthAvailaible(long contentLength) {
		// The MB figure uses integer division, so a download under 1 MB shows 0.
		UIUtils.msg("Downloading " + (logURL ? url : "") + " To " + toPath + ": " + (contentLength / (1024 * 1024))
				+ " MB of data");
		this.contentLength = contentLength;
	}

	@Override
	public void onReadProgress(long read) {
		// The percentage is scaled by 100 so that two decimals survive integer math: 1,234 of
		// 10,000 bytes gives 1234, shown as 12.34.
		long currentPercent = read * 10000 / contentLength;
		System.gc();
		Runtime rt = Runtime.getRuntime();
		long usedMB = (rt.totalMemory() / 1024) / 1024;
		UIUtils.msg("\r" + (currentPercent / 100.0) + "%, memory usage" + usedMB);
		progress = currentPercent / 100.0;
	}

	public double getProgress() {
		return progress;
	}

}
