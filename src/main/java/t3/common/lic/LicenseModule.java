package t3.common.lic;

/**
 * Marks the licence module; its class literal locates the jar whose manifest AppCore reads.
 */
public final class LicenseModule {
    /**
     * Never made; only the class literal is used.
     */
    private LicenseModule() {
    }
}
