/*
 * Decides whether updates may be checked for, using the effective license and the user's update
 * settings; for an expiring license it also compares the expiry date with the last-modified time
 * the updates URL reports.
 */
package t3.utils.online.updates;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.pmw.tinylog.Logger;

import t3.common.lic.ExpiringLicense;
import t3.utils.AppCore;
import t3.utils.settings.WindowStateRegistry;

public class LicenseChecker
{
    private String url;

    public LicenseChecker(String url)
    {
        this.url = url;
    }

    public boolean isUpdateAllowed()
    {
        t3.common.lic.License license = AppCore.getEffectiveLicense();

        // Expiring licenses need the check-updates setting and the timestamp test; other licenses
        // need only the notify-updates setting.
        if(license instanceof ExpiringLicense)
        {
            if(!WindowStateRegistry.getInstance().isCheckUpdates())
                return false;

            return isUpdateAfterLicense((ExpiringLicense)license);
        }
        else
        {
            if(!WindowStateRegistry.getInstance().isNotifyUpdates())
                return false;

            return true;
        }
    }

    public boolean isUpdateAfterLicense(ExpiringLicense license)
    {
        try
        {
            URL url = new URL(this.url);
            URLConnection conn = url.openConnection();
            long lastModified = conn.getLastModified();

            // Allowed only if the license expires after the server copy changed: expiry 5000 ms
            // against last-modified 4000 ms gives true, equal values give false.
            if(license.getExpiryDate().toInstant().toEpochMilli() <= lastModified)
                return false;
            else
                return true;
        }
        catch (IOException e)
        {
            Logger.error("Error checking update timestamp: " + e);
        }

        return false;
    }

    public boolean isCommercial()
    {
        return AppCore.getEffectiveLicense().isCommercial();
    }
}
