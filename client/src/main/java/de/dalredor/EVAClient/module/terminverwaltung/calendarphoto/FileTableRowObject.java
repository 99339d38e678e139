/*
 * Holder for one file's table data, with public mutable fields filled by the constructor;
 * FileTableModel reads five of them as its columns.
 */
package de.dalredor.EVAClient.module.terminverwaltung.calendarphoto;

import java.io.File;

public class FileTableRowObject
{
  public FileTableRowObject( int row, int addChangeRemove, File file, String fileNameWithoutExtension, String fileExtension, Long fileSize, Long fileLastModified, Integer numPages )
  {
    this.row = row;
    this.addChangeRemove = addChangeRemove;
    this.file = file;
    this.fileNameWithoutExtension = fileNameWithoutExtension;
    this.fileExtension = fileExtension;
    this.fileSize = fileSize;
    this.fileLastModified = fileLastModified;
    this.numPages = numPages;
  }

  /**
   * row, addChangeRemove and file are stored but not read by FileTableModel.
   */
  public int row;
  public int addChangeRemove;
  public File file;
  public String fileNameWithoutExtension;
  public String fileExtension;
  public Long fileSize;
  public Long fileLastModified;
  public Integer numPages;
}
