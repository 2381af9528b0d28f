/*
 * Defines the product editions, each with a fixed set of enabled features, where every edition's
 * set includes all features of the edition declared before it. Each set is computed once per
 * constant and copied into an immutable set, and hasFeature() answers the feature checks made
 * elsewhere.
 */
package t3.utils;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

public enum Edition {
    CORE(EnumSet.of(
            Feature.QUERY_CODE_GENERATION_MONGOSHELL,
            Feature.MANAGE_UNRESTRICTED_NUMBER_OF_CONNECTIONS
    )),

    /**
     * PRO reads CORE's set while it is being built, so CORE must stay declared before PRO, and PRO
     * before ENTERPRISE; the copy in the constructor freezes the union view.
     */
    PRO(Sets.union(CORE.getFeatures(), EnumSet.of(
            Feature.COMPARE_AND_SYNC,
            Feature.SCHEMA_EXPLORER,
            Feature.SQL_QUERY,
            Feature.SQL_EXPORT,
            Feature.SQL_IMPORT,
            Feature.QUERY_CODE_GENERATION_CSHARP,
            Feature.QUERY_CODE_GENERATION_JAVA,
            Feature.QUERY_CODE_GENERATION_JAVA_V3,
            Feature.QUERY_CODE_GENERATION_JAVASCRIPT,
            Feature.QUERY_CODE_GENERATION_PYTHON2
    ))),

    ENTERPRISE(Sets.union(PRO.getFeatures(), EnumSet.of(
            Feature.KERBEROS_AND_LDAP_AUTH,
            Feature.ENTERPRISE_URI
    )));

    private final Set<Feature> features;


    Edition(final Set<Feature> features) {
        this.features = ImmutableSet.copyOf(features);
    }

    public String getFullAppName() {
        return AppCore.getName() + " " + toString();
    }


    @Override
    public String toString() {
        switch (this) {
            case CORE: {
                return "Core";
            }
            case ENTERPRISE: {
                return "Enterprise";
            }
            case PRO: {
                return "Pro";
            }
            default: {
                return super.toString();
            }
        }
    }


    /**
     * A plain membership test; for example, ENTERPRISE has SQL_QUERY through the PRO set it
     * includes, while CORE does not.
     */
    public boolean hasFeature(final Feature feature) {
        return this.features.contains(feature);
    }


    public Set<Feature> getFeatures() {
        return this.features;
    }


    /**
     * Each edition maps to a fixed id; the default branch fires only for a constant added without
     * an id here.
     */
    public int getSoftwareId() {
        switch (this) {
            case CORE: {
                return 2;
            }
            case PRO: {
                return 7;
            }
            case ENTERPRISE: {
                return 5;
            }
            default: {
                throw new IllegalArgumentException("Unhandled switch statement.");
            }
        }
    }
}
