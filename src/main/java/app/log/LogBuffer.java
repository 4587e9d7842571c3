/*
 * Keeps a bounded, time-stamped list of text lines. append adds a line at the tail and evicts the
 * oldest, and dump prints the lines oldest first. Every public method synchronizes on the
 * instance, which also serializes use of the shared SimpleDateFormat.
 */
package app.log;

import android.annotation.SuppressLint;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public final class LogBuffer {
    public final LinkedList<String> lines;
    public final int maxLines;
    public final SimpleDateFormat dateFormat;

    public LogBuffer(int maxLines) {
        this.lines = new LinkedList<>();
        this.maxLines = maxLines;
        // Month-day then time to milliseconds, with no year; Locale.US keeps the digits ASCII.
        this.dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    }

    public synchronized void dump(FileDescriptor fileDescriptor, PrintWriter printWriter) {
        Iterator<String> listIterator = this.lines.listIterator(0);
        while (listIterator.hasNext()) {
            printWriter.println(listIterator.next());
        }
    }

    public synchronized void dumpWithArgs(FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {

        this.dump(fileDescriptor, printWriter);
    }

    @SuppressLint("DefaultLocale")
    public synchronized void append(String text) {
        // With a capacity of zero or less, append stores nothing, so dump prints nothing.
        if (this.maxLines > 0) {

            text = this.dateFormat.format(System.currentTimeMillis()) + " - " + text;
            this.lines.add(text);

            // Drop the oldest lines once the limit is exceeded.
            while (this.lines.size() > this.maxLines) {
                this.lines.remove();
            }
        }
    }
}
