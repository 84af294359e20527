/*
 * Marker type for the events DefaultProgress sends to its registered consumer.
 */
package com.calnelor.utils.progress;

public interface ProgressNotification {
}
