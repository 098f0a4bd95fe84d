/*
 * Shows the user's own invitation code, a ranked table of top inviters, and a field for entering
 * someone else's code. onViewCreated binds the views, hides the root layout and wires the buttons.
 * onFirstResume then calls loadInviteInfo, whose success callback reveals the root layout, stores
 * invitationCode and appends one row per inviter through addInviterRow. The copy and share
 * handlers both build the same message around the stored invitationCode, so they embed the code
 * from the last successful load. Submitting a code goes through submitInvitationCode, which keeps
 * a progress dialog up during the request and reports the server's reply in a toast.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.ui.base.BaseFragment;

public class InviteFragment extends BaseFragment {
    /**
     * Set only in loadInviteInfo's success callback; read by onCopyClick and onShareClick when
     * they build the invitation message.
     */
    private String invitationCode;

    private LinearLayoutCompat rootLayout;
    private EditText codeInput;
    private MaterialButton applyButton;
    private AppCompatTextView codeText;
    private MaterialButton copyButton;
    private MaterialButton shareButton;
    /**
     * Vertical container that addInviterRow appends rows and dividers to; the code here only adds
     * to it.
     */
    private LinearLayoutCompat topInvitersTable;

    //region lifecycle
    @Override
    public void onFirstResume() {
        // Fetches the invite data; the success callback writes into the views bound in
        // onViewCreated, so those fields must be set before a response arrives.
        loadInviteInfo();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(R.layout.fragment_reagent_code, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rootLayout = view.findViewById(R.id.layout_root);
        codeInput = view.findViewById(R.id.edt_code);
        applyButton = view.findViewById(R.id.btn_do);
        codeText = view.findViewById(R.id.txt_code);
        copyButton = view.findViewById(R.id.btn_copy);
        shareButton = view.findViewById(R.id.btn_share);
        topInvitersTable = view.findViewById(R.id.topInvitersTable);

        // Stays hidden until loadInviteInfo succeeds, so the code text and the table are not shown
        // before they have data.
        rootLayout.setVisibility(View.GONE);

        // Retry re-issues the same info request through loadInviteInfo.
        loadingView.setOnRetryClick(v -> loadInviteInfo());

        applyButton.setOnClickListener(v -> submitInvitationCode());
        copyButton.setOnClickListener(this::onCopyClick);
        shareButton.setOnClickListener(this::onShareClick);
    }
    //endregion

    @SuppressLint("SetTextI18n")
    private void addInviterRow(int index, String name, String count) {
        // Builds one table row with three cells (1-based rank, name, count) split by 1dp gray
        // vertical dividers. The row is added to topInvitersTable before its cells are added to
        // the row.
        View rowDivider = new View(getContext());
        LinearLayoutCompat rowLayout = new LinearLayoutCompat(getContext());
        AppCompatTextView rowIndex = new AppCompatTextView(getContext());
        View indexDivider = new View(getContext());
        AppCompatTextView rowName = new AppCompatTextView(getContext());
        View nameDivider = new View(getContext());
        AppCompatTextView rowCount = new AppCompatTextView(getContext());

        rowDivider.setBackgroundColor(getResources().getColor(R.color.gray));

        // The horizontal divider goes between rows. For index 0 no divider is added and the row
        // shows "1". For index 2 a divider is added first, then a row showing "3".
        if(index > 0) {
            topInvitersTable.addView(rowDivider, new LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.MATCH_PARENT, App.dpToPx(1)));
        }

        rowLayout.setOrientation(LinearLayoutCompat.HORIZONTAL);
        // Fixed 32dp row height; each cell and divider uses MATCH_PARENT height, so the vertical
        // dividers span the whole row.
        topInvitersTable.addView(rowLayout, new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, App.dpToPx(32)));

        rowIndex.setSingleLine(true);
        rowIndex.setEllipsize(null);
        rowIndex.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        rowIndex.setMinWidth(App.dpToPx(48));
        rowIndex.setMinimumWidth(App.dpToPx(48));
        rowIndex.setPadding(App.dpToPx(4), App.dpToPx(4), App.dpToPx(4), App.dpToPx(4));
        rowIndex.setTextColor(getResources().getColor(R.color.gray));
        rowIndex.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
        rowIndex.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // Rank is shown 1-based, so index 0 displays 1.
        rowIndex.setText(Integer.toString(index + 1));

        // The index cell wraps its content, with a minimum of 48dp from setMinWidth, while the
        // name and count cells below share what is left.
        rowLayout.addView(rowIndex, new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));

        indexDivider.setBackgroundColor(getResources().getColor(R.color.gray));
        rowLayout.addView(indexDivider, new LinearLayoutCompat.LayoutParams(
                App.dpToPx(1), LinearLayoutCompat.LayoutParams.MATCH_PARENT));

        rowName.setSingleLine(true);
        rowName.setEllipsize(null);
        rowName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        rowName.setMinWidth(App.dpToPx(48));
        rowName.setMinimumWidth(App.dpToPx(48));
        rowName.setPadding(App.dpToPx(4), App.dpToPx(4), App.dpToPx(4), App.dpToPx(4));
        rowName.setTextColor(getResources().getColor(R.color.gray));
        rowName.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
        rowName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        rowName.setText(name);

        // Width 0 with weight 1 on both name and count splits the space left after the index cell
        // and the two 1dp dividers equally between them.
        rowLayout.addView(rowName, new LinearLayoutCompat.LayoutParams(
                0, LinearLayoutCompat.LayoutParams.MATCH_PARENT, 1));

        nameDivider.setBackgroundColor(getResources().getColor(R.color.gray));
        rowLayout.addView(nameDivider, new LinearLayoutCompat.LayoutParams(
                App.dpToPx(1), LinearLayoutCompat.LayoutParams.MATCH_PARENT));

        rowCount.setSingleLine(true);
        rowCount.setEllipsize(null);
        rowCount.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        rowCount.setMinWidth(App.dpToPx(48));
        rowCount.setMinimumWidth(App.dpToPx(48));
        rowCount.setPadding(App.dpToPx(4), App.dpToPx(4), App.dpToPx(4), App.dpToPx(4));
        rowCount.setTextColor(getResources().getColor(R.color.gray));
        rowCount.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
        rowCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        rowCount.setText(count);

        rowLayout.addView(rowCount, new LinearLayoutCompat.LayoutParams(
                0, LinearLayoutCompat.LayoutParams.MATCH_PARENT, 1));
    }

    private void submitInvitationCode() {
        // The dialog stays up until one of the two callbacks dismisses it.
        progressDialog.show();

        // Sends the field's text exactly as typed; empty text is sent as an empty string.
        createRepository().executeCodeInvitation(codeInput.getText().toString()).execute(new ApiRepository.ApiCallback() {
            @Override
            public void onSuccess(JsonElement body) {
                progressDialog.dismiss();

                JsonObject object = body.getAsJsonObject();
                // A rejection by the server still arrives through onSuccess. The presence of
                // errorMessage decides which field is shown; otherwise a message key is expected,
                // and calling getAsString on a missing key's null result would throw.
                if (object.has("errorMessage")) {
                    Toast.makeText(getContext(), object.get("errorMessage").getAsString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), object.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                progressDialog.dismiss();
                // Any failure reported through onError is shown with the generic connection-error
                // string rather than its details.
                Toast.makeText(getContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadInviteInfo() {
        loadingView.showLoading();

        createRepository().getFormInvitation().execute(new ApiRepository.ApiCallback() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(JsonElement body) {
                // Content is revealed only on success. On error, the root layout stays hidden and
                // the loading view switches to its error state, where retry is offered.
                rootLayout.setVisibility(View.VISIBLE);
                loadingView.showContent();

                JsonObject object = body.getAsJsonObject();
                // Expects both topInviters and invitationCode in the response. JsonObject.get
                // returns null for a missing key, so the following conversion call would throw.
                JsonArray topInviters = object.get("topInviters").getAsJsonArray();

                invitationCode = object.get("invitationCode").getAsString();
                codeText.setText("کد من: " + invitationCode);

                // Rows are appended in array order, so the server's ordering decides the ranks
                // shown. An empty array adds no rows.
                for (int i = 0; i < topInviters.size(); i++) {
                    JsonObject inviter = topInviters.get(i).getAsJsonObject();

                    String name = inviter.get("name").getAsString();
                    // invitationCount is read with getAsString, so a numeric JSON value is
                    // displayed in its string form as sent.
                    String count = inviter.get("invitationCount").getAsString();
                    addInviterRow(i, name, count);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                loadingView.showError();
            }
        });
    }

    private void onRefreshClick(View view) {
        loadInviteInfo();
    }

    private void onApplyClick(View view) {
        submitInvitationCode();
    }

    private void onCopyClick(View view) {
        // Copies the fixed invitation message with invitationCode inserted, then confirms with a
        // toast. The same text is built verbatim in onShareClick, so the two must be kept in step
        // by hand.
        App.copyToClipboard("سلام، خوبی؟\n" +
                "من جدیدا با یک برنامه خوبی آشنا شدم به اسم \"منشی\u200c\u0627\u064eپ\" که با چند تا کار ساده شارژ رایگان میده و امکانات دیگه. برنامه رو از این لینک دانلود کن:\n" +
                "http://app-download.example/dl\n" +
                "\n" +
                "این کد معرف منه: " + invitationCode + "\n" +
                "با وارد کردنش هم تو شارژ میگیری هم من. تو هم می تونی با کد معرف خودت کلی شارژ رایگان بگیری.");
        Toast.makeText(getContext(), "کپی شد.", Toast.LENGTH_SHORT).show();
    }

    private void onShareClick(View view) {
        // Sends the same message as plain text through ACTION_SEND without a chooser, leaving the
        // choice of receiving app to the system.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        String shareBody = "سلام، خوبی؟\n" +
                "من جدیدا با یک برنامه خوبی آشنا شدم به اسم \"منشی\u200c\u0627\u064eپ\" که با چند تا کار ساده شارژ رایگان میده و امکانات دیگه. برنامه رو از این لینک دانلود کن:\n" +
                "http://app-download.example/dl\n" +
                "\n" +
                "این کد معرف منه: " + invitationCode + "\n" +
                "با وارد کردنش هم تو شارژ میگیری هم من. تو هم می تونی با کد معرف خودت کلی شارژ رایگان بگیری.";

        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(sharingIntent);
    }
}
