/*
 * Gives read access to an incoming HTTP request's cookies, headers, method and parameters, so
 * session contexts can work the same way over servlet and reactive requests, and delegator returns
 * the wrapped native request. convert turns a servlet-style map of parameter arrays into a Spring
 * MultiValueMap.
 */
package hope.common.spring.ai.mcp.server.context.delegator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpCookie;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public interface RequestDelegator<Delegator> {

  static MultiValueMap<String, String> convert(Map<String, String[]> map) {
    MultiValueMap<String, String> multiValueMap = new LinkedMultiValueMap<>();
    // A null or empty map yields an empty LinkedMultiValueMap, and keys whose array is null are
    // dropped; each list is a fixed-size view of its array, e.g. {"a": ["1","2"]} becomes a -> [1,
    // 2].
    if (!CollectionUtils.isEmpty(map)) {
      map.forEach((key, values) -> {
        if (values != null) {
          multiValueMap.put(key, Arrays.asList(values));
        }
      });
    }
    return multiValueMap;
  }

  List<HttpCookie> getCookie(String key);
  MultiValueMap<String, HttpCookie> getCookies();

  Delegator delegator();

  List<String> getHeaders(String key);
  List<String> getHeaderNames();
  String getHeader(String key);

  String getMethod();

  String getParameter(String key);
  List<String> getParameterNames();
  List<String> getParameterValues(String key);
  MultiValueMap<String, String> getParameterMap();

}
