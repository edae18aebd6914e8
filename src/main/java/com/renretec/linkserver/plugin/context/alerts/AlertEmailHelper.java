/*
 * Builds the bodies and a header tag for alert e-mails from a subject and a name-to-value details
 * map. The HTML form passes the subject and every name and value through escapeHtml and lays the
 * details out as a two-column table under a localized heading. The text form writes one "name:
 * value" line per entry with no escaping. Both forms emit entries in the map's own iteration
 * order.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;

import java.util.Map;

public class AlertEmailHelper {
    /**
     * Unlike getTextContext, this method needs a non-null details map. A null value inside the map
     * is printed as the text null after escaping.
     */
    static String getHtmlContext(String subject, Map<String, String> details) {
        StringBuilder text = new StringBuilder();
        text.append("<html>");
        text.append("<head>");
        text.append("<title>" + escapeHtml(subject) + "</title>");
        text.append("</head>");
        text.append("<body>");
        text.append("<h1>" + Cres.get().getString("productServer") + " - " + Cres.get().getString("alert") + "</h1>");
        text.append("<table cellspacing='2' cellpadding='2' border='0'>");
        for (String name : details.keySet()) {
            String value = details.get(name);
            text.append("<tr>");
            text.append("<td bgcolor='#E7E7E7'><b>" + escapeHtml(name) + "</b></td>");
            text.append("<td bgcolor='#F7F7F7'>" + escapeHtml(value) + "</td>");
            text.append("</tr>");
        }
        text.append("</table>");
        text.append("</body>");
        text.append("</html>");
        return text.toString();
    }

    static String getTextContext(Map<String, String> details) {
        StringBuilder text = new StringBuilder();
        // Null details give an empty body instead of an exception.
        if (details != null) {
            for (String name : details.keySet()) {
                String value = details.get(name);
                text.append(name + ": " + value + "\n");
            }
        }
        return text.toString();
    }

    private static String escapeHtml(String s) {
        // String.valueOf turns a null argument into "null", so a missing value renders as that
        // word. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
        String str = String.valueOf(s);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String getEmailHeaderSignature(String context, String event, Long id) {
        // Example: context c, event e and id 7 give <c:e:7>. A null id is printed as null by
        // string concatenation.
        return "<" + context + ":" + event + ":" + id + ">";
    }
}
