package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.List;
import java.util.Map;

/**
 * Runs queries and saves objects bypassing the typed data access objects.
 */
public interface GenericDao
{
  List executeHqlSelectQuery(String hqlQuery) throws DaoException;
  
  /**
   * maxResults limits the rows returned (negative for no limit); parameters fill the named
   * placeholders of the query.
   */
  List executeHqlSelectQuery(String hqlQuery, int maxResults, Map<String, Object> parameters) throws DaoException;
  
  List<Object[]> executeSelectQuery(String sqlQuery) throws DaoException;
  
  DataTable executeNativeSelectQuery(String sqlQuery) throws DaoException;
  
  int executeNativeUpdateQuery(String sqlQuery) throws DaoException;
  
  void save(List beans) throws DaoException;
  
  /**
   * Saves the beans as entities of the named mapping.
   */
  void save(String entityName, List beans) throws DaoException;
}
