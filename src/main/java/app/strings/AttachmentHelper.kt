/*
 * Validates, copies, uploads and downloads attachment files through an injected file system,
 * turning failures into localized errors. uploadAttachment reads a document's metadata, checks it,
 * then copies it to a temp file whose path goes into the Attachment. toMultipartPart builds the
 * HTTP form part from a document URI. writeToTempFile streams a response body into the Beacon
 * cache directory, which clearCache empties.
 */
package app.strings

import android.net.Uri
import app.attachments.AttachmentMeta
import com.melvinia.beacon.internal.domain.model.FileTooLarge
import com.melvinia.beacon.internal.domain.model.InvalidExtension
import com.melvinia.beacon.internal.domain.model.InvalidFileLocation
import com.melvinia.beacon.internal.domain.model.NetworkException
import com.melvinia.beacon.internal.presentation.extensions.extension
import com.melvinia.beacon.internal.presentation.extensions.isValidExtension
import com.melvinia.beacon.internal.presentation.extensions.nameWithExtension
import model.Attachment
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.buffer
import okio.sink

class AttachmentHelper(
	private val fileSystem: AttachmentFileSystem,
	private val stringResolver: LocalizedStrings
) {

	/**
	 * Validation runs before the copy, so a rejected file is never copied; an IOException from the
	 * copy is reported as a NetworkException with the generic attachment error text.
	 */
	suspend fun uploadAttachment(uri: Uri): Attachment {
		val file = fileSystem.resolveDocumentFile(uri)
		validateAttachment(file)
		return try {
			Attachment(
				fileSystem.copyToTempFile(uri).toString(),
				file
			)
		} catch (exception: IOException) {
			throw NetworkException(
				stringResolver.getAttachmentErrorText()
			)
		}
	}

	/**
	 * Checks run in order (size, extension, then whether the URI points into the app's own files),
	 * and the first match decides the error.
	 */
	private fun validateAttachment(documentFileUri: AttachmentMeta) {
		try {
			when {
				// Strictly greater, so a file of exactly 10,000,000 bytes passes.
				documentFileUri.size > MAX_ATTACHMENT_SIZE_BYTES -> {
					throw FileTooLarge(
						stringResolver.getAttachmentSizeErrorText(),
						documentFileUri
					)
				}

				!documentFileUri.isValidExtension() -> {
					throw InvalidExtension(
						stringResolver.getInvalidAttachmentExtensionMessage(documentFileUri.extension()),
						documentFileUri
					)
				}

				fileSystem.isAppFileUri(documentFileUri.uri) -> {
					throw InvalidFileLocation(
						stringResolver.getAttachmentUploadError(),
						documentFileUri
					)
				}
			}
		} catch (e: FileTooLarge) {
			throw e
		} catch (e: InvalidExtension) {
			throw e
		} catch (e: InvalidFileLocation) {
			throw e
		} catch (e: Exception) {
			throw NetworkException(stringResolver.getAttachmentErrorText())
		}
	}

	fun toMultipartPart(fileUri: Uri, fileName: String?, formDataName: String = "attachments[]"): MultipartBody.Part {
		val file = fileSystem.resolveDocumentFile(fileUri)
		// A null fileName falls back to the name built from the document's metadata.
		val filename = fileName ?: file.nameWithExtension()
		// Both a missing path and a file the metadata reports as absent raise
		// FileNotFoundException naming the file.
		val filepath = fileUri.path ?: throw FileNotFoundException("Could not read attachment $filename")
		val isUnableToReadFile = !file.exists()
		if (isUnableToReadFile) throw FileNotFoundException("Could not read attachment $filename")
		val mimeType = file.type
		// The body reads from the URI's path as a local File, with the MIME type taken from the
		// document metadata.
		val requestFile = createRequestBody(filepath, mimeType)
		return MultipartBody.Part.createFormData(formDataName, filename, requestFile)
	}

	private fun createRequestBody(path: String, mimeType: String): RequestBody =
		RequestBody.create(mimeType.toMediaType(), File(path))

	fun writeToTempFile(filename: String, body: ResponseBody): File {
		val tempDir = fileSystem.getBeaconDirectory(fileSystem.getCacheDirectory())
		// Splits the name into temp-file prefix and suffix; report.pdf gives prefix report and
		// suffix .pdf, and a name with no dot gets the bare suffix ".".
		val splitFilename = if (filename.contains(".")) {
			listOf(filename.substringBeforeLast("."), filename.substringAfterLast("."))
		} else {
			listOf(filename, "")
		}
		val tempFile = File.createTempFile(splitFilename[0].padEnd(3, '_'), ".${splitFilename[1]}", tempDir)
		val source = body.source()
		val sink = tempFile.sink().buffer()

		try {
			do {
				// Copies in chunks of up to 8192 bytes, emitting each to the file, until read returns
				// -1 at end of stream.
				val bytesRead = source.read(sink.buffer, 8192)
				sink.emit()
			} while (bytesRead > -1)

			sink.flush()
		} finally {
			try {
				sink.close()
			} finally {
				source.close()
			}
		}

		return tempFile
	}

	suspend fun clearCache() {
		fileSystem.clearBeaconCache()
	}

	companion object {
		private const val MAX_ATTACHMENT_SIZE_BYTES = 10_000_000L // 10MB
	}
}
