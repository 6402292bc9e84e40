// Stand-in for the host platform: a business event handed to subscribers (number, id, JSON source). Written from this project's calls.
package kd.bos.bec.model;

import java.util.concurrent.atomic.AtomicLong;

public class KDBizEvent {
    private static final AtomicLong IDS = new AtomicLong();

    private final Long eventId = IDS.incrementAndGet();
    private String eventNumber;
    private String source;

    public KDBizEvent(String eventNumber, String source) {
        this.eventNumber = eventNumber;
        this.source = source;
    }

    public Long getEventId() { return eventId; }
    public String getEventNumber() { return eventNumber; }
    public String getSource() { return source; }
}
