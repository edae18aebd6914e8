/*
 * Fits a straight line or a power curve to one series of an XY dataset by least squares. Both
 * public methods sum the usable items, in plain values for the line or in logarithms for the power
 * curve, and pass the sums to fit, which solves for intercept and slope and throws when the fit is
 * undefined.
 */
package com.renretec.aggregate.common.widget.chart.util;

import org.jfree.data.xy.XYDataset;

/**
 * Least squares fits of a series of an XY dataset, for the trend lines of charts. Items without a
 * finite value are left out, so gaps in the data do not spoil the fit.
 */
public class Regression
{
  /**
   * The line y = a + b * x fitting the series: {a, b}.
   */
  public static double[] getOLSRegression(XYDataset data, int series)
  {
    int n = data.getItemCount(series);
    double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
    int count = 0;
    
    for (int i = 0; i < n; i++)
    {
      double x = data.getXValue(series, i);
      double y = data.getYValue(series, i);
      // Skipped items are not counted, so count may be below n.
      if (!isFinite(x) || !isFinite(y))
      {
        continue;
      }
      sumX += x;
      sumY += y;
      sumXX += x * x;
      sumXY += x * y;
      count++;
    }
    
    return fit(count, sumX, sumY, sumXX, sumXY);
  }
  
  /**
   * The curve y = a * x ^ b fitting the series (items with a positive x and y only): {a, b}.
   */
  public static double[] getPowerRegression(XYDataset data, int series)
  {
    int n = data.getItemCount(series);
    double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
    int count = 0;
    
    for (int i = 0; i < n; i++)
    {
      double x = data.getXValue(series, i);
      double y = data.getYValue(series, i);
      // Logarithms need positive values, so items at or below zero are skipped as well.
      if (!isFinite(x) || !isFinite(y) || x <= 0 || y <= 0)
      {
        continue;
      }
      // Fitting ln y = ln a + b ln x turns the power curve into a line: points (1, 2) and (2, 8)
      // give b 2 and ln a = ln 2, so y = 2 x^2.
      double lx = Math.log(x);
      double ly = Math.log(y);
      sumX += lx;
      sumY += ly;
      sumXX += lx * lx;
      sumXY += lx * ly;
      count++;
    }
    
    double[] line = fit(count, sumX, sumY, sumXX, sumXY);
    // The fitted intercept is ln a, so exp recovers a.
    return new double[] { Math.exp(line[0]), line[1] };
  }
  
  private static double[] fit(int count, double sumX, double sumY, double sumXX, double sumXY)
  {
    // Fewer than two usable items throw, including a series whose items were all skipped.
    if (count < 2)
    {
      throw new IllegalArgumentException("Not enough data for a regression: " + count + " items");
    }
    // Zero when every x is equal: two items at x 3 give 2 * 18 - 6 * 6 = 0.
    double denominator = count * sumXX - sumX * sumX;
    if (denominator == 0)
    {
      throw new IllegalArgumentException("Regression is undefined: all items have the same x");
    }
    // For (0, 1), (1, 3), (2, 5): count 3, sumX 3, sumY 9, sumXX 5, sumXY 13, so b = (39 - 27) / 6
    // = 2 and a = (9 - 6) / 3 = 1.
    double b = (count * sumXY - sumX * sumY) / denominator;
    double a = (sumY - b * sumX) / count;
    return new double[] { a, b };
  }
  
  private static boolean isFinite(double value)
  {
    return !Double.isNaN(value) && !Double.isInfinite(value);
  }
}
