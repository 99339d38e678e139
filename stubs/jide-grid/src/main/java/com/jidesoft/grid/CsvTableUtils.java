// Stand-in for the JIDE Grids class of the same name: writes the rows and columns a table shows as CSV.
package com.jidesoft.grid;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.swing.JTable;

public class CsvTableUtils {
    private CsvTableUtils() {
    }

    public static class CsvTableExportConfig {
        private ValueConverter cellValueConverter;
        private int numOfColumns = -1;
        private boolean headerIncluded = true;
        private char delimiter = ';';
        private Charset charset = Charset.forName("windows-1252");

        public ValueConverter getCellValueConverter() { return cellValueConverter; }
        public void setCellValueConverter(ValueConverter converter) { this.cellValueConverter = converter; }
        /** Number of leading view columns written; -1 for all. */
        public int getNumOfColumns() { return numOfColumns; }
        public void setNumOfColumns(int numOfColumns) { this.numOfColumns = numOfColumns; }
        public boolean isHeaderIncluded() { return headerIncluded; }
        public void setHeaderIncluded(boolean headerIncluded) { this.headerIncluded = headerIncluded; }
        public char getDelimiter() { return delimiter; }
        public void setDelimiter(char delimiter) { this.delimiter = delimiter; }
        public Charset getCharset() { return charset; }
        public void setCharset(Charset charset) { this.charset = charset; }
    }

    public static boolean export(JTable table, String fileName, CsvTableExportConfig config) throws IOException {
        int columns = config.getNumOfColumns() < 0 ? table.getColumnCount() : Math.min(config.getNumOfColumns(), table.getColumnCount());
        try (Writer out = Files.newBufferedWriter(Paths.get(fileName), config.getCharset())) {
            if (config.isHeaderIncluded()) {
                for (int c = 0; c < columns; c++) {
                    write(out, c, table.getColumnName(c), config);
                }
                out.write("\r\n");
            }
            for (int r = 0; r < table.getRowCount(); r++) {
                for (int c = 0; c < columns; c++) {
                    Object value = table.getValueAt(r, c);
                    if (config.getCellValueConverter() != null) {
                        value = config.getCellValueConverter().convert(table, value, r, c);
                    }
                    write(out, c, value, config);
                }
                out.write("\r\n");
            }
        }
        return true;
    }

    private static void write(Writer out, int column, Object value, CsvTableExportConfig config) throws IOException {
        if (column > 0) {
            out.write(config.getDelimiter());
        }
        String s = value == null ? "" : value.toString();
        if (s.indexOf(config.getDelimiter()) >= 0 || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            s = "\"" + s.replace("\"", "\"\"") + "\"";
        }
        out.write(s);
    }
}
