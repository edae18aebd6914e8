<%@ page contentType="text/html; charset=UTF-8" import="com.renretec.web.SessionContext, com.renretec.web.controller.SessionController" %><%
  SessionController.checkBrowser(request, response);
  SessionContext sessionContext = SessionContext.getSessionContext(request);
  if ("true".equals(request.getParameter("autoregister")))
  {
    SessionController.autoregister(request, response);
  }
  else
  {
    SessionController.login(request, response);
  }
  if (response.isCommitted())
  {
    return;
  }
%><!DOCTYPE html>
<html>
<head>
  <meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
  <title><%= sessionContext.getWindowTitle() %></title>
  <link rel="stylesheet" type="text/css" href="style/web-desktop.css"/>
  <script type="text/javascript"><%@ include file="web-desktop.js" %></script>
</head>
<body class="loginPage">
  <form id="loginForm" method="post" action="index.jsp" onsubmit="WebDesktop.fillClientInfo(this);">
    <input type="hidden" name="OS"/>
    <input type="hidden" name="browser"/>
    <input type="hidden" name="version"/>
    <input type="hidden" name="clientWidth"/>
    <input type="hidden" name="clientHeight"/>
    <input type="hidden" name="autoregister" value="false"/>
    <table class="loginTable">
      <tr><th colspan="2"><%= sessionContext.getWindowTitle() %></th></tr>
<% if (sessionContext.isLoginFailed()) { %>
      <tr><td colspan="2" class="loginError">Login failed: wrong username or password</td></tr>
<% } %>
      <tr><td>Username</td><td><input type="text" name="<%= SessionController.USERNAME %>"/></td></tr>
      <tr><td>Password</td><td><input type="password" name="<%= SessionController.PASSWORD %>"/></td></tr>
      <tr><td colspan="2">
        <input type="submit" value="Login"/>
<% if (SessionController.isAutoregisterEnabled()) { %>
        <input type="submit" value="Register" onclick="this.form.autoregister.value='true';"/>
<% } %>
      </td></tr>
    </table>
  </form>
  <div class="footer"><%= sessionContext.getFooter() %></div>
</body>
</html>
