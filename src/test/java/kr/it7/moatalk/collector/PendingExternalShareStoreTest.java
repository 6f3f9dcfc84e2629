/*
 * Checks PendingExternalShareStore, which holds a single shared-link candidate. Only the first
 * http or https URL of the shared text is kept. Sharing the same URL again keeps the candidate's
 * id, and a different URL replaces the candidate. load returns null once the candidate is stale,
 * cleared or unreadable.
 */
package kr.it7.moatalk.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.it7.moatalk.collector.PendingExternalShareStore.Candidate;

@RunWith(RobolectricTestRunner.class)
public class PendingExternalShareStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * now is fixed once per test so every timestamp in a test relates to the same moment.
     */
    private final long now = System.currentTimeMillis();

    @Test public void remembersFirstHttpUrlAndKeepsIdWhileFresh() {
        Candidate first = PendingExternalShareStore.remember(context, "이거 봐 https://a.example/x 그리고 http://b.example", "com.example.chat", now - 60_000L);
        assertEquals("https://a.example/x", first.text);
        // Text without a URL returns null and leaves the earlier candidate in place.
        assertNull(PendingExternalShareStore.remember(context, "링크 없음", "com.example.chat", now));
        assertEquals(first.id, PendingExternalShareStore.load(context).id);
        // The same URL, shared alone this time, keeps the original id.
        assertEquals(first.id, PendingExternalShareStore.remember(context, "https://a.example/x", "com.example.chat", now).id);
        Candidate other = PendingExternalShareStore.remember(context, "http://b.example", "com.example.chat", now);
        assertNotEquals(first.id, other.id);
        assertEquals("http://b.example", PendingExternalShareStore.load(context).text);
    }

    @Test public void loadDropsStaleAndRemoveNeedsCurrentId() {
        // Captured 601000 ms ago, which is 1000 ms beyond the 600000 ms window, so load treats it
        // as stale.
        PendingExternalShareStore.remember(context, "https://a.example/x", "com.example.chat", now - ExternalSharePolicy.FRESH_WINDOW_MS - 1_000L);
        assertNull(PendingExternalShareStore.load(context));
        Candidate old = PendingExternalShareStore.remember(context, "https://a.example/x", "com.example.chat", now);
        Candidate current = PendingExternalShareStore.remember(context, "https://b.example/y", "com.example.chat", now);
        // Removing by a superseded id leaves the current candidate untouched.
        PendingExternalShareStore.remove(context, old.id);
        assertEquals(current.id, PendingExternalShareStore.load(context).id);
        PendingExternalShareStore.clear(context);
        assertNull(PendingExternalShareStore.load(context));
        PendingExternalShareStore.remember(context, "https://a.example/x", "com.example.chat", now);
        // A raw string overwrites the encrypted candidate; unlike the attachment list, load
        // returns null here rather than throwing.
        context.getSharedPreferences("moatalk_secret_values", Context.MODE_PRIVATE).edit().putString("pending_external_share", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertNull(PendingExternalShareStore.load(context));
    }
}
