// Stand-in for the host platform: a business event about bills of one entity (their ids as business keys). Written from this project's calls.
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {
    private String entityNumber;
    private List<String> businesskeys = new ArrayList<>();

    public EntityEvent(String eventNumber, String source, String entityNumber, List<String> businesskeys) {
        super(eventNumber, source);
        this.entityNumber = entityNumber;
        if (businesskeys != null) this.businesskeys = businesskeys;
    }

    public String getEntityNumber() { return entityNumber; }
    public List<String> getBusinesskeys() { return businesskeys; }
}
