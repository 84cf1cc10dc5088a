package hope.common.spring.ai.mcp.server.mvc;

import hope.common.spring.ai.mcp.server.auth.McpServerAuthProvider;
import hope.common.spring.ai.mcp.server.context.McpServerSessionContext;
import hope.common.spring.ai.mcp.server.context.McpSessionManager;
import hope.common.spring.ai.mcp.server.context.delegator.ServletRequestDelegator;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransport;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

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

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * MCP SSE transport on Spring MVC. Sessions live in the McpSessionManager under their own id, each
 * with a context that the McpServerAuthProvider has run on.
 */
public class HopeWebMvcSseServerTransportProvider implements McpServerTransportProvider {

  private static final Logger logger = LoggerFactory.getLogger(HopeWebMvcSseServerTransportProvider.class);

  protected final McpJsonMapper jsonMapper;
  protected final String baseUrl;
  protected final String messageEndpoint;
  protected final McpSessionManager sessionManager;
  protected final McpServerAuthProvider authProvider;
  protected final RouterFunction<ServerResponse> routerFunction;
  protected McpServerSession.Factory sessionFactory;

  public HopeWebMvcSseServerTransportProvider(final McpJsonMapper jsonMapper, final String baseUrl,
                                              final String messageEndpoint, final String sseEndpoint,
                                              final McpSessionManager sessionManager,
                                              final McpServerAuthProvider authProvider) {
    this.jsonMapper = jsonMapper;
    this.baseUrl = baseUrl;
    this.messageEndpoint = messageEndpoint;
    this.sessionManager = sessionManager;
    this.authProvider = authProvider;
    this.routerFunction = RouterFunctions.route()
                                         .GET(sseEndpoint, this::handleSseConnection)
                                         .POST(messageEndpoint, this::handleMessage)
                                         .build();
  }

  @Override
  public void setSessionFactory(final McpServerSession.Factory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  @Override
  public Mono<Void> notifyClients(final String method, final Object params) {
    // A session that fails to take it doesn't keep the others from getting it.
    return Flux.fromIterable(this.sessionManager.all().values())
               .flatMap(session -> session.sendNotification(method, params).onErrorComplete())
               .then();
  }

  @Override
  public Mono<Void> closeGracefully() {
    return Flux.fromIterable(this.sessionManager.all().values())
               .flatMap(McpServerSession::closeGracefully)
               .then();
  }

  public RouterFunction<ServerResponse> getRouterFunction() {
    return this.routerFunction;
  }

  protected ServerResponse handleSseConnection(final ServerRequest request) {
    return ServerResponse.sse(sse -> {
      McpServerSession session = this.sessionFactory.create(new SessionTransport(sse));
      String id = session.getId();
      McpServerSessionContext context = new McpServerSessionContext(id, new ServletRequestDelegator(request.servletRequest()));
      this.authProvider.auth(context);
      this.sessionManager.put(id, session, context);
      // Whichever way the stream ends, the session and its context go.
      sse.onComplete(() -> this.sessionManager.remove(id));
      sse.onTimeout(() -> this.sessionManager.remove(id));
      sse.onError(ex -> this.sessionManager.remove(id));
      try {
        sse.event("endpoint").data(this.baseUrl + this.messageEndpoint + "?sessionId=" + id);
      } catch (IOException ex) {
        this.sessionManager.remove(id);
        sse.error(ex);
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
