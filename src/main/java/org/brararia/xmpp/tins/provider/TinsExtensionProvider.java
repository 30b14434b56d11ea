/*
 * Parses a tins element into a Tins object. The method and code come from attributes of the start
 * tag, and the loop then walks the children. It gathers the text of an sdp or dtmf element as the
 * body and records which of the two it was. Parsing stops at the closing tins tag.
 */
package org.brararia.xmpp.tins.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.brararia.xmpp.tins.packet.Tins;
import org.xmlpull.v1.XmlPullParser;

public class TinsExtensionProvider implements PacketExtensionProvider {

	 /**
     * Creates a new TinsExtensionProvider instance. 
     */
    public TinsExtensionProvider() {
        super();
    }

    /*
     * (non-Javadoc)
     * @see org.jivesoftware.smack.provider.PacketExtensionProvider#parseExtension(org.xmlpull.v1.XmlPullParser)
     */
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		StringBuffer buf = null;
		Tins tins = new Tins();
		boolean done = false;
		
		// Get attributes
		tins.setMethod(Tins.Method.fromString(parser.getAttributeValue("", "method")));
		tins.setCode(Tins.Code.fromString(parser.getAttributeValue("", "code")));

		//Get body
		while (!done) {
			int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {
					if(parser.getName().equals("sdp")) {
						// A fresh buffer is made at each sdp or dtmf start; if both appear, the
						// last one opened sets the type and the last one closed sets the body.
						buf = new StringBuffer();
						tins.setBodyType(Tins.BodyType.SDP);
						
					} else if(parser.getName().equals("dtmf")) {
						buf = new StringBuffer();
						tins.setBodyType(Tins.BodyType.DTMF);
					}
						
					
				} else if (eventType == XmlPullParser.TEXT) {
					if(buf != null) 
						buf.append(parser.getText());

				} else if(eventType == XmlPullParser.END_TAG) {
					if(parser.getName().equals("sdp")) {
						tins.setBody(buf.toString());
						
					} else if (parser.getName().equals("dtmf")) {
						tins.setBody(buf.toString());
				    
					} else if (parser.getName().equals(tins.getElementName())) {
						done = true;

					} else if (buf != null)
						buf.append(parser.getText());
					
				}

		}
		return tins;
	}
}
