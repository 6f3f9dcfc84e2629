package kr.it7.moatalk.collector;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells registered listeners, on the caller's thread, that the stored attachment list changed.
 */
final class AttachmentRecoveryEvents {
    private static final Set<Runnable> LISTENERS = new CopyOnWriteArraySet<>();
    private AttachmentRecoveryEvents() {}
    static void register(Runnable listener) { LISTENERS.add(listener); }
    static void unregister(Runnable listener) { LISTENERS.remove(listener); }
    static void changed() { for (Runnable listener : LISTENERS) listener.run(); }
}
