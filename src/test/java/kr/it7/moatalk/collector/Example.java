/*
 * Runs the collector stores end to end under Robolectric. It records two attachment notices, marks
 * the second as reviewed and not an attachment, and records one shared link. It then prints the
 * active list, the reviewed list and the share candidate.
 */
package kr.it7.moatalk.collector;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: the host's part is only the application Context, which Robolectric gives here.
 * Run with mvn -q test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        PendingAttachmentRecoveryStore.remember(context, "m1", "가족방", "엄마", "사진 2장을 보냈습니다.", now - 60_000L, new KakaoAttachmentNotice.Notice("사진", 2));
        PendingAttachmentRecoveryStore.remember(context, "m2", "회사방", "팀장", "파일을 보냈습니다.", now, new KakaoAttachmentNotice.Notice("파일", 1));
        // Marking m2 as reviewed moves it out of all() and into reviewed(), so the first loop
        // prints only m1.
        PendingAttachmentRecoveryStore.setReviewedNonAttachment(context, "m2", true);
        PendingExternalShareStore.remember(context, "이거 봐 https://a.example/x", "com.example.chat", now);
        for (PendingAttachmentRecoveryStore.PendingAttachment item : PendingAttachmentRecoveryStore.all(context))
            System.out.println("all: " + item.externalId + " " + item.roomName + " " + item.mediaLabel + " x" + item.expectedCount + " " + item.mimeFilter());
        for (PendingAttachmentRecoveryStore.PendingAttachment item : PendingAttachmentRecoveryStore.reviewed(context))
            System.out.println("reviewed: " + item.externalId + " " + item.roomName);
        // load can return null, but here the share was captured at now, inside the freshness
        // window, and its text is only the first URL.
        PendingExternalShareStore.Candidate candidate = PendingExternalShareStore.load(context);
        System.out.println("share: " + candidate.text + " from " + candidate.sourcePackage);
    }
}
