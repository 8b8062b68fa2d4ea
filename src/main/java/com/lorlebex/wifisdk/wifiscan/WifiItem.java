package com.lorlebex.wifisdk.wifiscan;

/**
 * Result of one security check: its name and a flag, 0 when the check passed and 1 when the
 * network is vulnerable to it. Plain fields, so the item travels as Gson JSON.
 */
public class WifiItem {
    private WifiItemName name;
    private int isSafe;

    public WifiItem(WifiItemName name, int isSafe) {
        this.name = name;
        this.isSafe = isSafe;
    }

    public WifiItemName getName() {
        return name;
    }

    public int getIsSafe() {
        return isSafe;
    }
}
