package app.media.monitor;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Fills the policy sets from a received policy list.
 * Each item is {package name, policy type}: 3 = no-resume, 4 = session blocked.
 */
public class ListedMediaPolicy extends MediaPolicy {
    @Override
    public void parsePolicyList(ArrayList<String[]> policyList) {
        // Each item needs at least two elements. A non-numeric type throws NumberFormatException
        // and stops the parse. Negative types and empty names are skipped, and types other than 3
        // and 4 are ignored.
        for (String[] pkg : policyList) {
            final int policyType = Integer.parseInt(pkg[1]);
            final String pkgName = pkg[0];

            if ( (policyType < 0) || pkgName.isEmpty()) continue;

            HashSet<String> targetSet = null;
            switch (policyType) {
                case 3:
                    targetSet = noResumeSet; break;

                case 4:
                    targetSet = blockedSessionSet; break;
            }
            if ( targetSet != null )
                targetSet.add(pkgName);
        }
    }
}
