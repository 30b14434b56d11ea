/*
 * Writes a settings file into a temporary directory, reads it through SystemInfo, and checks the
 * values given, the defaults for absent keys, and the error for a missing file.
 */
package org.brararia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/** Job 10: SystemInfo reads the system settings of NAME.properties. */
public class SystemInfoTest {

    @Test
    public void readsTheSettingsFileWithDefaultsForAbsentKeysAndReportsAMissingFile() throws Exception {
        // The path without its extension; SystemInfo is handed this name while the file itself
        // ends in .properties.
        File name = new File(Files.createTempDirectory("systeminfo").toFile(), "xsip");
        FileWriter file = new FileWriter(name.getPath() + ".properties");
        // The sipproxy value holds backslash r, n sequences, which getProxy is expected to leave
        // out.
        file.write("sipproxy=proxy.\\r\\nexample\\n\nmyip=127.0.0.1\ngatewayID=gw.example\n"
            + "webserviceAutentication=no\nextra=value\n");
        file.close();
        SystemInfo info = SystemInfo.getReference(name.getPath());
        assertEquals("proxy.example", info.getProxy());
        assertEquals("127.0.0.1", info.getIp());
        assertEquals("gw.example", info.getGatewayID());
        assertEquals("gw.example", info.getXsipGwName());
        // Neither this port nor the SIP domain is in the file, so both come from defaults.
        assertEquals(7358, info.getJabberServerPort());
        assertEquals("sipdomain.example", info.getSipGwDomain());
        assertFalse(info.isWebserviceAutentication());
        assertEquals("value", info.getProperty("extra"));
        try {
            // The constructor is used here, not getReference, so a new instance reads the absent
            // file.
            new SystemInfo(name.getPath() + "-missing");
            fail();
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof FileNotFoundException);
        }
    }
}
