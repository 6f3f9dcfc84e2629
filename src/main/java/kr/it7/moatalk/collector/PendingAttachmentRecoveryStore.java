package kr.it7.moatalk.collector;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps attachment recovery entries as one encrypted JSON array under KEY, stored newest savedAt
 * first. Methods that touch it are synchronized on the class, so each read-modify-write runs
 * alone.
 */
final class PendingAttachmentRecoveryStore {
    private static final String KEY = "pending_kakao_attachments";
    private static final String TAG = "MoatalkRecovery";
    private PendingAttachmentRecoveryStore() {}
    static synchronized void remember(Context context, String externalId, String roomName, String senderName, String text, long sentAt, KakaoAttachmentNotice.Notice notice) { remember(context, externalId, roomName, senderName, text, "", "", "", sentAt, notice); }
    static synchronized void remember(Context context, String externalId, String roomName, String senderName, String text, String replyToExternalId, String replyToSenderName, String replyToMessageText, long sentAt, KakaoAttachmentNotice.Notice notice) {
        // parse rejects an empty room name, so such a notice is skipped rather than written.
        if (externalId == null || externalId.isBlank() || roomName == null || roomName.isEmpty() || notice == null) return;
        List<PendingAttachment> values = read(context);
        PendingAttachment prior = null;
        for (PendingAttachment candidate : values) if (candidate.externalId.equals(externalId)) { prior = candidate; break; }
        // An entry already marked as reviewed non-attachment is never overwritten or revived by a
        // repeated notice.
        if (prior != null && prior.reviewedNonAttachmentAt > 0L) return;
        values.removeIf(pending -> pending.externalId.equals(externalId));
        // savedAt and the watch fields come from the prior entry, so a repeated notice keeps its
        // queue position and an armed watch. Blank reply fields fall back to the prior values
        // rather than erasing them.
        PendingAttachment incoming = new PendingAttachment(externalId, roomName, senderName, text, prefer(replyToExternalId, prior == null ? "" : prior.replyToExternalId), prefer(replyToSenderName, prior == null ? "" : prior.replyToSenderName), prefer(replyToMessageText, prior == null ? "" : prior.replyToMessageText), sentAt, notice.mediaLabel, notice.expectedCount, prior == null ? System.currentTimeMillis() : prior.savedAt, prior == null ? 0L : prior.baselineMediaId, prior == null ? 0L : prior.watchStartedAt);
        // An unchanged entry causes no write and no change event.
        if (prior != null && same(prior, incoming)) return;
        values.add(incoming);
        values.sort(Comparator.comparingLong((PendingAttachment pending) -> pending.savedAt).reversed());
        write(context, values);
        // The entry is read back after writing, and the call throws if it does not match. Callers
        // only get the change event once the entry is confirmed stored.
        PendingAttachment stored = find(context, externalId);
        if (stored == null || !same(stored, incoming)) throw new IllegalStateException("첨부 복구 intent를 durable 저장소에서 확인하지 못했습니다.");
        AttachmentRecoveryEvents.changed();
        Log.i(TAG, "첨부 복구 후보를 암호화해 저장했습니다.");
    }
    /**
     * Trims the value and falls back when it is null or blank. For example, " " with fallback "a1"
     * gives "a1", and " b " gives "b".
     */
    private static String prefer(String value, String fallback) { String safe = value == null ? "" : value.trim(); return safe.isEmpty() ? fallback : safe; }
    /**
     * Compares every field, including savedAt and the review time, so read-back checks catch any
     * field that did not persist.
     */
    private static boolean same(PendingAttachment a, PendingAttachment b) { return a.externalId.equals(b.externalId) && a.roomName.equals(b.roomName) && a.senderName.equals(b.senderName) && a.messageText.equals(b.messageText) && a.replyToExternalId.equals(b.replyToExternalId) && a.replyToSenderName.equals(b.replyToSenderName) && a.replyToMessageText.equals(b.replyToMessageText) && a.sentAt == b.sentAt && a.mediaLabel.equals(b.mediaLabel) && a.expectedCount == b.expectedCount && a.savedAt == b.savedAt && a.baselineMediaId == b.baselineMediaId && a.watchStartedAt == b.watchStartedAt && a.reviewedNonAttachmentAt == b.reviewedNonAttachmentAt; }
    /**
     * Returns only active entries, newest sentAt first. This differs from the savedAt order used
     * in storage.
     */
    static synchronized List<PendingAttachment> all(Context context) { List<PendingAttachment> values = read(context); values.removeIf(attachment -> attachment.reviewedNonAttachmentAt > 0L); values.sort(Comparator.comparingLong((PendingAttachment item) -> item.sentAt).reversed()); return values; }
    static synchronized void remove(Context context, String externalId) {
        List<PendingAttachment> values = read(context);
        // Reviewed entries cannot be removed here. The write, the check and the event happen only
        // when an active entry was dropped.
        if (values.removeIf(item -> item.externalId.equals(externalId) && item.reviewedNonAttachmentAt == 0L)) { write(context, values); if (find(context, externalId) != null) throw new IllegalStateException("첨부 복구 intent를 제거하지 못했습니다."); AttachmentRecoveryEvents.changed(); }
    }
    /**
     * Skips reviewed entries, so a reviewed id looks absent.
     */
    static synchronized PendingAttachment find(Context context, String externalId) { for (PendingAttachment value : read(context)) if (value.externalId.equals(externalId) && value.reviewedNonAttachmentAt == 0L) return value; return null; }
    /**
     * Only one active entry is watched at a time: every other active entry has its watch reset to
     * 0. A negative baseline is stored as 0. Returns null if the id is not stored, but the list is
     * still rewritten.
     */
    static synchronized PendingAttachment arm(Context context, String externalId, long baselineMediaId, long watchStartedAt) {
        List<PendingAttachment> values = read(context); List<PendingAttachment> updated = new ArrayList<>(); PendingAttachment selected = null;
        for (PendingAttachment value : values) {
            PendingAttachment next = value.reviewedNonAttachmentAt > 0L ? value : value.externalId.equals(externalId) ? value.withWatch(Math.max(0L, baselineMediaId), watchStartedAt) : value.withWatch(0L, 0L); updated.add(next); if (next.externalId.equals(externalId)) selected = next;
        } write(context, updated); return selected;
    }
    static int activeCount(List<PendingAttachment> values) { int count = 0; for (PendingAttachment value : values) if (value.reviewedNonAttachmentAt == 0L) count++; return count; }
    static synchronized List<PendingAttachment> reviewed(Context context) { List<PendingAttachment> values = read(context); values.removeIf(item -> item.reviewedNonAttachmentAt == 0L); values.sort(Comparator.comparingLong((PendingAttachment item) -> item.reviewedNonAttachmentAt).reversed()); return values; }
    /**
     * Checks the read-back list element by element in the same order, and throws on any mismatch
     * before raising the event.
     */
    static synchronized void setReviewedNonAttachment(Context context, String externalId, boolean reviewed) {
        List<PendingAttachment> updated = applyReview(read(context), externalId, reviewed, System.currentTimeMillis());
        write(context, updated); List<PendingAttachment> readBack = read(context);
        if (readBack.size() != updated.size()) throw new IllegalStateException("첨부 확인 결과를 저장하지 못했습니다."); for (int index = 0; index < updated.size(); index++) if (!same(updated.get(index), readBack.get(index))) throw new IllegalStateException("첨부 확인 결과를 저장하지 못했습니다."); AttachmentRecoveryEvents.changed();
    }
    /**
     * Works on a copy and leaves source unchanged. It returns early when the state already
     * matches. Marking as reviewed needs now > 0, because 0 means unreviewed. Unmarking also
     * clears the watch. An unknown id throws.
     */
    static List<PendingAttachment> applyReview(List<PendingAttachment> source, String externalId, boolean reviewed, long now) { List<PendingAttachment> values = new ArrayList<>(source); for (int i=0;i<values.size();i++) { PendingAttachment value = values.get(i); if (!value.externalId.equals(externalId)) continue; boolean current = value.reviewedNonAttachmentAt > 0L; if (current == reviewed) return values; if (reviewed && now <= 0L) throw new IllegalArgumentException("확인 시각이 올바르지 않습니다."); PendingAttachment updated = value.withReview(reviewed ? now : 0L); values.set(i, reviewed ? updated : updated.withWatch(0L, 0L)); return values; } throw new IllegalStateException("첨부 확인 항목을 찾지 못했습니다."); }
    /**
     * A null strict read means there is no encrypted value yet. Any plaintext list in preferences
     * (default "[]") is then encrypted, verified, and only then removed. A failure at any step
     * throws rather than returning an empty list.
     */
    private static List<PendingAttachment> read(Context context) {
        try {
            String value = SecretStore.readEncryptedValueStrict(context, KEY, null);
            if (value == null) { value = CollectorSettings.preferences(context).getString(KEY, "[]"); if (value == null) value = "[]"; SecretStore.saveEncryptedValue(context, KEY, value); if (!value.equals(SecretStore.readEncryptedValueStrict(context, KEY, null)) || !CollectorSettings.preferences(context).edit().remove(KEY).commit()) throw new IllegalStateException("첨부 복구 intent migration에 실패했습니다."); }
            return parse(value);
        } catch (Exception exception) { throw new IllegalStateException("첨부 복구 후보를 읽지 못했습니다.", exception); }
    }
    /**
     * Strict parsing: a non-object item, an empty id or room name, savedAt <= 0, or a duplicate id
     * rejects the whole list. A null value is parsed as "" and therefore fails.
     */
    static List<PendingAttachment> parse(String value) {
        try { JSONArray entries = new JSONArray(value == null ? "" : value); List<PendingAttachment> values = new ArrayList<>(); Set<String> ids = new HashSet<>(); for (int i=0;i<entries.length();i++) { JSONObject object = entries.optJSONObject(i); if (object == null) throw new IllegalStateException("첨부 복구 intent 항목이 JSON 객체가 아닙니다."); PendingAttachment attachment = PendingAttachment.fromJson(object); if (attachment == null || attachment.externalId.isEmpty() || attachment.roomName.isEmpty() || attachment.savedAt <= 0L) throw new IllegalStateException("첨부 복구 intent 항목이 손상되었습니다."); if (!ids.add(attachment.externalId)) throw new IllegalStateException("첨부 복구 intent identity가 중복되었습니다."); values.add(attachment); } return values; }
        catch (Exception exception) { throw new IllegalStateException("첨부 복구 intent JSON이 손상되었습니다.", exception); }
    }
    private static void write(Context context, List<PendingAttachment> values) {
        // Every save also deletes any plaintext copy from preferences. A failed delete counts as a
        // failed write.
        JSONArray entries = new JSONArray(); try { for (PendingAttachment value : values) entries.put(value.toJson()); SecretStore.saveEncryptedValue(context, KEY, entries.toString()); if (!CollectorSettings.preferences(context).edit().remove(KEY).commit()) throw new IllegalStateException("평문 첨부 복구 intent를 제거하지 못했습니다."); }
        catch (Exception exception) { throw new IllegalStateException("첨부 복구 후보 암호화 저장에 실패했습니다.", exception); }
    }
    /**
     * Immutable entry. reviewedNonAttachmentAt is 0 while the entry is active and holds the review
     * time once marked.
     */
    static final class PendingAttachment {
        final String externalId; final String roomName; final String senderName; final String messageText; final String replyToExternalId; final String replyToSenderName; final String replyToMessageText; final long sentAt; final String mediaLabel; final int expectedCount; final long savedAt; final long baselineMediaId; final long watchStartedAt; final long reviewedNonAttachmentAt;
        /**
         * Entries built outside this class always start unreviewed.
         */
        PendingAttachment(String externalId, String roomName, String senderName, String messageText, String replyToExternalId, String replyToSenderName, String replyToMessageText, long sentAt, String mediaLabel, int expectedCount, long savedAt, long baselineMediaId, long watchStartedAt) { this(externalId, roomName, senderName, messageText, replyToExternalId, replyToSenderName, replyToMessageText, sentAt, mediaLabel, expectedCount, savedAt, baselineMediaId, watchStartedAt, 0L); }
        private PendingAttachment(String externalId, String roomName, String senderName, String messageText, String replyToExternalId, String replyToSenderName, String replyToMessageText, long sentAt, String mediaLabel, int expectedCount, long savedAt, long baselineMediaId, long watchStartedAt, long reviewedNonAttachmentAt) { this.externalId = externalId; this.roomName = roomName; this.senderName = senderName; this.messageText = messageText; this.replyToExternalId = replyToExternalId; this.replyToSenderName = replyToSenderName; this.replyToMessageText = replyToMessageText; this.sentAt = sentAt; this.mediaLabel = mediaLabel; this.expectedCount = expectedCount; this.savedAt = savedAt; this.baselineMediaId = baselineMediaId; this.watchStartedAt = watchStartedAt; this.reviewedNonAttachmentAt = reviewedNonAttachmentAt; }
        PendingAttachment withWatch(long baselineMediaId, long watchStartedAt) { return new PendingAttachment(externalId, roomName, senderName, messageText, replyToExternalId, replyToSenderName, replyToMessageText, sentAt, mediaLabel, expectedCount, savedAt, baselineMediaId, watchStartedAt, reviewedNonAttachmentAt); }
        JSONObject toJson() throws Exception { return new JSONObject().put("externalId", externalId).put("roomName", roomName).put("senderName", senderName).put("messageText", messageText).put("replyToExternalId", replyToExternalId).put("replyToSenderName", replyToSenderName).put("replyToMessageText", replyToMessageText).put("sentAt", sentAt).put("mediaLabel", mediaLabel).put("expectedCount", expectedCount).put("savedAt", savedAt).put("baselineMediaId", baselineMediaId).put("watchStartedAt", watchStartedAt).put("reviewedNonAttachmentAt", reviewedNonAttachmentAt); }
        /**
         * expectedCount is clamped to 1..30, so 0 becomes 1 and 45 becomes 30. A negative review
         * time becomes 0.
         */
        static PendingAttachment fromJson(JSONObject object) { if (object == null) return null; return new PendingAttachment(object.optString("externalId", ""), object.optString("roomName", ""), object.optString("senderName", ""), object.optString("messageText", ""), object.optString("replyToExternalId", ""), object.optString("replyToSenderName", ""), object.optString("replyToMessageText", ""), object.optLong("sentAt", 0L), object.optString("mediaLabel", "파일"), Math.min(Math.max(object.optInt("expectedCount", 1), 1), 30), object.optLong("savedAt", 0L), object.optLong("baselineMediaId", 0L), object.optLong("watchStartedAt", 0L), Math.max(0L, object.optLong("reviewedNonAttachmentAt", 0L))); }
        PendingAttachment withReview(long reviewedAt) { return new PendingAttachment(externalId, roomName, senderName, messageText, replyToExternalId, replyToSenderName, replyToMessageText, sentAt, mediaLabel, expectedCount, savedAt, baselineMediaId, watchStartedAt, Math.max(0L, reviewedAt)); }
        /**
         * Only the exact labels "사진" and "동영상" narrow the filter. Any other label matches all
         * types.
         */
        String mimeFilter() { return "사진".equals(mediaLabel) ? "image/*" : "동영상".equals(mediaLabel) ? "video/*" : "*/*"; }
    }
}
