/*
 * Checks that DefaultMcpSessionManager keeps each session and its context together under one id,
 * so that removing by id, removing through the all() map and clear() each drop the context too,
 * and concurrent puts lose none.
 */
package hope.common.spring.ai.mcp.server.context;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import io.modelcontextprotocol.spec.McpServerSession;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class DefaultMcpSessionManagerTest {

    @Test
    void removeAndClearDropTheContextWithTheSession() {
        DefaultMcpSessionManager manager = new DefaultMcpSessionManager();
        McpServerSession session = mock(McpServerSession.class);
        McpServerSessionContext context = new McpServerSessionContext("a", null);
        manager.put("a", session, context);
        // One mocked session serves all three ids, so only the contexts tell the entries apart.
        manager.put("b", session, new McpServerSessionContext("b", null));
        manager.put("c", session, new McpServerSessionContext("c", null));
        assertThat(manager.session("a")).containsSame(session);
        assertThat(manager.sessionContext("a")).containsSame(context);

        manager.remove("a");
        // Removing through the all() view must reach the contexts as well, as the asserts on b
        // expect.
        manager.all().remove("b");
        assertThat(manager.sessionContext("a")).isEmpty();
        assertThat(manager.sessionContext("b")).isEmpty();
        assertThat(manager.session("b")).isEmpty();

        manager.clear();
        assertThat(manager.sessionContext("c")).isEmpty();
        assertThat(manager.all()).isEmpty();
    }

    @Test
    void sessionsPutFromManyThreadsAllKeepTheirContext() {
        DefaultMcpSessionManager manager = new DefaultMcpSessionManager();
        McpServerSession session = mock(McpServerSession.class);
        // Puts ids 0 to 19999 from a parallel stream; any context lost to a racing put fails the
        // check below.
        IntStream.range(0, 20000).parallel().mapToObj(String::valueOf)
            .forEach(id -> manager.put(id, session, new McpServerSessionContext(id, null)));
        assertThat(IntStream.range(0, 20000).filter(i -> manager.sessionContext(String.valueOf(i)).isEmpty()))
            .isEmpty();
    }
}
