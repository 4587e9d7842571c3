// Stands in for the IMS library's com.sec.ims.ImsRegistrationError.
package com.sec.ims;

/**
 * Carries no data in this stub.
 */
public class ImsRegistrationError {
}
