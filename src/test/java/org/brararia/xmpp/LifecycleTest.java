/*
 * Runs the gateway as a separate process against a fake SIP registrar and a fake Jabber server,
 * and has it answer a gateway query. It then drops the component link and checks that the gateway
 * connects again and serves presence, gateway queries and TINS calls on the new link. Stopping the
 * gateway afterwards must make it send unavailable presence to the user it knew and then close its
 * XML stream.
 */
package org.brararia.xmpp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.brararia.test.FakeJabberServer;
import org.brararia.test.FakeSipPeer;
import org.brararia.test.GatewayProcess;
import org.junit.Test;

/** Jobs 9 and 8: the gateway reconnects when the Jabber server drops it, and Ctrl-C ends it cleanly. */
public class LifecycleTest {

    @Test
    public void reconnectsAndServesAgainThenShutsDownTellingItsUsers() throws Exception {
        FakeSipPeer registrar = new FakeSipPeer();
        FakeJabberServer jabber = new FakeJabberServer("xsip-component-secret");
        GatewayProcess gateway = new GatewayProcess(registrar.port(), "org.brararia.xmpp.SERVER_PORT=" + jabber.port(),
            "org.brararia.xsip.WEB_SERVICE_AUTHENTICATION=false");
        try {
            // accept is true once the gateway has joined as a component; the second accept after
            // drop only passes if the gateway reconnects by itself.
            assertTrue(jabber.accept());
            String query = "<iq from='1001@localhost/pc' to='sip.localhost' type='get' id='g%d'><query xmlns='jabber:iq:gateway'/></iq>";
            jabber.send(String.format(query, 0));
            assertNotNull(jabber.next("id=\"g0\""));
            jabber.drop();
            assertTrue(jabber.accept());
            // presence, gateway queries and TINS are served on the new connection
            jabber.send("<presence from='1001@localhost/pc' to='sip.localhost'/>");
            registrar.awaitRegistration("1001 3600", 1, 10000);
            jabber.send(String.format(query, 1));
            assertTrue(jabber.next("id=\"g1\"").contains("<prompt>"));
            jabber.send("<message from='1002@localhost/pc' to='912345678@sip.localhost' id='1'><thread>t1</thread>"
                + "<tins xmlns='http://jabber.org/protocol/tins' method='INVITE'/></message>");
            // With web sign-in off, 1002, which sent no presence on this link, has its INVITE
            // refused with 401 on its own thread.
            assertTrue(jabber.next("<thread>t1</thread>").contains("code=\"401\""));
        } finally {
            gateway.stop();
        }
        // These reads come after stop in the finally block, so they see what the gateway sent
        // while shutting down; the user told is 1001, the one resource that sent presence.
        String unavailable = jabber.next("<status>Disconnected</status>");
        assertTrue(unavailable.contains("to=\"1001@localhost/pc\"") && unavailable.contains("type=\"unavailable\""));
        assertNotNull(jabber.next("</stream:stream>"));
    }
}
