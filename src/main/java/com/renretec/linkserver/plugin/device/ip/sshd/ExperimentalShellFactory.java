package com.renretec.linkserver.plugin.device.ip.sshd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.apache.sshd.common.Factory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;

/**
 * Implementation of experimental custom server shell factory 
 */
public class ExperimentalShellFactory implements Factory<Command> {
    
    /**
     * Array of responses, which the created shell will 
     * send to the client
     */
    private final String[] responses;
    
    /**
     * Holds only the most recently created shell; each create() call replaces it, so
     * getCommandsBuffer reports only the latest session.
     */
    ExperimentalShell shell = null;
    
    /**
     * Creates custom shell factory
     * @param _responses - list of responses 
     */
    ExperimentalShellFactory(String[] _responses) {
        responses = _responses;
    }
    
    @Override
    public Command create() {
        shell = new ExperimentalShell(responses);
        return shell;
    }
    
    /**
     * Returns sequence of all commands, passed to this shell
     * @return commands sequence string
     */
    public String getCommandsBuffer(){
        // Returns null until create() has been called at least once.
        return shell != null ? shell.getCommandsBuffer() : null;
    }
    
    /**
     * Custom SSH shell, which sends responses from the list one by one
     * and reads a command line from the client after each of them
     */
    public static class ExperimentalShell implements Command, Runnable {
        
        /**
         * The streams, callback and environment are set by the SSH server before start(); run()
         * reads in and out and calls callback without null checks.
         */
        private InputStream in;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback callback;
        private Environment environment;
        
        private Thread thread;
        private final String[] responses;
        /**
         * StringBuffer is synchronized, so getCommandsBuffer can read it from another thread while
         * run() appends on the shell thread.
         */
        private final StringBuffer commandsBuffer;
        
        /**
         * Creates shell 
         * @param _responses - array of strings, which shell will send
         *                     to client one by one, time after time
         */
        ExperimentalShell(String[] _responses){
            responses = _responses;
            commandsBuffer = new StringBuffer();
        } 
        
        /**
         * Returns all commands sended from client
         * @return commands sequence
         */
        public String getCommandsBuffer(){
            return commandsBuffer.toString();
        }
        
        public InputStream getIn() {
            return in;
        }

        public OutputStream getOut() {
            return out;
        }

        public OutputStream getErr() {
            return err;
        }

        public Environment getEnvironment() {
            return environment;
        }
        
        @Override
        public void setInputStream(InputStream _in) {
            in = _in;
        }

        @Override
        public void setOutputStream(OutputStream _out) {
            out = _out;
        }

        @Override
        public void setErrorStream(OutputStream _err) {
            err = _err;
        }

        @Override
        public void setExitCallback(ExitCallback _callback) {
            callback = _callback;
        }

        @Override
        public void start(Environment env) throws IOException {
            environment = env;
            // The dialogue runs on its own thread so start() returns to the server at once.
            thread = new Thread(this, "ExperimentalShell");
            thread.start();
        }

        @Override
        public void destroy() {
            // Interrupting may not unblock readLine on the input stream; the loop ends on end of
            // stream, "exit", running out of responses or an exception.
            thread.interrupt();
        }
        
        @Override
        public void run() {

            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            Logger log = Logger.getLogger(getClass().getName());
            
            log.info("STARTUP");
            
            try {
                for(String resp : responses){
                    // Each response is encoded as ISO-8859-1 and written without a trailing
                    // newline, so prompts like "Password: " appear exactly as given.
                    out.write(resp.getBytes("ISO-8859-1"));
                    // Flushed before reading so the client sees the prompt before it is expected
                    // to reply.
                    out.flush();
                    
                    log.info("WRITE RESPONSE: '" + resp + "'");
                    
                    String cmd = r.readLine();
                    // A null line means the client closed input; stop without recording anything.
                    if(cmd == null)
                        break;
                    
                    log.info("READ COMMAND: '" + cmd + "'");
                    
                    // Commands are joined with "|" after each one, e.g. "enable" then "secret"
                    // gives "enable|secret|".
                    commandsBuffer.append(cmd);
                    commandsBuffer.append("|");
                    
                    // "exit" is recorded before the loop stops, so it appears in the buffer.
                    if(cmd.equals("exit"))
                        break;
                }
            }catch(Exception e){
                log.error("EXPERIMENTAL SHELL TERMINATED ON EXCEPTION: '" + e.getMessage() + "'");
            }finally {
                // Exit status 0 is reported even after an exception, so the session always closes
                // normally.
                callback.onExit(0);
            }
        }
    }
    
}
