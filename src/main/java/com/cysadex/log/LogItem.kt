/*
 * Holds one log entry. reuse overwrites it in place and returns the same instance, so one object
 * can be refilled instead of reallocated.
 */
package com.cysadex.log

class LogItem {
    var timestamp: Long = 0
        private set
    var level: Int = 0
        private set
    /**
     * Only pid has a public setter. Every other field changes only through reuse.
     */
    var pid: Long = 0
    var tid: Int = 0
        private set
    var jtid: Long = 0
        private set

    var tag: String = ""
        private set
    var message: String = ""
        private set

    fun reuse(timestamp: Long, level: Int, tag: String, message: String, tid: Int, jtid: Long, pid: Long): LogItem {
        this.timestamp = timestamp
        this.level = level
        this.tag = tag
        this.message = message
        this.tid = tid
        this.jtid = jtid
        this.pid = pid
        return this
    }
}
