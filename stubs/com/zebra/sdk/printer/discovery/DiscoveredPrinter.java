// Stand-in for the Zebra Link-OS SDK (a printer device SDK that can't be had here): a printer found by discovery.
package com.zebra.sdk.printer.discovery;

import java.util.HashMap;
import java.util.Map;

public abstract class DiscoveredPrinter {
    public final String address;
    protected final Map<String, String> discoveryData = new HashMap<>();

    protected DiscoveredPrinter(String address) {
        this.address = address;
        discoveryData.put("ADDRESS", address);
    }

    public Map<String, String> getDiscoveryDataMap() {
        return discoveryData;
    }

    @Override
    public String toString() {
        return address;
    }
}
