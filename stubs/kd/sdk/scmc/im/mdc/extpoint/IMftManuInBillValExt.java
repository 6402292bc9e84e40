// Stand-in for the host platform: extension point IM_MANUINBILLVAL_EXT switching in-bill checks on/off. Written from this project's calls.
package kd.sdk.scmc.im.mdc.extpoint;

import java.util.Map;

public interface IMftManuInBillValExt {
    Map<String, Boolean> manuInBillVal();
}
