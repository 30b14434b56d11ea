package org.brararia.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Runs XSIPManager.main in a process of its own, from a working directory that holds the shipped
 * settings files with the given changes, and the gateway's SIP traffic sent to a test peer.
 */
public class GatewayProcess {
    public final File dir;
    public final Process process;

    /**
     * changes: "key=value" entries; those of the SIP stack start with "javax." or "examples.".
     * "nistsip12.properties=" puts the SIP stack's settings in xsip.properties, with no file of their own.
     */
    public GatewayProcess(int sipPeerPort, String... changes) throws Exception {
        dir = Files.createTempDirectory("xsip").toFile();
        // Read from the current directory, where the shipped settings files are.
        Properties xsip = load("xsip.properties");
        Properties sip = load("nistsip12.properties");
        // Binding port 0 finds a free UDP port, which is closed again so the gateway can bind it.
        DatagramSocket free = new DatagramSocket(0);
        sip.setProperty("examples.jsphone.sip.PREFERRED_LOCAL_PORT", "" + free.getLocalPort());
        free.close();
        // All the gateway's SIP traffic goes to the test peer.
        sip.setProperty("javax.sip.OUTBOUND_PROXY", "127.0.0.1:" + sipPeerPort + "/udp");
        sip.setProperty("gov.nist.javax.sip.SERVER_LOG", "sip-server.log");
        sip.setProperty("gov.nist.javax.sip.DEBUG_LOG", "sip-debug.log");
        boolean oneFile = false;
        for (String change : changes) {
            String[] pair = change.split("=", 2);
            oneFile |= pair[0].equals("nistsip12.properties");
            // Any other key, a gov.nist one included, goes to xsip.properties.
            Properties target = pair[0].startsWith("javax.") || pair[0].startsWith("examples.") ? sip : xsip;
            // An empty value removes the key instead of setting it.
            if (pair[1].isEmpty()) target.remove(pair[0]); else target.setProperty(pair[0], pair[1]);
        }
        // The "nistsip12.properties=" change has already removed that key from xsip; here the SIP
        // settings are merged into it.
        if (oneFile) xsip.putAll(sip); else sip.store(new FileOutputStream(new File(dir, "nistsip12.properties")), null);
        xsip.store(new FileOutputStream(new File(dir, "xsip.properties")), null);
        Files.copy(new File("log4j.properties").toPath(), new File(dir, "log4j.properties").toPath());
        // Surefire's class path when run under Maven, else this JVM's own.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classPath, "org.brararia.xsip.XSIPManager")
            .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "gateway.log")).start();
    }

    private static Properties load(String file) throws Exception {
        Properties properties = new Properties();
        properties.load(new FileInputStream(file));
        return properties;
    }

    public String log() throws Exception {
        return new String(Files.readAllBytes(new File(dir, "gateway.log").toPath()), "UTF-8");
    }

    /** Ends the gateway as Ctrl-C does, and waits for it. */
    public void stop() throws Exception {
        // destroy ends the process in a way that lets its shutdown hooks run, as Ctrl-C does on
        // Unix.
        process.destroy();
        process.waitFor();
    }
}
