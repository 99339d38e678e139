/*
 * Swing action that writes the PDF and LDT documents of the current bean into a DFUE folder below
 * the client's external directory. actionPerformed runs the copy in a SwingWorker driven by a
 * modal ProgressDialog. The worker fires progress at start and end, then a RESULT property holding
 * the number of files written, or null on error or cancellation. When the count the dialog returns
 * is below one, an error dialog is shown. The action starts disabled, and setBean swaps the source
 * bean.
 */
package de.dalredor.EVAClient.kvconnect.ui;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

/**
 * Speichern der Labordatein im dateisystem
 * 
 */
public class SaveLDTBefundAction extends AbstractAction {

    /**
     * The bean is read only when the action runs, so setBean takes effect on the next run.
     */
    private AbstractBean bean;

    public SaveLDTBefundAction(AbstractBean bean) {

        super("LDT-Daten übergeben");
        this.bean = bean;
        this.setEnabled(false);
        this.putValue(Action.MNEMONIC_KEY, Integer.valueOf('V'));
        this.putValue(Action.SMALL_ICON, SaveLDTBefundAction.icon);
        this.putValue(Action.LARGE_ICON_KEY, SaveLDTBefundAction.icon);
        this.putValue(Action.SHORT_DESCRIPTION, "Die LDT-Datei im Labor-Übergabeordner ablegen");
    }

    public void setBean(AbstractBean bean) {
        this.bean = bean;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        final SwingWorker<Integer, Void> archiveWorker = new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() throws Exception {
                // Progress is fired only as 0 here and 100 in the finally block; there are no
                // intermediate steps.
                firePropertyChange("PROGRESS", null, 0);
                int copied = 0;

                BufferedOutputStream bos = null;
                try {
                    // The folder path is built on each run and not created here; if the folder is
                    // missing, FileOutputStream throws an IOException, which ends the loop.
                    final File dfueFolder = new File(KVConnect.evaConnector.getMyEvaext(KVConnect.uci, KVConnect.evaClient.getEIO()) + File.separator + "DFUE");
                    KVConnect.logger.log(Level.FINE, "LDT-Übergabeordner ist " + dfueFolder.getAbsolutePath());
                    for (AbstractBean.Document document : bean.getDocuments()) { // Dokument i.d.R. PDF oder LDT
                        // Cancellation is checked once per document, before it is written; files
                        // already written stay on disk.
                        if (isCancelled()) {
                            cancel(true);
                            return copied;
                        }
                        String fileName = document.getFileName();
                        // The match ignores case and needs at least one character before .pdf or
                        // .ldt, so a.LDT passes but .ldt and a.txt do not. Documents with null or
                        // empty data are skipped as well.
                        if (fileName != null && fileName.toLowerCase().matches(".+\\.(pdf|ldt)$")) {
                            KVConnect.logger.log(Level.FINE, "Kopiere Datei " + fileName);
                            byte[] data = document.getData();
                            if (data != null && data.length >= 1) {
                                final File targetFile = new File(dfueFolder, fileName);
                                // A name such as ../x.ldt resolves outside the folder and is
                                // skipped with a warning instead of being written.
                                if (!isInsideFolder(dfueFolder, targetFile)) {
                                    KVConnect.logger.log(Level.WARNING, "Datei liegt außerhalb des LDT-Übergabeordners: " + fileName);
                                    continue;
                                }
                                // FileOutputStream truncates an existing file of the same name, so
                                // a second run overwrites earlier copies.
                                bos = new BufferedOutputStream(new FileOutputStream(targetFile));
                                bos.write(data);
                                bos.close();
                                copied++;
                            }
                        }
                    }
                } catch (IOException e) {
                    // The first IOException ends the whole loop and returns 0, so the caller
                    // reports the failure.
                    KVConnect.logger.log(Level.WARNING, "Datei konnte nicht kopiert werden", e);
                    copied = 0;
                } finally {
                    // Closes the stream left open when a write failed; after a completed file it
                    // is already closed.
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException ioEx) {
                            // ignore
                        }
                    }
                    firePropertyChange("PROGRESS", null, 100);
                }
                return copied;
            }

            @Override
            protected void done() {
                // retVal stays null on interruption, cancellation or failure, and RESULT is fired
                // in every case.
                Integer retVal = null;
                try {
                    retVal = get();
                } catch (InterruptedException x) {
                    KVConnect.logger.log(Level.INFO, "Abbruch");
                } catch (CancellationException e) {
                    KVConnect.logger.log(Level.INFO, "Abbruch");
                } catch (ExecutionException e) {
                    KVConnect.logger.log(Level.WARNING, "Fehler", e);
                } finally {
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };
        final ProgressDialog archiveDialog = new ProgressDialog(KVConnect.evaClient, archiveWorker, KVConnect.mainPanel, null, true, null, true,
                KVConnect.pluginName, "LDT-Befund speichern",
                "Dateien werden kopiert ...");

        // A count below one covers both failures and runs where no document matched, so both show
        // the same error message.
        int filesCopied = (Integer) archiveDialog.showDialog();
        if (filesCopied < 1) {
            OkDialog.getInstance(KVConnect.evaClient).showDialog(KVConnect.mainPanel, null, 2, KVConnect.pluginName, "LDT-Befund speichern", "Fehler beim Bereitstellen von Dateien");
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments. The appended separator keeps a
     * sibling such as DFUE2 from passing as inside DFUE.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    private final static ImageIcon icon = Icons.getSmallImageIcon("medical", "Lab report");
}
