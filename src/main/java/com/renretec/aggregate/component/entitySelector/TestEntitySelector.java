/*
 * Drives a live EntitySelector tree against a connected remote server and checks how each option
 * shapes the tree. setUp logs a RemoteServerController in and shows a shared JFrame. Each test
 * fills an EntitySelectorProperties object and passes it to createEntitySelector, which turns it
 * into constructor arguments and waits for the tree to appear. Waits on a Condition
 * (waitforExpanded, createSelectorForNodeTypes) or fixed sleeps then give asynchronously loaded
 * nodes time to arrive before the tree is inspected. Many tests reuse one properties object, flip
 * one flag and build a second selector to compare the output with the flag off and then on.
 */
package com.renretec.aggregate.component.entitySelector;

import abbot.tester.Robot;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.EntityObject;
import com.renretec.aggregate.component.entityselector.EntitySelector;
import com.renretec.aggregate.resource.Resource;
import com.renretec.linkserver.tests.ServerTestCase;

import java.awt.AWTException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.tree.TreeNode;

import org.apache.log4j.BasicConfigurator;

/**
 * UI-level tests that need a reachable server and a display. Every test reads the tree only after
 * one of the waits, because nodes are filled in after the selector is built.
 */
public class TestEntitySelector extends ServerTestCase {
    /**
     * The one window shared by all selectors built in a test. Each new selector is added to its
     * content pane, and tearDown disposes it.
     */
    private JFrame frame;
    /**
     * Connected and logged in by setUp. It supplies the context manager passed to every selector
     * and the current user's name, which several tests look up as a node name.
     */
    private RemoteServerController rlc;

    public TestEntitySelector() {
        super(ServerTestCase.SetupType.NORMAL);
    }

    /**
     * The order matters here: the superclass setup, logging and resources come first, then the
     * server session, and only then is the frame made visible.
     */
    public void setUp() throws Exception {
        super.setUp();
        BasicConfigurator.configure();
        // The resource manager is loaded from a jar under the configured home directory before any
        // selector is built.
        ResourceManager.initialize(ComponentHelper.getConfig().getHomeDirectory() + "custom-client.jar", Resource.class);
        frame = new JFrame();
        frame.setTitle("Widget Test Window");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        String serverAddress = "localhost";
        int serverPort = RemoteServer.DEFAULT_PORT;
        RemoteServer rls = new RemoteServer(serverAddress, serverPort, "admin", "admin");
        rlc = new RemoteServerController(rls, true);
        // connect() is called before login(). The context manager used by every test comes from
        // this logged-in session.
        rlc.connect();
        rlc.login();
        frame.setSize(300, 500);
        // The frame is shown before any selector is added, so the isVisible() checks in the wait
        // conditions can become true.
        frame.setVisible(true);
    }

    /**
     * Checks that the selector allows two selected rows when single selection is off, and only the
     * most recently added row when it is on.
     */
    public void testSelection() throws AWTException, InterruptedException, InvocationTargetException {
        EntitySelectorProperties props = new EntitySelectorProperties();
        props.setSingleSelection(false);
        EntitySelector selector = createEntitySelector(props);
        // Row paths are read only once the root has children. Without this wait, getPathForRow(2)
        // could return null.
        waitforExpanded(selector);
        final JTree tree = selector.getTree();
        EntityNode root = (EntityNode) tree.getModel().getRoot();
        EntityNode node = (EntityNode) root.getChildAt(0);
        assertNotSame(".*", node.getContextPath());
        // Short sleeps give the tree time to settle before and after the selection change, which
        // is then compared path for path.
        Thread.sleep(200);
        tree.setSelectionPath(tree.getPathForRow(2));
        Thread.sleep(200);
        assertEquals(tree.getPathForRow(2), tree.getSelectionPath());
        tree.getSelectionModel().addSelectionPath(tree.getPathForRow(4));
        // The second path is added through the selection model. The test polls until exactly two
        // paths are selected, and a false result from TestUtils.wait fails the test.
        Condition cond = new Condition() {
            public boolean check() {
                if (tree.getSelectionPaths() != null && tree.getSelectionPaths().length == 2) {
                    return true;
                }
                return false;
            }
        };
        if (!TestUtils.wait(1000, 150, cond)) {
            fail("2 selected path expected");
        }
        // The same properties object is reused, so only the selection mode differs between the two
        // selectors.
        props.setSingleSelection(true);
        selector = createEntitySelector(props);
        final JTree tree1 = selector.getTree();
        tree1.setSelectionPath(tree1.getPathForRow(2));
        assertEquals(tree1.getPathForRow(2), tree1.getSelectionPath());
        Thread.sleep(200);
        // With single selection on, adding row 4 is expected to replace row 2. That leaves one
        // selected path, and it is row 4.
        tree1.getSelectionModel().addSelectionPath(tree1.getPathForRow(4));
        assertEquals(1, tree1.getSelectionPaths().length);
        assertEquals(tree1.getPathForRow(4), tree1.getSelectionPath());
    }

    /**
     * Delegates with addToFrame set to true. Every selector built by the tests goes through the
     * two-argument version.
     */
    private EntitySelector createEntitySelector(EntitySelectorProperties props) {
        return createEntitySelector(props, true);
    }

    /**
     * When masks are allowed, the root's first child is expected to carry the context path ".*".
     * That places the mask entry ahead of real contexts.
     */
    public void testAllowMasks() throws AWTException {
        EntitySelectorProperties props = new EntitySelectorProperties();
        props.setAllowMasks(true);
        EntitySelector selector = createEntitySelector(props);
        waitforExpanded(selector);
        JTree tree = selector.getTree();
        EntityNode root = (EntityNode) tree.getModel().getRoot();
        EntityNode node = (EntityNode) root.getChildAt(0);
        assertEquals(".*", node.getContextPath());
    }

    /**
     * The root is set to the "users" context with children hidden. The root node should report
     * that path and zero children.
     */
    public void testWithoutChildren() throws AWTException, InterruptedException {
        EntitySelectorProperties props = new EntitySelectorProperties();
        props.setRoot("users");
        props.setShowChildren(false);
        EntitySelector selector = createEntitySelector(props);
        // The test uses a fixed sleep rather than a Condition, because it waits for nodes to stay
        // absent, and no event can signal that.
        Thread.sleep(500);
        JTree tree = selector.getTree();
        EntityNode root = (EntityNode) tree.getModel().getRoot();
        assertEquals("users", root.getContextPath());
        assertEquals(0, root.getChildCount());
    }

    /**
     * Builds one selector with variables hidden and then, from the same expanded user context, one
     * with variables shown. It compares the variable nodes under the current user's node.
     */
    public void testShowVars() throws AWTException {
        String userName = rlc.getDevice().getUsername();
        String uPath = ContextUtils.userContextName(userName);
        EntitySelectorProperties props = new EntitySelectorProperties();
        props.setExpanded(uPath);
        testVarTypesPresent(userName, props, false);
        props.setShowVars(true);
        testVarTypesPresent(userName, props, true);
    }

    /**
     * Walks from the root to "users" and then to the node named after the user, both found by
     * name, and counts that node's direct VARIABLE children.
     */
    private void testVarTypesPresent(String userName, EntitySelectorProperties props, boolean present) {
        EntitySelector selector = createSelectorForNodeTypes(userName, props);
        JTree tree = selector.getTree();
        EntityNode root = (EntityNode) tree.getModel().getRoot();
        int usersIndex = getChildIndexByName(tree, root, "users");
        EntityNode usersNode = (EntityNode) root.getChildAt(usersIndex);
        int userIndex = getChildIndexByName(tree, usersNode, userName);
        final EntityNode userNode = (EntityNode) usersNode.getChildAt(userIndex);
        assertNotNull(userNode);
        // When variables should be present they may load after the user's first children, so the
        // count is polled. When they should be absent it is checked once.
        if (present) {
            Condition cond = new Condition() {
                @Override
                public boolean check() {
                    if (howManyChildrenOfType(userNode, EntityObject.VARIABLE) > 0) {
                        return true;
                    }
                    return false;
                }
            };
            if (!TestUtils.wait(700, 80, cond)) {
                fail("User node should have some child nodes of type variable");
            }
        } else {
            assertTrue(howManyChildrenOfType(userNode, EntityObject.VARIABLE) == 0);
        }
    }

    /**
     * Counts FUNCTION nodes among the direct children of the "users" node, not of the user node.
     * It expects some when present is true and none otherwise.
     */
    private void testFuncTypesPresent(String userName, EntitySelectorProperties props, boolean present) {
        EntitySelector selector = createSelectorForNodeTypes(userName, props);
        JTree tree = selector.getTree();
        EntityNode root = (EntityNode) tree.getModel().getRoot();
        int usersIndex = getChildIndexByName(tree, root, "users");
        EntityNode usersNode = (EntityNode) root.getChildAt(usersIndex);
        if (present) {
            assertTrue(howManyChildrenOfType(usersNode, EntityObject.FUNCTION) > 0);
        } else {
            assertTrue(howManyChildrenOfType(usersNode, EntityObject.FUNCTION) == 0);
        }
    }

    /**
     * Builds a selector and then waits until the path root, "users", and the user's node exists
     * and that user node has at least one child. Each step is guarded against a null tree and a -1
     * index, because the condition may run before those nodes load.
     */
    private EntitySelector createSelectorForNodeTypes(final String uName, EntitySelectorProperties props) {
        final EntitySelector selector = createEntitySelector(props);
        Condition cond = new Condition() {
            @Override
            public boolean check() {
                if (selector.getTree() != null) {
                    EntityNode root1 = (EntityNode) selector.getTree().getModel().getRoot();
                    int usersIndex1 = getChildIndexByName(selector.getTree(), root1, "users");
                    if (usersIndex1 != -1) {
                        EntityNode usersNode1 = (EntityNode) root1.getChildAt(usersIndex1);
                        int userIndex1 = getChildIndexByName(selector.getTree(), usersNode1, uName);
                        if (userIndex1 != -1) {
                            TreeNode uNode = usersNode1.getChildAt(userIndex1);
                            // A user node with no children yet counts as not expanded, so polling
                            // continues until its children load or the wait fails.
                            if (uNode.getChildCount() > 0) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                }
                return false;
            }
        };
        if (!TestUtils.wait(1000, 50, cond)) {
            fail("Tree path " + uName + " was not expanded yet.");
        }
        return selector;
    }

    /**
     * Checks the function flag the same way as testShowVars: first off, then on, over the same
     * expanded user context.
     */
    public void testShowFuncs() throws AWTException {
        String userName = rlc.getDevice().getUsername();
        String uPath = ContextUtils.userContextName(userName);
        EntitySelectorProperties props = new EntitySelectorProperties();
        props.setExpanded(uPath);
        testFuncTypesPresent(userName, props, false);
        props.setShowFuncs(true);
        testFuncTypesPresent(userName, props, true);
    }

    /**
     * Checks the event flag: first off, then on. The EVENT nodes are counted directly under
     * "users".
     */
    public void testShowEvents() throws AWTException {
        String userName = rlc.getDevice().getUsername();
        String uPath = ContextUtils.userContextName(userName);
        EntitySelectorProperties props = new EntitySelectorProperties();
        props.setExpanded(uPath);
        testEventTypesPresent(userName, props, false);
        props.setShowEvents(true);
        testEventTypesPresent(userName, props, true);
    }

    /**
     * The uPath parameter receives a user name, not a context path, because
     * createSelectorForNodeTypes matches it against node names.
     */
    private void testEventTypesPresent(String uPath, EntitySelectorProperties props, boolean present) {
        EntitySelector selector = createSelectorForNodeTypes(uPath, props);
        JTree tree = selector.getTree();
        EntityNode root = (EntityNode) tree.getModel().getRoot();
        int usersIndex = getChildIndexByName(tree, root, "users");
        EntityNode usersNode = (EntityNode) root.getChildAt(usersIndex);
        int num = howManyChildrenOfType(usersNode, EntityObject.EVENT);
        if (present) {
            assertTrue(num > 0);
        } else {
            assertEquals(0, num);
        }
    }

    /**
     * Events are switched on for both selectors so that the "login" event node exists. Only the
     * fields flag differs between the two runs.
     */
    public void testShowFields() throws AWTException, InterruptedException {
        String userName = rlc.getDevice().getUsername();
        String uPath = ContextUtils.userContextName(userName);
        EntitySelectorProperties props = new EntitySelectorProperties();
        props.setExpanded(uPath);
        props.setShowEvents(true);
        testFieldTypesPresent(userName, props, false);
        props.setShowFields(true);
        testFieldTypesPresent(userName, props, true);
    }

    /**
     * Finds the child named "login" under "users" and checks whether it gains child nodes, which
     * appear only when fields are shown.
     */
    private void testFieldTypesPresent(String uName, EntitySelectorProperties props, boolean present) throws InterruptedException {
        EntitySelector selector = createSelectorForNodeTypes(uName, props);
        JTree tree = selector.getTree();
        EntityNode root = (EntityNode) tree.getModel().getRoot();
        int usersIndex = getChildIndexByName(tree, root, "users");
        EntityNode usersNode = (EntityNode) root.getChildAt(usersIndex);
        EntityNode loginEventNode = null;
        // Children are read through the tree model here, while other helpers call getChildAt on
        // the node. Either way this returns the first child whose name is exactly "login".
        for (int i = 0; i < usersNode.getChildCount(); i++) {
            EntityNode child = (EntityNode) tree.getModel().getChild(usersNode, i);
            if (child.getName().equals("login")) {
                loginEventNode = child;
                break;
            }
        }
        assertNotNull(loginEventNode);
        if (present) {
            final EntityNode finalLoginNode = loginEventNode;
            Condition cond = new Condition() {
                @Override
                public boolean check() {
                    if (finalLoginNode.getChildCount() > 0) {
                        return true;
                    }
                    return false;
                }
            };
            // With fields shown, the test polls for the event's children. The failure message
            // includes the node's hash code to tell apart nodes from different selectors.
            if (!TestUtils.wait(500, 150, cond)) {
                fail("'Login' event node still did not get child nodes (" + finalLoginNode.hashCode() + ")");
            }
        } else {
            // With fields hidden, absence is checked after a fixed sleep, for the same reason as
            // in testWithoutChildren.
            Thread.sleep(500);
            assertEquals(0, loginEventNode.getChildCount());
        }
    }

    /**
     * Counts only the direct children of the given node whose entity object type equals the given
     * constant, without descending further. A node with no children yields 0, and callers pass
     * both user and "users" nodes.
     */
    private int howManyChildrenOfType(EntityNode userNode, int type) {
        int varNodeCount = 0;
        for (int i = 0; i < userNode.getChildCount(); i++) {
            EntityNode child = (EntityNode) userNode.getChildAt(i);
            if (type == child.getEntityObject().getType()) {
                varNodeCount++;
            }
        }
        return varNodeCount;
    }

    /**
     * Restricts selectable contexts to the type of the "users" context, then checks that selecting
     * the root yields nothing while selecting "users" yields a Reference to it.
     */
    public void testContextTypes() throws AWTException {
        EntitySelectorProperties props = new EntitySelectorProperties();
        List<String> types = new ArrayList<String>();
        props.setExpanded("users");
        types.add(rlc.getContextManager().get("users").getType());
        props.setContextTypes(types);
        EntitySelector selector = createEntitySelector(props);
        waitforExpanded(selector);
        JTree tree = selector.getTree();
        // Row 0 is the root. Its type is not in the allowed list, so the selector's selection must
        // stay empty.
        tree.getSelectionModel().setSelectionPath(tree.getPathForRow(0));
        assertEquals(0, selector.getSelection().length);
        EntityNode root = (EntityNode) tree.getModel().getRoot();
        Robot robot = new Robot();
        int indexOfUsers = getChildIndexByName(tree, root, "users");
        assertTrue(indexOfUsers >= 0);
        // The row of a direct child of the root is its child index plus one. This holds only while
        // the root is row 0 and no sibling above "users" is expanded. For example, users at index
        // 3 sits on row 4.
        tree.getSelectionModel().setSelectionPath(tree.getPathForRow(indexOfUsers + 1));
        robot.delay(200);
        assertEquals(1, selector.getSelection().length);
        Reference selection = selector.getSelection()[0];
        assertEquals("users", selection.getContext());
        EntityNode uNode = (EntityNode) tree.getModel().getChild(root, indexOfUsers);
        // Because "users" was also set as the expanded context, its node must have loaded children
        // by now.
        assertTrue(uNode.getChildCount() > 0);
    }

    /**
     * Matches on getName() by exact equality, despite the parameter's name, and returns the index
     * of the first match, or -1 when there is none. Some callers pass the result straight to
     * getChildAt without checking for -1.
     */
    private int getChildIndexByName(JTree tree, EntityNode parentNode, String contextPathToFind) {
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            EntityNode child = (EntityNode) tree.getModel().getChild(parentNode, i);
            if (child.getName().equals(contextPathToFind)) {
                return i;
            }
        }
        return -1;
    }

    private EntitySelector createEntitySelector(EntitySelectorProperties props, boolean addToFrame) {
        // Each option that names a context is resolved through the logged-in context manager. The
        // root defaults to "", while the default and expanded contexts default to null.
        final Context rootContext = rlc.getContextManager().get(props.getRoot());
        Context defaultContext = rlc.getContextManager().get(props.getDefaultContext());
        final boolean singleSelection = props.isSingleSelection();
        boolean showChildren = props.isShowChildren();
        boolean allowMasks = props.isAllowMasks();
        List<String> contextTypes = props.getContextTypes();
        Context expandexContext = rlc.getContextManager().get(props.getExpanded());
        boolean showVars = props.isShowVars();
        boolean showFuncs = props.isShowFuncs();
        boolean showEvents = props.isShowEvents();
        boolean showFields = props.isShowFields();
        // Builds the selector from the resolved contexts and flags, with the shared frame as its
        // parent, and adds it to the frame's content pane. validate() then lays it out.
        final EntitySelector selector = new EntitySelector(frame, rlc.getContextManager(), contextTypes, rootContext, defaultContext, expandexContext, showChildren, allowMasks, showVars, showFuncs, showEvents, showFields, singleSelection);
        frame.getContentPane().add(selector);
        frame.validate();
        // The wait succeeds once the selector has a tree that reports itself visible. It does not
        // wait for any child nodes. Tests that need them call waitforExpanded as well.
        Condition cond = new Condition() {
            @Override
            public boolean check() {
                if (selector.getTree() != null) {
                    if (selector.getTree().isVisible()) {
                        return true;
                    }
                }
                return false;
            }
        };
        if (!TestUtils.wait(500, 50, cond)) {
            fail("Tree should be created and root children should appeare at that time");
        }
        return selector;
    }

    /**
     * Fails unless, within the wait, the tree exists, is visible and its root has at least one
     * child.
     */
    private void waitforExpanded(final EntitySelector selector) {
        Condition cond = new Condition() {
            @Override
            public boolean check() {
                if (selector.getTree() != null) {
                    EntityNode root = (EntityNode) selector.getTree().getModel().getRoot();
                    if (selector.getTree().isVisible() && root.getChildCount() > 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
        };
        if (!TestUtils.wait(700, 90, cond)) {
            fail("Tree should be created and root children should appeare at that time");
        }
    }

    /**
     * Shows that the default context changes how node context names are written. With none set,
     * the user's node reports the full name "users.<user>". With "users" as the default, it
     * reports the relative form ".<user>".
     */
    public void testDefaultContext() throws InterruptedException {
        EntitySelectorProperties props = new EntitySelectorProperties();
        props.setExpanded("users");
        EntitySelector selector = createEntitySelector(props);
        JTree tree = selector.getTree();
        EntityNode root = (EntityNode) tree.getModel().getRoot();
        // The first selector does not call waitforExpanded, so this sleep alone gives the expanded
        // "users" branch time to load.
        Thread.sleep(700);
        int usi = getChildIndexByName(tree, root, "users");
        EntityNode users = (EntityNode) root.getChildAt(usi);
        String userName = rlc.getDevice().getUsername();
        int ui = getChildIndexByName(tree, users, userName);
        EntityNode userNode = (EntityNode) users.getChildAt(ui);
        assertEquals("users." + userName, userNode.getContextName());
        // The same properties object, with "users" still expanded, now also gets "users" as its
        // default context for the second selector.
        props.setDefaultContext("users");
        selector = createEntitySelector(props);
        waitforExpanded(selector);
        tree = selector.getTree();
        root = (EntityNode) tree.getModel().getRoot();
        Thread.sleep(300);
        usi = getChildIndexByName(tree, root, "users");
        users = (EntityNode) root.getChildAt(usi);
        userName = rlc.getDevice().getUsername();
        ui = getChildIndexByName(tree, users, userName);
        userNode = (EntityNode) users.getChildAt(ui);
        assertEquals("." + userName, userNode.getContextName());
    }

    /**
     * The superclass teardown runs first, then the shared window is disposed.
     */
    protected void tearDown() throws Exception {
        super.tearDown();
        frame.dispose();
    }

    /**
     * A plain holder for the selector options that the tests set. createEntitySelector reads every
     * field when it builds a selector.
     */
    private class EntitySelectorProperties {

        private boolean singleSelection;
        /**
         * Children are shown unless a test turns them off. Every other flag starts false.
         */
        private boolean showChildren = true;
        private boolean allowMasks;
        /**
         * The empty string is the default root name passed to the context manager. The default
         * context, the expanded context and the context types start as null.
         */
        private String root = "";
        private String defaultContext;
        private List<String> contextTypes;
        private String expanded;
        private boolean showVars;
        private boolean showFuncs;
        private boolean showEvents;
        private boolean showFields;

        public boolean isSingleSelection() {
            return singleSelection;
        }

        public boolean isShowEvents() {
            return showEvents;
        }

        public void setShowEvents(boolean showEvents) {
            this.showEvents = showEvents;
        }

        public boolean isShowFields() {
            return showFields;
        }

        public void setShowFields(boolean showFields) {
            this.showFields = showFields;
        }

        public void setSingleSelection(boolean singleSelection) {
            this.singleSelection = singleSelection;
        }

        public boolean isShowChildren() {
            return showChildren;
        }

        public void setShowChildren(boolean showChildren) {
            this.showChildren = showChildren;
        }

        public boolean isAllowMasks() {
            return allowMasks;
        }

        public void setAllowMasks(boolean allowMasks) {
            this.allowMasks = allowMasks;
        }

        public String getRoot() {
            return root;
        }

        public void setRoot(String root) {
            this.root = root;
        }

        public List<String> getContextTypes() {
            return contextTypes;
        }

        public void setContextTypes(List<String> contextTypes) {
            this.contextTypes = contextTypes;
        }

        public String getExpanded() {
            return expanded;
        }

        public void setExpanded(String expanded) {
            this.expanded = expanded;
        }

        public boolean isShowVars() {
            return showVars;
        }

        public void setShowVars(boolean showVars) {
            this.showVars = showVars;
        }

        public boolean isShowFuncs() {
            return showFuncs;
        }

        public void setShowFuncs(boolean showFuncs) {
            this.showFuncs = showFuncs;
        }

        public String getDefaultContext() {
            return defaultContext;
        }

        public void setDefaultContext(String defaultContext) {
            this.defaultContext = defaultContext;
        }

    }

}
