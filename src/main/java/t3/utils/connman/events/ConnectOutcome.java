package t3.utils.connman.events;

/**
 * Receives how a connect ended.
 */
public interface ConnectOutcome {
}
