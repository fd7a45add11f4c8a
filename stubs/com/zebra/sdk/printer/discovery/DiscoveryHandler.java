// Stand-in for the Zebra Link-OS SDK (a printer device SDK that can't be had here): receives discovery results.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
