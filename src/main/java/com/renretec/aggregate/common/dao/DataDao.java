package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.data.Data;

import java.util.List;

/**
 * Stores blocks of binary data referred to from tables.
 */
public interface DataDao
{
  Data getData(long id) throws DaoException;
  
  void saveOrUpdateData(Data data) throws DaoException;
  
  void deleteData(Data data) throws DaoException;
  
  List<Data> getAllData() throws DaoException;
}
