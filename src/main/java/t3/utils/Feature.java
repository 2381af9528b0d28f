/*
 * Lists the features an edition can unlock, each with the label shown to people.
 * getEnablingEditionsAsString asks every Edition, in declaration order, whether it has this
 * feature, and joins the names of those that do into one phrase.
 */
package t3.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature that editions unlock. The constructor must not touch Edition, whose initialization
 * reads these constants.
 */
public enum Feature {
    QUERY_CODE_GENERATION_MONGOSHELL("Query Code for the mongo shell"),
    MANAGE_UNRESTRICTED_NUMBER_OF_CONNECTIONS("Unlimited connections"),
    COMPARE_AND_SYNC("Compare & Sync"),
    SCHEMA_EXPLORER("Schema Explorer"),
    SQL_QUERY("SQL Query"),
    SQL_EXPORT("SQL Export"),
    SQL_IMPORT("SQL Import"),
    QUERY_CODE_GENERATION_CSHARP("Query Code for C#"),
    QUERY_CODE_GENERATION_JAVA("Query Code for Java"),
    QUERY_CODE_GENERATION_JAVA_V3("Query Code for Java (driver 3.x)"),
    QUERY_CODE_GENERATION_JAVASCRIPT("Query Code for JavaScript"),
    QUERY_CODE_GENERATION_PYTHON2("Query Code for Python"),
    KERBEROS_AND_LDAP_AUTH("Kerberos and LDAP authentication"),
    ENTERPRISE_URI("Enterprise connection URI");

    private final String feature;

    Feature(String feature) {
        this.feature = feature;
    }

    public String getFeature() {
        return this.feature;
    }

    /**
     * The editions that have this feature, for example "Pro and Enterprise" or "Pro or Enterprise".
     */
    public String getEnablingEditionsAsString(String conjunction) {
        List<String> names = new ArrayList<>();
        for (Edition edition : Edition.values()) {
            if (edition.hasFeature(this)) {
                names.add(edition.toString());
            }
        }
        // No enabling edition gives an empty string and one gives just its name, so the
        // conjunction appears only from two names on.
        if (names.size() < 2) {
            return String.join("", names);
        }
        // All names but the last are joined by commas. For example, editions A, B and C with "or"
        // give "A, B or C", with no comma before the conjunction.
        return String.join(", ", names.subList(0, names.size() - 1)) + " " + conjunction + " " + names.get(names.size() - 1);
    }
}
