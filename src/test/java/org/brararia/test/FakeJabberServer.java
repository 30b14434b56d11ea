/*
 * Plays the server side of a component connection for tests. accept() takes one connection,
 * answers its stream header with the fixed id s1d and checks the handshake; after that, tests
 * write stanzas with send() and read them with next(). A daemon thread appends all received text
 * to one shared buffer and wakes any waiters. waitFor() and next() take text from the front of
 * that buffer under its lock, so anything before a match is consumed and lost.
 */
package org.brararia.test;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The component port of a Jabber server, on loopback: checks the handshake, then exchanges stanzas. */
public class FakeJabberServer {
    private final ServerSocket server;
    private final String secret;
    private Socket socket;
    private Writer out;
    private final StringBuffer in = new StringBuffer();

    public FakeJabberServer(String secret) throws Exception {
        this.secret = secret;
        // Port 0 picks a free port, read back through port(); the socket listens on loopback only.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // accept() fails after 20 seconds without a connection.
        server.setSoTimeout(20000);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Accepts the next component connection; true when its handshake is the SHA-1 of id and secret. */
    public boolean accept() throws Exception {
        socket = server.accept();
        out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        // Drops text left over from an earlier connection.
        in.setLength(0);
        final Reader reader = new InputStreamReader(socket.getInputStream(), "UTF-8");
        final StringBuffer buffer = in;
        Thread thread = new Thread() {
            public void run() {
                char[] chars = new char[4096];
                try {
                    // Ends when the client closes its side; read errors after drop() end the
                    // thread quietly.
                    for (int n; (n = reader.read(chars)) > 0; ) {
                        // notifyAll wakes any waitFor or next blocked in wait on the same buffer.
                        synchronized (buffer) { buffer.append(chars, 0, n); buffer.notifyAll(); }
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        String header = waitFor("jabber:component:accept", ">");
        // Echoes the component's to attribute back as from, with the id that the handshake check
        // below uses.
        send("<stream:stream xmlns:stream='http://etherx.jabber.org/streams' xmlns='jabber:component:accept' id='s1d' from='"
            + header.replaceAll("(?s).*to='([^']*)'.*", "$1") + "'>");
        String hash = waitFor("<handshake>", "</handshake>").replaceAll("(?s).*<handshake>(.*)</handshake>", "$1");
        StringBuffer expected = new StringBuffer();
        // Builds the lowercase two-digit hex of each byte of the SHA-1 of "s1d" plus the secret,
        // compared as text with what the client sent.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(("s1d" + secret).getBytes("UTF-8"))) {
            expected.append(String.format("%02x", b));
        }
        if (!hash.equals(expected.toString())) {
            // A wrong hash gets a not-authorized stream error and a closed socket.
            send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
            socket.close();
            return false;
        }
        send("<handshake/>");
        return true;
    }

    /** Waits for the text from start up to end, and consumes everything up to it. */
    private String waitFor(String start, String end) throws Exception {
        long until = System.currentTimeMillis() + 15000;
        synchronized (in) {
            while (true) {
                int i = in.indexOf(start);
                // The end is searched only after the start, so an earlier end marker is not
                // matched.
                int j = i < 0 ? -1 : in.indexOf(end, i);
                if (j >= 0) {
                    String text = in.substring(0, j + end.length());
                    in.delete(0, j + end.length());
                    return text;
                }
                long left = until - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("no " + start + " in " + in);
                // wait releases the lock so the reader thread can append; the loop checks again
                // after every wake-up or timeout.
                in.wait(left);
            }
        }
    }

    public void send(String xml) throws Exception {
        out.write(xml);
        out.flush();
    }

    /** The next stanza that contains text, within 15 seconds; the stanzas before it are dropped. */
    public String next(String text) throws Exception {
        return next(text, 15000);
    }

    /** The next stanza that contains text, or null after millis. */
    public String next(String text, long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        synchronized (in) {
            while (true) {
                // Each complete stanza is removed whether it matches or not.
                String stanza = stanza();
                if (stanza == null) {
                    long left = until - System.currentTimeMillis();
                    if (left <= 0) return null;
                    in.wait(left);
                } else if (stanza.contains(text)) {
                    return stanza;
                }
            }
        }
    }

    private String stanza() {
        // The character after the name keeps names that only begin alike, such as messages, from
        // matching; the stream's end tag counts as a stanza so a test can see the stream close.
        Matcher start = Pattern.compile("<(message|presence|iq|/stream:stream)[ >/]").matcher(in);
        if (!start.find()) return null;
        String name = start.group(1);
        int open = in.indexOf(">", start.start());
        if (open < 0) return null;
        int end = open + 1;
        // A self-closing tag or the stream's end tag ends at its '>'; otherwise the stanza runs
        // through its close tag, which is the name plus three characters long, e.g. </iq> found at
        // close gives end = close + 5.
        if (!name.startsWith("/") && in.charAt(open - 1) != '/') {
            int close = in.indexOf("</" + name + ">", open);
            if (close < 0) return null;
            end = close + name.length() + 3;
        }
        String stanza = in.substring(start.start(), end);
        // Any text before the stanza is deleted along with it.
        in.delete(0, end);
        return stanza;
    }

    /** Drops the connection, as a Jabber server that stops does. */
    public void drop() throws Exception {
        socket.close();
    }
}
