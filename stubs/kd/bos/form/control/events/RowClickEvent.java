// Stand-in for the host platform: a click on an entry grid row. Written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    public RowClickEvent(Object source) {
        super(source);
    }
}
