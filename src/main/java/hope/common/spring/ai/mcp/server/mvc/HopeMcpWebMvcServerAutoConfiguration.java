/*
 * Spring Boot auto-configuration that, in a servlet web application with the stdio transport
 * disabled, registers a custom SSE transport provider ahead of Spring AI's own WebMvc SSE
 * auto-configuration and publishes that provider's routes as a RouterFunction bean. The provider
 * receives the server's JSON mapper and the configured base URL and endpoints. It also receives a
 * session manager and an auth provider, each of which falls back to a built-in default when the
 * context holds no bean of that type.
 */
package hope.common.spring.ai.mcp.server.mvc;

import hope.common.spring.ai.mcp.server.auth.McpServerAuthProvider;
import hope.common.spring.ai.mcp.server.context.McpSessionManager;

import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;

import org.springframework.ai.mcp.server.common.autoconfigure.McpServerStdioDisabledCondition;
import org.springframework.ai.mcp.server.common.autoconfigure.properties.McpServerSseProperties;
import org.springframework.ai.mcp.server.webmvc.autoconfigure.McpServerSseWebMvcAutoConfiguration;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.ServerResponse;

import tools.jackson.databind.json.JsonMapper;

/**
 * Applies only when the transport provider class is on the classpath; ordering before
 * McpServerSseWebMvcAutoConfiguration lets this bean be defined first.
 */
@ConditionalOnClass(HopeWebMvcSseServerTransportProvider.class)
@Conditional(McpServerStdioDisabledCondition.class)
@AutoConfiguration(before = {McpServerSseWebMvcAutoConfiguration.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class HopeMcpWebMvcServerAutoConfiguration {
  // @Primary makes this bean win when several transport provider beans of a compatible type are
  // candidates for injection.
  @Bean
  @Primary
  public HopeWebMvcSseServerTransportProvider webMvcSseServerTransportProvider(
      @Qualifier("mcpServerJsonMapper") JsonMapper jsonMapper,
      final McpServerSseProperties serverProperties,
      final ObjectProvider<McpSessionManager> mcpSessionManagerProvider,
      final ObjectProvider<McpServerAuthProvider> mcpServerAuthProviderProvider) {
    // Arguments go in the order base URL, message endpoint, then SSE endpoint; getIfAvailable
    // supplies McpSessionManager.DEFAULT and McpServerAuthProvider.NO_AUTH when no bean of that
    // type is defined.
    return new HopeWebMvcSseServerTransportProvider(
        new JacksonMcpJsonMapper(jsonMapper),
        serverProperties.getBaseUrl(),
        serverProperties.getSseMessageEndpoint(),
        serverProperties.getSseEndpoint(),
        mcpSessionManagerProvider.getIfAvailable(() -> McpSessionManager.DEFAULT),
        mcpServerAuthProviderProvider.getIfAvailable(() -> McpServerAuthProvider.NO_AUTH)
    );
  }

  @Bean
  public RouterFunction<ServerResponse> mvcMcpRouterFunction(HopeWebMvcSseServerTransportProvider transportProvider) {
    // Registers the router function built by the transport provider bean, so Spring MVC's
    // functional routing serves its endpoints.
    return transportProvider.getRouterFunction();
  }
}
