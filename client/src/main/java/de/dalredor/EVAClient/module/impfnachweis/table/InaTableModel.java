package de.dalredor.EVAClient.module.impfnachweis.table;

import javax.swing.table.DefaultTableModel;

/**
 *
 * Gemeinsames Daten-Model der Tabellen des Impfnachweises (Impfungen, Genesene, Chargen)
 *
 */
public class InaTableModel extends DefaultTableModel {

    public InaTableModel(Object[][] tabelleDaten, String[] tabelleSpalten) {
        super(tabelleDaten, tabelleSpalten);
    }

}
