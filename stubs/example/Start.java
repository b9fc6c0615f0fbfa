/*
 * Start of the example, standing in for the servlet container host: embedded Tomcat 7 with the
 * Identity Aggregator web application (src/main/webapp) at /ia, the stand-in providers at /idp-a
 * and /idp-b, the example requester at /requester, and a local SMTP (and POP3) server from
 * GreenMail for the notification mails. Run from the project directory.
 */
package example;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public class Start {

    public static final int PORT = 8080;

    public static GreenMail startMail() {
        GreenMail greenMail = new GreenMail(new ServerSetup[] {
            new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(3110, "localhost", ServerSetup.PROTOCOL_POP3)});
        greenMail.start();
        return greenMail;
    }

    /** Starts Tomcat with the web application found in iaDocBase and the example parties. */
    public static Tomcat startTomcat(String iaDocBase) throws Exception {
        if (System.getProperty("IDEAS_RULES_FILE") == null) {
            System.setProperty("IDEAS_RULES_FILE", "example/ia/ideas-rules.txt");
        }
        new File("target/logs").mkdirs();
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(PORT);
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        tomcat.addWebapp("/ia", new File(iaDocBase).getAbsolutePath());
        add(tomcat, "/idp-a", new StandInProvider("example/provider/client-config-a.xml",
                "example/provider/users-a.properties", "example/provider/attributes-a.properties",
                "example/provider/decisions-a.txt", "domain-a"));
        add(tomcat, "/idp-b", new StandInProvider("example/provider/client-config-b.xml",
                "example/provider/users-b.properties", "example/provider/attributes-b.properties",
                "example/provider/decisions-b.txt", "domain-b"));
        add(tomcat, "/requester", new ExampleRequester("example/requester/client-config.xml",
                "example/keys/requester.pem"));
        tomcat.start();
        return tomcat;
    }

    private static void add(Tomcat tomcat, String path, javax.servlet.Servlet servlet) {
        Context context = tomcat.addContext(path, new File(".").getAbsolutePath());
        Tomcat.addServlet(context, "main", servlet);
        context.addServletMapping("/*", "main");
    }

    public static void main(String[] args) throws Exception {
        startMail();
        Tomcat tomcat = startTomcat("src/main/webapp");
        System.out.println("Example requester: http://localhost:" + PORT + "/requester/");
        tomcat.getServer().await();
    }
}
