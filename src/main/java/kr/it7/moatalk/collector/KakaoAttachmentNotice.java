package kr.it7.moatalk.collector;

/**
 * An attachment announced in a chat notification, such as "사진" with the number expected.
 */
final class KakaoAttachmentNotice {
    private KakaoAttachmentNotice() {}

    static final class Notice {
        final String mediaLabel;
        final int expectedCount;

        Notice(String mediaLabel, int expectedCount) {
            this.mediaLabel = mediaLabel;
            this.expectedCount = expectedCount;
        }
    }
}
