<%@ page contentType="text/html; charset=UTF-8" import="com.renretec.web.controller.SessionController" %><%
  SessionController.logout(request, response);
  SessionController.redirectToPage(response, "index.jsp");
%>
