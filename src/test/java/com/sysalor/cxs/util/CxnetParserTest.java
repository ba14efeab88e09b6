/*
 * Pins CxnetParser's wire format with round trips. A sign-in packet built with setters is written
 * with Write and read back with Read, field for field, including option and data Properties with
 * non-ASCII text. A stream cut short must be refused by both a new and a reused parser. Setters
 * given an out-of-range value throw InvalidContentException and leave the written bytes unchanged.
 * Write throws HasNotSetException before writing any byte when fields are missing.
 */
package com.sysalor.cxs.util;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class CxnetParserTest {

    /**
     * 32 hex characters; setFrom places this value at index 1.
     */
    private static final String SESSION = "0123456789abcdeffedcba9876543210";

    /** Built the way CXSConnection builds a sign-in request. */
    private static CxnetParser signIn(Properties options, Properties data) throws Exception {
        CxnetParser p = new CxnetParser();
        p.setName(65);
        p.setVersion(3);
        p.setServiceID(122);
        p.setServerID("K7");
        p.setCryptoID(0);
        p.setFrom(SESSION, 1);
        p.setTo(4242L);
        p.setDir(9);
        p.setActionID(505);
        // Null arguments select the no-argument setters, and after Read those packets give null
        // options and data.
        if (data != null) p.setData(data); else p.setData();
        if (options != null) p.setOptions(options); else p.setOptions();
        return p;
    }

    private static byte[] write(CxnetParser p) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.Write(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void signInPacketReadsBackFieldForField() throws Exception {
        Properties options = new Properties();
        options.put("CX_UNAME", "ann@example.com");
        options.put("CX_PASSWD", "pä ss=wörd");
        Properties data = new Properties();
        data.put("CX_STATUS", "4");
        // Two packets are joined on one stream to show that Read stops at the end of the first
        // packet and leaves the second intact.
        byte[] first = write(signIn(options, data));
        byte[] second = write(signIn(null, null));
        byte[] stream = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, stream, first.length, second.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream));

        CxnetParser back = new CxnetParser();
        back.Read(in);
        assertEquals(65, back.getName());
        assertEquals(3, back.getVersion());
        assertEquals(9, back.getDir());
        assertEquals(122, back.getServiceID());
        assertEquals(505, back.getActionID());
        assertEquals(0, back.getCryptoID());
        assertEquals("K7", back.getServerID());
        assertEquals(4242L, back.getLngTo());
        // setFrom(SESSION, 1) gives two from slots; slot 0 was never set and reads back as 32
        // zeros.
        assertEquals(2, back.getNumberOfFroms());
        assertEquals("00000000000000000000000000000000", back.getStgFrom(0));
        assertEquals(SESSION, back.getStgFrom(1));
        assertEquals(options, back.getPropOptions());
        assertEquals(data, back.getPropData());
        // getAllValue gives the raw bytes of the last packet read, so it must equal what Write
        // produced.
        assertArrayEquals(first, back.getAllValue());

        // The same parser then reads a packet without options or data that followed on the stream.
        back.Read(in);
        // available() of 0 means the second Read used up exactly the remaining bytes.
        assertEquals(0, in.available());
        assertNull(back.getOptions());
        assertNull(back.getData());
        assertArrayEquals(second, back.getAllValue());
    }

    @Test
    public void truncatedStreamIsRefused() throws Exception {
        Properties options = new Properties();
        options.put("CX_UNAME", "ann@example.com");
        byte[] packet = write(signIn(options, options));
        // reused has already read a whole packet, so this checks that state left over from a good
        // read doesn't let a cut packet through.
        CxnetParser reused = new CxnetParser();
        reused.Read(new DataInputStream(new ByteArrayInputStream(packet)));

        // Every prefix, from 1 byte up to one byte short of the full packet, must throw; any
        // exception type counts.
        for (int cut = 1; cut < packet.length; cut++) {
            for (CxnetParser p : new CxnetParser[] {new CxnetParser(), reused}) {
                try {
                    p.Read(new DataInputStream(new ByteArrayInputStream(packet, 0, cut)));
                    fail("packet cut after " + cut + " of " + packet.length + " bytes was accepted");
                } catch (Exception expected) {
                }
            }
        }
    }

    @Test
    public void outOfRangeValuesAreRefusedAndLeaveThePacketAsItWas() throws Exception {
        CxnetParser p = signIn(null, null);
        byte[] before = write(p);

        // Each setter gets one value it must refuse, such as 256 for the direction or a
        // three-character server id; the packet written afterwards must equal the one written
        // before.
        try { p.setDir(256); fail("direction 256"); } catch (InvalidContentException expected) { }
        try { p.setServiceID(32768); fail("service id 32768"); } catch (InvalidContentException expected) { }
        try { p.setFl(15); fail("from length 15"); } catch (InvalidContentException expected) { }
        try { p.setServerID("K77"); fail("3-byte server id"); } catch (InvalidContentException expected) { }
        try { p.setTo("1234567890123"); fail("13-digit conference id"); } catch (InvalidContentException expected) { }
        try { p.setName(66); fail("name 66"); } catch (InvalidContentException expected) { }
        assertArrayEquals(before, write(p));

        // Only name and version are set, so Write must throw before any byte reaches the stream,
        // and out.size() stays 0.
        CxnetParser incomplete = new CxnetParser();
        incomplete.setName(65);
        incomplete.setVersion(3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            incomplete.Write(new DataOutputStream(out));
            fail("a packet without its fields was written");
        } catch (HasNotSetException expected) {
        }
        assertEquals(0, out.size());
    }
}
