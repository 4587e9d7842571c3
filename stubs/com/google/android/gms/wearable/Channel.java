// Stands in for the wearable data layer's Channel (only named as a type by wearable.ChannelListener).
package com.google.android.gms.wearable;

public interface Channel {
}
