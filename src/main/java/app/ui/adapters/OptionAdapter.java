/*
 * Binds VendorOptionModel rows in one of two layouts: an editable key/value pair with a remove
 * icon when the resolved view type is 15, and a read-only title with an icon otherwise.
 * getViewType resolves the type, and both createViewHolder and bindViewHolder test that resolved
 * value. This keeps a holder's inflated layout matched to the fields its bind branch touches. In
 * the editable branch, edits flow back into the same model object as the user types, so the list's
 * models always hold the current field contents.
 */
package app.ui.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import app.model.VendorOptionModel;
import app.ui.adapter.BinderAdapter;

public class OptionAdapter extends BinderAdapter.ItemBinder<VendorOptionModel, OptionAdapter.OptionHolder> {

    @Override
    public Class<VendorOptionModel> getModelClass() {
        return VendorOptionModel.class;
    }

    @Override
    public int getViewType(VendorOptionModel model, int position) {
        // -1 marks "no subview type", so the base view type is used. For example, subview type 15
        // with view type 3 resolves to 15 and the editable layout.
        if (model.getSubviewType() != -1) {
            return model.getSubviewType();
        }
        return model.getViewType();
    }

    @Override
    public OptionHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Must use the same type test as bindViewHolder. findViewById returns null for ids
        // absent from the inflated layout, so each branch may only touch its own layout's fields.
        return new OptionHolder(LayoutInflater.from(parent.getContext()).inflate(viewType == 15 ? R.layout.adapter_vendor_option_manager : R.layout.adapter_vendor_option, parent, false), viewType);
    }

    @Override
    public void bindViewHolder(VendorOptionModel model, OptionHolder holder, int position) {
        if (getViewType(model, position) == 15) {
            // Holders are recycled. Watchers left from an earlier bind would still point at that
            // row's model and would overwrite its key and value when the fields are refilled
            // below.
            try {
                App.clearTextWatchers(holder.titleEdit);
                App.clearTextWatchers(holder.valueEdit);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The fields are filled before the new watchers are attached, so loading the model's
            // own values does not trigger a write back into it.
            holder.titleEdit.setText(model.getKey());
            holder.valueEdit.setText(model.getValue());
            holder.titleEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // A null Editable is stored as an empty string. The text is passed through
                    // App.normalizeDigits before storage, so the model holds that form rather than
                    // the raw input.
                    String nString = editable == null ? "" : editable.toString();
                    nString = App.normalizeDigits(nString);
                    model.setKey(nString);
                }
            });
            holder.valueEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String nString = editable == null ? "" : editable.toString();
                    nString = App.normalizeDigits(nString);
                    model.setValue(nString);
                }
            });
            // A tap on the remove icon reaches the adapter's listener with this model and
            // position.
            bindClick(holder.removeIcon, model, position);
        } else {
            holder.titleText.setText(model.getKey());
            holder.icon.setImageResource(App.getContactIcon(model));
            // In the read-only layout the whole row is the click target.
            setClickListeners(holder.itemView, model, position, true);
        }
    }

    /**
     * Looks up all five ids whatever layout was inflated. Only the fields of the chosen layout are
     * usable.
     */
    public static class OptionHolder extends BinderAdapter.ItemViewHolder {

        public AppCompatImageView removeIcon;
        public EditText titleEdit;
        public EditText valueEdit;
        public AppCompatImageView icon;
        public AppCompatTextView titleText;

        public OptionHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);

            removeIcon = itemView.findViewById(R.id.img_remove);
            titleEdit = itemView.findViewById(R.id.edt_title);
            valueEdit = itemView.findViewById(R.id.edt_value);
            icon = itemView.findViewById(R.id.img_icon);
            titleText = itemView.findViewById(R.id.txt_title);
        }
    }
}
