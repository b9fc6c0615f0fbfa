/*
 * Handles the form posted from the WAYF page. It checks that an origin and a destination came with
 * it, audits the choice, and stores the origin in the session when the flag is set. It then
 * answers with a page that posts itself to the destination, carrying the SAML request, relay state
 * and origin. The configuration is loaded and auditing is set up once in the constructor, so each
 * request only reads the config flag. Audit request data is cleared in finally on every path, the
 * early error return included.
 */
package eu.garrevel.identityaggregator;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Where Are You From service: takes the origin chosen on the WAYF page, keeps it in the session when
 * the WAYF configuration says saveOriginInSession, and sends the browser back to the destination
 * with the SAML request, its relay state and the chosen origin (the Origin parameter that
 * ID_Discovery reads).
 */
public class IAWAYF {

    public Audit audit;
    protected IdentityAggregator_Config config;

    public IAWAYF(String configFilePath) throws Exception {
        config = new IdentityAggregator_Config(configFilePath);
        Audit.initAudit(config);
        audit = new Audit(IAWAYF.class.getName());
    }

    public void processAndRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String origin = request.getParameter("origin");
            String destination = request.getParameter("destination");
            // An empty origin is accepted and only a missing one is refused. The destination must
            // also be non-empty, because it becomes the form action.
            if (origin == null || destination == null || destination.isEmpty()) {
                audit.audit(Audit.Level.ERROR, request, Audit.AppLogEventId.WAYF_ERROR, "Missing origin or destination");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing origin or destination");
                return;
            }
            audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.WAYF_INFO, "Origin chosen: " + origin);
            if (config.WAYF_SAVE_ORIGIN_IN_SESSION) {
                // getSession(true) creates a session when none exists, so later requests can find
                // the choice.
                request.getSession(true).setAttribute("origin", origin);
            }
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.println("<html><body onload=\"document.forms[0].submit()\">");
            // The destination comes straight from the request, so it is escaped before it goes
            // into the attribute.
            out.println("<form method=\"post\" action=\"" + escape(destination) + "\">");
            hidden(out, "SAMLRequest", request.getParameter("SAMLRequest"));
            hidden(out, "RelayState", request.getParameter("RelayState"));
            hidden(out, "Origin", origin);
            out.println("<noscript><input type=\"submit\" value=\"Continue\"/></noscript>");
            out.println("</form></body></html>");
            out.close();
        } finally {
            Audit.clearRequest(request);
        }
    }

    /**
     * Fields absent from the request are left out of the form rather than posted empty.
     */
    private static void hidden(PrintWriter out, String name, String value) {
        if (value != null) {
            out.println("<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\"/>");
        }
    }

    private static String escape(String value) {
        // The & is replaced first, because replacing it later would turn the &quot; and &lt; just
        // produced into &amp;quot; and &amp;lt;. For example, a"b becomes a&quot;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
