/*
 * Wraps a search EditText and its clear button. Typing shows the clear button when there is text
 * and hides it when the field is empty, and tapping the button empties the field. Text-change and
 * editor-action events are forwarded to optional listeners, which can be set at any time after
 * construction. recentChanged fires the after-change listener again with the current text, so a
 * caller can re-run a search without editing.
 */
package so1.sp.smartportal13;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class SearchHelper {
    public interface  OnTextChangedListener{
        void onTextChanged(CharSequence s, int start, int before, int count);
    }
    public interface  OnAfterTextChangedListener{
        void onAfterTextChanged(Editable s);
    }

    public interface  OnEditorActionListener{
        boolean onEditorAction(TextView v, int actionId, KeyEvent event);
    }

    EditText inputSearch;
    ImageButton searchClearBtn;
    private OnTextChangedListener onTextChangedListener = null;
    private OnAfterTextChangedListener onAfterTextChangedListener = null;
    private OnEditorActionListener onEditorActionListener = null;

    public SearchHelper(EditText inputSearch, ImageButton searchClearBtn) {
        this.inputSearch = inputSearch;
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    // searchClearBtn is assigned at the end of the constructor, after this watcher
                    // is added; the watcher reads it only when the text changes.
                    SearchHelper.this.searchClearBtn.setVisibility(View.VISIBLE);
                } else {
                    SearchHelper.this.searchClearBtn.setVisibility(View.GONE);
                }

                // The listener gets the same arguments after the clear button has been updated.
                if(onTextChangedListener != null)
                    onTextChangedListener.onTextChanged(s,start,before,count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(onAfterTextChangedListener != null)
                    onAfterTextChangedListener.onAfterTextChanged(s);
            }
        });

        inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns false when no listener is set, which leaves the editor action to the
                // default handling.
                if(onEditorActionListener != null){
                    return onEditorActionListener.onEditorAction(v,actionId,event);
                }
                return false;
            }
        });

        this.searchClearBtn = searchClearBtn;
        searchClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged with length 0, which hides this button.
                SearchHelper.this.inputSearch.setText("");
            }
        });
    }

    public void setOnTextChangedListener(OnTextChangedListener l) {
        onTextChangedListener = l;
    }
    public void setOnAfterTextChangedListener(OnAfterTextChangedListener l) {
        onAfterTextChangedListener = l;
    }

    public void setOnEditorActionListener(OnEditorActionListener onEditorActionListener) {
        this.onEditorActionListener = onEditorActionListener;
    }

    public void recentChanged(){
        // With empty text nothing fires, even when a listener is set.
        if(!inputSearch.getText().toString().isEmpty()) {
            if (onAfterTextChangedListener != null)
                onAfterTextChangedListener.onAfterTextChanged(inputSearch.getText());
        }
    }

}
