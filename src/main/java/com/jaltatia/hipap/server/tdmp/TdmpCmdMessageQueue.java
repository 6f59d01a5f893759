/*
 * Wraps an unbounded LinkedBlockingQueue of TdmpCmdMessage so producers can post and consumers can
 * wait for, poll or take messages in FIFO order. PostMessage adds under the queue's own monitor
 * and calls notifyAll, which is what wakes both WaitMessage forms. The poll and peek methods rely
 * on the queue's internal locking instead.
 */
package com.jaltatia.hipap.server.tdmp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TdmpCmdMessageQueue {
	private LinkedBlockingQueue<TdmpCmdMessage> commandQueue = new LinkedBlockingQueue<TdmpCmdMessage>();
	private long pollTimeout = 10;
	private static final Logger logger = LoggerFactory.getLogger(TdmpCmdMessageQueue.class);
	
	public long getPollTimeout() {
		return pollTimeout;
	}

	public void setPollTimeout(long pollTimeout) {
		this.pollTimeout = pollTimeout;
	}

	/**
	 * Returns once a message is queued; PostMessage wakes the wait.
	 */
	public void WaitMessage() throws InterruptedException {
		synchronized (commandQueue) {
			while (commandQueue.isEmpty()) {
				commandQueue.wait();
			}
		}
	}

	/**
	 * Waits at most once, so it can return after the timeout or a spurious wakeup with the queue
	 * still empty, and callers must still poll. A timeout of 0 waits until notified.
	 */
	public void WaitMessage(long milliseconds) throws InterruptedException {
		synchronized (commandQueue) {
			if (commandQueue.isEmpty()) {
				commandQueue.wait(milliseconds);
			}
		}
	}

	public boolean PostMessage(TdmpCmdMessage node) throws InterruptedException{
		synchronized (commandQueue) {
			commandQueue.add(node);
			commandQueue.notifyAll();
		}
		return true;
	}

	/**
	 * Takes the head out rather than leaving it: it peeks, then removes that element. It returns
	 * null on an empty queue.
	 */
	public TdmpCmdMessage PeekMessage() {
		TdmpCmdMessage headNode = commandQueue.peek();

		if (null != headNode) {
			commandQueue.remove(headNode);
		}

		return headNode;
	}

	public TdmpCmdMessage PollMessage() {
		return commandQueue.poll();
	}

	public TdmpCmdMessage PollMessage(long timeout) {
		TdmpCmdMessage headerNode = null;
		try {
			// An interrupt is caught and reported as null, the same as a timeout. The thread's
			// interrupt flag stays cleared afterwards.
			headerNode = commandQueue.poll(timeout, TimeUnit.MILLISECONDS);
			if(null == headerNode) {
				logger.debug("headerNode == null");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			logger.error("error");
		}
		return headerNode;
	}

	public long GetMessageCnt() {
		if (null != commandQueue) {
			return commandQueue.size();
		}
		return 0;
	}

	public void Cleanup() {
		if (null != commandQueue) {
			commandQueue.clear();
		}
	}
}
