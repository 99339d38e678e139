/*
 * Wraps one reused JFileChooser and returns the user's choice as a string. showDialogVT reads
 * positional terminal parameters and calls one of two showDialog overloads, depending on whether
 * file extensions were given. Both overloads reconfigure the shared chooser, show it modally and
 * turn the selection into a string; cancelling returns "". After each showing the chooser's
 * current size is saved to user preferences, and initComponents reads it back to size the chooser
 * when the single instance is built.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.terminal.VTeva;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

public class EVAFileChooserDialog {
	private static volatile EVAFileChooserDialog instance = null;

	/**
	 * Double-checked locking builds one instance; the evaClient passed to the first call is kept
	 * for good.
	 */
	public static EVAFileChooserDialog getInstance(EVAClientInterface evaClient){
		if (instance == null) {
			synchronized (EVAFileChooserDialog.class) {
				if(instance == null) {
					instance = new EVAFileChooserDialog(evaClient);
				}
			}
		}
		return instance;
	}

	/**
	 * Einstiegspunkt für das VT
	 * @param terminal
	 * @param params
	 * @return selectedFiles, "" wenn abgebrochen wurde
	 */
	public String showDialogVT(VTeva terminal, String[] params) {
		String selectedFiles = null;
		int i = 0;

		// Auswerten der mitgelieferten Variablen
		String dialogTitle = "";
		String approveButtonText = "OK";
		File currentDirectory = null;
		boolean multiSelectionEnabled = false;
		int fileSelectionMode = JFileChooser.FILES_ONLY;
		String fileExtensions = "";

		// Positions: 0 title, 1 approve text, 2 start directory, 3 multi-select flag, 4 selection
		// mode, 5 comma-separated extensions.
		for (String param : params) {
			if(i == 0) {
				dialogTitle = param;
			} else if (i == 1) {
				approveButtonText = param;
			} else if (i == 2)	{
				if ("0".equals(param)) {
					currentDirectory = null;
				} else if (i == 2 && "".equals(param)) {
					currentDirectory = null;
				} else {
					// Each 'Ö' in the parameter becomes a backslash, so "dataÖin" becomes the path
					// data\in.
					currentDirectory = new File(param.replace("Ö","\\"));
				}
			} else if (i == 3) {
				if("1".equals(param)) {
					multiSelectionEnabled = true;
				} else {
					multiSelectionEnabled = false;
				}
			} else if (i == 4) {
				// Any value other than "1" or "2" keeps FILES_ONLY.
				if("1".equals(param)) {
					fileSelectionMode = JFileChooser.DIRECTORIES_ONLY;
				}else 	if("2".equals(param)) {
					fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;
				}
			} else if (i == 5) {
				if(!param.isEmpty()) {
					fileExtensions = param;
				}
			}
			i++;
		}

		// "pdf,txt" is split into {"pdf","txt"}, and the filtered overload is used.
		if(!fileExtensions.isEmpty()) {
			selectedFiles = showDialog(dialogTitle, approveButtonText, currentDirectory,
					multiSelectionEnabled, fileSelectionMode, fileExtensions.split(","));
		} else {
			selectedFiles = showDialog(dialogTitle, approveButtonText, currentDirectory,
					multiSelectionEnabled, fileSelectionMode);
		}
		return selectedFiles;
	}

	/**
	 * Zeigt den FileChooser an. Ohne aktive FileExtensionFilter.
	 * @param dialogTitle
	 * @param approveButtonText
	 * @param currentDirectory
	 * @param multiSelectionEnabled
	 * @param fileSelectionMode
	 * @return
	 */
	public String showDialog(String dialogTitle, String approveButtonText, File currentDirectory,
			boolean multiSelectionEnabled, int fileSelectionMode) {
		fileChooser.setDialogTitle(dialogTitle);
		fileChooser.setApproveButtonText(approveButtonText);
		fileChooser.setCurrentDirectory(currentDirectory);
		fileChooser.setMultiSelectionEnabled(multiSelectionEnabled);
		fileChooser.setFileSelectionMode(fileSelectionMode);
		fileChooser.resetChoosableFileFilters();
		// The terminal frame is the parent only if the client is an EVAClient and that frame is
		// showing; otherwise the main frame is used.
		if (fileChooser.showDialog(
						(evaClient instanceof EVAClient && 	((EVAClient)evaClient).getTerminalPanel().getTerminalFrame().isShowing())
						 ? ((EVAClient)evaClient).getTerminalPanel().getTerminalFrame() : evaClient.getMainFrame(),
						approveButtonText) == JFileChooser.APPROVE_OPTION)
		{
			// The size is saved on both the approve path and the cancel path, so the last size the
			// user left is remembered.
			savePreferences();
			if (multiSelectionEnabled) {
				File[] fileArray = fileChooser.getSelectedFiles();
				// With multi-select, a single file returns only its name, not its path.
				if(fileArray.length == 0) {
					return "";
				} else if(fileArray.length == 1) {
					// bei nur einer Datei nur den Dateinamen zurückgeben
					return fileArray[0].getName();
				}
				// bei mehreren Dateien die absoluten Pfade, durch ';' getrennt
				StringBuilder sb = new StringBuilder();
				// Several files are joined as absolute paths separated by ';', for example
				// "C:\a.txt;C:\b.txt", with no trailing separator.
				for (int i = 0; i < fileArray.length-1; i++) {
					sb.append(fileArray[i].getAbsolutePath());
					sb.append(";");
				}
				sb.append(fileArray[fileArray.length-1].getAbsolutePath());
				return sb.toString();
			} else {
				return 	fileChooser.getSelectedFile().getAbsolutePath();
			}
		}
		savePreferences();
		return "";
	}

	/**
	 * Zeigt den FileChooser an. Mit aktiven FileExtensionFilter.
	 * @param dialogTitle
	 * @param approveButtonText
	 * @param currentDirectory
	 * @param multiSelectionEnabled
	 * @param fileSelectionMode
	 * @param fileExtensions
	 * @return
	 */
	public String showDialog(String dialogTitle, String approveButtonText, File currentDirectory, boolean multiSelectionEnabled,
			int fileSelectionMode, String[] fileExtensions) {
		// The shared chooser is reused; filters left from an earlier call are removed before
		// the extension filter is set.
		fileChooser.resetChoosableFileFilters();
		fileChooser.setDialogTitle(dialogTitle);
		fileChooser.setApproveButtonText(approveButtonText);
		fileChooser.setCurrentDirectory(currentDirectory);
		fileChooser.setMultiSelectionEnabled(multiSelectionEnabled);
		fileChooser.setFileSelectionMode(fileSelectionMode);
		fileChooser.setFileFilter(new FileNameExtensionFilter("Erlaubte Dateiformate: "+String.join(",",fileExtensions),fileExtensions));

		// Unlike the unfiltered overload, this one always uses the main frame as parent.
		if (fileChooser.showDialog(					evaClient.getMainFrame(), approveButtonText) == JFileChooser.APPROVE_OPTION) {
			savePreferences();
			if (multiSelectionEnabled) {
				File[] fileArray = fileChooser.getSelectedFiles();
				if(fileArray.length == 0) {
					return "";
				} else if(fileArray.length == 1) {
					// bei nur einer Datei nur den Dateinamen zurückgeben
					return fileArray[0].getName();
				}
				// bei mehreren Dateien die absoluten Pfade, durch ';' getrennt
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < fileArray.length-1; i++) {
					sb.append(fileArray[i].getAbsolutePath());
					sb.append(";");
				}
				sb.append(fileArray[fileArray.length-1].getAbsolutePath());
				return sb.toString();
			} else {
				// Only a single selection is converted: 'Z' and 'z' become characters 31 and 30
				// before stringJava2EVA. Multi-select paths are returned unchanged.
				return MumpsHelper.stringJava2EVA(fileChooser.getSelectedFile().getAbsolutePath().replace('Z', (char) 31)
						.replace('z', (char) 30));	
			}
		}
		savePreferences();
		return "";
	}

	/**
	 * Stores the chooser size under the key "size" as "width;height".
	 */
	private static final Preferences preferences = Preferences.userRoot().node(
			"/de/dalredor/EVAClient/EVAClient/EVAFileChooser");

	private final EVAClientInterface evaClient;

	private JFileChooser fileChooser;


	private EVAFileChooserDialog(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
		initComponents();
	}

	private void initComponents() {
		// Built once and reused by every call, so each showDialog must set every option again.
		fileChooser = new JFileChooser();

		final FileSystemView fileSystemView = FileSystemView.getFileSystemView();
		fileChooser.setFileSystemView(fileSystemView);
		fileChooser.setFileView(new FileView() {
			@Override
			public Icon getIcon(File file) {
				return fileSystemView.getSystemIcon(file);
			}
		});

		// aktuelle Grösse des Bildschirms besorgen
		GraphicsConfiguration gc = evaClient.getMainFrame().getGraphicsConfiguration();
		// Uses the bounds of the screen that the main frame is on.
		int screenWidth = gc.getBounds().width;
		int screenHeight = gc.getBounds().height;

		// Mindestgrösse bei aktueller Auflösung: 400x225
		int minWidth = Math.min(400, screenWidth);
		int minHeight = Math.min(225, screenHeight);

		// default: 1/3 der Bildschirmgrösse
		int width = screenWidth/3;
		int height = screenHeight/3;

		// Grösse aus den Preferences besorgen
		String size = preferences.get("size", "");
		// A stored size is used only if it has the form digits;digits and fits on the screen; for
		// example, "2000;800" is ignored on a 1920x1080 screen, which keeps the default of
		// 640x360.
		if (size.matches("\\d+;\\d+")) {
			String[] splitted = size.split(";");
			int prefWidth = Integer.parseInt(splitted[0]);
			int prefHeight = Integer.parseInt(splitted[1]);
			if ((prefWidth <= screenWidth) && (prefHeight <= screenHeight)) {
				width = prefWidth;
				height = prefHeight;
			}
		}

		// ggf. an Mindestgrösse angleichen
		fileChooser.setPreferredSize(new Dimension(Math.max(minWidth, width), Math.max(minHeight, height)));
	}

	private void savePreferences(){
		// Reads the chooser's size after the dialog has closed.
		preferences.put("size", fileChooser.getWidth()+";"+fileChooser.getHeight());
	}
}
