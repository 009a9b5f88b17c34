package com.brametra.sdk.devicecatalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Device address / chip id strings from the cloud lists round-trip to the bytes the hub uses. */
public class AddressFormatterTest {

    @Test
    public void addressAndChipIdRoundTrip() {
        byte[] addr = AddressFormatter.addressToBytes("0a1B2c3D4e");
        assertArrayEquals(new byte[]{0x0a, 0x1b, 0x2c, 0x3d, 0x4e}, addr);
        assertEquals("0A1B2C3D4E", AddressFormatter.formatAddress(addr));

        byte[] chip = AddressFormatter.parseChipId("01020304FFFE80");
        assertEquals(7, chip.length);
        assertEquals("01020304FFFE80", AddressFormatter.formatChipId(chip));
    }

    @Test
    public void badTextGivesNull() {
        assertNull(AddressFormatter.addressToBytes("0A1B2C3D"));
        assertNull(AddressFormatter.chipIdToBytes("01020304FFFEZZ"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void parseThrowsOnBadText() {
        AddressFormatter.parseAddress("");
    }
}
