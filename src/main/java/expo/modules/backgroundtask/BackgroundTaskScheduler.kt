package expo.modules.backgroundtask

import androidx.work.WorkInfo

/**
 * Picks the WorkInfo that represents the *current* schedule state:
 * prefers the first RUNNING or ENQUEUED record and falls back to the
 * first record of any state, or null when the list is empty.
 */
internal fun selectCurrentWorkInfo(workInfos: List<WorkInfo>): WorkInfo? {
  // List order is kept within each tier, and a finished record is returned only when no record is
  // active.
  return workInfos.firstOrNull {
    it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED
  } ?: workInfos.firstOrNull()
}
