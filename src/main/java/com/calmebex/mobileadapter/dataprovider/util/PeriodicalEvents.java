/*
 * Queues JSON events for polling: an event with a positive period in seconds is repeated, and any
 * other event is delivered once. getEvents drains the one-shot queue, then adds each periodic
 * event whose due time has passed and reschedules it. All public methods are synchronized on the
 * instance, and clean drops only the periodic events.
 */
package com.calmebex.mobileadapter.dataprovider.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.ArrayList;
import java.util.List;

public class PeriodicalEvents {
    static class PeriodicalEvent {
        long nextSend = 0;
        public final JsonNode event;
        final long period;
        public PeriodicalEvent(JsonNode event, int period) {
            this.event = event;
            this.period = period;
        }
    }

    private final List<PeriodicalEvent> periodical = new ArrayList<>();
    private List<JsonNode> once = new ArrayList<>();

    public synchronized void addEvent(JsonNode event, int period) {
        if (period > 0)
            periodical.add(new PeriodicalEvent(event, period));
        else
            once.add(event);
    }

    public synchronized void clean() {
        periodical.clear();
    }
    public synchronized JsonNode getEvents() {
        ArrayNode result = JsonNodeFactory.instance.arrayNode();
        for (JsonNode notesend : once)
            result.add(notesend);
        once = new ArrayList<>();

        long current = System.currentTimeMillis();

        for (PeriodicalEvent ev : periodical) {
            // nextSend starts at 0, so a new periodic event goes out on the next poll; with a
            // period of 30 at time T it is next due after T + 30000 ms.
            if (ev.nextSend < current) {
                result.add(ev.event);
                ev.nextSend = current + ev.period * 1000;
            }
        }

        return result;
    }
}
