/*
 * Holds one process-wide fixed thread pool, created eagerly when the class loads, and runs each
 * submitted task on it.
 */
package com.dalbetix.Inc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
	
	private static final ThreadPoolManager manager = new ThreadPoolManager();
	private ExecutorService service;

	// 1.定义一个空参的私有构造方法
	private ThreadPoolManager() {
		// cpu数量
		int cpuNum = Runtime.getRuntime().availableProcessors();
		// cpu数量*20 = 线程池数量
		int threadNum = cpuNum * 20;
		// The pool has 20 threads per reported processor, so 8 processors give 160. Extra tasks
		// wait in the pool's unbounded queue.
		service = Executors.newFixedThreadPool(threadNum);
	}
	
	// 2.提供一个全局访问点
	public static ThreadPoolManager getInstance() {
		return manager;
	}
	
	/**
	 * 开启任务
	 * @param r
	 */
	public void executeTask(Runnable r) {
		service.execute(r);
	}
	
}
