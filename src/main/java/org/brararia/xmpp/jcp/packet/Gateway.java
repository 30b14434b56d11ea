package org.brararia.xmpp.jcp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An IQ of the jabber:iq:gateway namespace: the description and prompt that a gateway offers, and
 * the jid it makes of an answered prompt.
 */
public class Gateway extends IQ {

    private String desc = null;
    private String prompt = null;
    private String jid = null;

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setJID(String jid) {
        this.jid = jid;
    }

    /**
     * Fields left null are left out and text is escaped; with only a prompt set, the result is
     * <query xmlns="jabber:iq:gateway"><prompt>…</prompt></query>.
     */
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer("<query xmlns=\"jabber:iq:gateway\">");
        if (desc != null) {
            buf.append("<desc>").append(StringUtils.escapeForXML(desc)).append("</desc>");
        }
        if (prompt != null) {
            buf.append("<prompt>").append(StringUtils.escapeForXML(prompt)).append("</prompt>");
        }
        if (jid != null) {
            buf.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
        }
        return buf.append("</query>").toString();
    }
}
