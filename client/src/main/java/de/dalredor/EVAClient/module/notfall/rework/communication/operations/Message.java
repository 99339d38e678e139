package de.dalredor.EVAClient.module.notfall.rework.communication.operations;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;

import java.util.logging.Level;

/**
 * <p>A Message object handles errors and logging as well as the output of compute functions.</p>
 * <p>It ensures that error dialogs and writing of logs is handled properly and output of a
 * function is always predefined before execution.</p>
 */
public class Message {
    /**
     * The defaults mean failure. A message returned before any payload is set reads as an error
     * with "Unbekannter Fehler".
     */
    private final EVAClientInterface evaClient;
    private boolean error = true;
    private boolean forceInfoLogLevel = false;
    private String logText = "Unbekannter Fehler";
    private String errorText = "Unbekannter Fehler";
    private Object payload;

    /**
     * <p>Creates a new message with a defined default value.</p>
     * @param evaClient the EVAClient to which this message belongs to
     */
    public Message(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * <p>If this flag is set, only INFO levels can be written to the log.</p>
     * <p>The error flag stays as it is, so the error message is still shown in a dialog
     * titled {@code Fehler}.</p>
     */
    public void forceInfoLogLevel() {
        forceInfoLogLevel = true;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * <p>This ensures that the error flag and the error message are always reset, before the
     * actual payload is set.</p>
     * <p>Setting a new object automatically indicates that no error occurred.</p>
     * @param payload the actual result of an operation
     */
    public synchronized void setPayload(Object payload) {
        // Called from worker threads such as the SwingWorker in GetCardsOperation. The caller
        // thread is logged at FINE.
        evaClient.getLogger().log(Level.FINE, "Aufruf setPayload durch " + Thread.currentThread().getName());
        setErrorText("");
        setLogText("");
        setError(false);
        this.payload = payload;
    }

    /**
     * <p>Sets the text that should be written to the log.</p>
     * <p>This text is only used to be written to the log, so be sure to keep it
     * separated from the errorText which is shown to the user.</p>
     */
    public void setLogText(String logText) {
        this.logText = logText;
    }

    /**
     * <p>Displays an error dialog, showing the error message set.</p>
     * <p>The title of the dialog is either {@code Fehler} or {@code Erfolg}, depending
     * on what the error flag is set to.</p>
     * <p>After the dialog is displayed, it also writes the text set to the log.</p>
     * <p>If the error flag is not set, the log level is always INFO.</p>
     * <p>If the forceInfoLogLevel flag is set, the log level is always INFO.</p>
     */
    public void showErrorDialogAndWriteToLog(String plugin) {
        // The dialog shows errorText even on success, where setPayload has set it to "".
        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, plugin, error ? "Fehler" : "Erfolg",
                errorText);
        // SEVERE only when error is set and forceInfoLogLevel was not called. Otherwise INFO.
        TILog.getInstance().writeToLog(error && !forceInfoLogLevel ? "SEVERE" : "INFO", logText, null, true);
    }
}
