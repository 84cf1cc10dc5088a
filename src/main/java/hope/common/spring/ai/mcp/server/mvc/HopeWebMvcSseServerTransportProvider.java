package hope.common.spring.ai.mcp.server.mvc;

import hope.common.spring.ai.mcp.server.HopeSseServerTransportProvider;
import hope.common.spring.ai.mcp.server.auth.McpServerAuthProvider;
import hope.common.spring.ai.mcp.server.context.McpSessionManager;
import hope.common.spring.ai.mcp.server.context.delegator.ServletRequestDelegator;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransport;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerRequest;
import org.springframework.web.servlet.function.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * MCP SSE transport on Spring MVC.
 */
public class HopeWebMvcSseServerTransportProvider extends HopeSseServerTransportProvider {

  private static final Logger logger = LoggerFactory.getLogger(HopeWebMvcSseServerTransportProvider.class);

  protected final RouterFunction<ServerResponse> routerFunction;

  public HopeWebMvcSseServerTransportProvider(final McpJsonMapper jsonMapper, final String baseUrl,
                                              final String messageEndpoint, final String sseEndpoint,
                                              final McpSessionManager sessionManager,
                                              final McpServerAuthProvider authProvider) {
    super(jsonMapper, baseUrl, messageEndpoint, sessionManager, authProvider);
    this.routerFunction = RouterFunctions.route()
                                         .GET(sseEndpoint, this::handleSseConnection)
                                         .POST(messageEndpoint, this::handleMessage)
                                         .build();
  }

  public RouterFunction<ServerResponse> getRouterFunction() {
    return this.routerFunction;
  }

  protected ServerResponse handleSseConnection(final ServerRequest request) {
    return ServerResponse.sse(sse -> {
      String id = this.open(new SessionTransport(sse), new ServletRequestDelegator(request.servletRequest()));
      // Runs however the stream ends: completed, timed out or failed.
      sse.onComplete(() -> this.sessionManager.remove(id));
      try {
        sse.event("endpoint").data(this.endpoint(id));
      } catch (IOException ex) {
        // The stream is already broken: the session goes now.
        this.sessionManager.remove(id);
      }
    }, Duration.ZERO);
  }

  protected ServerResponse handleMessage(final ServerRequest request) throws Exception {
    Optional<String> sessionId = request.param("sessionId");
    if (sessionId.isEmpty()) {
      return ServerResponse.badRequest().body("Session ID missing in message endpoint");
    }
    Optional<McpServerSession> session = this.sessionManager.session(sessionId.get());
    if (session.isEmpty()) {
      return ServerResponse.status(HttpStatus.NOT_FOUND).body("Session not found: " + sessionId.get());
    }
    McpSchema.JSONRPCMessage message;
    try {
      message = McpSchema.deserializeJsonRpcMessage(this.jsonMapper, request.body(String.class));
    } catch (IllegalArgumentException | IOException ex) {
      logger.warn("Invalid message for session {}: {}", sessionId.get(), ex.getMessage());
      return ServerResponse.badRequest().body("Invalid message format");
    }
    // Blocks: the answer goes out on the SSE stream before this request ends.
    session.get().handle(message).block();
    return ServerResponse.ok().build();
  }

  /**
   * One SSE stream: each JSON-RPC message goes out as a "message" event.
   */
  private class SessionTransport implements McpServerTransport {

    private final ServerResponse.SseBuilder sse;

    SessionTransport(final ServerResponse.SseBuilder sse) {
      this.sse = sse;
    }

    @Override
    public Mono<Void> sendMessage(final McpSchema.JSONRPCMessage message) {
      return Mono.fromRunnable(() -> {
        synchronized (this.sse) {
          try {
            this.sse.event("message").data(jsonMapper.writeValueAsString(message));
          } catch (IOException ex) {
            HopeWebMvcSseServerTransportProvider.logger.warn("Failed to send message: {}", ex.getMessage());
            this.sse.error(ex);
          }
        }
      });
    }

    @Override
    public <T> T unmarshalFrom(final Object data, final TypeRef<T> typeRef) {
      return jsonMapper.convertValue(data, typeRef);
    }

    @Override
    public Mono<Void> closeGracefully() {
      return Mono.fromRunnable(this::close);
    }

    @Override
    public void close() {
      synchronized (this.sse) {
        this.sse.complete();
      }
    }
  }
}
