package org.brararia.xsip;

import gov.nist.javax.sip.Utils;

import java.text.ParseException;
import java.util.ArrayList;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * Builds the SIP messages of the gateway with JAIN SIP's factories; the addresses, port and
 * provider are the controller's, read when a message is built.
 */
public class XSIPFactory {

    /**
     * One instance per process: the controller of the first getReference call is kept, and the
     * ones passed later are not used.
     */
    private static XSIPFactory myself = null;

    private XSIPController controller = null;
    private AddressFactory addressFactory = null;
    private HeaderFactory headerFactory = null;
    private MessageFactory messageFactory = null;
    private Logger log = null;

    private XSIPFactory(XSIPController controller) {
        this.log = Logger.getLogger(this.getClass());
        this.controller = controller;
        try {
            SipFactory sipFactory = SipFactory.getInstance();
            addressFactory = sipFactory.createAddressFactory();
            headerFactory = sipFactory.createHeaderFactory();
            messageFactory = sipFactory.createMessageFactory();
        } catch (PeerUnavailableException e) {
            // If this fails, the factories stay null and every message built later fails.
            log.warn("[XSIPFactory] SIP factories not available: " + e);
        }
    }

    /** Get the instance of the singleton XSIPFactory, made for the given controller */
    public static XSIPFactory getReference(XSIPController controller) {
        if (myself == null) myself = new XSIPFactory(controller);
        return myself;
    }

    /**
     * A REGISTER of name@domain to sip:domain, name being the part of user before "@", with a new
     * Call-ID, CSeq 1, the gateway's Contact and an Expires of expires seconds; null on failure.
     */
    public ClientTransaction createRegister(String user, String domain, int expires) {
        try {
            // Everything before the first "@"; a user with no "@" is used whole.
            String name = user.split("@")[0];
            Address address = addressFactory.createAddress(addressFactory.createSipURI(name, domain));
            // The request URI is the domain alone, and From and To carry the same account address,
            // as a registration needs.
            Request request = messageFactory.createRequest(
                addressFactory.createSipURI(null, domain), Request.REGISTER,
                controller.getNewCallIdHeader(),
                headerFactory.createCSeqHeader(1L, Request.REGISTER),
                headerFactory.createFromHeader(address, Utils.getInstance().generateTag()),
                headerFactory.createToHeader(address, null),
                createViaHeaders(controller.getPort()),
                headerFactory.createMaxForwardsHeader(70));
            request.addHeader(createContactHeader(name, controller.getPort()));
            // An Expires of 0 asks the registrar to drop the binding.
            request.addHeader(headerFactory.createExpiresHeader(expires));
            // Only a client transaction is made here; the caller sends it. Any failure above gives
            // null.
            return controller.getSipProvider().getNewClientTransaction(request);
        } catch (Exception e) {
            log.warn("[XSIPFactory.createRegister] cannot create REGISTER for " + user + ": " + e);
            return null;
        }
    }

    /**
     * The Digest answer to a REGISTER challenge, for the realm org.brararia.sip.DOMAIN and the uri
     * sip:DOMAIN.
     */
    public AuthorizationHeader createAuthorizationHeader(String user, String nonce, String response)
            throws ParseException {
        // The realm and uri come from the property, not from the challenge, so the response must
        // be computed over sip:DOMAIN. That is MD5.getMD5(HA1 + ":" + nonce + ":" +
        // MD5.getMD5("REGISTER:sip:" + DOMAIN)), with HA1 = MD5.getMD5(user + ":" + DOMAIN + ":" +
        // password).
        String domain = System.getProperty("org.brararia.sip.DOMAIN");
        AuthorizationHeader header = headerFactory.createAuthorizationHeader("Digest");
        header.setUsername(user);
        header.setRealm(domain);
        header.setNonce(nonce);
        header.setURI(addressFactory.createSipURI(null, domain));
        header.setResponse(response);
        // There is no qop or cnonce, so the response has the plain HA1:nonce:HA2 form.
        header.setAlgorithm("MD5");
        return header;
    }

    /**
     * A request from sip:from to sip:to in the call callId, with CSeq cseq and the body, when there
     * is one, of the given content type. The ninth argument is not used.
     */
    public ClientTransaction createRequest(String from, String to, int port, String callId,
            String contentType, String contentSubType, String body, String method,
            String unused, int cseq) throws ParseException, SipException {
        try {
            // from and to are user@host with no scheme; "sip:" is prefixed here.
            URI toUri = addressFactory.createURI("sip:" + to);
            Request request = messageFactory.createRequest(toUri, method,
                headerFactory.createCallIdHeader(callId),
                headerFactory.createCSeqHeader((long) cseq, method),
                headerFactory.createFromHeader(
                    addressFactory.createAddress("sip:" + from), Utils.getInstance().generateTag()),
                headerFactory.createToHeader(addressFactory.createAddress(toUri), null),
                createViaHeaders(port),
                headerFactory.createMaxForwardsHeader(70));
            // The Contact user is the part of from before the first "@", at the gateway's host and
            // the given port.
            request.addHeader(createContactHeader(from.split("@")[0], port));
            // With no body, there is no Content-Type either.
            if (body != null) {
                request.setContent(body, createContentTypeHeader(contentType, contentSubType));
            }
            return controller.getSipProvider().getNewClientTransaction(request);
        } catch (InvalidArgumentException e) {
            // Turned into a SipException so callers handle one exception type for a bad CSeq or
            // port.
            throw new SipException(e.getMessage(), e);
        }
    }

    public ContentTypeHeader createContentTypeHeader(String type, String subType) throws ParseException {
        return headerFactory.createContentTypeHeader(type, subType);
    }

    /** The 200 OK to an INVITE, with the gateway's Contact for the called user added. */
    public Response getResponseOk(Response response, ServerTransaction tid) throws ParseException {
        // The To URI must be a SipURI, or the cast fails.
        SipURI to = (SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI();
        // setHeader replaces any Contact the response already holds.
        response.setHeader(createContactHeader(to.getUser(), controller.getPort()));
        return response;
    }

    private ArrayList createViaHeaders(int port) throws ParseException, InvalidArgumentException {
        ArrayList viaHeaders = new ArrayList();
        // One Via at the gateway's host and transport; no branch is set here.
        viaHeaders.add(headerFactory.createViaHeader(controller.getHost(), port, controller.getTransport(), null));
        return viaHeaders;
    }

    private ContactHeader createContactHeader(String user, int port) throws ParseException {
        SipURI uri = addressFactory.createSipURI(user, controller.getHost());
        // The port is set explicitly so requests within the call come to the gateway's port and
        // not the SIP default.
        uri.setPort(port);
        return headerFactory.createContactHeader(addressFactory.createAddress(uri));
    }
}
