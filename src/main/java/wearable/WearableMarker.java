/*
 * Empty marker interface that declares no methods.
 */
package wearable;

public interface WearableMarker {}
