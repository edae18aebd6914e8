/*
 * Stores a latitude and longitude pair with value-based equality.
 */
package com.renretec.aggregate.common.data;

/**
 * A point on the earth in degrees.
 */
public class Location implements java.io.Serializable
{
  private double latitude;
  private double longitude;
  
  public Location()
  {
  }
  
  public Location(double latitude, double longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }
  
  public double getLatitude()
  {
    return latitude;
  }
  
  public void setLatitude(double latitude)
  {
    this.latitude = latitude;
  }
  
  public double getLongitude()
  {
    return longitude;
  }
  
  public void setLongitude(double longitude)
  {
    this.longitude = longitude;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof Location))
    {
      return false;
    }
    Location other = (Location) obj;
    // Double.compare makes NaN equal to NaN and 0.0 different from -0.0, unlike ==. hashCode goes
    // through Double.hashCode with the same bit-level view, so equal locations hash alike.
    return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
  }
  
  @Override
  public int hashCode()
  {
    return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
  }
  
  @Override
  public String toString()
  {
    // Latitude comes first, then a comma, then longitude, e.g. "10.5,-3.25".
    return latitude + "," + longitude;
  }
}
