/*
 * Stand-in for the install4j runtime, which can't be had here. The compiler variables are read from
 * system properties of the same name (e.g. -Dsys.updatesUrl=file:/path/updates.xml and
 * -Dchangelog_url=file:/path/changelog.txt, or lines in extra.properties); without them updates stay
 * off. The update descriptor is read from the URL it is given, in this form:
 *
 *   <updateDescriptor>
 *     <entry newVersion="1.2.0" archive="false" singleBundle="false"/>
 *   </updateDescriptor>
 *
 * An entry counts when its version is above the running one (AppCore's manifest). The downloader and
 * the installer can't run here: they report failure, and nothing is ever downloaded or scheduled.
 */
package t3.utils.install4j;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.pmw.tinylog.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import t3.utils.AppCore;

public class Install4jHelper {

    public static String getCompilerVariable(String name) throws IOException {
        String value = System.getProperty(name);
        if (value == null) {
            throw new IOException("The compiler variable '" + name + "' is not set.");
        }
        return value;
    }

    /**
     * The entry with the highest version above the running one, or null when there is none.
     */
    public static UpdateDescriptorEntry getPossibleUpdateEntry(String url) throws IOException, UserCanceledException {
        NodeList entries;
        try (InputStream in = new URL(url).openStream()) {
            entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("entry");
        }
        catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Could not read the update descriptor at '" + url + "': " + e.getMessage(), e);
        }
        String version = AppCore.loadManifest().getVersion();
        UpdateDescriptorEntry result = null;
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            String newVersion = entry.getAttribute("newVersion");
            if (compareVersions(newVersion, result == null ? version : result.getNewVersion()) > 0) {
                result = new UpdateDescriptorEntry(newVersion, Boolean.parseBoolean(entry.getAttribute("archive")), Boolean.parseBoolean(entry.getAttribute("singleBundle")));
            }
        }
        return result;
    }

    public static boolean isUpdateScheduled() {
        return false;
    }

    public static void launchApplication(String id, String[] args, boolean blocking, Callback callback) throws IOException {
        Logger.error("The install4j downloader (application " + id + ") can't run here.");
        callback.exited(1);
    }

    public static void executeScheduledUpdate(List<String> args, boolean restart, Callback callback) {
        Logger.error("No update is scheduled: the install4j installer can't run here.");
        if (callback != null) {
            callback.exited(1);
        }
    }

    /**
     * Compares the dot-separated numbers of two versions ("1.10.0" is above "1.9"); each part counts
     * by its leading digits.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Long.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceFirst("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
