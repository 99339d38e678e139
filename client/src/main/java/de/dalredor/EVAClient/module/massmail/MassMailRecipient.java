package de.dalredor.EVAClient.module.massmail;

/**
 * Empfänger eines Serienmailjobs.
 */
record MassMailRecipient(String pnr, String status, String gender, String initials, String name, String birthDate, String insurantID, String insuranceName, String emailAddress, String error) {
}
