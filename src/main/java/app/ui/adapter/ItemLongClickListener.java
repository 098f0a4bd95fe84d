/*
 * Forwards a long press on a row to its binder's handleLongClick with the row's item and position,
 * and always reports the press as consumed.
 */
package app.ui.adapter;

import android.view.View;

import app.model.BaseModel;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final BinderAdapter.ItemBinder owner;
    public final BaseModel item;
    public final int position;

    public ItemLongClickListener(BinderAdapter.ItemBinder owner, BaseModel item, int position) {
        this.owner = owner;
        this.item = item;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View v) {
        owner.handleLongClick(item, position, v);
        return true;
    }
}
