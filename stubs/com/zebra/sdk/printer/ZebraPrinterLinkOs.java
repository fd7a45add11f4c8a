// Stand-in for the Zebra Link-OS SDK (a printer device SDK that can't be had here): stores ZPL formats on the printer and prints them.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.util.Map;

public class ZebraPrinterLinkOs extends ZebraPrinter {
    ZebraPrinterLinkOs(Connection connection) {
        super(connection);
    }

    // The format's own ^DF command names the file it is stored under on the printer.
    public void storeFileOnPrinter(byte[] fileContents, String filePath) throws ConnectionException {
        connection.write(fileContents);
    }

    public void printStoredFormatWithVarGraphics(String formatPath, Map<Integer, String> vars) throws ConnectionException {
        StringBuilder zpl = new StringBuilder("^XA^XF").append(formatPath).append("^FS");
        for (Map.Entry<Integer, String> var : vars.entrySet()) {
            zpl.append("^FN").append(var.getKey()).append("^FD").append(var.getValue()).append("^FS");
        }
        zpl.append("^XZ");
        connection.write(zpl.toString().getBytes());
    }
}
