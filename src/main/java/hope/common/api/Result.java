package hope.common.api;

import java.util.List;

/**
 * A service's answer; its errors, when any, say why the call failed.
 */
public class Result {

    protected List<String> errors;

    public List<String> getErrors() {
        return this.errors;
    }

    public Result setErrors(List<String> errors) {
        this.errors = errors;
        return this;
    }
}
