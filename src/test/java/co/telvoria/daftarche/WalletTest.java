package co.telvoria.daftarche;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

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
		waitUntil("the balance", () -> !((TextView) find(R.id.txt_wallet)).getText().toString().isEmpty());
	}

	private RecyclerView transactions() {
		return find(R.id.recyclerView);
	}

	@Test
	public void theBalanceThenThePagedTransactions() {
		// Six SIM charges of 1,000 paid from the wallet, after its opening credit: seven transactions.
		for (int i = 0; i < 6; i++)
			api(USER, "charge/get-charge.php", "operator", "MCI", "amount", "1000", "mobile", USER, "chargeType", "normal",
					"payType", "credit");
		loginAs(USER);
		launch();
		openWallet();
		assertEquals("94,000", ((TextView) find(R.id.txt_wallet)).getText().toString());
		BinderAdapter adapter = (BinderAdapter) transactions().getAdapter();
		waitUntil("both pages of transactions", () -> adapter.getDataCount() == 7);
		// Newest first: the last charge, down to the opening credit.
		transactions().scrollToPosition(0);
		waitUntil("the first transaction", () -> transactions().findViewHolderForAdapterPosition(0) != null);
		assertTrue(textViews(transactions().findViewHolderForAdapterPosition(0).itemView, "موجودی: 94,000").size() == 1);
		transactions().scrollToPosition(6);
		waitUntil("the last transaction", () -> transactions().findViewHolderForAdapterPosition(6) != null);
		assertTrue(textViews(transactions().findViewHolderForAdapterPosition(6).itemView, "موجودی اولیه").size() == 1);
	}

	@Test
	public void raisingTheBalanceOpensThePaymentPageAndTheBalanceStays() throws IOException {
		loginAs(USER);
		launch();
		openWallet();
		clickMenuItem(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText amount = (EditText) textViews(dialog.getWindow().getDecorView(), "").stream()
				.filter(v -> v instanceof EditText).findFirst().get();
		for (char c : "12345".toCharArray())
			amount.append(String.valueOf(c));
		assertEquals("12,345", amount.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] browser = new Intent[1];
		waitUntil("the payment page", () -> (browser[0] = shadowOf(activity()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
		String page = webPage(browser[0].getDataString());
		assertTrue(page.contains("مبلغ: 12345 تومان"));
		assertTrue(page.contains("unpaid"));
		// Billing stays unpaid, so the balance is what it was.
		activity().onBackPressed();
		activity().onBackPressed();
		openWallet();
		assertEquals("100,000", ((TextView) find(R.id.txt_wallet)).getText().toString());
	}
}
