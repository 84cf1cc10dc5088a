package hope.common.spring.ai.mcp.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import hope.common.api.Result;
import hope.common.service.api.ServiceMethodContext;
import hope.common.spring.ai.mcp.server.context.McpSessionManager;
import hope.common.spring.aspect.AspectManager;
import hope.common.spring.security.JwtCustomizer;

import jakarta.validation.Validator;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;

import tools.jackson.databind.ObjectMapper;

class AbstractMcpServiceTest {

    final AspectManager aspect = mock(AspectManager.class);
    final ServiceMethodContext path = new ServiceMethodContext("test", "echo");
    final StaticListableBeanFactory beans = new StaticListableBeanFactory();

    // No beans: the service runs on its defaults.
    final AbstractMcpService service = new AbstractMcpService(this.beans.getBeanProvider(McpSessionManager.class),
            this.beans.getBeanProvider(JwtCustomizer.class), this.beans.getBeanProvider(ObjectMapper.class),
            this.beans.getBeanProvider(Validator.class)) {
        @Override
        protected AspectManager aspect() {
            return AbstractMcpServiceTest.this.aspect;
        }
    };

    final AbstractMcpService.MyToolCallback<String, String> echo = this.service.new MyToolCallback<String, String>() {
        protected String name() {return "echo";}
        protected String description() {return "echo";}
        protected String inputSchema() {return AbstractMcpService.EMPTY_SCHEMA;}
        protected Class<String> inputType() {return String.class;}
        protected ServiceMethodContext path() {return AbstractMcpServiceTest.this.path;}

        protected String doCall(String input) {
            if ("fail".equals(input)) {
                throw new IllegalArgumentException("failed");
            }
            return "null".equals(input) ? null : input;
        }
    };

    @Test
    void answersDoneForNullAndReportsFailures() {
        assertThat(this.echo.call("\"null\"")).isEqualTo("\"Done\"");
        verify(this.aspect).before(same(this.path), any());

        assertThatThrownBy(() -> this.echo.call("\"fail\"")).isInstanceOf(IllegalArgumentException.class);
        verify(this.aspect).exception(same(this.path), any(), any(IllegalArgumentException.class));
        assertThatIllegalStateException().isThrownBy(() -> this.echo.call("{"))
                .withMessage("Conversion from JSON to java.lang.String failed");
    }

    @Test
    void failsOnResultErrors() {
        this.service.verifyErrorsInResult(null);
        this.service.verifyErrorsInResult(new Result().setErrors(List.of()));
        assertThatIllegalStateException()
                .isThrownBy(() -> this.service.verifyErrorsInResult(new Result().setErrors(List.of("no stock"))))
                .withMessageContaining("[\"no stock\"]");
    }
}
