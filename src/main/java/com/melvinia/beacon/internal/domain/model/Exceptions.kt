package com.melvinia.beacon.internal.domain.model

import app.attachments.AttachmentMeta

/**
 * Attachment problems, each with the localized text to show.
 */
class FileTooLarge(message: String, val file: AttachmentMeta) : Exception(message)

class InvalidExtension(message: String, val file: AttachmentMeta) : Exception(message)

class InvalidFileLocation(message: String, val file: AttachmentMeta) : Exception(message)

class NetworkException(message: String) : Exception(message)
