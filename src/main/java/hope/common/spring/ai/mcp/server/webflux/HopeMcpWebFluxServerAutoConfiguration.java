/*
 * Wires an SSE-based MCP server transport into reactive web applications when the stdio transport
 * is disabled, and is processed before the stock WebFlux SSE autoconfiguration. The provider bean
 * is built from the SSE properties plus optional session-manager and auth beans. The router bean
 * then takes the routes from that same provider, so WebFlux serves the endpoints the provider
 * defines.
 */
package hope.common.spring.ai.mcp.server.webflux;

import hope.common.spring.ai.mcp.server.auth.McpServerAuthProvider;
import hope.common.spring.ai.mcp.server.context.McpSessionManager;

import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;

import org.springframework.ai.mcp.server.common.autoconfigure.McpServerStdioDisabledCondition;
import org.springframework.ai.mcp.server.common.autoconfigure.properties.McpServerSseProperties;
import org.springframework.ai.mcp.server.webflux.autoconfigure.McpServerSseWebFluxAutoConfiguration;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.web.reactive.function.server.RouterFunction;

import tools.jackson.databind.json.JsonMapper;

/**
 * Custom MCP WebFlux autoconfiguration that registers
 * {@link HopeWebFluxSseServerTransportProvider} as the primary {@code McpServerTransportProvider}
 * implementation.
 *
 */
@AutoConfiguration(before = McpServerSseWebFluxAutoConfiguration.class)
@ConditionalOnClass(HopeWebFluxSseServerTransportProvider.class)
@Conditional(McpServerStdioDisabledCondition.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
public class HopeMcpWebFluxServerAutoConfiguration {

	/**
	 * Marked primary so that this provider is the one injected when more than one transport
	 * provider bean is present.
	 */
	@Bean
	@Primary
	public HopeWebFluxSseServerTransportProvider webFluxSseServerTransportProvider(
			@Qualifier("mcpServerJsonMapper") JsonMapper jsonMapper,
			final McpServerSseProperties serverProperties,
			final ObjectProvider<McpSessionManager> mcpSessionManagerProvider,
			final ObjectProvider<McpServerAuthProvider> mcpServerAuthProviderProvider) {
		// Argument order matters: base URL, then the message endpoint, then the SSE endpoint. When
		// no session manager or auth provider bean is defined, getIfAvailable falls back to
		// DEFAULT and NO_AUTH, so the server still starts without them.
		return new HopeWebFluxSseServerTransportProvider(new JacksonMcpJsonMapper(jsonMapper),
				serverProperties.getBaseUrl(), serverProperties.getSseMessageEndpoint(),
				serverProperties.getSseEndpoint(),
				mcpSessionManagerProvider.getIfAvailable(() -> McpSessionManager.DEFAULT),
				mcpServerAuthProviderProvider.getIfAvailable(() -> McpServerAuthProvider.NO_AUTH));
	}

	/**
	 * Takes the provider bean as a parameter, so the provider is created before this bean.
	 */
	@Bean
	public RouterFunction<?> webfluxMcpRouterFunction(HopeWebFluxSseServerTransportProvider webFluxProvider) {
		// Whatever routes the provider builds are exposed unchanged.
		return webFluxProvider.getRouterFunction();
	}
}
