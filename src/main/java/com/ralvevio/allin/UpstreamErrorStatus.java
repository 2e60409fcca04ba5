/*
 * NanoHTTPD response status for any numeric code, described as that code followed by Upstream
 * Error, for example 502 Upstream Error.
 */
package com.ralvevio.allin;

import fi.iki.elonen.NanoHTTPD;

class UpstreamErrorStatus implements NanoHTTPD.Response.IStatus {
    final GatewayServer outer;
    final int code;

    UpstreamErrorStatus(GatewayServer outer, int code) {
        this.outer = outer;
        this.code = code;
    }

    @Override
    public String getDescription() {
        return this.code + " Upstream Error";
    }

    @Override
    public int getRequestStatus() {
        return this.code;
    }
}
