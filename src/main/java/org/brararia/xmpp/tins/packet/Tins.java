/*
 * Models the tins message extension, which holds a method, an optional response code and an
 * optional body typed as SDP or DTMF; toXML serializes it as a tins element in its namespace.
 * Method, Code and BodyType are closed sets of shared constants built through private
 * constructors. Their fromString methods map parsed text back onto those instances so callers can
 * compare with ==, except that unmatched text still yields a fresh Code. Instances are filled
 * through the constructors when sending, or through the setters when TinsExtensionProvider parses
 * incoming XML.
 */
package org.brararia.xmpp.tins.packet;

import org.jivesoftware.smack.packet.PacketExtension;

public class Tins implements PacketExtension {
	public final static String NAMESPACE = "http://jabber.org/protocol/tins";
	public final static String ELEMENT_NAME = "tins";

	
	/**
	 * Any of these may stay null; toXML omits a null method or code attribute, and a null body
	 * produces a self-closing element.
	 */
	private Method method = null;
	private Code code = null;
	private String body = null;
	/**
	 * Set only by the body-taking constructors and setBodyType; the method-only and method-code
	 * constructors leave it null along with the body.
	 */
	private BodyType bodyType = null;
    
	
	public Tins(){}
	
	public Tins(Method method_, String body_){
		method = method_;
		body = body_;
		bodyType = BodyType.SDP;
	}
	
	public Tins(Method method_,Code code_) {
		method = method_;
		code = code_;
	}

	public Tins(Method method_,Code code_,String body_) {
		method = method_;
		code = code_;
		body = body_;
		bodyType = BodyType.SDP;
	}
	
	public Tins(Method method_) {
		method = method_;
	}


	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.packet.PacketExtension#getElementName()
	 */
	public String getElementName() {
		return ELEMENT_NAME;
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.packet.PacketExtension#getNamespace()
	 */
	public String getNamespace() {
		return NAMESPACE;
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.packet.PacketExtension#toXML()
	 */
	public String toXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<").append(getElementName());
		
		if (getMethod() != null)
			buf.append(" method=\"").append(getMethod()).append("\"");
		
		if (getCode() != null)
			buf.append(" code=\"").append(getCode()).append("\"");
		
		buf.append(" xmlns=\"").append(getNamespace()).append("\"");
		
		// The constructors that take a body set the SDP body type with it; a parsed INFO keeps its
		// DTMF body type, so an INFO sent back in an error still carries its digits.
		if (getBody() != null) {
			buf.append(">");
			// Body
			if (bodyType == BodyType.SDP ) {
				buf.append("<sdp xmlns=\"urn:ietf:rfc:2327\">")
				   .append(escapeXml(getBody()))
				   .append("</sdp>");
			} else if (bodyType == BodyType.DTMF) {
				buf.append("<dtmf>").append(escapeXml(getBody())).append("</dtmf>");
			}
            buf.append("</").append(getElementName()).append(">");
		} else 
			buf.append("/>");

		return buf.toString();

	}

	/**
	 * Escapes the five XML special characters; for example a&b becomes a&amp;b. A null argument
	 * throws, so callers check for null first.
	 */
	private static String escapeXml(String text) {
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public void setMethod(Tins.Method method) {
		this.method = method;
	}
	public Method getMethod(){
		return method;
	}
	
	public void setCode(Tins.Code code){
		this.code = code;
	}
    
    /**
     * Builds a Code directly rather than through fromString, so it never returns a shared
     * constant, even for 200, and == against the constants is false.
     */
    public void setCode(String code){
		this.code = new Code(code);
	}
	
	public void setBodyType(BodyType bodyType){
		this.bodyType = bodyType;
	}	
	public Code getCode(){
		return code;
	}
	
	public void setBody(String body){
		this.body = body;
	}
	
	public String getBody(){
		return body;
	}	
	
	
	/**
	 * A Method is the method of a Tins request.
	 */
	public static class Method {

		public static final Method INVITE = new Method("INVITE");
		public static final Method ACK = new Method("ACK");
		public static final Method BYE = new Method("BYE");
		/**
		 * Unlike the other methods its text is lowercase, and fromString matches case-sensitively,
		 * so RESULT parses only from result.
		 */
		public static final Method RESULT = new Method("result");
		public static final Method CANCEL = new Method("CANCEL");
		public static final Method INFO = new Method("INFO");

		private String value;

		private Method(String value) {
			this.value = value;
		}

		public String toString() {
			return value;
		}

		/**
		 * Returns null for null or for any text not exactly equal to a constant's value, such as
		 * invite; TINSManager then takes its unknown-method branch.
		 */
		public static Method fromString(String value) {
			if (value == null) {
				return null;
			}
			if (INVITE.toString().equals(value)) {
				return INVITE;
			}
			if (ACK.toString().equals(value)) {
				return ACK;
			}
			if (BYE.toString().equals(value)) {
				return BYE;
			}
			if (RESULT.toString().equals(value)) {
				return RESULT;
			}
			if (CANCEL.toString().equals(value)) {
				return CANCEL;
			}
			if (INFO.toString().equals(value)) {
				return INFO;
			}
			return null;
		}
	}
	
	/**
	 * An Code is the code of a Tins method.
	 */	
	public static class Code {

		public static final Code TRYING_100 = new Code("100");
		public static final Code RINGING_180 = new Code("180");
		public static final Code OK_200 = new Code("200");
		public static final Code BUSY_HERE_486 = new Code("486");
		public static final Code REQUEST_TIMEOUT_408 = new Code("408");
		public static final Code NOT_FOUND_404 = new Code("404");
		public static final Code DECLINE_603 = new Code("603");
		public static final Code UNSUPORTED_MEDIA_TYPE_415 = new Code("415");
		/**
		 * Code.fromString never returns this constant or UNAUTHORIZED_401, so a parsed 503 is a
		 * different instance and == against this constant is false.
		 */
		public static final Code SERVICE_UNAVAILABLE_503 = new Code("503");
		public static final Code UNAUTHORIZED_401 = new Code("401");

		private String value;

		private Code(String value) {
			this.value = value;
		}

		public String toString() {
			return value;
		}

		/**
		 * Lowercasing has no effect on the digit strings; an unknown code, such as 503 or 401, gets
		 * a Code of its own text, while a missing code stays null.
		 */
		public static Code fromString(String value) {
			if (value == null) {
				return null;
			}
			value = value.toLowerCase();
			if (TRYING_100.toString().equals(value)) {
				return TRYING_100;
			}
			if (RINGING_180.toString().equals(value)) {
				return RINGING_180;
			}
			if (OK_200.toString().equals(value)) {
				return OK_200;
			}
			if (BUSY_HERE_486.toString().equals(value)) {
				return BUSY_HERE_486;
			}
			if (REQUEST_TIMEOUT_408.toString().equals(value)) {
				return REQUEST_TIMEOUT_408;
			}
			if (NOT_FOUND_404.toString().equals(value)) {
				return NOT_FOUND_404;
			}
			if (DECLINE_603.toString().equals(value)) {
				return DECLINE_603;
			}
			if (UNSUPORTED_MEDIA_TYPE_415.toString().equals(value)) {
				return UNSUPORTED_MEDIA_TYPE_415;
			}
			
			return new Code(value);
		}
	}
	
	/**
	 * An BodyType is the body type of body of a Tins package.
	 */	
	public static class BodyType {

		public static final BodyType SDP = new BodyType("SDP");
		public static final BodyType DTMF = new BodyType("DTMF");

		private String value;

		private BodyType(String value) {
			this.value = value;
		}

		public String toString() {
			return value;
		}

		/**
		 * Matches the uppercase names exactly, so anything else, including lowercase sdp, gives
		 * null.
		 */
		public static BodyType fromString(String value) {
			if (value == null) {
				return null;
			}
			if (DTMF.toString().equals(value)) {
				return DTMF;
			}
			if (SDP.toString().equals(value)) {
				return SDP;
			}			
			return null;
		}
	}	
	
	 
}
