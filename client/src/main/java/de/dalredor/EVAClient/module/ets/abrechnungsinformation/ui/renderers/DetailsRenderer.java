/*
 * Reformats ISO-style text into German-style display text: renderLocalDate turns year-month-day
 * into day.month.year, and renderOffsetDateTime reuses it for the date part and appends the hours
 * and minutes.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers;

public final class DetailsRenderer {
    // Converts yyyy-MM-dd into dd.MM.yyyy
    public String renderLocalDate(String input) {
        // Empty input is passed through unchanged; any other input must hold at least two dashes
        // or the array access below fails.
        if (input.isEmpty()) {
            return input;
        }

        StringBuilder renderedLocalDate = new StringBuilder();
        String[] splittedInput = input.split("-");
        renderedLocalDate
            .append(splittedInput[2])
            .append(".")
            .append(splittedInput[1])
            .append(".")
            .append(splittedInput[0]);

        return renderedLocalDate.toString();
    }

    // Renders date and HH:mm, dropping seconds and the offset
    public String renderOffsetDateTime(String input) {
        String[] splittedInput = input.split("T");
        String date = renderLocalDate(splittedInput[0]);
        // Example: "14:30:15+01:00" splits at the plus into "14:30:15", and its first five
        // characters give "14:30".
        String time = splittedInput[1].split("\\+")[0].substring(0, 5);

        return date + "  " + time;
    }
}
