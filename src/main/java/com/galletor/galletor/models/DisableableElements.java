/*
 * Declares two constants, INCIDENT_REPORT and SERVICE_AND_CATERING, with no fields or methods.
 */
package com.galletor.galletor.models;

public enum DisableableElements {
    INCIDENT_REPORT,
    SERVICE_AND_CATERING
}
