/*
 * Orders date strings in time order by parsing both with Mappings.getKeyStoreFormatter, the
 * Date.toString-style pattern of the entry rows. A string that does not match throws
 * DateTimeParseException.
 */
package de.dalredor.EVAClient.kvconnect.keystoremanager.helper;

import java.time.ZonedDateTime;
import java.util.Comparator;

public class LocalDateComparator implements Comparator<String> 
{
    @Override
    public int compare(final String o1, final String o2) 
    {           
        final ZonedDateTime zd1 = ZonedDateTime.parse(o1, Mappings.getKeyStoreFormatter());
        final ZonedDateTime zd2 = ZonedDateTime.parse(o2, Mappings.getKeyStoreFormatter());
        return zd1.compareTo(zd2);
    }
}
