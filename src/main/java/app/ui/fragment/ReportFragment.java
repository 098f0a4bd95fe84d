/*
 * Shows a report form whose subject choices come from the server and sends the filled form back.
 * loadSubjects runs on first resume and again from the loading view's retry. On success it fills
 * the subject dropdown and wires listeners that copy the chosen subject, its short description and
 * the typed text into string arguments, next to the report type and value. The toolbar check item,
 * id 0, reaches submitReport through onNavigate, and submitReport posts getState() and leaves the
 * screen once the server accepts it.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.AutoCompleteView;

import app.ui.adapter.ItemListAdapter;
import app.ui.base.BaseFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ReportFragment extends BaseFragment {
    /**
     * Report type values a caller can pass as reportType; this class only forwards the type to the
     * server and into the "k" argument.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_VENDOR = 1;
    public static final int MODE_SEARCH = 2;

    private int reportType;
    private String reportValue;

    private LinearLayoutCompat parentLayout;
    private AutoCompleteView subjectView;
    private EditText shortDescView, descView;

    public ReportFragment(int reportType, @Nullable String value) {
        this.reportType = reportType;
        // A null value becomes an empty string, so formReport and the "v" argument never receive
        // null.
        this.reportValue = value == null ? "" : value;
    }

    @Override
    public void onCreateToolbarMenu(Menu menu) {
        // This check item is id 0, which onNavigate treats as submit.
        addMenuItem(0, null).setIcon(R.drawable.ic_check);
    }

    @Override
    public void onFirstResume() {
        loadSubjects();
    }

    @Override
    public void onNavigate(final int viewId, final @Nullable MenuItem item, final boolean isHomeButton) {
        super.onNavigate(viewId, item, isHomeButton);
        // Only the check item submits. Other ids get just the base handling.
        if (viewId == 0) {
            submitReport();
        }
    }


    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        return createView(R.layout.fragment_report, container);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final @Nullable Bundle savedInstanceState) {
        parentLayout = view.findViewById(R.id.layout_parent);
        subjectView = view.findViewById(R.id.edt_subject);
        shortDescView = view.findViewById(R.id.edt_shortDesc);
        descView = view.findViewById(R.id.edt_desc);

        // A retry reruns the whole load, so the form is hidden again until the new response
        // arrives.
        loadingView.setOnRetryClick(v -> loadSubjects());
        // The short description is never typed by the user; it is filled only from the chosen
        // subject.
        shortDescView.setEnabled(false);
    }

    private void loadSubjects() {
        // The form stays hidden until the subjects arrive, so nothing can be picked before the
        // dropdown has an adapter.
        parentLayout.setVisibility(View.GONE);
        loadingView.showLoading();

        createRepository()
                .formReport(reportType, reportValue)
                .execute(new ApiRepository.ApiCallback() {
                    @Override public void onSuccess(JsonElement body) {
                        loadingView.showContent();
                        parentLayout.setVisibility(View.VISIBLE);

                        // The body must be an object holding a "subjectList" array whose entries
                        // carry "title" and "shortDesc" strings, or these getAs calls throw inside
                        // the callback.
                        JsonArray subjectList = body.getAsJsonObject().getAsJsonArray("subjectList");
                        ItemListAdapter adapter = new ItemListAdapter(getAttachedContext());
                        for (int i = 0; i < subjectList.size(); i++)
                            adapter.addTitledItem(subjectList.get(i).getAsJsonObject().get("title").getAsString(), i);
                        subjectView.setAdapter(adapter);

                        // Picking the row at position 2, for example, copies
                        // subjectList[2].shortDesc into the read-only field and stores that
                        // entry's title as "subject" and the field text as "shortDesc".
                        subjectView.setOnItemClickListener((parent, item, position, id) -> {
                            JsonObject object = subjectList.get(position).getAsJsonObject();
                            shortDescView.setText(object.get("shortDesc").getAsString());

                            setStringArgument("subject", object.get("title").getAsString());
                            setStringArgument("shortDesc", shortDescView.getText().toString());
                        });

                        // Each successful load adds another watcher, but all of them write the
                        // same text under "desc", so extra ones only repeat the write.
                        descView.addTextChangedListener(new TextWatcher() {
                            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

                            @Override
                            public void afterTextChanged(Editable editable) {
                                setStringArgument("desc", editable.toString());
                            }
                        });

                        // Type and value are stored as strings only after the subjects load;
                        // reportType 1, for example, is stored as "1".
                        setStringArgument("k", Integer.toString(reportType));
                        setStringArgument("v", reportValue);
                    }

                    @Override public void onError(Throwable throwable) {
                        loadingView.showError();
                    }

                });
    }

    private void submitReport() {
        // The progress dialog blocks input while the request runs, and both callbacks dismiss it.
        progressDialog.show();

        createRepository()
                .addReport(getState())
                .execute(new ApiRepository.ApiCallback() {
                    @Override public void onSuccess(JsonElement body) {
                        progressDialog.dismiss();
                        // On success the form is left first and the confirmation toast is shown
                        // afterwards.
                        pressBack();

                        Toast.makeText(getAttachedContext(), "گزارش شما ثبت شد.", Toast.LENGTH_SHORT).show();
                    }

                    @Override public void onError(Throwable throwable) {
                        progressDialog.dismiss();

                        Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                    }

                });
    }

}
