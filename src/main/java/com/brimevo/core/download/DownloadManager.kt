package com.brimevo.core.download

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import java.util.Collections

/** Keeps the dependency downloads of this run and tells listeners each time one of them changes. */
object DownloadManager {
    enum class Status { RUNNING, COMPLETED, FAILED }

    data class Task(val id: String, val name: String, val downloaded: Long, val total: Long, val status: Status)

    sealed class Event {
        abstract val taskId: String

        data class Started(override val taskId: String) : Event()
        data class Progress(override val taskId: String) : Event()
        data class Completed(override val taskId: String) : Event()
        data class Failed(override val taskId: String, val message: String) : Event()
    }

    /** The tasks of this run by id, in the order they started. */
    private val taskMap = Collections.synchronizedMap(LinkedHashMap<String, Task>())
    private val eventFlow = MutableSharedFlow<Event>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val events: SharedFlow<Event> = eventFlow

    /** The tasks of this run, in the order they started. */
    val tasks: List<Task> get() = synchronized(taskMap) { taskMap.values.toList() }

    fun reset() {
        taskMap.clear()
    }

    fun start(id: String, name: String, total: Long = -1) {
        taskMap[id] = Task(id, name, 0, total, Status.RUNNING)
        eventFlow.tryEmit(Event.Started(id))
    }

    fun progress(id: String, downloaded: Long, total: Long) {
        taskMap.computeIfPresent(id) { _, task -> task.copy(downloaded = downloaded, total = total) }
        eventFlow.tryEmit(Event.Progress(id))
    }

    fun complete(id: String) {
        taskMap.computeIfPresent(id) { _, task -> task.copy(status = Status.COMPLETED) }
        eventFlow.tryEmit(Event.Completed(id))
    }

    fun fail(id: String, message: String) {
        taskMap.computeIfPresent(id) { _, task -> task.copy(status = Status.FAILED) }
        eventFlow.tryEmit(Event.Failed(id, message))
    }
}
