package org.brararia.xmpp.jcp.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.brararia.xmpp.jcp.packet.Gateway;
import org.xmlpull.v1.XmlPullParser;

/**
 * The gateway provider parses gateway IQ packets, reading the prompt and jid
 * elements up to the end of the query element.
 */
public class GatewayProvider implements IQProvider {

    /**
     * Creates a new Gateway, parses it and obtains the params inside the XML.
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        Gateway gateway = new Gateway();
        boolean done = false;
        while (!done) {
            // Each next() call consumes one event, so the loop stops at the first closing query
            // tag and leaves the parser positioned on it.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // nextText() advances past the closing tag of prompt or jid, so those end tags
                // never reach the query check below.
                if (parser.getName().equals("prompt")) {
                    gateway.setPrompt(parser.nextText());
                } else if (parser.getName().equals("jid")) {
                    gateway.setJID(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Unknown child elements are skipped; only the end of query ends the loop, so a
                // truncated stream keeps the loop reading until next() throws.
                if (parser.getName().equals("query")) {
    				done = true;
    			}
            }
        }
        return gateway;
    }
}
