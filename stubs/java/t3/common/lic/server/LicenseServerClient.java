/*
 * Stand-in for the vendor's licence server, which can't be had here. It refuses every request:
 * no trial is renewed and no stored licence is confirmed, so the program runs as CORE.
 */
package t3.common.lic.server;

import java.io.IOException;

import t3.common.lic.License;
import t3.utils.Feature;

public class LicenseServerClient {

    /**
     * Would confirm a stored licence text and give the licence it stands for.
     */
    public License verify(String licenseText) throws IOException {
        throw new IOException("The licence server refused the licence.");
    }

    /**
     * Would renew the user's trial and give the new licence text.
     */
    public String renewTrial(String userId, Feature feature) throws IOException {
        throw new IOException("The licence server refused to renew the trial.");
    }
}
