/*
 * Gathers the shared look-and-feel values and lookup data of the recall module: scaled fonts,
 * colours, Swing borders, icons, a table of SMS gateway status codes, two German UI strings and a
 * date format. Every field is implicitly public, static and final, so all of them are built once,
 * together, when the interface is first initialized. Anything they read, such as the scale factor
 * or the icon lookup, is read at that moment only. Classes use the values either by implementing
 * the interface or by qualifying them with its name.
 */
package de.dalredor.EVAClient.module.recall.util;

import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;

import java.awt.Color;
import java.awt.Font;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public interface Constants {

    /**
     * Point sizes are multiplied by Recall.skalierung and then truncated by the int cast. With a
     * factor of 1.5, 18 becomes 27, while 13 becomes 19 because 19.5 is cut down. Changing the
     * factor after this interface is initialized does not resize these fonts.
     */
    Font FONT_18 = new Font("Calibri", Font.BOLD, (int) (18 * Recall.skalierung));
    Font FONT_13 = new Font("Calibri", Font.BOLD, (int) (13 * Recall.skalierung));
    Font FONT_14= new Font("Calibri", Font.BOLD, (int) (14* Recall.skalierung));
    Font FONT_20 = new Font("Calibri", Font.BOLD, (int) (20 * Recall.skalierung));
    /**
     * This is the only plain, non-bold font of the set.
     */
    Font FONT_10 = new Font("Calibri", Font.PLAIN, (int) (10 * Recall.skalierung));

    /**
     * PBACKGROUNDHEADER and PBACKGROUND2 hold the same RGB value, as do SIDEBAR_BACKGOUND_COLOR
     * and SIDEBAR_PANEL_COLOR. They are still distinct objects, so compare them with equals rather
     * than ==.
     */
    Color PBACKGROUNDHEADER = new Color(0, 204, 204);
    Color EBACKGROUNDHEADER = new Color(0,115,115);
    Color ABAROT = new Color(254,43,9);
    Color BACKGROUND1 = Color.white;
    Color PBACKGROUND2 = new Color(0, 204, 204);
    Color PBACKGROUND3 = new Color(153, 153, 0);
    Color ETBACKGROUND2 = new Color(204, 204, 255);
    Color SIDEBAR_BACKGOUND_COLOR = new Color(64,64,71);
    Color GREY_COLOR = new Color(214,217,223);

    Color EBACKGROUND3 = new Color(204, 204, 204);
    Color EBACKGROUND2 = new Color(0,120,120);
    Color ETBACKGROUND1 = new Color(245,255,250);

    Color NLABELCOLOR = new Color(204, 204, 204);
    Color SIDEBAR_PANEL_COLOR = new Color(64,64,71);
    Color LCOLOR = new Color(243,245,247);

    Color ZEITERFASSUNGS_TURQUOIS = new Color(0, 153, 153);

    /**
     * Empty borders only add padding, with the arguments in top, left, bottom, right order.
     * EMPTYBORDER leaves 40 pixels on the right, and EMPTYBORDER1 leaves 70 on the left.
     */
    Border EMPTYBORDER = BorderFactory.createEmptyBorder(5, 10, 5, 40);
    Border EMPTYBORDER1 = BorderFactory.createEmptyBorder(5, 70, 5, 5);
    Border EMPTYBORDER2 = BorderFactory.createEmptyBorder(0, 0, 0, 50);
    Border EMPTYBORDER3 = BorderFactory.createEmptyBorder(0, 150, 0, 0);
    /**
     * A two-pixel PartialLineBorder in dark teal is wrapped with a zero-width empty border, so the
     * compound adds no padding beyond the line itself.
     */
    Border SELECTEDBORDER =
            BorderFactory.createCompoundBorder(new PartialLineBorder(new Color(0, 110, 110), 2,
                    false), BorderFactory.createEmptyBorder(0, 0, 0, 0));
    /**
     * Uses the same teal line at one pixel with its boolean flag set, plus 10 pixels of padding on
     * every side. SELECTEDBORDER4 repeats this in magenta.
     */
    Border SELECTEDBORDER3 =
            BorderFactory.createCompoundBorder(new PartialLineBorder(new Color(0, 110, 110), 1,
                    true), BorderFactory.createEmptyBorder(10, 10, 10, 10));


    Border SELECTEDBORDER4 =
            BorderFactory.createCompoundBorder(new PartialLineBorder(Color.MAGENTA, 1,
                    true), BorderFactory.createEmptyBorder(10, 10, 10, 10));

    /**
     * Panel paddings in top, left, bottom, right order; only PEMPTYBORDER is equal on all four
     * sides.
     */
    Border PEMPTYBORDER = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    Border PEMPTYBORDER1 = BorderFactory.createEmptyBorder(10, 10, 5, 30);
    Border PEMPTYBORDER2 = BorderFactory.createEmptyBorder(10, 20, 5, 30);
    Border PEMPTYBORDER3 = BorderFactory.createEmptyBorder(10, 0, 5, 30);
    Border PEMPTYBORDER4 = BorderFactory.createEmptyBorder(10, 60, 5, 60);
    /**
     * A raised bevel whose colour arguments are, in order, outer highlight, inner highlight, outer
     * shadow and inner shadow, all taken from the constants above. Those constants must stay
     * declared above this line.
     */
    Border SELECTEDBORDER1 = BorderFactory.createBevelBorder(BevelBorder.RAISED, EBACKGROUND2, EBACKGROUND3, EBACKGROUND2, NLABELCOLOR);

    /**
     * Each icon is fetched through Icons.getImageIcon during interface initialization. Several
     * constants pass identical arguments, for example REMOVE_ICON, TDEL_ICON and del_Icon.
     */
    Icon PRINT_ICON = Icons.getImageIcon("16", "actions", "document-print");
    Icon FREEZ_ICON = Icons.getImageIcon("16", "actions", "media-record");
    Icon START_ICON = Icons.getImageIcon("16", "actions", "im-aim");
    Icon PHONE_ICON = Icons.getImageIcon("16", "actions", "call-start");
    Icon SMS_ICON = Icons.getImageIcon("16", "devices", "pda");
    Icon EMAIL_ICON = Icons.getImageIcon("16", "actions", "mail-send");

    Icon EDIT_ICON = Icons.getImageIcon("16", "actions", "document-edit");
    Icon REMOVE_ICON = Icons.getImageIcon("16", "actions", "list-remove-user");
    /**
     * The first argument varies between "16", "22", "32", "48" and "64", and RECALL_ICON is the
     * only one that passes "64".
     */
    Icon RECALL_ICON = Icons.getImageIcon("64", "actions", "im-user-away");
    Icon PAT_ICON = Icons.getImageIcon("48", "medical", "Patients");
    Icon SIDEBAR_ICON =  Icons.getImageIcon("22", "actions", "format-justify-fill");
    Icon CONTACT_ICON = Icons.getImageIcon("16", "actions", "view-pim-contacts");
    Icon PDEL_ICON = Icons.getImageIcon("16", "actions", "user-group-delete");
    Icon TDEL_ICON = Icons.getImageIcon("16", "actions", "list-remove-user");
    Icon CSV_ICON = Icons.getImageIcon("16", "mimetypes", "text-csv");
    Icon XLS_ICON = Icons.getImageIcon("16", "mimetypes", "application-vnd.ms-excel");
    Icon SMALL_PAT_ICON = Icons.getImageIcon("48", "actions", "user-group-new");
    Icon SMALL_SINGLEPAT_ICON = Icons.getImageIcon("16", "medical", "Patient folder");
    Icon SINGLEPAT_ICON = Icons.getImageIcon("48", "medical", "Patient folder");

    Icon SETTINGS_ICON_SMALL_ALLE = Icons.getImageIcon("16", "medical", "Properties");
    Icon SETTINGS_ICON_SMALL = Icons.getImageIcon("16", "mimetypes", "application-x-mimearchive");
    Icon SETTINGS_ICON_SMALL_SMS = Icons.getImageIcon("16", "devices", "pda");
    Icon SETTINGS_ICON_BIG = Icons.getImageIcon("32", "actions", "run-build-configure");
    Icon KATEGORIE_ICON = Icons.getImageIcon("16", "actions", "zoom-in");
    Icon KATSAVE_ICON = Icons.getImageIcon("16", "actions", "document-save-as");
    Icon REFH_ICON = Icons.getImageIcon("16", "actions", "view-refresh");
    Icon OK_ICON = Icons.getImageIcon("16", "actions", "dialog-ok-apply");
    Icon RESET_ICON = Icons.getImageIcon("16", "places", "mail-folder-outbox");
    Icon INFO_ICON = Icons.getImageIcon("32", "medical", "Questionnaire");
    Icon del_Icon = Icons.getImageIcon("16", "actions", "list-remove-user");
    Icon del_Icon1 = Icons.getImageIcon("16", "actions", "user-group-delete");

    Icon SEC_ICON = Icons.getImageIcon("16", "status", "task-attempt");
    Icon SEC_ICON1 = Icons.getImageIcon("16", "status", "task-accepted");
    Icon SEC_ICON2 = Icons.getImageIcon("16", "status", "task-attention");
    Icon recallArt_Icon = Icons.getImageIcon("16", "medical", "Medical invoice");
    Icon terminArt_Icon = Icons.getImageIcon("16", "medical", "Label");

    Icon PASSSHOW_ICON = Icons.getImageIcon("16", "medical", "Eye");
    Icon PAP_ICON = Icons.getImageIcon("16", "medical", "Notes");
    Icon RART_ICON = Icons.getImageIcon("48", "medical", "Form");
    Icon EMAILKONF_ICON = Icons.getImageIcon("48", "apps", "kdf");
    Icon LISTREMOVE_ICON = Icons.getImageIcon("22", "actions", "list-remove");
    Icon LISTEDIT_ICON = Icons.getImageIcon("22", "actions", "edit-cut");
    Icon LISTNEW_ICON = Icons.getImageIcon("22", "actions", "document-new");
    Icon TMV_ICON = Icons.getImageIcon("16", "actions", "appointment-new");
    Icon TMVEDIT_ICON = Icons.getImageIcon("16", "actions", "story-editor");

    Icon LOG_ICON = Icons.getImageIcon("32", "apps", "utilities-log-viewer");
    Icon SMALLLOG_ICON = Icons.getImageIcon("16", "apps", "utilities-log-viewer");

    Icon SHOWCHART_ICON = Icons.getImageIcon("16", "actions", "office-chart-area-focus-peak-node");
    Icon FILTER_ICON = Icons.getImageIcon("16", "actions", "view-filter");
    Icon BRIEF_ICON = Icons.getImageIcon("16", "actions", "document-properties");
    Icon ZEIT_FILTER_ICON = Icons.getImageIcon("16", "status", "task-ongoing");

    /**
     * Maps each SMS gateway status code to a two-element array of its symbolic name and its
     * description, so 4013 gives {"MSG_LIMIT_EXCEEDED", "Message limit is reached"}.
     * copyOfRange(data, 1, 3) takes indices 1 and 2 of each row, and (int) data[0] unboxes the
     * Integer key. If a code were listed twice, the merge function would keep the first row. The
     * result is a plain mutable HashMap shared by every user, and looking up an unlisted code
     * returns null.
     */
    HashMap<Integer, String[]> webSMSErrorCodes = Arrays.stream(new Object[][]{
            {2000, "OK", "Request accepted, Message(s) sent"},
            {2001, "OK_QUEUED", "Request accepted, Message(s) queued"},
            {4001, "INVALID_CREDENTIALS", "Invalid Credentials Inactive account or customer"},
            {4002, "INVALID_RECIPIENT", "One or more recipients are not in the correct format or are containing invalid MSISDNs"},
            {4003, "INVALID_SENDER", "Invalid Sender Sender address or type is invalid"},
            {4004, "INVALID_MESSAGE_TYPE", "Invalid messageType"},
            {4008, "INVALID_MESSAGE_ID", "Invalid clientMessageId"},
            {4009, "INVALID_TEXT", "Message text (messageContent) is invalid"},
            {4013, "MSG_LIMIT_EXCEEDED", "Message limit is reached"},
            {4014, "UNAUTHORIZED_IP", "Sender IP address is not authorized"},
            {4015, "INVALID_MESSAGE_PRIORITY", "Invalid Message Priority"},
            {4016, "INVALID_COD_RETURNADDRES", "Invalid notificationCallbackUrl"},
            {4019, "PARAMETER_MISSING", "A required parameter was not given The parameter name is shown in the statusMessage"},
            {4021, "INVALID_ACCOUNT", "Account is invalid"},
            {4022, "ACCESS_DENIED", "Access to the API was denied"},
            {4023, "THROTTLING_SPAMMING_IP", "Request limit exceeded for this IP address"},
            {4025, "THROTTLING_TOO_MANY_RECIPIENTS", "Transfer rate for immediate transmissions exceeded Too many recipients in this request (1000)"},
            {4026, "MAX_SMS_PER_MESSAGE_EXCEEDED", "The message content results in too many (automatically generated) sms segments"},
            {4027, "INVALID_MESSAGE_SEGMENT", "A messageContent segment is invalid"},
            {4029, "RECIPIENTS_NOT_ALLOWED", "Recipients not allowed"},
            {4031, "RECIPIENTS_BLACKLISTED", "All recipients blacklisted"},
            {4034, "INVALID_ATTACHMENT", "Invalid attachment"},
            {4035, "SMS_DISABLED", "Not allowed to send sms messages"},
            {4040, "INVALID_CONTENT_CATEGORY", "Invalid contentCategory"},
            {4041, "INVALID_VALIDITY_PERIODE", "Invalid validityPeriode"},
            {5000, "INTERNAL_ERROR", "Internal error"},
            {5003, "SERVICE_UNAVAILABLE", "Service unavailable"}
    }).collect(Collectors.toMap(
            data -> (int) data[0],
            data -> Arrays.stream(Arrays.copyOfRange(data, 1, 3)).map(Object::toString).toArray(String[]::new),
            (a, b) -> a, // Merge function in case of duplicate keys (if any)
            HashMap::new
    ));

    /**
     * German UI strings for the chart settings heading and the apply-filters action.
     */
    String CHART_OPTIONS_TITLE = "Diagramm Einstellungen";
    String APPLY_FILTERS_STRING = "Filter anwenden";
    /**
     * Formats and parses a two-digit day, a two-digit month and a four-digit year separated by
     * dots. DateTimeFormatter is immutable, so this one shared instance can serve all threads.
     */
    DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

}
