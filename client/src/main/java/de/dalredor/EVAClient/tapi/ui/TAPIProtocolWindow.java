/*
 * Frame that shows a parsed TAPI log file as read-only monospaced text and can write the same
 * parsed result to a file the user picks. The constructor only queues work on the event dispatch
 * thread, where _init builds the components and evaluateAndShow then fills title and text, so that
 * order is needed for the text area to exist. A null log file, or a null reached inside the
 * parser, is handled by catching NullPointerException and showing an error text or message
 * instead.
 */
package de.dalredor.EVAClient.tapi.ui;

import de.dalredor.EVAClient.tapi.core.TAPILogger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TAPIProtocolWindow extends JFrame {

	
	private JPanel contentPane;
	
	private JTextArea textarea;
	private File logfile;


	
	public static void main(String[] args) {}

	/**
	 * Create the frame.
	 */
	public TAPIProtocolWindow() {
		// Without a file, evaluateAndShow takes its error branch and the save button reports
		// failure.
		this(null);
	}
	public TAPIProtocolWindow(File logfile) {
		this.logfile = logfile;
		// Components exist only after this runnable has run, so they are still null right after
		// the constructor returns.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				_init();
				evaluateAndShow(logfile);
			}
			
		});
	}
	private void _init() {
		
		setMinimumSize(new Dimension(640,480));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		contentPane = new JPanel();
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		
		JScrollPane scrollPane = new JScrollPane();
		
		textarea = new JTextArea();
		textarea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		textarea.setEditable(false);
		scrollPane.setViewportView(textarea);
		
		JButton btnSpeichern = new JButton("Speichern");
		btnSpeichern.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// A null log file throws here, which the catch below turns into the error
					// message.
					JFileChooser chooser = new JFileChooser(logfile.getParent());
					FileNameExtensionFilter filter = new FileNameExtensionFilter(".txt - TXT-Datei", "txt");
					chooser.setFileFilter(filter);
					int rtrnValue = chooser.showSaveDialog(TAPIProtocolWindow.this);
					if (rtrnValue == JFileChooser.APPROVE_OPTION) {
						// Parses the source log again and writes the result to the chosen path
						// exactly as selected; no .txt extension is added.
						TAPILogger.Parser.parseToFile(logfile.getAbsolutePath(), chooser.getSelectedFile().getAbsolutePath());
						JOptionPane.showMessageDialog(
								TAPIProtocolWindow.this,
								"Auswertung erfolgreich gespeichert!",
								"Erfolg",
								JOptionPane.INFORMATION_MESSAGE);
					}

				} catch (NullPointerException exc) {
					JOptionPane.showMessageDialog(
							TAPIProtocolWindow.this,
							"Speichern nicht möglich!",
							"Fehler",
							JOptionPane.ERROR_MESSAGE);
				}
			}
			
		});
		JLabel label = new JLabel("You can try to save this result.");
		label.setForeground(Color.GRAY);
		
		// The scroll pane stretches with the width, the button keeps a fixed 145 pixels and the
		// label takes the remaining row width.
		GroupLayout mainLayout = new GroupLayout(contentPane);
		mainLayout.setHorizontalGroup(
			mainLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 424, Short.MAX_VALUE)
				.addGroup(Alignment.TRAILING, mainLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(label, GroupLayout.DEFAULT_SIZE, 591, Short.MAX_VALUE)
					.addGap(18)
					.addComponent(btnSpeichern, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE)
					.addGap(10))
		);
		// The scroll pane takes all extra height; button and label sit on one baseline row below
		// it.
		mainLayout.setVerticalGroup(
			mainLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, mainLayout.createSequentialGroup()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(mainLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnSpeichern)
						.addComponent(label))
					.addContainerGap())
		);
		contentPane.setLayout(mainLayout);

		setLocationRelativeTo(null);
		setAlwaysOnTop(true);
	}
	
	public void evaluateAndShow(File logfile) {

		try {
			// getName on a null file throws, so the title and text fall to the catch branch.
			this.setTitle(String.format("TAPI Protokoll-Auswertung - %1$s", logfile.getName()));
			textarea.setText(TAPILogger.Parser.parseToString(logfile.getAbsolutePath()));
		} catch (NullPointerException e) {
			this.setTitle("TAPI Protokoll-Auswertung - Empty");
			textarea.setText("#ERROR\r\nDatei ist <null> oder ein Fehler ist aufgetreten. Bitte nähere Informationen dem TAPI Protokoll entnehmen.\r\n");
		}

	}

}
