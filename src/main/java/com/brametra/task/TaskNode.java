package com.brametra.task;

import android.text.TextUtils;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * A task node with its dependencies and dependents.
 *
 */
class TaskNode implements Comparable{
	private volatile int priority;
	private String name;
	private TaskManager manager;

	/** Boolean that indicates if this task is required. */
	private volatile boolean required;

	/** Direct dependencies of this THREAD_TASK. */
	private ArrayList<TaskNode> dependencies;

	/** THREAD_TASK's that depend on this THREAD_TASK. */
	private ArrayList<TaskNode> dependents;

	/** The actual code that executes the threadTask. */
	private final Callable<TaskResult> callable;

	private volatile boolean done;
	private volatile long startTime;
	private volatile long duration;

	private TaskInfoListener listener;
	private ExceptionListener errorListener;

	/**
	 * Comparison based on priority.
	 */
	@Override
	public int compareTo(final Object other) {
		// Negative when this node has the higher priority, so higher priorities sort first.
		return comparePriority((TaskNode) other);
	}

	TaskNode(TaskManager manager, String name, final Job job, String[] pres, boolean required, TaskInfoListener listener, ExceptionListener errorListener) {
		this.manager = manager;
		this.name = name;
		this.required = required;
		// Must exist before addDependencies runs, which appends to it.
		this.dependencies = new ArrayList<>();
		// Every name in pres must already be registered, or construction fails with
		// IllegalArgumentException. Null or empty names are skipped.
		this.addDependencies(pres);
		this.dependents = new ArrayList<>();
		this.callable = new Callable<TaskResult>() {
			public TaskResult call() {
				return runJob();
			}

			public TaskResult runJob(){
				ResultCode result = ResultCode.RET_SUCCESS;

				try {
					result = job.execute();
				}catch (Exception e){
					// Read when the job runs, so the assignment below the callable is visible. The
					// exception is reported and logged rather than propagated.
					if(TaskNode.this.errorListener != null){
						TaskNode.this.errorListener.onException(e);
					}
					LogManager.error("ThreadTask", e.toString());
				}

				return new TaskResult(result, TaskNode.this);
			}

		};
		this.done = false;
		this.priority = 0;
		this.duration = -1L;
		this.listener = listener;
		this.errorListener = errorListener;
	}

	/* add dependencies */
	private void addDependencies(String[] pres){
		if((pres != null) && (pres.length != 0)){
			for (int i=0;i<pres.length;i++){
				String preTask = pres[i];
				if(!TextUtils.isEmpty(preTask)){
					//Find THREAD_TASK by (are already) registered.
					TaskNode tp =  this.manager.find(preTask);
					if (tp != null) {
						//add to dependencies.
						this.addDependency(tp);
					}else{
						throw new IllegalArgumentException("Not found pre-threadTask ["+preTask+"]");
					}
				}
			}
		}
	}

	Callable<TaskResult> getCallable() {
		return this.callable;
	}

	void addDependency(TaskNode t) {
		dependencies.add(t);
		// Two-way link, so that finishing t lets notifyDependents reach this node.
		t.addDependent(this);
	}

	private synchronized void addDependent(TaskNode t) {
		this.dependents.add(t);
	}

	/**
	 * Each dependent re-checks all of its own dependencies and is submitted only once none is
	 * pending.
	 */
	synchronized void notifyDependents() {
		Iterator<TaskNode> it = dependents.iterator();
		while (it.hasNext()) {
			TaskNode t = it.next();
			t.tryRun();
		}
	}

	/**
	 * If all dependencies have been executed, run this THREAD_TASK.
	 */
	private synchronized void tryRun(){
		boolean dependenciesDone = true;
		Iterator<TaskNode> it = dependencies.iterator();
		while(it.hasNext()) {
			TaskNode next = it.next();
			if (next.isDone()) continue;
			dependenciesDone = false;
			break;
		}

		if (dependenciesDone) {
			// Submitted only when every dependency reports done; otherwise a later notification
			// retries.
			this.manager.submit(this);
		}
	}

	/**
	 * @return true if all dependencies are complete.
	 */
	synchronized boolean allDependenciesDone() {
		// A node with no dependencies counts as ready.
		boolean dependenciesDone = true;
		Iterator<TaskNode> it = dependencies.iterator();
		while(it.hasNext()) {
			TaskNode task = it.next();
			if (task.isDone()) continue;
			dependenciesDone = false;
			break;
		}
		return dependenciesDone;
	}

	//设置完成
	void setDone(boolean done){
		this.done = done;
		if(done){
			// Needs setStartTime first. Example: start 1000, done at 1250 gives a duration of 250.
			this.duration = System.currentTimeMillis() - this.startTime;
		}
	}

	boolean isDone(){
		return this.done;
	}

	String getName() { return this.name; }

	/**
	 * @return <0 if this task has the higher priority, >0 if the lower, otherwise 0
	 */
	public int comparePriority(TaskNode other) {
		// Example: priority 3 against 1 returns -1, so this node goes first.
		if(this.priority <other.priority)
			return  1;
		else if(this.priority >other.priority)
			return -1;
		else
			return 0;
	}

	//increment priority
	void incrementPriority() { this.priority++; }

	//get priority. higher value means higher priority.
	int getPriority() { return this.priority; }

	//set start time.
	void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	long getStartTime() {
		return startTime;
	}

	//get task costs duration when run completed,otherwise -1.
	long getDuration() { return this.duration; }

	boolean isRequired() { return this.required; }

	TaskInfo toInfo() {
		return new TaskInfo(this.name, this.done, this.priority, this.startTime, this.duration);
	}

	public TaskInfoListener getListener() {
		return listener;
	}
}
