/*
 * Stand-in for the host platform: the tracer; spans collect nothing.
 */
package kd.bos.dataentity.trace;

public class EntityTracer {

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
