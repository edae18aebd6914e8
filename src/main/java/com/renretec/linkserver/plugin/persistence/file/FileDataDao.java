/*
 * Fills the data DAO contract without storing anything. A lookup by id gives null, saves and
 * deletes return with no effect, and the full listing is a new empty list on each call.
 */
package com.renretec.linkserver.plugin.persistence.file;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DataDao;

import java.util.LinkedList;
import java.util.List;

public class FileDataDao implements DataDao {

    @Override
    public Data getData(long id) throws DaoException {
        return null;
    }

    @Override
    public void saveOrUpdateData(Data data) throws DaoException {

    }

    @Override
    public void deleteData(Data data) throws DaoException {

    }

    @Override
    public List<Data> getAllData() throws DaoException {
        return new LinkedList<>();
    }
}
