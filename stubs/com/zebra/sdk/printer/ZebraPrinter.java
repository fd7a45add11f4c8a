// Stand-in for the Zebra Link-OS SDK (a printer device SDK that can't be had here): a printer reached over a connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;

public class ZebraPrinter {
    final Connection connection;

    ZebraPrinter(Connection connection) {
        this.connection = connection;
    }
}
