/*
 * Scheduled job whose execute ignores its request context and parameter map and only calls
 * PermCommonUtil.getPermControlTypeOptimize, discarding whatever it returns.
 */
package kd.bos.permission.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.schedule.executor.AbstractTask;

public class PermEntUpFailRetryTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PermEntUpFailRetryTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        try {
            PermCommonUtil.getPermControlTypeOptimize();
        } catch (Exception e) {
            // Any failure is logged as a warning and rethrown as an unchecked RuntimeException, so
            // the scheduler sees the run fail.
            log.warn("PermEntUpFailRetryTask_execute_error.", e);
            throw new RuntimeException(e);
        }

    }

}
