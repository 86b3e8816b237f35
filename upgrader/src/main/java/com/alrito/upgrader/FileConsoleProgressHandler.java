/*
 * Prints download percentages through UIUtils.msg like the console handler, but throttled. A value
 * is printed only when it has moved more than half a point since the last printed one, or once
 * progress has reached 99.6.
 */
package com.alrito.upgrader;

public class FileConsoleProgressHandler implements ProgressHandler {

	private long contentLength;
	private String url;
	private String toPath;
	private double progress;

	private boolean logURL;

	public FileConsoleProgressHandler() {
		this(true);
	}

	public FileConsoleProgressHandler(boolean logURL) {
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
		UIUtils.msg("Downloading " + (logURL ? url : "") + " To " + toPath + ": " + (contentLength / (1024 * 1024))
				+ " MB of data");
		this.contentLength = contentLength;
	}

	@Override
	public void onReadProgress(long read) {
		long currentPercent = read * 10000 / contentLength;
		double currentProgress = currentPercent / 100.0;
		// With progress at 10.0, a value of 10.4 is skipped and 10.51 is printed. Once 99.6 or
		// more has been printed, every call prints, so the final 100.0 is not missed.
		if ((currentProgress - progress) > 0.5 || progress >= 99.6) {
			UIUtils.msg("" + currentProgress + "%");
			progress = currentProgress;
		}
	}

	public double getProgress() {
		return progress;
	}

}
