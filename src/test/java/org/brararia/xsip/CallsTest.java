/*
 * Runs one gateway process shared by all tests, with web sign-in off, and puts 1001@localhost/pc
 * online through presence so that SIP number 1001 is registered before any call. Calls are driven
 * from both ends: tins sends TINS messages as the Jabber user, and the fake SIP peer plays the far
 * side and the remote caller. The TINS thread and the SIP Call-ID are the same value (out1 gives
 * Call-ID out1), so the helpers find each call's stanzas by thread.
 */
package org.brararia.xsip;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.brararia.test.FakeJabberServer;
import org.brararia.test.FakeSipPeer;
import org.brararia.test.GatewayProcess;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 and 7: calls both ways through the running gateway, for the online user 1001@localhost/pc. */
public class CallsTest {
    static FakeSipPeer sip;
    static FakeJabberServer jabber;
    static GatewayProcess gateway;
    static final String USER = "1001@localhost/pc";
    /**
     * One audio stream on port 7000; answers swap in 8000 or 9000 so the test can tell whose SDP
     * came through.
     */
    static final String SDP = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 7000 RTP/AVP 0\r\n";

    @BeforeClass
    public static void start() throws Exception {
        sip = new FakeSipPeer();
        jabber = new FakeJabberServer("xsip-component-secret");
        gateway = new GatewayProcess(sip.port(), "org.brararia.xmpp.SERVER_PORT=" + jabber.port(),
            "org.brararia.xsip.WEB_SERVICE_AUTHENTICATION=false");
        assertTrue(jabber.accept());
        jabber.send("<presence from='" + USER + "' to='sip.localhost'/>");
        sip.awaitRegistration("1001 3600", 1, 10000);
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.stop();
    }

    /** A TINS message from the user to number@gateway. */
    private static void tins(String from, String number, String id, String thread, String attributes, String body) throws Exception {
        jabber.send("<message from='" + from + "' to='" + number + "@sip.localhost' id='" + id + "'><thread>" + thread
            + "</thread><tins xmlns='http://jabber.org/protocol/tins' " + attributes + ">" + body + "</tins></message>");
    }

    private static String sdp(String text) {
        return "<sdp xmlns='urn:ietf:rfc:2327'>" + text + "</sdp>";
    }

    private static String result(String thread, String code) throws Exception {
        // The match uses the gateway's own output form, with double quotes and method written
        // before code, so this exact text must keep that order.
        return jabber.next("<thread>" + thread + "</thread><tins method=\"result\" code=\"" + code + "\"");
    }

    private static String request(String thread, String method) throws Exception {
        return jabber.next("<thread>" + thread + "</thread><tins method=\"" + method + "\"");
    }

    @Test
    public void callFromJabberToThePstnGateway() throws Exception {
        tins(USER, "912345678", "1", "out1", "method='INVITE'", sdp(SDP));
        // A 100 result comes back on the thread; the INVITE sent to SIP carries the dialed number
        // and the thread as its Call-ID.
        assertNotNull(result("out1", "100"));
        String invite = sip.next("INVITE sip:912345678@127.0.0.2 ");
        assertTrue(invite.contains("m=audio 7000") && invite.contains("Call-ID: out1"));
        sip.reply(invite, "180 Ringing", "", null);
        assertNotNull(result("out1", "180"));
        // The Contact in the 200 OK gives the address that later in-dialog requests such as ACK,
        // INFO and BYE are sent to.
        sip.reply(invite, "200 OK", "Contact: <sip:pstn@127.0.0.1:" + sip.port() + ">\r\n", SDP.replace("7000", "8000"));
        assertTrue(result("out1", "200").contains("m=audio 8000"));
        tins(USER, "912345678", "1", "out1", "method='ACK'", "");
        sip.next("ACK ");
        tins(USER, "912345678", "2", "out1", "method='INFO'", "<dtmf>5</dtmf>");
        String info = sip.next("INFO ");
        // The DTMF digit is the whole body after the blank line, sent as application/dtmf-relay.
        assertTrue(info.contains("Content-Type: application/dtmf-relay") && info.endsWith("\r\n\r\n5"));
        sip.reply(info, "200 OK", "", null);
        tins(USER, "912345678", "3", "out1", "method='BYE'", "");
        sip.reply(sip.next("BYE "), "200 OK", "", null);
        // The BYE's 200 comes back under the id of the TINS BYE, 3.
        assertTrue(jabber.next("id=\"3\"").contains("code=\"200\""));
    }

    @Test
    public void jabberToSipErrors() throws Exception {
        tins("stranger@localhost/x", "912345678", "1", "e1", "method='INVITE'", sdp(SDP));
        // The stranger sent no presence and gets 401, and the number 12 gets 404, without a
        // request reaching SIP.
        assertNotNull(result("e1", "401"));
        tins(USER, "12", "1", "e2", "method='INVITE'", sdp(SDP));
        assertNotNull(result("e2", "404"));
        // The id x1, unlike the numeric ids elsewhere, and the unknown method FOO are both bounced
        // as stanza errors with code 400 rather than TINS results.
        tins(USER, "912345678", "x1", "e3", "method='INVITE'", sdp(SDP));
        assertTrue(jabber.next("<thread>e3</thread>").contains("<error code=\"400\">"));
        tins(USER, "912345678", "1", "e4", "method='FOO'", "");
        assertTrue(jabber.next("<thread>e4</thread>").contains("<error code=\"400\">"));
        // an early dialog takes no BYE or INFO, and a CANCEL goes on to SIP
        tins(USER, "912345678", "1", "e5", "method='INVITE'", sdp(SDP));
        String invite = sip.next("INVITE ");
        sip.reply(invite, "180 Ringing", "", null);
        assertNotNull(result("e5", "180"));
        tins(USER, "912345678", "2", "e5", "method='BYE'", "");
        assertTrue(jabber.next("<thread>e5</thread>").contains("<error code=\"400\">"));
        tins(USER, "912345678", "2", "e5", "method='INFO'", "<dtmf>5</dtmf>");
        String bounced = jabber.next("<thread>e5</thread>");
        // The bounce returns the original TINS content, so the dtmf element appears in the error
        // stanza.
        assertTrue(bounced, bounced.contains("<error code=\"400\">") && bounced.contains("<dtmf>5</dtmf></tins></message>"));
        tins(USER, "912345678", "1", "e5", "method='CANCEL'", "");
        sip.reply(sip.next("CANCEL "), "200 OK", "", null);
        // The CANCEL gets its own 200, and the INVITE then ends with 487, closing the early dialog
        // on the SIP side.
        sip.reply(invite, "487 Request Terminated", "", null);
        // failures of the SIP side come back as TINS results
        String[] codes = { "486 Busy Here", "603 Decline", "404 Not Found" };
        for (int i = 0; i < codes.length; i++) {
            tins(USER, "912345678", "1", "f" + i, "method='INVITE'", sdp(SDP));
            sip.reply(sip.next("INVITE "), codes[i], "", null);
            // Each SIP failure is passed on with its three-digit code; 486 Busy Here, for example,
            // gives code 486 on thread f0.
            assertNotNull(result("f" + i, codes[i].substring(0, 3)));
        }
    }

    @Test
    public void callFromSipToTheJabberUser() throws Exception {
        sip.request("INVITE", "1001", "in1", 1, null, SDP);
        assertNotNull(sip.next("SIP/2.0 100"));
        String invite = request("in1", "INVITE");
        assertTrue(invite.contains("from=\"caller@sip.localhost\"") && invite.contains("to=\"" + USER + "\"")
            && invite.contains("m=audio 7000"));
        tins(USER, "caller", "1", "in1", "method='result' code='180'", "");
        assertNotNull(sip.next("SIP/2.0 180"));
        tins(USER, "caller", "1", "in1", "method='result' code='200'", sdp(SDP.replace("7000", "9000")));
        String ok = sip.next("SIP/2.0 200");
        // The Contact names 1001 at the gateway's own SIP port. The To tag taken below is needed
        // so that the ACK and BYE match this dialog.
        assertTrue(ok.contains("Contact: <sip:1001@127.0.0.1:" + sip.gatewayPort + ">") && ok.contains("m=audio 9000"));
        // The regex drops everything up to tag=, leaving only the tag value.
        String tag = FakeSipPeer.header(ok, "To").replaceAll(".*tag=", "");
        sip.request("ACK", "1001", "in1", 1, tag, null);
        assertNotNull(request("in1", "ACK"));
        sip.request("BYE", "1001", "in1", 2, tag, null);
        assertNotNull(sip.next("SIP/2.0 200"));
        assertNotNull(request("in1", "BYE"));
    }

    @Test
    public void sipToJabberErrors() throws Exception {
        sip.request("INVITE", "1999", "g1", 1, null, SDP);
        // 1999 was never registered, so the INVITE is refused with 404 before any TINS is sent.
        assertNotNull(sip.next("SIP/2.0 404"));
        // a failure from the user goes to SIP, and TINS gets the ACK
        sip.request("INVITE", "1001", "g2", 1, null, SDP);
        request("g2", "INVITE");
        tins(USER, "caller", "1", "g2", "method='result' code='486'", "");
        assertNotNull(sip.next("SIP/2.0 486"));
        assertNotNull(request("g2", "ACK"));
        // a code that TINS does not list goes to SIP as it is
        sip.request("INVITE", "1001", "g5", 1, null, SDP);
        request("g5", "INVITE");
        tins(USER, "caller", "1", "g5", "method='result' code='503'", "");
        assertNotNull(sip.next("SIP/2.0 503"));
        // the caller cancels
        sip.request("INVITE", "1001", "g3", 1, null, SDP);
        request("g3", "INVITE");
        sip.request("CANCEL", "1001", "g3", 1, null, null);
        // The CANCEL is answered 200 first and the INVITE 487 second; the CSeq method tells the
        // two apart.
        assertTrue(sip.next("SIP/2.0 200").contains("CSeq: 1 CANCEL"));
        assertTrue(sip.next("SIP/2.0 487").contains("CSeq: 1 INVITE"));
        assertNotNull(request("g3", "CANCEL"));
        // in an answered call: INFO gets 200, a re-INVITE 403, an unknown method 501
        sip.request("INVITE", "1001", "g4", 1, null, SDP);
        request("g4", "INVITE");
        tins(USER, "caller", "1", "g4", "method='result' code='200'", sdp(SDP));
        String tag = FakeSipPeer.header(sip.next("SIP/2.0 200"), "To").replaceAll(".*tag=", "");
        sip.request("ACK", "1001", "g4", 1, tag, null);
        sip.request("INFO", "1001", "g4", 2, tag, null);
        // The CSeq values rise past the ACK's 1, with 2, 3 and 4 for the following in-dialog
        // requests.
        assertTrue(sip.next("SIP/2.0 200").contains("CSeq: 2 INFO"));
        sip.request("INVITE", "1001", "g4", 3, tag, SDP);
        assertNotNull(sip.next("SIP/2.0 403"));
        sip.request("OPTIONS", "1001", "g4", 4, tag, null);
        assertNotNull(sip.next("SIP/2.0 501"));
    }
}
