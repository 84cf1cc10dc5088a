/*
 * Keeps all live MCP server sessions in one process-wide concurrent map keyed by session id, with
 * a second map holding each session's context under the same id. The three-argument put fills both
 * maps, while remove and clear empty the context map first and then the session map, so session
 * and sessionContext lookups stay paired.
 */
package hope.common.spring.ai.mcp.server.context;

import io.modelcontextprotocol.spec.McpServerSession;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

class DefaultMcpSessionManager
    extends ConcurrentHashMap<String, McpServerSession>
    implements McpSessionManager {

  /**
   * Eagerly built singleton that McpSessionManager.DEFAULT points to.
   */
  private static final DefaultMcpSessionManager INSTANCE = new DefaultMcpSessionManager();

  static DefaultMcpSessionManager instance() {
    return INSTANCE;
  }

  /**
   * Stays in step with the session map only through the overrides below; the inherited
   * two-argument put stores a session with no context.
   */
  protected final Map<String, McpServerSessionContext> sessionContextMap = new ConcurrentHashMap<>();

  @Override
  public void put(String sessionId, McpServerSession session, McpServerSessionContext sessionContext) {
    // Both maps are ConcurrentHashMaps, so a null session or null context throws
    // NullPointerException.
    this.put(sessionId, session);
    this.sessionContextMap.put(sessionId, sessionContext);
  }

  @Override
  @SuppressWarnings("SuspiciousMethodCalls")
  public McpServerSession remove(Object key) {
    this.sessionContextMap.remove(key);
    return super.remove(key);
  }

  @Override
  public void clear() {
    this.sessionContextMap.clear();
    super.clear();
  }

  @Override
  public Map<String, McpServerSession> all() {
    return this;
  }

  @Override
  public Optional<McpServerSession> session(String sessionId) {
    return Optional.ofNullable(this.get(sessionId));
  }

  @Override
  public Optional<McpServerSessionContext> sessionContext(String sessionId) {
    return Optional.ofNullable(this.sessionContextMap.get(sessionId));
  }

}
