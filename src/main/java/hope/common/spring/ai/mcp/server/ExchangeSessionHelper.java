/*
 * Reads the MCP session id behind a synchronous exchange by reflection. The sync exchange's
 * exchange field yields the async exchange, whose session field yields the McpServerSession. Both
 * fields are looked up and made accessible once, in static initializers, when the class loads.
 */
package hope.common.spring.ai.mcp.server;

import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpServerSession;

import java.lang.reflect.Field;
import java.util.Optional;

import org.springframework.util.ReflectionUtils;

public class ExchangeSessionHelper {
    static final Field McpSyncServerExchange_exchange = ReflectionUtils.findField(McpSyncServerExchange.class, "exchange");
    static {ReflectionUtils.makeAccessible(McpSyncServerExchange_exchange);}
    static final Field McpAsyncServerExchange_session = ReflectionUtils.findField(McpAsyncServerExchange.class, "session");
    static {ReflectionUtils.makeAccessible(McpAsyncServerExchange_session);}
    /**
     * Returns empty when the inner exchange, the session or the session id is null.
     */
    public static Optional<String> sessionId(final McpSyncServerExchange exchange){
        McpAsyncServerExchange asyncServerExchange = (McpAsyncServerExchange)ReflectionUtils.getField(McpSyncServerExchange_exchange, exchange);
        if (null != asyncServerExchange) {
          McpServerSession session = (McpServerSession)ReflectionUtils.getField(McpAsyncServerExchange_session, asyncServerExchange);
          if (null != session) {
            return Optional.ofNullable(session.getId());
          }
        }
        return Optional.empty();
    }
}
