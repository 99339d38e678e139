/*
 * Fixed pairing of an archive document with its file status, a selectable flag and an optional
 * tooltip. The table model keys its lookup map by the document, and the renderer reads the status
 * and tooltip, falling back to the cell text when the tooltip has no content.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.archiveDocumentsTable;

import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Document;

public class ArchiveDocumentsTableEntry {

    private final Document document;
    private final Constants.FileStatus fileStatus;
    private final boolean selectable;
    private final String tooltip;

    public ArchiveDocumentsTableEntry(Document document, Constants.FileStatus fileStatus, boolean selectable, String tooltip) {
        this.document = document;
        this.fileStatus = fileStatus;
        this.selectable = selectable;
        this.tooltip = tooltip;
    }

    public Document getDocument() {
        return document;
    }

    public Constants.FileStatus getFileStatus() {
        return fileStatus;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public String getTooltip() {
        return tooltip;
    }

}
