/*
 * Binds TransactionModel items to a card showing the amount, the resulting credit, the message,
 * the invoice and the date. The card is green for zero or positive amounts and red for negative
 * ones. The view type comes from the model's effective view type, and BaseModel.inflateItemView
 * inflates the layout for that type. The holder looks up the card and its text views once. Each
 * bind sets every text and colour, so a reused card never keeps the previous item's colours.
 */
package app.ui.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import app.model.BaseModel;
import app.model.TransactionModel;
import app.ui.adapter.BinderAdapter;

import androidx.annotation.NonNull;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import com.google.android.material.card.MaterialCardView;

public class TransactionAdapter extends BinderAdapter.ItemBinder<TransactionModel, TransactionAdapter.TransactionViewHolder> {

    @Override
    public Class<TransactionModel> getModelClass() {
        return TransactionModel.class;
    }

    @Override
    public int getViewType(TransactionModel item, int position) {
        return item.getEffectiveViewType();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void bindViewHolder(TransactionModel model, TransactionViewHolder holder, int position) {
        // The minus sign is stripped because the colour already shows the direction. If
        // formatThousands returns "-12,500", the row shows "12,500" in red. replaceFirst takes a
        // regex, but a lone hyphen matches itself.
        holder.amountView.setText(App.formatThousands(model.getAmount()).replaceFirst("-", ""));
        // A fixed label comes before the formatted credit.
        holder.creditView.setText("موجودی: " + App.formatThousands(model.getCredit()));
        holder.titleView.setText(model.getMessage());
        // A fixed label and a hash come before the invoice value.
        holder.invoiceView.setText("سفارش: #" + model.getInvoice());
        holder.dateView.setText(model.getDate());

        // Zero counts as non-negative and gets the green scheme, the same as incoming amounts.
        if (model.getAmount() >= 0) {
            holder.cardView.setCardBackgroundColor(holder.itemView.getResources().getColor(R.color.green_50));
            holder.cardView.setStrokeColor(holder.itemView.getResources().getColor(R.color.green_500));
            holder.amountView.setTextColor(holder.itemView.getResources().getColor(R.color.green_500));
            holder.creditView.setTextColor(holder.itemView.getResources().getColor(R.color.green_300));
            holder.titleView.setTextColor(holder.itemView.getResources().getColor(R.color.green_500));
            holder.invoiceView.setTextColor(holder.itemView.getResources().getColor(R.color.green_500));
        } else {
            // The red branch sets exactly the same six properties as the green one, so switching
            // sign on a reused card replaces every colour.
            holder.cardView.setCardBackgroundColor(holder.itemView.getResources().getColor(R.color.red_50));
            holder.cardView.setStrokeColor(holder.itemView.getResources().getColor(R.color.red_500));
            holder.amountView.setTextColor(holder.itemView.getResources().getColor(R.color.red_500));
            holder.creditView.setTextColor(holder.itemView.getResources().getColor(R.color.red_300));
            holder.titleView.setTextColor(holder.itemView.getResources().getColor(R.color.red_500));
            holder.invoiceView.setTextColor(holder.itemView.getResources().getColor(R.color.red_500));
        }

        // The whole card is the only view handed to bindClick.
        bindClick(holder.itemView, model, position);
    }

    @Override
    public TransactionViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TransactionViewHolder(BaseModel.inflateItemView(parent, viewType), viewType);
    }

    public static class TransactionViewHolder extends BinderAdapter.ItemViewHolder {

        public MaterialCardView cardView;
        public AppCompatTextView amountView;
        public AppCompatTextView tomanView;
        public AppCompatTextView creditView;
        public AppCompatTextView titleView;
        public AppCompatTextView invoiceView;
        public AppCompatTextView dateView;

        public TransactionViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            cardView = itemView.findViewById(R.id.layout_item);
            amountView = itemView.findViewById(R.id.txt_amount);
            tomanView = itemView.findViewById(R.id.txt_toman);
            creditView = itemView.findViewById(R.id.txt_credit);
            titleView = itemView.findViewById(R.id.txt_title);
            invoiceView = itemView.findViewById(R.id.txt_invoice);
            dateView = itemView.findViewById(R.id.txt_date);
        }
    }
}
