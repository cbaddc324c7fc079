package com.torrotro.deployit.cli.help;

import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.cli.util.Closeables;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Downloads a resource of the server into a local file.
 */
public class ExportHelp {

    private final DeployitCommunicator communicator;

    public ExportHelp(DeployitCommunicator communicator) {
        this.communicator = communicator;
    }

    /**
     * GETs the server's base URL + resource and streams the body into the file. Any answer other
     * than 2xx leaves the file created and empty and gives 0.
     *
     * @return the number of bytes written
     */
    public long writeResourceToLocalFile(String filePath, String resource) throws IOException {
        // Opened before the request, so the file is created or truncated even when the server
        // answers with an error.
        OutputStream out = new FileOutputStream(filePath);
        try {
            // The resource is appended to the URL as is, with no separator added.
            HttpResponse response = communicator.getHttpClient().execute(new HttpGet(communicator.getConfig().getUrl() + resource));
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                // Consuming the body releases the connection back to the client.
                EntityUtils.consume(response.getEntity());
                return 0;
            }
            // transferTo returns the number of bytes it copied, and that count is the result.
            return response.getEntity().getContent().transferTo(out);
        } finally {
            // Closed on every path, including a failed request.
            Closeables.closeQuietly(out);
        }
    }
}
