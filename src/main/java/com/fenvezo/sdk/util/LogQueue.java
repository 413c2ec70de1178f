/*
 * Buffers log strings in one shared queue bounded at 5000 entries, guarded by a single
 * ReentrantLock with notFull and notEmpty conditions. push blocks while the queue is full; take
 * blocks until at least one entry exists, then drains all entries at once.
 */
package com.fenvezo.sdk.util;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @Title： 读写日志线程锁资源
 * @Description: 读写日志线程锁资源
 */
public class LogQueue {
	private static LogQueue instance;
	private LinkedList<String> logs = new LinkedList<String>();
    private Lock lock = new ReentrantLock();
    private Condition notFull = lock.newCondition();
    private Condition notEmpty = lock.newCondition();
    private LogQueue(){
    	
    }
    static{
    	instance = new LogQueue();
    }
    public static LogQueue getInstance(){
    	return instance;
    }
    
	public void push(String log){
		lock.lock(); 
		try{
			// Looped so that a wakeup rechecks the size before adding.
			while(logs.size()==5000){
				notFull.await();
			}
			logs.addLast(log);
			notEmpty.signal();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}finally{
			lock.unlock();
		}

	}
	
	public boolean isEmpty(){
		if(logs==null||logs.size()==0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * If interrupted while waiting, this returns an empty list and leaves the queue untouched.
	 */
	public LinkedList<String> take(){
		LinkedList<String> result = new LinkedList<String>();
		lock.lock(); 
		try{
			while(logs.size()==0){
				notEmpty.await();
			}
			result.addAll(logs);
			logs.clear();
			notFull.signal();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally{
			lock.unlock();
		}
		return result;
	}
}
