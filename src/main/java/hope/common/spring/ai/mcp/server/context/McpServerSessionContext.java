/*
 * Holds the state of one MCP server session: its id, a RequestDelegator over the originating
 * request, an authentication flag with the authenticated Customer, and a free-form metadata map.
 * auth moves the flag from NO to YES and records the customer, while put, get and the contains
 * methods read and write the metadata map.
 */
package hope.common.spring.ai.mcp.server.context;

import hope.common.spring.ai.mcp.server.context.delegator.RequestDelegator;
import hope.common.spring.security.Customer;

import java.util.HashMap;
import java.util.Map;

public class McpServerSessionContext<T extends McpServerSessionContext> {

  protected final String id;
  protected final RequestDelegator delegator;
  protected final Map<String, Object> meta = new HashMap<>();

  public McpServerSessionContext(final String id, final RequestDelegator delegator) {
    this.id = id;
    this.delegator = delegator;
  }

  public enum AuthStatus {
    NO, YES
  }

  protected AuthStatus authStatus = AuthStatus.NO;
  protected Customer customer;

  public AuthStatus authStatus() {
    return this.authStatus;
  }

  /**
   * Stores the customer before setting the status, then returns this so calls can be chained; no
   * method shown sets the status back to NO.
   */
  public McpServerSessionContext<T> auth(Customer customer) {
    this.customer = customer;
    this.authStatus = AuthStatus.YES;
    return this;
  }

  public Customer customer() {
    return this.customer;
  }

  public String id() {
    return this.id;
  }

  // request

  public RequestDelegator request() {
    return this.delegator;
  }

  // meta

  public Object put(final String key, Object value) {
    // Returns the value previously stored under key, or null if there was none.
    return this.meta.put(key, value);
  }

  public boolean containsKey(final String key) {
    return this.meta.containsKey(key);
  }

  public boolean containsValue(final Object value) {
    return this.meta.containsValue(value);
  }

  public Object get(final String key) {
    return this.meta.get(key);
  }

  public Object get(final String key, final Object defaultValue) {
    // getOrDefault returns defaultValue only when the key is absent, so a key stored with a null
    // value yields null, not the default.
    return this.meta.getOrDefault(key, defaultValue);
  }

}
