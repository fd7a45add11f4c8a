// Stand-in for the Zebra Link-OS SDK (a printer device SDK that can't be had here): a failed printer connection.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
