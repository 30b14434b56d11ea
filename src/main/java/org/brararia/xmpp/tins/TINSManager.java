/*
 * Bridges tins message extensions between the XMPP connection and the XSIPController singleton.
 * Incoming packets arrive in processPacket, which reads the tins extension. A RESULT goes to
 * processTINSResponse and a recognized request method goes to processTINSRequest. When either call
 * throws an XMPPException, or the method is unknown, the same packet is turned around as an error
 * reply. The send overloads go the other way: each wraps a Tins extension in a new Message and
 * writes it to the connection.
 */
package org.brararia.xmpp.tins;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.brararia.xmpp.jcp.JCPXMPPConnection;
import org.brararia.xmpp.tins.packet.Tins;
import org.brararia.xmpp.tins.packet.Tins.Code;
import org.brararia.xmpp.tins.packet.Tins.Method;
import org.brararia.xsip.XSIPController;

public class TINSManager implements PacketListener {

	/**
	 * Connection used both for outgoing sends and for error replies; when it is null, each send
	 * overload still builds and logs the message but writes nothing.
	 */
	JCPXMPPConnection conn = null;
	XSIPController xsipController = null;
	/**
	 * Static logger that is reassigned on every constructor call, so all instances share the same
	 * logger.
	 */
	protected static Logger log = null;

	public TINSManager(JCPXMPPConnection conn_){
		log = Logger.getLogger("org.brararia.xmpp.tins.TINSManager");
		conn = conn_;
		xsipController = XSIPController.getReference();
		// Registers this manager with the shared controller so the controller can reach the send
		// methods.
		xsipController.setTINSManager(this);		
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.PacketListener#processPacket(org.jivesoftware.smack.packet.Packet)
	 */
	public void processPacket(Packet packet) {

		log.info("ProcessPacket : chegou um packet TINS ");
		
		// The extension is looked up by the same element name and namespace that Tins reports for
		// itself.
		Tins tins = (Tins)packet.getExtension("tins",Tins.NAMESPACE);		
		String from = packet.getFrom();
		String to = packet.getTo();
		String id = packet.getPacketID();
		// The packet is cast to Message to read its thread, which is handed to the controller
		// unchanged along with from, to and id.
		String thread = ((Message)packet).getThread();
		Method method = tins.getMethod();
    	Code code = tins.getCode();
    	String body = tins.getBody();
      	
		
        log.debug(
            new StringBuffer("FROM= ")
             .append(packet.getFrom()).append(" TO= ").append(packet.getTo())
             .append(" ID= ").append(packet.getPacketID()).append(" THREAD= ")
             .append(((Message)packet).getThread())
             .toString()
        );    	
		log.debug(
            new StringBuffer("METHOD= ")
             .append(tins.getMethod()).append(" CODE= ")
             .append(tins.getCode()).append(" BODY= ")
             .append(tins.getBody())
             .toString()
        );        
	
        // Methods are compared by identity, which works because Method.fromString returns the
        // shared constants. A missing or unrecognized method attribute parses to null and falls to
        // the last branch. RESULT passes the code on, while the request branch passes the method
        // instead.
        if(method == Method.RESULT){
            log.info("[TINSManager.processPacket] processing Tins response");
            try {
                xsipController.processTINSResponse(
                     from, to, id, thread, code, body
                );
            } catch (XMPPException ex) {
                log.warn(ex.getMessage());
                ((Message)packet).setType(Message.Type.ERROR);
                // The temporary keeps the original sender, since setFrom overwrites it before
                // setTo runs. The reply reuses the incoming packet, so its tins extension goes
                // back with it.
                String auxAddr = packet.getFrom();
                packet.setFrom(packet.getTo());
                packet.setTo(auxAddr);
                // The error sent to the peer is whatever XMPPError the controller put in the
                // exception.
                packet.setError(ex.getXMPPError());
                conn.sendPacket(packet);
            }
        }
        else if(
            method == Method.INVITE || method == Method.ACK
            || method == Method.BYE || method == Method.CANCEL
            || method == Method.INFO
        ){
            log.info("[TINSManager.processPacket] processing Tins request");
            try {
                xsipController.processTINSRequest(
                     from, to, id, thread, method, body
                );
            } catch (XMPPException ex) {
                log.warn(ex.getMessage());
                ((Message)packet).setType(Message.Type.ERROR);
                String auxAddr = packet.getFrom();
                packet.setFrom(packet.getTo());
                packet.setTo(auxAddr);
                packet.setError(ex.getXMPPError());
                conn.sendPacket(packet);			
            }	
        } else {
            log.warn("Metodo desconhecido");
            ((Message)packet).setType(Message.Type.ERROR);
            String auxAddr = packet.getFrom();
            packet.setFrom(packet.getTo());
            packet.setTo(auxAddr);
            // Unknown methods are answered with code 400 and the text held in the tinsMessageError
            // system property.
            packet.setError(
                new XMPPError(
                    400, System.getProperty("tinsMessageError")
                )
            );
            conn.sendPacket(packet);
        }
	}



	public void send(String from,String to,String id,String thread,Method method,Code code) {

		Message message = new Message();
		message.setFrom(from);
		message.setTo(to);
		message.setPacketID(id);
		message.setThread(thread);
		
		Tins tins = new Tins(method,code);
		
		message.addExtension(tins);
        log.debug(
            new StringBuffer("[TINSManager.send] sending ...\n")
             .append(message.toXML())
             .toString()
        );  		
		if(conn != null){
            log.debug(
                new StringBuffer("Send Packet: ")
                 .append(message.toXML())
                 .toString()
            );   			
			conn.sendPacket(message);
		}	

	}


	/**
	 * Sends a tins message with method, code and an SDP body.
	 */
	public void send(
		String from, String to, String id, String thread,
		Method method, Code code, String sdp_body
	){
        // The method is dereferenced for this log line, so it must not be null here, unlike in the
        // method-code and method-only overloads, where a null method only drops the attribute.
        log.debug(
            new StringBuffer("[TINSManager.send] from ").append(from)
             .append(" to ").append(to).append(" method ").append(
             method.toString()).toString()
        );
		Message message = new Message();
		message.setFrom(from);
		message.setTo(to);
		message.setPacketID(id);
		message.setThread(thread);
		
		Tins tins = new Tins(method,code,sdp_body);

		
		message.addExtension(tins);
        log.debug(
            new StringBuffer("[TINSManager.send] sending ...\n")
             .append(message.toXML())
             .toString()
        );  		
		if(conn != null){
            log.debug(
                new StringBuffer("Send Packet: ")
                 .append(message.toXML())
                 .toString()
            );   			
			conn.sendPacket(message);
		}		
	}



	public void send(String from,String to,String id,String thread,Method method) {

		Message message = new Message();
		message.setFrom(from);
		message.setTo(to);
		message.setPacketID(id);
		message.setThread(thread);
		
		Tins tins = new Tins(method);

		
		message.addExtension(tins);
		
        log.debug(
            new StringBuffer("[TINSManager.send] sending ...\n")
             .append(message.toXML())
             .toString()
        );  		
		if(conn != null){
            log.debug(
                new StringBuffer("Send Packet: ")
                 .append(message.toXML())
                 .toString()
            );   			
			conn.sendPacket(message);
		}

	}
	

	/**
	 * Sends a tins message with a method and an SDP body but no code.
	 */
	public void send(String from,String to,String id,String thread,Method method,String body) {

		
        // As in the other body overload, the method must be non-null because toString is called on
        // it here.
        log.debug(
            new StringBuffer("[TINSManager.send] from ").append(from)
             .append(" to ").append(to).append(" method ").append(
             method.toString()).toString()
        );
		Message message = new Message();
		message.setFrom(from);
		message.setTo(to);
		message.setPacketID(id);
		message.setThread(thread);
		
		// Tins(method, body) sets the SDP type, so the body is written inside an sdp element and
		// no code attribute appears.
		Tins tins = new Tins(method,body);
		
		message.addExtension(tins);
        log.debug(
            new StringBuffer("[TINSManager.send] sending ...\n")
             .append(message.toXML())
             .toString()
        );  		
		if(conn != null){
            log.debug(
                new StringBuffer("Send Packet: ")
                 .append(message.toXML())
                 .toString()
            );   			
			conn.sendPacket(message);
		}		
		
	}

}
