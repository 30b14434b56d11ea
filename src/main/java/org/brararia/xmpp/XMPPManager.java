/*
 * Runs the XMPP side of a gateway. It opens a JCPXMPPConnection, retrying until connected, and
 * registers itself for registration, gateway and presence packets; a TINSManager receives packets
 * that carry the tins extension. processPacket sends each packet to one handler by type. Presence
 * and registration requests start background threads that check the sender's JID with
 * UserAutentication and register it in XSIPManager. The conn field is shared with those threads
 * and is replaced after an error, and a shutdown hook sends unavailable presence to every
 * registered user before closing the connection.
 */
package org.brararia.xmpp;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.brararia.xmpp.jcp.JCPXMPPConnection;
import org.brararia.xmpp.jcp.packet.Gateway;
import org.brararia.xmpp.tins.TINSManager;
import org.brararia.xsip.XSIPManager;
import org.brararia.xsip.user.UserAutentication;
import org.brararia.xsip.user.XSIPUser;

public class XMPPManager implements ConnectionListener, PacketListener {

	/**
	 * Connection parameters are kept in fields so start() can reconnect with the same values after
	 * an error.
	 */
	String host= null;
	int port= 0;
	String gatewayID= null;
	String gatewaySecret= null;

	XSIPManager xsipManager= null;

	/**
	 * Stays null until start() builds a connection, and is set to null again in
	 * connectionClosedOnError; the worker threads read this field when they send, so they use
	 * whichever connection is current at that moment.
	 */
	JCPXMPPConnection conn= null;
	private TINSManager tinsManager= null;

	/**
	 * The filters are built once in the constructor and serve two purposes: attaching listeners in
	 * start() and choosing the handler in processPacket.
	 */
	PacketFilter tinsPacketExtensionFilter= null;
	PacketTypeFilter packetTypeFilterRegistration = null;
	PacketTypeFilter packetTypeFilterGateway = null;
    PacketTypeFilter packetTypeFilterPresence= null;
	/** Variavel para escrita para o log */
    protected static Logger log=null;

	/**
	 * Does not return until a connection is up, because start() loops until it connects.
	 */
	public XMPPManager(
		String host_,
		int port_,
		String gatewayID_,
		String gatewaySecret_) {
		host= host_;
		port= port_;
		gatewayID= gatewayID_;
		gatewaySecret= gatewaySecret_;
		
		log=Logger.getLogger(this.getClass());
		
		// The XSIPManager reference must exist before start(), since packets can arrive as soon as
		// the listeners are attached.
		xsipManager = XSIPManager.getReference();
		packetTypeFilterRegistration= new PacketTypeFilter(Registration.class);

		packetTypeFilterGateway= new PacketTypeFilter(Gateway.class);
		
		packetTypeFilterPresence= new PacketTypeFilter(Presence.class);
		
		
		tinsPacketExtensionFilter= new PacketExtensionFilter("tins", "http://jabber.org/protocol/tins");

		// start() runs before the shutdown hook is added, so conn is set by the time the hook can
		// run.
		start();
		
		   // ao terminar, avisa os utilizadores registados e fecha a ligacao
		   Runtime.getRuntime().addShutdownHook(new Thread() {
               public void run() {
            	   log.info("a desligar..");
            	   sendUnavailableToAll();
            	   
            	   try {
						// Waits two seconds between sending the unavailable presences and closing
						// the connection.
						Thread.sleep(2000);
					} catch (Exception e) {
						e.printStackTrace();
					}
	          	   
				   conn.close();
				   
               };
             });
		
	}

	/**
	 * Two retry loops, both with no limit: the first retries construction every 2000 ms until it
	 * does not throw, and the second polls isConnected every 2000 ms. Listeners are attached only
	 * after both loops end. The method is synchronized, so a reconnect from
	 * connectionClosedOnError cannot interleave with another call. A new connection is built only
	 * when conn is null on entry.
	 */
	public synchronized void start() {
		while (conn == null) {
			try {
				conn= new JCPXMPPConnection(host, port, gatewaySecret);
	    	}
			catch (Exception e) {
				log.info("nao consegui ligacao... vamos tentar outra vez");
				e.printStackTrace();
				try {
					Thread.sleep(2000);
				}
				catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
		while (!conn.isConnected()){
			try {
				Thread.sleep(2000);
			}
			catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

		// This object is attached three times, once per filter, and processPacket tests the type
		// again to choose a handler.
		conn.addConnectionListener(this);
		conn.addPacketListener(this, packetTypeFilterRegistration);
		conn.addPacketListener(this, packetTypeFilterGateway);
		conn.addPacketListener(this, packetTypeFilterPresence);
		// A new TINSManager is made for each connection, so after a reconnect it is bound to the
		// new conn.
		tinsManager= new TINSManager(conn);
		conn.addPacketListener(tinsManager, tinsPacketExtensionFilter);
	}

	public JCPXMPPConnection getJCPXMPPConnection(){		
		return conn;		
	}
	
	public void connectionClosed() {
		log.info("connection closed");
	}

	public synchronized void connectionClosedOnError(Exception e) {
		log.debug("connection closed on error: "+e.getMessage());	
		// The new connection is set up as start() sets up the first one: listeners and a
		// TINSManager attached.
		conn = null;
		start();
	}

	/**
	 * Presence is tested first, then registration, then gateway; a packet that matches none of
	 * these is ignored.
	 */
	public void processPacket(Packet packet) {
		// Verifica tipo do pacote recebido - presenca, registo ou
		// gateway
		if(packetTypeFilterPresence.accept(packet))
				processPresence(packet);
			else if (packetTypeFilterRegistration.accept(packet))
		      processRegistration(packet);
	    else if (packetTypeFilterGateway.accept(packet))
			processGateway(packet);
	}
	
	/**
	 * Checks the presence type or mode in order, and the first matching branch handles the packet.
	 * SUBSCRIBE and AVAILABLE presences addressed to the gateway call the authentication service
	 * on a new thread, so the packet listener is not kept waiting for the result.
	 */
	private void processPresence(Packet packet){
		Presence presence = (Presence) packet;
		if (presence.getType() == Presence.Type.SUBSCRIBE) {
            
			// A final copy is needed so the anonymous thread class can read the packet.
			final Packet auxPacket= packet;

	  		Thread webServiceThread = new Thread(){
	            	
					public void run(){
						// A null result means authentication failed and leads to the UNSUBSCRIBED
						// reply below. Otherwise the gateway accepts the subscription and also
						// subscribes back to the user.
						String sipNumber = UserAutentication.autentication(auxPacket.getFrom());
						if(sipNumber!=null){
							
							
							
							Presence presencePkt = new Presence(Presence.Type.SUBSCRIBED);
							presencePkt.setPacketID(null);
							// Each reply swaps the addresses: the original To, which is the
							// gateway's address, becomes the sender.
							presencePkt.setFrom(auxPacket.getTo());
							presencePkt.setTo(auxPacket.getFrom());			        
							conn.sendPacket(presencePkt);

							
							Presence presencePktAux1 = new Presence(Presence.Type.SUBSCRIBE);
							presencePktAux1.setPacketID(null);
							presencePktAux1.setFrom(auxPacket.getTo());
							presencePktAux1.setTo(auxPacket.getFrom());			        
							conn.sendPacket(presencePktAux1);
						
						}else{	
							//autenticacao invalida
							Presence presencePkt = new Presence(Presence.Type.UNSUBSCRIBED);
							presencePkt.setPacketID(null);
							presencePkt.setFrom(auxPacket.getTo());
							presencePkt.setTo(auxPacket.getFrom());			        
							conn.sendPacket(presencePkt);
						}
					}
			};
			
			webServiceThread.start();
            
		}else if (presence.getType() == Presence.Type.UNSUBSCRIBE){
			Presence presencePkt = new Presence(Presence.Type.UNSUBSCRIBED);
			presencePkt.setFrom(packet.getTo());
			presencePkt.setTo(packet.getFrom());			        
			conn.sendPacket(presencePkt);
			
			
		}else if (presence.getType() == Presence.Type.SUBSCRIBED){
			Presence presencePktAux = new Presence(Presence.Type.AVAILABLE);
			presencePktAux.setPacketID(null);
			presencePktAux.setFrom(packet.getTo());
			presencePktAux.setTo(packet.getFrom());			        
			conn.sendPacket(presencePktAux);	
			
					
		}else if(presence.getType()==Presence.Type.UNAVAILABLE ||
		         presence.getMode() ==Presence.Mode.AWAY ||
		         presence.getMode() ==Presence.Mode.DO_NOT_DISTURB ||
		         presence.getMode() ==Presence.Mode.EXTENDED_AWAY){	
			
		
			if(packet.getTo().equals(gatewayID)){
					
				xsipManager.processUnRegistering(packet.getFrom());
				Presence presencePktAux = new Presence(Presence.Type.UNAVAILABLE);
				presencePktAux.setPacketID(null);
				presencePktAux.setFrom(packet.getTo());
				presencePktAux.setTo(packet.getFrom());			        
				conn.sendPacket(presencePktAux);
			}
		}	

		
		// Smack gives every presence without <show> the mode AVAILABLE, so the type is checked
		// too: an unsubscribed presence goes on to the last branch.
		else if(presence.getType()==Presence.Type.AVAILABLE && (presence.getMode()==Presence.Mode.AVAILABLE ||
		        presence.getMode() ==Presence.Mode.CHAT ||
		        presence.getMode() ==Presence.Mode.INVISIBLE)){
			
	

			
			// Built before the thread starts, but sent only if authentication succeeds.
			final Presence presencePktAux = new Presence(Presence.Type.AVAILABLE);
			presencePktAux.setPacketID(null);
			presencePktAux.setFrom(packet.getTo());
			presencePktAux.setTo(packet.getFrom());			        
			
			
			
			
			if(packet.getTo().equals(gatewayID)){
			
				final Packet auxPacket= packet;

		  		Thread webServiceThread = new Thread(){
		            	
						public void run(){
							String sipNumber = UserAutentication.autentication(auxPacket.getFrom());
							if(sipNumber!=null){
							
								try {
									// A registration failure is only logged, and the AVAILABLE
									// reply below is still sent.
									xsipManager.processRegistering(sipNumber," ",auxPacket.getFrom()); 																
								} catch (Exception ex) {
									log.warn(ex.getMessage());
								}
							
								conn.sendPacket(presencePktAux);
								
							
							}else{	
								//autenticacao invalida
								Presence presencePkt = new Presence(Presence.Type.UNSUBSCRIBED);
								presencePkt.setPacketID(null);
								presencePkt.setFrom(auxPacket.getTo());
								presencePkt.setTo(auxPacket.getFrom());			        
								conn.sendPacket(presencePkt);
							}
						}
				};
				
				webServiceThread.start();
			}
		} else if(presence.getType()==Presence.Type.UNSUBSCRIBED && packet.getTo().equals(gatewayID)){
			//processUnsubscribe
			   xsipManager.processRemoving(packet.getFrom());
		}
	}

	/**
	 * Always answers with a RESULT that carries the request's packet ID, for any IQ type, before
	 * looking at the request. Only SET is acted on after that.
	 */
	private void processRegistration(Packet packet){
		
		//Register action		
		Registration regPkt = new Registration();
		// Criacao do pacote de Resposta
		regPkt.setFrom(packet.getTo());
		regPkt.setTo(packet.getFrom());
		regPkt.setPacketID(packet.getPacketID());
		regPkt.setType(IQ.Type.RESULT);
		conn.sendPacket(regPkt);

		if( ((IQ) packet).getType() == IQ.Type.SET ) {
 
			// A remove request ends the relationship in three steps: UNSUBSCRIBE, then
			// UNSUBSCRIBED, then UNAVAILABLE. It does not call xsipManager here.
			if(((Registration) packet).getAttributes()!=null && ((Registration) packet).getAttributes().containsKey("remove")){
				
	    		  Presence presencePktAux1= new Presence(Presence.Type.UNSUBSCRIBE);
			         presencePktAux1.setPacketID(null);
			         presencePktAux1.setFrom(packet.getTo());
			         presencePktAux1.setTo(packet.getFrom());               
			         conn.sendPacket(presencePktAux1);		         
				
			      Presence presencePktAux2= new Presence(Presence.Type.UNSUBSCRIBED);
			      presencePktAux2.setPacketID(null);
			      presencePktAux2.setFrom(packet.getTo());
			      presencePktAux2.setTo(packet.getFrom());                
			      conn.sendPacket(presencePktAux2);
			      
			  	Presence presencePktAux3 = new Presence(Presence.Type.UNAVAILABLE);
				presencePktAux3.setPacketID(null);
				presencePktAux3.setFrom(packet.getTo());
				presencePktAux3.setTo(packet.getFrom());			        
				conn.sendPacket(presencePktAux3);
				
			}else{
				
				final Packet auxPacket= packet;
		  		Thread webServiceThread = new Thread(){
		            	
						public void run(){
							// If authentication fails, nothing more is sent beyond the RESULT
							// already returned.
							String sipNumber = UserAutentication.autentication(auxPacket.getFrom());
							if(sipNumber!=null){
								
								try {
									xsipManager.processRegistering(sipNumber," ",auxPacket.getFrom());										
									
								} catch (Exception ex) {
									log.warn(ex.getMessage());
								}
								
							
								Presence presencePktAux1= new Presence(Presence.Type.SUBSCRIBE);
								presencePktAux1.setPacketID(null);
								presencePktAux1.setFrom(auxPacket.getTo());
								presencePktAux1.setTo(auxPacket.getFrom());			        
								conn.sendPacket(presencePktAux1);
							}
						}
				};
				
				webServiceThread.start();
				
							
			}	
		}

	}

	private void processGateway(Packet packet){
		//Gateway action
		Gateway gtyPkt = new Gateway();
		// Criacao do pacote de Resposta
		gtyPkt.setFrom(packet.getTo());
		gtyPkt.setTo(packet.getFrom());
		gtyPkt.setPacketID(packet.getPacketID());

		if( ((IQ) packet).getType() == IQ.Type.GET ) {
			gtyPkt.setDesc("Introduza o número de telemóvel TMN (96) do seu amigo");
			gtyPkt.setPrompt("Número de telemóvel");
		}
		else {
			if( ((IQ) packet).getType() == IQ.Type.SET ) {
				Gateway aux= (Gateway)packet;
				gtyPkt.setPrompt(aux.getPrompt()+"@"+gatewayID);
			}
		}
		if( ((IQ) packet).getType() != IQ.Type.ERROR ) {
			gtyPkt.setType(IQ.Type.RESULT);
			conn.sendPacket(gtyPkt);
		}
	}
	
	/**
	 * Sends one UNAVAILABLE presence from gatewayID to each value in the registered-user table; an
	 * empty table sends nothing. A new packet is built on each pass, so only the recipient differs
	 * between packets.
	 */
	final void sendUnavailableToAll(){
		log.info("Send unavailable to all");
			
		Hashtable users = xsipManager.getRegisteredXMPPUsers();		
		log.info("Registered user :"+users.size());
		Enumeration usersEnum = users.elements( ) ;
			   
		XSIPUser user = null;
		while ( usersEnum.hasMoreElements( ) ){
		      
			Presence presencePktAux = new Presence(Presence.Type.UNAVAILABLE);
			presencePktAux.setPacketID(null);
			presencePktAux.setFrom(gatewayID );			
			presencePktAux.setStatus("Disconnected");
			// Each value in the table is cast to XSIPUser, and its JID becomes the recipient.
			user = (XSIPUser)usersEnum.nextElement( ) ;  
			
				presencePktAux.setTo( user.getJid());
				
				conn.sendPacket(presencePktAux);		
		}
	 }

}
