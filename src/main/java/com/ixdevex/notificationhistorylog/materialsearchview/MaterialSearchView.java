/*
 * A FrameLayout holding a single-line EditText that stays hidden until showSearch makes it
 * visible, focuses it and raises the keyboard. The searchOpen flag gates everything: text changes
 * reach the query listener only while it is set, and showSearch and closeSearch return early when
 * it already has the wanted value. closeSearch clears the text before dropping the flag, so the
 * clearing is reported as an empty query. The keyboard's action key submits the current text. The
 * view listener hears each open and close after the view state has changed.
 */
package com.ixdevex.notificationhistorylog.materialsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A search box laid over the toolbar: hidden until its menu item is tapped, it reports each text
 * change and each submit to its query listener, and its opening and closing to its view listener.
 */
public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText searchText;
    /**
     * Changed only by showSearch and closeSearch.
     */
    private boolean searchOpen = false;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchText = new EditText(context);
        searchText.setSingleLine(true);
        // Makes the keyboard offer a search action key, which the editor action listener below
        // handles.
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(searchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits made while the box is closed are not reported.
                if (searchOpen && queryTextListener != null) {
                    queryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Every editor action submits, since actionId is not checked; returning true consumes the
        // action, so the keyboard's default handling does not also run.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (queryTextListener != null) {
                // The listener's boolean answer is ignored.
                queryTextListener.onQueryTextSubmit(searchText.getText().toString());
            }
            return true;
        });
    }

    public void setHint(CharSequence hint) {
        searchText.setHint(hint);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    /**
     * Tapping the item opens the search box.
     */
    public void setMenuItem(MenuItem menuItem) {
        // Replaces any click listener already set on the item; returning true marks the click as
        // handled.
        menuItem.setOnMenuItemClickListener(item -> {
            showSearch();
            return true;
        });
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void showSearch() {
        // Returning early stops a second call from notifying the view listener again.
        if (searchOpen) {
            return;
        }
        searchOpen = true;
        setVisibility(VISIBLE);
        searchText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, and then the keyboard step is skipped.
        if (imm != null) {
            imm.showSoftInput(searchText, 0);
        }
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    /**
     * Clears the text (which reports an empty query), hides the box and the keyboard.
     */
    public void closeSearch() {
        if (!searchOpen) {
            return;
        }
        // Cleared while searchOpen is still true, so the text watcher passes the empty string to
        // the query listener.
        searchText.setText(null);
        searchOpen = false;
        searchText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the field's window token to ask the input method to hide the keyboard.
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
        setVisibility(GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }
}
