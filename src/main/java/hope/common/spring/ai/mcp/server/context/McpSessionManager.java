/*
 * Contract for a concurrent map of MCP sessions by id that also exposes each session's context;
 * DEFAULT is the shared in-process implementation the auto-configuration falls back to.
 */
package hope.common.spring.ai.mcp.server.context;

import io.modelcontextprotocol.spec.McpServerSession;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;

public interface McpSessionManager extends ConcurrentMap<String, McpServerSession> {

  McpSessionManager DEFAULT = DefaultMcpSessionManager.instance();

  Map<String, McpServerSession> all();

  Optional<McpServerSession> session(final String sessionId);

  /**
   * Empty when no context was stored for the id.
   */
  Optional<McpServerSessionContext> sessionContext(final String sessionId);

  void put(final String sessionId, final McpServerSession session,
           final McpServerSessionContext sessionContext);

}
