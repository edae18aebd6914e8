/*
 * Builds one HTTP GET or POST probe from a device's connection properties, runs it with Commons
 * HttpClient, and returns timing and reply details. create copies the settings record into final
 * fields. execute then configures a fresh client on each call with host, timeouts, optional
 * preemptive credentials and headers, sends the request and buffers the body. It wraps either the
 * captured reply or the IOException in an HttpMonitoringResult, so one monitor can be executed
 * repeatedly without carrying state between calls.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;

class HttpMonitor {

    private final String address;
    private final int port;
    private final String requestType;
    private final String postData;
    private final String path;
    private final String agent;
    private final DataTable additionalHeaders;
    private final boolean authenticationEnabled;
    private final String user;
    private final String password;
    private final String protocol;
    private final int connectionTimeout;
    private final int socketTimeout;

    HttpMonitor(String protocol, String address, int port, String path, String requestType, String postData, String agent,
        DataTable additionalHeaders, boolean enableAuthentication, String user, String password, int connectionTimeout) {
      this.protocol = protocol;
      this.address = address;
      this.port = port;
      this.path = path;
      this.requestType = requestType;
      this.postData = postData;
      this.agent = agent;
      this.additionalHeaders = additionalHeaders;
      this.authenticationEnabled = enableAuthentication;
      this.user = user;
      this.password = password;
      this.connectionTimeout = connectionTimeout;
      // The read timeout is fixed at 5000 ms whatever connection timeout is passed in; it bounds
      // each socket read, including the wait for the response.
      this.socketTimeout = 5000;
    }

    /**
     * Fields port, url, requestType, postData and protocol are read unconditionally. Optional
     * fields fall back when absent: authentication off, empty user name and password, no extra
     * headers and no User-Agent. The record's url becomes the request path, while the host comes
     * from the separate address argument.
     */
    public static HttpMonitor create(String address, DataRecord connectionProperties, int connectionTimeout) {
      int port = connectionProperties.getInt("port");
      String path = connectionProperties.getString("url");
      String requestType = connectionProperties.getString("requestType");
      String postData = connectionProperties.getString("postData");
      String protocol = connectionProperties.getString("protocol");

      boolean authEnabled = false;
      if (connectionProperties.hasField("enableAuthorization")) {
        authEnabled = connectionProperties.getBoolean("enableAuthorization");
      }

      String userName = "";
      if (connectionProperties.hasField("userName")) {
        userName = connectionProperties.getString("userName");
      }

      String password = "";
      if (connectionProperties.hasField("enableAuthorization")) {
        password = connectionProperties.getString("password");
      }

      DataTable additionalHeaders = null;
      if (connectionProperties.hasField("additionalHeaders")) {
        additionalHeaders = connectionProperties.getDataTable("additionalHeaders");
      }

      String agent = null;
      if (connectionProperties.hasField("agent")) {
        agent = connectionProperties.getString("agent");
      }

      return new HttpMonitor(protocol, address, port, path, requestType, postData, agent, additionalHeaders, authEnabled, userName, password, connectionTimeout);
    }

    public HttpMonitoringResult execute() {
      Logger.getLogger("ag.device.http").debug("Actual HTTP parameters: ");
      Logger.getLogger("ag.device.http").debug("  protocol: " + protocol);
      Logger.getLogger("ag.device.http").debug("  address: " + address);
      Logger.getLogger("ag.device.http").debug("  port: " + port);
      Logger.getLogger("ag.device.http").debug("  path: " + path);
      Logger.getLogger("ag.device.http").debug("  auth: " + authenticationEnabled);
      Logger.getLogger("ag.device.http").debug("  agent: " + agent);
      Logger.getLogger("ag.device.http").debug("  additional headers: " + additionalHeaders);
      Logger.getLogger("ag.device.http").debug("  connectionTimeout: " + connectionTimeout);


      HttpClient client = new HttpClient();
      // For https, a Protocol is built around TrustingSslProtocolSocketFactory on the given port;
      // any other scheme name is looked up among HttpClient's registered protocols.
      client.getHostConfiguration().setHost(address, port, protocol.equals("https") ? new Protocol(protocol, new TrustingSslProtocolSocketFactory(), port) : Protocol.getProtocol(protocol));

      HttpClientParams params = client.getParams();
      // The same connectionTimeout limits both waiting for a managed connection and opening the
      // socket. It is set through typed setters and again through raw parameter keys, and the
      // connection-manager key takes a Long, hence the boxing.
      params.setConnectionManagerTimeout(connectionTimeout);
      params.setSoTimeout(socketTimeout);

      params.setParameter("http.socket.timeout", socketTimeout);
      params.setParameter("http.connection.timeout", connectionTimeout);
      params.setParameter("http.connection-manager.timeout", new Long(connectionTimeout));
      params.setParameter("http.protocol.head-body-timeout", socketTimeout);

      if (authenticationEnabled) {
        // Credentials are scoped to this host, this port and the realm named "realm"; preemptive
        // mode sends them with the first request rather than after a challenge.
        client.getState().setCredentials(new AuthScope(address, port, "realm"), new UsernamePasswordCredentials(user, password));
        params.setAuthenticationPreemptive(true);
      }

      // Used only in log messages; the request itself carries just the path, relative to the host
      // configured above.
      String uri = protocol + "://" + address + ":" + port + path;

      // Only the exact, case-sensitive value "POST" selects a POST with postData as its body; any
      // other value sends a GET.
      HttpMethod method = requestType.equals("POST") ? createPostMethod(path) : new GetMethod(path);
      method.setDoAuthentication(authenticationEnabled);

      if (agent != null && agent.length() > 0) {
        method.addRequestHeader("User-Agent", agent);
      }

      if (additionalHeaders != null) {
        // Headers are added, not replaced, so a name repeated in the table, or one matching
        // User-Agent, produces several header lines.
        for (DataRecord each : additionalHeaders) {
          method.addRequestHeader(each.getString("headerName"), each.getString("headerValue"));
        }
      }

      // Reply time covers sending, waiting, reading the whole body and releasing the connection;
      // for example, a start at 1000 ms and an end at 1250 ms records 250.
      long start = System.currentTimeMillis();
      try {
        Logger.getLogger("ag.device.http").debug("Executing HTTP request to " + uri + " ...");
        client.executeMethod(method);
        // Buffers the body in memory before releaseConnection, so HttpRequestResult can still read
        // it as a string afterwards.
        method.getResponseBody(); // read response body
        Logger.getLogger("ag.device.http").debug("... HTTP request to " + uri + " completed");
      } catch (IOException ex) {
        Logger.getLogger("ag.device.http").debug("IOException while executing HTTP request to " + uri + ": ", ex);
        // On failure no HttpRequestResult is built; the result carries a localized message looked
        // up by key plus the exception, and the finally block still releases the connection.
        return new HttpMonitoringResult(Lres.get().getString("httpErrorUnableToSendRequest"), ex);
      } finally {
        method.releaseConnection();
      }

      // Status, version, headers and buffered body are copied from the method after its connection
      // was released.
      HttpRequestResult reply = new HttpRequestResult(method);
      reply.setReplyTime((int) (System.currentTimeMillis() - start));
      return new HttpMonitoringResult(reply);
    }

    private PostMethod createPostMethod(String path) {
      PostMethod postMethod = new PostMethod(path);
      postMethod.setRequestBody(postData);
      return postMethod;
    }
  }
