package kr.it7.moatalk.collector;

import android.content.Context;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds at most one pending share candidate, encrypted under a single key.
 */
final class PendingExternalShareStore {
    static final class Candidate {
        final String id;
        final String text;
        final String sourcePackage;
        final long capturedAt;

        Candidate(String id, String text, String sourcePackage, long capturedAt) {
            this.id = id;
            this.text = text;
            this.sourcePackage = sourcePackage;
            this.capturedAt = capturedAt;
        }
    }

    private static final String KEY = "pending_external_share";

    private PendingExternalShareStore() {}

    /**
     * Only the first http URL in the text is kept; with none, null is returned. The same URL
     * within the freshness window keeps the stored id. Otherwise a new id replaces the stored
     * candidate.
     */
    static Candidate remember(Context context, String messageText, String sourcePackage, long capturedAt) {
        String text = ExternalSharePolicy.firstHttpUrl(messageText);
        if (text.isEmpty()) return null;
        Candidate existing = load(context);
        String existingText = existing == null ? "" : existing.text;
        long existingCapturedAt = existing == null ? 0L : existing.capturedAt;
        if (text.equals(existingText)
                && ExternalSharePolicy.isFresh(existingCapturedAt, capturedAt)) return load(context);
        Candidate candidate = new Candidate(UUID.randomUUID().toString(), text,
                sourcePackage == null ? "" : sourcePackage, capturedAt);
        // save swallows failures, so the returned candidate may not be persisted.
        save(context, candidate);
        return candidate;
    }

    static Candidate load(Context context) {
        String raw = SecretStore.readEncryptedValue(context, KEY, "");
        // An empty value means nothing is stored. The plaintext preferences file is cleared here
        // too.
        if (raw.isEmpty()) {
            context.getSharedPreferences("moatalk_pending_external_share", Context.MODE_PRIVATE).edit().clear().apply();
            return null;
        }
        JSONObject value;
        try {
            value = new JSONObject(raw);
        } catch (Exception e) {
            clear(context);
            return null;
        }
        String id = value.optString("id", "");
        String text = value.optString("text", "");
        long capturedAt = value.optLong("capturedAt", 0L);
        // Unreadable, incomplete or stale data is deleted, so load never returns an expired
        // candidate.
        if (id.isEmpty() || text.isEmpty() || !ExternalSharePolicy.isFresh(capturedAt, System.currentTimeMillis())) {
            clear(context);
            return null;
        }
        return new Candidate(id, text, value.optString("sourcePackage", ""), capturedAt);
    }

    /**
     * Clears only when the id matches, so an old id cannot remove a newer candidate.
     */
    static void remove(Context context, String id) {
        Candidate candidate = load(context);
        if (candidate != null && candidate.id.equals(id)) clear(context);
    }

    static void clear(Context context) {
        SecretStore.removeEncryptedValue(context, KEY);
        context.getSharedPreferences("moatalk_pending_external_share", Context.MODE_PRIVATE).edit().clear().apply();
    }

    private static void save(Context context, Candidate candidate) {
        try {
            JSONObject value = new JSONObject()
                    .put("id", candidate.id)
                    .put("text", candidate.text)
                    .put("sourcePackage", candidate.sourcePackage)
                    .put("capturedAt", candidate.capturedAt);
            SecretStore.saveEncryptedValue(context, KEY, value.toString());
        } catch (Exception ignored) {
            // 공유 후보 저장에 실패하면 외부 URL을 평문으로 보관하지 않는다.
        }
    }
}
