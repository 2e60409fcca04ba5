/*
 * Adapts a caller's ConnectionFactory to WorkBuddyNativeTransport.execute through a method
 * reference, and exposes the connection held by a resulting Response.
 */
package com.ralvevio.allin;

import java.io.IOException;
import java.net.HttpURLConnection;

/** WorkBuddy native Messages transport over caller-supplied connections. */
public final class WorkBuddyNativeGatewayTransport {
    private WorkBuddyNativeGatewayTransport() {}

    public interface ConnectionFactory {
        HttpURLConnection open(String url) throws IOException;
    }

    public static WorkBuddyNativeTransport.Response execute(WorkBuddyNativeTransport.Request request,
                                                            ConnectionFactory factory) throws IOException {
        return WorkBuddyNativeTransport.execute(request, factory::open);
    }

    public static HttpURLConnection connection(WorkBuddyNativeTransport.Response response) {
        // A null response gives null instead of throwing.
        return response == null ? null : response.connection();
    }
}
