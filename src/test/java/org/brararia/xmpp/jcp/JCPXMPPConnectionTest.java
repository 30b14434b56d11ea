/*
 * Tests the component connection on its own, without the gateway process. connect runs the fake
 * server's accept on a second thread while the JCPXMPPConnection constructor does the handshake on
 * this one, since each side waits for the other. The first test checks that a wrong secret throws
 * and leaves the server unaccepted, then reuses the same server with the right secret. The second
 * test registers listeners by packet type and by extension, and checks that register, gateway and
 * TINS stanzas come out parsed as Registration, Gateway and Tins objects.
 */
package org.brararia.xmpp.jcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.brararia.test.FakeJabberServer;
import org.brararia.xmpp.jcp.packet.Gateway;
import org.brararia.xmpp.tins.packet.Tins;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;
import org.junit.Test;

/** The component link to the Jabber server: its handshake, and the packets it hands to XMPPManager. */
public class JCPXMPPConnectionTest {

    private static JCPXMPPConnection connect(final FakeJabberServer server, String secret, final boolean[] accepted)
            throws Exception {
        // Set before the connection is built, as every stanza in these tests is addressed to
        // sip.localhost.
        System.setProperty("org.brararia.xmpp.GATEWAY_NAME", "sip.localhost");
        Thread serverSide = new Thread() {
            public void run() {
                try {
                    // The array is how the thread hands back its result; exceptions are dropped,
                    // so a failed accept leaves accepted[0] as it was.
                    accepted[0] = server.accept();
                } catch (Exception e) {
                }
            }
        };
        serverSide.start();
        try {
            return new JCPXMPPConnection("127.0.0.1", server.port(), secret);
        } finally {
            // join runs in finally, so even when the constructor throws, the server thread has
            // ended and accepted[0] is settled before the caller reads it.
            serverSide.join();
        }
    }

    @Test
    public void handshakeIsTheSha1OfTheStreamIdAndSecretAndAWrongSecretIsRefused() throws Exception {
        FakeJabberServer server = new FakeJabberServer("xsip-component-secret");
        boolean[] accepted = { false };
        try {
            connect(server, "wrong", accepted);
            fail("a refused handshake must throw");
        } catch (Exception refused) {
            assertFalse(accepted[0]);
        }
        JCPXMPPConnection connection = connect(server, "xsip-component-secret", accepted);
        assertTrue(accepted[0] && connection.isConnected());
    }

    @Test
    public void registrationGatewayAndTinsStanzasArriveAsTheirPackets() throws Exception {
        FakeJabberServer server = new FakeJabberServer("s");
        JCPXMPPConnection connection = connect(server, "s", new boolean[1]);
        final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<Packet>();
        PacketListener listener = new PacketListener() {
            public void processPacket(Packet packet) {
                received.add(packet);
            }
        };
        connection.addPacketListener(listener, new PacketTypeFilter(Registration.class));
        connection.addPacketListener(listener, new PacketTypeFilter(Gateway.class));
        // TINS travels inside a message stanza, so it is matched by its tins element and namespace
        // rather than by packet class.
        connection.addPacketListener(listener, new PacketExtensionFilter("tins", Tins.NAMESPACE));
        server.send("<iq type='set' id='r1' from='a@localhost/pc' to='sip.localhost'><query xmlns='jabber:iq:register'>"
            + "<remove/></query></iq>");
        server.send("<iq type='set' id='g1' from='a@localhost/pc' to='sip.localhost'><query xmlns='jabber:iq:gateway'>"
            + "<prompt>912345678</prompt></query></iq>");
        server.send("<message id='7' from='a@localhost/pc' to='1@sip.localhost'><thread>c</thread>"
            + "<tins xmlns='http://jabber.org/protocol/tins' method='INFO'><dtmf>5</dtmf></tins></message>");
        // The three stanzas are sent in order and one listener fills one queue, so each poll is
        // cast to the type expected next; poll gives up after five seconds and returns null.
        Registration registration = (Registration) received.poll(5, TimeUnit.SECONDS);
        assertTrue(registration.getAttributes().containsKey("remove"));
        assertEquals("a@localhost/pc", registration.getFrom());
        Gateway gateway = (Gateway) received.poll(5, TimeUnit.SECONDS);
        assertEquals("912345678", gateway.getPrompt());
        assertEquals("g1", gateway.getPacketID());
        // For an INFO, the body is the DTMF digit, 5 here.
        Tins tins = (Tins) received.poll(5, TimeUnit.SECONDS).getExtension("tins", Tins.NAMESPACE);
        assertEquals(Tins.Method.INFO, tins.getMethod());
        assertEquals("5", tins.getBody());
    }
}
