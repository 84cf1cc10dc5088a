package hope.common.spring.ai.mcp.server;

import hope.common.spring.ai.mcp.server.example.ExampleApplication;
import hope.common.spring.ai.mcp.server.example.ExampleJwtCustomizer;

import io.modelcontextprotocol.server.McpSyncServer;

import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The example on the reactive stack, with the token in the query parameter or a cookie.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.main.web-application-type=reactive")
class WebFluxSseTransportTest {

    @LocalServerPort
    int port;
    @Value("${example.jwt-secret}")
    String secret;
    @Autowired
    McpSyncServer server;

    @Test
    void servesTheCallerNamedInTheQueryParameter() {
        String token = ExampleJwtCustomizer.sign("bob", this.secret);
        WebMvcSseTransportTest.servesSubject(
                WebMvcSseTransportTest.connect(this.port, "/sse?Authorization=" + token, HttpRequest.newBuilder()),
                "bob", this.server);
    }

    @Test
    void servesTheCallerNamedInTheCookie() {
        String token = ExampleJwtCustomizer.sign("carol", this.secret);
        WebMvcSseTransportTest.servesSubject(WebMvcSseTransportTest.connect(this.port, "/sse",
                HttpRequest.newBuilder().header("Cookie", "Authorization=" + token)), "carol", this.server);
    }
}
