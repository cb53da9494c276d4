/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.galletor.galletor;

public final class Helper$$ExternalSyntheticBackport0 {
}
