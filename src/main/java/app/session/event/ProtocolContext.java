/*
 * Bundles four small values with two lazily created sparse maps, services keyed by a short and
 * events keyed by a byte. Each map stays null until its first put, so the getters can return null
 * and the has methods guard for that. Remove and clear do nothing before a put.
 */
package app.session.event;

import android.util.SparseArray;
import c.b.a.a.c0.device.DeviceAdvert;

public class ProtocolContext {

    public short coc;
    public byte[] mac;
    public byte ds;
    public byte ns;
    public byte flags;


    /**
     * Created with capacity 3 on first put; a put on an existing key replaces the value.
     */
    public SparseArray<DeviceAdvert> services;
    public SparseArray<Event> events;

    public ProtocolContext(byte ds, byte ns, byte flags) {
        this.ds = ds;
        this.ns = ns;
        this.flags = flags;
    }

    public ProtocolContext(short coc, byte ds, byte ns, byte flags) {
        this.coc = coc;
        this.ds = ds;
        this.ns = ns;
        this.flags = flags;
    }

    /**
     * The byte key widens to a signed int, so 0x80 is stored under -128.
     */
    public void putEvent(byte key, Event event) {
        if(this.events == null) {
            this.events = new SparseArray<>(3);
        }
        this.events.put(key, event);
    }

    public void clearServices() {
        if(this.services != null) {
            this.services.clear();
        }
    }

    /**
     * Null when no service map exists yet or the key is absent.
     */
    public DeviceAdvert getService(short key) {
        DeviceAdvert service = null;
        if(this.services != null) {
            service = this.services.get(key);
        }

        return service;
    }

    public SparseArray<DeviceAdvert> getServices() {
        return this.services;
    }

    public SparseArray<Event> getEvents() {
        return this.events;
    }

    public boolean hasServices() {
        return this.services != null && this.services.size() > 0;
    }

    public boolean hasEvents() {
        return this.events != null && this.events.size() > 0;
    }

    /**
     * Tests bit 0x08 only: ns 0x0C gives true, 0x04 gives false.
     */
    public boolean isNsEnabled() {
        return (this.ns & 0x8) != 0;
    }

    public void removeEvent(byte key) {
        if(this.events == null) {
            return;
        }
        this.events.remove(key);
    }

    public void putService(short key, DeviceAdvert service) {
        if(this.services == null) {
            this.services = new SparseArray<>(3);
        }
        this.services.put(key, service);
    }

    /**
     * Unlike Event, the byte fields print signed. Entries are appended back to back with no
     * separator, events before services.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("Ctx{");
        builder.append("Coc=").append(coc);
        builder.append(", DS=").append(ds);
        builder.append(", NS=").append(ns);
        builder.append(", F=").append(flags);
        if(events != null) {
            if(events.size() != 0) {
                builder.append(", ");
            }
            for(int index = 0; index < events.size(); ++index) {
                builder.append(events.valueAt(index).toString());
            }
        }
        if(services != null) {
            if(services.size() != 0) {
                builder.append(", ");
            }
            for(int index = 0; index < services.size(); ++index) {
                builder.append(services.valueAt(index).toString());
            }
        }
        builder.append('}');
        return builder.toString();
    }
}
