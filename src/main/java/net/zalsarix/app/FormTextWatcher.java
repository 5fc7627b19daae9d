package net.zalsarix.app;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher for the form's fields, which only react in onTextChanged.
 */
public abstract class FormTextWatcher implements TextWatcher {

    /**
     * Empty bodies, so subclasses only implement onTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
