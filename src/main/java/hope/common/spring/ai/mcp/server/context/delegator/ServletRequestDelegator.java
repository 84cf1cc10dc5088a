/*
 * Implements RequestDelegator over a Jakarta HttpServletRequest, turning servlet arrays and
 * enumerations into lists and Spring MultiValueMaps. Cookies are rebuilt as Spring HttpCookie
 * objects that carry only name and value, so servlet cookie attributes such as path or domain are
 * dropped. Parameters follow servlet rules and so cover both the query string and posted form
 * data.
 */
package hope.common.spring.ai.mcp.server.context.delegator;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.springframework.http.HttpCookie;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class ServletRequestDelegator implements RequestDelegator<HttpServletRequest> {

  protected final HttpServletRequest request;

  public ServletRequestDelegator(HttpServletRequest request) {
    this.request = request;
  }

  @Override
  public HttpServletRequest delegator() {
    return this.request;
  }

  @Override
  public List<HttpCookie> getCookie(String key) {
    Cookie[] cookies = this.request.getCookies();
    // With no cookies the result is an immutable empty list; otherwise it is a new list of every
    // cookie whose name equals key, which may be empty, e.g. cookies a=1, b=2, a=3 with key a give
    // [a=1, a=3].
    if (cookies != null && cookies.length > 0) {
      List<HttpCookie> res = new ArrayList<>();
      for (Cookie cookie : cookies) {
        if (cookie.getName().equals(key)) {
          res.add(new HttpCookie(cookie.getName(), cookie.getValue()));
        }
      }
      return res;
    } else {
      return Collections.emptyList();
    }
  }

  @Override
  public MultiValueMap<String, HttpCookie> getCookies() {
    MultiValueMap<String, HttpCookie> multiValueMap = new LinkedMultiValueMap<>();

    Cookie[] cookies = this.request.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        // Groups cookies by name in request order, so repeated names collect into one list under
        // that name.
        multiValueMap.computeIfAbsent(cookie.getName(), s -> new ArrayList<>())
                     .add(new HttpCookie(cookie.getName(), cookie.getValue()));
      }
    }

    return multiValueMap;
  }

  @Override
  public List<String> getHeaders(String key) {
    Enumeration<String> headers = this.request.getHeaders(key);
    // A null enumeration becomes an empty list rather than null.
    return headers != null ? Collections.list(headers) : Collections.emptyList();
  }

  @Override
  public List<String> getHeaderNames() {
    Enumeration<String> headerNames = this.request.getHeaderNames();
    return headerNames != null ? Collections.list(headerNames) : Collections.emptyList();
  }

  @Override
  public String getHeader(String key) {
    // Returns the first value of the header, or null when it is absent.
    return this.request.getHeader(key);
  }

  @Override
  public String getMethod() {
    return this.request.getMethod();
  }

  @Override
  public String getParameter(String key) {
    return this.request.getParameter(key);
  }

  @Override
  public List<String> getParameterNames() {
    return Collections.list(this.request.getParameterNames());
  }

  @Override
  public List<String> getParameterValues(String key) {
    String[] values = this.request.getParameterValues(key);
    // A missing parameter yields an empty list rather than null.
    return values != null ? Arrays.asList(values) : Collections.emptyList();
  }

  @Override
  public MultiValueMap<String, String> getParameterMap() {
    // Passes through RequestDelegator.convert, which copies the servlet map into a new
    // LinkedMultiValueMap.
    return RequestDelegator.convert(this.request.getParameterMap());
  }

}
