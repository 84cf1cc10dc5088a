/*
 * Strategy that attaches an identity to an MCP session context. NO_AUTH does nothing.
 */
package hope.common.spring.ai.mcp.server.auth;

import hope.common.spring.ai.mcp.server.context.McpServerSessionContext;

public interface McpServerAuthProvider {
    McpServerAuthProvider NO_AUTH = context -> {};
    void auth(final McpServerSessionContext context);
}
