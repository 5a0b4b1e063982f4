/*
 * Builds log text for an outgoing request: the URL, then the headers through String.valueOf, then
 * the body only for a BodyRequest.
 */
package app.discovery;

import common.Utils;
import requests.BodyRequest;
import requests.Request;

public final class RequestLogger {
    public static void logRequest(Request request) {
        String url = request.getUrl();
        String valueOf = String.valueOf(request.getHeaders());
        // URL and body text are passed through Utils.truncate with a limit of 250.
        new StringBuilder("Queueing Request to ").append(Utils.truncate(url, 250)).append(" \n");
        "Headers: \n".concat(valueOf);
        if (request instanceof BodyRequest) {
            new StringBuilder("\n Body: \n").append(Utils.truncate(((BodyRequest) request).getBody().toString(), 250));
        }
    }
}
