package com.talbeza.android.nfbookreader.rendering;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.TaskBroker;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a content file consisted of one or more distinct {@link Sheet}s.
 */
public abstract class PaginatedContent {
    /**
     * Callbacks delivered to the single listener set with setChangeListener.
     */
    public interface ChangeListener {
        void sheetContentChanged(PaginatedContent content, Sheet sheet);
        void newSheetAdded(PaginatedContent content, Sheet sheet);
        void pageCountFixed(PaginatedContent content);
    }

    /**
     * Only one listener is held. Setting a new one replaces the previous one, and null means none.
     */
    private ChangeListener mChangeListener = null;

    /**
     * May return null when no listener was set, so callers must check before notifying.
     */
    public final ChangeListener getChangeListener() {
        return mChangeListener;
    }

    public final void setChangeListener(ChangeListener changeListener) {
        mChangeListener = changeListener;
    }

    public abstract PageNoManager getPageNoManager();

    /**
     * Obtains the {@link Sheet} containing the {@link Page} whose
     * page No is the specified one.
     * @param pageNo page No of a page contained in the returned sheet
     */
    public abstract Sheet getSheetForPageNo(int pageNo);

    /**
     * Obtains the {@link Sheet} corresponding to the specified reference.
     * @param ref reference which represents a page or a position in this content.
     * @return the corresponding {@link Sheet} or {@code null}
     */
    public abstract Sheet getSheetForReference(Serializable ref);

    /**
     * Returns the {@link PageProgressionDirection} of this content.
     * @return a {@link PageProgressionDirection} value
     */
    public abstract PageProgressionDirection getPageProgressionDirection();

    /**
     * Returns the list of {@link Index} associated with pages in this content.
     * @param taskBroker the broker the index info is obtained through
     * @return list of {@link Index}
     */
    public abstract List<Index> getIndexList(TaskBroker<?, ?> taskBroker);

}
