/*
 * Events an update manager sends to its observers, each choosing which dialog or message appears.
 */
package t3.utils.online.updates;

public enum UpdateEvent
{
    UPDATE_READY_COMM,
    UPDATE_READY_NON_COMM,
    UPDATE_SCHEDULED_COMM,
    UPDATE_SCHEDULED_NON_COMM,
    UPDATE_DOWNLOADED,
    UPDATE_FAILED,
    ALREADY_UP_TO_DATE,
    LICENSE_EXPIRED
}
