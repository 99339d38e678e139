/*
 * Plain holder for one CSR string, with string constants for a path segment and the field name
 * csrRequest.
 */
package de.dalredor.EVAClient.module.kim.admin.partner;

public class CsrRequest {

    public static final String ENDPOINT = "csr";
    public static final String CSR_REQUEST = "csrRequest";

    private String csrRequest;

    public String getCsrRequest() {
        return csrRequest;
    }

    public void setCsrRequest(String csrRequest) {
        this.csrRequest = csrRequest;
    }

}
