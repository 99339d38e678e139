// Stand-in for the JIDE Grids class of the same name: while a Searchable searches, only the
// entries that contain the search text stay in its component.
package com.jidesoft.grid;

import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.event.SearchableEvent;

public abstract class ShrinkSearchableSupport {
    protected final Searchable searchable;

    protected ShrinkSearchableSupport(Searchable searchable) {
        this.searchable = searchable;
        searchable.addSearchableListener(e -> {
            switch (e.getID()) {
                case SearchableEvent.SEARCHABLE_END -> shrink("");
                case SearchableEvent.SEARCHABLE_START, SearchableEvent.SEARCHABLE_CHANGE, SearchableEvent.SEARCHABLE_MATCH,
                        SearchableEvent.SEARCHABLE_NOMATCH -> shrink(e.getSearchingText());
                default -> {
                }
            }
        });
    }

    public Searchable getSearchable() {
        return searchable;
    }

    protected boolean matches(Object value, String text) {
        if (text.isEmpty()) {
            return true;
        }
        String s = value == null ? "" : searchable.convertToString(value);
        return s != null && s.toLowerCase().contains(text.toLowerCase());
    }

    /** Keeps only the entries that contain text; an empty text shows all again. */
    protected abstract void shrink(String text);
}
