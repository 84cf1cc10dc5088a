package hope.common.spring.ai.mcp.server;

import hope.common.spring.ai.mcp.server.auth.McpServerAuthProvider;
import hope.common.spring.ai.mcp.server.context.McpServerSessionContext;
import hope.common.spring.ai.mcp.server.context.McpSessionManager;
import hope.common.spring.ai.mcp.server.context.delegator.RequestDelegator;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransport;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * What the MVC and WebFlux SSE transports share: their sessions live in the McpSessionManager under
 * their own id, each with a context that the McpServerAuthProvider has run on.
 */
public abstract class HopeSseServerTransportProvider implements McpServerTransportProvider {

    protected final McpJsonMapper         jsonMapper;
    protected final String                baseUrl;
    protected final String                messageEndpoint;
    protected final McpSessionManager     sessionManager;
    protected final McpServerAuthProvider authProvider;
    protected       McpServerSession.Factory sessionFactory;

    protected HopeSseServerTransportProvider(final McpJsonMapper jsonMapper, final String baseUrl,
                                             final String messageEndpoint, final McpSessionManager sessionManager,
                                             final McpServerAuthProvider authProvider) {
        this.jsonMapper      = jsonMapper;
        this.baseUrl         = baseUrl;
        this.messageEndpoint = messageEndpoint;
        this.sessionManager  = sessionManager;
        this.authProvider    = authProvider;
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

    /**
     * Opens a session on the stream's transport, runs the auth provider on its context and puts both
     * into the session manager. Answers the session's id.
     */
    protected String open(final McpServerTransport transport, final RequestDelegator<?> request) {
        McpServerSession session = this.sessionFactory.create(transport);
        McpServerSessionContext context = new McpServerSessionContext(session.getId(), request);
        this.authProvider.auth(context);
        this.sessionManager.put(session.getId(), session, context);
        return session.getId();
    }

    /**
     * The data of the first event, "endpoint": where the client posts its messages.
     */
    protected String endpoint(final String sessionId) {
        return this.baseUrl + this.messageEndpoint + "?sessionId=" + sessionId;
    }
}
