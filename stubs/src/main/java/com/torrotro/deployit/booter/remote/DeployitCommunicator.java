// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.booter.remote;

import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * The connection to the server. A service call is a POST to context + "/rpc/Interface/method"
 * whose body is the serialized parameter types and arguments; the answer is the serialized result,
 * or, with another status than 200, the message of the server's error.
 */
public class DeployitCommunicator {
    private final BooterConfig config;
    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    /**
     * Loads the server's types into the DescriptorRegistry, so a server that cannot be reached
     * fails here.
     */
    public DeployitCommunicator(BooterConfig config) {
        this.config = config;
        for (Descriptor descriptor : getProxy(MetadataService.class).listDescriptors()) {
            DescriptorRegistry.register(descriptor);
        }
    }

    public BooterConfig getConfig() {
        return config;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public <T> T getProxy(final Class<T> service) {
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class
                        ? method.invoke(this, args) : call(service, method, args == null ? new Object[0] : args)));
    }

    private Object call(Class<?> service, Method method, Object[] args) throws IOException, ClassNotFoundException {
        for (int i = 0; i < args.length; i++) {
            // A list typed in the console is a Python list: it travels as a java.util one.
            if (args[i] instanceof List) {
                args[i] = new ArrayList<>((List<?>) args[i]);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(body)) {
            out.writeObject(method.getParameterTypes());
            out.writeObject(args);
        }
        HttpPost post = new HttpPost(config.getUrl() + config.getContext() + "/rpc/" + service.getSimpleName() + "/" + method.getName());
        post.setEntity(new ByteArrayEntity(body.toByteArray()));
        HttpResponse response;
        try {
            response = httpClient.execute(post);
        } catch (IOException e) {
            throw new RuntimeException("Cannot reach the server at " + config.getUrl() + ": " + e.getMessage(), e);
        }
        byte[] answer = EntityUtils.toByteArray(response.getEntity());
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new RuntimeException(new String(answer, StandardCharsets.UTF_8));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(answer))) {
            return in.readObject();
        }
    }

    public void shutdown() {
        try {
            httpClient.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
