/*
 * Base for JUnit tests of one widget component: setUp builds the component chosen by
 * componentClass, places it alone in an empty widget template's root panel and prepares a frame. A
 * test then calls startEngine to run a Swing widget engine against that template and frame. The
 * engine's root context carries a test function f, and its last input is kept in lastFuncValue.
 * Binding failures that the engine reports are gathered in bindingErrors for checkBindingErrors.
 * Accessors that reach the viewer need startEngine to have run first, and tearDown stops any
 * engine that was started.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WRootPanelContext;
import com.renretec.aggregate.common.widget.engine.WidgetBindingProvider;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

public abstract class BaseWidgetTest<T extends WComponent> {

  private T component;
  protected WidgetTemplate widgetTemplate;
  protected DefaultSwingWidgetEngine engine;
  protected JFrame frame;
  /**
   * Filled by the engine's errorInBindingProcessor override, so failures raised inside binding
   * processing reach the test thread through checkBindingErrors.
   */
  protected final List<Exception> bindingErrors = new ArrayList<>();
  /**
   * Last input passed to function f; it is reset to null in setUp so a test sees only calls made
   * during itself.
   */
  protected String lastFuncValue;

  @Before
  public void setUp() throws Exception {
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.INFO);
    lastFuncValue = null;

    component = createComponent();
    widgetTemplate = WidgetTemplate.createEmptyWidget();
    widgetTemplate.getRootPanel().add(component);

    // Runs after the component is added and before any engine reads the template, so the engine
    // sees the zero concurrency limits.
    forceSynchronousBindingsProcessing();

    frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setContentPane(new JPanel(new GridBagLayout()));
  }

  @After
  public void tearDown() throws Exception {
    // engine stays null when a test never called startEngine.
    if (engine != null) {
      engine.stop();
    }
  }

  protected abstract Class<T> componentClass();

  public T createComponent() {
    Class<? extends WComponent> componentClass = componentClass();
    try {
      Constructor<? extends WComponent> constructor = componentClass.getConstructor(String.class);
      // The component is named after its simple class name, e.g. class MyLabel yields the name
      // MyLabel; any reflective failure, including a missing public String constructor, becomes an
      // IllegalStateException.
      return (T) constructor.newInstance(componentClass.getSimpleName());
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public T getComponent() {
    return component;
  }

  protected WComponentContext getComponentContext() {
    // Looks the context up by the component's name in the running viewer, so it fails unless
    // startEngine was called.
    return engine.getViewer().getComponentContextByName(getComponent().getName());
  }

  public String getComponentName() {
    return component.getName();
  }

  protected JComponent getComponentRepresentation() {
    return engine.getViewer().getComponentRepresentation(getComponent());
  }

  private DefaultSwingWidgetEngine createEngine(final CountDownLatch latchEngineStart) {
    ExecutorService es = Executors.newSingleThreadExecutor();
    final DefaultContextManager<Context> cm = setupContextManager();

    return new DefaultSwingWidgetEngine(
        "Test", frame,
        cm,
        null,
        null,
        widgetTemplate,
        null, null, "scriptPrefix",
        null, es,
        null, null
    ) {
      @Override
      protected WidgetBindingProvider createBindingProvider(CallerController caller, RemoteConnector connector, boolean editorMode, DefaultReferenceResolver resolver) {
        return new WidgetBindingProvider(this, editorMode, resolver, connector, caller) {
          protected Integer getEngineHashCode() {
            return null;
          }
        };
      }

      @Override
      protected Container getMainContainer() {
        // Widgets are rendered into the frame's GridBagLayout content panel set up in setUp.
        return BaseWidgetTest.this.frame.getContentPane();
      }

      @Override
      protected AbstractSwingViewer createGEViewer() {
        return new DefaultSwingViewer(this) {
          @Override
          protected DefaultContextManager<WComponentContext> createContextManager(WComponentContext rc) {
            // The viewer's component contexts get a manager with async false, like the root
            // manager from createContextManager.
            boolean async = false;
            return new DefaultContextManager<>(rc, async);
          }
        };
      }

      @Override
      public void errorInBindingProcessor(Binding binding, int method, String activator, Exception error) {
        // Only records the error; the test decides when to fail by calling checkBindingErrors.
        bindingErrors.add(error);
      }

      @Override
      protected void onStartSuccess() {
        super.onStartSuccess();

        // Releases startEngine only after the superclass start-success handling has finished.
        latchEngineStart.countDown();
      }
    };
  }

  protected DefaultContextManager<Context> setupContextManager() {
    final DefaultContextManager<Context> cm = createContextManager();
    // The root context wraps its own fresh root panel and template, not widgetTemplate, and gets
    // function f so bindings can call it.
    cm.setRoot(new WRootPanelContext(new WRootPanel(), new WidgetTemplate()));
    cm.getRoot().addFunctionDefinition(createTestFunction());
    return cm;
  }

  protected DefaultContextManager<Context> createContextManager() {
    boolean async = false;
    return new DefaultContextManager<>(async);
  }

  private FunctionDefinition createTestFunction() {
    final TableFormat inputFormat = new TableFormat(1, 1, "<input><S>");
    final TableFormat outputFormat = new TableFormat(1, 1, "<output><S>");

    FunctionDefinition testFunction = new FunctionDefinition("f", inputFormat, outputFormat, "some func");
    testFunction.setImplementation(new FunctionImplementation() {
      @Override
      public DataTable execute(final Context con, final FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        // Reads the string field input, e.g. calling f with "abc" sets lastFuncValue to "abc" and
        // returns a one-record table whose output field is "abc".
        lastFuncValue = parameters.rec().getString("input");
        return new DataRecord(outputFormat, new Object[]{ lastFuncValue }).wrap();
      }
    });

    return testFunction;
  }

  protected void startEngine() {
    boolean failedToStart = true;
    CountDownLatch engineStarted = new CountDownLatch(1);
    engine = createEngine(engineStarted);
    engine.start();
    try {
      // Waits up to two seconds for onStartSuccess; on timeout or interruption failedToStart stays
      // true and the test fails.
      failedToStart = !engineStarted.await(2L, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {}
    if (failedToStart) {
      Assert.fail("Widget engine could not start");
    }
  }

  protected void checkBindingErrors() throws Exception {
    if (!bindingErrors.isEmpty()) {
      // Only the first collected error is rethrown; later ones stay in the list.
      throw bindingErrors.get(0);
    }
  }

  private void forceSynchronousBindingsProcessing() {
    widgetTemplate.getRootPanel().setNormalConcurrentBindings(0);
    widgetTemplate.getRootPanel().setMaximumConcurrentBindings(0);
  }
}
