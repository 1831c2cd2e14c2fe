<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<p>keyString: <%= session.getAttribute("keyString") %></p>
<p>ivString: <%= session.getAttribute("ivString") %></p>
</body>
</html>
