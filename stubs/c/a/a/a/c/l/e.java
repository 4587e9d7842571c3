// Stands in for the Play services client settings type that wearable.WearableClientFactory passes on.
package c.a.a.a.c.l;

public class e {
}
