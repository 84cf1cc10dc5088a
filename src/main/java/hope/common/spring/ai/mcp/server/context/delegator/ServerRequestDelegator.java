/*
 * Implements RequestDelegator over a WebFlux functional ServerRequest by forwarding each call to
 * the request's cookies, headers, method or query parameters. Parameters come only from the URL
 * query string, and cookies are returned as Spring already holds them.
 */
package hope.common.spring.ai.mcp.server.context.delegator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpCookie;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.ServerRequest;

public class ServerRequestDelegator implements RequestDelegator<ServerRequest> {

  protected final ServerRequest request;

  public ServerRequestDelegator(ServerRequest request) {
    this.request = request;
  }

  @Override
  public MultiValueMap<String, HttpCookie> getCookies() {
    return request.cookies();
  }

  @Override
  public List<HttpCookie> getCookie(final String key) {
    // Returns null when no cookie has this name, because MultiValueMap.get yields null for a
    // missing key.
    return request.cookies().get(key);
  }

  @Override
  public ServerRequest delegator() {
    return this.request;
  }

  @Override
  public List<String> getHeaders(String key) {
    return this.request.headers().header(key);
  }

  @Override
  public List<String> getHeaderNames() {
    // Copies the header names into a new list, so changes to the result do not reach the request's
    // headers.
    return new ArrayList<>(this.request.headers().asHttpHeaders().headerNames());
  }

  @Override
  public String getHeader(String key) {
    return this.request.headers().firstHeader(key);
  }

  @Override
  public String getMethod() {
    return this.request.method().name();
  }

  @Override
  public String getParameter(String key) {
    // queryParam gives the first value for the key, and an absent key becomes null.
    return this.request.queryParam(key).orElse(null);
  }

  @Override
  public List<String> getParameterNames() {
    return new ArrayList<>(this.request.queryParams().keySet());
  }

  @Override
  public List<String> getParameterValues(String key) {
    // Null when the key is absent, whereas the servlet delegator returns an empty list.
    return this.request.queryParams().get(key);
  }

  @Override
  public MultiValueMap<String, String> getParameterMap() {
    return this.request.queryParams();
  }

}
