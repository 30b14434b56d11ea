/*
 * Bridges SIP signalling on a JAIN SIP stack with the TINS side, reached through a TINSManager, in
 * both directions. SIP requests and responses from the stack are matched to an XSIPUser and
 * relayed to TINS, and TINS requests and responses are turned into SIP messages and sent. A single
 * instance, made by getReference, loads a properties file into the system properties, reads its
 * settings from them, builds the factories, stack, listening point and provider, and registers
 * itself as the SipListener. Each XSIPUser keeps its calls keyed by SIP Call-ID (the TINS thread),
 * and both directions use that map to find the transaction to answer, cancel, acknowledge or end.
 */
package org.brararia.xsip;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.stack.SIPDialog;

import java.io.FileInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.AddressFactory;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.brararia.xmpp.tins.TINSManager;
import org.brararia.xmpp.tins.packet.Tins;
import org.brararia.xsip.user.XSIPUser;

/**Controls the messages between SIP and the XMPP Server*/
public class XSIPController implements Serializable, SipListener {

    /** Singleton instance*/
    private static XSIPController myself = null;
    /** Filename holding the services configuration used by the user*/
    protected String serviceFile;
    /** Flag to indicate if SIP messages should have the REcord-Route Header*/
    protected boolean enableRecordRoute;

    /** The Sip factory*/
    protected SipFactory sipFactory = null;
    /** The Address Factory*/
    private AddressFactory addressFactory = null;
    /** The Header Factory*/
    private HeaderFactory headerFactory = null;
    /** An iterator to all the listeningpoints*/
    private Iterator listeningPoints = null;
    /** The Message Factory*/
    private MessageFactory messageFactory = null;
    /** The Sip Stack*/
    private SipStack stack;
    /** The ListeningPOint*/
    private ListeningPoint listeningPoint;
    /** The Sip Provider*/
    private SipProvider sipProvider;

    /**
     * Package prefix handed to SipFactory.setPathName in start; initProperties sets it to
     * "gov.nist" when no property names one.
     */
    private String sipStackPath = null;

    /**
     * After initProperties this always begins with "sip:"; when unset it is built from the
     * user.name property and the stack address.
     */
    private String publicAddress = null;
    private String displayName = null;
    private String transport = null;

    private String registrarAddress = null;
    /**
     * Stays -1 until initProperties runs, which falls back to 5060 when the property is missing or
     * not a number; start keeps retrying to bind this port.
     */
    private int localPort = -1;
    private int registrarPort = -1;
    private int registrationsExpiration = -1; // seconds
    private String registrarTransport = null;

    private String stackAddress = null;
    /**
     * Replaced in initProperties by the javax.sip.STACK_NAME property, or by a name made from this
     * object's hash code.
     */
    private String stackName = "JsPhone-1.1";

    /**
     * These header fields are set back to null at the end of start.
     */
    private FromHeader fromHeader = null;
    private ContactHeader contactHeader = null;
    private ArrayList viaHeaders = null;
    private MaxForwardsHeader maxForwardsHeader = null;
    private ArrayList listeners = new ArrayList();

    /**
     * Looks up users by SIP name and by XMPP address, maps SIP names to TINS addresses and handles
     * SUBSCRIBE and REGISTER responses; null until setManagerListener is called, and it is
     * dereferenced without a null check.
     */
    private XSIPManager managerListener = null;
    private boolean isStarted = false;

    /** The XSIPController Factory*/
    protected static XSIPFactory commFactory = null;

    private Logger log = null;

    /**
     * Null until setTINSManager is called; every message toward TINS goes through it.
     */
    private TINSManager tinsManager = null;

    /**
     * Paired with SDP_SIP_CONTENT_TYPE to form application/sdp, the content type of INVITE bodies
     * and of answers that carry SDP.
     */
    private String SDP_SIP_CONTENT_SUB_TYPE = "sdp";
    private static final String SDP_SIP_CONTENT_TYPE = "application";

    private static final String DTMF_SIP_CONTENT_TYPE = "application";
    /**
     * Paired with DTMF_SIP_CONTENT_TYPE to form application/dtmf-relay, the content type of INFO
     * bodies built by processTINSRequest.
     */
    private static final String DTMF_SIP_CONTENT_SUB_TYPE = "dtmf-relay";


    /**
     * Private, so instances come only from getReference. setProperties runs first so that the
     * values from the file are in the system properties before start reads them through
     * initProperties.
     */
    private XSIPController() {

        this.log = Logger.getLogger(this.getClass());
        log.info("XSIPController() CONTRUCTOR\n*******************************************************************************************");
        setProperties();

        // commFactory is static but is assigned through the instance; XSIPFactory.getReference
        // receives this controller.
        this.commFactory = XSIPFactory.getReference(this);

        if (commFactory == null){
            this.log.warn("[XSIPController.processTINSRequest] Error!! commFactory is null!! ");
        }

        // Any exception from start is printed and dropped, so the constructor still completes and
        // getReference still returns the instance.
        try{
            this.start();
            
        }catch(Exception c){
            c.printStackTrace();
        }
    }

    /** Get the SIP provider, which is used for the communication;
     *
     * @return - the SipProvider
     */
    public SipProvider getSipProvider(){
        return sipProvider;
    }

    /**
     * The order is required: initProperties fills sipStackPath, transport and localPort before
     * they are read; the factories come from the chosen implementation; the stack is made from the
     * system properties; the listening point is bound; the provider is built on it; and this
     * object is registered as its listener.
     */
    public void start() {

        initProperties();

        sipFactory = SipFactory.getInstance();
        // JAIN SIP loads the implementation by package prefix, so "gov.nist" selects
        // gov.nist.javax.sip.SipStackImpl, the class stop casts to.
        sipFactory.setPathName(sipStackPath);

        try {
            addressFactory = sipFactory.createAddressFactory();
            headerFactory = sipFactory.createHeaderFactory();
            messageFactory = sipFactory.createMessageFactory();
        } catch (PeerUnavailableException exc) {
        }

        try {
            // The whole system property set goes to the stack, so javax.sip.STACK_NAME and
            // javax.sip.IP_ADDRESS, as set by setProperties and initProperties, configure it.
            stack = sipFactory.createSipStack(System.getProperties());
        } catch (PeerUnavailableException exc) {
        }

        /**
         * Keep retrying to bind the local port, once a second, until it succeeds.
         */
        try {
            boolean successfullyBound = false;

            // The loop ends only on a successful bind. The sleep also comes before the first
            // attempt, so start takes at least one second, and a port that stays busy keeps start
            // waiting.
            while (!successfullyBound) {
                try {
                    Thread.sleep(1000/* ms */);
                } catch (InterruptedException ie) {
                    System.out.println(ie);
                }

                try {
                    // A busy or invalid port raises InvalidArgumentException and leads to another
                    // try; TransportNotSupportedException instead leaves the loop through the
                    // outer catch.
                    listeningPoint = stack.createListeningPoint(localPort, transport);
                    successfullyBound = true;
                } catch (InvalidArgumentException ex) {
                    log.warn("cannot bind the port "+this.localPort+" using "+this.transport+"!!!");
                }
            }
        } catch (TransportNotSupportedException exc) {
        }

        try {
            // The provider sits on the single listening point, and getPort and getTransport read
            // their values back from it.
            sipProvider = stack.createSipProvider(listeningPoint);
        } catch (ObjectInUseException exc) {
        }

        try {
            log.info("before adding SipListener");
            // After this call the stack hands every incoming request, response and event to the
            // process methods of this class.
            sipProvider.addSipListener(this);
             log.info("after adding SipListener");
        } catch (TooManyListenersException exc) {
        }

        contactHeader = null;
        fromHeader = null;
        viaHeaders = null;
        maxForwardsHeader = null;
        // Set only after every step above has run.
        isStarted = true;
    }

    /**
     * Reads each setting from the system properties, which setProperties may have filled from the
     * file, and applies a default when a value is absent.
     */
    private void initProperties() {

        // STACK ADDRESS:
        //-------------------------------
        stackAddress = System.getProperty("javax.sip.IP_ADDRESS");
        // javax.sip.IP_ADDRESS has to be set, since trim is called on the value directly.
        stackAddress = stackAddress.trim();
        if (((stackAddress.indexOf(':') != stackAddress.lastIndexOf(':'))
                && (stackAddress.charAt(0) != '[')))
            stackAddress = '[' + stackAddress + ']';

        // STACK NAME:
        //----------------------------
        stackName = System.getProperty("javax.sip.STACK_NAME");

        // The generated name, such as "JsPhone-1.1@12345", is written back to the system
        // properties so that createSipStack in start finds it.
        if (stackName == null) {
            stackName = "JsPhone-1.1@" + Integer.toString(this.hashCode());
            System.setProperty("javax.sip.STACK_NAME", stackName);
        }

        // PUBLIC ADDRESS:
        //-------------------------------
        publicAddress = System.getProperty("examples.jsphone.sip.PUBLIC_ADDRESS");
        if (publicAddress == null)
            publicAddress = System.getProperty("user.name") + "@" + stackAddress;
        // The check ignores case, so "SIP:alice@host" is kept unchanged and gets no second prefix.
        if (!(publicAddress.trim()).toLowerCase().startsWith("sip:"))
            publicAddress = "sip:" + publicAddress.trim();

        // REGISTRAR ADDRESS:
        //----------------------------
        // The host that proxies for the user. If not set, this SIP client
        // directly registers its SIP contact address with its registrar.
        registrarAddress = System.getProperty("examples.jsphone.sip.REGISTRAR_ADDRESS");
        // Port of the registrar.
        try {
            // parseInt on a missing property (null) also throws NumberFormatException, so an
            // absent or malformed port falls back to 5060.
            registrarPort = Integer.parseInt(System.getProperty("examples.jsphone.sip.REGISTRAR_PORT"));
        } catch (NumberFormatException nfe) {
            registrarPort = ListeningPoint.PORT_5060;
        }
        // Transport used to reach the registrar.
        registrarTransport = System.getProperty("examples.jsphone.sip.REGISTRAR_TRANSPORT");
        // The registrar transport defaults to "udp" when no property sets it.
        if (registrarTransport == null) {
            registrarTransport = "udp";
        }

        // When no server log is configured, the trace level property is set to "16" before start
        // passes the system properties to the stack.
        String serverLog = System.getProperty("gov.nist.javax.sip.SERVER_LOG");
        if (serverLog == null)
            System.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "16");

        // PATH:
        //---------------------------------
        // The path that maps to the pluggable NIST SIP Stack implementation
        sipStackPath = System.getProperty("examples.jsphone.sip.STACK_PATH");
        if (sipStackPath == null)
            sipStackPath = "gov.nist";

        String outboundProxy = System.getProperty("javax.sip.ROUTER_PATH");


        // TRANSPORT:
        //---------------------------------
        transport = System.getProperty("examples.jsphone.sip.TRANSPORT");
        // The transport defaults to "udp" and is used to create the listening point.
        if (transport == null)
            transport = "udp";


        // LOCAL PORT
        //---------------------------------
        String localPortStr = System.getProperty("examples.jsphone.sip.PREFERRED_LOCAL_PORT");
        try {
            // A null or non-numeric value falls back to 5060, just as the registrar port does.
            localPort = Integer.parseInt(localPortStr);
        } catch (NumberFormatException nfe) {
            localPort = ListeningPoint.PORT_5060; // default port
        }

        // DISPLAY NAME
        //---------------------------------
        displayName = System.getProperty("examples.jsphone.sip.DISPLAY_NAME");
    }
    
    /** Sets Parameters from the config file*/
    public static void setProperties(){

        // p stays null only when the file cannot be opened; if loading fails after that, the
        // partly loaded set is still installed.
        Properties p = null;
        try {
            FileInputStream propFile =
                    new FileInputStream( "nistsip12.properties" );
            // The system properties become the defaults, so any key not in the file still resolves
            // through getProperty after setProperties replaces the system set.
            p = new Properties(System.getProperties());
            p.load( propFile );
            propFile.close();
        } catch (Exception e) {
            Logger.getLogger(XSIPController.class).warn("cannot load nistsip12.properties: "+e);
        }
        // A file that cannot be opened leaves the system properties as they are.
        if (p != null)
            System.setProperties(p);
        // Prints the effective property set, defaults included, to standard output.
        System.getProperties().list(System.out);
    }

    /** Set the TINS Manager*/
    public void setTINSManager(TINSManager tinsMgr){
        this.tinsManager = tinsMgr;
    }

    public XSIPFactory getCommFactory(){
        return this.commFactory;
    }

    /**
     * For "sip:alice@host" the split on "sip:" gives "alice@host" and the split on "@" gives
     * "alice"; a string without "sip:" has no index 1 and throws.
     */
    private String getUriUserName(URI uri){
        return uri.toString().split("sip:")[1].split("@")[0];
    }

    /**
     * Entry point for every SIP request. It finds or creates the server transaction, takes the
     * callee name from the To header, finds the XSIPUser and hands the request to
     * processSIPRequest, or answers 404 when no user matches. When no transaction can be had it
     * answers 481 without one.
     */
    public void processRequest(RequestEvent requestReceivedEvent) {

        log.info("[XSIPController.processRequest] starting.. ");
        XSIPUser user = null;

        Request request = null;
        ServerTransaction tid = null;
        try {
            request = requestReceivedEvent.getRequest();
            // The stack supplies a server transaction only for requests it has already matched;
            // otherwise the event holds null.
            tid = requestReceivedEvent.getServerTransaction();
            // An ACK has no server transaction and none can be made for it; it goes on with
            // its dialog alone.
            if (tid == null && !request.getMethod().equals(Request.ACK)) {
                // getNewServerTransaction throws when no transaction can be made for the request,
                // and the catch below then answers 481.
                tid = sipProvider.getNewServerTransaction(request);
            }
        }catch (Exception e) {
             log.info("[XSIPController.processRequest] transaction not available. Getting a new one");
            sendNonAvailableResponse2sip(request);
            log.debug(""+e);
            return;
        }

        // "sip:alice@host:5060" splits on "sip:" to "alice@host:5060" and then on ":" to
        // "alice@host", so the host stays and only the port is dropped.
        String to = ((ToHeader) request.getHeader("To"))
            .getAddress().getURI().toString().split("sip:")[1].split(":")[0];
        log.info("[XSIPController.processRequest] request received to "+to);

        // An ACK has no transaction, so its dialog comes from the event itself.
        Dialog dialog = (tid == null) ? requestReceivedEvent.getDialog() : tid.getDialog();

        user = userLookUp(to, dialog);

        if (user != null){
            processSIPRequest(request, tid, dialog, user);
        } else {
            log.info("[XSIPController.processRequest] not registered "+to);
            sendResponse2sip(request, tid, Response.NOT_FOUND);
        }
    }

    /**
     * The user is cached on the dialog as application data. The first request of a dialog goes
     * through managerListener and stores the result, and later requests in that dialog read it
     * back. Without a dialog every call asks managerListener and nothing is stored.
     */
    public XSIPUser userLookUp(String to, Dialog dialog){

        XSIPUser user = null;

        if (dialog != null) {
            user = (XSIPUser)dialog.getApplicationData();
            if ( user != null ) {
                return user;
            }

            user = this.managerListener.getSIPUser(to);
            if ( user != null ) {
                dialog.setApplicationData(user);
                return user;
            }else{
                return null;
            }
        }else{
            return this.managerListener.getSIPUser(to);
        }
    }

    /**
     * Dispatches a request by method for a known user. SUBSCRIBE, INVITE, MESSAGE, INFO and NOTIFY
     * are matched ignoring case, while ACK, CANCEL and BYE must match exactly. Exceptions are
     * printed and not rethrown.
     */
    public void processSIPRequest(Request request, ServerTransaction tid, Dialog dialog, XSIPUser user){

        String jid      = user.getJid();
        String callId   = "";
        String method   = null;

        method = request.getMethod() ;
        // The Call-ID is the key under which the user keeps the call, and it is the thread that
        // TINS later uses to answer.
        callId  = ((CallIdHeader)request.getHeader("Call-ID")).getCallId();

        log.debug("[XSIPController.processSIPRequest] jid "+jid);
        try {
            if (method.equalsIgnoreCase(Request.SUBSCRIBE)){
                log.debug("[XSIPController.processRequest] subscribed received ");
                this.managerListener.processSubscribe(request);
            }else if(method.equalsIgnoreCase(Request.INVITE)) {
                log.debug("[XSIPCOntroller.processRequest] Invite received");

                // An INVITE with no dialog starts a new call: the server transaction is stored
                // under the Call-ID so that processTINSResponse can answer it, the request goes to
                // TINS and 100 Trying is sent.
                if (dialog == null){
                    user.addCall(callId, tid);
                    sendReq2tins(request, tid, jid);
                    sendResponse2sip(request, tid, Response.TRYING);
                }else if (((SIPDialog) dialog).getFirstTransactionInt().getRequest().getHeader("CSeq") ==
                            request.getHeader("CSeq")){
                    // Reached when the CSeq header of the dialog's first request is the same
                    // object as this request's (compared by reference); the request is then
                    // handled as the dialog's initial INVITE.
                    log.debug("[XSIPCOntroller.processRequest] Sending TINS Invite to "+jid);
                    user.addCall(callId, tid);
                    sendReq2tins(request, tid, jid);
                    sendResponse2sip(request, tid, Response.TRYING);
                }else{
                    log.info("[XSIPCOntroller.processRequest] Rejecting ReInvite received.");
                    // Any other INVITE inside an existing dialog gets 403.
                    sendResponse2sip(request, tid, Response.FORBIDDEN);
                }
            }else if (method.equals(Request.ACK)){
                // The ACK is relayed with a null transaction; sendReq2tins does not use that
                // argument.
                sendReq2tins(request, tid, jid);
            }else if (method.equals(Request.CANCEL)){
                // CANCEL and BYE are answered 200 locally first, then the call is dropped from the
                // user, and only then forwarded to TINS. A cancelled INVITE still pending is ended
                // with 487.
                sendResponse2sip(request, tid, Response.OK);
                // This is the server transaction stored by the INVITE under the same Call-ID, if
                // it is still there.
                ServerTransaction inviteTid = (ServerTransaction) user.getCall(callId);
                // The pending INVITE gets 487 only when its transaction is still stored under this
                // Call-ID.
                if (inviteTid != null)
                    sendResponse2sip(inviteTid.getRequest(), inviteTid, Response.REQUEST_TERMINATED);
                user.removeCall(callId);
                sendReq2tins(request, tid, jid);
            }else if (method.equals(Request.BYE)){
                // The BYE is answered 200 before the call is removed and the request forwarded,
                // the same order used for CANCEL.
                sendResponse2sip(request, tid, Response.OK);
                user.removeCall(callId);
                sendReq2tins(request, tid, jid);
            }else if(method.equalsIgnoreCase(Request.MESSAGE)){
                // MESSAGE, NOTIFY and SUBSCRIBE requests that reach these branches go to helpers
                // that only read and log their addresses.
                sendMessage2tins(request, tid, jid);
            }else if(method.equalsIgnoreCase(Request.INFO)) {
                // INFO is answered 200 here and not forwarded.
                sendResponse2sip(request, tid, Response.OK);
            }else if(method.equalsIgnoreCase(Request.NOTIFY)) {
                sendNotify2tins(request, tid, jid);
            }else if(method.equalsIgnoreCase(Request.SUBSCRIBE)) {
                sendSubscribe2tins(request, tid, jid);
            }else{
                // Any other method is answered 501.
                sendResponse2sip(request, tid, Response.NOT_IMPLEMENTED);
                log.debug("[XSIPCOntroller.processRequest] Unknown Request Method: "
                +method+" Responding Not Implemented");
            }
        }catch(Exception e ){
            e.printStackTrace();
        }
    }

   // this method send a response to the TINS Server
    private void sendResponse2tins(Response response, ClientTransaction tid, String jid){

        // Relays a SIP response to TINS as a RESULT from the callee's TINS address to jid, mapping
        // the status to a Tins.Code. Some provisional codes and 487 and 491 are not relayed; the
        // rest fall into a few groups, and anything not listed, such as 401 or 500, becomes 503.
        log.debug("[XSIPController.sendResponse2tins] to jid: "+jid);
        //create Response for TINSServer
        int statusCode = 0;
        String cSeq = "";
        String userTo = "";
        String userTinsTo = "";
        String userFrom = "";
        String callId = "";
        String sdp = null;

        try {
            statusCode = response.getStatusCode();
            // A CSeq header prints as "CSeq: 2 INVITE", so index 1 after splitting on spaces is
            // the number "2"; the second split leaves it unchanged.
            cSeq = ((CSeqHeader)response.getHeader("CSeq")).toString().split(" ")[1].split(" ")[0];
            // The From and To users are cut the same way as in processRequest: "sip:bob@host:5060"
            // becomes "bob@host".
            userFrom = 
                    ((FromHeader)response.getHeader("From")).getAddress().getURI().toString().split("sip:")[1].split(":")[0];
            userTo = 
                    ((ToHeader)response.getHeader("To")).getAddress().getURI().toString().split("sip:")[1].split(":")[0];
            // Maps the SIP callee to its TINS address, which becomes the sender of the RESULT.
            userTinsTo = this.managerListener.getTinsAddress(userTo);
            byte[] sdpByte = response.getRawContent();
            // The body is decoded with the platform default charset.
            if (sdpByte != null) sdp = new String(sdpByte);
            callId = ((CallIdHeader)response.getHeader("Call-ID")).getCallId();
        } catch (Exception e) {
            // A failure part way leaves the later fields at their empty defaults, and the switch
            // below still runs with them.
            e.printStackTrace();
        }

        log.debug("[XSIPController.sendResponse2tins] status code: "+statusCode);
        log.debug("[XSIPController.sendResponse2tins] cseq: "+cSeq);
        log.debug("[XSIPController.sendResponse2tins] userFrom: "+userFrom);
        log.debug("[XSIPController.sendResponse2tins] userTinsTo: "+userTo);
        log.debug("[XSIPController.sendResponse2tins] sdp: "+sdp);
        log.debug("[XSIPController.sendResponse2tins] callId: "+callId);

        // A statusCode left at 0 by a failure above reaches the default branch and is reported as
        // 503.
        switch (statusCode) {
            case Response.TRYING:
                break;
            case Response.RINGING:
                log.info("[XSIPController.sendResponse2tins] sending ringing to tins... ");
                tinsManager.send(userTinsTo,jid,cSeq, callId, Tins.Method.RESULT, Tins.Code.RINGING_180);
                break;
            case Response.CALL_IS_BEING_FORWARDED:
                break;
            case Response.QUEUED:
                break;
            case Response.SESSION_PROGRESS:
                break;
            case Response.OK:
                log.info("[XSIPController.sendResponse2tins] sending 200 Ok to tins... ");
                // A 200 without a body is relayed bare; with a body it carries the SDP along.
                if (sdp == null)
                    tinsManager.send(userTinsTo,jid,cSeq, callId, Tins.Method.RESULT, Tins.Code.OK_200);
                else
                    tinsManager.send(userTinsTo,jid,cSeq, callId, Tins.Method.RESULT, Tins.Code.OK_200, sdp.toString());
                break;
            // All of these redirect, not-found and address codes collapse into 404 toward TINS.
            case Response.MULTIPLE_CHOICES:
            case Response.MOVED_PERMANENTLY:
            case Response.MOVED_TEMPORARILY:
            case Response.NOT_FOUND:
            case Response.GONE:
            case Response.REQUEST_URI_TOO_LONG:
            case Response.UNSUPPORTED_URI_SCHEME:
            case Response.ADDRESS_INCOMPLETE:
            case Response.AMBIGUOUS:
            case Response.DOES_NOT_EXIST_ANYWHERE:
                log.info("[XSIPController.sendResponse2tins] sending not found to tins... ");
                tinsManager.send(userTinsTo,jid,cSeq, callId, Tins.Method.RESULT, Tins.Code.NOT_FOUND_404);
                break;
            // 408 and 504 are both reported as 408.
            case Response.REQUEST_TIMEOUT:
            case Response.SERVER_TIMEOUT:
                log.info("[XSIPController.sendResponse2tins] sending timeout to tins... ");
                tinsManager.send(userTinsTo,jid,cSeq, callId, Tins.Method.RESULT, Tins.Code.REQUEST_TIMEOUT_408);
                break;
            // 415 and 488 are both reported as 415.
            case Response.UNSUPPORTED_MEDIA_TYPE:
            case Response.SESSION_NOT_ACCEPTABLE:
                log.info("[XSIPController.sendResponse2tins] sending unsupported media to tins... ");
                tinsManager.send(userTinsTo,jid,cSeq, callId, Tins.Method.RESULT, Tins.Code.UNSUPORTED_MEDIA_TYPE_415);
                break;
            // 480, 486 and 600 are all reported as 486.
            case Response.TEMPORARILY_UNAVAILABLE:
            case Response.BUSY_HERE:
            case Response.BUSY_EVERYWHERE:
                log.info("[XSIPController.sendResponse2tins] sending Busy here to tins... ");
                tinsManager.send(userTinsTo,jid,cSeq, callId, Tins.Method.RESULT, Tins.Code.BUSY_HERE_486);
                break;
            // 487 and 491 are not relayed to TINS.
            case Response.REQUEST_TERMINATED:
                break;
            case Response.REQUEST_PENDING:
                break;
            case Response.DECLINE:
                log.info("[XSIPController.sendResponse2tins] sending decline to tins... ");
                tinsManager.send(userTinsTo,jid,cSeq, callId, Tins.Method.RESULT, Tins.Code.DECLINE_603);
                break;
            default:
                log.info("[XSIPController.sendResponse2tins] sending service unavailable to tins... ");//503
                tinsManager.send(userTinsTo,jid,cSeq, callId, Tins.Method.RESULT, Tins.Code.SERVICE_UNAVAILABLE_503);
                break;
        }
    }

        /**
     * This method is called by the SIP stack when a response arrives.
     */
    public void processResponse(ResponseEvent responseEventReceived) {

	    // Entry point for SIP responses. A response without a client transaction is ignored.
	    // REGISTER responses go to managerListener; any other response needs a dialog that carries
	    // an XSIPUser and is then relayed to TINS or closed with a BYE.
	    Response response= null;
        ClientTransaction tid = null;
	    try{
            log.debug("[XSIPController.processResponse]starting:\n"
                +responseEventReceived.getResponse());

            response = responseEventReceived.getResponse();
	    tid = responseEventReceived.getClientTransaction();
            if (tid == null) {
                log.info("[XSIPController.processResponse] Transaction Not Valid! Ignoring...");
		        return;
            }
        } catch(Exception e) { e.printStackTrace();}

        try {
            // The method in the CSeq header tells which request the response answers.
            if ( ((CSeqHeader)response.getHeader("CSeq"))
                    .getMethod().equalsIgnoreCase( Request.REGISTER)) {
                this.managerListener.processResponse2Register(response, tid);
            } else {

                Dialog dialog = tid.getDialog();
                if (dialog != null) {
                    // processTINSRequest attaches the user to the dialog when it sends an INVITE,
                    // and userLookUp does the same for incoming requests.
                    XSIPUser user = (XSIPUser)dialog.getApplicationData();

                    // A 200 OK to the INVITE of a call that was cancelled (processTINSRequest drops
                    // the call from the user when it sends the CANCEL) is not relayed to TINS. A
                    // BYE is sent on the dialog instead. Any other response is relayed.
                    if (dialog.getState() == DialogState.CONFIRMED && user != null
                            && ((CSeqHeader)response.getHeader("CSeq")).getMethod().equals(Request.INVITE)
                            && user.getCall(dialog.getCallId().getCallId()) == null) {
                        log.debug("Sending BYE -- cancel went in too late !!");
                        // The BYE is built from the confirmed dialog and sent on a new client
                        // transaction made for it.
                        Request re = dialog.createRequest(Request.BYE);
                        ClientTransaction ct = sipProvider.getNewClientTransaction(re);
                        dialog.sendRequest(ct);

                    } else if ( user != null ) {
                        String jid = user.getJid();
                        // The client transaction is passed on, but sendResponse2tins reads only
                        // the response and jid.
                        sendResponse2tins(response, tid, jid);
                    }
                }
            }
        } catch(Exception e) { e.printStackTrace();}
    }

    /** Send a SIP request
     * @param request request to be sent
     */
    public void sendRequest(Request request)
    {
      // Sends the request through the provider without a client transaction; a SipException is
      // logged and not rethrown.
      log.debug("[XSIPController] sending request:\n"+request);
      try
      {
	  sipProvider.sendRequest(request);
      }
      catch (SipException e)
      {
	  e.printStackTrace();
	  log.warn(e.getMessage());
      }
    }

    /** Send a SIP register request
     * @param register the REGISTER request to be sent
     */
    public void sendRegister(Request register) {
        // Sends a REGISTER through the provider without a client transaction, so its response
        // arrives in processResponse and is routed to managerListener by its CSeq method.
        try {
            if (sipProvider == null)
                log.warn ("BUGBUGBUGBUGBUG");
            sipProvider.sendRequest(register);
            log.debug ("REGISTER sent :\n" + register);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getHost()  {
        // Reads the system property directly, so an IPv6 address comes without the brackets that
        // initProperties adds to stackAddress.
        return System.getProperty("javax.sip.IP_ADDRESS");
    }

    protected int getPort() {
        // The port actually bound in start; processTINSRequest passes it to commFactory when
        // building an INVITE.
        return sipProvider.getListeningPoint().getPort();
    }

    protected String getTransport() {
        return sipProvider.getListeningPoint().getTransport();
    }

    public void setManagerListener(XSIPManager listener){
        this.managerListener = listener;
    }


    /** Get the instance of the singleton XSIPController
     * @return XSIPController instance*/
    public static XSIPController getReference(){
        // The first call builds the controller, which blocks in start until the port is bound;
        // every later call returns that same object.
        if(myself == null) myself = new XSIPController();
        return myself;
    }

    /** Send a SIP response message
     * @param response Response to be sent
     */
    public void  sendResponse (Response response)  {
        log.debug("Sending Response:\n" + response);
        try {
            // Sends the response through the provider, without a server transaction.
            sipProvider.sendResponse(response);
        } catch(SipException se) {
            se.printStackTrace();
            log.warn(se.getMessage());
        }
    }

    // This method forwards a SIP request to the TINS Server
    private void sendReq2tins(Request req, ServerTransaction tid, String jid) {

        // Forwards a SIP request to TINS from the caller's TINS address to jid, with the Call-ID
        // as the thread, the CSeq number as the id and the SIP method mapped by
        // Tins.Method.fromString. The body, when there is one, is sent along as SDP.
        log.debug("[XSIPController.sendReq2tins ] start");
        String callId = ((CallIdHeader)req.getHeader("Call-ID")).getCallId();
        // As in sendResponse2tins, "CSeq: 1 INVITE" yields "1".
        String cseq = req.getHeader("CSeq").toString().split(" ")[1].split(" ")[0];
        log.debug("[XSIPController.sendInvite2tins ] cseq "+cseq);
        // The caller is cut to "user@host" without the port before being mapped to a TINS address.
        String from = ((FromHeader)req.getHeader("From")).getAddress().getURI().toString().split("sip:")[1].split(":")[0];
        String fromTinsAddress = this.managerListener.getTinsAddress(from);
        log.debug("[XSIPController.sendReq2tins ] fromAddress "+from);

        try {
            byte[] sdpByte = req.getRawContent();
            if (sdpByte == null) {
                tinsManager.send(fromTinsAddress, jid, cseq, callId, Tins.Method.fromString(req.getMethod()));
            }else{
                String sdp = new String(req.getRawContent());
                tinsManager.send(fromTinsAddress, jid, cseq, callId, Tins.Method.fromString(req.getMethod()), sdp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Logs the addresses of a SIP MESSAGE; nothing is forwarded to the TINS Server yet
    private void sendMessage2tins(Request msg, ServerTransaction tid, String jid) {

        // Unlike sendReq2tins, the full URI string, "sip:" prefix included, is passed to
        // getTinsAddress.
        log.debug("[XSIPController.sendMessage2tins ] start");
        String cseq = msg.getHeader("CSeq").toString().split(" ")[1].split(" ")[0];
        log.debug("[XSIPController.sendInvite2tins ] cseq "+cseq);

        String from = ((FromHeader)msg.getHeader("From")).getAddress().getURI().toString();
        String fromTinsAddress = this.managerListener.getTinsAddress(from);
        log.debug("[XSIPController.sendMessage2tins ] fromAddress "+fromTinsAddress);

        String to = ((ToHeader)msg.getHeader("To")).getAddress().getURI().toString();
        log.debug("[XSIPController.sendMessage2tins ] toAddress "+to);

    }

        // Logs the addresses of a SIP NOTIFY; nothing is forwarded to the TINS Server yet
        private void sendNotify2tins(Request notify, ServerTransaction tid, String jid) {

            // Reads the CSeq and the full From and To URIs and logs them; the TINS address is
            // looked up from the full From URI.
            log.debug("[XSIPController.sendNotify2tins ] start");
            String cseq = notify.getHeader("CSeq").toString().split(" ")[1].split(" ")[0];
            log.debug("[XSIPController.sendInvite2tins ] cseq "+cseq);

            String from = ((FromHeader)notify.getHeader("From")).getAddress().getURI().toString();
            String fromTinsAddress = this.managerListener.getTinsAddress(from);
            log.debug("[XSIPController.sendNotify2tins ] fromAddress "+fromTinsAddress);

            String to = ((ToHeader)notify.getHeader("To")).getAddress().getURI().toString();
            log.debug("[XSIPController.sendNotify2tins ] toAddress "+to);


    }

        // Logs the addresses of a SIP SUBSCRIBE; nothing is forwarded to the TINS Server yet
        private void sendSubscribe2tins(Request subscribe, ServerTransaction tid, String jid) {

            // No CSeq is read here; only the full From and To URIs are looked up and logged.
            log.debug("[XSIPController.sendSubscribe2tins ] start");
            String from = ((FromHeader)subscribe.getHeader("From")).getAddress().getURI().toString();
            String fromTinsAddress = this.managerListener.getTinsAddress(from);
            log.debug("[XSIPController.sendSubscribe2tins ] fromAddress "+fromTinsAddress);

            String to = ((ToHeader)subscribe.getHeader("To")).getAddress().getURI().toString();
            log.debug("[XSIPController.sendSubscribe2tins ] toAddress "+to);
    }

    // this method sends a response with the given status code to a received SIP request
    private void sendResponse2sip(Request request, ServerTransaction tid, int code){

        // Builds a response with the given code from the request and sends it on the server
        // transaction; SIP, parse and argument failures are only logged.
        try {
            tid.sendResponse(messageFactory.createResponse(code, request));
        } catch (SipException e) {
            log.warn("failed to send response "+e);
        } catch (ParseException e1) {
            log.warn("failed parse request "+e1);
        } catch (InvalidArgumentException e2) {
            log.warn("failed to send response "+e2);
        }
    }

    private void sendNonAvailableResponse2sip(Request request){

        try {
            // Sent through the provider, without a server transaction.
            sipProvider.sendResponse (messageFactory.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request) );
        } catch (SipException e) {
            log.warn("failed to send response "+e);
        } catch (ParseException e1) {
            log.warn("failed parse request "+e1);
        }
    }

    /**
     * Returns null when the provider cannot produce a Call-ID, so callers must handle null.
     */
    public CallIdHeader getNewCallIdHeader(){
        CallIdHeader callId = null;
        try {
            callId = this.sipProvider.getNewCallId();
        } catch (Exception e) {
            log.warn("failed to create ID "+e);
        }
        return callId;
    }

    public void processTimeout(TimeoutEvent transactionTimeOutEvent) {

        // Timeouts, I/O errors and terminated transactions and dialogs are only logged; no call is
        // removed from any user here.
        log.debug("Time Out Received!!!");
    }

    public void processIOException(IOExceptionEvent exceptionEvent) {
        log.debug("IO Exception Received from "+exceptionEvent.getHost()+":"+exceptionEvent.getPort());
    }

    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        log.debug("Transaction Terminated Received!!!");
    }

    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        log.debug("Dialog Terminated Received!!!");
    }

    /**
     * The cast ties stop to the NIST implementation chosen by the default stack path.
     */
    public void stop() throws Exception {
        ((SipStackImpl) sipProvider.getSipStack()).stopStack();
    }

    /**
     * Turns a TINS request into SIP for the user known by the XMPP address from; thread is the SIP
     * Call-ID and id the CSeq number. INVITE starts a call, ACK, CANCEL, BYE and INFO act on the
     * transaction stored under thread, any other method is declined with 603, and an unknown user
     * gets 401.
     */
    public void processTINSRequest(String from, String to, String id, String thread, Tins.Method method, String body) throws XMPPException {

        log.debug("[XSIPController.processTINSRequest] \nfrom: "+from+"\n:to "+to+"\nid: "+id
            +"\nthread "+thread+"\nmethod: "+method.toString()+"\nsdp: "+body);
        XSIPUser user = this.managerListener.getXMPPUser(from);
        ClientTransaction ctid = null;
        Transaction tid = null;
        int cseq = 0;

        try {
            if (user != null) {
                String req = method.toString();
                try {
                    // The id becomes the SIP CSeq number: "7" gives 7, while "abc" raises a 400
                    // XMPPException whose text comes from a system property.
                    cseq = new Integer(id).intValue();
                } catch (NumberFormatException e) {
                    String errorMessage = System.getProperty("org.brararia.xmpp.INVALID_ID_MESSAGE_ERROR");
                    log.warn("[processTINSRequest] " + errorMessage + " id= "+id);
                    throw new XMPPException(new XMPPError(400, errorMessage));
                }

                // The call stored under this thread, either a server transaction from an incoming
                // INVITE or a client transaction from an INVITE sent below.
                tid = (Transaction) user.getCall(thread);

                // An INVITE is sent only when no call is stored under this thread; a repeated
                // INVITE for a known thread does nothing.
                if (req.equals("INVITE")) {
                    if (tid == null) {
                        // A null SIP address for the TINS callee leads to 404 toward TINS instead
                        // of a SIP request.
                        String toSipAddress = this.managerListener.getSIPAddress(to);
                        
                        if (toSipAddress != null){
                            // respond to TINS
                            this.tinsManager.send(to, from, id, thread, Tins.Method.RESULT, Tins.Code.TRYING_100);
                            // The user's name is the SIP From address; the thread is passed as the
                            // Call-ID, so SIP and TINS share the same call key.
                            String fromSipAddress = user.getUserName();

                            log.debug("[XSIPController.processTINSRequest] "+
                                "First Invite from SIP Address: "+fromSipAddress);
                            // Create SIP
                            ctid = this.commFactory.createRequest(
                                fromSipAddress,
                                toSipAddress,
                                this.getPort(),
                                thread,
                                this.SDP_SIP_CONTENT_TYPE,
                                this.SDP_SIP_CONTENT_SUB_TYPE,
                                body, "INVITE",
                                "",
                                cseq);

                            log.debug("[XSIPController.processTINSRequest] "+
                                "sending...\n"+ctid.getRequest().toString());
                            // After sending, the client transaction is stored under the thread and
                            // the user is attached to its dialog, which lets processResponse find
                            // the user for every response on that call.
                            ctid.sendRequest();
                            user.addCall(thread, ctid);
                            ctid.getDialog().setApplicationData(user);
                        } else {
                            // the user is not known
                            this.tinsManager.send(to, from, id, thread, Tins.Method.RESULT, Tins.Code.NOT_FOUND_404);
                        }
                    }
                } else if (req.equals("ACK")) {
                    // send an ACK in order to
                    //establish the dialog
                    if (tid != null) {
                        // Assumes the stored call is a client transaction, that is, an INVITE
                        // started from TINS; the ACK is created from it and sent on its dialog.
                        tid.getDialog().sendAck(((ClientTransaction)tid).createAck());
                    }else{
                        log.error("[XSIPController.ProcessTINSRequest] "+
                        "No Transaction to send ack for callId "+thread);
                    }
                } else if (req.equals("CANCEL")) {
                    if (tid != null) {
                        // The CANCEL is built from the pending INVITE transaction and sent on its
                        // own transaction. Removing the call afterwards makes processResponse
                        // answer a late 200 OK to that INVITE with a BYE.
                        Request cancel= ((ClientTransaction)tid).createCancel();
                        ClientTransaction newTid = sipProvider.getNewClientTransaction(cancel);
                        newTid.sendRequest();
                        user.removeCall(thread);
                    }else{
                        log.error("[XSIPController.ProcessTINSRequest] "+
                        "No Transaction to send Cancel for callId "+thread);
                        
                    }
                } else if (req.equals("BYE")){
                    log.error("[XSIPController.ProcessTINSRequest] Bye received ");
                    if (tid != null) {
                        Dialog dialog =  tid.getDialog();
                        DialogState state = dialog.getState();
                        // A BYE on a dialog still in the EARLY state raises a 400 XMPPException
                        // instead of being sent.
                        if (state == DialogState.EARLY) {
                            String errorMessage = System.getProperty("org.brararia.xmpp.INVALID_BYE_MESSAGE_ERROR");
                            log.error("[XSIPController.ProcessTINSRequest] ERROR! :" + errorMessage);
                            throw new XMPPException(new XMPPError(400, errorMessage));
                        }
                        // The BYE comes from the dialog and goes out on a new client transaction
                        // before the call is removed.
                        Request bye= dialog.createRequest("BYE");
                        ClientTransaction newTid = sipProvider.getNewClientTransaction(bye);
                        dialog.sendRequest(newTid);
                        user.removeCall(thread);
                    }else{
                        log.error("[XSIPController.ProcessTINSRequest] "+
                        "No Transaction to send Bye for callId "+thread);

                    }
                } else if (req.equals("INFO")){
                    log.error("[XSIPController.ProcessTINSRequest] Info received");
                    if (tid != null) {
                        Dialog dialog =  tid.getDialog();
                        DialogState state = dialog.getState();
                        // INFO is refused in the EARLY dialog state by the same check that BYE
                        // uses.
                        if (state == DialogState.EARLY) {
                            String errorMessage = System.getProperty("org.brararia.xmpp.INVALID_INFO_MESSAGE_ERROR");
                            log.error("[XSIPController.ProcessTINSRequest] ERROR! :" + errorMessage);
                            throw new XMPPException(new XMPPError(400, errorMessage));
                        }
                        Request info= dialog.createRequest("INFO");
                        ClientTransaction newTid = sipProvider.getNewClientTransaction(info);

                        // The body is set as application/dtmf-relay before the request is sent;
                        // the call stays stored.
                        info.setContent(body.getBytes(), this.commFactory.createContentTypeHeader(
                            this.DTMF_SIP_CONTENT_TYPE, this.DTMF_SIP_CONTENT_SUB_TYPE));

                        dialog.sendRequest(newTid);
                    }else{
                        this.log.error("[XSIPController.ProcessTINSRequest] "+
                        "No Transaction to send Info for callId "+thread);
                        
                    }
                }else {
                    // decline the request
                    this.tinsManager.send(to, from, id, thread, Tins.Method.RESULT, Tins.Code.DECLINE_603);
                }
            } else {
                // reject the request from an unknown user
                this.tinsManager.send(to, from, id, thread, Tins.Method.RESULT, Tins.Code.UNAUTHORIZED_401);
            }
        } catch (ParseException e) {
			// Parse and SIP failures both surface to the XMPP side as a 503 XMPPException whose
			// text comes from a system property.
			e.printStackTrace();
            String errorMessage = System.getProperty("org.brararia.sip.SIP_MESSAGE_ERROR");
            log.error("[processTINSResponse] "+ errorMessage);
            throw new XMPPException(new XMPPError(503, errorMessage));
		} catch (SipException e) {
			e.printStackTrace();
            String errorMessage = System.getProperty("org.brararia.sip.SIP_MESSAGE_ERROR");
            log.error("[processTINSResponse] "+ errorMessage);
            throw new XMPPException(new XMPPError(503, errorMessage));
		}
    }

    /**
     * @param from -- TINS address
     * @param to -- 'to' TINS address
     * @param id -- cseq number
     * @param thread -- call id
     * @param code -- response status code
     * @param sdp -- if sdp content type exists
     */
    public void processTINSResponse(String from, String to, String id, String thread, Tins.Code code, String sdp) throws XMPPException{

        // Answers the stored SIP server transaction with the status that TINS sent. A missing user
        // or transaction is logged and ignored. Any final status above 299 is followed by an ACK
        // toward TINS.
        log.debug(
            "[XSIPController.processTINSResponse] "+
            "\nfrom: "+from+"\n:to "+to+"\nid: "+id
            +"\nthread "+thread+"\ncode: "+code.toString()+"\nsdp: "+sdp);

        XSIPUser user = this.managerListener.getXMPPUser(from);
        try {
            if (user != null) {

                // The server transaction that processSIPRequest stored for the incoming INVITE,
                // keyed by the Call-ID that serves as the thread.
                ServerTransaction tid = (ServerTransaction) user.getCall(thread);

			    if (tid != null) {
			        int statusCode = 0;
			        Request request = null;
			        Response response = null;

			        // code.toString() must be a decimal status such as "180"; anything else throws
			        // NumberFormatException.
			        statusCode = new Integer(code.toString()).intValue();

			        log.debug("[XSIPController.processTINSResponse] "+
			            "response received: "+statusCode);

			        if (sdp == null){
			            log.debug("[XSIPController.processTINSResponse] no sdp");
			            // Without SDP the response carries no body or content type.
			            response = messageFactory.createResponse(statusCode, tid.getRequest() );
			        }else{
			            log.debug("[XSIPController.processTINSResponse] with sdp:\n"+sdp);
						// With SDP the response carries it as application/sdp.
						ContentTypeHeader cTypeHeader = headerFactory.createContentTypeHeader(
						    this.SDP_SIP_CONTENT_TYPE, this.SDP_SIP_CONTENT_SUB_TYPE );
						
						request = tid.getRequest();
						
						response = messageFactory.createResponse(
						    statusCode, request, cTypeHeader, sdp.getBytes());
						
						if (statusCode == Response.OK){
						    // A 200 that carries SDP is passed to commFactory.getResponseOk, and
						    // the response it returns is the one sent.
						    response = this.commFactory.getResponseOk(response, tid);
						}
				    }
				    log.debug("[XSIPController.processTINSResponse] "+
				        "Sending response:\n"+response);
				
				    tid.sendResponse(response);
				
				    // For a final error response the ACK toward TINS goes to from with the same id
				    // and thread, closing the call on that side.
				    if (response.getStatusCode() > 299){
				        this.tinsManager.send(to, from, id, thread,
				            Tins.Method.ACK );
				    }
				} else {
				    log.debug("[XSIPController.processTINSResponse] "+
                    "Transaction unavailable. Ignoring...");
				}
            }else{
                log.debug("[XSIPController.processTINSResponse] "+
                            "User TINS Unknown. Ignoring...");
            }
        } catch (ParseException e) {
			e.printStackTrace();
            // Parse failures map to 400 and SIP or argument failures to 503, each with a message
            // read from a system property.
            String errorMessage = System.getProperty("tinsMessageError");
            log.error("[processTINSResponse] "+ errorMessage);
            throw new XMPPException(new XMPPError(400, errorMessage));
		} catch (SipException | InvalidArgumentException e) {
			e.printStackTrace();
            String errorMessage = System.getProperty("sipMessageError");
            log.error("[processTINSResponse] "+ errorMessage);
            throw new XMPPException(new XMPPError(503, errorMessage));
		}
    }
}
