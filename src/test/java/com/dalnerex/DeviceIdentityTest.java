/*
 * Checks KuxLibraryModule's device identity calls by recording each callback's arguments and
 * asserting exactly one success per call. Serial number and ro.mac come from getprop data, ro.mac
 * overrides come from Robolectric's system properties, and the LAN checks compare against this
 * machine's eth0, so what they expect depends on whether eth0 exists.
 */
package com.dalnerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.quasaro.tv.Start;

/** Device identity for JS, read through the getprop stand-in, Robolectric and this machine's eth0. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {
    /**
     * Each entry is the argument array that one invocation of the matching callback received.
     */
    private final List<Object[]> successes = new ArrayList<>();
    private final List<Object[]> errors = new ArrayList<>();
    private final Callback onError = errors::add;
    private final Callback onSuccess = successes::add;
    private KuxLibraryModule library;

    @Before
    public void launch() {
        Start.launch();
        library = Start.module("KuxAndroidLibrary");
    }

    /** What the one success callback was given; null where the module invoked it with null. */
    private Object[] onlySuccess() {
        assertEquals(0, errors.size());
        assertEquals(1, successes.size());
        // Removing the entry lets one test make several module calls and check each result in
        // turn, with a fresh count of one each time.
        return successes.remove(0);
    }

    @Test
    public void serialNumberAndRoMacComeFromGetprop() {
        library.getSerialNumber(onError, onSuccess);
        assertArrayEquals(new Object[] {"QTV2217000042"}, onlySuccess());
        library.getRoMac(onError, onSuccess);
        assertArrayEquals(new Object[] {"02:1A:2B:3C:4D:5E"}, onlySuccess());
    }

    @Test
    public void propertyThatGetpropPrintsEmptyGivesNull() throws Exception {
        // toRealPath follows links, so the properties file is found beside the real getprop rather
        // than beside a link to it.
        Path properties = Paths.get("/system/bin/getprop").toRealPath().resolveSibling("getprop.properties");
        List<String> original = Files.readAllLines(properties);
        List<String> withoutSerial = new ArrayList<>(original);
        withoutSerial.removeIf(line -> line.startsWith("ro.product.serialno="));
        Files.write(properties, withoutSerial);
        try {
            library.getSerialNumber(onError, onSuccess);
        } finally {
            Files.write(properties, original);
        }
        assertNull(onlySuccess());
    }

    @Test
    public void macFromSystemPropertiesSkipsUnknown() {
        // Before any override, ro.mac is unset and the module reports null. The third call shows
        // that the literal value unknown is also reported as no MAC.
        library.getMacFromSystemProperties(onError, onSuccess);
        assertNull(onlySuccess());

        ShadowSystemProperties.override("ro.mac", "02:aa:bb:cc:dd:ee");
        library.getMacFromSystemProperties(onError, onSuccess);
        assertArrayEquals(new Object[] {"02:aa:bb:cc:dd:ee"}, onlySuccess());

        ShadowSystemProperties.override("ro.mac", "unknown");
        library.getMacFromSystemProperties(onError, onSuccess);
        assertNull(onlySuccess());
    }

    @Test
    public void lanMacAgreesWithEthMac() {
        library.getMacAddressLan(onError, onSuccess);
        // The LAN MAC is taken before getEthMac so that onlySuccess sees a single success. Its
        // value is null when eth0 is absent.
        String lanMac = (String) onlySuccess()[0];
        library.getEthMac(onError, onSuccess);

        if (Files.exists(Paths.get("/sys/class/net/eth0/address"))) {
            // When eth0 has an address file, getEthMac gives the same address in lower case and
            // getMacAddressLan gives it in upper case, e.g. ab:cd:… against AB:CD:….
            assertEquals(lanMac.toLowerCase(), onlySuccess()[0]);
            assertEquals(lanMac.toUpperCase(), lanMac);
        } else {
            // Without eth0 the LAN call still succeeds, with a null value, while getEthMac reports
            // through onError instead.
            assertNull(lanMac);
            assertEquals(1, errors.size());
        }
    }

    @Test
    public void lanIpIsEth0sIpv4Address() throws Exception {
        String expected = null;
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");
        if (eth0 != null) {
            for (InetAddress address : Collections.list(eth0.getInetAddresses())) {
                // Keeps only the first IPv4 address in enumeration order and skips IPv6 ones.
                // expected stays null when eth0 is missing or has no IPv4 address.
                if (address instanceof Inet4Address && expected == null) {
                    expected = address.getHostAddress();
                }
            }
        }

        library.getIpAddressLan(onError, onSuccess);

        Object[] result = onlySuccess();
        // A success invoked with null arguments counts as a null address, which matches expected
        // when eth0 gives none.
        assertEquals(expected, result == null ? null : result[0]);
    }
}
