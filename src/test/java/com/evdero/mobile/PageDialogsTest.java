/*
 * Plays the engine against the app's prompt delegate: each test calls an on…Prompt method on the
 * launched session, takes the newest dialog Robolectric recorded, edits or clicks it, and reads
 * the answer from the returned GeckoResult. press idles the main looper after each click, so any
 * handlers the click posted have run before a result is read.
 */
package com.evdero.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertPrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ButtonPrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt.Choice;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.DateTimePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.TextPrompt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PageDialogsTest {
    private GeckoSession session;
    private PromptDelegate prompts;

    @Before
    public void launch() throws Exception {
        session = Screen.session(Screen.launch().get());
        prompts = session.getPromptDelegate();
    }

    private static AlertDialog shown() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Clicks may post work, and idle(0) runs it, so the result is settled before the test
        // reads it.
        Screen.idle(0);
    }

    /** The view the app put into the dialog (its first child for text and date-time prompts). */
    private static ViewGroup content(AlertDialog dialog) {
        return (ViewGroup) shadowOf(dialog).getView();
    }

    private static Choice item(String label, boolean disabled, boolean selected) {
        return new Choice(label, null, false, disabled, selected);
    }

    @Test
    public void alertConfirmAndTextPromptsAreAnswered() {
        GeckoResult<PromptResponse> alert =
                prompts.onAlertPrompt(session, new AlertPrompt(null, "订单已保存"));
        assertEquals("订单已保存", shadowOf(shown()).getMessage().toString());
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        // An alert is answered by dismissal, so even the OK button gives isConfirmed() false.
        assertFalse(alert.getValue().isConfirmed());

        GeckoResult<PromptResponse> confirm =
                prompts.onButtonPrompt(session, new ButtonPrompt("删除", "确定删除吗？"));
        press(shown(), DialogInterface.BUTTON_NEGATIVE);
        // The stub stores the pressed button as the value, and the negative button is 2.
        assertEquals(2, confirm.getValue().getValue());

        GeckoResult<PromptResponse> text =
                prompts.onTextPrompt(session, new TextPrompt("备注", null, "张三"));
        // The field starts with defaultValue, but the answer is whatever text it holds when OK is
        // pressed.
        EditText input = (EditText) content(shown()).getChildAt(0);
        assertEquals("张三", input.getText().toString());
        input.setText("李四");
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("李四", text.getValue().getValue());
    }

    @Test
    public void multipleChoiceAnswersTheCheckedRows() {
        Choice first = item("甲", false, true);
        Choice second = item("乙", false, false);
        Choice group = new Choice("分组", new Choice[] { second, item("丙", true, false) },
                false, false, false);
        Choice separator = new Choice(null, null, true, false, false);
        // The rows flatten to: 0 甲, 1 separator, 2 header 分组, 3 乙 indented by four spaces, 4 丙.
        GeckoResult<PromptResponse> result = prompts.onChoicePrompt(session, new ChoicePrompt(
                "选择", null, ChoicePrompt.Type.MULTIPLE, new Choice[] { first, separator, group }));
        AlertDialog dialog = shown();
        ListView list = (ListView) content(dialog).getChildAt(0);
        assertEquals("    乙", list.getAdapter().getItem(3));
        boolean[] enabled = new boolean[5];
        for (int i = 0; i < 5; i++) enabled[i] = list.getAdapter().isEnabled(i);
        // The separator, the group header and the disabled 丙 cannot be selected, and 甲 starts
        // checked because it was built selected.
        assertArrayEquals(new boolean[] { true, false, false, true, false }, enabled);
        assertTrue(list.isItemChecked(0));

        list.setItemChecked(3, true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // Choice has no equals, so this checks that the very objects of rows 0 and 3 come back, in
        // row order.
        assertArrayEquals(new Choice[] { first, second }, (Choice[]) result.getValue().getValue());
    }

    @Test
    public void choicePromptUpdatedWhileOpenIsRedrawnAndAnswered() {
        Choice stay = item("原有", false, false);
        Choice added = item("新增", false, false);
        ChoicePrompt prompt = new ChoicePrompt(null, null, ChoicePrompt.Type.SINGLE,
                new Choice[] { stay });
        GeckoResult<PromptResponse> result = prompts.onChoicePrompt(session, prompt);

        // The app set a PromptInstanceDelegate on the prompt when it opened the dialog.
        // onPromptUpdate plays the engine changing the list while the dialog is open, and the
        // dialog is redrawn with both rows.
        prompt.getDelegate().onPromptUpdate(new ChoicePrompt(null, null, ChoicePrompt.Type.SINGLE,
                new Choice[] { stay, added }));
        assertEquals(2, shadowOf(shown()).getItems().length);
        shadowOf(shown()).clickOnItem(1);

        // The answer still completes the result of the first call, with the Choice that only the
        // update added.
        assertArrayEquals(new Choice[] { added }, (Choice[]) result.getValue().getValue());
        // A new prompt replaces one still open, which the page gets back dismissed.
        GeckoResult<PromptResponse> replaced =
                prompts.onAlertPrompt(session, new AlertPrompt(null, "一"));
        prompts.onAlertPrompt(session, new AlertPrompt(null, "二"));
        assertFalse(replaced.getValue().isConfirmed());
    }

    /** Types each value into a new date-time prompt's field and presses OK. */
    private List<String> typeDateTime(int type, String min, String max, String step,
            String... typed) {
        GeckoResult<PromptResponse> result = prompts.onDateTimePrompt(session,
                new DateTimePrompt(null, type, null, min, max, step));
        AlertDialog dialog = shown();
        EditText input = (EditText) content(dialog).getChildAt(0);
        List<String> outcomes = new ArrayList<>();
        for (String value : typed) {
            input.setText(value);
            // A rejected value leaves the result pending, and the field's error text is recorded.
            // Once the result completes it stays complete, which is why each caller types its
            // accepted value last.
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            outcomes.add(result.isComplete() ? "sent " + result.getValue().getValue()
                    : String.valueOf(input.getError()));
        }
        return outcomes;
    }

    @Test
    public void dateTimeValueIsCheckedAgainstTypeRangeAndStep() {
        // 2026-13-01 has no month 13 and fails the format check. 2025-12-31 is a real date one day
        // below min and fails the range check.
        assertEquals(List.of("请按提示填写有效日期或时间", "日期或时间不在允许范围内", "sent 2026-10-30"),
                typeDateTime(DateTimePrompt.Type.DATE, "2026-01-01", "2026-12-31", null,
                        "2026-13-01", "2025-12-31", "2026-10-30"));
        // min 22:00 is after max 02:00, so the range wraps past midnight: 03:00 falls outside it
        // and 23:00 inside.
        assertEquals(List.of("时间不在允许范围内", "sent 23:00"),
                typeDateTime(DateTimePrompt.Type.TIME, "22:00", "02:00", null, "03:00", "23:00"));
        // The step is in seconds, as in HTML: 900 s is 15 minutes counted from 08:00, so 08:10 is
        // off the grid and 08:15 is on it.
        assertEquals(List.of("请按允许的时间间隔填写（900）", "sent 08:15"),
                typeDateTime(DateTimePrompt.Type.TIME, "08:00", null, "900", "08:10", "08:15"));
        // 2025 starts on a Wednesday and is not a leap year, so it has 52 ISO weeks. 2026 starts
        // on a Thursday and has 53.
        assertEquals(List.of("请按提示填写有效日期或时间", "sent 2026-W53"),
                typeDateTime(DateTimePrompt.Type.WEEK, null, null, null, "2025-W53", "2026-W53"));
        // A space between date and time is accepted, and the value is sent with T in its place.
        assertEquals(List.of("sent 2026-10-30T09:30"), typeDateTime(
                DateTimePrompt.Type.DATETIME_LOCAL, null, null, null, "2026-10-30 09:30"));
    }

    @Test
    public void datePickerFillsTheFieldAndClearSendsEmpty() {
        GeckoResult<PromptResponse> result = prompts.onDateTimePrompt(session,
                new DateTimePrompt(null, DateTimePrompt.Type.DATE, "2026-10-30", null, null, null));
        AlertDialog dialog = shown();
        // The third child of the dialog's view opens a date picker preset from the field.
        content(dialog).getChildAt(2).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(30, picker.getDatePicker().getDayOfMonth());
        // DatePicker months count from 0, so month 0 is January, giving 2027-01-05 in the field.
        picker.updateDate(2027, 0, 5);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2027-01-05",
                ((EditText) content(dialog).getChildAt(0)).getText().toString());

        // The neutral button confirms an empty string rather than dismissing, which would give
        // null.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", result.getValue().getValue());
    }
}
