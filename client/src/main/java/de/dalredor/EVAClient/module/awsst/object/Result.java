/*
 * Holds the outcome of an operation: either success with an optional payload object, or failure
 * with a subtitle and HTML message for the user. The one-argument object constructor marks
 * success, and the constructors taking a subtitle mark failure. showErrorMessage only acts on
 * failures. It wraps the stored message in html tags, keeps that change, and shows it in a dialog
 * titled with the fixed title.
 */
package de.dalredor.EVAClient.module.awsst.object;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;

import java.awt.Component;

public class Result
{

    /**
     * Already wrapped in html tags, so showErrorMessage leaves it unchanged; used whenever no
     * message is passed to a constructor.
     */
    public static final String defaultErrorMessage = "<html>Bitte informieren Sie Beispielsoft über das Auftreten dieses Fehlers.<br><br>Beantworten Sie dafür bitte folgende Fragen:<br><ul><li>Wann tritt der Fehler auf?</li><li>Bei welcher EVA-Version tritt der Fehler auf?</li><li>Ist Ihnen sonst noch etwas aufgefallen (langsam, hängt sich auf...) ?</li></ul><br>Wir danken Ihnen für Ihre Hilfe, den Fehler zu beheben!</html>";
    private final boolean success;
    private Object result;

    private final String errorMessageTitle = "AWSST";
    private String errorMessageSubtitle = "Unerwarteter Fehler";
    private String errorMessage = defaultErrorMessage;

    /**
     * A failure may still carry a partial result, which getResult returns.
     */
    public Result(final String errorMessageSubtitle, final String errorMessage, final Object result)
    {
        this.errorMessageSubtitle = errorMessageSubtitle;
        this.errorMessage = errorMessage;
        this.result = result;
        success = false;
    }

    public Result(final String errorMessageSubtitle, final String errorMessage)
    {
        this(errorMessageSubtitle, errorMessage, null);
    }

    public Result(final Object result)
    {
        this.result = result;
        success = true;
    }

    /**
     * Result(false) gives a failure with the default subtitle and message and a null result;
     * Result(true) gives a success without a payload.
     */
    public Result(final boolean success)
    {
        this.success = success;
    }

    public Result()
    {
        this(true);
    }

    public boolean isSuccess()
    {
        return success;
    }

    public Object getResult()
    {
        return result;
    }

    /**
     * errorMessage must not be null here. The wrapping is stored, so "Fehler" becomes
     * "<html>Fehler</html>" for later getErrorMessage calls. Repeated calls don't double the tags
     * because of the checks.
     */
    public void showErrorMessage(final EVAClientInterface evaClient, final Component parent)
    {
        if (!success) {
            if (!errorMessage.startsWith("<html>")) {
                errorMessage = "<html>" + errorMessage;
            }

            if (!errorMessage.endsWith("</html>")) {
                errorMessage = errorMessage + "</html>";
            }

            EvaOkDialog.getInstance(evaClient).showDialog(parent, null, 2, errorMessageTitle, errorMessageSubtitle, errorMessage);
        }
    }

    public String getErrorMessageTitle()
    {
        return errorMessageTitle;
    }

    public String getErrorMessageSubtitle()
    {
        return errorMessageSubtitle;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

}
