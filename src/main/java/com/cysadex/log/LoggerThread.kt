/*
 * Runs log commits on one worker thread, driven by requests merged under a shared lock. addTask
 * folds each request into at most one pending TaskEntry, where high priority overrides low but
 * never the reverse, and either starts the thread on first use or wakes it. run takes the pending
 * entry under the lock, calls the tracker's commit outside it, then marks that entry complete and
 * notifies, which releases any caller blocked in addTask. Requests that arrive during a commit
 * form a new entry for the next pass.
 */
package com.cysadex.log

class LoggerThread(private val lock: Object) : Thread("Commit Log Thread") {

    private data class TaskEntry(var task: Task) {
        var complete: Boolean = false
    }

    enum class Task {
        LOW_PRIORITY,
        HIGH_PRIORITY
    }

    private var nextTask: TaskEntry? = null

    fun addTask(newTask: Task, wait: Boolean) {
        synchronized(lock) {
            if (newTask == Task.HIGH_PRIORITY) {
                if (nextTask === null) {
                    nextTask = TaskEntry(Task.HIGH_PRIORITY)
                } else {
                    nextTask!!.task = Task.HIGH_PRIORITY
                }
                // Maximum priority lasts until run lowers it, when it sees a low-priority entry or
                // none.
                priority = Thread.MAX_PRIORITY
            } else {
                if (nextTask === null) {
                    nextTask = TaskEntry(Task.LOW_PRIORITY)
                }
            }
            // Captured before waking the worker, because run clears nextTask; waiting on this
            // reference lets the caller see completion of the entry it joined.
            val task = nextTask
            if (state == Thread.State.NEW) {
                start()
            } else {
                lock.notifyAll()
            }

            if (wait) {
                try {
                    // The loop ignores wakeups caused by other entries finishing.
                    while (!task!!.complete) {
                        lock.wait()
                    }
                } catch (e: InterruptedException) {
                    log.exception("Interrupted waiting for task to complete: ", e)
                }
            }
        }
    }

    override fun run() {
        while (true) {
            try {
                val task: TaskEntry?
                synchronized(lock) {
                    while (nextTask === null) {
                        priority = Thread.MIN_PRIORITY
                        // A timeout with no pending entry only waits again; a commit needs an
                        // entry.
                        while (nextTask === null) {
                            lock.wait(COMMIT_TIME_MS)
                        }
                    }
                    if (nextTask?.task == Task.LOW_PRIORITY) {
                        priority = Thread.MIN_PRIORITY
                    }
                    task = nextTask
                    nextTask = null
                }

                val logTracker = LoggerTracker.maybeGetInstance()
                if (logTracker !== null) {
                    logTracker.commit()
                } else {
                    log.e("No logger tracker instance present")
                }

                synchronized(lock) {
                    if (task !== null) {
                        task.complete = true
                        lock.notifyAll()
                    }
                }
            } catch (e: InterruptedException) {
                log.exception("Logging thread interrupted: ", e)
            }

        }
    }

    companion object {
        private val log = Logger(LoggerThread::class.java)
        private val COMMIT_TIME_MS: Long = 60 * 60 * 1000
    }
}
