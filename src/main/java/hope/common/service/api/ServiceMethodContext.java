package hope.common.service.api;

/**
 * Names a service method; prints as service.method.
 */
public class ServiceMethodContext {

    protected final String service;
    protected final String method;

    public ServiceMethodContext(final String service, final String method) {
        this.service = service;
        this.method  = method;
    }

    @Override
    public String toString() {
        return this.service + "." + this.method;
    }
}
