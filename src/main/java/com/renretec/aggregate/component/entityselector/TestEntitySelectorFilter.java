/*
 * Checks that the tree built by EntitySelector lists each entity definition held by a root
 * context, and that an EntitySelectorFilter rejecting one kind of definition leaves that kind out.
 * Before each test, setUp builds a fresh root context holding one variable, one function, one
 * event and one action, and stores Parameters that expand that context and show all four kinds.
 * Each test may then set a filter, builds an EntitySelector from those parameters and reads the
 * root's direct children. Each test runs its checks through TestUtils.deferredAssert rather than
 * asserting on the test thread.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.BasicActionDefinition;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.component.ComponentFixture;
import com.renretec.aggregate.component.expressionbuilder.EmptyContext;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestEntitySelectorFilter
{
	private Parameters parameters;

	@BeforeClass
	public static void beforeClass() throws Exception
	{
		// Shared component setup runs once for the whole class, before any test.
		new ComponentFixture().setUp();
	}

	@Before
	public void setUp()
	{
		AbstractContext rootContext = new EmptyContext("", "Root");
		rootContext.addVariableDefinition(new VariableDefinition("variable", null, true, true, null, "default"));
		rootContext.addFunctionDefinition(new FunctionDefinition("function", null, null, null, "default"));
		rootContext.addEventDefinition(new EventDefinition("event", null, null, "default"));
		rootContext.addActionDefinition(new BasicActionDefinition("action"));
		DefaultContextManager<AbstractContext> defaultContextManager = new DefaultContextManager<AbstractContext>(rootContext, false);
		// Drops any event named "info" from the root context, so the event count rests only on the
		// definition added above.
		rootContext.removeEventDefinition("info");
		// Every show flag is set, so the unfiltered tree should hold all four definitions; each
		// test that sets a filter works on this same instance.
		parameters = new Parameters(null, defaultContextManager).setExpandedContext(rootContext).showVars().showFuncs().showEvents().showActions();
	}

	@Test
	public void testNoFilter() throws Throwable
	{
		EntitySelector entitySelector = new EntitySelector(parameters);
		final TreeModel model = entitySelector.getTree().getModel();
		TestUtils.deferredAssert(new Runnable()
		{
			@Override
			public void run()
			{
				List<EntityNode> children = children(model);
				// One child for each of the four definitions added in setUp.
				Assert.assertThat(children.size(), Matchers.is(4));
			}
		});
	}

	@Test
	public void testVDFilter() throws Throwable
	{
		// Only the variable check is overridden to reject; the test expects the other three kinds
		// to still pass, which shows in the count of three below.
		parameters.setFilter(new EntitySelectorFilter()
		{
			@Override
			public boolean passVariableDefinition(VariableDefinition vd)
			{
				return false;
			}
		});
		final JTree tree = new EntitySelector(parameters).getTree();
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				List<EntityNode> children = children(tree.getModel());
				boolean exists = CollectionUtils.exists(children, new Predicate()
				{
					@Override
					public boolean evaluate(Object o)
					{
						EntityNode node = (EntityNode) o;
						return node.getEntityContent() instanceof VariableDefinition;
					}
				});
				// Four definitions minus the one rejected variable gives three; the check below
				// confirms that the missing one is the variable.
				Assert.assertThat(children.size(), Matchers.is(3));
				Assert.assertThat(exists, Matchers.is(false));
			}
		};
		TestUtils.deferredAssert(runnable);
	}

	@Test
	public void testFDFilter() throws Throwable
	{
		// Same pattern as the variable test, with only the function check overridden to reject.
		parameters.setFilter(new EntitySelectorFilter()
		{
			@Override
			public boolean passFunctionDefinition(FunctionDefinition fd)
			{
				return false;
			}
		});
		final JTree tree = new EntitySelector(parameters).getTree();
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				List<EntityNode> children = children(tree.getModel());
				boolean exists = CollectionUtils.exists(children, new Predicate()
				{
					@Override
					public boolean evaluate(Object o)
					{
						EntityNode node = (EntityNode) o;
						return node.getEntityContent() instanceof FunctionDefinition;
					}
				});
				// Four definitions minus the rejected function leaves three.
				Assert.assertThat(children.size(), Matchers.is(3));
				Assert.assertThat(exists, Matchers.is(false));
			}
		};
		TestUtils.deferredAssert(runnable);
	}

	@Test
	public void testEDFilter() throws Throwable
	{
		// Rejects every event definition; after setUp removes "info", only the "event" definition
		// is left to remove.
		parameters.setFilter(new EntitySelectorFilter()
		{
			@Override
			public boolean passEventDefinition(EventDefinition ed)
			{
				return false;
			}
		});
		final JTree tree = new EntitySelector(parameters).getTree();
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				List<EntityNode> children = children(tree.getModel());
				boolean exists = CollectionUtils.exists(children, new Predicate()
				{
					@Override
					public boolean evaluate(Object o)
					{
						EntityNode node = (EntityNode) o;
						return node.getEntityContent() instanceof EventDefinition;
					}
				});
				// Four definitions minus the rejected event leaves three.
				Assert.assertThat(children.size(), Matchers.is(3));
				Assert.assertThat(exists, Matchers.is(false));
			}
		};
		TestUtils.deferredAssert(runnable);
	}

	@Test
	public void testADFilter() throws Throwable
	{
		// Rejects every action definition, leaving the variable, function and event.
		parameters.setFilter(new EntitySelectorFilter()
		{
			@Override
			public boolean passActionDefinition(ActionDefinition ad)
			{
				return false;
			}
		});
		final JTree tree = new EntitySelector(parameters).getTree();
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				List<EntityNode> children = children(tree.getModel());
				boolean exists = CollectionUtils.exists(children, new Predicate()
				{
					@Override
					public boolean evaluate(Object o)
					{
						EntityNode node = (EntityNode) o;
						return node.getEntityContent() instanceof ActionDefinition;
					}
				});
				// Four definitions minus the rejected action leaves three.
				Assert.assertThat(children.size(), Matchers.is(3));
				Assert.assertThat(exists, Matchers.is(false));
			}
		};
		TestUtils.deferredAssert(runnable);
	}

	/**
	 * Gathers only the direct children of the model's root, not deeper levels, in model order;
	 * each child is cast to EntityNode, so a child of any other type fails with a
	 * ClassCastException.
	 */
	private List<EntityNode> children(TreeModel model)
	{
		List<EntityNode> children = new ArrayList<EntityNode>();
		// The child count is read again on each pass, so an empty root yields an empty list.
		for (int i = 0; i < model.getChildCount(model.getRoot()); i++)
		{
			children.add((EntityNode) model.getChild(model.getRoot(), i));
		}
		return children;
	}
}
