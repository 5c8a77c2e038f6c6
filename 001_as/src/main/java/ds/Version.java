/*
 * Reads the name, build, database build, status and date attributes from the first version element
 * of a bundled XML resource and caches them in one static instance shared by all Version objects.
 * Each getter takes the class lock, calls init to load the cache on first use, then returns one
 * cached field. clear drops the cache under the same lock, so the next getter call reads the
 * resource again. If the resource cannot be opened, the cache is still created and every value
 * stays an empty string until clear is called.
 */
package ds;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Version {

    public static final String VERSION_FILE = "/ds/resources/version.xml";

    public static final String VERSION_TAG = "version";
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_BUILD = "build";
    public static final String ATTRIBUTE_DATABASE_BUILD = "database_build";
    public static final String ATTRIBUTE_STATUS = "status";
    public static final String ATTRIBUTE_DATE = "date";

    private String fName = "";
    private String fBuild = "";
    private String fDatabaseBuild = "";
    private String fStatus = "";
    private String fDate = "";

    /**
     * Shared cache; null means not yet loaded. It is only touched while holding the Version.class
     * lock, which is why init itself takes no lock.
     */
    private static Version fVersion;

    public void clear() {
        synchronized (Version.class) {
            fVersion = null;
        }
    }

    private void init() throws DataServerException {

        if (fVersion == null) {

            // The cache is created before reading. A missing resource therefore leaves a cached
            // instance of empty strings rather than causing a retry on every call.
            fVersion = new Version();

            Document doc = readVersionFile();
            if (doc == null) {
                return;
            }

            NodeList list = doc.getElementsByTagName(VERSION_TAG);
            Node node = list.item(0);
            NamedNodeMap attributes = node.getAttributes();

            // Attributes other than the five known names are ignored, and any known attribute
            // absent from the element keeps its empty-string default.
            for (int i = 0; i < attributes.getLength(); i++) {

                Node attr = attributes.item(i);
                String attrName = attr.getNodeName();

                if (attrName.equals(ATTRIBUTE_NAME)) {
                    fVersion.fName = attr.getNodeValue();
                }
                else if (attrName.equals(ATTRIBUTE_BUILD)) {
                    fVersion.fBuild = attr.getNodeValue();
                }
                else if (attrName.equals(ATTRIBUTE_DATABASE_BUILD)) {
                    fVersion.fDatabaseBuild = attr.getNodeValue();
                }
                else if (attrName.equals(ATTRIBUTE_STATUS)) {
                    fVersion.fStatus = attr.getNodeValue();
                }
                else if (attrName.equals(ATTRIBUTE_DATE)) {
                    fVersion.fDate = attr.getNodeValue();
                }
            }
        }
    }

    public String getName() throws DataServerException {
        synchronized (Version.class) {
            init();
            return fVersion.fName;
        }
    }

    public String getBuild() throws DataServerException {
        synchronized (Version.class) {
            init();
            return fVersion.fBuild;
        }
    }

    public String getDatabaseBuild() throws DataServerException {
        synchronized (Version.class) {
            init();
            return fVersion.fDatabaseBuild;
        }
    }

    public String getStatus() throws DataServerException {
        synchronized (Version.class) {
            init();
            return fVersion.fStatus;
        }
    }

    public String getDate() throws DataServerException {
        synchronized (Version.class) {
            init();
            return fVersion.fDate;
        }
    }

    /**
     * Returns null when the resource lookup throws IOException or finds nothing. The stream is
     * closed in finally whether parsing succeeds or not, and a failure to close is ignored.
     */
    private Document readVersionFile() throws DataServerException {

        InputStream is = null;

        try {
            try {
                is = DataServer.getResourceAsStream(VERSION_FILE);
            }
            catch (IOException e) {
                return null;
            }

            if (is == null) {
                return null;
            }
            return DOMUtil.parse(is);
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (IOException e) {
                ;
            }
        }
    }

}
