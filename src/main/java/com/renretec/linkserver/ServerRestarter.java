/*
 * A Runnable whose run calls Server.restart, for places that expect a task object.
 */
package com.renretec.linkserver;

public class ServerRestarter implements Runnable {
    
    public void run() {
                
        Server.restart();
    
    }
    
}
