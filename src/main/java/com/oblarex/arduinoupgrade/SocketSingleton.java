package com.oblarex.arduinoupgrade;

import java.io.IOException;
import java.net.Socket;

/**
 * Holds the one socket to the Yun board, so that the connection outlives a recreated activity.
 */
public class SocketSingleton {

    private static final SocketSingleton instance = new SocketSingleton();
    private Socket socket = null;

    public static SocketSingleton getInstance() {
        return instance;
    }

    public synchronized Socket getSocket() {
        if (socket == null) {
            socket = new Socket();
        }
        return socket;
    }

    public synchronized void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        socket = null;
    }
}
