/*
 * Result that also carries an integer count.
 */
package wearable;

import com.google.android.gms.common.api.Result;

@Deprecated
public interface CountResult extends Result {
    int getCount();
}
