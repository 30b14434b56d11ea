/*
 * Starts the gateway process with three sets of settings against a fake registrar and, for the
 * first, a fake Jabber server. The settings are a two-second registration expiry so refreshes can
 * be watched, an empty nistsip12.properties setting, and an empty SIP domain that must stop the
 * start. In the tests that start a registrar, the process is stopped in finally so that a failed
 * assertion does not leave it running.
 */
package org.brararia.xsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.brararia.test.FakeJabberServer;
import org.brararia.test.FakeSipPeer;
import org.brararia.test.GatewayProcess;
import org.junit.Test;

/** Job 1: the start, as XSIPManager.main runs it. */
public class StartTest {

    @Test
    public void registersThroughTheDigestChallengeThenJoinsAsComponentAndRefreshes() throws Exception {
        FakeSipPeer registrar = new FakeSipPeer();
        FakeJabberServer jabber = new FakeJabberServer("xsip-component-secret");
        GatewayProcess gateway = new GatewayProcess(registrar.port(),
            "org.brararia.xmpp.SERVER_PORT=" + jabber.port(), "org.brararia.sip.REGISTRATION_EXPIRES=2");
        try {
            assertTrue(jabber.accept());
            // the component joins only once the challenged REGISTER was answered 200 OK
            assertEquals("xsip 2", registrar.registrations.get(0));
            // Three such REGISTERs within 7000 ms show the two-second registration being
            // refreshed.
            registrar.awaitRegistration("xsip 2", 3, 7000);
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void withoutNistsip12PropertiesTheSettingsAlreadyLoadedStay() throws Exception {
        FakeSipPeer registrar = new FakeSipPeer();
        GatewayProcess gateway = new GatewayProcess(registrar.port(), "nistsip12.properties=");
        try {
            registrar.awaitRegistration("xsip 3600", 1, 10000);
            assertTrue(gateway.log().contains("cannot load nistsip12.properties"));
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void missingMandatorySettingLogsFatalAndExitsWithOne() throws Exception {
        GatewayProcess gateway = new GatewayProcess(9, "org.brararia.sip.DOMAIN=");
        // No fake peer is started here: the process must exit with status 1 on the empty domain.
        assertEquals(1, gateway.process.waitFor());
        assertTrue(gateway.log().contains("FATAL [main] XSIPManager - [init] Mandatory properties are missing"));
    }
}
