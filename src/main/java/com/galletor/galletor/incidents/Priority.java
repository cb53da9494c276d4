/*
 * Report priorities; their ordinal order sets radio ids 0 to 3 used on submit.
 */
package com.galletor.galletor.incidents;

public enum Priority {
    URGENT,
    HIGH,
    MEDIUM,
    LOW
}
