/*
 * Ordered, growable list of billing server entries; BillingStatistics tries them in this list
 * order.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BillingServers {

    private List<BillingServer> servers;

    public BillingServers() {
        this.servers = new ArrayList<>();
    }


    /**
     * Returns the backing list itself, so changes the caller makes to it affect this object.
     */
    public List<BillingServer> getServers() {
        return servers;
    }

    public void addServer(BillingServer server) {
        servers.add(server);
    }

    public void addSever(String address, int port, String username, String password) {
        servers.add(new BillingServer(address, port, username, password));
    }

    @Override
    public String toString() {
        return StringUtils.print(servers);
    }

    public Boolean isEmpty(){
        return servers.isEmpty();
    }
}
