// Stands in for the IMS library's com.sec.ims.IImsRegistrationListener.
package com.sec.ims;

public interface IImsRegistrationListener {
    void onRegistered(ImsRegistration registration);

    void onDeregistered(ImsRegistration registration, ImsRegistrationError error);

    /**
     * Not a Binder here, unlike an AIDL Stub.
     */
    abstract class Stub implements IImsRegistrationListener {
        @Override
        public abstract void onRegistered(ImsRegistration registration);

        @Override
        public abstract void onDeregistered(ImsRegistration registration, ImsRegistrationError error);
    }
}
