/*
 * Shows a small window asking for a source Tomcat 9 folder and a target Tomcat 10 folder. Each
 * folder has a text field, prefilled with a default, and a Browse button that opens a directory
 * chooser. The window is built on the Swing event thread. OK hands both texts to the callback,
 * while Cancel or closing the window discards them without calling it.
 */
package com.alrito.upgrader.migrator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class TomcatPathsSelectionDialog {

	public static void promptForTomcatsFoldersSelection(String defaultTomcat9Path, String defaultTomcat10Path,
			BiConsumer<String, String> callback,
			List<Image> iconImages) {
		// Everything here runs later on the event dispatch thread, so the method returns before
		// the window appears and the callback never runs on the caller's thread.
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Select Tomcat Folders");
			frame.setIconImages(iconImages);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setSize(800, 200);

			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(5, 10, 5, 10);

			JTextField tomcat9PathField = new JTextField(40);
			JTextField tomcat10PathField = new JTextField(40);

			// A null or empty default falls back to the standard install folder for that version.
			String t9 = defaultTomcat9Path;
			if (defaultTomcat9Path == null || defaultTomcat9Path.isEmpty())
				t9 = "C:\\Program Files\\Apache Software Foundation\\Tomcat 9.0";
			String t10 = defaultTomcat10Path;
			if (defaultTomcat10Path == null || defaultTomcat10Path.isEmpty())
				t10 = "C:\\Program Files\\Apache Software Foundation\\Tomcat 10.1";

			tomcat9PathField.setText(t9);
			tomcat10PathField.setText(t10);

			JButton tomcat9Button = new JButton("Browse ...");
			JButton tomcat10Button = new JButton("Browse ...");
			JButton okButton = new JButton("OK");
			JButton cancelButton = new JButton("Cancel");

			tomcat9Button.addActionListener(e -> selectFolder(tomcat9PathField, "Please select tomcat 9 (SOURCE) path"));

			tomcat10Button.addActionListener(e ->
					selectFolder(tomcat10PathField, "Please select tomcat 10 (TARGET) path"));

			okButton.addActionListener(e -> {
				String tomcat9Path = tomcat9PathField.getText();
				String tomcat10Path = tomcat10PathField.getText();
				frame.setVisible(false);
				frame.dispose();
				// The frame is disposed before the callback runs. The texts are passed exactly as
				// typed, without any check, and may be empty.
				callback.accept(tomcat9Path, tomcat10Path);
			});

			cancelButton.addActionListener(e -> {
				frame.setVisible(false);
				frame.dispose();
			});

			// Rows 0 and 1 each hold a label, a field and a Browse button in columns 0 to 2.
			constraints.gridx = 0;
			constraints.gridy = 0;
			panel.add(new JLabel("Tomcat 9 (SOURCE):"), constraints);
			constraints.gridx = 1;
			panel.add(tomcat9PathField, constraints);
			constraints.gridx = 2;
			panel.add(tomcat9Button, constraints);

			constraints.gridx = 0;
			constraints.gridy = 1;
			panel.add(new JLabel("Tomcat 10 (TARGET):"), constraints);
			constraints.gridx = 1;
			panel.add(tomcat10PathField, constraints);
			constraints.gridx = 2;
			panel.add(tomcat10Button, constraints);

			constraints.gridx = 0;
			constraints.gridy = 2;
			// OK and Cancel span all three columns; gridwidth stays 3 for the Cancel row below.
			constraints.gridwidth = 3;
			panel.add(okButton, constraints);

			constraints.gridy = 3;
			panel.add(cancelButton, constraints);

			frame.add(panel);
			frame.setVisible(true);
		});
	}

	public static void selectFolder(JTextField textField, String title) {
		var selected = new File(textField.getText());
		// Walks up to the nearest existing ancestor. For example, a missing ...\Tomcat 10.1 opens
		// the chooser in ...\Apache Software Foundation if that folder exists. A path with no
		// existing ancestor stops at its topmost parent.
		while (!selected.exists() && selected.getParentFile() != null) {
			selected = selected.getParentFile();
		}
		JFileChooser fileChooser = new JFileChooser(selected.getAbsolutePath());
		fileChooser.setDialogTitle(title);
		// The folder is preselected only when the path, or the ancestor reached above, actually
		// exists.
		if (selected.exists())
			fileChooser.setSelectedFile(selected);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		int result = fileChooser.showOpenDialog(null);
		// Cancelling the chooser leaves the field unchanged.
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			textField.setText(selectedFile.getAbsolutePath());
		}
	}

}
