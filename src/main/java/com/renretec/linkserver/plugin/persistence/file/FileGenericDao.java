/*
 * Answers every query and save with no storage behind it. The query text, result limit and
 * parameters are never read. The select methods give a new empty list or an empty DataTable, and
 * the saves return at once.
 */
package com.renretec.linkserver.plugin.persistence.file;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.GenericDao;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FileGenericDao implements GenericDao {

    @Override
    public List executeHqlSelectQuery(String query) throws DaoException {
        return new LinkedList<>();
    }

    @Override
    public List executeHqlSelectQuery(String query, int maxResults, Map<String, Object> params) throws DaoException {
        return new LinkedList<>();
    }

    @Override
    public List<Object[]> executeSelectQuery(String query) throws DaoException {
        return new LinkedList<>();
    }

    @Override
    public int executeNativeUpdateQuery(String query) throws DaoException {
        // A count of zero tells the caller that no rows changed.
        return 0;
    }

    @Override
    public DataTable executeNativeSelectQuery(String query) throws DaoException {
        // Unlike the file factory's statistics methods, this returns an empty table rather than
        // null, so callers can read it without a null check.
        return new DataTable();
    }

    @Override
    public void save(List objects) throws DaoException {

    }

    @Override
    public void save(String tableName, List objects) throws DaoException {

    }
}
