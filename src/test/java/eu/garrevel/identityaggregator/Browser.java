/*
 * Plays a browser against the locally running example. Every post stores the URL, body and status
 * of the answer. A page that calls document.forms[0].submit() is submitted again at once, so one
 * call follows a whole chain of SAML POST and WAYF hand-overs. submit rebuilds the first form from
 * the page's input tags, and chooseOrigin replays the WAYF button from the page's script. The one
 * client keeps cookies across calls, so sessions survive between jobs. hold stops the chain at the
 * next self-posting page, and the first post that does not follow on resets it.
 */
package eu.garrevel.identityaggregator;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser for the tests: keeps cookies, posts forms and submits the pages that post themselves
 * (SAML HTTP-POST binding, WAYF hand-over) as a browser with scripts on would.
 */
class Browser {

    static final String BASE = "http://localhost:8080";

    private final HttpClient client = HttpClient.newBuilder()
            .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
    String url;
    String page;
    int status;
    /** When set, the next self-posting page is kept for the test to change before it is sent. */
    boolean hold;

    /** Posts name, value pairs and follows the self-posting pages that come back. */
    Browser post(String url, String... pairs) throws Exception {
        List<String[]> fields = new ArrayList<String[]>();
        // Pairs are read two at a time. An odd count makes the last name read past the end and
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            fields.add(new String[] {pairs[i], pairs[i + 1]});
        }
        return post(url, fields);
    }

    Browser post(String url, List<String[]> fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String[] field : fields) {
            // Names and values are form-encoded as UTF-8 and joined with &, matching the
            // Content-Type header.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(field[1], "UTF-8"));
        }
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        this.url = url;
        page = response.body();
        status = response.statusCode();
        // Recursion through submit goes on until a page that does not post itself, or a held one,
        // comes back.
        if (page.contains("document.forms[0].submit()") && !hold) {
            return submit();
        }
        hold = false;
        return this;
    }

    /** Submits the first form of the page with its fields, the given name, value pairs replacing them. */
    Browser submit(String... replaced) throws Exception {
        Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
        // The action is resolved against the current URL, so a relative action works. When the
        // page has no form, the page's own URL is used.
        String target = action.find() ? URI.create(url).resolve(unescape(action.group(1))).toString() : url;
        List<String[]> fields = new ArrayList<String[]>();
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(page);
        while (input.find()) {
            String name = attribute(input.group(1), "name");
            String type = attribute(input.group(1), "type");
            // Skips nameless inputs, submit buttons and unchecked checkboxes, as a browser leaves
            // them out. The checked test is a plain substring check of the tag.
            if (name == null || "submit".equals(type) || ("checkbox".equals(type) && !input.group(1).contains("checked"))) {
                continue;
            }
            String value = attribute(input.group(1), "value");
            fields.add(new String[] {name, value == null ? "" : unescape(value)});
        }
        for (int i = 0; i < replaced.length; i += 2) {
            // Every field of that name is removed before the new one is added, so each given name
            // is posted once, at the end of the list. For example, login turns the form's username
            // and password fields into exactly one of each.
            for (int j = fields.size() - 1; j >= 0; j--) {
                if (fields.get(j)[0].equals(replaced[i])) {
                    fields.remove(j);
                }
            }
            fields.add(new String[] {replaced[i], replaced[i + 1]});
        }
        return post(target, fields);
    }

    /** Chooses an origin on the program's WAYF page, as its button does. */
    Browser chooseOrigin(String origin) throws Exception {
        // The three quoted arguments after origin are, in order, the relay state, the SAML request
        // and the destination. They are posted with the chosen origin to the URL given to
        // openWindowWithPost. The find results are not checked, so a page without these scripts
        // makes group throw IllegalStateException.
        Matcher values = Pattern.compile("values=new Array\\(origin,\"([^\"]*)\",\"([^\"]*)\",\"([^\"]*)\"\\)").matcher(page);
        Matcher wayf = Pattern.compile("openWindowWithPost\\('([^']*)'").matcher(page);
        values.find();
        wayf.find();
        return post(wayf.group(1), "origin", origin, "RelayState", values.group(1), "SAMLRequest", values.group(2),
                "destination", values.group(3));
    }

    /** Posts a job to the example requester. */
    Browser job(String... pairs) throws Exception {
        return post(BASE + "/requester/", pairs);
    }

    Browser login(String user, String password) throws Exception {
        return submit("username", user, "password", password);
    }

    private static String attribute(String tag, String name) {
        // Accepts either quote character, and a value is cut at the first quote of either kind.
        Matcher matcher = Pattern.compile("\\b" + name + "=[\"']([^\"']*)[\"']").matcher(tag);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String unescape(String text) {
        Matcher entity = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(text);
        StringBuffer out = new StringBuffer();
        while (entity.find()) {
            // Numeric references are decoded first, as decimal or, after x, as hexadecimal. &amp;
            // is replaced last, so &amp;lt; becomes &lt; and not <.
            int code = Integer.parseInt(entity.group(2), entity.group(1).isEmpty() ? 10 : 16);
            entity.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) code)));
        }
        entity.appendTail(out);
        return out.toString().replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    @Override
    public String toString() {
        return url + "\n" + page;
    }
}
