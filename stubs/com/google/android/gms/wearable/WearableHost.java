// Stands in for the wearable data layer's service and the peers behind it: one in-process registry
// of nodes, listeners and sent messages shared by every client; the host part (launcher or test)
// plays the nodes through its public methods.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WearableHost {
    /** Source node id of what the program sends, as its peers see it. */
    public static final String LOCAL_NODE_ID = "local";
    /** Status code of a send to a node that is not connected. */
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    static final List<Registration> messageListeners = new CopyOnWriteArrayList<>();
    static final List<Registration> capabilityListeners = new CopyOnWriteArrayList<>();
    private static final Map<String, Node> nodes = new LinkedHashMap<>();
    private static final Map<String, List<MessageEvent>> outboxes = new HashMap<>();
    private static int lastRequestId;

    private WearableHost() {
    }

    /**
     * Connects a node, or replaces the one with the same id (to change nearby or capabilities);
     * capability listeners of its old and new capabilities fire.
     */
    public static void addNode(String id, boolean nearby, String... capabilities) {
        Node node = new Node(id, nearby, Set.copyOf(Arrays.asList(capabilities)));
        Node old;
        synchronized (nodes) {
            old = nodes.put(id, node);
        }
        notifyCapabilities(old, node);
    }

    public static void removeNode(String id) {
        Node old;
        synchronized (nodes) {
            old = nodes.remove(id);
        }
        if (null != old) {
            notifyCapabilities(old, null);
        }
    }

    /**
     * Delivers a message from fromNodeId to the program's listeners whose Uri matches (on the main
     * thread); gives back how many listeners it went to.
     */
    public static int deliverMessage(String fromNodeId, String path, byte[] data) {
        MessageEvent event = new MessageEvent(nextRequestId(), fromNodeId, path, data);
        int count = 0;
        for (Registration registration : messageListeners) {
            if (registration.matches(fromNodeId, path)) {
                count++;
                post(messageListeners, registration, () -> ((MessageClient.OnMessageReceivedListener) registration.listener)
                        .onMessageReceived(event));
            }
        }
        return count;
    }

    /**
     * Gives back and clears what the program sent to nodeId; each event's source is LOCAL_NODE_ID.
     */
    public static List<MessageEvent> takeOutbox(String nodeId) {
        synchronized (nodes) {
            List<MessageEvent> sent = outboxes.remove(nodeId);
            return null == sent ? new ArrayList<>() : sent;
        }
    }

    /** Drops every node, listener and outbox (between tests). */
    public static void reset() {
        synchronized (nodes) {
            nodes.clear();
            outboxes.clear();
        }
        messageListeners.clear();
        capabilityListeners.clear();
    }

    static void addListener(List<Registration> registrations, Object listener, Uri uri, int filterType) {
        registrations.add(new Registration(listener, uri, filterType));
    }

    /**
     * Compares with equals, so that an adapter can stand for the listener it wraps.
     */
    static boolean removeListener(List<Registration> registrations, Object listener) {
        return registrations.removeIf(registration -> registration.listener.equals(listener));
    }

    static Task<Integer> send(String nodeId, String path, byte[] data) {
        MessageEvent event;
        synchronized (nodes) {
            if (!nodes.containsKey(nodeId)) {
                return Tasks.forException(new ApiException(
                        new Status(TARGET_NODE_NOT_CONNECTED, "TARGET_NODE_NOT_CONNECTED")));
            }
            event = new MessageEvent(++lastRequestId, LOCAL_NODE_ID, path, data);
            outboxes.computeIfAbsent(nodeId, id -> new ArrayList<>()).add(event);
        }
        return Tasks.forResult(event.requestId);
    }

    static CapabilityInfo capability(String name) {
        Set<Node> found = new HashSet<>();
        synchronized (nodes) {
            for (Node node : nodes.values()) {
                if (node.capabilities.contains(name)) {
                    found.add(node);
                }
            }
        }
        return new CapabilityInfo(name, found);
    }

    private static int nextRequestId() {
        synchronized (nodes) {
            return ++lastRequestId;
        }
    }

    private static void notifyCapabilities(Node old, Node now) {
        Set<String> names = new HashSet<>();
        if (null != old) {
            names.addAll(old.capabilities);
        }
        if (null != now) {
            names.addAll(now.capabilities);
        }
        for (String name : names) {
            CapabilityInfo info = capability(name);
            for (Registration registration : capabilityListeners) {
                if (registration.matches(null, name)) {
                    post(capabilityListeners, registration, () -> ((CapabilityClient.OnCapabilityChangedListener) registration.listener)
                            .onCapabilityChanged(info));
                }
            }
        }
    }

    /**
     * Runs the call on the main thread unless the listener was removed in the meantime.
     */
    private static void post(List<Registration> registrations, Registration registration, Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registrations.contains(registration)) {
                call.run();
            }
        });
    }

    private static String withSlash(String path) {
        if (null == path || path.isEmpty()) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * A listener and its Uri: host "*" (or none) matches any node, else that node id only; paths
     * match with or without a leading "/".
     */
    static final class Registration {
        final Object listener;
        final String host;
        final String path;
        final boolean prefix;

        Registration(Object listener, Uri uri, int filterType) {
            this.listener = listener;
            String uriHost = uri.getHost();
            host = null == uriHost || "*".equals(uriHost) ? null : uriHost;
            path = withSlash(uri.getPath());
            prefix = filterType == 1;
        }

        boolean matches(String nodeId, String eventPath) {
            if (null != host && null != nodeId && !host.equals(nodeId)) {
                return false;
            }
            String full = withSlash(eventPath);
            return prefix ? full.startsWith(path) : full.equals(path);
        }
    }
}
