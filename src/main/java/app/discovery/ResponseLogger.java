/*
 * Builds log text for a server response from the request URL, the status code and the response
 * body.
 */
package app.discovery;

import network.Response;
import network.ResponseListener;
import requests.Request;

public final class ResponseLogger implements ResponseListener {
    @Override // network.ResponseListener
    public final void onResponse(Request request, Response response) {
        new StringBuilder("\nRequest to [").append(request.getUrl()).append("] \n got response code from the server: ").append(response.getStatusCode());
        new StringBuilder("Server response: ").append(response.getBody()).append("\n");
    }
}
