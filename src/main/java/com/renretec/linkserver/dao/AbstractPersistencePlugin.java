/*
 * Base type for persistence plugins that joins BasePlugin behavior with the PersistencePlugin
 * interface and adds no members.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.plugin.BasePlugin;
import com.renretec.aggregate.common.plugin.PersistencePlugin;

public abstract class AbstractPersistencePlugin extends BasePlugin implements PersistencePlugin  {
  
}
