/*
 * Chooses the status flag that a table of sent messages shows for each message. It works from the
 * server clock, the send time, the MDN and acknowledgement timestamps, the service type and the
 * acknowledgement status code. The constructor fixes the ten column titles. The static
 * getStatusIcon picks one branch per service family and returns a red, yellow, black or green
 * flag, or null when no flag applies.
 */
package de.dalredor.EVAClient.module.kim.data;

import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.ui.HeaderPanel;

import javax.swing.Icon;

public class SentTableModel extends AbstractBeanTableModel
{
    public SentTableModel()
    {
        // Column titles in display order; the last column holds the ID.
        super(new String[] { "Dienst", "Arzt", "Anhänge", "Signiert", "Bestätigung", "Empfänger", "Betreff", "Versendet am", "Erstellt am", "ID" });
    }

    /**
     * Returns one of the shared flag icons or null. A zero timestamp is treated as outstanding, a
     * negative one as not tracked and a positive one as present.
     */
    public static Icon getStatusIcon(AbstractBean bean)
    {
        long now = KIM.getServerTimestamp();
        long sent = bean.getSentTimestamp();
        long mdn = bean.getMdnTimestamp();
        // Age of the message in milliseconds; the eArztbrief, eNachricht and DaleUV branches
        // compare it with fixed day thresholds.
        long diff = now - sent;
        // HDRG and 1Click
        Icon icon = null;
        Service serviceType = bean.getServiceType();
        // For these two services both the MDN and the acknowledgement are checked. Either one
        // outstanding for more than 72 hours returns red at once; otherwise it gives black. Only
        // when neither is outstanding does the result become green.
        if (serviceType.equals(Service.OneClick) || serviceType.equals(Service.HDRG))
        {
            // Both negative means neither is tracked, so no flag is shown.
            if (mdn < 0 && bean.getQuittTimestamp() < 0)
            {
                return null;
            }
            if (mdn == 0)
            {
                if (HeaderPanel.isMoreThan72Hours(sent, now))
                    return redFlagIcon;
                icon = blackFlagIcon;
            }
            if (bean.getQuittTimestamp() == 0)
            {
                if (HeaderPanel.isMoreThan72Hours(sent, now))
                    return redFlagIcon;
                icon = blackFlagIcon;
            }
            return icon == null ? greenFlagIcon : icon;
        }
        // QSPB
        if (serviceType.equals(Service.QSPB) && bean.getXKIMHeader().startsWith("QSPB;Lieferung;"))
        {
            // Only QSPB messages whose getXKIMHeader value begins with "QSPB;Lieferung;" get here.
            // Other QSPB messages fall through and end with null, because no later branch handles
            // QSPB.
            if (mdn < 0 && bean.getQuittTimestamp() < 0)
            {
                return null;
            }
            if (mdn == 0)
            {
                if (HeaderPanel.isMoreThan72Hours(sent, now))
                    return redFlagIcon;
                icon = blackFlagIcon;
            }
            if (bean.getQuittTimestamp() == 0)
            {
                if (HeaderPanel.isMoreThan72Hours(sent, now))
                    return redFlagIcon;
                icon = blackFlagIcon;
            }
            // The status code replaces any black flag set above, so the 72-hour checks only matter
            // when they return red. For example, status "3" gives yellow even with an outstanding
            // MDN younger than 72 hours, and an empty code gives black.
            switch (bean.getQuittStatus())
            {
            case "0":
                icon = greenFlagIcon;
                break;
            case "1":
                icon = blackFlagIcon;
                break;
            case "3":
                icon = yellowFlagIcon;
                break;
            case "":
                icon = blackFlagIcon;
                break;
            default:
                icon = redFlagIcon;
                break;
            }
            return icon;
        }
        // A negative MDN timestamp skips these services and yields null; services not named below
        // also end with null.
        if (mdn > -1)
        {
            if (serviceType.equals(Service.eArztbrief) || serviceType.equals(Service.eNachricht))
            {
                if (mdn == 0)
                {
                    // More than 6 days (518,400,000 ms) gives red and more than 2 days
                    // (172,800,000 ms) gives yellow; younger gives black. Any positive MDN gives
                    // green.
                    if (diff > 6L * 24L * 60L * 60L * 1000L)
                    {
                        icon = redFlagIcon;
                    }
                    else if (diff > 2L * 24L * 60L * 60L * 1000L)
                    {
                        icon = yellowFlagIcon;
                    }
                    else
                    {
                        icon = blackFlagIcon;
                    }
                }
                else
                {
                    icon = greenFlagIcon;
                }
                return icon;
            }
            else if (serviceType.equals(Service.DaleUV))
            {
                // With an MDN, the acknowledgement status decides: "0" is green, "3" or "5" is
                // yellow, and any other code, including an empty one, is red.
                if (mdn >= 1)
                {
                    switch (bean.getQuittStatus())
                    {
                    case "0":
                        icon = greenFlagIcon;
                        break;
                    case "3":
                    case "5":
                        icon = yellowFlagIcon;
                        break;
                    default:
                        icon = redFlagIcon;
                        break;
                    }
                }
                else
                {
                    // über eine Woche ohne MDN?
                    if (diff > 7L * 24L * 60L * 60L * 1000L)
                    {
                        // Reached without an MDN after more than 7 days (604,800,000 ms); the next
                        // test uses half of that, 302,400,000 ms or 3.5 days, as the yellow
                        // threshold.
                        icon = redFlagIcon;
                    }
                    else if (diff > ((7L * 24L * 60L * 60L * 1000L) / 2))
                    {
                        icon = yellowFlagIcon;
                    }
                    else
                    {
                        icon = blackFlagIcon;
                    }
                }
                return icon;
            }

            else if (serviceType.equals(Service.eDMP) || serviceType.equals(Service.eHKS))
            {
                // Inside this block mdn is at least 0, so this tests for an outstanding MDN of
                // exactly 0: red after 72 hours, otherwise black. With an MDN, status "0" is green
                // and anything else is red.
                if (mdn < 1)
                {
                    if (HeaderPanel.isMoreThan72Hours(sent, now))
                        return redFlagIcon;
                    icon = blackFlagIcon;
                }
                else
                {
                    return bean.getQuittStatus().equals("0") ? greenFlagIcon : redFlagIcon;
                }
                return icon;
            }
        }
        return icon;
    }

}
