/*
 * Holds the propagated outcome containers of one entity type, keyed by index, together with a date
 * interval. Each put widens that interval so it covers the dates of everything put in. A null
 * start or end means that side is unbounded. The constructor's interval must be non-null, since
 * widening reads it.
 */
package com.renretec.linkserver.aggregation;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StructuredAggregationOutcomeContainer {

    private final int entityType;
    private final Map<Integer, PropagatedAggregationOutcomeContainer> indicesWithPropagatedOutcomes = new HashMap<>();
    private DateInterval dateInterval;

    public StructuredAggregationOutcomeContainer(int entityType, DateInterval dateInterval) {
        this.entityType = entityType;
        this.dateInterval = dateInterval;
    }

    public int getEntityType() {
        return entityType;
    }

    public Map<Integer, PropagatedAggregationOutcomeContainer> getIndicesWithPropagatedOutcomes() {
        // The live map is returned, so entries added through it bypass the interval widening done
        // by putIntoIndicesWithPropagatedOutcomes.
        return indicesWithPropagatedOutcomes;
    }

    public DateInterval getDateInterval() {
        return dateInterval;
    }

    private void setDateInterval(DateInterval dateInterval) {
        this.dateInterval = dateInterval;
    }

    private void expandDateIntervalIfNecessary(DateInterval dateInterval) {
        expandDateIntervalIfNecessary(dateInterval.getStartDate(), dateInterval.getEndDate());
    }

    // A null date means an unbounded side of the interval
    private void expandDateIntervalIfNecessary(Date from, Date to) {

        boolean isUpdateRequired = false;
        Date newStartDate;
        Date oldStartDate = this.dateInterval.getStartDate();
        // A start is kept only when the new start is not earlier or the old one is already
        // unbounded. Example: old [10, 20] with new [5, 25] becomes [5, 25]; with new [12, null]
        // it becomes [10, null].
        if (from != null && (oldStartDate == null || !from.before(oldStartDate))) {
            newStartDate = oldStartDate;
        } else {
            newStartDate = from;
            isUpdateRequired = true;
        }

        Date newEndDate;
        Date oldEndDate = this.dateInterval.getEndDate();
        if (to != null && (oldEndDate == null || !to.after(oldEndDate))) {
            newEndDate = oldEndDate;
        } else {
            newEndDate = to;
            isUpdateRequired = true;
        }

        // A new DateInterval replaces the old one rather than changing it.
        if (isUpdateRequired) {
            setDateInterval(new DateInterval(newStartDate, newEndDate));
        }
    }

    public PropagatedAggregationOutcomeContainer putIntoIndicesWithPropagatedOutcomes(int index,
                                                                                      PropagatedAggregationOutcomeContainer propagatedAggregationOutcomeContainer,
                                                                                      DateInterval dateInterval) {

        expandDateIntervalIfNecessary(dateInterval);
        // Returns the container previously held at that index, or null; the interval is widened
        // even when an entry is replaced.
        return indicesWithPropagatedOutcomes.put(index, propagatedAggregationOutcomeContainer);
    }

    @Override
    public String toString() {
        return "StructuredAggregationOutcomeContainer{" +
                "dateInterval=" + dateInterval +
                ", indicesWithPropagatedOutcomes=" + indicesWithPropagatedOutcomes +
                ", entityType=" + entityType +
                '}';
    }
}
