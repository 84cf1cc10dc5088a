package hope.common.spring.ai.mcp.server.auth;

import static org.assertj.core.api.Assertions.assertThat;

import hope.common.spring.ai.mcp.server.HopeMcpProperties;
import hope.common.spring.ai.mcp.server.context.McpServerSessionContext;
import hope.common.spring.ai.mcp.server.context.McpServerSessionContext.AuthStatus;
import hope.common.spring.ai.mcp.server.context.delegator.ServerRequestDelegator;
import hope.common.spring.ai.mcp.server.context.delegator.ServletRequestDelegator;
import hope.common.spring.security.Customer;

import jakarta.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpCookie;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.reactive.function.server.MockServerRequest;

class JWTMcpServerAuthProviderTest {

    // The customer is named by the token itself, so the test sees which value was taken.
    final JWTMcpServerAuthProvider provider = new JWTMcpServerAuthProvider((jwt, request) -> new Customer(jwt),
            new HopeMcpProperties());

    McpServerSessionContext authServlet(MockHttpServletRequest request) {
        McpServerSessionContext context = new McpServerSessionContext("id", new ServletRequestDelegator(request));
        this.provider.auth(context);
        return context;
    }

    @Test
    void takesHeaderThenParameterThenFirstNonBlankCookie() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("Authorization", ""), new Cookie("Authorization", "cookie"));
        assertThat(authServlet(request).customer().name()).isEqualTo("cookie");
        request.setParameter("Authorization", "parameter");
        assertThat(authServlet(request).customer().name()).isEqualTo("parameter");
        request.addHeader("Authorization", " bearer  header ");
        assertThat(authServlet(request).customer().name()).isEqualTo("header");

        McpServerSessionContext context = new McpServerSessionContext("id", new ServerRequestDelegator(
                MockServerRequest.builder().queryParam("Authorization", "parameter")
                        .cookie(new HttpCookie("Authorization", "cookie")).build()));
        this.provider.auth(context);
        assertThat(context.customer().name()).isEqualTo("parameter");
    }

    @Test
    void authenticatesNobodyWithoutToken() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer ");
        McpServerSessionContext context = authServlet(request);
        assertThat(context.authStatus()).isEqualTo(AuthStatus.NO);
        assertThat(context.customer()).isNull();
    }

    @Test
    void readsTheConfiguredKey() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", "other");
        request.addHeader("token", "mine");
        this.provider.setAuthorizationKeyName("token");
        McpServerSessionContext context = authServlet(request);
        assertThat(context.authStatus()).isEqualTo(AuthStatus.YES);
        assertThat(context.customer().name()).isEqualTo("mine");
    }
}
