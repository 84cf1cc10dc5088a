/*
 * Exposes two MCP tools, greet and whoami, as callbacks built on AbstractMcpService's
 * MyToolCallback. Each callback supplies its name, description, JSON input schema, input class and
 * a ServiceMethodContext under "example". Each doCall reads the caller's name from
 * HopeContextHolder. The four providers are handed unchanged to the base class.
 */
package hope.common.spring.ai.mcp.server.example;

import hope.common.service.api.ServiceMethodContext;
import hope.common.spring.ai.mcp.server.AbstractMcpService;
import hope.common.spring.ai.mcp.server.context.McpSessionManager;
import hope.common.spring.security.JwtCustomizer;
import hope.common.spring.security.context.HopeContextHolder;

import jakarta.validation.Validator;
import jakarta.validation.constraints.NotBlank;

import org.springframework.ai.tool.ToolCallback;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Two tools: greet, with input, and whoami, without.
 */
@Service
public class ExampleMcpService extends AbstractMcpService {

    public ExampleMcpService(ObjectProvider<McpSessionManager> sessionManager,
                             ObjectProvider<JwtCustomizer> jwtCustomizer,
                             ObjectProvider<ObjectMapper> objectMapper,
                             ObjectProvider<Validator> validator) {
        super(sessionManager, jwtCustomizer, objectMapper, validator);
    }

    public static class GreetInput {
        @NotBlank
        public String name;
    }

    /**
     * For input name "Ann" called by customer "bob", greet returns Greeting("Hello Ann", "bob").
     */
    public record Greeting(String greeting, String caller) {
    }

    @Override
    public ToolCallback[] getToolCallbacks() {
        // Builds new callback instances on each call; as inner classes they are bound to this
        // service.
        return new ToolCallback[]{new Greet(), new WhoAmI()};
    }

    static String caller() {
        // Needs a context holding a customer when doCall runs, or the chained calls fail.
        return HopeContextHolder.getContext().customer().name();
    }

    class Greet extends MyToolCallback<GreetInput, Greeting> {
        protected String name() {return "greet";}
        protected String description() {return "Greets someone on behalf of the caller";}
        // The name's type is left to GreetInput, so a name that isn't text fails there.
        protected String inputSchema() {return "{\"type\":\"object\",\"properties\":{\"name\":{\"description\":\"who to greet\"}}}";}
        protected Class<GreetInput> inputType() {return GreetInput.class;}
        protected ServiceMethodContext path() {return new ServiceMethodContext("example", "greet");}

        protected Greeting doCall(GreetInput input) {
            return new Greeting("Hello " + input.name, caller());
        }
    }

    class WhoAmI extends MyToolCallback<Void, String> {
        protected String name() {return "whoami";}
        protected String description() {return "Tells who calls";}
        protected String inputSchema() {return EMPTY_SCHEMA;}
        protected Class<Void> inputType() {return Void.class;}
        protected ServiceMethodContext path() {return new ServiceMethodContext("example", "whoami");}
        /**
         * Its doCall ignores the Void input, which can only be null.
         */
        protected boolean hasArg() {return false;}

        protected String doCall(Void input) {
            return caller();
        }
    }
}
