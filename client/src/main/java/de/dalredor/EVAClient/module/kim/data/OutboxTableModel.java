/*
 * Supplies the eight outbox column titles to the shared bean table model.
 */
package de.dalredor.EVAClient.module.kim.data;

public class OutboxTableModel extends AbstractBeanTableModel {

	public OutboxTableModel() {
		super(new String[] { "Dienst", "Arzt", "Anhänge", "Signiert", "Empfänger", "Betreff", "Erstellt am", "ID" });
	}
}
