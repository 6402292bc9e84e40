// Stand-in for the host platform: the control of a field of a form; knows its property through the form's data. Written from this project's calls.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    /** the field's property as learned from the form's bill (a plain property when none is known yet) */
    public IDataEntityProperty getProperty() {
        IDataEntityProperty p = view == null ? null : view.getModel().getProperty(key);
        return p != null ? p : new DynamicProperty(key);
    }
}
