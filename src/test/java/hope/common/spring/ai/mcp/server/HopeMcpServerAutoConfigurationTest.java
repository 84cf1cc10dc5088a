package hope.common.spring.ai.mcp.server;

import static org.assertj.core.api.Assertions.assertThat;

import hope.common.spring.ai.mcp.server.auth.JWTMcpServerAuthProvider;
import hope.common.spring.ai.mcp.server.auth.McpServerAuthProvider;
import hope.common.spring.ai.mcp.server.context.McpSessionManager;
import hope.common.spring.ai.mcp.server.example.ExampleMcpService;
import hope.common.spring.ai.mcp.server.mvc.HopeWebMvcSseServerTransportProvider;
import hope.common.spring.ai.mcp.server.webflux.HopeWebFluxSseServerTransportProvider;
import hope.common.spring.security.JwtCustomizer;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.ai.mcp.server.common.autoconfigure.McpServerJsonMapperAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.test.util.ReflectionTestUtils;

class HopeMcpServerAutoConfigurationTest {

    final AutoConfigurations configurations = AutoConfigurations.of(
            HopeMcpServerAutoConfiguration.class, McpServerJsonMapperAutoConfiguration.class);

    final WebApplicationContextRunner servlet = new WebApplicationContextRunner().withConfiguration(this.configurations);

    @Test
    void loadsOnlyWhenSwitchedOn() {
        this.servlet.run(context -> assertThat(context).doesNotHaveBean(HopeMcpProperties.class));
        this.servlet.withPropertyValues("hope.ai.mcp.enabled=true", "spring.ai.mcp.server.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(HopeMcpProperties.class));
        this.servlet.withPropertyValues("hope.ai.mcp.enabled=true", "hope.ai.mcp.auth-key=token")
                .withBean(JwtCustomizer.class, () -> JwtCustomizer.DEFAULT)
                .run(context -> {
                    assertThat(context.getBean(HopeMcpProperties.class).getAuthKey()).isEqualTo("token");
                    assertThat(context).doesNotHaveBean(HopeWebFluxSseServerTransportProvider.class);
                    assertThat(ReflectionTestUtils.getField(context.getBean(HopeWebMvcSseServerTransportProvider.class),
                            "authProvider")).isSameAs(context.getBean(JWTMcpServerAuthProvider.class));
                });
    }

    @Test
    void transportsAndServiceTakeTheAppsOwnBeans() {
        McpSessionManager sessionManager = Mockito.mock(McpSessionManager.class);
        McpServerAuthProvider authProvider = context -> {};
        new ReactiveWebApplicationContextRunner().withConfiguration(this.configurations)
                .withPropertyValues("hope.ai.mcp.enabled=true")
                .withBean(McpSessionManager.class, () -> sessionManager)
                .withBean(McpServerAuthProvider.class, () -> authProvider)
                .withBean(ExampleMcpService.class)
                .run(context -> {
                    Object transport = context.getBean(HopeWebFluxSseServerTransportProvider.class);
                    assertThat(ReflectionTestUtils.getField(transport, "sessionManager")).isSameAs(sessionManager);
                    assertThat(ReflectionTestUtils.getField(transport, "authProvider")).isSameAs(authProvider);
                    assertThat(context.getBean(ExampleMcpService.class).sessionManager).isSameAs(sessionManager);
                });
    }
}
