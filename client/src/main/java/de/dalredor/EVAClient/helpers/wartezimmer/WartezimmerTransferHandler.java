/*
 * Lets patients be dragged between waiting room and room tables as a move. A drag offers the
 * selected stored entry of this handler's table, and a drop passes the entry to this handler's
 * model, which stores it in its own list through uebernehmen. The source table is not changed
 * here; its rows change when its model reads again after the update message.
 */
package de.dalredor.EVAClient.helpers.wartezimmer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Drag and drop of a patient from one waiting room or room into another: the dragged entry moves
 * into the list it is dropped on (see {@link WartezimmerTableModel#uebernehmen}).
 */
public class WartezimmerTransferHandler extends TransferHandler
{

    /**
     * All handlers share this flavor, so a drop is accepted from any table that uses this class.
     */
    static final DataFlavor EINTRAG_FLAVOR = new DataFlavor(WartezimmerEintrag.class, "Wartezimmereintrag");

    private final WartezimmerTableModel tableModel;
    private final Logger logger;

    public WartezimmerTransferHandler(WartezimmerTableModel tableModel, Logger logger)
    {
        this.tableModel = tableModel;
        this.logger = logger;
    }

    @Override
    public int getSourceActions(JComponent c)
    {
        // Entries are only moved, never copied.
        return MOVE;
    }

    /**
     * The selected stored entry of the table; transient entries are not dragged.
     */
    @Override
    protected Transferable createTransferable(JComponent c)
    {
        // No table or no selection starts no drag.
        if (!(c instanceof JTable table) || table.getSelectedRow() < 0)
        {
            return null;
        }
        // The selected row is a view index and is converted for the model.
        final WartezimmerEintrag eintrag = tableModel.getEintrag(table.convertRowIndexToModel(table.getSelectedRow()));
        // A transient entry is not stored yet and cannot be removed from the source, so it is not
        // offered.
        if (eintrag == null || eintrag.isTransient())
        {
            return null;
        }
        return new Transferable()
        {
            @Override
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[]
                {
                    EINTRAG_FLAVOR
                };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
                return EINTRAG_FLAVOR.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
            {
                if (!isDataFlavorSupported(flavor))
                {
                    throw new UnsupportedFlavorException(flavor);
                }
                // The drop gets the same entry object that this table holds.
                return eintrag;
            }
        };
    }

    @Override
    public boolean canImport(TransferSupport support)
    {
        // Drops on the own table are accepted here too; importData then returns false through
        // uebernehmen.
        return support.isDataFlavorSupported(EINTRAG_FLAVOR);
    }

    /**
     * An entry dropped on its own list stays where it is.
     */
    @Override
    public boolean importData(TransferSupport support)
    {
        if (!canImport(support))
        {
            return false;
        }
        try
        {
            final WartezimmerEintrag eintrag = (WartezimmerEintrag) support.getTransferable().getTransferData(EINTRAG_FLAVOR);
            // Returns true as soon as the move has started; a server failure later is logged by
            // the model, not reported to the drag.
            return tableModel.uebernehmen(eintrag);
        }
        catch (UnsupportedFlavorException | IOException ex)
        {
            logger.log(Level.WARNING, "Der Wartezimmereintrag konnte nicht übernommen werden", ex);
            return false;
        }
    }
}
