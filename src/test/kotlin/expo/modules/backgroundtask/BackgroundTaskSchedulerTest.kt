/*
 * Checks selectCurrentWorkInfo on WorkManager records: the first enqueued or running record in
 * list order wins, a finished record is returned only when no record is active, and an empty list
 * gives null.
 */
package expo.modules.backgroundtask

import androidx.work.Data
import androidx.work.WorkInfo
import java.util.UUID
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class BackgroundTaskSchedulerTest {
  private fun work(state: WorkInfo.State) = WorkInfo(UUID.randomUUID(), state, setOf("task"), Data.EMPTY, Data.EMPTY, 0, 0)

  @Test
  fun theFirstActiveRecordWinsThenTheFirstOfAny() {
    val done = work(WorkInfo.State.SUCCEEDED)
    val enqueued = work(WorkInfo.State.ENQUEUED)
    val running = work(WorkInfo.State.RUNNING)
    assertSame(enqueued, selectCurrentWorkInfo(listOf(done, enqueued, running)))
    assertSame(running, selectCurrentWorkInfo(listOf(done, running, enqueued)))
    assertSame(done, selectCurrentWorkInfo(listOf(done, work(WorkInfo.State.CANCELLED))))
    assertNull(selectCurrentWorkInfo(emptyList()))
  }
}
