package com.renretec;

import com.renretec.aggregate.common.datatable.TestDataTableFilter;
import com.renretec.linkserver.action.TestEditPropertiesAction;
import com.renretec.linkserver.action.TestRegisterUserAction;
import com.renretec.linkserver.client.TestClientController;
import com.renretec.linkserver.cluster.TestHeartbeatPortWhenEventStorageIsDisabled;
import com.renretec.linkserver.config.TestConfig;
import com.renretec.linkserver.context.TestEventsContext;
import com.renretec.linkserver.context.TestLinkServerContextManager;
import com.renretec.linkserver.context.TestRootContext;
import com.renretec.linkserver.context.TestServerContext;
import com.renretec.linkserver.context.TestServerContextManager;
import com.renretec.linkserver.context.TestUtilitiesContext;
import com.renretec.linkserver.dao.TestDataTableDao;
import com.renretec.linkserver.dao.TestEventDao;
import com.renretec.linkserver.device.TestFunctionInitialParameters;
import com.renretec.linkserver.granulation.EditableChildContextGranulationTests;
import com.renretec.linkserver.group.TestGroups;
import com.renretec.linkserver.group.TestNestedGroups;
import com.renretec.linkserver.module.TestModulesManager;
import com.renretec.linkserver.plugin.context.alerts.TestCreateAlertAction;
import com.renretec.linkserver.plugin.context.queries.TestParameterizerFactory;
import com.renretec.linkserver.plugin.context.queries.sql.TestParser;
import com.renretec.linkserver.user.TestUser;
import com.renretec.linkserver.user.TestUsersContext;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The first commit's own tests that stand in src/main/java and need no outside host or device;
 * those of the server run it behind the licence check through the test support.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ TestDataTableFilter.class,
    TestUser.class,
    TestUsersContext.class,
    TestEditPropertiesAction.class,
    TestRegisterUserAction.class,
    TestLinkServerContextManager.class,
    TestUtilitiesContext.class,
    TestEventsContext.class,
    TestRootContext.class,
    TestServerContext.class,
    TestServerContextManager.class,
    TestClientController.class,
    TestConfig.class,
    TestDataTableDao.class,
    TestEventDao.class,
    TestFunctionInitialParameters.class,
    EditableChildContextGranulationTests.class,
    TestGroups.class,
    TestNestedGroups.class,
    TestModulesManager.class,
    com.renretec.linkserver.query.sql.TestStringReplacementHelper.class,
    TestCreateAlertAction.class,
    TestParameterizerFactory.class,
    TestParser.class,
    com.renretec.linkserver.plugin.context.queries.sql.TestStringReplacementHelper.class,
    TestHeartbeatPortWhenEventStorageIsDisabled.class })
public class FirstCommitTests
{
}
