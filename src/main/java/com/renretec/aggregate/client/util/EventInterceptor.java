/*
 * The interceptor is one object, created and registered with the default toolkit for mouse events
 * when the class loads. It routes each mouse event, by screen position, to listener lists kept per
 * component. A component matches when the event point falls inside its bounds, and a container
 * also needs the event's source to be itself or one of its descendants. Matching listeners receive
 * the original MouseEvent object, so a container also hears clicks aimed at its children. A list
 * is created on the first add and dropped when its last listener is removed.
 */
package com.renretec.aggregate.client.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Intercepts mouse events at the AWT level and forwards them to listeners registered for components that contain the event location.
 */

public class EventInterceptor implements AWTEventListener {
  
  /**
   * Creating this instance runs the constructor, so the first use of the class registers the
   * toolkit listener.
   */
  private static EventInterceptor INTERCEPTOR = new EventInterceptor();
  
  /**
   * A component stays in the map, and so stays reachable, until its last listener is removed.
   */
  private Map<Component, EventListenerList> listenerMap = new ConcurrentHashMap<Component, EventListenerList>();
  
  private EventInterceptor() {
    // Register EventInterceptor
    // If in future new types of events need to be processed add here
    Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
  }
  
  public static void addMouseListener(final Component forComponent, final MouseListener listener) {
    INTERCEPTOR.addMouseListenerImpl(forComponent, listener);
  }
  
  public synchronized static void removeMouseListener(final Component forComponent, final MouseListener listener) {
    INTERCEPTOR.removeMouseListenerImpl(forComponent, listener);
  }
  
  /**
   * Adding the same listener twice stores it twice, and it is then called twice per event.
   */
  protected synchronized void addMouseListenerImpl(final Component forComponent, final MouseListener listener) {
    synchronized (listenerMap) {
      EventListenerList listenerList = listenerMap.get(forComponent);
      if (listenerList == null) {
        listenerList = new EventListenerList();
        listenerMap.put(forComponent, listenerList);
      }
      listenerList.add(MouseListener.class, listener);
    }
  }
  
  protected synchronized void removeMouseListenerImpl(Component forComponent, MouseListener listener) {
    synchronized (listenerMap) {
      EventListenerList listenerList = listenerMap.get(forComponent);
      
      if (listenerList == null) {
        return;
      }
      listenerList.remove(MouseListener.class, listener);
      // Dropping empty lists keeps eventDispatched from testing components that have no listeners.
      if (listenerList.getListenerCount() == 0) {
        listenerMap.remove(forComponent);
      }
    }
  }
  
  @Override
  public void eventDispatched(final AWTEvent event) {
    if (!(event instanceof MouseEvent)) {
      return;
    }
    
    MouseEvent me = (MouseEvent) event;
    
    // Screen coordinates let one point be tested against components in any window.
    Point ep = me.getLocationOnScreen();
    
    synchronized (listenerMap) {
      for (Map.Entry<Component, EventListenerList> entry : listenerMap.entrySet()) {
        Component c = entry.getKey();
        Point cp = new Point(ep);
        // The point is converted into the component's local coordinates because contains expects
        // those.
        SwingUtilities.convertPointFromScreen(cp, c);
        
        if (!c.contains(cp)) {
          continue;
        }
        
        if (c instanceof Container) {
          Container cn = (Container) c;
          // For a panel holding a button, a press on the button reaches the panel's listeners,
          // since the panel is an ancestor of the source; a press at the same screen spot from an
          // unrelated window is skipped.
          if ((!cn.isAncestorOf(me.getComponent())) && c != me.getComponent()) {
            continue;
          }
        }
        
        EventListenerList listenerList = entry.getValue();
        
        if (listenerList != null) {
          Object[] listeners = listenerList.getListenerList();
          // The array holds pairs of class and listener, and walking back from the end calls the
          // most recently added first: after adding A then B the array is [MouseListener, A,
          // MouseListener, B], so i=2 calls B and i=0 calls A.
          for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == MouseListener.class) {
              MouseListener ml = (MouseListener) listeners[i + 1];
              // Event IDs other than these five match no case, so no listener method is called for
              // them.
              switch (me.getID()) {
                case MouseEvent.MOUSE_CLICKED:
                  ml.mouseClicked(me);
                  break;
                
                case MouseEvent.MOUSE_PRESSED:
                  ml.mousePressed(me);
                  break;
                
                case MouseEvent.MOUSE_RELEASED:
                  ml.mouseReleased(me);
                  break;
                
                case MouseEvent.MOUSE_ENTERED:
                  ml.mouseEntered(me);
                  break;
                
                case MouseEvent.MOUSE_EXITED:
                  ml.mouseExited(me);
                  break;
              }
            }
          }
          
        }
      }
    }
  }
}
