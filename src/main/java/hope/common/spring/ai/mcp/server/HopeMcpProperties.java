/*
 * Binds settings under hope.ai.mcp: the request key that carries the JWT, which defaults to the
 * Authorization header name, and an enabled flag, which defaults to off. Setters return this for
 * chaining.
 */
package hope.common.spring.ai.mcp.server;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;

@Configuration(proxyBeanMethods = false)
@ConfigurationProperties(prefix = HopeMcpProperties.HOPE_AI_PREFIX)
public class HopeMcpProperties {
    
    public final static String HOPE_AI_PREFIX = "hope.ai.mcp";
    
    /**
     * JWTMcpServerAuthProvider uses this one name for the header, query parameter and cookie
     * lookups.
     */
    protected String authKey           = HttpHeaders.AUTHORIZATION;
    /**
     * HopeMcpServerCondition reads hope.ai.mcp.enabled straight from the Environment, not from
     * this field.
     */
    protected boolean enabled          = false;
    
    public String getAuthKey() {
        return this.authKey;
    }

    public HopeMcpProperties setAuthKey(String authKey) {
        this.authKey = authKey;
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public HopeMcpProperties setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
