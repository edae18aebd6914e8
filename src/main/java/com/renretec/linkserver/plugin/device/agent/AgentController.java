/*
 * Drives one agent connection over a blocking channel and checks which device account the agent
 * belongs to. start must run first. It sets up the command parser, the remote context manager and
 * a root proxy context, and loginImpl casts that root to ProxyContext. loginImpl sends a random
 * challenge to the agent's "login" function and looks up the owner's user and device contexts. If
 * the device does not exist and auto-registration is on, it creates the device. It then checks the
 * agent's MD5 response against the stored password and attaches this controller to the device's
 * AgentDeviceDriver.
 */
package com.renretec.linkserver.plugin.device.agent;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.aggregate.common.protocol.AbstractAggreGateDeviceController;
import com.renretec.aggregate.common.protocol.AggreGateCommand;
import com.renretec.aggregate.common.protocol.AggreGateCommandParser;
import com.renretec.aggregate.common.protocol.AggreGateDevice;
import com.renretec.aggregate.common.protocol.OutgoingAggreGateCommand;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.protocol.RemoteContextManager;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.Md5Utils;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Random;

/**
 * One instance serves one agent channel. After a successful login, the matching AgentDeviceDriver
 * holds it.
 */
public class AgentController extends AbstractAggreGateDeviceController<AggreGateDevice, RemoteContextManager> {
    private static final String RF_LOGIN = "login";
    private static final String RF_REGISTER = "register";
    private static final String RFOF_LOGIN_OWNER = "owner";
    private static final String RFOF_LOGIN_NAME = "name";
    private static final String RFOF_LOGIN_RESPONSE = "response";
    private static final String RFOF_REGISTER_PASSWORD = "password";

    /**
     * Number of characters in each login challenge.
     */
    private static final int CHALLENGE_LEN = 8;


    /**
     * Both directions use this channel: commands go out through send and are parsed in through the
     * AggreGateCommandParser set up in start.
     */
    private final BlockingChannel channel;
    private final boolean autoRegistration;

    public AgentController(AggreGateDevice device, BlockingChannel channel, boolean autoRegistration) {
        super(device, Log.COMMANDS_AGENT);
        this.channel = channel;
        this.autoRegistration = autoRegistration;
        setResetTimeoutsOnData(true);
        setAvoidSendingFormats(true);

    }

    @Override
    protected void send(OutgoingAggreGateCommand cmd) throws DisconnectionException, IOException, InterruptedException {
        // Every outgoing command is written straight to the agent's channel.
        cmd.send(channel);
    }

    /**
     * Commands are framed between AggreGateCommand.START_CHAR and END_CHAR. The root proxy context
     * has the empty path and stands for the agent's own root context.
     */
    public void start() throws IOException, InterruptedException, ContextException, RemoteDeviceErrorException {
        setCommandParser(new AggreGateCommandParser(channel, AggreGateCommand.START_CHAR, AggreGateCommand.END_CHAR));
        setContextManager(new RemoteContextManager(this, getDevice(), true));
        ProxyContext root = new ProxyContext("", this);
        root.setNotManageRemoteListeners(true);
        getContextManager().setRoot(root);
        getContextManager().start();
    }

    protected boolean loginImpl() throws ContextException {

        // First, we create the challenge
        String challenge = createChallenge();

        // And send it to the agent. In return we get the owner, name of the device context and a response
        DataRecord loginData = ((ProxyContext) getContextManager().getRoot()).callFunction(RF_LOGIN, challenge).rec();
        // The agent's reply names the account it claims (owner and device name) and its hashed
        // answer to the challenge.
        String owner = loginData.getString(RFOF_LOGIN_OWNER);
        String name = loginData.getString(RFOF_LOGIN_NAME);
        String response = loginData.getString(RFOF_LOGIN_RESPONSE);

        // Both lookups are null-checked below, so either context may be missing. A missing device
        // context leads to registration or to rejection.
        ServerContext userContext = Server.getContextManager().get(ContextUtils.userContextPath(owner), Server.getCallerController());
        ServerContext deviceContext = Server.getContextManager().get(ContextUtils.deviceContextPath(owner, name), Server.getCallerController());

        // For a missing device, either registration is off and login fails, or the owning user is
        // missing and registration fails, or the agent registers and a new device is created.
        if (deviceContext == null) {
            // Is this registration?

            if (!autoRegistration) {
                String msg = Lres.get().getString("agentLoginFailed") + Lres.get().getString("deviceAccountNotAvail") + owner + "." + name;
                EventHelper.fireInfoEvent("administration", EventLevel.WARNING, msg);

                // The warning always goes to the administration context. The user gets an error
                // event only if the user account exists.
                if (userContext != null) {
                    EventHelper.fireInfoEvent(userContext, EventLevel.ERROR, msg);
                }

                throw new ContextException(msg);
            }

            if (userContext == null) {
                String msg = Lres.get().getString("agentRegistrationFailed") + Lres.get().getString("userAccountNotAvail") + owner;
                EventHelper.fireInfoEvent("administration", EventLevel.WARNING, msg);
                throw new ContextException(msg);
            }

            try {
                // The agent's "register" function returns the password. Storing it in the new
                // device's connectionProperties gives the check below and later logins something
                // to compare against.
                String password = ((ProxyContext) getContextManager().getRoot()).callFunction(RF_REGISTER).rec().getString("password");
                deviceContext = Server.getDeviceManager().create(owner, name, name + " (" + Lres.get().getString("autoRegistered") + ")", "com.renretec.linkserver.plugin.device.agent");
                deviceContext.setVariableField("connectionProperties", "password", password, Server.getCallerController());
            } catch (Exception e) {
                EventHelper.fireInfoEvent(userContext, EventLevel.WARNING, Lres.get().getString("agentRegistrationFailed") + e.getMessage());
                // Any failure during registration, including device creation, is reported to the
                // user and ends the login.
                throw new ContextException(e);
            }
        }

        // Existing and newly registered devices alike must be device contexts driven by
        // AgentDeviceDriver. An account of another device type is rejected.
        if (!(deviceContext instanceof DeviceContext) || !(((DeviceContext) deviceContext).getDriver() instanceof AgentDeviceDriver)) {
            String msg = Lres.get().getString("agentLoginFailed") + Lres.get().getString("deviceAccountNotAgent") + owner + "." + name;
            EventHelper.fireInfoEvent("administration", EventLevel.WARNING, msg);
            EventHelper.fireInfoEvent(deviceContext, EventLevel.ERROR, msg);
            throw new ContextException(msg);
        }

        AgentDeviceDriver driver = (AgentDeviceDriver) ((DeviceContext) deviceContext).getDriver();

        String password = deviceContext.getVariable("connectionProperties", Server.getCallerController()).rec().getString("password");

        // The expected answer is the hex MD5 of the challenge followed by the stored password. For
        // challenge "aB3xY9q2" and password "p", the string hashed is "aB3xY9q2p". The agent must
        // build the same string.
        String expectedResponse = Md5Utils.hexHash(challenge + password);

        if (!response.equals(expectedResponse)) {
            EventHelper.fireInfoEvent(deviceContext, EventLevel.ERROR, Lres.get().getString("invalidPassword"));
            throw new ContextException(Lres.get().getString("invalidPassword"));
        }

        // Any controller already attached to this device is disconnected before the new one takes
        // its place. Errors there are only logged, so they never block the new login.
        if (driver.getAgentController() != null) {
            Log.DEVICE_AGENT.info("Disconnecting previous Agent controller for " + deviceContext);

            try {
                driver.disconnect();
            } catch (Exception ex) {
                Log.DEVICE_AGENT.warn("Error disconnecting previous Agent controller for " + deviceContext, ex);
            }
        }

        // From here on, the driver works through this connection.
        driver.setAgentController(this);

        driver.getDeviceContext().requestSynchronization(true);

        // Returns only on success. Every failed check throws ContextException.
        return true;
    }

    @Override
    public void disconnectImpl() {
        // Closes the channel only if it is still open, then lets the superclass finish its own
        // disconnect steps.
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException ex) {
                Log.DEVICE_AGENT.error("Error closing socket", ex);
            }
        }

        super.disconnectImpl();
    }

    protected void confirmEvent(Context con, EventDefinition def, Event event) throws ContextException {
        // Only events with an ID and a group other than "system" are confirmed, and only when the
        // agent's root context defines a "confirmEvent" function. Other events are left alone.
        if (event.getId() != null && def.getGroup() != null && !"system".equals(def.getGroup())
                && con.getRoot().getFunctionDefinition("confirmEvent") != null) {
            try {
                if (Log.DEVICE_AGENT.isDebugEnabled()) {
                    Log.DEVICE_AGENT.debug("Confirming event: " + event);
                }

                con.getRoot().callFunction("confirmEvent", event.getId());
            } catch (ContextException ex) {
                // A failed confirmation becomes a localized error that carries the event ID.
                throw new ContextException(MessageFormat.format(Lres.get().getString("errConfirmingEvent"), event.getId()));
            }
        }
    }

    /**
     * Builds each character by first picking a class, with lowercase, uppercase and digits equally
     * likely, and then a member of that class. So any single digit is more likely than any single
     * letter. Example: nextInt(3)=2, then nextInt(10)=7, appends '7'.
     */
    private String createChallenge() {
        StringBuffer chal = new StringBuffer();
        Random r = new SecureRandom();
        for (int i = 0; i < CHALLENGE_LEN; i++) {
            int rng = r.nextInt(3);

            switch (rng) {
                case 0:
                    chal.append((char) ('a' + r.nextInt(26)));
                    break;
                case 1:
                    chal.append((char) ('A' + r.nextInt(26)));
                    break;
                case 2:
                    chal.append((char) ('0' + r.nextInt(10)));
                    break;
            }
        }
        return chal.toString();
    }

    @Override
    public boolean isConnected() {
        // Reports false as soon as the channel is closed, even if the superclass still thinks it
        // is connected.
        return super.isConnected() && channel.isOpen();
    }
}
