/*
 * Backs up chat threads from the API. For each thread it loads the messages, writes them as one
 * pretty-printed JSON file into the shared messages folder and sends the same document to the
 * comms ingest endpoint. It then writes a manifest indexing every thread file, under two file
 * names. Progress and the outcome go to SyncActivityTracker under the "messages" key and are also
 * reported through reportSyncDomain. An exception at any step stops the remaining threads and
 * produces a failed result with a count of 0.
 */
package cz.pelvimex.ai.backup

import android.content.Context
import cz.pelvimex.ai.data.api.ChatMessage
import cz.pelvimex.ai.data.api.ChatThread
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.sync.SyncActivityTracker
import cz.pelvimex.ai.sync.SyncDomainResult
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object MessageBackupEngine {

    fun backupHiroChatThreads(
        context: Context,
        api: MobileApi,
        deviceId: String,
        threadLimit: Int = 30,
    ): SyncDomainResult {
        // Paired with end in the finally block, so the tracker is closed on every path, including
        // the early return for an empty list.
        SyncActivityTracker.begin("messages", "Záloha zpráv", "SENTRA chat vlákna")
        return try {
            val threads = api.listThreads(threadLimit)
            // No threads still counts as success with 0 messages, but no manifest is written, so a
            // manifest from an earlier run stays in the folder.
            if (threads.isEmpty()) {
                val msg = "Žádná SENTRA vlákna k zálohování"
                SyncActivityTracker.recordResult("messages", true, msg)
                api.reportSyncDomain(deviceId, "messages", true, 0, msg)
                return SyncDomainResult("messages", true, msg, 0)
            }

            // One timestamp is shared by every thread document, index entry and the manifest, so
            // all files from one run carry the same backed_up_at.
            val backupTime = Instant.now().toString()
            val index = JSONArray()
            var totalMessages = 0

            threads.forEachIndexed { position, thread ->
                val messages = api.loadThread(thread.id)
                val threadDoc = buildThreadDocument(thread, messages, backupTime)
                // Ids that sanitize to the same token overwrite each other, because writeTextFile
                // first deletes a same-named file; "a/b" and "a:b" both become thread_a_b.json.
                val file = "thread_${sanitizeFileToken(thread.id)}.json"
                UserVisibleStorage.writeTextFile(
                    context,
                    UserVisibleStorage.MESSAGES_REL_PATH,
                    file,
                    "application/json",
                    threadDoc.toString(2),
                )
                // Runs after the local write, so if ingest throws, this thread's file is already
                // on disk but has no index entry and no manifest is written.
                api.commsIngest(
                    deviceId,
                    "hiro_android_chat_backup",
                    buildIngestPayload(thread, messages, backupTime),
                )
                totalMessages += messages.size
                index.put(
                    JSONObject()
                        .put("thread_id", thread.id)
                        .put("thread_title", thread.title)
                        .put("file", file)
                        .put("message_count", messages.size)
                        .put("backed_up_at", backupTime),
                )
                // Example: with 3 threads, after the second one pct = 2*100/3 = 66 through integer
                // division, and the last one gives 100.
                val pct = ((position + 1) * 100) / threads.size.coerceAtLeast(1)
                SyncActivityTracker.update(
                    "messages",
                    "${position + 1}/${threads.size} vláken · $totalMessages zpráv",
                    pct,
                )
            }

            val manifest = JSONObject()
                .put("kind", "hiro_message_backup_manifest")
                .put("platform", "android-compose")
                .put("backed_up_at", backupTime)
                .put("thread_count", threads.size)
                .put("message_count", totalMessages)
                .put("folder", UserVisibleStorage.MESSAGES_REL_PATH)
                .put("threads", index)

            UserVisibleStorage.writeTextFile(
                context,
                UserVisibleStorage.MESSAGES_REL_PATH,
                "manifest.json",
                "application/json",
                manifest.toString(2),
            )
            // The same manifest content is stored a second time under a fixed name.
            UserVisibleStorage.writeTextFile(
                context,
                UserVisibleStorage.MESSAGES_REL_PATH,
                "posledni_zaloha.json",
                "application/json",
                manifest.toString(2),
            )

            val folderLabel = UserVisibleStorage.userVisiblePathLabel(UserVisibleStorage.MESSAGES_REL_PATH)
            val summary =
                "Záloha zpráv: ${threads.size} vláken · $totalMessages zpráv · $folderLabel"
            SyncActivityTracker.recordResult("messages", true, summary)
            api.reportSyncDomain(
                deviceId,
                "messages",
                true,
                totalMessages,
                summary,
            )
            SyncDomainResult("messages", true, summary, totalMessages)
        } catch (exc: Exception) {
            // A null or blank exception message falls back to a generic failure text.
            val msg = exc.message?.takeIf { it.isNotBlank() } ?: "Záloha zpráv selhala"
            SyncActivityTracker.recordResult("messages", false, msg)
            api.reportSyncDomain(
                deviceId,
                "messages",
                false,
                0,
                msg,
                msg,
            )
            SyncDomainResult("messages", false, msg, 0)
        } finally {
            SyncActivityTracker.end("messages")
        }
    }

    /**
     * Null createdAt or updatedAt become empty strings, so every key is always present; messages
     * keep the order the API returned.
     */
    private fun buildThreadDocument(
        thread: ChatThread,
        messages: List<ChatMessage>,
        backedAt: String,
    ): JSONObject {
        val msgs = JSONArray()
        messages.forEach { msg ->
            msgs.put(
                JSONObject()
                    .put("id", msg.id)
                    .put("role", msg.role)
                    .put("text", msg.text)
                    .put("created_at", msg.createdAt ?: ""),
            )
        }
        return JSONObject()
            .put("kind", "hiro_chat_backup")
            .put("platform", "android-compose")
            .put("thread_id", thread.id)
            .put("thread_title", thread.title)
            .put("thread_updated_at", thread.updatedAt ?: "")
            .put("backed_up_at", backedAt)
            .put("messages", msgs)
    }

    /**
     * The ingest payload is exactly the document written to the thread file.
     */
    private fun buildIngestPayload(
        thread: ChatThread,
        messages: List<ChatMessage>,
        backedAt: String,
    ): JSONObject = buildThreadDocument(thread, messages, backedAt)

    /**
     * Keeps only letters, digits, dot, underscore and hyphen and caps the result at 64 characters;
     * " ab/cd " becomes "ab_cd". The "thread" fallback applies only to empty or whitespace-only
     * ids, because replacement never removes characters.
     */
    private fun sanitizeFileToken(raw: String): String =
        raw.trim()
            .replace(Regex("[^a-zA-Z0-9._-]"), "_")
            .take(64)
            .ifBlank { "thread" }
}
