// Stand-in for the host platform: the entry of a bill that holds source links (its "<entry>_lk" rows). Written from this project's calls.
package kd.bos.entity;

public class LinkSetItemElement {
    private final String parentEntityKey;

    public LinkSetItemElement(String parentEntityKey) {
        this.parentEntityKey = parentEntityKey;
    }

    public String getParentEntityKey() {
        return parentEntityKey;
    }
}
