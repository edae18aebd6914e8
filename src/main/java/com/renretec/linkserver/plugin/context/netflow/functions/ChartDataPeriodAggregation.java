/*
 * Re-buckets time-ordered chart rows into fixed steps of the given period, sums the values in each
 * step and emits each total at the step's end time. Steps with no data get zero rows. Rows are
 * [Timestamp, Long] or [series, Timestamp, Long], and output keeps that shape. Unlike the adaptive
 * variant, the first row is also emitted on its own before any bucket.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.interfaces.ChartDataAggregationInterface;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ChartDataPeriodAggregation implements ChartDataAggregationInterface {

    /**
     * Output accumulates in this field, which process never clears, so a second call on the same
     * instance appends after the rows of the first.
     */
    private final List result = new ArrayList();
    /**
     * Bucket length in milliseconds; null makes process return its input unchanged.
     */
    private final Long period;

    public ChartDataPeriodAggregation(Long period) {
        this.period = period;
    }


    @Override
    public List aggregateData(List list) {
        return process(list);
    }

    /**
     * Example, period 60000 with rows (0,5), (20000,3), (150000,4): output is [0,5], then
     * [60000,8] for the first bucket, then [120000,0] for the empty step before the carried row's
     * bucket.
     */
    private List process(List list) {
        if (list == null || list.isEmpty() || period == null)
            return list;

        // Rows are consumed from a queue copy, so the caller's list stays intact for the fallback
        // return.
        Queue<Object> queue = new LinkedList(list);

        try {
            Object[] keys = (Object[])queue.remove();
            Data calculatingData = new Data(keys);
            result.add(calculatingData.toArray());
            long timePoint = calculatingData.getX();

            while (!queue.isEmpty()) {
                keys = (Object[])queue.remove();
                Data nextData = new Data(keys);
                calculatingData.setX(nextData);

                // Once the queue is empty, the last removed row is not summed in this loop; it is
                // carried into the total by addY below.
                while (!queue.isEmpty() && nextData.getX() < (timePoint + period)) {
                    if (nextData.getX() < timePoint)
                        NetFlowContextPlugin.LOGGER.warn("Error preparing data sequence with query !!!");

                    if (calculatingData.seriesIsEquals(nextData)) {
                        calculatingData.addY(nextData);
                        keys = (Object[])queue.remove();
                        nextData = new Data(keys);
                    } else {
                        result.add(calculatingData.toArray());
                        result.add(nextData.toArray());
                        calculatingData.setX(nextData);
                        calculatingData.clearY();
                        timePoint = calculatingData.getX();

                        break;
                    }
                }
                timePoint += period;
                calculatingData.setX(timePoint);
                result.add(calculatingData.toArray());
                calculatingData.clearY();
                calculatingData.addY(nextData);

                // Each bucket end passed without rows emits a zero total until the carried row's
                // bucket is reached; the total is zeroed before each such row.
                while (nextData.getX() >= (timePoint + period)) {
                    timePoint += period;
                    calculatingData.setX(timePoint);
                    calculatingData.clearY();
                    result.add(calculatingData.toArray());
                }
            }
        } catch (Exception ex) {
            NetFlowContextPlugin.LOGGER.debug(ex);
            return list;
        }

        return result;
    }

    private class Data implements Cloneable {

        private Object series = null;
        private long x;
        private Long y;

        public Data(Object[] keys) {
            if (keys[0] instanceof Timestamp) {
                x = ((Timestamp)keys[0]).getTime();
                y = (Long)keys[1];
            } else {
                series = keys[0];
                x = ((Timestamp)keys[1]).getTime();
                y = (Long)keys[2];
            }
        }

        @Override
        public Data clone() throws CloneNotSupportedException {
            Data obj = (Data) super.clone();
            obj.series = series;
            obj.x = x;
            obj.y = y;

            return obj;
        }

        public void setX(Data data) {
            x = data.getX();
        }

        public void setX(long x) {
            this.x = x;
        }

        public void clearY() {
            y = 0l;
        }

        public boolean seriesIsEquals(Data data) {
            if (series != null && !series.equals(data.series))
                return false;
            else if (series == null && data.series != null)
                return false;

            return true;
        }

        public boolean addY(Data data) {
            y += data.y;
            return true;
        }

        public Object[] toArray() {
            List values = new ArrayList(4);
            if (series != null)
                values.add(series);
            values.add(new Timestamp(x));
            values.add(y);
            return values.toArray();
        }

        public long getX() {
            return x;
        }
    }
}
