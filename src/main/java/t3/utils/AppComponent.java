package t3.utils;

/**
 * Marks a long-lived part of the program, such as the update manager and its observer.
 */
public interface AppComponent {
}
