package cn.norvavio.moffice.memorymanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions that free memory kept for an open document. They run once when a document is closed.
 */
public enum CloseActionManager {
    INSTANCE;

    private final List<Runnable> mActions = new ArrayList<>();

    public synchronized void registerCloseDocumentAction(Runnable action) {
        mActions.add(action);
    }

    /**
     * Runs each registered action once and forgets it.
     */
    public void closeDocument() {
        List<Runnable> actions;
        synchronized (this) {
            actions = new ArrayList<>(mActions);
            mActions.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }
}
