/*
 * Checks PendingAttachmentRecoveryStore through its static API against a Robolectric application
 * context. The tests cover ordering, merging of repeated notices, arming, review marking,
 * migration of the old plaintext list, rejection of damaged stored lists, and the absence of
 * plaintext in any preference file. A listener registered before each test and removed after it
 * counts change events, so assertions on that count fix which calls notify and which stay silent.
 */
package kr.it7.moatalk.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.it7.moatalk.collector.PendingAttachmentRecoveryStore.PendingAttachment;

@RunWith(RobolectricTestRunner.class)
public class PendingAttachmentRecoveryStoreTest {
    /**
     * The same key names the old plaintext list in CollectorSettings and the encrypted list in
     * SecretStore, and the migration and damage tests write under it directly.
     */
    private static final String KEY = "pending_kakao_attachments";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * AttachmentRecoveryEvents runs listeners on the caller's thread, so the count is already
     * current when a store call returns.
     */
    private final AtomicInteger changes = new AtomicInteger();
    private final Runnable listener = changes::incrementAndGet;

    @Before public void listen() { AttachmentRecoveryEvents.register(listener); }
    @After public void stopListening() { AttachmentRecoveryEvents.unregister(listener); }

    /**
     * Every field is fixed except the id and sentAt, which are the only inputs ordering and
     * merging depend on.
     */
    private void remember(String id, long sentAt) { PendingAttachmentRecoveryStore.remember(context, id, "가족방", "엄마", "사진을 보냈습니다.", sentAt, new KakaoAttachmentNotice.Notice("사진", 2)); }
    private static List<String> ids(List<PendingAttachment> values) { return values.stream().map(value -> value.externalId).toList(); }

    @Test public void remembersAndListsNewestSentFirst() {
        remember("old", 100L);
        PendingAttachmentRecoveryStore.remember(context, "new", "회사방", "팀장", "답장", "old", "엄마", "원문", 200L, new KakaoAttachmentNotice.Notice("동영상", 3));
        // Entries are ordered by sentAt, newest first: "new" at 200 comes before "old" at 100.
        assertEquals(List.of("new", "old"), ids(PendingAttachmentRecoveryStore.all(context)));
        PendingAttachment found = PendingAttachmentRecoveryStore.find(context, "new");
        assertEquals("동영상", found.mediaLabel); assertEquals(3, found.expectedCount);
        assertEquals(List.of("old", "엄마", "원문"), List.of(found.replyToExternalId, found.replyToSenderName, found.replyToMessageText));
    }

    /**
     * A later notice without reply fields updates the message text but keeps the earlier reply
     * fields and savedAt.
     */
    @Test public void repeatedNoticeKeepsReplyFieldsAndSavedAt() {
        PendingAttachmentRecoveryStore.remember(context, "m", "가족방", "엄마", "사진", "r", "아빠", "원문", 100L, new KakaoAttachmentNotice.Notice("사진", 1));
        long savedAt = PendingAttachmentRecoveryStore.find(context, "m").savedAt;
        PendingAttachmentRecoveryStore.remember(context, "m", "가족방", "엄마", "사진 2장", 100L, new KakaoAttachmentNotice.Notice("사진", 2));
        PendingAttachment found = PendingAttachmentRecoveryStore.find(context, "m");
        assertEquals("사진 2장", found.messageText); assertEquals("원문", found.replyToMessageText); assertEquals(savedAt, found.savedAt);
        // Two remember calls that change the entry give two events; the third, identical call
        // gives none.
        assertEquals(2, changes.get());
        PendingAttachmentRecoveryStore.remember(context, "m", "가족방", "엄마", "사진 2장", 100L, new KakaoAttachmentNotice.Notice("사진", 2));
        assertEquals(2, changes.get());
    }

    @Test public void noticeWithoutRoomNameLeavesStoreReadable() {
        remember("a", 100L);
        // A notice with an empty or a null room name is not stored, and all() still returns only
        // "a" instead of failing.
        for (String room : new String[] {"", null}) PendingAttachmentRecoveryStore.remember(context, "b", room, "엄마", "사진", 200L, new KakaoAttachmentNotice.Notice("사진", 1));
        assertEquals(List.of("a"), ids(PendingAttachmentRecoveryStore.all(context)));
    }

    @Test public void removeDropsActiveEntryOnly() {
        remember("a", 100L);
        PendingAttachmentRecoveryStore.remove(context, "unknown");
        // Removing an unknown id fires no event, so the count stays at 1 from remember.
        assertEquals(1, changes.get());
        PendingAttachmentRecoveryStore.remove(context, "a");
        assertTrue(PendingAttachmentRecoveryStore.all(context).isEmpty()); assertEquals(2, changes.get());
    }

    @Test public void armWatchesOneEntryAtATime() {
        remember("a", 100L); remember("b", 200L);
        PendingAttachment armed = PendingAttachmentRecoveryStore.arm(context, "a", -5L, 1000L);
        // A negative baseline of -5 is stored as 0.
        assertEquals(0L, armed.baselineMediaId); assertEquals(1000L, armed.watchStartedAt);
        PendingAttachmentRecoveryStore.arm(context, "b", 7L, 2000L);
        // Arming "b" clears the watch on "a", leaving at most one armed entry.
        assertEquals(0L, PendingAttachmentRecoveryStore.find(context, "a").watchStartedAt);
        assertEquals(7L, PendingAttachmentRecoveryStore.find(context, "b").baselineMediaId);
        // Arming an unknown id returns null rather than throwing.
        assertNull(PendingAttachmentRecoveryStore.arm(context, "unknown", 1L, 1L));
    }

    @Test public void reviewHidesEntryUntilUnmarked() {
        remember("a", 100L);
        PendingAttachmentRecoveryStore.arm(context, "a", 5L, 1000L);
        PendingAttachmentRecoveryStore.setReviewedNonAttachment(context, "a", true);
        // A repeated notice for a reviewed entry does not bring it back into all().
        remember("a", 100L);
        assertTrue(PendingAttachmentRecoveryStore.all(context).isEmpty());
        assertEquals(List.of("a"), ids(PendingAttachmentRecoveryStore.reviewed(context)));
        assertEquals(2, changes.get());
        PendingAttachmentRecoveryStore.setReviewedNonAttachment(context, "a", false);
        // Unmarking returns the entry with its earlier watch cleared.
        assertEquals(0L, PendingAttachmentRecoveryStore.find(context, "a").watchStartedAt);
        // Unlike arm, review marking of an unknown id throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> PendingAttachmentRecoveryStore.setReviewedNonAttachment(context, "unknown", true));
    }

    @Test public void migratesPlaintextListAndRemovesIt() throws Exception {
        String list = "[" + new JSONObject().put("externalId", "a").put("roomName", "가족방").put("savedAt", 5L) + "]";
        CollectorSettings.preferences(context).edit().putString(KEY, list).commit();
        assertEquals(List.of("a"), ids(PendingAttachmentRecoveryStore.all(context)));
        // After one read the plaintext list is gone from CollectorSettings and kept in SecretStore
        // unchanged.
        assertFalse(CollectorSettings.preferences(context).contains(KEY));
        assertEquals(list, SecretStore.readEncryptedValueStrict(context, KEY, null));
    }

    @Test public void damagedListThrowsInsteadOfEmptying() throws Exception {
        JSONObject valid = new JSONObject().put("externalId", "a").put("roomName", "가족방").put("savedAt", 5L);
        // There are four damaged lists: a duplicated id, an empty roomName, a savedAt of 0, and an
        // element that is not an object. Each must make all() throw rather than return an empty
        // list.
        for (String list : new String[] {"[" + valid + "," + valid + "]", "[" + new JSONObject(valid.toString()).put("roomName", "") + "]", "[" + new JSONObject(valid.toString()).put("savedAt", 0L) + "]", "[1]"}) {
            SecretStore.saveEncryptedValue(context, KEY, list);
            assertThrows(list, IllegalStateException.class, () -> PendingAttachmentRecoveryStore.all(context));
        }
        // A raw string is written into SecretStore's values file without encryption, and the
        // resulting decryption failure must also surface as IllegalStateException.
        context.getSharedPreferences("moatalk_secret_values", Context.MODE_PRIVATE).edit().putString(KEY, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertThrows(IllegalStateException.class, () -> PendingAttachmentRecoveryStore.all(context));
    }

    @Test public void noPreferencesFileHoldsPlaintext() throws Exception {
        remember("a", 100L);
        PendingExternalShareStore.remember(context, "https://a.example/secret", "com.example.chat", System.currentTimeMillis());
        // Every preferences file is scanned, whichever store created it, for the room name, the
        // message text and the shared link's host.
        File[] files = new File(context.getDataDir(), "shared_prefs").listFiles();
        assertTrue(files.length >= 2);
        for (File file : files) {
            String content = Files.readString(file.toPath());
            for (String secret : new String[] {"가족방", "사진을 보냈습니다.", "a.example"}) assertFalse(file + " holds " + secret, content.contains(secret));
        }
    }

    @Test public void mimeFilterNarrowsOnlyPhotoAndVideo() throws Exception {
        assertEquals("image/*", PendingAttachment.fromJson(new JSONObject().put("mediaLabel", "사진")).mimeFilter());
        assertEquals("video/*", PendingAttachment.fromJson(new JSONObject().put("mediaLabel", "동영상")).mimeFilter());
        assertEquals("*/*", PendingAttachment.fromJson(new JSONObject().put("mediaLabel", "파일")).mimeFilter());
    }
}
