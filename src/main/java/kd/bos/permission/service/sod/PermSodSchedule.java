/*
 * Generic producer-consumer scheduler. Producers enqueue with add or addAll; start runs the
 * consumer loop on the PERM_SOD pool and waits for RUNNING; finish marks production done and waits
 * for STOP. The consumer gathers elements into a set and passes them to the overridable
 * execute(Set) in batches of LIMIT, or sooner after about 60 idle seconds, handing each result to
 * result. The status field is the only signal shared between threads.
 */
package kd.bos.permission.service.sod;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.sod.PermSodRunStatus;

/**
 * 职责分离调度<br>
 *
 * @param <T> 消息类型
 */
public class PermSodSchedule<T> {

	private static final Log log = LogFactory.getLog(PermSodSchedule.class);
	// 等待队列
	private ConcurrentLinkedQueue<T> elementQueue = new ConcurrentLinkedQueue<>();
	// 调度状态
	private volatile PermSodRunStatus status;
	// 批量数量
	protected static final int LIMIT = 1000;
	// 等待时间
	private static final int WAIT_TIME = 30 * 60 * 1000 ;
	// 生产等待筛选限制数
	private static final int QUEUE_LIMIT = 100000;
	// 轮询等待时间
	private static final int SLEEP_TIME = 1000;

	/**
	 * 新增队列元素
	 */
	protected boolean addAll(Collection<T> list) {
		if (CollectionUtils.isEmpty(list)) {
			return false;
		}
		boolean added = false;
		for (T t : list) {
			if (this.add(t)) {
				added = true;
			}
		}
		return added;
	}

	/**
	 * 新增队列元素
	 */
	protected boolean add(T t) {
		// Null elements, and elements offered after a stop request, are rejected with false.
		if (!addValidate(t)) {
			return false;
		}
		try {
			// 队列数超过生产等待限制数时阻塞
			waitForQueueSpace(0);
			// 元素加入队列
			boolean offer = elementQueue.offer(t);
			if (!offer) {
				log.info("【SOD】添加多线程处理对象失败：" + t);
			}
			return true;
		} catch (Exception e) {
			log.warn("【SOD】添加多线程处理对象发生异常：" + t, e);
		}
		return false;
	}

	/**
	 * 新增元素验证
	 */
	protected boolean addValidate(T t) {
		return t != null && !isStop();
	}

	/**
	 * 等待开启任务执行通道
	 *
	 * @param times 生产等待次数
	 */
	private void waitForQueueSpace(int times) {
		// Back-pressure: the producer is held only while the queue holds at least 100000 elements.
		if (elementQueue.size() < QUEUE_LIMIT) {
			return;
		}

		if (times > 0) {
			// The first round checks without sleeping. Later rounds wait up to one second each,
			// returning early if the status is STOP or EXCEPTION or is still unset.
			wait(null, SLEEP_TIME);
		}

		// 轮询消费线程
		if (times < SLEEP_TIME) {
			times = times + 1;
			this.waitForQueueSpace(times);
		}
	}

	/**
	 * 启动调度
	 */
	protected boolean start() {
		if (beforeStart()) {
			// Returns true once the consumer sets RUNNING, STOP or EXCEPTION; returns false if
			// none arrives within 30 minutes.
			PermThreadPools.execute(this::execute, PermTaskType.PERM_SOD);
			return wait(PermSodRunStatus.RUNNING);
		}
		return false;
	}

	/**
	 * 调度开始前初始化
	 */
	protected boolean beforeStart() {
		return true;
	}

	/**
	 * 终止调度
	 */
	protected boolean finish() {
		synchronized (this) {
			// A call after the consumer has stopped or failed returns at once.
			if (status == PermSodRunStatus.STOP || status == PermSodRunStatus.EXCEPTION) {
				return true;
			}
			// FINISHED tells the consumer to drain the queue, flush and stop; the caller then waits up
			// to 30 minutes for STOP or EXCEPTION.
			status = PermSodRunStatus.FINISHED;
		}
		return wait(PermSodRunStatus.STOP);
	}

	/**
	 * 执行调度
	 */
	private void execute() {
		// 方案状态
		status = PermSodRunStatus.RUNNING;

		Set<T> params = new HashSet<>(LIMIT);
		// 60秒批量处理一次
		int commitTime = 60 * 1000;
		int currentTime = 0;
		try {
			while (!this.isStop()) {
				if (currentTime >= commitTime) {
					currentTime = 0;
					// 批量处理
					batchExecute(params);
				}

				// 队列不存在值且任务（生产者）已经完成
				if (status == PermSodRunStatus.FINISHED && elementQueue.isEmpty()) {
					if (!params.isEmpty()) {
						batchExecute(params);
					}
					break;
				}

				while (!elementQueue.isEmpty()) {
					currentTime = 0;
					// 任务不存在或被停止
					if (this.isStop()) {
						break;
					}
					T t = elementQueue.poll();
					if (t != null) {
						// The set collapses equal elements within one batch.
						params.add(t);
						if (params.size() >= LIMIT) {
							this.batchExecute(params);
						}
					} else {
						break;
					}
				}
				currentTime = currentTime + this.waitSchedule();
			}
		} catch (Exception e) {
			// On an unchecked exception the status becomes EXCEPTION so waiters return; beforeStop
			// is skipped and STOP is never set.
			synchronized (this) {
				status = PermSodRunStatus.EXCEPTION;
			}
			interruptHandle(e);
			throw e;
		}
		try {
			this.beforeStop();
		} finally {
			// STOP is set even if beforeStop throws, which releases finish.
			synchronized (this) {
				status = PermSodRunStatus.STOP;
			}
		}
	}

	/**
	 * 批处理
	 *
	 * @param params 待处理参数
	 */
	private void batchExecute(Set<T> params) {
		if (params.isEmpty()) {
			return;
		}
		// 批处理
		this.result(this.execute(params));
		// Cleared only after result returns, so the same set is reused for the next batch.
		params.clear();
	}

	/**
	 * 中断异常处理
	 */
	protected void interruptHandle(Exception e) {
	}

	/**
	 * 是否下达停止指令
	 */
	protected boolean isStop() {
		return false;
	}

	/**
	 * 统一批量处理方案
	 *
	 * @param params 待处理的参数
	 * @return 处理结果
	 */
	protected Object execute(Set<T> params) {
		return null;
	}

	/**
	 * 任务收尾工作
	 */
	protected boolean beforeStop() {
		return true;
	}

	/**
	 * 处理批处理结果
	 *
	 * @param result 调度结果
	 */
	protected boolean result(Object result) {
		return true;
	}

	/**
	 * 等待调度完成
	 *
	 * @param breakStatus 断开状态
	 */
	private boolean wait(PermSodRunStatus breakStatus) {
		// 最大等待时间
		return wait(breakStatus, WAIT_TIME);
	}

	/**
	 * 等待调度完成
	 *
	 * @param breakStatus 断开状态
	 * @param waitTime    等待时间
	 */
	private boolean wait(PermSodRunStatus breakStatus, int waitTime) {
		int current = 0;
		boolean found = false;
		while (true) {
			if (status == breakStatus || status == PermSodRunStatus.STOP || status == PermSodRunStatus.EXCEPTION) {
				found = true;
				break;
			}
			// 超过等待时间结束等待
			if (current >= waitTime) {
				break;
			}
			// Elapsed time is counted from the nominal sleep length, so the real wait is somewhat
			// longer.
			current = current + waitSchedule();
		}
		return found;
	}

	/**
	 * 轮询等待
	 *
	 * @return 等待时间
	 */
	protected static int waitSchedule() {
		return waitSchedule(SLEEP_TIME);
	}

	private static int waitSchedule(int waitTime) {
		try {
			// Interruption is swallowed, and the full nominal time is still reported.
			Thread.sleep(waitTime);
		} catch (Exception ignored) {
		}
		return waitTime;
	}
}
