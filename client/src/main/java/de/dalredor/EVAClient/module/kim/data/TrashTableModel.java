package de.dalredor.EVAClient.module.kim.data;

/**
 * Trash view on the same base model as the sent table, but with only five columns.
 */
public class TrashTableModel extends AbstractBeanTableModel
{
    // "Dienst", "Ursprung", "Gelöscht am", "Erstellt am", "ID"
    public TrashTableModel()
    {
        super(new String[] { "Dienst", "Ursprung", "Gelöscht am", "Erstellt am", "ID" });
    }
}
