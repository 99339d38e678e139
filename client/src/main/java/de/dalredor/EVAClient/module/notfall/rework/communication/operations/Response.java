package de.dalredor.EVAClient.module.notfall.rework.communication.operations;

/**
 * <p>Represents a complete response of a request to a connector.</p>
 * <p>It contains the HTTP code as well as the response body (if any).</p>
 * <p>Possible values for the codeString are for example: {@code HTTP/1.1 200 OK} or
 * {@code HTTP/1.1 500 Internal Server Error}.</p>
 */
public class Response {
    /**
     * <p>This is the whole string that contains the HTTP code. An example would be HTTP/1.1 400 Bad Request.</p>
     */
    private String codeString;
    /**
     * <p>The body of the response, if there is one. Empty if no body was returned.</p>
     */
    private String body;

    public String getCodeString() {
        return codeString;
    }

    /**
     * Holds the status line from the curl log without "< ". It is empty when the log had no such
     * line.
     */
    public void setCodeString(String codeString) {
        this.codeString = codeString;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
