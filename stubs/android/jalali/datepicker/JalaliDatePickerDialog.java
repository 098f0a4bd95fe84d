/*
 * Stand-in for the Jalali date-picker dialog library that PooyeshFormFragment used (named
 * e.d.a.g.g_2 in the first commit; no served package provides it). A DialogFragment that shows the
 * Persian solar calendar a month at a time (or a year wheel), and hands the picked Jalali year,
 * zero-based month and day to its OnDateSetListener when confirmed. Only the members the fragment
 * calls are here; the dates are computed by JalaliCalendar.
 */
package jalali.datepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class JalaliDatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        /** monthOfYear is zero-based: 0 is Farvardin. */
        void onDateSet(JalaliDatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    /** VERSION_1 draws the header on the accent colour; VERSION_2 draws it in the accent colour. */
    public enum Version { VERSION_1, VERSION_2 }

    /** The direction in which the month pages scroll. */
    public enum ScrollOrientation { HORIZONTAL, VERTICAL }

    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    private static final String[] WEEK_DAYS = {"شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"};
    private static final int MIN_YEAR = 1300;
    private static final int MAX_YEAR = 1499;

    private OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    private String title;
    private Typeface font;
    private boolean themeDark;
    private boolean vibrate;
    private boolean dismissOnPause;
    private boolean yearPickerFirst;
    private Version version = Version.VERSION_2;
    private int accentColor = 0xFF009688;
    private ScrollOrientation scrollOrientation = ScrollOrientation.HORIZONTAL;

    private TextView yearText;
    private TextView dateText;
    private NumberPicker yearPicker;
    private RecyclerView monthPages;

    public static JalaliDatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        JalaliDatePickerDialog dialog = new JalaliDatePickerDialog();
        dialog.listener = listener;
        dialog.year = Math.max(MIN_YEAR, Math.min(MAX_YEAR, year));
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFont(Typeface font) {
        this.font = font;
    }

    public void setThemeDark(boolean themeDark) {
        this.themeDark = themeDark;
    }

    /** Haptic feedback when a day or year is picked. */
    public void vibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void dismissOnPause(boolean dismissOnPause) {
        this.dismissOnPause = dismissOnPause;
    }

    public void showYearPickerFirst(boolean yearPickerFirst) {
        this.yearPickerFirst = yearPickerFirst;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setScrollOrientation(ScrollOrientation scrollOrientation) {
        this.scrollOrientation = scrollOrientation;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(16), dp(12), dp(16), dp(12));
        int headerText = version == Version.VERSION_1 ? Color.WHITE : accentColor;
        if (version == Version.VERSION_1)
            header.setBackgroundColor(accentColor);
        if (title != null)
            header.addView(text(context, title, 14, headerText));
        yearText = text(context, "", 16, headerText);
        yearText.setOnClickListener(v -> showYearPicker(true));
        header.addView(yearText);
        dateText = text(context, "", 22, headerText);
        dateText.setTypeface(font, Typeface.BOLD);
        dateText.setOnClickListener(v -> showYearPicker(false));
        header.addView(dateText);
        content.addView(header);

        yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(MIN_YEAR);
        yearPicker.setMaxValue(MAX_YEAR);
        yearPicker.setValue(year);
        yearPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
            select(newValue, month, Math.min(day, JalaliCalendar.monthLength(newValue, month)), picker);
            monthPages.scrollToPosition(pageOf(year, month));
        });
        content.addView(yearPicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));

        monthPages = new RecyclerView(context);
        monthPages.setLayoutManager(new LinearLayoutManager(context,
                scrollOrientation == ScrollOrientation.VERTICAL ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(monthPages);
        monthPages.setAdapter(new MonthAdapter());
        monthPages.scrollToPosition(pageOf(year, month));
        content.addView(monthPages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));

        showYearPicker(yearPickerFirst);
        updateHeader();

        AlertDialog dialog = new AlertDialog.Builder(context, themeDark
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setView(content)
                .setPositiveButton("تایید", (d, which) -> {
                    if (listener != null)
                        listener.onDateSet(this, year, month, day);
                })
                .setNegativeButton("انصراف", null)
                .create();
        dialog.setOnShowListener(d -> {
            for (Button button : new Button[]{dialog.getButton(Dialog.BUTTON_POSITIVE), dialog.getButton(Dialog.BUTTON_NEGATIVE)}) {
                button.setTextColor(accentColor);
                if (font != null)
                    button.setTypeface(font);
            }
        });
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dismissOnPause)
            dismiss();
    }

    private void showYearPicker(boolean show) {
        yearPicker.setVisibility(show ? View.VISIBLE : View.GONE);
        monthPages.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void select(int year, int month, int day, View source) {
        this.year = year;
        this.month = month;
        this.day = day;
        if (vibrate)
            source.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        updateHeader();
        monthPages.getAdapter().notifyDataSetChanged();
    }

    private void updateHeader() {
        int weekDay = JalaliCalendar.dayOfWeek(JalaliCalendar.toEpochDay(year, month, day));
        yearText.setText(digits(String.valueOf(year)));
        dateText.setText(WEEK_DAYS[weekDay] + " " + digits(String.valueOf(day)) + " " + MONTHS[month]);
    }

    private int pageOf(int year, int month) {
        return (year - MIN_YEAR) * 12 + month;
    }

    private TextView text(Context context, String value, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (font != null)
            view.setTypeface(font);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * requireContext().getResources().getDisplayMetrics().density);
    }

    /** Persian digits for the calendar's numbers. */
    private static String digits(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            result.append(c >= '0' && c <= '9' ? (char) ('۰' + (c - '0')) : c);
        }
        return result.toString();
    }

    /** One page per month: its name, the week-day initials and six rows of seven days. */
    private final class MonthAdapter extends RecyclerView.Adapter<MonthAdapter.PageHolder> {

        final class PageHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView[] cells = new TextView[42];

            PageHolder(LinearLayout page) {
                super(page);
                Context context = page.getContext();
                int textColor = themeDark ? Color.WHITE : Color.BLACK;
                name = text(context, "", 16, textColor);
                page.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                LinearLayout initials = new LinearLayout(context);
                for (String weekDay : WEEK_DAYS)
                    initials.addView(text(context, weekDay.substring(0, 1), 12, Color.GRAY),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                page.addView(initials, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                for (int row = 0; row < 6; row++) {
                    LinearLayout week = new LinearLayout(context);
                    for (int column = 0; column < 7; column++) {
                        TextView cell = text(context, "", 14, textColor);
                        cells[row * 7 + column] = cell;
                        week.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                    }
                    page.addView(week, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                }
            }
        }

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout page = new LinearLayout(parent.getContext());
            page.setOrientation(LinearLayout.VERTICAL);
            page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new PageHolder(page);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            int pageYear = MIN_YEAR + position / 12;
            int pageMonth = position % 12;
            holder.name.setText(MONTHS[pageMonth] + " " + digits(String.valueOf(pageYear)));
            int firstColumn = JalaliCalendar.dayOfWeek(JalaliCalendar.toEpochDay(pageYear, pageMonth, 1));
            int length = JalaliCalendar.monthLength(pageYear, pageMonth);
            for (int i = 0; i < holder.cells.length; i++) {
                TextView cell = holder.cells[i];
                int dayOfMonth = i - firstColumn + 1;
                boolean inMonth = dayOfMonth >= 1 && dayOfMonth <= length;
                boolean selected = inMonth && pageYear == year && pageMonth == month && dayOfMonth == day;
                cell.setText(inMonth ? digits(String.valueOf(dayOfMonth)) : "");
                cell.setTextColor(selected ? Color.WHITE : themeDark ? Color.WHITE : Color.BLACK);
                if (selected) {
                    GradientDrawable circle = new GradientDrawable();
                    circle.setShape(GradientDrawable.OVAL);
                    circle.setColor(accentColor);
                    cell.setBackground(circle);
                } else {
                    cell.setBackground(null);
                }
                cell.setOnClickListener(inMonth ? v -> select(pageYear, pageMonth, dayOfMonth, v) : null);
            }
        }

        @Override
        public int getItemCount() {
            return (MAX_YEAR - MIN_YEAR + 1) * 12;
        }
    }
}
