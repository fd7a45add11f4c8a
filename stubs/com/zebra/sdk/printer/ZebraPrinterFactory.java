// Stand-in for the Zebra Link-OS SDK (a printer device SDK that can't be had here): makes printer objects for a connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;

public class ZebraPrinterFactory {
    public static ZebraPrinter getInstance(Connection connection) {
        return new ZebraPrinter(connection);
    }

    public static ZebraPrinterLinkOs createLinkOsPrinter(ZebraPrinter printer) {
        return new ZebraPrinterLinkOs(printer.connection);
    }
}
