package com.lorlebex.wifisdk.wifiscan;

import java.util.Comparator;

/**
 * Orders "ip|mac" entries by their IPv4 address as a number, so 192.168.1.9 comes before
 * 192.168.1.10. Entries without a readable address go last.
 */
public class AddressComparator implements Comparator<String> {
    @Override
    public int compare(String first, String second) {
        return Long.compare(toNumber(first), toNumber(second));
    }

    private static long toNumber(String entry) {
        String[] parts = entry.split("\\|")[0].split("\\.");
        if (parts.length != 4) return Long.MAX_VALUE;
        long value = 0;
        for (String part : parts) {
            try {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) return Long.MAX_VALUE;
                value = value * 256 + octet;
            } catch (NumberFormatException e) {
                return Long.MAX_VALUE;
            }
        }
        return value;
    }
}
