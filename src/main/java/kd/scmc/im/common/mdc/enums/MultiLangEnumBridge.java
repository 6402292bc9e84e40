/*
 * Wraps one translatable message so that an enum constant can store it once and resolve it later;
 * nothing is cached, so each loadKDString call goes back to ResManager.
 */
package kd.scmc.im.common.mdc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the text, resource key and project of an enum's message, and loads the text in the
 * current language on each call.
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // The empty argument array means there are no placeholders to fill in the text.
        return ResManager.loadKDString(this.description, this.resourceID, this.systemType, new Object[0]);
    }
}
