// Stands in for the IMS library's com.sec.ims.cmc.CmcCallInfo.
package com.sec.ims.cmc;

public class CmcCallInfo {
    private final int cmcCallState;

    public CmcCallInfo(int cmcCallState) {
        this.cmcCallState = cmcCallState;
    }

    public int getCmcCallState() {
        return cmcCallState;
    }
}
