/*
 * Keeps one component stream to a Jabber server. The constructor writes the stream header, reads
 * the server's stream id and answers with the handshake hash, then starts a daemon thread that
 * reads stanzas for as long as the stream lives. That thread turns each top-level message,
 * presence and iq into a Smack packet and passes it to every registered listener whose filter
 * accepts it. When the stream ends, the thread tells the connection listeners whether close()
 * ended it or something else did. All output goes through the one synchronized write method, so
 * sends from any thread and close() never interleave their XML.
 */
package org.brararia.xmpp.jcp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The gateway's link to the Jabber server as an external component (Jabber Component Protocol,
 * XEP-0114): opens the component stream, authenticates with the handshake, hands every stanza
 * read to the packet listeners whose filters accept it, and writes the packets sent.
 */
public class JCPXMPPConnection {

	protected static Logger log = Logger.getLogger(JCPXMPPConnection.class);

	private Socket socket = null;
	private Writer writer = null;
	private XmlPullParser parser = null;
	/**
	 * Set only after a successful handshake; cleared once the reader thread stops or close() runs.
	 */
	private boolean connected = false;
	/**
	 * Set by close() before the socket is shut, so the reader thread, whose parser then fails,
	 * reports connectionClosed instead of connectionClosedOnError.
	 */
	private boolean closing = false;

	/** Pairs of {PacketListener, PacketFilter}; one listener may stand with several filters. */
	private Vector listeners = new Vector();
	private Vector connectionListeners = new Vector();

	/**
	 * Connects to host:port, opens the stream to the component org.brararia.xmpp.GATEWAY_NAME and
	 * returns once the server has accepted the handshake made with the secret.
	 */
	public JCPXMPPConnection(String host, int port, String secret) throws Exception {
		socket = new Socket(host, port);
		writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		parser = new MXParser();
		// Namespace processing lets getNamespace() tell a jabber:iq:register query apart from
		// other iq children.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		try {
			write("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
				+ System.getProperty("org.brararia.xmpp.GATEWAY_NAME") + "'>");
			// Reads the server's answering stream header, whose id attribute is an input of the
			// handshake hash.
			nextStartTag();
			String streamId = parser.getAttributeValue("", "id");
			// The hex hash of the stream id followed by the secret; the server computes the same
			// value to check the secret.
			write("<handshake>" + StringUtils.hash(streamId + secret) + "</handshake>");
			// A server that accepts replies with an empty handshake element; a stream error
			// arrives as a start tag named error and counts as a refusal.
			if (!"handshake".equals(nextStartTag())) {
				throw new XMPPException("component handshake refused by " + host + ":" + port);
			}
		} catch (Exception e) {
			// Any failure closes the socket before rethrowing, so the caller never holds a
			// half-open link.
			socket.close();
			throw e;
		}
		connected = true;
		log.info("component connected to " + host + ":" + port);
		// The reader starts only after the handshake, so the parser is never used by two threads
		// at once.
		Thread reader = new Thread("JCP reader") {
			public void run() {
				readPackets();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Skips text and other events up to the next start tag; an end tag or end of document here
	 * means the server ended the stream during the opening exchange.
	 */
	private String nextStartTag() throws Exception {
		int eventType = parser.next();
		while (eventType != XmlPullParser.START_TAG) {
			if (eventType == XmlPullParser.END_DOCUMENT || eventType == XmlPullParser.END_TAG) {
				throw new XMPPException("stream closed by the server");
			}
			eventType = parser.next();
		}
		return parser.getName();
	}

	public boolean isConnected() {
		return connected;
	}

	public void addPacketListener(PacketListener listener, PacketFilter filter) {
		listeners.add(new Object[] { listener, filter });
	}

	public void addConnectionListener(ConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void sendPacket(Packet packet) {
		try {
			write(packet.toXML());
		} catch (IOException e) {
			log.warn("could not send packet: " + e.getMessage());
		}
	}

	/**
	 * Synchronized so packets written from several threads reach the socket whole; flushing at
	 * once lets the server see each packet without waiting for more output.
	 */
	private synchronized void write(String xml) throws IOException {
		log.debug("SENT: " + xml);
		writer.write(xml);
		writer.flush();
	}

	/** Ends the stream and the socket. */
	public void close() {
		closing = true;
		connected = false;
		try {
			write("</stream:stream>");
		} catch (IOException e) {
			log.debug("stream already closed: " + e.getMessage());
		}
		try {
			socket.close();
		} catch (IOException e) {
			log.debug(e.getMessage());
		}
	}

	/**
	 * Depth 1 is the stream:stream root and depth 2 is each stanza; the loop stops at the end of
	 * the document or at the root's end tag.
	 */
	private void readPackets() {
		Exception error = null;
		try {
			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT
					&& !(eventType == XmlPullParser.END_TAG && parser.getDepth() == 1)) {
				// Only top-level stanzas are parsed; parsePacket consumes each one whole, so their
				// children never reach this loop.
				if (eventType == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					Packet packet = parsePacket();
					if (packet != null) {
						if (log.isDebugEnabled()) log.debug("RECEIVED: " + packet.toXML());
						deliver(packet);
					}
				}
				eventType = parser.next();
			}
			// The server ended the stream; when close() was called, this error is not passed on.
			error = new XMPPException("stream closed by the server");
		} catch (Exception e) {
			error = e;
		}
		connected = false;
		Object[] toTell = connectionListeners.toArray();
		for (int i = 0; i < toTell.length; i++) {
			if (closing) {
				((ConnectionListener) toTell[i]).connectionClosed();
			} else {
				((ConnectionListener) toTell[i]).connectionClosedOnError(error);
			}
		}
	}

	private void deliver(Packet packet) {
		// Iterates over a copy, so a listener may add listeners while a packet is delivered. Each
		// pair is checked on its own, so a listener with two accepting filters gets the packet
		// twice.
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++) {
			Object[] pair = (Object[]) all[i];
			if (((PacketFilter) pair[1]).accept(packet)) {
				try {
					((PacketListener) pair[0]).processPacket(packet);
				} catch (Exception e) {
					// A failing listener is only logged, so the reader thread and the other
					// listeners carry on.
					log.warn("packet listener failed: " + e);
				}
			}
		}
	}

	private Packet parsePacket() throws Exception {
		String name = parser.getName();
		if (name.equals("message")) {
			return PacketParserUtils.parseMessage(parser);
		} else if (name.equals("presence") && !"probe".equals(parser.getAttributeValue("", "type"))) {
			// Smack has no probe type and reads a probe as available presence, so a probe that the
			// user's server sends for a bare jid would count as one more resource of the user
			return PacketParserUtils.parsePresence(parser);
		} else if (name.equals("iq")) {
			return parseIQ();
		}
		// Any other stanza, and a presence probe, is read to its end tag so the parser stays lined
		// up for the next stanza.
		skipElement();
		return null;
	}

	/**
	 * Parses an iq through the IQ provider of its child element; a jabber:iq:register query becomes
	 * a Registration whose attributes hold its child fields by name. An iq of any other kind is
	 * skipped.
	 */
	private IQ parseIQ() throws Exception {
		String id = parser.getAttributeValue("", "id");
		String to = parser.getAttributeValue("", "to");
		String from = parser.getAttributeValue("", "from");
		IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));
		IQ iq = null;
		XMPPError error = null;
		int eventType = parser.next();
		while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == 2)) {
			if (eventType == XmlPullParser.START_TAG) {
				Object provider = ProviderManager.getIQProvider(parser.getName(), parser.getNamespace());
				if (parser.getName().equals("error")) {
					error = PacketParserUtils.parseError(parser);
				} else if ("jabber:iq:register".equals(parser.getNamespace())) {
					iq = parseRegistration();
				} else if (provider instanceof IQProvider) {
					iq = ((IQProvider) provider).parseIQ(parser);
				} else {
					skipElement();
				}
			}
			eventType = parser.next();
		}
		// An iq with no parsed child gives null and is not delivered, along with any error it
		// carried; when several children parse, the last one is kept.
		if (iq != null) {
			iq.setPacketID(id);
			iq.setTo(to);
			iq.setFrom(from);
			iq.setType(type);
			iq.setError(error);
		}
		return iq;
	}

	private Registration parseRegistration() throws Exception {
		Registration registration = new Registration();
		Map fields = new HashMap();
		String field = null;
		// The query's own depth; its direct children, and the text inside them, sit at depth + 1.
		int depth = parser.getDepth();
		int eventType = parser.next();
		while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (eventType == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				field = parser.getName();
				// An empty child keeps the empty string, and a repeated name keeps its last value;
				// for example, <username>bob</username><password/> yields {username=bob,
				// password=""}.
				fields.put(field, "");
			} else if (eventType == XmlPullParser.TEXT && parser.getDepth() == depth + 1) {
				fields.put(field, parser.getText());
			}
			eventType = parser.next();
		}
		registration.setAttributes(fields);
		return registration;
	}

	/**
	 * Called on a start tag; reads to the end tag at the same depth, so nested elements of any
	 * depth are passed over.
	 */
	private void skipElement() throws Exception {
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
		}
	}
}
