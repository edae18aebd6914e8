/*
 * Builds a small widget template in code and shows it in a Swing window through a widget engine.
 * The outer template holds a label, a sub-widget and a button. The sub-widget has its own template
 * with a cyan root, a label, a button and a binding that targets that label. main configures
 * log4j, assembles both templates, hands them to runWidget, waits one second, then reads the
 * rendered component tree. runWidget installs a GridBagLayout content pane and starts a
 * DefaultSwingWidgetEngine subclass that renders into that pane and disposes the frame when it
 * stops. It then sizes the frame from the root panel plus the window insets.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WSubWidget;
import com.renretec.aggregate.common.widget.context.WLabelContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EmbeddedWidgetRunner
{
	/**
	 * Script prefix handed to the engine constructor in runWidget.
	 */
	private static final String UNIQUE_SCRIPT_PREFIX = "zz1";
	
	public static void main(String[] args) throws InterruptedException
	{
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		
		final JFrame frame = new JFrame();
		
		frame.setTitle("Widget Test Window");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// The outer root gets the label at cell (0,0), the sub-widget at (0,1) and button but1 at
		// (1,0).
		WidgetTemplate wt = new WidgetTemplate();
		final WLabel label = new WLabel("label1");
		WLabelContext lc = new WLabelContext(label, wt);
		// The context manager wraps the label's context and becomes the engine's context manager
		// in runWidget.
		DefaultContextManager cm = new DefaultContextManager(lc, false);
		WRootPanel root = wt.getRootPanel();
		WGridConstraints cs = new WGridConstraints(0,0);
		root.add(label,cs);
		WSubWidget subWidget = new WSubWidget("zzz");
		WidgetTemplate subWidgetTemplate = new WidgetTemplate();
		WRootPanel sRoot=subWidgetTemplate.getRootPanel();
		WLabel label1 = new WLabel("labelM");
		label1.setText("Sub widget here!");
		sRoot.setBackground(Color.CYAN);
		sRoot.add(label1,new WGridConstraints(0,0));
		sRoot.setWidth(0);
		sRoot.setHeight(0);
		WButton button1 = new WButton("but1");
		sRoot.add(button1,new WGridConstraints(1,0));
		// The target form/labelM:text names the label added just above by its name labelM. The
		// expression is a quoted string literal. The options carry a reference to
		// form/but1:click@, the button of this sub-template.
		subWidgetTemplate.addBinding(new Binding("form/labelM:text", "\"Binding was here! Binding was here! Binding was here! Binding was here! Binding was here! \"" ), new EvaluationOptions(false, "form/but1:click@"));
		subWidget.setWidget(subWidgetTemplate);
		root.add(subWidget,new WGridConstraints(0,1));
        // A second button named but1 is added to the outer template; it is a different object from
        // the sub-template's but1.
        WButton bb=new WButton("but1");
        root.add(bb,new WGridConstraints(1,0));
		
		runWidget(frame, cm , wt  );
		// Waits before walking the component tree so the engine has had time to build it.
		Thread.sleep(1000);
		// This relies on the engine's layout: the first child of the content pane holds the
		// rendered widget, its second child is the sub-widget's panel, which holds the rendered
		// sub-widget. Any layout change can make the casts or indexes fail.
		JPanel comp = (JPanel)((JPanel)((JPanel)(frame.getContentPane().getComponent(0))).getComponent(1)).getComponent(0);
		// Takes the second child of the rendered sub-widget panel; the result of toString is
		// discarded.
		Component but = comp.getComponent(1);
		but.toString();
	}

	/**
	 * Replaces the frame's content pane before the engine is built, because the engine's
	 * getMainContainer returns that same panel. The frame should not be visible yet, since its
	 * size is set here.
	 */
	public static void runWidget(final JFrame frame, final ContextManager contextManager, final WidgetTemplate wt) {
		JPanel mainPanel = new JPanel(new GridBagLayout());
		frame.setContentPane(mainPanel);
		
		// Because the queue is an unbounded LinkedBlockingQueue, tasks wait in the queue once the
		// 5 core threads are busy. The pool therefore stays at 5 threads, and the 60-second
		// keep-alive applies only to threads above the core count.
		final ExecutorService es = new ThreadPoolExecutor(5, 200, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// Only the title, frame, context manager, template, script prefix, executor and script
		// compiler are supplied; every other constructor argument is null.
		final WidgetEngine engine = new DefaultSwingWidgetEngine("SubWidgetTest", frame, contextManager, null, null, wt, null, null, UNIQUE_SCRIPT_PREFIX, null, es, null, WidgetUtils.defaultScriptCompiler()) {
			@Override
			protected Container getMainContainer() {
				return mainPanel;
			}
						
			@Override
			protected void afterEngineStopped() {
				frame.dispose();
			}
			
			@Override
			protected AbstractSwingViewer createGEViewer() {
				return new DefaultSwingViewer(this);
			}
			
			@Override
			protected void showErrorToClient(String title, String message, Exception ex) {
				Log.WIDGETS.error(message, ex);				
				ClientUtils.showError(getParentFrame(), Level.WARN, title, message, ex);
				
			}    		
		};
		
		// make it live
		engine.start();
			
		// Adjust Frame size if the widget root panel doesn't take it all
		int width = engine.getWidget().getRootPanel().getWidth();
		int height = engine.getWidget().getRootPanel().getHeight(); 
		frame.setSize(width,height);
		

		frame.setVisible(true);
		// Insets are read only after setVisible, when the frame has been shown, and are then added
		// to the size. For example, a 400x300 root with insets of 30 top, 8 left, 8 right and 8
		// bottom ends as a 416x338 frame.
		Dimension size = frame.getSize();
		Insets insets = frame.getInsets();
		int insetwidth = insets.left + insets.right;
		int insetheight = insets.top + insets.bottom;
		frame.setSize((int) size.getWidth() + insetwidth, (int) size.getHeight() + insetheight);
	}
}
