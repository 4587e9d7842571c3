// Stands in for the IMS library's com.sec.ims.ImsRegistration.
package com.sec.ims;

/**
 * Carries no data in this stub.
 */
public class ImsRegistration {
}
