/*
 * A Runnable that calls disconnect on the HttpURLConnection it was built with, on whichever thread
 * runs it.
 */
package com.ralvevio.allin;

import java.net.HttpURLConnection;

class DisconnectTask implements Runnable {

    DisconnectTask(HttpURLConnection timedConnection) {
        this.timedConnection = timedConnection;
    }
    private final HttpURLConnection timedConnection;
    @Override
    public void run() { timedConnection.disconnect(); }

}
