package hope.common.spring.ai.mcp.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import hope.common.spring.ai.mcp.server.context.McpServerSessionContext;
import hope.common.spring.ai.mcp.server.context.McpServerSessionContext.AuthStatus;
import hope.common.spring.ai.mcp.server.context.McpSessionManager;
import hope.common.spring.ai.mcp.server.example.ExampleApplication;
import hope.common.spring.ai.mcp.server.example.ExampleJwtCustomizer;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.TextContent;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The example on the servlet stack, driven by an MCP client over SSE.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebMvcSseTransportTest {

    @LocalServerPort
    int port;
    @Value("${example.jwt-secret}")
    String secret;
    @Autowired
    McpSyncServer server;

    static McpSyncClient connect(int port, String sseEndpoint, HttpRequest.Builder request) {
        McpSyncClient client = McpClient.sync(HttpClientSseClientTransport.builder("http://localhost:" + port)
                .sseEndpoint(sseEndpoint).requestBuilder(request).build())
                .requestTimeout(Duration.ofSeconds(10)).build();
        client.initialize();
        return client;
    }

    static String call(McpSyncClient client, String tool, Map<String, Object> arguments) {
        CallToolResult result = client.callTool(new CallToolRequest(tool, arguments));
        String text = ((TextContent) result.content().get(0)).text();
        return result.isError() ? "error: " + text : text;
    }

    static Optional<McpServerSessionContext> context(String subject) {
        return McpSessionManager.DEFAULT.all().keySet().stream()
                .flatMap(id -> McpSessionManager.DEFAULT.sessionContext(id).stream())
                .filter(context -> context.customer() != null && subject.equals(context.customer().name()))
                .findFirst();
    }

    /**
     * Serves the client, keeps the session while it is connected and drops it after.
     */
    static void servesSubject(McpSyncClient client, String subject, McpSyncServer server) {
        assertThat(client.listTools().tools()).extracting(Tool::name).containsExactlyInAnyOrder("greet", "whoami");
        assertThat(call(client, "greet", Map.of("name", "Bob")))
                .isEqualTo("{\"greeting\":\"Hello Bob\",\"caller\":\"" + subject + "\"}");
        assertThat(call(client, "whoami", Map.of())).isEqualTo("\"" + subject + "\"");
        assertThat(context(subject)).hasValueSatisfying(context -> {
            assertThat(context.authStatus()).isEqualTo(AuthStatus.YES);
            assertThat(McpSessionManager.DEFAULT.session(context.id())).isPresent();
        });
        client.closeGracefully();
        // The servlet container sees a closed stream on its next write.
        await().atMost(Duration.ofSeconds(10)).until(() -> {
            server.notifyToolsListChanged();
            return context(subject).isEmpty();
        });
    }

    @Test
    void servesTheCallerNamedInTheHeader() {
        String token = ExampleJwtCustomizer.sign("alice", this.secret);
        servesSubject(connect(this.port, "/sse", HttpRequest.newBuilder().header("Authorization", "Bearer " + token)),
                "alice", this.server);
    }

    @Test
    void answersWithoutTokenAsAnonymousAndFailsBadInput() {
        McpSyncClient client = connect(this.port, "/sse", HttpRequest.newBuilder());
        assertThat(call(client, "whoami", Map.of())).isEqualTo("\"anonymous\"");
        assertThat(call(client, "greet", Map.of("name", " "))).startsWith("error: Tool Input validation fail");
        assertThat(call(client, "greet", Map.of("name", Map.of("first", "Bob"))))
                .startsWith("error: Conversion from JSON to " + "hope.common.spring.ai.mcp.server.example.ExampleMcpService$GreetInput");
        client.closeGracefully();
    }
}
