/*
 * Runs submitted tasks on the injected executor and reports its load, casting it to
 * ThreadPoolExecutorWrapper to read active and core thread counts.
 */
package cn.com.talrevex.service;

import cn.com.duibaboot.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;

import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ThreadPoolService {

	@Resource
	private ExecutorService executorService;

	public void submit(final Runnable runnable) {
		executorService.execute(runnable);
	}

	public int getActive() {
		return ((ThreadPoolExecutorWrapper) executorService)
				.getActiveCount();
	}

	public int getMaxThread() {
		return ((ThreadPoolExecutorWrapper) executorService)
				.getCorePoolSize();
	}

	public boolean canSubmit() {

		// With core size 8, seven active threads allow submission, while eight refuse it.
		if (getActive() >= getMaxThread()) {
			return false;
		}

		return true;
	}

}
