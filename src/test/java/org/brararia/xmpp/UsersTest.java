/*
 * Starts one gateway process for all tests, wired to a fake SIP registrar, a fake Jabber server
 * and a small HTTP server that plays the web sign-in service. The gateway reaches that server
 * through its HTTP proxy port setting. The tests check how Jabber users become SIP users:
 * subscription answers, registrations kept per resource and dropped when the last one leaves,
 * in-band registration and its removal, and the gateway query that turns a number into a JID. The
 * fields are static and shared by every test, so each test uses its own user to keep registrations
 * and stanzas apart.
 */
package org.brararia.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;

import org.brararia.test.FakeJabberServer;
import org.brararia.test.FakeSipPeer;
import org.brararia.test.GatewayProcess;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Jobs 2 to 5: Jabber users of the running gateway, signed in through the web sign-in service. */
public class UsersTest {
    static FakeSipPeer registrar;
    static FakeJabberServer jabber;
    static GatewayProcess gateway;
    static HttpServer signIn;

    @BeforeClass
    public static void start() throws Exception {
        // the sign-in service, reached as the gateway's HTTP proxy: alice is 1001 ... dave 1004
        signIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        signIn.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Removing mail= from the query and URL-decoding the rest leaves the JID, so
                // mail=alice%40localhost becomes alice@localhost.
                String jid = URLDecoder.decode(exchange.getRequestURI().getQuery().replace("mail=", ""), "UTF-8");
                // indexOf gives 0 for alice up to 3 for dave and -1 for anyone else; index n
                // answers number 100(n+1), so carol at 2 gets 1003 and eve gets inactive.
                int n = Arrays.asList("alice@localhost", "bob@localhost", "carol@localhost", "dave@localhost").indexOf(jid);
                byte[] answer = (n < 0 ? "<sipstatus>inactive</sipstatus>"
                    : "<sipstatus>active</sipstatus><sipnumber>100" + (n + 1) + "</sipnumber>").getBytes();
                // The length passed is the byte count of the answer, so the body goes out with a
                // fixed Content-Length rather than chunked.
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        signIn.start();
        registrar = new FakeSipPeer();
        jabber = new FakeJabberServer("xsip-component-secret");
        gateway = new GatewayProcess(registrar.port(), "org.brararia.xmpp.SERVER_PORT=" + jabber.port(),
            "org.brararia.xsip.WEB_SERVICE_AUTHENTICATION=true",
            "org.brararia.xsip.HTTP_PROXY_PORT=" + signIn.getAddress().getPort());
        // The component must have joined before any test sends stanzas; a false here fails the
        // whole class.
        assertTrue(jabber.accept());
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.stop();
        signIn.stop(0);
    }

    /**
     * A non-empty attributes value must start with a space, as in " type='subscribe'"; an empty
     * one gives plain available presence.
     */
    private static String presence(String from, String attributes) {
        return "<presence from='" + from + "' to='sip.localhost'" + attributes + "/>";
    }

    @Test
    public void subscriptionIsAcceptedForActiveUsersAndRefusedForOthers() throws Exception {
        jabber.send(presence("carol@localhost", " type='subscribe'"));
        // An active user who subscribes is answered subscribed, followed by the gateway's own
        // subscribe; eve is inactive at sign-in, so she gets unsubscribed.
        assertNotNull(jabber.next("to=\"carol@localhost\" from=\"sip.localhost\" type=\"subscribed\""));
        assertNotNull(jabber.next("to=\"carol@localhost\" from=\"sip.localhost\" type=\"subscribe\""));
        jabber.send(presence("eve@localhost", " type='subscribe'"));
        assertNotNull(jabber.next("to=\"eve@localhost\" from=\"sip.localhost\" type=\"unsubscribed\""));
        jabber.send(presence("carol@localhost", " type='unsubscribe'"));
        assertNotNull(jabber.next("to=\"carol@localhost\" from=\"sip.localhost\" type=\"unsubscribed\""));
        jabber.send(presence("carol@localhost", " type='subscribed'"));
        // The next stanza to carol after her subscribed must have no type attribute, that is, an
        // available presence from the gateway.
        assertFalse(jabber.next("to=\"carol@localhost\"").contains("type="));
    }

    @Test
    public void lastResourceLeavingUnregistersAndTheOkDropsTheUser() throws Exception {
        jabber.send(presence("alice@localhost/pc", ""));
        // The second argument counts matching REGISTERs seen so far: each available presence,
        // whether from a known or a new resource, brings one more 1001 REGISTER with expiry 3600,
        // as the counts 1 to 4 show.
        registrar.awaitRegistration("1001 3600", 1, 10000);
        assertFalse(jabber.next("to=\"alice@localhost/pc\"").contains("type="));
        // the same resource sends available presence again, the user's server probes the gateway,
        // then a second resource comes, goes and comes back: the first one leaving keeps 1001
        jabber.send("<presence from='alice@localhost/pc' to='sip.localhost'><show>chat</show></presence>");
        registrar.awaitRegistration("1001 3600", 2, 10000);
        jabber.send(presence("alice@localhost", " type='probe'"));
        jabber.send(presence("alice@localhost/phone", ""));
        registrar.awaitRegistration("1001 3600", 3, 10000);
        jabber.send(presence("alice@localhost/phone", " type='unavailable'"));
        assertNotNull(jabber.next("to=\"alice@localhost/phone\" from=\"sip.localhost\" type=\"unavailable\""));
        jabber.send(presence("alice@localhost/phone", ""));
        registrar.awaitRegistration("1001 3600", 4, 10000);
        // Show xa is treated as leaving, so pc is answered unavailable while phone still holds the
        // registration.
        jabber.send("<presence from='alice@localhost/pc' to='sip.localhost'><show>xa</show></presence>");
        assertNotNull(jabber.next("to=\"alice@localhost/pc\" from=\"sip.localhost\" type=\"unavailable\""));
        // The pause gives the gateway time to act on pc leaving; with phone still present, no
        // REGISTER with expiry 0 may have gone out.
        Thread.sleep(500);
        assertFalse(registrar.registrations.contains("1001 0"));
        jabber.send(presence("alice@localhost/phone", " type='unavailable'"));
        registrar.awaitRegistration("1001 0", 1, 10000);
        // Exactly one un-REGISTER is expected, sent when phone, the last resource, leaves.
        assertEquals(1, Collections.frequency(registrar.registrations, "1001 0"));
        assertNotNull(jabber.next("to=\"alice@localhost/phone\" from=\"sip.localhost\" type=\"unavailable\""));
        Thread.sleep(500);
        // Once the gateway has dropped 1001, an INVITE for it from the SIP side is answered 404.
        registrar.request("INVITE", "1001", "gone", 1, null, null);
        assertNotNull(registrar.next("SIP/2.0 404"));
    }

    @Test
    public void unsubscribedPresenceUnregisters() throws Exception {
        jabber.send(presence("bob@localhost/pc", ""));
        registrar.awaitRegistration("1002 3600", 1, 10000);
        // Unsubscribed from the bare JID is enough to un-REGISTER 1002, even though the presence
        // came from the pc resource.
        jabber.send(presence("bob@localhost", " type='unsubscribed'"));
        registrar.awaitRegistration("1002 0", 1, 10000);
    }

    @Test
    public void inBandRegistrationRegistersAndRemoveCancelsTheSubscriptions() throws Exception {
        jabber.send("<iq from='dave@localhost/pc' to='sip.localhost' type='get' id='r1'><query xmlns='jabber:iq:register'/></iq>");
        // A get returns the form. The set with username dave, whom sign-in knows as 1004,
        // registers him and makes the gateway ask for his subscription.
        assertTrue(jabber.next("id=\"r1\"").contains("type=\"result\""));
        jabber.send("<iq from='dave@localhost/pc' to='sip.localhost' type='set' id='r2'><query xmlns='jabber:iq:register'>"
            + "<username>dave</username><password>x</password></query></iq>");
        assertTrue(jabber.next("id=\"r2\"").contains("type=\"result\""));
        registrar.awaitRegistration("1004 3600", 1, 10000);
        assertNotNull(jabber.next("to=\"dave@localhost/pc\" from=\"sip.localhost\" type=\"subscribe\""));
        jabber.send("<iq from='dave@localhost/pc' to='sip.localhost' type='set' id='r3'><query xmlns='jabber:iq:register'>"
            + "<remove/></query></iq>");
        assertTrue(jabber.next("id=\"r3\"").contains("type=\"result\""));
        // After remove is answered, the gateway cancels both subscription directions and then
        // sends unavailable, in this order.
        assertNotNull(jabber.next("to=\"dave@localhost/pc\" from=\"sip.localhost\" type=\"unsubscribe\""));
        assertNotNull(jabber.next("to=\"dave@localhost/pc\" from=\"sip.localhost\" type=\"unsubscribed\""));
        assertNotNull(jabber.next("to=\"dave@localhost/pc\" from=\"sip.localhost\" type=\"unavailable\""));
        // next with a timeout returns null when nothing matches within 1000 ms, so no new
        // subscribe may follow the removal.
        assertNull(jabber.next("to=\"dave@localhost/pc\" from=\"sip.localhost\" type=\"subscribe\"", 1000));
    }

    @Test
    public void gatewayQueryGivesThePromptAndMakesANumberAJid() throws Exception {
        jabber.send("<iq from='carol@localhost/pc' to='sip.localhost' type='get' id='g1'><query xmlns='jabber:iq:gateway'/></iq>");
        String answer = jabber.next("id=\"g1\"");
        assertTrue(answer.contains("type=\"result\"") && answer.contains("<desc>") && answer.contains("<prompt>"));
        jabber.send("<iq from='carol@localhost/pc' to='sip.localhost' type='set' id='g2'><query xmlns='jabber:iq:gateway'>"
            + "<prompt>912345678</prompt></query></iq>");
        assertTrue(jabber.next("id=\"g2\"").contains("<prompt>912345678@sip.localhost</prompt>"));
    }
}
