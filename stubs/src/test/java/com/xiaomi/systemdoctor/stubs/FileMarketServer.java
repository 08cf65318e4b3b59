package com.xiaomi.systemdoctor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the file market server (file.market.example, mapped to 127.0.0.1 by the device
 * stand-in): serves GET /download/... from the files a run puts in its folder, 404 for the rest.
 */
public class FileMarketServer implements AutoCloseable {
    private final HttpServer mServer;

    public FileMarketServer(File folder) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mServer.createContext("/download/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/download/".length()));
            boolean found = file.getCanonicalPath().startsWith(folder.getCanonicalPath()) && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
