/*
 * Stateless helpers for paths, text and Swing: a natural-order path comparator, text measurement
 * in a component's font, number formatting, lenient German date parsing, lookup of a component's
 * enclosing window and HTML table building. The methods don't call each other. Their only shared
 * fields are a compiled pattern and a font render context, neither of which is changed after
 * creation.
 */
package de.dalredor.EVAClient.module.awsst.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.text.StringEscapeUtils;

public class Misc
{

    private static final Pattern patternNumber = Pattern.compile("\\d+");

    /**
     * Identity transform with antialiasing and fractional metrics, so measurements don't depend on
     * any screen's graphics.
     */
    private static final FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);

    public static final Comparator<Path> pathComparator = (a, b) -> {

        if (a.equals(b)) {
            return 0;
        }

        // True numerical path sorting (i.e. 1 before 2 before 10)
        if (a.toAbsolutePath().toString().replaceAll("\\d+", "").equals(b.toAbsolutePath().toString().replaceAll("\\d+", ""))) {
            Matcher aMatcher = patternNumber.matcher(a.toAbsolutePath().toString());
            Matcher bMatcher = patternNumber.matcher(b.toAbsolutePath().toString());
            while (aMatcher.find() && bMatcher.find()) {
                // BigInteger accepts digit runs of any length without overflowing int.
                int result = new BigInteger(aMatcher.group()).compareTo(new BigInteger(bMatcher.group()));
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }
        else {
            // Fallback: compare the path elements one by one
            @SuppressWarnings("unchecked")
            final List<Path> aElements = IteratorUtils.toList(a.iterator(), a.getNameCount());
            @SuppressWarnings("unchecked")
            final List<Path> bElements = IteratorUtils.toList(b.iterator(), b.getNameCount());

            for (int i = 0; i < Math.min(aElements.size(), bElements.size()); i++) {
                int comparison = aElements.get(i).compareTo(bElements.get(i));
                if (comparison != 0) {
                    return comparison;
                }
            }

            // All shared elements are equal, either a or b is shorter
            return aElements.size() - bElements.size();
        }
    };

    public static Dimension calculateStringBoundaries(final JComponent component, final String text)
    {
        // Uses the component's current font and returns integer bounds rounded outward to whole
        // pixels.
        return component.getFont().getStringBounds(text, fontRenderContext).getBounds().getSize();
    }

    public static String formatNumber(final double number)
    {
        // Three decimals with grouping in the default locale. With a German locale, 2.0 gives
        // "2,000" and the replace leaves "2", while 2.5 stays "2,500".
        String text = String.format("%,.3f", number).replace(",000", "");
        if (text.endsWith(",000")) {
            return text.substring(0, text.length() - 3);
        }
        return text;
    }

    /**
     * Accepts d.M.yy or dd.MM.yyyy, optionally followed by one space and H:mm; a missing time
     * means midnight. "1.4.88 9:05" gives 1988-04-01T09:05. Out-of-range fields such as month 13
     * make LocalDateTime.of throw.
     */
    public static LocalDateTime parseDate(final String date) throws DateTimeParseException
    {
        String[] splitted;
        String[] dateParts;
        String[] timeParts;
        int day;
        int month;
        int year;
        int hour = 0;
        int minute = 0;

        // The limit of 2 puts everything after the first space into the time part, so "01.03.2018
        // " with a trailing space has an empty time part and is rejected.
        splitted = date.split(" ", 2);
        if (splitted[0].matches("\\d{1,2}\\.\\d{1,2}\\.\\d{2}(?:\\d{2})?")) {
            dateParts = splitted[0].split("\\.");
            day = Integer.parseInt(dateParts[0]);
            month = Integer.parseInt(dateParts[1]);
            year = Integer.parseInt(dateParts[2]);
            if (dateParts[2].length() == 2) {
                // e.g. 01.03.18 -> 2018 or 01.04.88 -> 1988
                year += year < 80 ? 2000 : 1900;
            }
            if (splitted.length == 2) {
                // With time
                if (!splitted[1].matches("\\d{1,2}:\\d{1,2}")) {
                    throw new DateTimeParseException("Datum konnte nicht geparst werden: " + date, date, 0);
                }
                timeParts = splitted[1].split(":");
                hour = Integer.parseInt(timeParts[0]);
                minute = Integer.parseInt(timeParts[1]);
            }

            return LocalDateTime.of(year, month, day, hour, minute);
        }
        else {
            throw new DateTimeParseException("Datum konnte nicht geparst werden: " + date, date, 0);
        }
    }

    public static Window getWindow(final Component component)
    {
        // Walks up the parent chain until a Window is found, and returns null if the chain ends
        // without one.
        return (Window) getWindowRecursively(component);
    }

    private static Component getWindowRecursively(final Component component)
    {
        if (component == null) {
            return null;
        }

        if (!(component instanceof Window)) {
            return Misc.getWindowRecursively(component.getParent());
        }

        return component;
    }

    /**
     * Arguments alternate name and value. Both are HTML-escaped and newlines become <br>, so ("A",
     * "x&y") yields the row "A:" | "x&amp;y". A null argument throws.
     */
    public static String generateHTMLTable(final Object... values)
    {
        // A call with no arguments yields "<table></table>".
        if (values.length % 2 != 0) {
            throw new IllegalArgumentException("values muss eine gerade Anzahl an Werten enthalten");
        }
        StringBuilder sb = new StringBuilder("<table>");
        for (int i = 0; i < values.length - 1; i+=2) {
            String name = StringEscapeUtils.escapeHtml4(values[i].toString()).replace("\n", "<br>");
            String value = StringEscapeUtils.escapeHtml4(values[i+1].toString()).replace("\n", "<br>");
            // Two non-breaking spaces separate the name column from the value.
            sb.append("<tr><td>").append(name).append(":</td><td>&nbsp;&nbsp;").append(value).append("</td></tr>");
        }
        return sb.append("</table>").toString();
    }

}
