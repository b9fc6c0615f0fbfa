<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,eu.garrevel.identityaggregator.RequestorCertInfo,eu.garrevel.identityaggregator.commons.Attribute" %>
<%
    RequestorCertInfo cert = (RequestorCertInfo) request.getAttribute("RequestorCertInfo");
    List<Attribute> needConsent = (List<Attribute>) request.getAttribute("NeedConsentAttributes");
    List<Attribute> approved = (List<Attribute>) request.getAttribute("ApprovedAttributes");
%>
<html>
<head><title>Attribute release consent</title></head>
<body>
<h1><%= request.getAttribute("Organization") %></h1>
<p>Contact: <%= request.getAttribute("ContactInfo") %></p>
<p><b><%= request.getAttribute("Requestor") %></b> asks for the following attributes of yours.</p>
<% if (cert != null) { %>
<table border="1">
<tr><td>Subject</td><td><%= cert.getSubject() %></td></tr>
<tr><td>Issuer</td><td><%= cert.getIssuer() %></td></tr>
<tr><td>Serial number</td><td><%= cert.getSerialNumber() %></td></tr>
<tr><td>Valid</td><td><%= cert.getValidNotBefore() %> - <%= cert.getValidNotAfter() %> (<%= cert.isValid() ? "valid" : "not valid" %>)</td></tr>
<tr><td>Fingerprint</td><td><%= cert.getFingerprint() %></td></tr>
<tr><td>Public key</td><td><%= cert.getPublicKeyType() %></td></tr>
</table>
<% } %>
<form method="post" action="IAServletConsent">
<p>Released only with your consent:</p>
<% for (Attribute attribute : needConsent) { %>
<label><input type="checkbox" name="released" value="<%= attribute.getId() %>" checked="checked"/> <%= attribute.getId() %></label><br/>
<% } %>
<p>Released by the policies:</p>
<% for (Attribute attribute : approved) { %>
<input type="hidden" name="released" value="<%= attribute.getId() %>"/> <%= attribute.getId() %><br/>
<% } %>
<p>
<button type="submit" name="approvalDecission" value="authorize">Release</button>
<button type="submit" name="approvalDecission" value="deny">Refuse</button>
</p>
</form>
</body>
</html>
