/*
 * Runs against a live directory server reachable from the test environment, so results depend on
 * that host and its data instead of mocks. Before each test, setUp builds and connects a fresh
 * LdapServer with working credentials. The tests then check the schema probe, an anonymous bind, a
 * single-entry search and the read timeout.
 */
package com.renretec.linkserver.plugin.device.ip.ldap;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.junit.Before;
import org.junit.Test;

public class TestEnvLdap {

    private LdapServer server;

    @Before
    public void setUp() throws NamingException {
        server = new LdapServer("192.168.75.69", 389, "test@corp.example", "PASSWORD_PLACEHOLDER", 1000);

        server.connect();
    }

    @Test
    public void connectionTest() throws Exception {
        if (!server.isConnected()) {
            server.connect();
        }

        assertThat("Unable to connect to " + server.getUrl(), server.isConnected(), is(true));
    }

    @Test
    public void testUnableToConnectIfNoUserNameSpecified() throws Exception {
        // Empty credentials mean an anonymous bind; the test expects connect to return and the
        // schema probe to fail.
        server = new LdapServer("192.168.75.69", 389, "", "", 1000);

        server.connect();

        // anonymous login
        assertThat(server.isConnected(), is(false));
    }

    @Test
    public void searchTest() throws NamingException {
        NamingEnumeration<SearchResult> result = server.search("ou=Domain Controllers,dc=corp,dc=example", null);

        assertThat(result.hasMore(), is(true));
        SearchResult element = result.next();
        assertThat(element, notNullValue());

        // The searched unit must hold exactly one object for this test to pass.
        assertThat(result.hasMore(), is(false));
    }

    @Test
    public void testTimeout() {
        // A read timeout of 1 ms makes the bind inside connect time out. The expected text is the
        // JNDI provider's message with the timeout value appended.
        long timeout = 1;
        LdapServer tooSlowServer = new LdapServer("192.168.75.69", 389, "test@corp.example", "PASSWORD_PLACEHOLDER", timeout);

        Exception exception = null;
        try {
            tooSlowServer.connect();
        } catch (NamingException ex) {
            exception = ex;
        }

        assertThat("Exception expected", exception, is(notNullValue()));
        assertThat(exception.getMessage(), is(equalTo("LDAP response read timed out, timeout used:" + timeout + "ms.")));
    }
}
