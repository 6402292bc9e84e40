/*
 * Builds a PluginProxy for the over-issue control hook under the key
 * IM_BACKFLUSHOVERISSURECONTRL_EXT, creating a new MftBackFlushOverissurecontrlExt as the default
 * implementation on each call.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import kd.bos.extplugin.PluginProxy;

public class IBackFlushOverContrlMapper {
    
    public static PluginProxy<IMftBackFlushOverissurecontrlExt> genExtPluginxy() {
        IMftBackFlushOverissurecontrlExt mftbackflushoverissurecontrlext = new MftBackFlushOverissurecontrlExt();
        return PluginProxy.create(mftbackflushoverissurecontrlext, IMftBackFlushOverissurecontrlExt.class, "IM_BACKFLUSHOVERISSURECONTRL_EXT", null);
        
    }

}
