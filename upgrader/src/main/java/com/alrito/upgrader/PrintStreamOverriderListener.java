/*
 * A PrintStream that collects everything written to it in memory and hands only the newly added
 * text to a consumer. Each output method delegates to PrintStream and then calls onOutput.
 * onOutput decodes the whole buffer, compares its length with the text already forwarded, and
 * passes on the tail. The buffer is never cleared, so it grows for the life of the stream and is
 * decoded in full on every call.
 */
package com.alrito.upgrader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.function.Consumer;

public class PrintStreamOverriderListener extends PrintStream {

	/**
	 * The same ByteArrayOutputStream that was handed to super, kept with its concrete type so
	 * onOutput can read its bytes.
	 */
	private final ByteArrayOutputStream myOut;
	/**
	 * All text forwarded so far. Its length marks where the next new text begins.
	 */
	private String oldOutput = "";
	private final Consumer<String> printer;

	public PrintStreamOverriderListener(Consumer<String> printer) {
		super(new ByteArrayOutputStream());
		// super.out is the stream given to the PrintStream constructor, so it is the
		// ByteArrayOutputStream created above.
		myOut = (ByteArrayOutputStream) super.out;
		this.printer = printer;
	}

	@Override
	public void flush() {
		super.flush();
		onOutput();
	}

	@Override
	public void close() {
		super.close();
		onOutput();
	}

	@Override
	public boolean checkError() {
		return super.checkError();
	}

	@Override
	protected void setError() {
		super.setError();
		onOutput();
	}

	@Override
	protected void clearError() {
		super.clearError();
		onOutput();
	}

	@Override
	public void write(int b) {
		super.write(b);
		onOutput();
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		super.write(buf, off, len);
		onOutput();
	}

	@Override
	public void write(byte[] buf) throws IOException {
		super.write(buf);
		onOutput();
	}

	@Override
	public void writeBytes(byte[] buf) {
		super.writeBytes(buf);
		onOutput();
	}

	@Override
	public void print(boolean b) {
		super.print(b);
		onOutput();
	}

	@Override
	public void print(char c) {
		super.print(c);
		onOutput();
	}

	@Override
	public void print(int i) {
		super.print(i);
		onOutput();
	}

	@Override
	public void print(long l) {
		super.print(l);
		onOutput();
	}

	@Override
	public void print(float f) {
		super.print(f);
		onOutput();
	}

	@Override
	public void print(double d) {
		super.print(d);
		onOutput();
	}

	@Override
	public void print(char[] s) {
		super.print(s);
		onOutput();
	}

	@Override
	public void print(String s) {
		super.print(s);
		onOutput();
	}

	@Override
	public void print(Object obj) {
		super.print(obj);
		onOutput();
	}

	@Override
	public void println() {
		super.println();
		onOutput();
	}

	@Override
	public void println(boolean x) {
		super.println(x);
		onOutput();
	}

	@Override
	public void println(char x) {
		super.println(x);
		onOutput();
	}

	@Override
	public void println(int x) {
		super.println(x);
		onOutput();
	}

	@Override
	public void println(long x) {
		super.println(x);
		onOutput();
	}

	@Override
	public void println(float x) {
		super.println(x);
		onOutput();
	}

	@Override
	public void println(double x) {
		super.println(x);
		onOutput();
	}

	@Override
	public void println(char[] x) {
		super.println(x);
		onOutput();
	}

	@Override
	public void println(String x) {
		super.println(x);
		onOutput();
	}

	@Override
	public void println(Object x) {
		super.println(x);
		onOutput();
	}

	@Override
	public PrintStream printf(String format, Object... args) {
		// The finally block runs onOutput even if formatting throws, so text already written still
		// reaches the consumer.
		try {
			return super.printf(format, args);
		} finally {
			onOutput();
		}
	}

	@Override
	public PrintStream printf(Locale l, String format, Object... args) {
		try {
			return super.printf(l, format, args);
		} finally {
			onOutput();
		}
	}

	@Override
	public PrintStream format(String format, Object... args) {
		try {
			return super.format(format, args);
		} finally {
			onOutput();
		}
	}

	@Override
	public PrintStream format(Locale l, String format, Object... args) {
		try {
			return super.format(l, format, args);
		} finally {
			onOutput();
		}
	}

	/**
	 * There is no explicit onOutput call here. PrintStream.append(CharSequence) prints through the
	 * overridden print(String), which forwards the text.
	 */
	@Override
	public PrintStream append(CharSequence csq) {
		return super.append(csq);
	}

	@Override
	public PrintStream append(CharSequence csq, int start, int end) {
		try {
			return super.append(csq, start, end);
		} finally {
			onOutput();
		}
	}

	@Override
	public PrintStream append(char c) {
		try {
			return super.append(c);
		} finally {
			onOutput();
		}
	}

	private void onOutput() {
		// Decodes the whole buffer with the platform default charset. After "ab" and then "cd",
		// newOutput is "abcd" and oldOutput is "ab", so "cd" is passed on.
		String newOutput = new String(myOut.toByteArray());
		// Calls that add nothing, such as a plain flush or a nested call made after the text was
		// already forwarded, reach no consumer call.
		if (newOutput.length() > oldOutput.length()) {
			String diff = newOutput.substring(oldOutput.length());
			oldOutput = newOutput;

			printer.accept(diff);
		}
	}

}
