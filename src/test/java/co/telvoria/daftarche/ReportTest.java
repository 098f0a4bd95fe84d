/*
 * Tests the report form reached from the account screen. The form loads its subjects with an empty
 * context (key 0 and an empty value). Picking a subject fills the disabled short description, and
 * submitting sends the subject, short description and description. It then returns to the account
 * screen with a toast.
 */
package co.telvoria.daftarche;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import app.ui.fragment.MainFragment;
import app.ui.fragment.MyFragment;
import app.ui.fragment.ReportFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReportTest extends AppTestCase {
	@Test
	public void theAccountScreensReportFormSendsTheChosenSubjectItsShortDescriptionAndTheDescription() {
		loginAs("09121111111");
		launch();
		waitForScreen(MainFragment.class);
		clickMenuItem(R.id.item_my);
		waitForScreen(MyFragment.class);
		RecyclerView options = find(R.id.recyclerView);
		// More than ten options must be loaded. The list is then scrolled to its last position so
		// the report row is laid out before it is tapped.
		waitUntil("the options", () -> options.getAdapter().getItemCount() > 10);
		options.scrollToPosition(options.getAdapter().getItemCount() - 1);
		clickText("گزارش و ارتباط با برنامه نمونه");
		waitForScreen(ReportFragment.class);

		AutoCompleteTextView subject = find(R.id.edt_subject);
		waitUntil("the subjects", () -> subject.getAdapter() != null);
		// Opened from the account screen, the form asks for its subjects with key 0 and an empty
		// value. A report opened from search sends key 2 and a JSON value instead.
		assertTrue(sentTo("report/get-form-report.php", "key=0", "value="));
		EditText shortDesc = find(R.id.edt_shortDesc);
		// The short description can't be typed in. It is filled from the chosen subject.
		assertFalse(shortDesc.isEnabled());
		pickFromDropDown(subject, "پیشنهاد");
		assertEquals("پیشنهادی برای بهتر شدن برنامه", shortDesc.getText().toString());
		type(find(R.id.edt_desc), "جستجو بر اساس محله اضافه شود");
		clickMenuItem(0);

		waitForScreen(MyFragment.class);
		assertEquals("گزارش شما ثبت شد.", latestToast());
		// The same empty context goes along with the report as k and v.
		assertTrue(sentTo("report/add-report.php", "k=0", "v=", "subject=پیشنهاد",
				"shortDesc=پیشنهادی برای بهتر شدن برنامه", "desc=جستجو بر اساس محله اضافه شود"));
	}
}
