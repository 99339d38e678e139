/*
 * Swing action that copies the LDT and XKM documents of the current bean into the DFUE subfolder
 * of the directory the connector returns for the current UCI. actionPerformed runs an anonymous
 * SwingWorker inside a ProgressDialog; the worker writes the files, fires progress 0 and 100 and
 * returns how many it wrote, and its done() passes that count on as a RESULT property change. When
 * the dialog yields fewer than one copied file, an error dialog is shown.
 */
package de.dalredor.EVAClient.module.kim.ui;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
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
 * Legt die LDT-Dateien eines Beans im Labor-Übergabeordner ab.
 */
public class SaveLDTBefundAction extends AbstractAction {

    /**
     * Read by the worker when it runs, so setBean changes which documents a later run copies.
     */
    private AbstractBean bean;

    public SaveLDTBefundAction(final AbstractBean bean) {
        super("LDT-Daten übergeben");
        this.bean = bean;
        // Starts disabled and has to be enabled from outside before it can fire.
        setEnabled(false);
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
        // The static icon is initialised when the class loads, so it is already set here even
        // though it is declared at the end.
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.LARGE_ICON_KEY, icon);
        putValue(Action.SHORT_DESCRIPTION, "Die LDT-Datei im Labor-Übergabeordner ablegen");
    }

    public void setBean(final AbstractBean bean) {
        this.bean = bean;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

        final SwingWorker<Integer, Void> archiveWorker = new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() throws Exception {
                this.firePropertyChange("PROGRESS", null, 0);
                int copied = 0;
                BufferedOutputStream bos = null;
                File dfueFolder;
                try {
                    dfueFolder = new File(KIM.evaConnector.getMyEvaext(KIM.uci, KIM.evaClient.getEIO()) + File.separator + "DFUE");
                    KIM.logger.log(Level.FINE, "LDT-Übergabeordner ist " + dfueFolder.getAbsolutePath());
                    String fileName;
                    for (final AbstractBean.Document document : bean.getDocuments()) {
                        // Checked before each document so a cancel ends the loop and returns the
                        // number of files written so far.
                        if (this.isCancelled()) {
                            this.cancel(true);
                            return copied;
                        }
                        fileName = document.getFileName();
                        // Matched on the lowercased name, so Befund.LDT matches; at least one
                        // character must precede the dot, so a name that is only .ldt does not.
                        if ((fileName != null) && fileName.toLowerCase().matches(".+\\.(ldt|xkm)$")) {
                            KIM.logger.log(Level.FINE, "Kopiere Datei " + fileName);
                            byte[] data = document.getData();
                            // Null or empty data is skipped and not counted.
                            if (data == null || data.length < 1) {
                                continue;
                            }
                            // Canonical paths resolve .. segments and links; a name such as
                            // ../x.ldt resolves outside DFUE and is skipped.
                            final File targetFile = new File(dfueFolder, fileName).getCanonicalFile();
                            if (!targetFile.toPath().startsWith(dfueFolder.getCanonicalFile().toPath())) {
                                KIM.logger.log(Level.WARNING, "Datei " + fileName + " liegt nicht im LDT-Übergabeordner");
                                continue;
                            }
                            // An existing file with the same name in the folder is overwritten.
                            bos = new BufferedOutputStream(new FileOutputStream(targetFile));
                            bos.write(data);
                            bos.close();
                            copied++;
                        }
                    }
                } catch (IOException ex) {
                    // Any IO failure resets the count to 0 even if earlier files were written, so
                    // the caller shows the error dialog.
                    KIM.logger.log(Level.WARNING, "Datei konnte nicht kopiert werden", ex);
                    copied = 0;
                } finally {
                    // Closes the stream of a write that failed midway; for a stream already closed
                    // in the loop, closing again has no effect.
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (final IOException ex) {
                        }
                    }
                    this.firePropertyChange("PROGRESS", null, 100);
                }
                return copied;
            }

            @Override
            protected void done() {
                // retVal stays null when get() throws, and the finally block fires RESULT with it
                // even after a catch returns.
                Integer retVal = null;
                try {
                    retVal = get();
                } catch (final InterruptedException ex) {
                    KIM.logger.log(Level.INFO, "Abbruch");
                    return;
                } catch (final CancellationException ex) {
                    KIM.logger.log(Level.INFO, "Abbruch");
                    return;
                } catch (final ExecutionException ex) {
                    KIM.logger.log(Level.WARNING, "Fehler", ex);
                    return;
                } finally {
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };

        final ProgressDialog archiveDialog
                         = new ProgressDialog(KIM.evaClient, archiveWorker, KIM.mainPanel, null, true, null,
                        true, KIM.pluginName, "LDT-Befund speichern", "Dateien werden kopiert ...");
        // The dialog's value is taken as the number of written files.
        int filesCopied = (Integer) archiveDialog.showDialog();
        // Zero covers no matching documents, only empty data, names resolving outside the folder,
        // or an IO error.
        if (filesCopied < 1) {
            OkDialog
                .getInstance(KIM.evaClient)
                .showDialog(KIM.mainPanel, null, 2, KIM.pluginName,
                    "LDT-Befund speichern", "Fehler beim Bereitstellen von Dateien");
        }
    }

    private static final ImageIcon icon = Icons.getSmallImageIcon("medical", "Lab report");
}
