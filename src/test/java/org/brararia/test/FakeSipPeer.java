package org.brararia.test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A SIP peer on loopback UDP, the gateway's outbound proxy: as registrar it challenges every
 * REGISTER with digest and checks the answer against the account's password ("xsip-secret" for
 * the gateway, " " for its users); as the far end of calls it hands other messages to the test.
 */
public class FakeSipPeer {
    /**
     * The realm the gateway must answer with, so its configured SIP domain has to be 127.0.0.1.
     */
    public static final String REALM = "127.0.0.1";
    private final DatagramSocket socket;
    /**
     * Messages other than REGISTER wait here for next(); REGISTERs are answered on the receive
     * thread.
     */
    private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();
    /** "user expires" of each REGISTER whose digest was right, in order. */
    public final List<String> registrations = new ArrayList<String>();
    /**
     * The source port of the last datagram received, so send and request reach the gateway only
     * after it has sent something.
     */
    public int gatewayPort;

    public FakeSipPeer() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread() {
            public void run() {
                // 65536 bytes holds any UDP datagram.
                byte[] buffer = new byte[65536];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        gatewayPort = packet.getPort();
                        String message = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                        if (message.startsWith("REGISTER")) register(message); else messages.add(message);
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void register(String request) throws Exception {
        String user = header(request, "From").replaceAll(".*sip:([^@]*)@.*", "$1");
        String authorization = header(request, "Authorization");
        if (authorization == null) {
            // Every REGISTER without Authorization is challenged, always with the same nonce.
            reply(request, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"n0nce\"\r\n", null);
            return;
        }
        // Only the account xsip has its own password; every other user's is a single space.
        String password = user.equals("xsip") ? "xsip-secret" : " ";
        String expected = md5(md5(user + ":" + REALM + ":" + password) + ":n0nce:"
            + md5("REGISTER:" + param(authorization, "uri")));
        // A wrong response or realm gets 403, not a new challenge.
        if (!expected.equals(param(authorization, "response")) || !REALM.equals(param(authorization, "realm"))) {
            reply(request, "403 Forbidden", "", null);
            return;
        }
        synchronized (registrations) {
            // For example "xsip 3600"; with no Expires header the entry reads "xsip null".
            registrations.add(user + " " + header(request, "Expires"));
            registrations.notifyAll();
        }
        reply(request, "200 OK", "", null);
    }

    /** Waits until the registrations hold "user expires" count times. */
    public void awaitRegistration(String userExpires, int count, long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        synchronized (registrations) {
            // Counts equal entries, so a count of 2 waits for the same user and expires to
            // register a second time.
            while (Collections.frequency(registrations, userExpires) < count) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("no REGISTER " + userExpires + " x" + count + " in " + registrations);
                registrations.wait(left);
            }
        }
    }

    /** The next message whose first line starts with start, within 10 seconds. */
    public String next(String start) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            // Once the time is up, poll returns null at once. Messages whose start does not match
            // are dropped.
            String message = messages.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (message == null) throw new AssertionError("no " + start);
            if (message.startsWith(start)) return message;
        }
    }

    /** A response to request: its Via, From, Call-ID and CSeq, its To with a tag, the extra headers and body. */
    public void reply(String request, String status, String headers, String body) throws Exception {
        StringBuffer response = new StringBuffer("SIP/2.0 " + status + "\r\n");
        for (String line : request.split("\r\n")) {
            // Copied unchanged so the gateway matches the response to its transaction; the header
            // names match in any case.
            if (line.matches("(?i)(Via|From|Call-ID|CSeq):.*")) response.append(line).append("\r\n");
        }
        String to = header(request, "To");
        // The tag is added only when To has none, so responses within a dialog keep its tag.
        response.append("To: ").append(to).append(to.contains("tag=") ? "" : ";tag=peer").append("\r\n");
        send(response.toString() + headers, body);
    }

    /** Sends a message (start line and headers) with the body, to the gateway. */
    public void send(String message, String body) throws Exception {
        // Any body is sent as application/sdp, and Content-Length counts its UTF-8 bytes, not its
        // chars.
        String type = body == null ? "" : "Content-Type: application/sdp\r\n";
        body = body == null ? "" : body;
        byte[] bytes = (message + type + "Content-Length: " + body.getBytes("UTF-8").length + "\r\n\r\n" + body).getBytes("UTF-8");
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), gatewayPort));
    }

    /** A request from sip:caller@127.0.0.1 in the call callId, to the user at the gateway. */
    public void request(String method, String user, String callId, int cseq, String toTag, String body) throws Exception {
        send(method + " sip:" + user + "@127.0.0.1:" + gatewayPort + " SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 127.0.0.1:" + port() + ";branch=z9hG4bK" + callId + (method.equals("CANCEL") ? "INVITE" : method) + cseq + "\r\n"
            + "From: <sip:caller@127.0.0.1>;tag=caller\r\n"
            + "To: <sip:" + user + "@127.0.0.1>" + (toTag == null ? "" : ";tag=" + toTag) + "\r\n"
            + "Call-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\n"
            + "Contact: <sip:caller@127.0.0.1:" + port() + ">\r\nMax-Forwards: 70\r\n", body);
    }

    public static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            // The first header with the name in any case; its value is trimmed. Compact header
            // forms are not matched.
            if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) return line.substring(name.length() + 1).trim();
        }
        return null;
    }

    private static String param(String header, String name) {
        // The value of name="…" after a space or comma, with or without quotes; from `Digest
        // username="bob", uri="sip:x"`, uri gives sip:x. If the name is absent, the whole header
        // is returned.
        return header.replaceAll(".*[ ,]" + name + "=\"?([^\",]*)\"?.*", "$1");
    }

    static String md5(String text) throws Exception {
        StringBuffer hex = new StringBuffer();
        // Lowercase hex, as MD5.getMD5 gives.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
