/*
 * Carries the result of checking one feature: whether it may be used, whether an upgrade would
 * offer it, and the labels and messages to show either way. Its fields are public and final, set
 * once by the constructor.
 */
package t3.utils;

/**
 * The outcome of a feature check and the texts that go with it.
 */
public class FeatureCheck {
    public final boolean allowed;
    public final boolean upgradeAvailable;
    public final String feature;
    public final String unavailableMessage;
    public final String upgradeFeature;
    public final String upgradeMessage;

    public FeatureCheck(boolean allowed, boolean upgradeAvailable, String feature, String unavailableMessage, String upgradeFeature, String upgradeMessage) {
        this.allowed = allowed;
        this.upgradeAvailable = upgradeAvailable;
        this.feature = feature;
        this.unavailableMessage = unavailableMessage;
        this.upgradeFeature = upgradeFeature;
        this.upgradeMessage = upgradeMessage;
    }
}
