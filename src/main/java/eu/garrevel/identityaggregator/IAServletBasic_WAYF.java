/*
 * Serves GET and POST alike by passing each request to an IAWAYF instance built once in init. The
 * configuration path for that instance is read out of a resource inside the web application. Each
 * request is registered with the instance's audit object before processAndRedirect handles it and
 * writes the response.
 */
package eu.garrevel.identityaggregator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IAServletBasic_WAYF extends HttpServlet {
    /**
     * Created in init and shared by every request this servlet instance handles.
     */
    private IAWAYF iaWayf;

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        iaWayf.audit.initRequest(request);
        iaWayf.processAndRedirect(request, response);
    }

    public void init() throws ServletException {
        try {
            iaWayf = new IAWAYF(getConfigFilePath());
        } catch (Exception ex) {
            ex.printStackTrace();
            // Not put in service without its WAYF instance.
            throw new ServletException(ex);
        }
    }

    protected String getConfigFilePath() {
        // The resource holds only the path, and trim strips whitespace around it, so a file
        // containing "conf.xml\n" yields "conf.xml".
        return readFile("/WEB-INF/configFilePath.txt").trim();
    }

    private String readFile (String file){
        ByteArrayInputStream stream = null;
        try {
            URL url = this.getServletContext().getResource(file);
            stream = (ByteArrayInputStream)url.getContent();
            // For a byte-array stream, available() is the count of unread bytes, so the buffer
            // fits the whole resource and one read fills it. The bytes are decoded with the
            // platform default charset.
            int length = stream.available();
            byte buff[] = new byte[length];
            stream.read(buff);
            return new String(buff);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
