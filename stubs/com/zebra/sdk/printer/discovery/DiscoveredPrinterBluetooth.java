// Stand-in for the Zebra Link-OS SDK (a printer device SDK that can't be had here): a printer found over Bluetooth.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinterBluetooth extends DiscoveredPrinter {
    public final String friendlyName;

    public DiscoveredPrinterBluetooth(String address, String friendlyName) {
        super(address);
        this.friendlyName = friendlyName;
        discoveryData.put("FRIENDLY_NAME", friendlyName);
    }
}
