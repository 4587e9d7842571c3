/*
 * Static logging front end over android.util.Log that prefixes every tag with "[MCF_DS]_" and
 * joins the method name and message with " - ". The *WithBuffer variants also append the line to a
 * shared LogBuffer that dumpBuffer prints later. The buffer exists only after the constructor
 * runs, normally through getInstance: before that, buffered lines are dropped and dumpBuffer
 * cannot work. The mask* helpers shorten MACs, IP addresses, package names, hashes, text and pids
 * unless isProductDev is set, in which case they return the input unchanged.
 */
package app.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SemSystemProperties;
import android.text.TextUtils;
import android.util.Log;

import app.broadcast.ByteUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DsLogger {

    public static DsLogger instance;

    public static final boolean isProductDev = ByteUtils.isProductDev;
    /**
     * Replaced each time the constructor runs; appendToBuffer and dumpBuffer always use the latest
     * one.
     */
    public static LogBuffer buffer;

    public static boolean logEnabled = false;

    public static String versionName = "";

    public DsLogger(boolean isConcurrentConnectSupported) {

        // The flag only chooses buffer capacity: 5000 lines instead of 512.
        if (isConcurrentConnectSupported) {
            buffer = new LogBuffer(5000);
        } else {
            buffer = new LogBuffer(512);
        }

        // If the property is missing or empty, logging follows isProductDev. Otherwise it is
        // enabled only when the value equals "0xFFFFFFFF", ignoring case.
        String logLv = SemSystemProperties.get("persist.log.semlevel", null);
        if (TextUtils.isEmpty(logLv)) {
            logEnabled = isProductDev;
        } else {
            logEnabled = logLv.equalsIgnoreCase("0xFFFFFFFF");
        }
    }

    public static void debug(String tag, String method, String log) {
        String logTag = "[MCF_DS]_" + tag;
        String message = method + " - " + log;
        Log.d(logTag, message);
    }

    public static void dumpBuffer(FileDescriptor fd, PrintWriter pw, String[] args) {

        // The args reach dumpWithArgs, which ignores them and prints every buffered line.
        buffer.dumpWithArgs(fd, pw, args);
    }

    public static void error(String tag, String method, String log) {
        Log.e("[MCF_DS]_" + tag, method + " - " + log);
    }

    /**
     * Synchronized so that racing first calls create one instance; only the first call's flag sets
     * the buffer size, and later flags are ignored.
     */
    public static synchronized DsLogger getInstance(boolean isConcurrentConnectSupported) {

        if (instance == null) {
            instance = new DsLogger(isConcurrentConnectSupported);
        }

        return instance;
    }

    public static void info(String tag, String method, String log) {
        String logTag = "[MCF_DS]_" + tag;
        String message = method + " - " + log;
        Log.i(logTag, message);
    }

    public static boolean isValidMac(String mac) {
        if ((mac == null) || (mac.isEmpty())) {
            return false;
        }

        // Anchored at both ends, so find() must match the whole string: six two-hex-digit groups
        // of either case, separated by colons only.
        final Pattern pattern = Pattern.compile("^([0-9a-fA-F][0-9a-fA-F]:){5}([0-9a-fA-F][0-9a-fA-F])$");
        final Matcher matcher = pattern.matcher(mac);

        return matcher.find();
    }

    public static void appendLog(String logTag, String log) {

        String message = logTag + ": " + log;
        appendToBuffer(message);
    }

    public static void appendToBuffer(String msg) {

        if (buffer != null) {
            buffer.append(msg);
        }
    }

    public static void errorWithBuffer(String tag, String method, String log) {

        String logTag = "[MCF_DS]_" + tag;
        String message = method + " - " + log;

        Log.e(logTag, message);
        // The (e), (i) and (w) tag suffixes record the level, since buffered lines are plain
        // strings.
        DsLogger.appendLog(logTag + "(e)", message);
    }

    public static void infoWithBuffer(String tag, String method, String log) {

        String logTag = "[MCF_DS]_" + tag;
        String message = method + " - " + log;

        Log.i(logTag, message);
        DsLogger.appendLog(logTag + "(i)", message);
    }

    public static void warnWithBuffer(String tag, String method, String log) {

        String logTag = "[MCF_DS]_" + tag;
        String message = method + " - " + log;

        Log.w(logTag, message);
        DsLogger.appendLog(logTag + "(w)", message);
    }

    public static String maskPackage(String packageName) {

        if (packageName == null) {
            return "";
        } else if (isProductDev) {
            return packageName;
        }

        // Only the last dot-separated segment is kept; with no dot, lastIndexOf gives -1, so the
        // whole name is used.
        int startIndex = packageName.lastIndexOf('.') + 1;
        int endIndex = packageName.length();

        if (startIndex + 4 <= endIndex) {
            // For "org.sample.myapp" the segment "myapp" gives "*.m*ap*". A segment shorter than
            // four chars is returned whole, with no "*." prefix.
            return "*." + packageName.substring(startIndex, startIndex + 1) + "*" + packageName.substring(startIndex + 2, startIndex + 4) + "*";
        }

        return packageName.substring(startIndex, endIndex);
    }

    public static String maskHash(String hash) {

        if (isProductDev) {
            return hash;
        }

        // "abcdef12" gives "($h)-a*c*e*..", "abcd" gives "($h)-a*c*", and a hash of three chars or
        // fewer is returned as is.
        if (hash.length() > 5) {
            return ("($h)-" + hash.substring(0, 1) + "*" + hash.substring(2, 3) + "*" + hash.substring(4, 5) + "*..");
        } else if (hash.length() > 3) {
            return ("($h)-" + hash.substring(0, 1) + "*" + hash.substring(2, 3) + "*");
        }

        return hash;
    }

    public static String maskAddress(InetAddress inetAddr) {

        if (inetAddr == null) {
            return "none";
        } else if (isProductDev) {
            return inetAddr.getHostAddress();
        }

        String address;
        if (inetAddr instanceof Inet4Address) {
            address = inetAddr.getHostAddress().replaceAll("[0-9]*\\.", "*.");
        } else if (inetAddr instanceof Inet6Address) {
            address = inetAddr.getHostAddress().replaceAll("[0-9a-fA-F]*:", "*:");
        } else {
            address = "($i)";
        }
        return address;
    }

    // Keeps only the fourth and fifth octets of a valid MAC address.
    public static String maskMac(String address) {

        String replacedAddress = "";

        if (address == null) {
            return replacedAddress;
        } else if (isProductDev) {
            return address;
        }

        if (isValidMac(address)) {
            // For "11:22:33:44:55:66", chars 9..13 are "44:55", giving "($m)44:55"; a string
            // failing isValidMac is returned unchanged.
            replacedAddress = "($m)" + address.substring(9, 14);
        } else {
            replacedAddress = address;
        }

        return replacedAddress;
    }

    public static String maskText(String text) {

        if (text == null) {
            return "";
        }
        if (isProductDev) {
            return text;
        }

        int length = text.length();

        // For lengths above 10, "abcdefghijkl" gives "a**d*...jkl". Lengths 8..10 keep two
        // trailing chars ("abcdefgh" gives "a**d*...gh"), lengths 6..7 give "a*...ef", lengths
        // 4..5 give "a*", and shorter text is unchanged.
        if (length > 10) {
            return text.substring(0, 1) + "**" + text.substring(3, 4) + "*..." + text.substring(length - 3, length);
        } else if (length > 7) {
            return text.substring(0, 1) + "**" + text.substring(3, 4) + "*..." + text.substring(length - 2, length);
        } else if (length > 5) {
            return text.substring(0, 1) + "*..." + text.substring(length - 2, length);
        } else if (length > 3) {
            return text.substring(0, 1) + "*";
        }

        return text;
    }

    public static String maskPid(int pid) {
        if (isProductDev) {
            return String.valueOf(pid);
        } else {
            // Keeps the last two decimal digits: 12345 gives "($p)45".
            return "($p)" + pid % 100;
        }
    }

    public static void loadVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Any failed lookup leaves the version name empty rather than stale.
            versionName = "";
        }
    }

    public static void warn(String tag, String method, String log) {
        String logTag = "[MCF_DS]_" + tag;
        String message = method + " - " + log;
        Log.w(logTag, message);
    }

    public static void warnWithThrowable(String tag, String method, String log, Exception exception) {
        String logTag = "[MCF_DS]_" + tag;
        String message = method + " - " + log;
        // Passes the exception so Log prints its stack trace; nothing goes to the buffer.
        Log.w(logTag, message, exception);
    }
}
