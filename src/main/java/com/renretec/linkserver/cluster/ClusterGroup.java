/*
 * Shares node statuses over a JGroups channel. Each node broadcasts its status as an encoded data
 * table, and every received status is decoded and kept by node id, so the map holds the latest
 * status seen from each node. The channel is built by start() or lazily on the first send, over
 * TCP with discovery through a fixed list of helper hosts. Every access to the map locks on the
 * map itself.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.dao.ClusterNodeStatus;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.server.ServerConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.jgroups.Channel;
import org.jgroups.ChannelListener;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.logging.LogFactory;
import org.jgroups.protocols.FD_ALL;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.stack.IpAddress;
import org.jgroups.stack.ProtocolStack;

public class ClusterGroup {
	private JChannel channel;
	private final String CLUSTER_GROUP_NAME = "AG_CLUSTER";
	
	/**
	 * Latest status per node id, written by the channel's receiver and read by callers.
	 */
	private final HashMap<String, ClusterNodeStatus> nodeStatuses = new HashMap<>();
	
	private final ServerConfig config;
	
	public ClusterGroup(ServerConfig config)
	{
		this.config = config;
				
		// When cluster logging sits at INFO, the JGroups TCP logger is cut down to errors to keep
		// transport messages out of the log.
		if (Log.CLUSTER.getLevel() == Level.INFO){
			LogFactory.getLog(TCP.class).setLevel("error");
		}
		
	}
	
	public void start() throws DaoException
	{
		try
		{
			initChannel();
		} catch (Exception ex)
		{
			// A half-built channel is closed and dropped so a later send() retries from scratch;
			// the cause is rethrown as DaoException.
			if (channel != null)
			{
				channel.close();
				channel = null;
			}
			throw new DaoException(ex.getMessage(), ex);
		}
	}
	
	private void initChannel() throws Exception
	{
				
		String urls = config.getClusterHeartbeatHelperUrls();

		Log.CLUSTER.info("Initializing cluster node group messaging via: " + urls);

		// A null helper setting yields no initial hosts; each comma-separated entry is trimmed and
		// parsed into an IpAddress.
		String[] rawHelpersList = urls != null ? urls.split(",") : new String[0];
		List<PhysicalAddress> initialHosts = new LinkedList<>();
		
		for( String address: rawHelpersList )
		{
			initialHosts.add(new IpAddress(address.trim()));
		}
				
		// false gives a channel with no protocol stack; the stack is assembled by hand below.
		channel = new JChannel(false);

		ProtocolStack stack = new ProtocolStack();
		channel.setProtocolStack(stack);
		// Own messages are kept, so this node's status also lands in its own map.
		channel.setDiscardOwnMessages(false);

		int port_range = 0;
		TCP transport = new TCP();
		String address = config.getClusterHeartbeatInterfaceAddress();
		
		transport.setBindAddress(InetAddress.getByName(address));
		transport.setBindPort(config.getClusterHeartbeatPort());
		// Port range 0 binds exactly the configured heartbeat port rather than trying the ports
		// after it.
		transport.setPortRange(0);
		
		// Protocols are added from the transport upward: TCPPING probes only the listed helper
		// ports, MERGE3 merges split groups, FD_ALL suspects a member silent for 12 s with
		// heartbeats every 3 s, NAKACK2 retransmits without multicast, and GMS handles membership.
		stack.addProtocol(transport)
				.addProtocol((new TCPPING()).setValue("initial_hosts", initialHosts).setValue("port_range", 0))
				.addProtocol(new MERGE3())
				.addProtocol((new FD_ALL()).setValue("timeout", 12000).setValue("interval", 3000))
				.addProtocol((new NAKACK2()).setValue("use_mcast_xmit", false))
				.addProtocol(new GMS());
	
		stack.init();
		// Receiver and listener are set before connect so that messages and events arriving as the
		// node joins are not missed.
		addReceiver();
		addChannelListener();
		channel.connect(CLUSTER_GROUP_NAME);
		
		Log.CLUSTER.info("Connected to cluster node group");		
	}
	
	private void addReceiver()
	{
		channel.setReceiver(new ReceiverAdapter() {
			
			@Override
			public void viewAccepted(View new_view) {
				Log.CLUSTER.debug("New view: " + new_view);
			}
			
			@Override
			public void receive(Message msg)
			{
				// Payloads are read as strings, each decoded as a one-record data table; a newer
				// status for the same id replaces the older one, and parse errors are logged and
				// the message dropped.
				String object = (String) msg.getObject();
				
				if (object != null) {
					try {
						ClusterNodeStatus status = new ClusterNodeStatus(new SimpleDataTable(object).rec());
						synchronized (nodeStatuses) {
							nodeStatuses.put(status.getId(), status);
						}
					}
					catch (Exception ex) {
						Log.CLUSTER.error("Can't parse message", ex);
					}
				}
				
				Log.CLUSTER.trace("Received: " + msg.getObject() + " from " + msg.getSrc());
			}
			
		});

	}
	
	private void addChannelListener() {
		channel.addChannelListener(new ChannelListener() {
			@Override
			public void channelDisconnected(Channel channel) {
				Log.CLUSTER.debug("Channel disconnected: " + getChannelInfo(channel));
			}
			
			@Override
			public void channelConnected(Channel channel) {
				Log.CLUSTER.debug("Channel connected: " + getChannelInfo(channel));
			}
			
			@Override
			public void channelClosed(Channel channel) {
				Log.CLUSTER.debug("Channel closed: " + getChannelInfo(channel));
			}
		});
	}
	
	public void updateNodeStatus(ClusterNodeStatus status)
	{
		// Encodes the status with encode(false) and broadcasts it to the group.
		send(status.toDataTable().encode(false));
	}

	private void send(String message)
	{
		try
		{
			// A failed start is caught below and only logged, so send never throws and the next
			// call tries to start again.
			if( channel == null )
				start();
			
			// A null destination sends to every group member, this node included.
			channel.send(new Message(null, message));
			Log.CLUSTER.trace("Sending to cluster group: " + message);
		} catch (Exception ex)
		{
			Log.CLUSTER.error("Error sending message to the cluster", ex);
		}
	}
		
	public ArrayList<ClusterNodeStatus> getNodeStatuses()
	{
		synchronized (nodeStatuses)
		{
			// Returns a copy so callers can iterate without holding the lock.
			return new ArrayList<>(nodeStatuses.values());
		}
	}
	
	public void resetHeartbeat()
	{
		synchronized (nodeStatuses)
		{
			// Forgets every status seen so far; nodes reappear only when they broadcast again.
			nodeStatuses.clear();
		}
	}
	
	private String getChannelInfo(Channel channel) {
		StringBuilder sb = new StringBuilder();
		sb.append("Channel: ").append(channel.getName());
		sb.append("; cluster: ").append(channel.getClusterName());
		sb.append("; state: ").append(channel.getState());
		sb.append("; address: ").append(channel.getAddress());
		sb.append("; view: ").append(channel.getView());

		return sb.toString();
	}
}
