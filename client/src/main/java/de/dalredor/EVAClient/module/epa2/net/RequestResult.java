/*
 * Carries the outcome of an ePA request. Success means only that a document list was set, by
 * either the list or the single-document constructor. The no-argument and error-message
 * constructors leave it null. The success and error messages are independent extras that do not
 * change isSuccess.
 */
package de.dalredor.EVAClient.module.epa2.net;

import de.dalredor.EVAClient.module.epa2.object.EPA2Document;

import java.util.ArrayList;
import java.util.List;

public class RequestResult {
	private ArrayList<EPA2Document> epaDocuments;
	private String errorMessage;
	private String successMessage;

	public RequestResult() {}

	/**
	 * Copies the caller's list, so later changes to it do not reach this result; an empty list
	 * still counts as success.
	 */
	public RequestResult(final List<EPA2Document> epaDocuments) {
		this.epaDocuments = new ArrayList<>(epaDocuments);
	}

	public RequestResult(final EPA2Document epaDocument) {
		this.epaDocuments = new ArrayList<>(1);
		this.epaDocuments.add(epaDocument);
	}

	public RequestResult(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess() {
		// The error message is not consulted, so setting one on a result built with documents
		// leaves it successful.
		return epaDocuments != null;
	}

	/**
	 * Returns the internal list itself, or null for a failed result.
	 */
	public ArrayList<EPA2Document> getEPADocuments() {
		return epaDocuments;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getSuccessMessage() {
		return successMessage;
	}

	public void setSuccessMessage(final String successMessage) {
		this.successMessage = successMessage;
	}

}
