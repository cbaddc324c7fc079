// Part of the stand-in server, a plain replacement for the deployment server: it commands no machine.
package com.torrotro.deployit.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the deployment server, in memory and on this machine only. It answers the
 * console's service calls at context + "/rpc/Interface/method".
 */
public class StandInServer {
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Object> services = new HashMap<>();
    private volatile boolean stopAfterAnswer;

    public StandInServer(int port, File packagesDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext("/deployit/rpc/", this::rpc);
        TypeFile types = new TypeFile();
        register(types);
        Repository repository = new Repository(types);
        Tasks tasks = new Tasks();
        register(repository);
        register(tasks);
        register(new Deployments(types, repository, tasks));
        register(new Controls(types, repository, tasks));
        Exports exports = new Exports(types, repository, tasks, packagesDir, () -> stopAfterAnswer = true);
        register(exports);
        http.createContext("/deployit/internal/download/", exports::download);
        http.createContext("/deployit/task/export", exports::exportTasks);
        http.createContext("/api/extension/", exports::citree);
    }

    private void register(Object service) {
        for (Class<?> serviceInterface : service.getClass().getInterfaces()) {
            services.put(serviceInterface.getSimpleName(), service);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void rpc(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status = 200;
        byte[] answer;
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            Class<?>[] types = (Class<?>[]) in.readObject();
            Object[] args = (Object[]) in.readObject();
            Object service = services.get(path[3]);
            if (service == null) {
                throw new IllegalStateException("The stand-in server does not offer " + path[3]);
            }
            Object result = service.getClass().getMethod(path[4], types).invoke(service, args);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(result);
            }
            answer = bytes.toByteArray();
        } catch (InvocationTargetException e) {
            status = 500;
            Throwable cause = e.getCause();
            answer = (cause.getMessage() != null ? cause.getMessage() : cause.toString()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
        if (stopAfterAnswer) {
            stop();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 4516;
        File packages = new File("packages");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-packages")) {
                packages = new File(args[i + 1]);
            }
        }
        StandInServer server = new StandInServer(port, packages);
        server.start();
        System.out.println("Stand-in server listening on http://localhost:" + server.getPort() + " with packages from " + packages.getAbsolutePath());
    }
}
