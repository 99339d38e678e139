// Stand-in for the JIDE Grids class of the same name: writes the rows and columns a table shows
// to an Excel 97 (.xls) workbook through Apache POI.
package com.jidesoft.hssf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import javax.swing.JTable;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class HssfTableUtils {
    private HssfTableUtils() {
    }

    /** Turns a cell value into what is written; getDataFormat gives a POI built-in format index. */
    public interface CellValueConverter {
        Object convert(JTable table, Object value, int row, int col);

        int getDataFormat(JTable table, Object value, int row, int col);
    }

    /**
     * Writes the table to the sheet sheetName of fileName. With append the sheet is added to an
     * existing workbook (an existing sheet of that name is replaced); with headerIncluded the
     * first row holds the column names.
     */
    public static boolean export(JTable table, String fileName, String sheetName, boolean append, boolean headerIncluded,
            CellValueConverter converter) throws IOException {
        File file = new File(fileName);
        try (HSSFWorkbook workbook = append && file.exists() ? open(file) : new HSSFWorkbook()) {
            int existing = workbook.getSheetIndex(sheetName);
            if (existing >= 0) {
                workbook.removeSheetAt(existing);
            }
            Sheet sheet = workbook.createSheet(sheetName);
            CellStyle headerStyle = workbook.createCellStyle();
            Font bold = workbook.createFont();
            bold.setBold(true);
            headerStyle.setFont(bold);
            int rowIndex = 0;
            if (headerIncluded) {
                Row row = sheet.createRow(rowIndex++);
                for (int c = 0; c < table.getColumnCount(); c++) {
                    Cell cell = row.createCell(c);
                    cell.setCellValue(table.getColumnName(c));
                    cell.setCellStyle(headerStyle);
                }
            }
            java.util.Map<Short, CellStyle> formats = new java.util.HashMap<>();
            for (int r = 0; r < table.getRowCount(); r++) {
                Row row = sheet.createRow(rowIndex++);
                for (int c = 0; c < table.getColumnCount(); c++) {
                    Object value = table.getValueAt(r, c);
                    short format = -1;
                    if (converter != null) {
                        value = converter.convert(table, value, r, c);
                        format = (short) converter.getDataFormat(table, value, r, c);
                    }
                    Cell cell = row.createCell(c);
                    write(cell, value);
                    if (value instanceof Date || value instanceof Calendar) {
                        format = format > 0 ? format : 0xe;
                    }
                    if (format > 0) {
                        short f = format;
                        cell.setCellStyle(formats.computeIfAbsent(f, k -> {
                            CellStyle s = workbook.createCellStyle();
                            s.setDataFormat(k);
                            return s;
                        }));
                    }
                }
            }
            for (int c = 0; c < table.getColumnCount(); c++) {
                sheet.autoSizeColumn(c);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        }
        return true;
    }

    private static HSSFWorkbook open(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new HSSFWorkbook(in);
        }
    }

    private static void write(Cell cell, Object value) {
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number n) {
            cell.setCellValue(n.doubleValue());
        } else if (value instanceof Boolean b) {
            cell.setCellValue(b);
        } else if (value instanceof Date d) {
            cell.setCellValue(d);
        } else if (value instanceof Calendar cal) {
            cell.setCellValue(cal);
        } else {
            cell.setCellValue(value.toString());
        }
    }
}
