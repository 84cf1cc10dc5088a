/*
 * Applies only when HopeMcpServerCondition matches and the MCP schema and sync server classes are
 * on the classpath. It then registers Spring AI's MCP server property classes together with
 * HopeMcpProperties, and imports both the WebFlux and the WebMVC server setups. Its one bean is
 * the JWT auth provider, which builds its token key name from the bound properties.
 */
package hope.common.spring.ai.mcp.server;

import hope.common.spring.ai.mcp.server.auth.JWTMcpServerAuthProvider;
import hope.common.spring.ai.mcp.server.mvc.HopeMcpWebMvcServerAutoConfiguration;
import hope.common.spring.ai.mcp.server.webflux.HopeMcpWebFluxServerAutoConfiguration;
import hope.common.spring.security.JwtCustomizer;

import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpSchema;

import org.springframework.ai.mcp.server.common.autoconfigure.properties.McpServerChangeNotificationProperties;
import org.springframework.ai.mcp.server.common.autoconfigure.properties.McpServerProperties;
import org.springframework.ai.mcp.server.common.autoconfigure.properties.McpServerSseProperties;
import org.springframework.ai.mcp.server.common.autoconfigure.properties.McpServerStreamableHttpProperties;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@Conditional(HopeMcpServerCondition.class)
@ConditionalOnClass({McpSchema.class, McpSyncServer.class})
@EnableConfigurationProperties({
        McpServerProperties.class, McpServerSseProperties.class,
        McpServerStreamableHttpProperties.class,
        McpServerChangeNotificationProperties.class,
        HopeMcpProperties.class})
@Import({
        HopeMcpWebFluxServerAutoConfiguration.class,
        HopeMcpWebMvcServerAutoConfiguration.class
})
public class HopeMcpServerAutoConfiguration {

    final HopeMcpProperties properties;
    public HopeMcpServerAutoConfiguration(HopeMcpProperties properties) {
        this.properties = properties;
    }

    // The bean is created only when a JwtCustomizer bean exists. @ConditionalOnMissingBean without
    // attributes matches on the return type, so any bean of type JWTMcpServerAuthProvider that is
    // already defined takes the place of this one.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(JwtCustomizer.class)
    public JWTMcpServerAuthProvider jwtMcpServerAuthProvider(final JwtCustomizer jwtCustomizer) {
        return new JWTMcpServerAuthProvider(jwtCustomizer, properties);
    }
}
