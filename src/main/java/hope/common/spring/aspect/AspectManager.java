package hope.common.spring.aspect;

import hope.common.service.api.ServiceMethodContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cross-cutting log of service calls.
 */
public class AspectManager {

    private static final AspectManager INSTANCE = new AspectManager();

    public static AspectManager get() {
        return INSTANCE;
    }

    protected Logger logger = LoggerFactory.getLogger(AspectManager.class);

    public void before(final ServiceMethodContext path, final Map<String, Object> parameters) {
        this.logger.info("calling {} from {}", path, parameters.get("__channel"));
    }

    public void exception(final ServiceMethodContext path, final Map<String, Object> parameters, final Throwable ex) {
        // Parameters can be empty when the call failed before they were built: the time is then unknown.
        Object start = parameters.get("__start_time");
        Object cost = start instanceof Number ? System.currentTimeMillis() - ((Number) start).longValue() : "?";
        this.logger.warn("{} failed after {} ms", path, cost, ex);
    }
}
