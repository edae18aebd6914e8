/*
 * Re-buckets a time-ordered list of chart rows into equal time steps, sums the values inside each
 * step and labels each emitted total with the step's end time. A row is either [Timestamp, Long]
 * or [series, Timestamp, Long], and output rows keep the same shape. The step length comes from
 * the age of the first row, looked up through the NetFlowProcessor chain. When maxPoints is set,
 * the step is widened so that the span from the first to the last row gives at most that many
 * steps. With asSpeed, each total becomes a per-second rate.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.interfaces.ChartDataAggregationInterface;
import com.renretec.linkserver.plugin.context.netflow.processors.BaseProcessor;
import com.renretec.linkserver.plugin.context.netflow.processors.NetFlowProcessor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ChartDataAdaptiveAggregation implements ChartDataAggregationInterface {

    /**
     * When true, toArray divides each bucket total by the period in whole seconds, so 480 over a
     * 60000 ms period gives 8.
     */
    private final boolean asSpeed;
    /**
     * Upper bound on buckets across the list's time span; null keeps the storage period unchanged.
     */
    private Integer maxPoints = null;

    public ChartDataAdaptiveAggregation(boolean asSpeed){
        this.asSpeed = asSpeed;
    }

    public ChartDataAdaptiveAggregation(boolean asSpeed, Integer maxPoints){
        this.asSpeed = asSpeed;
        this.maxPoints = maxPoints;
    }


    @Override
    public List aggregateData(List list) {
        return process(list);
    }

    /**
     * Walks the rows once with an index and carries the row that ends a bucket into the next
     * total. Example, period 60000 with rows (0,5), (20000,3), (70000,4): the first bucket sums
     * 5+3 and is emitted as [60000, 8]; the loop then ends and the carried 4 is emitted as
     * [120000, 4].
     */
    private List process(List list) {
        if (list == null || list.isEmpty())
            return list;

        int index = 0;
        List result = new ArrayList();
        try {
            // The first row seeds the running total and starts the bucket grid; it is never
            // emitted alone but counted in the first bucket.
            Object[] keys = (Object[])list.get(index++);
            Data calculatingData = new Data(keys);
            long timePoint = calculatingData.getX();
            // The period stays fixed for the whole call, even though Data recomputes its own
            // storage period whenever x changes.
            long period = calculatePeriod(list);

            while (index < list.size()) {
                keys = (Object[])list.get(index++);
                Data nextData = new Data(keys);
                calculatingData.setX(nextData);

                // Consumes rows that fall before the current bucket's end. The index < list.size()
                // test stops before the last fetched row is summed, so that row reaches the total
                // through addY at the bottom of the outer loop.
                while (index < list.size() && nextData.getX() < (timePoint + period)) {
                    // A row earlier than the bucket start means the input is not sorted by time;
                    // it is only logged and is still processed.
                    if (nextData.getX() < timePoint)
                        NetFlowContextPlugin.LOGGER.warn("Error preparing data sequence with query !!!");

                    // Rows of a different series are not merged: the running total and the
                    // differing row are each emitted at their own times, the total is zeroed, and
                    // the grid restarts at that row's time.
                    if (calculatingData.seriesIsEquals(nextData)) {
                        calculatingData.addY(nextData);
                        keys = (Object[])list.get(index++);
                        nextData = new Data(keys);
                    } else {
                        result.add(calculatingData.toArray(asSpeed, period));
                        result.add(nextData.toArray(asSpeed, period));
                        calculatingData.setX(nextData);
                        calculatingData.clearY();
                        timePoint = calculatingData.getX();

                        break;
                    }
                }
                // Closes the bucket: x moves to the bucket end, the total is emitted there, and
                // the row that stopped the inner loop starts the next total.
                timePoint += period;
                calculatingData.setX(timePoint);
                result.add(calculatingData.toArray(asSpeed, period));
                calculatingData.clearY();
                calculatingData.addY(nextData);
            }
            // The bucket still holding the last row is emitted at its end as well.
            timePoint += period;
            calculatingData.setX(timePoint);
            result.add(calculatingData.toArray(asSpeed, period));
        } catch (Exception ex) {
            NetFlowContextPlugin.LOGGER.debug(ex);
            return list;
        }

        return result;
    }

    /**
     * Starts from the storage period for the first row's time. Example: a 36,000,000 ms span at
     * 60000 ms is 600 steps; with maxPoints 100 that exceeds the limit, so the period becomes
     * 36,000,000 / 100 = 360000 ms.
     */
    private long calculatePeriod(List list) {
        Object[] keys = (Object[])list.get(0);
        Data startPoint = new Data(keys);

        long period = startPoint.getStoragePeriod();

        if (maxPoints != null) {
            keys = (Object[])list.get(list.size() - 1);
            Data endPoint = new Data(keys);

            long delta = endPoint.getX() - startPoint.getX();
            long count = delta / period;
            if (count > maxPoints)
                period = delta / maxPoints;
        }

        return period;
    }

    /**
     * Mutable running bucket: x is a time in epoch milliseconds, y a summed count, series the
     * optional first column, and storagePeriod tracks x.
     */
    private class Data implements Cloneable {

        private Object series = null;
        private long x;
        private long y;
        private long storagePeriod;

        /**
         * A Timestamp in the first column marks a row without a series; otherwise the first column
         * is the series key and time and count shift one place right. Other types throw
         * ClassCastException.
         */
        public Data(Object[] keys) {
            if (keys[0] instanceof Timestamp) {
                x = ((Timestamp)keys[0]).getTime();
                y = (Long)keys[1];
            } else {
                series = keys[0];
                x = ((Timestamp)keys[1]).getTime();
                y = (Long)keys[2];
            }
            storagePeriod = calculateStoragePeriodForTime(x);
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
            storagePeriod = calculateStoragePeriodForTime(x);
        }

        public void setX(long x) {
            this.x = x;
            storagePeriod = calculateStoragePeriodForTime(x);
        }

        public void clearY() {
            y = 0l;
        }

        /**
         * Matches when both series are null, or when they are equal by equals.
         */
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

        /**
         * The value is integer-divided under asSpeed, so fractions of a unit per second are
         * dropped.
         */
        public Object[] toArray(boolean asSpeed, long period) {
            List values = new ArrayList(4);
            if (series != null)
                values.add(series);
            values.add(new Timestamp(x));
            if (asSpeed)
                values.add(y / (period / 1000));
            else
                values.add(y);
            return values.toArray();
        }

        public long getX() {
            return x;
        }

        public long getStoragePeriod() {
            return storagePeriod;
        }

        /**
         * Walks the chain from the first processor, adding each processor's period to a running
         * total until that total reaches the point's age (now minus time) or the chain ends. The
         * result is the parent period of the last visited processor that has a parent, or the
         * first processor's own period if none has one. It is never below 60000 ms.
         */
        private Long calculateStoragePeriodForTime(long time) {
            long diff = System.currentTimeMillis() - time;
            long cnt = 0l;
            Long period = 0l;
            BaseProcessor processor = NetFlowProcessor.getFirstProcessor();
            period = processor.getPeriod();
            do {
                if (processor.getParentProcessor() != null)
                    period = processor.getParentProcessor().getPeriod();

                cnt += processor.getPeriod();
                processor = processor.getNextProcessor();
            } while (processor != null && cnt < diff);

            if (period < 60000)
                period = 60000l;

            return period;
        }
    }
}
