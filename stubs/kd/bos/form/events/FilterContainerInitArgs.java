// Stand-in for the host platform: the filterContainerInit event of a list. Written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent e) {
        super(source);
        this.filterContainerInitEvent = e;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() { return filterContainerInitEvent; }
}
