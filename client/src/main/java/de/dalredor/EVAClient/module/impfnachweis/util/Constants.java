/*
 * Holds the shared look of the module's Swing UI: fixed colors, icons loaded through
 * Icons.getImageIcon, and a font enum that scales bold Calibri fonts by a factor. Callers read the
 * constants directly or through implementing the interface, and ask a Fonts constant for a sized
 * Font when building components.
 */
package de.dalredor.EVAClient.module.impfnachweis.util;

import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;

/**
 * Interface fields are implicitly public, static and final; the icon fields are not compile-time
 * constants, so the first read of any of them initializes the interface and runs every
 * Icons.getImageIcon call below.
 */
public interface Constants {

    public static final Color SIDEBAR_BACKGROUND_COLOR = new Color(64, 64, 71);
    public static final Color GREY_COLOR = new Color(214, 217, 223);
    public static final Color EBACKGROUND2 = new Color(0, 120, 120);
    /**
     * Has the same RGB as SIDEBAR_BACKGROUND_COLOR but is a separate Color object, so changing one
     * leaves the other as is.
     */
    public static final Color SIDEBAR_PANEL_COLOR = new Color(64, 64, 71);

    // Icons
    public static final ImageIcon SIDEBAR_ICON = Icons.getImageIcon("22", "actions", "format-justify-fill");
    /**
     * The first argument differs per icon ("48" here, "16" for most below), so icons of the same
     * name under another first argument are separate lookups.
     */
    public static final ImageIcon SMALL_PAT_ICON = Icons.getImageIcon("48", "actions", "user-group-new");
    public static final ImageIcon SETTINGS_ICON_BIG = Icons.getImageIcon("32", "actions", "run-build-configure");

    public static final ImageIcon TASK_REJECT = Icons.getImageIcon("16", "status", "task-reject");
    public static final ImageIcon TASK_ATTENTION = Icons.getImageIcon("16", "status", "task-attention");
    public static final ImageIcon TASK_DELEGATE = Icons.getImageIcon("16", "status", "task-delegate");
    public static final ImageIcon TASK_ACCEPTED = Icons.getImageIcon("16", "status", "task-accepted");
    public static final ImageIcon TASK_COMPLETE = Icons.getImageIcon("16", "status", "task-complete");
    public static final ImageIcon DELETE_ICON_SMALL = Icons.getImageIcon("16", "actions", "edit-delete");
    public static final ImageIcon EDIT_ICON_SMALL = Icons.getImageIcon("16", "actions", "document-edit");
    public static final ImageIcon OK_ICON = Icons.getImageIcon("16", "actions", "dialog-ok-apply");
    public static final ImageIcon CANCEL_ICON = Icons.getImageIcon("16", "actions", "dialog-cancel");
    public static final ImageIcon LIST_ADD = Icons.getImageIcon("16", "actions", "list-add");
    public static final ImageIcon DOCUMENT_NEW = Icons.getImageIcon("16", "actions", "document-new");
    public static final ImageIcon IM_AIM = Icons.getImageIcon("16", "actions", "im-aim");
    public static final ImageIcon VIEW_CERTIFICATE_ADD = Icons.getImageIcon("16", "actions", "view-certificate-add");
    /**
     * Names in the "medical" group use capitals and spaces, unlike the hyphenated lower-case names
     * of "actions" and "status"; they are passed as written.
     */
    public static final ImageIcon VACCINATION = Icons.getImageIcon("16", "medical", "Vaccination");
    public static final ImageIcon SYRINGE = Icons.getImageIcon("16", "medical", "Syringe");
    public static final ImageIcon CERTIFICATE = Icons.getImageIcon("16", "medical", "Certificate");
    public static final ImageIcon CERTIFICATE_SEAL = Icons.getImageIcon("16", "medical", "Certificate seal");
    public static final ImageIcon EVA_MAIL = Icons.getImageIcon("16", "actions", "mail-mark-unread-new");
    public static final ImageIcon VIEW_CERTIFICATE = Icons.getImageIcon("16", "actions", "view-certificate");
    public static final ImageIcon MEDICAL_INVOICE = Icons.getImageIcon("16", "medical", "Medical invoice");
    public static final ImageIcon BOOK_OF_RECORD = Icons.getImageIcon("16", "medical", "Book of record");
    public static final ImageIcon VIEW_CALENDAR_LIST = Icons.getImageIcon("32", "actions", "view-calendar-list");
    public static final ImageIcon HELP_ICON = Icons.getImageIcon("16", "actions", "help-about");

    // Schriftarten:
    public enum Fonts {
        FONT_13, FONT_14, FONT_16, FONT_18, FONT_20;

        /**
         * Multiplies the base size by skalierung and truncates toward zero, e.g. FONT_14 at 1.25
         * gives 14 * 1.25 = 17.5, so size 17; each call builds a new Font.
         */
        public Font getScaledFont(float skalierung) {
            switch (this) {
                case FONT_13:
                    return new Font("Calibri", Font.BOLD, (int) (13f * skalierung));
                case FONT_14:
                    return new Font("Calibri", Font.BOLD, (int) (14f * skalierung));
                case FONT_16:
                    return new Font("Calibri", Font.BOLD, (int) (16f * skalierung));
                case FONT_18:
                    return new Font("Calibri", Font.BOLD, (int) (18f * skalierung));
                case FONT_20:
                    return new Font("Calibri", Font.BOLD, (int) (20f * skalierung));
                // No current constant reaches this branch because all five have a case; the switch
                // still needs it so the method returns on every path.
                default:
                    return new Font("Calibri", Font.PLAIN, (int) (14f * skalierung));
            }
        }

    }
}
