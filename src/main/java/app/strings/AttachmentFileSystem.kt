package app.strings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.attachments.AttachmentMeta
import com.melvinia.beacon.internal.presentation.extensions.extension
import com.melvinia.beacon.internal.presentation.extensions.isContentScheme
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AttachmentFileSystem constructor(
    private val context: Context,
    private val permissionHelper: UriPermissionHelper
) {
    fun isAppFileUri(uri: Uri): Boolean {
        return uri.toString().startsWith(fileUriPrefix)
    }

    private val fileUriPrefix: String
        get() =
            StringBuilder()
                .apply {
                    val packagePath = context.filesDir.parentFile?.parent
                    packagePath?.let { path ->
                        this.append("file://")
                        this.append(path)
                    }
                }.toString()

    private val filesDirectory: File
        get() = context.filesDir

    fun getCacheDirectory(): File = context.cacheDir

    @Throws(FileNotFoundException::class)
    fun resolveDocumentFile(documentUri: Uri): AttachmentMeta {
        // Content URIs go to AttachmentMeta.fromSingleUri. Any other scheme is treated as a plain
        // file path, and a URI with no path throws FileNotFoundException.
        val path = documentUri.path
        return when {
            documentUri.isContentScheme() -> {
                AttachmentMeta.fromSingleUri(context, documentUri)
            }
            path == null -> throw FileNotFoundException("Not found: $documentUri")
            else -> {
                AttachmentMeta.fromFile(File(path))
            }
        }
    }

    @Throws(IOException::class)
    suspend fun copyToTempFile(uri: Uri): Uri =
        withContext(Dispatchers.IO) {
            // A refused grant is only logged, so resolving and copying go ahead either way.
            permissionHelper.takePersistablePermission(uri)
            val documentFile = resolveDocumentFile(uri)
            // A null uri on the AttachmentMeta makes this block yield null. The trailing elvis
            // then turns that into the same IOException as a failed copy.
            if (documentFile.uri != null) {
                try {
                    // The temp file keeps the source extension, so a .pdf document becomes
                    // hs_<random>.pdf in the beacon folder.
                    val destination =
                        File.createTempFile(
                            "hs_",
                            ".${documentFile.extension()}",
                            getBeaconDirectory(filesDirectory),
                        )

                    documentFile.copyTo(destination)
                    Uri.fromFile(destination)
                } catch (e: Exception) {
                    throw IOException("Exception copying content to file")
                }
            } else {
                null
            }
        } ?: throw IOException("Exception copying content to file")

    /**
     * Creates the folder only if it is missing. mkdir makes just the last level, so parentFolder
     * must already exist.
     */
    fun getBeaconDirectory(parentFolder: File = filesDirectory): File {
        val beaconDirectory = File(parentFolder, "beacon/")
        if (!beaconDirectory.exists()) {
            beaconDirectory.mkdir()
        }

        return beaconDirectory
    }

    /**
     * Deletes only the direct children of beacon/, and File.delete does nothing to non-empty
     * subfolders. Returns the folder, which is created first if it is missing.
     */
    suspend fun clearBeaconCache(parentFolder: File = filesDirectory): File =
        withContext(Dispatchers.IO) {
            val beaconDirectory =
                File(parentFolder, "beacon/").apply {
                    mkdir()
                }

            beaconDirectory.listFiles()?.forEach {
                it.delete()
            }

            beaconDirectory
        }

    companion object {
        fun createOpenFileIntent(
            context: Context,
            attachment: File
        ): Intent {
            // The authority is the package name plus .hs.beacon.attachmentsProvider. It has to
            // match a FileProvider declared with that authority, or getUriForFile throws.
            val uri =
                FileProvider.getUriForFile(
                    context,
                    "${context.applicationContext.packageName}.hs.beacon.attachmentsProvider",
                    attachment
                )

            val mimeType: String? =
                MimeTypeMap
                    .getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))

            val intent =
                Intent(Intent.ACTION_VIEW).apply {
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP

                    // The read grant lets the receiving app open the content URI without its own
                    // storage access.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

            if (mimeType.isNullOrEmpty()) {
                intent.setDataAndType(uri, "*/*")
            } else {
                intent.setDataAndType(uri, mimeType)
            }

            return intent
        }
    }
}
