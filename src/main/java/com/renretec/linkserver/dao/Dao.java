package com.renretec.linkserver.dao;

/**
 * Marker of the server's data access objects.
 */
public interface Dao
{
}
