/*
 * Builds a scrollable form of Material outlined text fields from a list of FormField records,
 * where each record picks either a plain edit text or an auto-complete dropdown. Callers fill the
 * list with createForm/addForm or setFormList, and rebuildForms turns each record into a
 * TextInputLayout inside the single vertical LinearLayout held as child 0. Each field's typed text
 * and chosen dropdown position are written back into its FormField, so callers read input from the
 * records, not the views. attachDelayed rebuilds the form once and adds this view to a parent a
 * second later, then notifies an optional listener.
 */
package co.telvoria.daftarche.ui.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import app.ui.adapter.ItemListAdapter;
import app.ui.base.BaseFragment;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.activity.MainActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Scrollable form that builds a {@link TextInputLayout} for each {@link FormField} in its list.
 */
@SuppressLint("ViewConstructor")
public class FormView extends NestedScrollView {

    /**
     * Marks int parameters that take MODE_EDIT_TEXT or MODE_AUTO_COMPLETE; with SOURCE retention
     * it is dropped at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FormModeDef {
    }

    /**
     * Each id is taken from App.newViewId() once, when this nested class is first loaded, so the
     * values stay fixed for the life of the process.
     */
    public static final class FieldIds {
        public static final int PHONE_ID = App.newViewId();
        public static final int CODE_ID = App.newViewId();
        public static final int NAME_ID = App.newViewId();
        public static final int EMAIL_ID = App.newViewId();
    }

    /**
     * Form view mode which is used to differentiate between {@link TextInputEditText} and {@link AutoCompleteTextView} field.
     */
    public static final int MODE_EDIT_TEXT = 0;
    /**
     * Any other mode value makes createFormLayout add no input view, leaving the layout empty.
     */
    public static final int MODE_AUTO_COMPLETE = 1;
    /**
     * activity references
     */
    private final MainActivity activity;
    /**
     * whether the view has already been scheduled for attaching
     */
    private boolean attached;
    /**
     * List of fields in form view.
     */
    private final List<FormField> forms = new ArrayList<>();

    /**
     * Structure class to hold form view data.
     * <p>
     * This class is used for operation on form in form view.
     */
    public static class FormField {

        /**
         * Compared against MODE_EDIT_TEXT and MODE_AUTO_COMPLETE in createFormLayout to choose the
         * input view.
         */
        private int mode;
        /**
         * Becomes the TextInputLayout's view id, which findLayoutById and getAdapterById rely on
         * to reach the field's views.
         */
        private @IdRes
        int id;
        private Object tag;
        private String hint;
        private String helper;
        private String error;
        private boolean editable;
        /**
         * Applied before the IME options are chosen, so the IME choice follows this type even when
         * the field is not editable.
         */
        private int inputType;
        /**
         * Zero or less turns the character counter off; a positive value enables it with this
         * limit.
         */
        private int maxLength;
        /**
         * Exactly 1 forces single-line input; any positive value caps the visible lines; zero
         * leaves the view's default.
         */
        private int maxLine;
        /**
         * Given in dp and converted with App.dpToPx when the input view is built.
         */
        private int minHeight;

        /**
         * Overwritten with the whole current text on every change by the input view's TextWatcher;
         * a rebuilt view starts empty and does not read this value back.
         */
        public String text = "";
        /**
         * Written only by the auto-complete item click listener, so it stays 0 for plain edit text
         * fields.
         */
        public int selectedPosition = 0;

        public static int getId(FormField field) {
            return field.id;
        }

        /**
         * Each setter stores the value and returns it unchanged.
         */
        public static int setId(FormField field, int id) {
            field.id = id;
            return id;
        }

        public static Object getTag(FormField field) {
            return field.tag;
        }

        public static int getMinHeight(FormField field) {
            return field.minHeight;
        }

        public static int setMinHeight(FormField field, int minHeight) {
            field.minHeight = minHeight;
            return minHeight;
        }

        public static Object setTag(FormField field, Object tag) {
            field.tag = tag;
            return tag;
        }

        public static String getHint(FormField field) {
            return field.hint;
        }

        public static String setHint(FormField field, String hint) {
            field.hint = hint;
            return hint;
        }

        public static int getMaxLength(FormField field) {
            return field.maxLength;
        }

        public static int setMaxLength(FormField field, int maxLength) {
            field.maxLength = maxLength;
            return maxLength;
        }

        public static String getError(FormField field) {
            return field.error;
        }

        public static String setError(FormField field, String error) {
            field.error = error;
            return error;
        }

        public static String getHelper(FormField field) {
            return field.helper;
        }

        public static String setHelper(FormField field, String helper) {
            field.helper = helper;
            return helper;
        }

        public static int getMode(FormField field) {
            return field.mode;
        }

        public static int setMode(FormField field, int mode) {
            field.mode = mode;
            return mode;
        }

        public static int getInputType(FormField field) {
            return field.inputType;
        }

        public static int setInputType(FormField field, int inputType) {
            field.inputType = inputType;
            return inputType;
        }

        public static int getMaxLine(FormField field) {
            return field.maxLine;
        }

        public static int setMaxLine(FormField field, int maxLine) {
            field.maxLine = maxLine;
            return maxLine;
        }

        public static boolean isEditable(FormField field) {
            return field.editable;
        }

        public static boolean setEditable(FormField field, boolean editable) {
            field.editable = editable;
            return editable;
        }

        /**
         * empty constructor
         */
        private FormField() {
        }
    }

    /**
     * custom view constructor param.
     *
     * @param fragment the fragment hosting this view.
     */
    public FormView(@NonNull final BaseFragment fragment) {
        super(fragment.getContext());
        this.activity = fragment.getMainActivity();
        setupLayout();
    }

    /**
     * Creates a {@link FormField} with the given configuration.
     * <p>
     * Id are set manually according to {@link FieldIds} class.
     *
     * @param mode form mode as one of {@link FormModeDef}
     * @param id unique identification of {@link FormField} which is added to {@link FormView}
     * @param tag tag of form
     * @param hint hint text in layout
     * @param helper text in layout
     * @param error error text in layout
     * @param editable state as true or false
     * @param inputType as inputTypes in {@link android.text.InputType}
     * @param maxLength counter limit, counter is shown when greater than 0
     * @param maxLine set max available line in visible screen
     * @param minHeigh set measurement Height in dp form layout
     * @return {@link FormField}
     */
    public FormField createForm(@FormModeDef int mode, int id, Object tag, String hint, String helper,
                                String error, boolean editable, int inputType, int maxLength, int maxLine,
                                int minHeigh) {
        // The constructor is private, so records come from here or from newForm.
        FormField field = new FormField();
        {//config form field
            FormField.setMode(field, mode);
            FormField.setId(field, id);
            FormField.setTag(field, tag);
            FormField.setHint(field, hint);
            FormField.setHelper(field, helper);
            FormField.setError(field, error);
            FormField.setEditable(field, editable);
            FormField.setInputType(field, inputType);
            FormField.setMaxLength(field, maxLength);
            FormField.setMaxLine(field, maxLine);
            FormField.setMinHeight(field, minHeigh);
        }
        return field;
    }

    /**
     * add new form to form list
     *
     * @param form as form to add
     */
    public void addForm(FormField form) {
        // Only appends to the list; the new field appears on screen after the next rebuildForms.
        forms.add(form);
    }

    /**
     * Build all form from forms list
     */
    public void rebuildForms() {
        //remove all forms
        getLayout().removeAllViews();
        // Every layout is rebuilt from scratch, so views made by an earlier build, with their
        // listeners, are dropped along with any typed text.
        for (int i = 0; i < forms.size(); i++) {
            FormField field = forms.get(i);
            getLayout().addView(createFormLayout(field));
        }
    }

    /**
     * Add a phone Form to formView with 2 field
     *
     * @param viewGroup view to attach {@link FormView}
     * @param listener call back listener
     */
    public void addPhoneForm(ViewGroup viewGroup, @Nullable OnAttachListener listener) {
        {//add fields to formView
            // Appended after any fields already in the list, so calling this twice adds the code
            // and phone fields twice.
            addForm(createForm(MODE_EDIT_TEXT, FormView.FieldIds.CODE_ID, null,
                    "کد معرف (اختیاری)", null, null, true, InputType.TYPE_CLASS_NUMBER,
                    0, 1, 0));
            addForm(createForm(MODE_EDIT_TEXT, FormView.FieldIds.PHONE_ID, null,
                    getResources().getString(R.string.phoneNumber), null, null, true, InputType.TYPE_CLASS_PHONE,
                    0, 1, 0));

        }
        //add all forms to view
        attachDelayed(viewGroup, listener);
    }

    /**
     * Add name, email and a read-only phone form to formView.
     *
     * @param viewGroup view to attach {@link FormView}
     * @param listener call back listener
     */
    public void addRegistrationForms(ViewGroup viewGroup, @Nullable OnAttachListener listener) {
        {//add fields to formView
            addForm(createForm(MODE_EDIT_TEXT, FormView.FieldIds.NAME_ID, null,
                    getResources().getString(R.string.nameAndFamily),
                    getResources().getString(R.string.helper_userSettingName), null, true, InputType.TYPE_CLASS_TEXT,
                    0, 1, 0));
            addForm(createForm(MODE_EDIT_TEXT, FormView.FieldIds.EMAIL_ID, null,
                    getResources().getString(R.string.email), "اختیاری", null, true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                    0, 1, 0));
            // Built with editable false, so this phone field is shown but takes no input.
            addForm(createForm(MODE_EDIT_TEXT, FieldIds.PHONE_ID, null,
                    getResources().getString(R.string.phoneNumber), null, null, false, InputType.TYPE_CLASS_PHONE,
                    0, 1, 0));

        }
        //add all forms to view
        attachDelayed(viewGroup, listener);
    }

    public FormField newForm() {
        return new FormField();
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach this form; call
     * rebuildForms to show the new fields.
     */
    public void setFormList(List<FormField> formList) {
        forms.clear();
        forms.addAll(formList);
    }

    /**
     * Applies to the inner LinearLayout, so it positions the field layouts, not this scroll view.
     */
    public void setGravity(int gravity) {
        getLayout().setGravity(gravity);
    }

    private TextInputEditText createEditText(@NonNull final FormField form) {
        TextInputEditText editText = new TextInputEditText(getContext());
        // Added under a TextInputLayout, which places edit text children into its own input frame.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(App.dpToPx(0), App.dpToPx(0), App.dpToPx(0), App.dpToPx(0));
        editText.setLayoutParams(layoutParams);
        editText.setBackground(null);
        editText.setHintTextColor(getResources().getColor(R.color.gray));
        editText.setInputType(FormField.getInputType(form));

        {//set ImeOptions of multi line/single line
            // This is an exact match, so a type that combines this flag with a class (for example
            // TYPE_CLASS_TEXT plus the multi-line flag) goes to the last branch and gets
            // IME_ACTION_DONE.
            if (editText.getInputType() == InputType.TYPE_TEXT_FLAG_MULTI_LINE) {
                editText.setGravity(Gravity.TOP);
                editText.setImeOptions(EditorInfo.IME_ACTION_GO);
                editText.setSingleLine(false);
            } else if (editText.getInputType() == InputType.TYPE_CLASS_DATETIME
                    || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_URI) {
                editText.setOnFocusChangeListener((v, hasFocus) -> {
                });
            } else {
                // For example, TYPE_CLASS_NUMBER or an email type lands here and the keyboard
                // shows a Done action.
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

        }
        {//if MAX_LINE set to 1 set {@link editText} to single line to disable new line
            // setSingleLine(true) stops the Enter key from inserting new lines; it runs after the
            // IME block and can override the multi-line setup made there.
            if (FormField.getMaxLine(form) == 1) {
                editText.setSingleLine(true);
            }
            //limit lines when a maximum is given
            if (FormField.getMaxLine(form) > 0) {
                editText.setMaxLines(FormField.getMaxLine(form));
            }
        }

        //decide if edit text should be enable or disable
        if (FormField.isEditable(form)) {
            editText.setFocusableInTouchMode(true);
        } else {
            // Done after the IME block, so the IME options were chosen from the field's configured
            // type before TYPE_NULL stops keyboard input.
            editText.setFocusable(false);
            editText.setInputType(InputType.TYPE_NULL);
        }
        editText.setPadding(App.dpToPx(16), App.dpToPx(13), App.dpToPx(16), App.dpToPx(13));
        editText.setTextColor(getResources().getColor(R.color.black));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        editText.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
        // Both the TextView and the View minimum heights get the same pixel value; a minHeight of
        // 0 dp adds no minimum.
        editText.setMinHeight(App.dpToPx(FormField.getMinHeight(form)));
        editText.setMinimumHeight(App.dpToPx(FormField.getMinHeight(form)));
        // Runs after the IME block above, so an edit text that block left without an action gets
        // IME_ACTION_GO; the action it chose stays.
        if (editText.getImeOptions() == EditorInfo.IME_NULL) editText.setImeOptions(EditorInfo.IME_ACTION_GO);

        {//edit text listener to {@link form}
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Keeps form.text equal to the full current text after every edit, which is
                    // how callers read what was typed.
                    form.text = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
            });
        }
        return editText;
    }

    private AutoCompleteView createAutoCompleteView(@NonNull final FormField form) {
        AutoCompleteView autoCompleteTextView = new AutoCompleteView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(App.dpToPx(0), App.dpToPx(0), App.dpToPx(0), App.dpToPx(0));
        autoCompleteTextView.setLayoutParams(layoutParams);
        autoCompleteTextView.setBackground(null);
        autoCompleteTextView.setHintTextColor(getResources().getColor(R.color.gray));
        autoCompleteTextView.setInputType(FormField.getInputType(form));

        {//set ImeOptions of multi line/single line
            // Same exact match as in createEditText; multi-line input here gets
            // IME_FLAG_NO_ENTER_ACTION, so the Enter key inserts a new line.
            if (autoCompleteTextView.getInputType() == InputType.TYPE_TEXT_FLAG_MULTI_LINE) {
                autoCompleteTextView.setGravity(Gravity.TOP);
                autoCompleteTextView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                autoCompleteTextView.setSingleLine(false);
            } else if (autoCompleteTextView.getInputType() != InputType.TYPE_CLASS_DATETIME) {
                autoCompleteTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

        }
        {//if MAX_LINE set to 1 set {@link editText} to single line to disable new line
            if (FormField.getMaxLine(form) == 1) {
                autoCompleteTextView.setSingleLine(true);
            }
            //limit lines when a maximum is given
            if (FormField.getMaxLine(form) > 0) {
                autoCompleteTextView.setMaxLines(FormField.getMaxLine(form));
            }
        }

        //decide if edit text should be enable or disable
        if (FormField.isEditable(form)) {
            // Both focus flags are set true here, while createEditText only sets focusable in
            // touch mode.
            autoCompleteTextView.setFocusableInTouchMode(true);
            autoCompleteTextView.setFocusable(true);
        } else {
            autoCompleteTextView.setFocusable(false);
            autoCompleteTextView.setInputType(InputType.TYPE_NULL);
        }
        autoCompleteTextView.setPadding(App.dpToPx(16), App.dpToPx(13), App.dpToPx(16), App.dpToPx(13));
        autoCompleteTextView.setTextColor(getResources().getColor(R.color.black));
        autoCompleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        autoCompleteTextView.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
        autoCompleteTextView.setMinHeight(App.dpToPx(FormField.getMinHeight(form)));
        autoCompleteTextView.setMinimumHeight(App.dpToPx(FormField.getMinHeight(form)));
        final float vOffset = 4;
        autoCompleteTextView.setDropDownVerticalOffset(App.dpToPx(vOffset));
        final float heightDivider = 1.5f; //divide screen height by given value to set drop down Height
        // The dropdown takes two thirds of the screen height; for example a 1920 px screen gives a
        // 1280 px dropdown.
        autoCompleteTextView.setDropDownHeight((int) (App.getScreenHeight() / heightDivider));
        // Each auto-complete field gets its own empty adapter; callers fill it through
        // getAdapterById.
        autoCompleteTextView.setAdapter(new ItemListAdapter(getContext()));

        //drop down style
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            autoCompleteTextView.setElevation(0);
            autoCompleteTextView.setStateListAnimator(null);
        }
        // Posted to the main handler so the dropdown background is set after the current message
        // finishes, not while the view is being built.
        App.getMainHandler().post(() -> setDropDownBackground(autoCompleteTextView));
        {//edit text listener to {@link form}
            autoCompleteTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    form.text = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
            });
            autoCompleteTextView.setOnItemClickListener((adapterView, view, i, l) -> {
                adapterView.getItemAtPosition(i);
                // Records the tapped row index so callers can read the choice from the FormField.
                form.selectedPosition = i;
            });
        }

        return autoCompleteTextView;
    }

    private void setDropDownBackground(@NonNull final AutoCompleteView autoCompleteView) {
        autoCompleteView.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.autocomplete_dropdown));
    }

    /**
     * Builds one outlined TextInputLayout per record, styles its box, counter, error, helper and
     * hint from the record, then adds the input view that the mode selects.
     */
    private TextInputLayout createFormLayout(@NonNull final FormField form) {
        TextInputLayout textInputLayout = new TextInputLayout(getContext());
        {//text input layout
            LinearLayout.LayoutParams layoutParams;
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(App.dpToPx(16), App.dpToPx(16), App.dpToPx(16), App.dpToPx(0));

            // Sharing the record's id makes findLayoutById(id) return this layout, and
            // getAdapterById depends on that link.
            textInputLayout.setId(FormField.getId(form));
            textInputLayout.setTag(FormField.getTag(form));
            textInputLayout.setLayoutParams(layoutParams);
            textInputLayout.setHint(FormField.getHint(form));
        }
        {//text input layout universal config
            final float boxRadius = 6f;
            textInputLayout.setBoxCornerRadii(App.dpToPx(boxRadius), App.dpToPx(boxRadius), App.dpToPx(boxRadius), App.dpToPx(boxRadius));
            textInputLayout.setBoxBackgroundColor(Color.TRANSPARENT);
            textInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
            textInputLayout.setBoxStrokeColorStateList(App.createFocusedColorStateList(getResources().getColor(R.color.purple_500),
                    getResources().getColor(R.color.gray)));
            final int boxStrokeWidth = 1;
            // This width is a raw 1 px, while the focused width below is converted from 2 dp.
            textInputLayout.setBoxStrokeWidth(boxStrokeWidth);
            textInputLayout.setBoxStrokeWidthFocused(App.dpToPx(2));
            // Example: maxLength 0 disables the counter; maxLength 20 shows a counter limited to
            // 20.
            textInputLayout.setCounterEnabled(FormField.getMaxLength(form) > 0);
            textInputLayout.setCounterMaxLength(FormField.getMaxLength(form));
            textInputLayout.setCounterOverflowTextAppearance(R.style.CounterTextAppearance);
            textInputLayout.setCounterOverflowTextColor(App.createColorStateList(getResources().getColor(R.color.red)));
            textInputLayout.setCounterTextAppearance(R.style.CounterTextAppearance);
            textInputLayout.setCounterTextColor(App.createColorStateList(getResources().getColor(R.color.gray)));
            // The error area and the helper text below are only enabled when their text is
            // non-blank.
            textInputLayout.setErrorEnabled(App.isNonBlankString(FormField.getError(form)));
            textInputLayout.setErrorTextAppearance(R.style.ErrorTextAppearance);
            textInputLayout.setErrorTextColor(App.createColorStateList(getResources().getColor(R.color.red)));
            textInputLayout.setError(FormField.getError(form));
            textInputLayout.setExpandedHintEnabled(true);
            textInputLayout.setHelperTextTextAppearance(R.style.HelperTextTextAppearance);
            textInputLayout.setHelperTextEnabled(App.isNonBlankString(FormField.getHelper(form)));
            textInputLayout.setHelperText(FormField.getHelper(form));
            textInputLayout.setHelperTextColor(App.createColorStateList(getResources().getColor(R.color.gray)));
            textInputLayout.setHintAnimationEnabled(true);
            textInputLayout.setHintEnabled(true);
            textInputLayout.setHintTextAppearance(R.style.HintTextAppearance);
            textInputLayout.setHintTextColor(App.createFocusedColorStateList(getResources().getColor(R.color.purple_500), getResources().getColor(R.color.gray)));
        }

        if (FormField.getMode(form) == MODE_EDIT_TEXT) {
            textInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
            // Index 0 puts the input view first; TextInputLayout moves edit text children into its
            // own frame.
            textInputLayout.addView(createEditText(form), 0);
        } else if (FormField.getMode(form) == MODE_AUTO_COMPLETE) {
            // The dropdown end icon pairs with the auto-complete input view added next.
            textInputLayout.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU);
            textInputLayout.addView(createAutoCompleteView(form), 0);
        }
        return textInputLayout;
    }

    /**
     * Runs from the constructor, when the form list is still empty, so rebuildForms here only sets
     * up an empty layout.
     */
    private void setupLayout() {
        // Fill viewport lets the inner layout stretch to the full scroll view height when the
        // fields are shorter than the screen.
        this.setFillViewport(true);

        setClipToPadding(false);


        //layout as linear layout vertical as base
        final LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The LinearLayout must stay child 0, because getLayout casts getChildAt(0) and every
        // rebuild goes through it.
        this.addView(linearLayout, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

        //update views
        rebuildForms();
    }

    /**
     * Adds this view to the parent; the listener fires right after addView, in the same call.
     */
    private void attachTo(ViewGroup viewGroup, OnAttachListener listener) {
        if (viewGroup instanceof CoordinatorLayout) {
            final CoordinatorLayout.LayoutParams layoutParams =
                    new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The scrolling behavior makes the form sit below and scroll with an AppBarLayout in
            // the coordinator.
            layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            // Inserts before the last two existing children, so those two stay drawn above the
            // form; the coordinator needs at least two children for this index.
            viewGroup.addView(this, viewGroup.getChildCount() - 2, layoutParams);
        } else {
            viewGroup.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        //attached listener
        if (listener != null) {
            listener.onAttached();
        }
    }

    /**
     * listener class to set action for attach to layout
     */
    public interface OnAttachListener {
        void onAttached();
    }

    public boolean isAttached() {
        return attached;
    }

    public LinearLayout getLayout() {
        // Cast is valid because setupLayout adds the LinearLayout as the first and only child.
        return (LinearLayout) getChildAt(0);
    }

    /**
     * attach a formView to view group
     *
     * @param listener to detect when attach done
     */
    public void attachDelayed(ViewGroup viewGroup, @Nullable OnAttachListener listener) {
        // The flag is set now rather than when attachTo runs, so isAttached returns true during
        // the one second delay and a second call does nothing.
        if (!attached) {
            rebuildForms();
            // The attach runs about 1000 ms later on the main thread, after the forms have been
            // rebuilt above.
            App.getMainHandler().postDelayed(() -> attachTo(viewGroup, listener), 1000);
            attached = true;
        }
    }

    /**
     * Recursive method to enable link clicks on the helper text views of a view group.
     *
     * @param viewGrp view to get child from
     */
    public void styleHelperTexts(ViewGroup viewGrp) {
        // Walks the tree depth first and enables link clicks on every view whose id is the
        // Material helper text id.
        for (int i = 0; i < viewGrp.getChildCount(); i++) {
            View view = viewGrp.getChildAt(i);
            if (view instanceof ViewGroup) {
                styleHelperTexts((ViewGroup) view);
            } else {
                if (view.getId() == R.id.textinput_helper_text) {
                    App.enableLinkClicks((TextView) view);
                }
            }
        }
    }

    /**
     * Returns the adapter only when the record exists, is in auto-complete mode, and its layout
     * holds an AutoCompleteView with an ItemListAdapter; any failed check gives null.
     */
    public ItemListAdapter getAdapterById(@IdRes int id) {
        if (findFormById(id) != null)
            if (FormField.getMode(findFormById(id)) == MODE_AUTO_COMPLETE) {
                TextInputLayout textInputLayout = getLayout().findViewById(id);
                if (textInputLayout.getEditText() instanceof AutoCompleteView) {
                    AutoCompleteView autoCompleteTextView = (AutoCompleteView) textInputLayout.getEditText();
                    if (autoCompleteTextView.getAdapter() instanceof ItemListAdapter) {
                        return (ItemListAdapter) autoCompleteTextView.getAdapter();
                    }
                }
            }
        return null;
    }

    public FormField getForm(int index) {
        // ArrayList.get throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
        return forms.get(index);
    }

    public FormField findFormById(@IdRes int id) {
        // Linear scan that returns the first record with the id, so with duplicate ids later
        // records are never found; null when none match.
        for (FormField form :
                forms) {
            if (FormField.getId(form) == id) {
                return form;
            }
        }
        return null;
    }

    public TextInputLayout findLayoutById(@IdRes int id) {
        return getLayout().findViewById(id);
    }

    /**
     * Returns the live internal list, so changes made through it affect this form directly.
     */
    public List<FormField> getFormList() {
        return forms;
    }
}
