// Stand-in for the host platform: the control of a basedata field; keeps the beforeF7Select listeners. (Here it extends TextEdit so one control serves a field whatever its kind.) Written from this project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends TextEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { if (!f7Listeners.contains(l)) f7Listeners.add(l); }
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() { return f7Listeners; }

    @Override public IDataEntityProperty getProperty() {
        IDataEntityProperty p = super.getProperty();
        return p instanceof BasedataProp ? p : new BasedataProp(key);
    }

    /** the entity the lookup list shows */
    public String getBaseEntityId() { return ((BasedataProp) getProperty()).getBaseEntityId(); }
}
