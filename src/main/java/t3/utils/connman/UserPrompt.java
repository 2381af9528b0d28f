package t3.utils.connman;

/**
 * Asks the person a question while connecting, such as a password that is not saved.
 */
public interface UserPrompt {
}
