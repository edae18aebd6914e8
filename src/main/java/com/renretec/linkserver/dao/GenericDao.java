/*
 * Data-access contract for HQL selects (optionally capped and with named parameters), native SQL
 * updates and selects, and saving lists of beans, with each failure reported as DaoException.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.List;
import java.util.Map;

public interface GenericDao extends Dao {

  List   executeHqlSelectQuery(String hqlQuery) throws DaoException;

  List   executeHqlSelectQuery(String hqlQuery, int maxResults, Map<String, Object> parameters) throws DaoException;

  int    executeNativeUpdateQuery(String sqlQuery) throws DaoException;

  DataTable executeNativeSelectQuery(String sqlQuery) throws DaoException;

  void   save(List beans) throws DaoException;

  void   save(String hqlUpdateQuery, List beans) throws DaoException;
}
