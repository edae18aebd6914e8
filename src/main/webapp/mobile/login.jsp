<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Widget player</title>
</head>
<body>
<form method="post" action="login">
  <p><label>User <input type="text" name="username"></label></p>
  <p><label>Password <input type="password" name="password"></label></p>
  <p><label>Widget <input type="text" name="widget"></label></p>
  <p><label>Context <input type="text" name="context"></label></p>
  <p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
