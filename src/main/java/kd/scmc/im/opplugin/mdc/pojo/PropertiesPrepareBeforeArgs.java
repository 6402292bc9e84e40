/*
 * Holds the property mapping that is passed to extensions. The constructor and the setter store
 * the given map itself, so the caller and the holder share one map: an extension can change it in
 * place, or replace it through the setter.
 */
package kd.scmc.im.opplugin.mdc.pojo;

import java.util.Map;

/**
 * Argument of POM_MFTMANUINBILL_ADDPROPERTIES_EXT: the property mapping (in-bill field to
 * receipt field) that the push of process-outsourcing receipts carries over.
 */
public class PropertiesPrepareBeforeArgs {

    private Map<String, String> propertiesMapping;

    public PropertiesPrepareBeforeArgs(Map<String, String> propertiesMapping) {
        this.propertiesMapping = propertiesMapping;
    }

    public Map<String, String> getPropertiesMapping() {
        return propertiesMapping;
    }

    public void setPropertiesMapping(Map<String, String> propertiesMapping) {
        this.propertiesMapping = propertiesMapping;
    }
}
