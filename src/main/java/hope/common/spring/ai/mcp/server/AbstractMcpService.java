/*
 * Base for tool providers served over MCP. Its inner callback parses the JSON tool input into a
 * typed argument, validates it, runs the subclass's doCall, and returns the result as JSON text.
 * Before that, contextBridge copies the caller's identity from the MCP session into the thread's
 * security context, falling back to an anonymous customer. Each call is wrapped by the
 * AspectManager: before() runs ahead of doCall, and exception() runs on any failure, with the same
 * path and parameter map. getToolCallbacks returns an empty array unless overridden.
 */
package hope.common.spring.ai.mcp.server;

import hope.common.api.Result;
import hope.common.service.api.ServiceMethodContext;
import hope.common.spring.ai.mcp.server.context.McpServerSessionContext;
import hope.common.spring.ai.mcp.server.context.McpSessionManager;
import hope.common.spring.aspect.AspectManager;
import hope.common.spring.security.Customer;
import hope.common.spring.security.JwtCustomizer;
import hope.common.spring.security.context.CustomerWithContext;
import hope.common.spring.security.context.HopeContextHolder;

import io.modelcontextprotocol.server.McpSyncServerExchange;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.mcp.McpToolUtils;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.definition.DefaultToolDefinition;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.util.json.JsonParser;
import org.springframework.beans.factory.ObjectProvider;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

public abstract class AbstractMcpService implements ToolCallbackProvider {
    
    /**
     * Schema text for an object with no properties; additionalProperties false lets no extra keys
     * through.
     */
    public static String EMPTY_SCHEMA = "{\"type\" : \"object\",\"properties\" : {},\"additionalProperties\" : false}";
    
    protected final McpSessionManager  sessionManager;
    protected final JwtCustomizer      jwtCustomizer;
    protected final ObjectMapper       objectMapper;
    
    protected       Logger             logger        = LoggerFactory.getLogger(this.getClass());
    protected       Validator          validator;
    
    /**
     * Each collaborator is resolved once, here. When no bean exists, getIfAvailable falls back to
     * the DEFAULT session manager, the DEFAULT JwtCustomizer and Spring AI's shared JSON mapper.
     * The validator has no fallback and stays null, which turns input validation off.
     */
    public AbstractMcpService(final ObjectProvider<McpSessionManager> sessionManager,
                              final ObjectProvider<JwtCustomizer> jwtCustomizer,
                              final ObjectProvider<ObjectMapper> objectMapper,
                              final ObjectProvider<Validator> validator) {
        this.sessionManager = sessionManager.getIfAvailable(() -> McpSessionManager.DEFAULT);
        this.jwtCustomizer  = jwtCustomizer.getIfAvailable(() -> JwtCustomizer.DEFAULT);
        this.objectMapper   = objectMapper.getIfAvailable(() -> JsonParser.getJsonMapper());
        this.validator      = validator.getIfAvailable();
    }
    
    @Override
    public ToolCallback[] getToolCallbacks() {
        return new ToolCallback[0];
    }
    
    /**
     * A null result passes silently, as does a result whose error list is null or empty. Any
     * non-empty error list is serialized to JSON and becomes the message of an
     * IllegalStateException.
     */
    protected void verifyErrorsInResult(final Result result) {
        if (null == result) return;
        if (null != result.getErrors() && !result.getErrors().isEmpty()) {
            throw new IllegalStateException("fail with error: \n" + JsonParser.toJson(result.getErrors()));
        }
    }
    
    /**
     * A missing session id, an unknown session, or a session with no customer all lead to the
     * JwtCustomizer's anonymous customer. The resulting context is tagged with the source "mcp"
     * and set on HopeContextHolder for the current thread.
     */
    protected void contextBridge(final McpSyncServerExchange exchange) {
        Customer customer = null;
        Optional<String> sessionId = ExchangeSessionHelper.sessionId(exchange);
        if (sessionId.isPresent()) {
            Optional<McpServerSessionContext> session = this.sessionManager.sessionContext(sessionId.get());
            if (session.isPresent()) {
                customer = session.get().customer();
            }
        }
        customer = customer == null ? this.jwtCustomizer.anonymousCustomer() : customer;
        CustomerWithContext context = new CustomerWithContext(customer);
        context.source("mcp");
        HopeContextHolder.setContext(context);
    }
    
    protected AspectManager aspect() {
        return AspectManager.get();
    }
    
    /**
     * Inner, non-static class, so each callback uses the enclosing service's mapper, validator,
     * logger and contextBridge. Subclasses supply the tool's name, description, schema and input
     * type, the service path passed to the aspects, and doCall.
     */
    public abstract class MyToolCallback<Input, Output> implements ToolCallback {
        
        protected abstract String name();
        protected abstract String description();
        protected abstract String inputSchema();
        
        public ToolDefinition getToolDefinition() {
            return new DefaultToolDefinition(this.name(), this.description(), this.inputSchema());
        }
        
        protected abstract Class<Input> inputType();
        protected abstract Output doCall(Input input);
        protected abstract ServiceMethodContext path();
        
        /**
         * Returning false skips parsing and validation, so input2Map and doCall receive null.
         * EMPTY_SCHEMA describes such argument-free tools.
         */
        protected boolean hasArg() {return true;}
        
        /**
         * The default ignores the argument and records only the start time in epoch milliseconds
         * and the channel name. Map.of returns an immutable map.
         */
        protected Map<String, Object> input2Map(Input args) {
            return Map.of("__start_time", System.currentTimeMillis(),
                    "__channel", "MCP");
        }
        
        public String call(String toolInput) {
            return this.call(toolInput, null);
        }
        
        /**
         * With a null toolContext, only a warning is logged. The same happens with a context that
         * holds no MCP exchange. In both cases contextBridge is skipped and HopeContextHolder
         * keeps whatever it already held for this thread.
         */
        public String call(String toolInput, ToolContext toolContext) {
            if (null != toolContext) {
                Optional<McpSyncServerExchange> exchangeOptional = McpToolUtils.getMcpExchange(toolContext);
                if (exchangeOptional.isPresent()) {
                    AbstractMcpService.this.contextBridge(exchangeOptional.get());
                }
            } else {
                AbstractMcpService.this.logger.warn("calling {} without tool context", this.name());
            }

            Input args = null;
            // Starts as an empty map so that exception() still gets a non-null map when parsing
            // fails before input2Map runs.
            Map<String, Object> parameters = Collections.emptyMap();
            try {
                if (this.hasArg()) {
                    args = AbstractMcpService.this.objectMapper.readValue(toolInput, this.inputType());
                    if (null != validator) {
                        Set<ConstraintViolation<Input>> constraintViolationSet = validator.validate(args);
                        if (constraintViolationSet != null && !constraintViolationSet.isEmpty()) {
                            // Any violation rejects the call. This exception falls to the
                            // Throwable catch, so exception() is reported and the exception is
                            // rethrown unchanged.
                            throw new IllegalArgumentException("Tool Input validation fail please make sure all the input is qualify");
                        }
                    }
                }
                
                parameters = this.input2Map(args);
                AbstractMcpService.this.aspect().before(this.path(), parameters);
                Output res = this.doCall(args);
                // A null output becomes the JSON string "Done", in quotes, so tools with no result
                // still answer with valid JSON.
                if (res == null) {
                    return JsonParser.toJson("Done");
                } else {
                    try {
                        return AbstractMcpService.this.objectMapper.writeValueAsString(res);
                    } catch (JacksonException ex) {
                        // This wrapper is not a JacksonException, so it bypasses the parse-failure
                        // catch below and reaches the Throwable catch.
                        throw new IllegalStateException("Conversion from Object to JSON failed", ex);
                    }
                }
            } catch (JacksonException ex) {
                // Only input parsing failures get here. The rethrown message names the expected
                // input type.
                AbstractMcpService.this.aspect().exception(this.path(), parameters, ex);
                throw new IllegalStateException("Conversion from JSON to %s failed".formatted(this.inputType().getTypeName()), ex);
            } catch (Throwable otherException) {
                AbstractMcpService.this.aspect().exception(this.path(), parameters, otherException);
                // Precise rethrow lets a Throwable be rethrown without a throws clause, because
                // the try block throws only unchecked exceptions.
                throw otherException;
            }
        }
    }
    
}
