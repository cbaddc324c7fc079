package com.torrotro.deployit.cli.rest;

import com.torrotro.deployit.booter.remote.DeployitCommunicator;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Runs plain HTTP requests against the server with the communicator's client.
 */
public class RequestExecutor {

    private final DeployitCommunicator communicator;

    public RequestExecutor(DeployitCommunicator communicator) {
        this.communicator = communicator;
    }

    /**
     * Returns the body of the answer; an answer other than 2xx throws with its status and body.
     */
    public String execute(HttpUriRequest request) {
        try {
            HttpResponse response = communicator.getHttpClient().execute(request);
            int status = response.getStatusLine().getStatusCode();
            // Read before the status check so an error message can include the body. UTF-8 applies
            // only when the answer declares no charset.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status < 200 || status >= 300) {
                throw new RuntimeException("Request " + request.getURI() + " failed with status " + status + ": " + body);
            }
            return body;
        } catch (IOException e) {
            // Wrapped unchecked so script callers need not declare it. The cause is kept.
            throw new UncheckedIOException(e);
        }
    }
}
