/*
 * Checks that LogtoCredentialStorage encrypts a token pair into one file under noBackupFilesDir,
 * reads it back, and handles tampering and blank tokens; the keystore provider is installed before
 * each test.
 */
package cn.qualazo.logto

import cn.qualazo.keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogtoCredentialStorageTest {
  private val application = RuntimeEnvironment.getApplication()
  private val storage by lazy { LogtoCredentialStorage(application, "app-storage") }
  /**
   * single fails the test unless exactly one file ends in .credentials.
   */
  private val file get() = application.noBackupFilesDir.listFiles()!!.single { it.name.endsWith(".credentials") }

  @Before
  fun install() = AndroidKeyStoreProvider.install()

  @Test
  fun writesAnEncryptedFileAndReadsItBack() {
    storage.write("id.token", "rt_secret")
    // ISO_8859_1 maps each byte to one character, so any plaintext copy of the token would show
    // up.
    assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("rt_secret"))
    assertEquals(LogtoCredentials("id.token", "rt_secret"), storage.read())
  }

  @Test
  fun tamperedFileIsDeletedOrReportedInStrictMode() {
    storage.write("id.token", "rt_secret")
    val bytes = file.readBytes()
    // Changing the last byte alters the stored data, so reading it back fails.
    bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
    file.writeBytes(bytes)

    val strict = runCatching { storage.read(strict = true) }.exceptionOrNull() as expo.modules.kotlin.exception.CodedException
    assertEquals("ERR_LOGTO_CREDENTIAL_STORAGE", strict.code)
    // Strict mode reports the failure but keeps the file, while the lenient read below returns
    // null and deletes it.
    assertTrue(file.exists())

    assertNull(storage.read())
    assertTrue(application.noBackupFilesDir.listFiles()!!.none { it.name.endsWith(".credentials") })
  }

  @Test
  fun blankTokenPairDeletesTheFile() {
    storage.write("id.token", "rt_secret")
    // A blank refresh token counts as no credentials and removes the file.
    storage.write("id.token", " ")
    assertNull(storage.read())
    assertTrue(application.noBackupFilesDir.listFiles()!!.none { it.name.endsWith(".credentials") })
  }
}
