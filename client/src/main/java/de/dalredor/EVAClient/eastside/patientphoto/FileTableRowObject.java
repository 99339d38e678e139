/*
 * Mutable holder for one file entry whose public fields FileTableModel.getValueAt reads directly
 * to fill its five columns.
 */
package de.dalredor.EVAClient.eastside.patientphoto;

import java.io.File;

public class FileTableRowObject {

    /**
     * The table model reads neither row nor addChangeRemove; file keeps the file itself next to
     * the name, extension, size, timestamp and page count shown in the columns.
     */
    public int row;
    public int addChangeRemove;
    public File file;
    public String fileNameWithoutExtension;
    public String fileExtension;
    public Long fileSize;
    public Long fileLastModified;
    public Integer numPages;

    public FileTableRowObject(
            int row,
            int addChangeRemove,
            File file,
            String fileNameWithoutExtension,
            String fileExtension,
            Long fileSize,
            Long fileLastModified,
            Integer numPages
    ) {
        this.row = row;
        this.addChangeRemove = addChangeRemove;
        this.file = file;
        this.fileNameWithoutExtension = fileNameWithoutExtension;
        this.fileExtension = fileExtension;
        this.fileSize = fileSize;
        this.fileLastModified = fileLastModified;
        this.numPages = numPages;
    }
}
