/*
 * Publishing needs output and a written value equal to a positive expected value; success needs
 * exactly one updated row.
 */
package app.garratra.vspro.live

internal object GalleryPublishPolicy {
    fun shouldPublish(written: Long, expected: Long, hasOutput: Boolean): Boolean =
        hasOutput && expected > 0L && written == expected

    fun publishSucceeded(updatedRows: Int): Boolean = updatedRows == 1
}
