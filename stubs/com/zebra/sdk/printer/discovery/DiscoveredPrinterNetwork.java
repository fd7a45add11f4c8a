// Stand-in for the Zebra Link-OS SDK (a printer device SDK that can't be had here): a printer found on the network.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinterNetwork extends DiscoveredPrinter {
    public DiscoveredPrinterNetwork(String address) {
        super(address);
    }
}
