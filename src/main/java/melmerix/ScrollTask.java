/*
 * Scrolls its EmoticonPane's pending bar to the end on the event thread. If scrollPending is still
 * set, it clears it and queues itself once more, so each queued task scrolls twice.
 */
package melmerix;

import javax.swing.SwingUtilities;

public final class ScrollTask implements Runnable {

    private final EmoticonPane owner;

    private ScrollTask(EmoticonPane emoticonpane) {
        owner = emoticonpane;
    }

    public final void run() {
        EmoticonPane.getPendingBar(owner).setValue(Integer.MAX_VALUE);
        if (EmoticonPane.isScrollPending(owner)) {
            EmoticonPane.setScrollPending(owner, false);
            SwingUtilities.invokeLater(EmoticonPane.getScrollTask(owner));
        }
    }

    public ScrollTask(EmoticonPane emoticonpane, ScrollTaskToken token) {
        this(emoticonpane);
    }
}
