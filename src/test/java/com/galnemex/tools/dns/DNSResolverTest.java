/*
 * Runs a small DNS responder on a free loopback UDP port in a daemon thread and points
 * DNSResolver's inner SimpleResolver at that port by reflection. The tests check A and AAAA
 * results, the resolve time before and after a lookup, an empty AAAA list for a name with only an
 * A record, an NXDOMAIN error, and a refused DNS server name. The responder is started once for
 * the class and closed after all tests.
 */
package com.galnemex.tools.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * A/AAAA lookups against a tiny DNS responder on a free loopback UDP port: "host.test." has one A and one AAAA
 * record, "v4only.test." only an A record, every other name is NXDOMAIN.
 */
public class DNSResolverTest {

    private static DatagramSocket responder;

    @BeforeClass
    public static void startResponder() throws Exception {
        // Port 0 makes the system choose a free port, which resolver() reads later.
        responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // One 512-byte buffer is reused for every query, so each query is copied at its
            // received length before parsing.
            byte[] buffer = new byte[512];
            while (!responder.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    responder.receive(packet);
                    Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                    Record question = query.getQuestion();
                    // The reply keeps the query's ID so the resolver can match it to its question.
                    Message answer = new Message(query.getHeader().getID());
                    // The QR flag marks the message as a response.
                    answer.getHeader().setFlag(Flags.QR);
                    // The question is echoed back, as DNS replies do.
                    answer.addRecord(question, Section.QUESTION);
                    String name = question.getName().toString();
                    if (name.equals("host.test.") || name.equals("v4only.test.")) {
                        if (question.getType() == Type.A) {
                            answer.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName("10.1.2.3")), Section.ANSWER);
                        } else if (name.equals("host.test.")) {
                            // An AAAA query for v4only.test gets a reply with no answer and no
                            // error code, which the resolver returns as an empty list.
                            answer.addRecord(new AAAARecord(question.getName(), DClass.IN, 60, InetAddress.getByName("fd00::1234")), Section.ANSWER);
                        }
                    } else {
                        // Any other name gets NXDOMAIN, which the resolver must report as an
                        // IOException.
                        answer.getHeader().setRcode(Rcode.NXDOMAIN);
                    }
                    // The reply goes back to the sender's address and port.
                    byte[] wire = answer.toWire();
                    responder.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                } catch (IOException closed) {
                    // responder stopped
                }
            }
        });
        // The daemon thread does not keep the JVM alive once the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterClass
    public static void stopResponder() {
        // Closing the socket makes receive throw; the handler catches it and the loop ends on the
        // isClosed check.
        responder.close();
    }

    /** DNSResolver asks port 53; for the test its resolver is pointed at the responder's port. */
    private static DNSResolver resolver() throws Exception {
        // The server is given by address, so building the resolver needs no name lookup.
        DNSResolver dnsResolver = new DNSResolver(new String[] { "127.0.0.1" });
        // The private field resolver is reached by reflection and its port is set to the
        // responder's port.
        Field field = DNSResolver.class.getDeclaredField("resolver");
        field.setAccessible(true);
        ((SimpleResolver) field.get(dnsResolver)).setPort(responder.getLocalPort());
        return dnsResolver;
    }

    @Test
    public void resolvesAAndAAAARecords() throws Exception {
        DNSResolver dnsResolver = resolver();
        // Before any lookup the resolve time reads -1.
        assertEquals(-1, dnsResolver.getResolveTimeMillis());
        assertEquals("10.1.2.3", dnsResolver.resolveRecordTypeA("host.test").get(0).getAddress().getHostAddress());
        assertTrue(dnsResolver.getResolveTimeMillis() >= 0);
        assertEquals(InetAddress.getByName("fd00::1234"), dnsResolver.resolveRecordTypeAAAA("host.test").get(0).getAddress());
        // v4only.test has no AAAA record, so the list is empty and no exception is raised.
        assertEquals(0, dnsResolver.resolveRecordTypeAAAA("v4only.test").size());
    }

    @Test
    public void unknownNameAndInvalidServerFail() throws Exception {
        try {
            resolver().resolveRecordTypeA("missing.test");
            fail("NXDOMAIN not reported");
        } catch (IOException expected) {
            // The error message must name NXDOMAIN.
            assertTrue(expected.getMessage(), expected.getMessage().contains("NXDOMAIN"));
        }
        try {
            // Names under .invalid are reserved and never resolve, so the constructor itself must
            // throw an IOException.
            new DNSResolver(new String[] { "no-such-dns-server.invalid" });
            fail("invalid DNS server accepted");
        } catch (IOException expected) {
            // expected
        }
    }
}
