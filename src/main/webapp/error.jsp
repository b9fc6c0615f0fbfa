<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Identity Aggregator - error</title></head>
<body>
<h1>The request could not be processed</h1>
<p>The Identity Aggregator expects a SAML request (SAMLRequest parameter) sent with the HTTP-POST or HTTP-Redirect binding,
or a provider's SAML response (SAMLResponse parameter) to a request that it sent and that has not been answered yet.</p>
</body>
</html>
