/*
 * Finds a JWT for an MCP session under one configured key. It tries the request header, then the
 * query parameter, then cookies, and stops at the first non-blank value. The token is normalized
 * by Helper.jwtNormalized; if text remains, the JwtCustomizer decodes it against the underlying
 * request and the result goes to context.auth. When no token is found, context.auth is not called.
 */
package hope.common.spring.ai.mcp.server.auth;

import hope.common.spring.ai.mcp.server.HopeMcpProperties;
import hope.common.spring.ai.mcp.server.context.McpServerSessionContext;
import hope.common.spring.security.Helper;
import hope.common.spring.security.JwtCustomizer;

import java.util.List;

import org.springframework.http.HttpCookie;
import org.springframework.util.StringUtils;

public class JWTMcpServerAuthProvider implements McpServerAuthProvider {
    protected final JwtCustomizer jwtCustomizer;
    protected String authorizationKeyName ;
    public JWTMcpServerAuthProvider(final JwtCustomizer jwtCustomizer, HopeMcpProperties properties) {
        this.jwtCustomizer = jwtCustomizer;
        this.authorizationKeyName = properties.getAuthKey() ;
    }
    
    @Override
    public void auth(final McpServerSessionContext context) {
        //1. try to get jwt from http header
        String jwt = context.request().getHeader(this.authorizationKeyName);
        if (!StringUtils.hasText(jwt)) {
            //2. try to get jwt from http query parameter
            jwt = context.request().getParameter(this.authorizationKeyName);
            //3. try to get jwt  from http cookie
            if (!StringUtils.hasText(jwt)) {
                // When several cookies share the name, the first with a non-blank value wins.
                // Later ones are ignored.
                List<HttpCookie> cookieList = context.request().getCookie(this.authorizationKeyName);
                if (null != cookieList && !cookieList.isEmpty()) {
                    for(HttpCookie cookie : cookieList) {
                        if (StringUtils.hasText(cookie.getValue())) {
                            jwt = cookie.getValue();
                            break ;
                        }
                    }
                }
            }
        }

        //4. try to parse jwt
        if (StringUtils.hasText(jwt)) {
            jwt = Helper.jwtNormalized(jwt);
            // Normalization may leave a blank value; in that case nothing is decoded and the
            // context stays unauthenticated by this provider.
            if (StringUtils.hasText(jwt)) {
                context.auth(this.jwtCustomizer.decode(jwt, context.request().delegator()));
            }
        }
    }

    /**
     * Replaces, for this instance only, the key name taken from HopeMcpProperties at construction.
     * Returns this.
     */
    public JWTMcpServerAuthProvider setAuthorizationKeyName(String authorizationKeyName) {
        this.authorizationKeyName = authorizationKeyName;
        return this ;
    }
}
