// Stand-in for the host platform: a basedata (reference) field property; the referenced entity is learned from the held reference. Written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private String baseEntityId;
    private IDataEntityProperty refIdProp;

    public BasedataProp(String name) { super(name); }
    public BasedataProp(String name, String baseEntityId, Object sampleId) {
        super(name);
        this.baseEntityId = baseEntityId;
        this.refIdProp = sampleId == null || sampleId instanceof Number ? new LongProp("id") : new TextProp("id");
    }

    public String getBaseEntityId() { return baseEntityId == null || baseEntityId.isEmpty() ? name : baseEntityId; }
    public IDataEntityProperty getRefIdProp() { return refIdProp == null ? new LongProp("id") : refIdProp; }
    public IDataEntityType getComplexType() { return EntityMetadataCache.getDataEntityType(getBaseEntityId()); }
    public IDataEntityType getComplexType(Object dataEntity) { return getComplexType(); }
    /** the field's own lookup filter: the stand-in's fields carry none */
    public kd.bos.entity.filter.FilterBuilder buildCoreFilter(kd.bos.entity.datamodel.IDataModel model) { return new kd.bos.entity.filter.FilterBuilder(null); }
}
