package t3.utils;

/**
 * Pages of the product's web site. The site's address is the system property "t3.productSite",
 * which extra.properties can set.
 */
public enum ProductLink {
    COMPARE_PRODUCTS("compare-editions"),
    PRODUCTS("products"),
    ANALYTICS_UUID_BEST_PRACTICES("uuid-best-practices"),
    TELEMETRY("telemetry");

    private final String page;

    ProductLink(String page) {
        this.page = page;
    }

    public String getUrl() {
        // Read on every call, so the property can still be set after startup; the base must end in
        // "/", because the page name is appended directly.
        return System.getProperty("t3.productSite", "http://localhost/") + this.page;
    }

    /**
     * The URL, so that a link can be put straight into a string.
     */
    @Override
    public String toString() {
        return getUrl();
    }
}
