/*
 * Tests the wallet screen opened from the account options. The first test checks the balance and
 * paged transaction list built from server state seeded through the API. The second checks the
 * top-up dialog, whose amount field groups digits and hands off to an external payment page. Both
 * open the screen through openWallet, which waits until the balance text is non-empty.
 */
package co.telvoria.daftarche;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.model.BaseModel;
import app.model.TransactionModel;
import app.ui.adapter.BinderAdapter;
import app.ui.fragment.WalletFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet (the account screen's wallet row): balance, transactions and raising the balance. */
public class WalletTest extends AccountTestCase {
	private static final String USER = "09123333333";

	private void openWallet() {
		openAccountOption(activity().getString(R.string.wallet));
		waitForScreen(WalletFragment.class);
		// A non-empty balance shows that the wallet data has come back and been drawn.
		waitUntil("the balance", () -> !((TextView) find(R.id.txt_wallet)).getText().toString().isEmpty());
	}

	private RecyclerView transactions() {
		return find(R.id.recyclerView);
	}

	@Test
	public void theBalanceThenThePagedTransactions() {
		// A paid top-up of 100,000, then six SIM charges of 1,000 paid from the wallet: seven transactions.
		topUp(USER, 100000);
		// Each 1,000 charge paid from credit lowers the balance: 100,000 after six charges ends at
		// 94,000.
		for (int i = 0; i < 6; i++)
			api(USER, "charge/get-charge.php", "operator", "MCI", "amount", "1000", "mobile", USER, "chargeType", "normal",
					"payType", "credit");
		loginAs(USER);
		launch();
		openWallet();
		assertEquals("94,000", ((TextView) find(R.id.txt_wallet)).getText().toString());
		BinderAdapter adapter = (BinderAdapter) transactions().getAdapter();
		// getDataCount must reach 7, one per transaction, with both pages loaded.
		waitUntil("both pages of transactions", () -> adapter.getDataCount() == 7);
		// Every balance from the top-up down to the last charge is listed once. (The two pages are asked
		// for at once, so they show in the order they arrive.)
		List<Integer> credits = new ArrayList<>();
		for (BaseModel m : adapter.getItems())
			if (m instanceof TransactionModel)
				credits.add(((TransactionModel) m).getCredit());
		// Sorting removes any dependence on the order in which the pages arrive.
		credits.sort(null);
		assertEquals(List.of(94000, 95000, 96000, 97000, 98000, 99000, 100000), credits);
		int topUp = -1;
		// Finds the adapter position of the top-up, the only row with a credit of 100,000.
		for (int i = 0; i < adapter.getItems().size(); i++)
			if (adapter.getItems().get(i) instanceof TransactionModel && ((TransactionModel) adapter.getItems().get(i)).getCredit() == 100000)
				topUp = i;
		int row = topUp;
		// RecyclerView binds only rows near the viewport, so the test scrolls first and then waits
		// for the holder.
		transactions().scrollToPosition(row);
		waitUntil("the top-up's row", () -> transactions().findViewHolderForAdapterPosition(row) != null);
		View view = transactions().findViewHolderForAdapterPosition(row).itemView;
		assertEquals(1, textViews(view, "افزایش موجودی کیف پول").size());
		// The balance on the row is grouped with commas, the same as the header.
		assertEquals(1, textViews(view, "موجودی: 100,000").size());
	}

	@Test
	public void raisingTheBalanceOpensThePaymentPageAndTheBalanceStays() throws IOException {
		loginAs(USER);
		launch();
		openWallet();
		clickMenuItem(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The amount field is taken as the first EditText in the dialog's window.
		EditText amount = (EditText) textViews(dialog.getWindow().getDecorView(), "").stream()
				.filter(v -> v instanceof EditText).findFirst().get();
		amount.append("5000");
		amount.selectAll();
		amount.getText().clear(); // the mistyped amount selected and deleted
		// Characters are appended one at a time, so grouping is applied after each keystroke:
		// "12345" reads "12,345".
		for (char c : "12345".toCharArray())
			amount.append(String.valueOf(c));
		assertEquals("12,345", amount.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] browser = new Intent[1];
		// A one-element array lets the lambda store the intent it finds, since a lambda can only
		// capture effectively final locals.
		waitUntil("the payment page", () -> (browser[0] = shadowOf(activity()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
		String page = webPage(browser[0].getDataString());
		// The payment page shows the raw amount without separators and the unpaid state.
		assertTrue(page.contains("مبلغ: 12345 تومان"));
		assertTrue(page.contains("unpaid"));
		// Billing stays unpaid, so the balance is what it was.
		activity().onBackPressed();
		activity().onBackPressed();
		openWallet();
		// No payment went through in this test, so the reopened wallet reads 0.
		assertEquals("0", ((TextView) find(R.id.txt_wallet)).getText().toString());
	}
}
