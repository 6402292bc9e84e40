// Stand-in for the host platform: a business-event subscriber. Written from this project's calls.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    /** Handles the event; by default just acknowledges it with its id. */
    default Object handleEvent(KDBizEvent event) {
        return event.getEventId();
    }
}
