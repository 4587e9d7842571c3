// Stands in for the wearable data layer's MessageOptions value (built by wearable.MessageOptionsCreator).
package com.google.android.gms.wearable;

public class MessageOptions {
    public final int priority;

    public MessageOptions(int priority) {
        this.priority = priority;
    }
}
