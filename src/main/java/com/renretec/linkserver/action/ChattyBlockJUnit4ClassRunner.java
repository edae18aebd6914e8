/*
 * Acts as a JUnit 4 block runner that behaves like BlockJUnit4ClassRunner but writes a line to
 * standard error at creation and whenever it collects, describes or runs test methods. At creation
 * it prints the JUnit version, and when collecting methods it prints the methods found.
 */
package com.renretec.linkserver.action;

import java.util.List;

import junit.runner.Version;

import org.junit.runner.Description;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

public class ChattyBlockJUnit4ClassRunner extends BlockJUnit4ClassRunner {

  public ChattyBlockJUnit4ClassRunner(Class<?> klass) throws InitializationError {
    super(klass);
    System.err.println("Creating a TempBlockJUnit4ClassRunner with JUnit version: " + Version.id());
  }

  @Override
  protected void runChild(FrameworkMethod method, RunNotifier notifier) {
    System.err.println("Invoking runChild");
    super.runChild(method, notifier);
  }

  @Override
  protected Description describeChild(FrameworkMethod method) {
    System.err.println("Invoking describeChild");
    return super.describeChild(method);
  }

  @Override
  protected List<FrameworkMethod> getChildren() {
    System.err.println("Invoking getChild");
    // In JUnit 4 the default getChildren calls computeTestMethods, so one collection normally
    // prints both messages.
    List<FrameworkMethod> methods = super.getChildren();
    System.err.println("  Found children: " + methods);
    return methods;
  }

  @Override
  protected List<FrameworkMethod> computeTestMethods() {
    System.err.println("Invoking computeTestMethods");
    List<FrameworkMethod> methods = super.computeTestMethods();
    System.err.println("  Found children: " + methods);
    return methods;
  }
}
