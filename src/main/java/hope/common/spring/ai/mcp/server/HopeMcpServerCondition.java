/*
 * Both flags must be true. spring.ai.mcp.server.enabled counts as true when unset, while
 * hope.ai.mcp.enabled counts as false when unset, so the feature must be switched on explicitly.
 */
package hope.common.spring.ai.mcp.server;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class HopeMcpServerCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        boolean springAi = context.getEnvironment().getProperty("spring.ai.mcp.server.enabled", Boolean.class, true);
        boolean hopeAi = context.getEnvironment().getProperty(HopeMcpProperties.HOPE_AI_PREFIX + ".enabled", Boolean.class, false);
        return springAi && hopeAi;
    }
}
