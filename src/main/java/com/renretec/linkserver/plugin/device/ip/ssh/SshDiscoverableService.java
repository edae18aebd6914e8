package com.renretec.linkserver.plugin.device.ip.ssh;

import ch.ethz.ssh2.Connection;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Detects whether an SSH server answers at an address and port by completing a connection
 * handshake without logging in. On success it returns one result item carrying the tried
 * connection properties record, on failure null, and the connection is always closed.
 */
public class SshDiscoverableService extends MultiSettingsDiscoverableService
{

	public SshDiscoverableService(final DataTable connectionProperties)
	{
		super(connectionProperties);
	}

	@Override
	public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(final DiscoverableServiceDefinition aDiscoverableServiceDefinition, final String address,
			final long discoveryTimeout,
			final int tries, final DataRecord aConnectionPropertiesRecord)
	{
		int port = aConnectionPropertiesRecord.getInt("port");
		// A discovery timeout of zero or less falls back to the configured timeout. The value is
		// cast to int and used for both the connect and key-exchange limits.
		long timeout = discoveryTimeout <= 0 ? getConnectionProperties().rec().getLong("timeout") : discoveryTimeout;
		
		Connection conn = new Connection(address, port);
		try
		{
			conn.connect(null, (int) timeout , (int) timeout);
		}
		catch (IOException ex)
		{
			// Any connect or handshake failure means no SSH service, so null is returned rather
			// than an empty list.
			return null;
		}
		finally
		{
			conn.close();
		}

		return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, aConnectionPropertiesRecord));
	}

}
