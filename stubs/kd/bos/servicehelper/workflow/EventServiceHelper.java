// Stand-in for the host platform: fires a business event: records it in the Journal and runs the plug-ins registered (kind event) for its number. Written from this project's calls.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.host.Journal;
import kd.bos.host.Registry;

public final class EventServiceHelper {
    private EventServiceHelper() {}

    public static void triggerEventSubscribe(String eventNumber, String source) {
        dispatch(new KDBizEvent(eventNumber, source));
    }

    /** Host side: hands the event to every registered subscriber, in order; gives back their answers (null for a failed one). */
    public static List<Object> dispatch(KDBizEvent event) {
        Journal.add("event", event.getEventNumber() + " " + event.getSource());
        List<Object> results = new ArrayList<>();
        List<IEventServicePlugin> plugins = Registry.create("event", event.getEventNumber());
        if (plugins.isEmpty()) Journal.add("event", event.getEventNumber() + ": no subscriber");
        for (IEventServicePlugin p : plugins) {
            // the event centre runs each subscriber on its own: a failing one is recorded and does not reach the publisher
            try {
                Object r = p.handleEvent(event);
                Journal.add("event", p.getClass().getSimpleName() + " -> " + r);
                results.add(r);
            } catch (RuntimeException e) {
                Journal.add("event", p.getClass().getSimpleName() + " failed: " + e);
                results.add(null);
            }
        }
        return results;
    }
}
