/*
 * Holds one transaction record read by Gson: transaction id, invoice, amount and credit as ints, a
 * message, an int status and a date string. Its view type comes from the inherited constant
 * VIEW_TYPE_TRANSACTION rather than a literal number. The spacing treats transactions as a
 * vertical list, with wider gaps before the first item and after the last.
 */
package app.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TransactionModel extends BaseModel {

    /**
     * This is the only JSON key here written in snake case, transaction_id. The field itself is
     * camel case.
     */
    @Expose
    @SerializedName("transaction_id")
    private int transactionId;

    @Expose
    @SerializedName("invoice")
    private int invoice;

    /**
     * The amount is an int, so Gson throws when the JSON holds a fractional value such as 12.5 for
     * it. The same applies to invoice and credit.
     */
    @Expose
    @SerializedName("amount")
    private int amount;

    @Expose
    @SerializedName("credit")
    private int credit;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("status")
    private int status;

    @Expose
    @SerializedName("date")
    private String date;

    public TransactionModel() {
        // view type
        super(VIEW_TYPE_TRANSACTION);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Example with three transactions: position 0 gets top 32 and bottom 8, position 1 gets 8 and
     * 8, and position 2 gets top 8 and bottom 32. A lone transaction gets 32 on both. Start and
     * end are always 16.
     */
    @Override
    public void getItemOffsets(
            @NonNull Rect outRect, int viewType, int position, int itemCount, int preViewType, int nextViewType, boolean isNested) {
        applyStartSpace(outRect, 16);
        applyTopSpace(outRect, (position == 0) ? 32 : 8);
        applyEndSpace(outRect, 16);
        applyBottomSpace(outRect, (position == itemCount - 1) ? 32 : 8);
    }

    public int getAmount() {
        return amount;
    }

    public int getCredit() {
        return credit;
    }

    public String getDate() {
        return date;
    }

    public int getInvoice() {
        return invoice;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setInvoice(int invoice) {
        this.invoice = invoice;
    }

    @Override
    public String toString() {
        return "TransactionModel{" +
                "transactionId=" + transactionId +
                ", invoice=" + invoice +
                ", amount=" + amount +
                ", credit=" + credit +
                ", message='" + message + '\'' +
                ", status=" + status +
                ", date='" + date + '\'' +
                '}';
    }
}
