/*
 * Runs the HTTP service against live remote hosts and checks that each exchange succeeds. Each
 * test adjusts fields of the service variable through the inherited changeVariable or setPort,
 * then calls connectAndCheckSuccess. That method sets the address and path, connects inside a
 * synchronization bracket, reads the HTTP result variable and asserts success, the reply code and
 * the online state. The returned DataTable's 'reply' field carries the response body, which tests
 * search for marker strings. Subclasses choose where the settings live by implementing
 * createServiceDefinition.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

import org.junit.Test;

/**
 * Base class for HTTP driver tests.
 */
public abstract class HttpServiceSuccessTestCase extends HttpServiceTestCase {
	
	public HttpServiceSuccessTestCase() throws Exception {
	}
	
	@Test
	public void testFollowsRedirectsByDefault() throws Exception {
		// Only status 200 is accepted, so a redirect reply from this host fails the test unless
		// the service follows it.
		connectAndCheckSuccess("www.vendor.example", "/", 200);
	}
	
	@Test
	public void testRequestWithDefaultPath() throws Exception {
		DataTable result = connectAndCheckSuccess("vendor.example", "/", 200);
		// The root page must not contain the about-page logo marker, which shows that the path
		// setting changes what is fetched.
		assertFalse(isAboutPage(result));
	}
	
	@Test
	public void testRequestWithPath() throws Exception {
		DataTable result = connectAndCheckSuccess("vendor.example", "/corporate/about.html", 200);
		assertTrue(isAboutPage(result));
	}
	
	@Test
	public void testRequestWithAuthentication() throws Exception {
		// The authorization flag and credentials are fields of the service variable, not of the
		// settings variable that holds the path.
		changeVariable(service.getServiceVariableName(), "enableAuthorization", true);
		changeVariable(service.getServiceVariableName(), "userName", "demo");
		changeVariable(service.getServiceVariableName(), "password", "demo");
		// Uses the overload that also sets the port before delegating.
		DataTable result = connectAndCheckSuccess("midisec.com", 2004, "/cgi-bin/viewer/video.jpg", 200);
		assertFalse(result.rec().getString("reply").isEmpty());
	}
	
	@Test
	public void testRequestWithoutAuthenticationWhenDisabled() throws Exception {
		changeVariable(service.getServiceVariableName(), "enableAuthorization", false);
		changeVariable(service.getServiceVariableName(), "userName", "demo");
		changeVariable(service.getServiceVariableName(), "password", "demo");
		// With authorization off the server is expected to answer 401, yet the result must still
		// report successful, so a non-200 code is not treated as a failed exchange.
		DataTable result = connectAndCheckSuccess("midisec.com", 2004, "/cgi-bin/viewer/video.jpg", 401);
		assertFalse(result.rec().getString("reply").isEmpty());
	}
	
	@Test
	public void testSecure() throws Exception {
		// Switching to https also needs the port changed, because setupEnvironment fixed it at 80.
		changeVariable(service.getServiceVariableName(), "protocol", "https");
		setPort(443);
		connectAndCheckSuccess("msp.f-secure.com", "/web-test/", 200);
	}
	
	@Test
	public void testPost() throws Exception {
		// The echo script returns the posted fields as HTML table rows, which the assertions below
		// match for both form pairs.
		changeVariable(service.getServiceVariableName(), "requestType", "POST");
		changeVariable(service.getServiceVariableName(), "postData", "comments=Comment&box=no");
		connectAndCheckSuccess("www.echo-test.example", "/cgi-bin/run/~user/echo.cgi", 200);
		VariableDefinition vd = new VariableDefinition(
				"http",
				HttpService.VFT_HTTP_RESULT,
				true,
				false,
				Lres.get().getString("httpServer"),
				"remote");
		// This second read runs after connectAndCheckSuccess has already called
		// finishSynchronization, so it happens outside the synchronization bracket.
		DataTable result = service.readVariableValue(vd, false);
		String reply = result.rec().getString("reply");
		assertTrue(reply.contains("<tr><th align=\"left\" nowrap><tt>comments</tt></th><td nowrap><tt>Comment</tt></td></tr>"));
		assertTrue(reply.contains("<tr><th align=\"left\" nowrap><tt>box</tt></th><td nowrap><tt>no</tt></td></tr>"));
	}
	
	@Test
	public void testDefaultUserAgent() throws Exception {
		DataTable result = connectAndCheckSuccess("counter.yadro.ru", "/cgi/user-agent", 200);
		String reply = result.rec().getString("reply");
		// With no agent configured, the request is expected to carry this default User-Agent,
		// which the remote page echoes back.
		assertTrue(reply.contains("User-Agent: Mozilla/4.0 (compatible; MSIE 4.01)"));
	}
	
	@Test
	public void testCustomUserAgent() throws Exception {
		changeVariable(service.getServiceVariableName(), "agent", "abcde-fghij-klmno");
		DataTable result = connectAndCheckSuccess("counter.yadro.ru", "/cgi/user-agent", 200);
		String reply = result.rec().getString("reply");
		assertTrue(reply.contains("User-Agent: abcde-fghij-klmno"));
	}
	
	@Test
	public void testAdditionalHeaders() throws Exception {
		// Clears the agent so that only the added headers are under test.
		changeVariable(service.getServiceVariableName(), "agent", null);
		// An anonymous subclass whose instance initializer fills two name/value rows in the
		// additional-headers table format.
		DataTable headersTable = new DataTable(HttpServiceDefinition.VFT_CONNECTION_PROPERTIES_ADDITIONAL_HEADERS) {
			{
				addRecord(new Object[] { "New-Header1", "abcde-fghij-klmno" });
				addRecord(new Object[] { "New-Header2", "pqr-stu-vwx" });
			}
		};
		changeVariable(service.getServiceVariableName(), "additionalHeaders", headersTable);
		DataTable result = connectAndCheckSuccess("www.xhaus.com", "/headers", 200);
		String reply = result.rec().getString("reply");
		assertTrue(reply.contains("<td class='even'><b>abcde-fghij-klmno</b></td>"));
		assertTrue(reply.contains("<td class='even'><b>pqr-stu-vwx</b></td>"));
	}
	
	@Test
	public void testSecureIncorrectSertificate() throws Exception {
		changeVariable(service.getServiceVariableName(), "protocol", "https");
		setPort(443);
		// Same https setup as testSecure, against a different host that must still answer 200.
		connectAndCheckSuccess("mail.m.gov.kz", "/", 200);
	}
	
	/**
	 * The port is a field of the service variable, so it stays set until tearDown restores the
	 * saved service settings.
	 */
	private DataTable connectAndCheckSuccess(String address, int port, String path, int expectedReplyCode) throws ContextException, DeviceException, DisconnectionException {
		setPort(port);
		return connectAndCheckSuccess(address, path, expectedReplyCode);
	}
	
	/**
	 * Sets the address in connectionProperties and the path in the settings variable, then
	 * connects between startSynchronization and finishSynchronization. After the read it checks
	 * the 'successful' flag, the reply code and that the service is online. It returns the result
	 * so callers can inspect the body.
	 */
	private DataTable connectAndCheckSuccess(String address, String path, int expectedReplyCode) throws ContextException, DeviceException, DisconnectionException {
		setAddress(address);
		setPath(path);
		service.startSynchronization();
		service.connect();
		assertTrue("Service is not connected", service.isConnected());
		VariableDefinition vd = new VariableDefinition(
				"http",
				HttpService.VFT_HTTP_RESULT,
				true,
				false,
				Lres.get().getString("httpServer"),
				"remote");
		DataTable result = service.readVariableValue(vd, false);
		service.finishSynchronization();
		assertNotNull(result);
		Boolean successful = result.rec().getBoolean("successful");
		// A null flag becomes false, so assertTrue fails with its message instead of throwing a
		// NullPointerException on unboxing.
		if (successful == null) {
			successful = Boolean.valueOf(false);
		}
		assertTrue("Unexpected failure", successful);
		// getInt returns an Integer, so the expected code is boxed for equality; a null reply code
		// fails this check.
		assertEquals("Unexpected reply code", new Integer(expectedReplyCode), result.rec().getInt("replyCode"));
		assertTrue("Service is offline", service.isOnline());
		return result;
	}
	
	/**
	 * Recognizes the about page by an exact logo tag, so any change to that markup on the remote
	 * page breaks the tests that use it.
	 */
	private boolean isAboutPage(DataTable result) {
		return result.rec().getString("reply").contains("<img src=\"http://i1.vendor-static.example/images/tstuff/logo-empty-yellow.png\" alt=\"Corporate\" width=\"464\" height=\"94\" border=\"0\">");
	}
	
	/**
	 * Expects the opposite of connectAndCheckSuccess: an unsuccessful result with no reply code
	 * and the service offline. It reads without starting synchronization.
	 */
	protected void readAndCheckResult() throws ContextException, DeviceException, DisconnectionException {
		VariableDefinition vd = new VariableDefinition(
				"http",
				HttpService.VFT_HTTP_RESULT,
				true,
				false,
				Lres.get().getString("httpServer"),
				"remote");
		DataTable result = service.readVariableValue(vd, false);
		assertNotNull(result);
		assertFalse(result.rec().getBoolean("successful").booleanValue());
		assertNull(result.rec().getInt("replyCode"));
		assertFalse(service.isOnline());
	}
	
}
