/*
 * A Swing window shown during a download, acting as the ProgressHandler passed to FileDownloader.
 * Every callback is forwarded to an inner ConsoleProgressHandler. onReadProgress then copies that
 * handler's progress into a 0–100 bar and disposes of the window once the value equals 100. The
 * constructor makes the frame visible, so creating the object is enough to show it.
 */
package com.alrito.pos.upgrader;

import com.alrito.upgrader.ConsoleProgressHandler;
import com.alrito.upgrader.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

public class POSUpgraderSplashScreen extends JFrame implements ProgressHandler {
	private JProgressBar progressBar = new JProgressBar();
	/**
	 * Last progress read from the console handler; it is compared against 100.0 to decide when to
	 * close.
	 */
	private double progressLength;

	public POSUpgraderSplashScreen(String arabic, String english) {

		JPanel panel = new JPanel();
		panel.setBorder(new EtchedBorder());
		panel.setBackground(new Color(255, 255, 255));
		panel.setBounds(0, 0, 500, 400);
		// With a null layout, each component is placed only by the absolute bounds set below,
		// inside the 500x400 frame.
		panel.setLayout(null);
		setContentPane(panel);

		JLabel labelEn = new JLabel(english);
		labelEn.setFont(new Font("Verdana", Font.BOLD, 18));
		labelEn.setBounds(145, 25, 350, 20);
		JLabel labelAr = new JLabel(arabic);
		labelAr.setFont(new Font("Arabic", Font.BOLD, 18));
		labelAr.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		labelAr.setBounds(-55, 45, 350, 20);

		panel.add(labelEn);
		panel.add(labelAr);

		// Both images are loaded from the classpath, so they must be packaged with the upgrader.
		ImageIcon image = new ImageIcon(getClass().getClassLoader().getResource("posUpgrade.gif"));
		JLabel imgLabel = new JLabel("", image, SwingConstants.CENTER);
		imgLabel.setBounds(50, 100, 400, 200);
		panel.add(imgLabel, BorderLayout.CENTER);

		progressBar.setMaximum(100);
		progressBar.setBounds(105, 330, 250, 15);
		panel.add(progressBar);

		setSize(500, 400);
		setLocationRelativeTo(null);
		setVisible(true);
		setAlwaysOnTop(true);

		URL iconURL = getClass().getClassLoader().getResource("downloadRelease.png");
		ImageIcon icon = new ImageIcon(iconURL);
		setIconImage(icon.getImage());
		setDefaultLookAndFeelDecorated(true);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	/**
	 * Field initializers run before the constructor body, so this handler already exists before
	 * any callback arrives.
	 */
	private ConsoleProgressHandler progressHandler = new ConsoleProgressHandler();

	@Override
	public void setUrl(String url) {
		progressHandler.setUrl(url);
	}

	@Override
	public void setToPath(String toPath) {
		progressHandler.setToPath(toPath);
	}

	@Override
	public void onContentLengthAvailaible(long contentLength) {
		progressHandler.onContentLengthAvailaible(contentLength);
	}

	@Override
	public void onReadProgress(long read) {
		progressHandler.onReadProgress(read);
		progressLength = progressHandler.getProgress();
		// The cast truncates, so a progress of 57.9 shows as 57.
		progressBar.setValue((int) progressLength);
		if (progressLength == 100.0) {
			setVisible(false);
			dispose();
		}
	}


}
