/*
 * Adds interpolated points to a wrapped JFreeChart XYSeries so that it gains a point at every x of
 * another series that falls inside its own x range. synchronizing() first calls substraction(),
 * which runs findXValue() once for each item of the other series. findXValue() locates the nearest
 * lower and upper neighbours in this series and records them in an XYDataContainer.
 * synchronizing() then interpolates y linearly between those neighbours and adds the new point to
 * the wrapped series, which is modified in place.
 */
package com.renretec.aggregate.common.widget.chart.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class StackedXYSeries
{
    private final XYSeries series;

    public StackedXYSeries(XYSeries series)
    {
        this.series = series;
    }

    /**
     * Get StackedXYSeries collection by XYSeries
     * 
     * @param collection XYSeries collection
     * @return StackedXYSeries collection
     */
    public static Collection<StackedXYSeries> convertFromXYSeries(Collection<XYSeries> collection)
    {
        // A HashSet keeps no order, and because equals is not overridden each new wrapper is
        // distinct, so no input series is dropped.
        Collection<StackedXYSeries> result = new HashSet<StackedXYSeries>();

        for (XYSeries series : collection)
        {
            result.add(new StackedXYSeries(series));

        }

        return result;
    }

    /**
     * Return StackedXYSeries represented as XYSeries
     * 
     * @return XYSeries
     */
    public XYSeries getXYSeries()
    {
        return series;
    }

    /**
     * Function synchronizes two different series
     * 
     * @param syncSeries insertion series
     */
    public void synchronizing(StackedXYSeries syncSeries)
    {
        // All gaps are collected before anything is added, so each interpolation uses only the
        // original points of this series and never a point inserted earlier in this loop.
        LinkedList<XYDataContainer> substractionItems = substraction(syncSeries);
        for (XYDataContainer item : substractionItems)
        {

            Number x1 = item.getFirst().getX();
            Number y1 = item.getFirst().getY();
            Number x2 = item.getLast().getX();
            Number y2 = item.getLast().getY();
            Number x = item.getCurrent().getX();

            // Linear interpolation between the two neighbours: with neighbours (0,10) and (10,30)
            // and x = 4, y = (30-10)*(4-0)/(10-0)+10 = 18.
            Number y = ((y2.doubleValue() - y1.doubleValue()) * (x.doubleValue() - x1.doubleValue()))
                    / (x2.doubleValue() - x1.doubleValue()) + y1.doubleValue();

            // The new point takes the number types of the lower neighbour: Long truncates, so 18.7
            // becomes 18, and in other cases y stays a Double while x keeps its original object.
            if (x1 instanceof Float)
            {
                x = new Float(x.doubleValue());
            }

            else if (x1 instanceof Long)
            {
                x = new Long(x.longValue());
            }

            if (y1 instanceof Float)
            {
                y = new Float(y.doubleValue());
            }

            else if (y1 instanceof Long)
            {
                y = new Long(y.longValue());
            }

            series.add(new XYDataItem(x, y));

        }

    }

    /**
     * Subsitution of other series
     * 
     * @param syncSeries insertion series
     * @return difference between series
     */
    private LinkedList<XYDataContainer> substraction(StackedXYSeries syncSeries)
    {
        LinkedList<XYDataContainer> result = new LinkedList<XYDataContainer>();
        // Only items whose x lies strictly between two points of this series come back; exact
        // matches and points outside the range are skipped.
        for (Object o : syncSeries.getXYSeries().getItems())
        {
            XYDataItem item = (XYDataItem) o;
            XYDataContainer data = findXValue(item);
            if (data.isEmpty())
            {
                result.add(data);
            }
        }

        return result;
    }

    /**
     * Finding XYDataItem by value
     * 
     * @param item target item
     * @return XYDataContainer with additional information
     */
    private XYDataContainer findXValue(XYDataItem item)
    {
        // The flag starts false and becomes true only once both neighbours are known, so an exact
        // match, an x below the first item (first still null) or an x beyond the last item all
        // return false.
        XYDataContainer result = new XYDataContainer(item);
        result.setEmpty(false);
        double xValue = item.getXValue();
        // The walk follows stored order and stops at the first larger x, so the neighbours are
        // correct only if the series is in ascending x order.
        for (Object o1 : series.getItems())
        {
            XYDataItem item1 = (XYDataItem) o1;
            double x = item1.getXValue();
            if (x == xValue)
            {
                return result;
            }

            else if (x < xValue)
            {
                // This is overwritten on each smaller x, so it ends as the nearest lower
                // neighbour.
                result.setFirst(item1);
            }

            else
            {
                result.setLast(item1);
                result.setEmpty(result.getFirst() != null);
                return result;
            }
        }

        return result;
    }

    /**
     * Neighbouring items of an item missing from this series
     */
    private class XYDataContainer
    {

        private XYDataItem first = null;
        private final XYDataItem current;
        /**
         * This placeholder is always replaced before the flag can become true, so interpolation
         * never reads it.
         */
        private XYDataItem last = new XYDataItem(0, 0);
        private boolean empty = true;

        public XYDataContainer(XYDataItem current)
        {
            this.current = current;
        }

        public XYDataItem getFirst()
        {
            return first;
        }

        public void setFirst(XYDataItem first)
        {
            this.first = first;

        }

        public XYDataItem getLast()
        {
            return last;
        }

        public void setLast(XYDataItem later)
        {
            last = later;
        }

        public boolean isEmpty()
        {
            return empty;
        }

        public void setEmpty(boolean contains)
        {
            this.empty = contains;
        }

        public XYDataItem getCurrent()
        {
            return current;
        }

    }
}
