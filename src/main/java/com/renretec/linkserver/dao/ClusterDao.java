/*
 * Stores, lists and clears cluster node heartbeat rows through the inherited HibernateDao helpers,
 * addressing them by the entity name ag_heartbeat rather than by a mapped class.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.ClusterNodeStatus;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public class ClusterDao extends HibernateDao
{
  
  public static final String DATABASE_TABLE_NAME = "ag_heartbeat";
  
  public ClusterDao(DaoFactory factory)
  {
    super(factory);
  }
  
  public void updateNoteStatus(ClusterNodeStatus status) throws DaoException
  {
    saveOrUpdate(DATABASE_TABLE_NAME, status, true, true);
  }
  
  public List<ClusterNodeStatus> getNodeStatuses() throws DaoException
  {
    return executeCriteriaSelectQuery(DetachedCriteria.forEntityName(DATABASE_TABLE_NAME), null);
  }
  
  
  public void resetHeartbeat() throws DaoException
  {
    // Removes every heartbeat row with one bulk HQL delete.
    executeHqlUpdateQuery("delete from " + DATABASE_TABLE_NAME);
  }
}
