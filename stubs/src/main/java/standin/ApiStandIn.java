// Stand-in for the web API: prints each request, answers a claim with a new token.
package standin;

import com.sun.net.httpserver.*;

import java.net.*;
import java.time.*;
import java.util.*;

public final class ApiStandIn {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
            String token = UUID.randomUUID().toString();
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write((exchange.getRequestURI().getPath().endsWith("/claims")
                    ? "{\"token\":\"" + token + "\",\"claimUrl\":\"http://localhost:" + args[0] + "/claim/" + token
                            + "\",\"expiresAt\":\"" + Instant.now().plusSeconds(900) + "\"}"
                    : "{}").getBytes());
            exchange.close();
        });
        server.start();
    }
}
