/*
 * Keeps a session's modal renderables as a stack whose top is the one shown, with per-renderable
 * Options for modality, size and a close checker. push and doRemove change the stack and options
 * under the stack's lock and fire options, renderable and notEmpty property changes against the
 * state captured beforehand. They then run a browser script telling the client that a modal layer
 * was added or removed. When the stack is empty, getRenderable and getOptions fall back to a
 * placeholder and its default options.
 */
package com.renretec.web.controller;

import com.icesoft.faces.context.effects.JavascriptContext;
import com.renretec.web.SessionContext;
import com.renretec.web.action.Utilities;
import com.renretec.web.model.Renderable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Stack;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.apache.log4j.Logger;

/*
 * Contains all modal entities as a stack, together with their modality options.
 */
public class ModalComponents implements Serializable {

  private SessionContext sessionContext;
  private Stack<Renderable> modalStack = new Stack<Renderable>();

  private HashMap<Renderable, Options> modalityOptions = new HashMap<Renderable, Options>();

  /**
   * Stands in for the top when the stack is empty; the constructor gives it default Options, so
   * getOptions is non-null in that state.
   */
  private EmptyRenderable emptyRenderable;
  /**
   * Transient, so listeners are not serialized; readObject gives a restored object a new, empty one.
   */
  private transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  public ModalComponents(SessionContext sessionContext) {
    this.sessionContext = sessionContext;
    this.emptyRenderable = new EmptyRenderable(sessionContext);
    modalityOptions.put(emptyRenderable, new Options());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    propertyChangeSupport = new PropertyChangeSupport(this);
  }

  /**
   * Matches by type, not identity: contains(MessageBoxController.class) is true while any pushed
   * renderable is that class or a subclass.
   */
  public boolean contains(Class requredRenderable) {
    for (Renderable r : modalStack) {
      if (requredRenderable.isAssignableFrom(r.getClass())) {
        return true;
      }
    }

    return false;
  }

  public void push(Renderable renderable, boolean synchronous) {
    push(renderable, new Options(), synchronous);
  }

  /**
   * Null renderable or options throw before the stack is touched; pushing one renderable twice
   * leaves two stack entries but one options entry, holding the later options.
   */
  public void push(Renderable renderable, Options modalityOptions, boolean synchronous) {
    if (renderable == null) {
      throw new NullPointerException();
    }

    if (modalityOptions == null) {
      throw new NullPointerException();
    }

    synchronized (modalStack) {
      Options oldOptions = getOptions();
      Renderable oldR = getRenderable();
      boolean oldEmpty = isNotEmpty();

      modalStack.push(renderable);
      this.modalityOptions.put(renderable, modalityOptions);
      
      Logger.getLogger("ag.web").debug(">>>> modality entity pushed: " + renderable);

      fireChanges(oldOptions, oldR, oldEmpty);
    }
    
    callScrollingScript(sessionContext, true, synchronous);
  }

  public SessionContext getSessionContext() {
    return sessionContext;
  }

  /**
   * Picks the add or remove script and runs it for the session, then moves focus to
   * mainMenuToolbar only when this thread has an active FacesContext.
   */
  public static void callScrollingScript(SessionContext sessionContext, boolean add, boolean synchronous) {
    String script;
    
    if(add) {
      script = "WebDesktop.Menu.modalityAdd();";
    } else {
      script = "WebDesktop.Menu.modalityRemove();";
    }
    
    Utilities.executeJavaScript(sessionContext, script, synchronous);
    
    if(FacesContext.getCurrentInstance() != null) {
      JavascriptContext.applicationFocus(FacesContext.getCurrentInstance(), "mainMenuToolbar");
    }
  }

  /**
   * With no options or no checker the renderable is removed at once; otherwise a false result from
   * check defers removal to the listener, which removes only if isResult() is true then.
   */
  public void remove(final Renderable renderable) {
    Options options = modalityOptions.get(renderable);
    
    final CanClosePropertiesChecker checker = options != null ? options.checker : null;
    
    if (options != null && checker != null) {
      Renderable.RenderableClosedListener listener = new Renderable.RenderableClosedListener() {

        @Override
        public void renderableClosed() {
          if(checker.isResult()) {
            doRemove(renderable);
          }
        }
        
      };
      
      if(!checker.check(listener)) {
        return;
      }
    }
    
    doRemove(renderable);
  }
  
  /**
   * Fires the change events of options, renderable and notEmpty from the given old values.
   */
  private void fireChanges(Options oldOptions, Renderable oldR, boolean oldEmpty) {
    // PropertyChangeSupport sends nothing when old and new values are equal and non-null, so each
    // event fires only on a real change; oldEmpty holds the earlier isNotEmpty value.
    propertyChangeSupport.firePropertyChange("options", oldOptions, getOptions());
    propertyChangeSupport.firePropertyChange("renderable", oldR, getRenderable());
    propertyChangeSupport.firePropertyChange("notEmpty", oldEmpty, isNotEmpty());
  }

  /**
   * Skips the checker; Stack.remove drops the lowest occurrence, and a renderable not on the stack
   * changes nothing yet is still scripted out and closed.
   */
  public void doRemove(Renderable renderable) {
    synchronized (modalStack) {
      Options oldOptions = getOptions();
      Renderable oldR = getRenderable();
      boolean oldEmpty = isNotEmpty();

      modalStack.remove(renderable);
      modalityOptions.remove(renderable);

      fireChanges(oldOptions, oldR, oldEmpty);
    }

    callScrollingScript(sessionContext, false, true);
    
    Logger.getLogger("ag.web").debug("<<<< modality entity removed: " + renderable.getClass().getName() + " (" + renderable.getTitle() + ")");

    renderable.close();
  }

  public Renderable getRenderable() {
    synchronized (modalStack) {
      if (!isNotEmpty()) {
        return emptyRenderable;
      }
      return modalStack.peek();
    }
  }

  /**
   * Uses whatever getRenderable returns, so an empty stack yields the placeholder's defaults.
   */
  public Options getOptions() {
    synchronized (modalStack) {
      return modalityOptions.get(getRenderable());
    }
  }

  public void closePopup(ActionEvent e) {
    closePopup();
  }

  /**
   * Goes through remove so a close checker still applies; peek throws EmptyStackException when the
   * stack is empty.
   */
  public void closePopup() {
    Renderable r = modalStack.peek();
    remove(r);
  }

  public boolean isNotEmpty() {
    return !modalStack.isEmpty();
  }

  public void setNotEmpty(boolean notEmpty) {
  }

  public static class Options {
    boolean modal = true;
    
    CanClosePropertiesChecker checker;
    
    private String width;
    private String height;

    public boolean isModal() {
      return modal;
    }

    public void setModal(boolean modal) {
      this.modal = modal;
    }

    public String getWidth() {
      return width;
    }

    public void setWidth(String width) {
      this.width = width;
    }

    public String getHeight() {
      return height;
    }

    public void setHeight(String height) {
      this.height = height;
    }

    public CanClosePropertiesChecker getChecker() {
      return checker;
    }

    public void setChecker(CanClosePropertiesChecker checker) {
      this.checker = checker;
    }
  }
  
  /**
   * Null when the stack is empty, despite the placeholder's Options, or when the top has no
   * options.
   */
  public String getCurrentWidth() {
    if(isNotEmpty()) {
      Options opts = getOptions();

      if(opts != null) {
        return opts.getWidth();
      }
    }
    
    return null;
  }

  public String getCurrentHeight() {
    if(isNotEmpty()) {
      Options opts = getOptions();

      if(opts != null) {
        return opts.getHeight();
      }
    }
    
    return null;
  }

  public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }
}
