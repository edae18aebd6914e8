/*
 * Probes one address during discovery with one candidate set of LDAP settings: it builds an
 * LdapServer from the record, connects, and counts a readable schema as success. A success yields
 * a single discovery item carrying the same settings record, and any failure or exception yields
 * null. The connection is closed in every case, because the finally block runs after both returns.
 */
package com.renretec.linkserver.plugin.device.ip.ldap;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;

import java.util.Collections;
import java.util.List;

public class LdapDiscoverableService extends MultiSettingsDiscoverableService {

  public LdapDiscoverableService(DataTable connectionProperties) {
    super(connectionProperties);
  }

  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition discoverableServiceDefinition, String address, long timeout, int retriesCount, DataRecord connectionProperties) {
    LdapServer ldapServer = null;
    try {
      ldapServer = new LdapServer(address, connectionProperties);
      ldapServer.connect();

      return ldapServer.isConnected() ? Collections.singletonList(new DiscoveryResultItem(discoverableServiceDefinition, connectionProperties)) : null;
    } catch (Exception ex) {
      // host is not an LDAP server or the settings do not fit: nothing discovered
      return null;
    } finally {
      // ldapServer stays null when the constructor itself throws, and then there is nothing to
      // close.
      if (ldapServer != null) {
        ldapServer.disconnect();
      }
    }
  }
}
