/*
 * Holds pending Commands in a copy-on-write list next to a sticky wake-up flag, so a signal given
 * before await is not lost and several signals become one wake-up.
 */
package app.messaging;

import c.b.a.a.c0.command.Command;

import java.util.concurrent.CopyOnWriteArrayList;

public class CommandQueue {

    private final CopyOnWriteArrayList<Command> commands = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    private boolean signaled;

    public void clear() {
        commands.clear();
    }

    public CopyOnWriteArrayList<Command> getCommands() {
        return commands;
    }

    public boolean add(Command packet) {
        synchronized (lock) {
            boolean isAdded = commands.add(packet);
            signaled = true;
            lock.notify();
            return isAdded;
        }
    }

    public void remove(Command packet) {
        commands.remove(packet);
    }

    public void signal() {
        synchronized (lock) {
            signaled = true;
            lock.notify();
        }
    }

    /**
     * Consumes the flag. The caller must recheck the whole list after each return, because one
     * wake can stand for many adds.
     */
    public void await() throws InterruptedException {
        synchronized (lock) {
            while (!signaled) {
                lock.wait();
            }
            signaled = false;
        }
    }
}
