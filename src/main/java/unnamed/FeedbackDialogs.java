/*
 * Builds the app's rating and feedback dialogs and a timed resume popup, and turns what the user
 * enters into feedback emails sent through TimeFormatter.sendEmail. The rating dialogs chain into
 * each other: "not really" opens a send-feedback prompt, which opens the free-text feedback form.
 * Each feedback dialog keeps its submit control disabled until the input is usable, driven by text
 * watchers or radio-group listeners. Callers can hook the editable-feedback dialog through
 * DialogCallbacks, whose params map is filled just before the positive listener runs. Structured
 * forms join "key:value" lines into the email body with the fixed subject "XCast".
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.R;

import java.util.HashMap;
import java.util.Map;

public class FeedbackDialogs {
    /**
     * Supplies extra page text for the feedback email; a null result means no page information is
     * sent.
     */
    public interface PageProvider {
        String getPageInfo();
    }

    /**
     * Subclasses override only the hooks they need; every default returns null, which the dialogs
     * read as "no listener".
     */
    public static abstract class DialogCallbacks {
        /**
         * Filled by showEditableFeedback with "report" and "subject" just before the positive
         * listener is called, so the listener can read them from here.
         */
        protected Map<String, Object> params = new HashMap<>();

        public View.OnClickListener getPositiveListener() {
            return null;
        }

        public View.OnClickListener getNegativeListener() {
            return null;
        }

        public DialogInterface.OnCancelListener getCancelListener() {
            return null;
        }

        public DialogInterface.OnDismissListener getDismissListener() {
            return null;
        }

        public void put(String key, Object value) {
            params.put(key, value);
        }

    }

    /**
     * Inflates with no parent and returns null if inflation fails on both tries, so callers must
     * check the result.
     */
    public static View inflateView(Context context, int resId) {
        View view = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(resId, null);
        } catch (Exception e) {
            e.printStackTrace();
            // retry once
            try {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(resId, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return view;
    }

    /**
     * Logs the show event, then offers two paths: "yes" opens the store listing through
     * MarketOpener, and "not really" opens the send-feedback prompt. Returns the shown dialog so
     * the caller can dismiss it.
     */
    public static Dialog showRateDialog(final Activity activity, int style) {
        Analytics.logEvent("RateDialog", "Show");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.rate_enjoy_use, activity.getString(com.fentalix.sdk.R.string.app_name)))
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.logEvent("RateDialog", "Enjoy");
                        MarketOpener.openMarket(activity);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.rate_not_really, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.logEvent("RateDialog", "NotReally");
                        // The prompt is shown before this dialog is dismissed, so both are briefly
                        // on screen.
                        showFeedbackPrompt(activity);
                        dialog.dismiss();
                    }
                });
        return builder.show();
    }

    /**
     * A single-step rating dialog: "rate" opens the rating page through RatingNavigator and
     * "cancel" only logs and dismisses. Every choice is logged under "RateDialog/Simple".
     */
    public static Dialog showSimpleRateDialog(final Activity activity) {
        Analytics.logEvent("RateDialog/Simple", "Show");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.rate_desc))
                .setPositiveButton(R.string.lib_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.logEvent("RateDialog/Simple", "Rate");
                        RatingNavigator.openRating(activity);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.logEvent("RateDialog/Simple", "No");
                        dialog.dismiss();
                    }
                });
        return builder.show();
    }

    /**
     * Asks whether to send feedback; accepting opens the free-text form, and rejecting just closes
     * the prompt.
     */
    public static void showFeedbackPrompt(final Activity activity) {
        AlertDialog.Builder sendFeedbackDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.rate_feedback_message)
                .setPositiveButton(R.string.send_feedback, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null page makes showPageFeedbackDialog pass no provider, so the email
                        // carries no page line.
                        showPageFeedbackDialog(activity, null);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.reject, null);
        sendFeedbackDialog.show();
    }

    /**
     * Shows a free-text feedback dialog from a custom layout with the keyboard raised. On submit,
     * the text goes either to the caller's positive listener through listener.params or straight
     * to email. editableValue is appended to the subject after the text length in parentheses.
     */
    public static void showEditableFeedback(final Activity activity, final String editableValue, final DialogCallbacks listener) {
        View contentView = inflateView(activity, R.layout.show_editable_feedback_dlg);
        // If inflation failed, nothing is shown and no listener is called.
        if (contentView == null) return;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        // A transparent window background lets the layout's own background and shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        final TextView notNowView = (TextView) dialog.findViewById(R.id.not_now_btn);
        final TextView submitView = (TextView) dialog.findViewById(R.id.submit_btn);
        final EditText feedbackEditText = (EditText) dialog.findViewById(R.id.suggest_feedback_et);
        TimeFormatter.applyTypeface(notNowView, activity);
        TimeFormatter.applyTypeface(submitView, activity);
        // The submit button starts disabled and faded (alpha 76 of 255, about 30%) while the field
        // is empty.
        if (submitView != null && feedbackEditText.getText().length() == 0) {
            submitView.setClickable(false);
            submitView.setEnabled(false);
            submitView.setTextColor(Color.argb(76, 29, 233, 182));
        }
        final InputMethodManager mInput = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Clearing these window flags and requesting a visible soft input let the edit field take
        // focus and receive the keyboard as soon as the dialog appears.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        feedbackEditText.requestFocus();
        mInput.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        feedbackEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String feedbackTxt = charSequence.toString();
                if (feedbackTxt == null) return;
                // Any non-empty text enables submit with the theme's button colour; clearing the
                // field disables it again with translucent black (alpha 66).
                if (feedbackTxt.length() > 0) {
                    submitView.setClickable(true);
                    submitView.setEnabled(true);
                    submitView.setTextColor(activity.getResources().getColor(R.color.custom_video_size_dialog_btn_text_color));
                } else {
                    submitView.setClickable(false);
                    submitView.setEnabled(false);
                    submitView.setTextColor(Color.argb(66, 0, 0, 0));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        notNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the dialog closes so it does not stay open over
                // the activity.
                mInput.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
                // The negative listener is optional; without one, "not now" only closes the
                // dialog.
                View.OnClickListener negativeListener = listener == null ? null : listener.getNegativeListener();
                if (negativeListener != null) {
                    dialog.dismiss();
                    negativeListener.onClick(view);
                }
            }
        });
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInput.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
                View.OnClickListener positiveListener = listener == null ? null : listener.getPositiveListener();
                if (positiveListener != null) {
                    // Example: the text "bad audio" with editableValue "v1" gives report "bad
                    // audio" and subject "(9)v1".
                    String feedBackTxt = "" + feedbackEditText.getText().toString();
                    String subject = "(" + feedBackTxt.length() + ")" + editableValue;
                    listener.put("report", feedBackTxt);
                    listener.put("subject", subject);
                    // The positive listener runs after params are set, so it can read both keys.
                    positiveListener.onClick(view);
                } else {
                    // With no positive listener, the feedback is emailed directly with the same
                    // "(length)editableValue" subject and no page info.
                    String feedbackTxt = feedbackEditText.getText().toString();
                    if (feedbackTxt == null) return;
                    TimeFormatter.sendEmail(activity, feedbackTxt, null, "(" + feedbackTxt.length() + ")" + editableValue);
                }
            }
        });

        // These are set after show() but before any button can be pressed; the dismiss listener
        // fires for every close, including both buttons.
        dialog.setOnCancelListener(listener == null ? null : listener.getCancelListener());
        dialog.setOnDismissListener(listener == null ? null : listener.getDismissListener());
    }

    /**
     * Shows a free-text feedback form whose submit emails the text with the standard feedback
     * subject and the provider's page info. The cancel listener is reported on submit, on "not
     * now" and on a back or outside cancel, so callers get one signal for every way the form
     * closes.
     */
    public static void showFeedbackForm(final Activity activity, final PageProvider provider, final DialogInterface.OnCancelListener diagCancelListener) {
        final View layout = inflateView(activity, R.layout.dialog_feedback);
        final EditText feedbackEdit = (EditText) layout.findViewById(R.id.suggest_feedback_et);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout).setPositiveButton(R.string.feedback_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String feedbackText = feedbackEdit.getText().toString();
                // A null provider sends null page info.
                TimeFormatter.sendEmail(activity, feedbackText, provider != null ? provider.getPageInfo() : null, activity.getResources().getString(R.string.feedback_subject));
                dialog.dismiss();
                // onCancel is called even after a successful submit, so callers cannot use it to
                // tell submitting from abandoning.
                if (diagCancelListener != null) {
                    diagCancelListener.onCancel(dialog);
                }
            }
        }).setNegativeButton(R.string.feedback_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (diagCancelListener != null) {
                    diagCancelListener.onCancel(dialog);
                }
            }
        });
        // The dialog must be shown before getButton, because the buttons exist only once the
        // dialog has been created.
        AlertDialog alertDialog = builder.show();
        final Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Submit stays disabled until the first character is typed.
        btn.setEnabled(false);
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String feedbackText = charSequence.toString();
                if (feedbackText.length() > 0) {
                    btn.setEnabled(true);
                } else {
                    btn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Registered only when provided, so a back or outside cancel reaches the same listener as
        // the buttons.
        if (diagCancelListener != null) {
            alertDialog.setOnCancelListener(diagCancelListener);
        }
    }

    /**
     * Shows "current/total" (each value passed through TimeFormatter.format) in a popup 45dp
     * high, as wide as the screen, and 10dp below parent. The popup is stored as the button's tag
     * so clickListener can reach it from the clicked view.
     */
    public static void showResumePopup(final Activity activity, final View parent, final int currentPosition, final int totalDuration, final View.OnClickListener clickListener) {
        final PopupWindow popupWindow = new PopupWindow(activity, null, R.style.popup_window_style);
        final View inflatedView = View.inflate(activity, R.layout.resume_layout, null);

        TextView msgView = ((TextView) inflatedView.findViewById(R.id.msg));
        msgView.setText(activity.getString(R.string.resume_time_style, TimeFormatter.format(currentPosition) + "/" + TimeFormatter.format(totalDuration)));

        View button = inflatedView.findViewById(R.id.button);
        button.setTag(popupWindow);
        button.setOnClickListener(clickListener);

        popupWindow.setContentView(inflatedView);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setHeight(DisplayUtils.dpToPx(activity, 45));
        popupWindow.setWidth(DisplayUtils.screenWidth(activity));
        // Showing is deferred to the parent's message queue and skipped if the activity is
        // finishing or destroyed by then.
        parent.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isDestroyed() || activity.isFinishing()) return;
                popupWindow.showAsDropDown(parent, 0, DisplayUtils.dpToPx(activity, 10));
            }
        });
        // auto-hide the popup after ten seconds
        parent.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same activity check runs before the delayed dismiss, and dismiss is called
                // only while the popup is still showing.
                if (activity.isDestroyed() || activity.isFinishing()) return;
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        }, 10000);
    }

    /**
     * Example: page "player" gives page info "page:player". A null or empty page makes getPageInfo
     * return null, so no provider is passed at all.
     */
    public static void showPageFeedbackDialog(final Activity activity, final String page) {
        PageProvider provider = new PageProvider() {
            @Override
            public String getPageInfo() {
                return !TextUtils.isEmpty(page) ? "page:" + page : null;
            }
        };
        showFeedbackForm(activity, provider.getPageInfo() == null ? null : provider, null);
    }

    /**
     * Asks which cast device is used and, on submit, emails a body that starts with a "page:" line
     * and is followed by a "cast_device:" line. Submit is enabled only while the field has text,
     * and the keyboard is raised once the dialog is on screen.
     */
    public static void showCastFeedbackDialog(final Activity activity, final String page) {
        View feedbackView = View.inflate(activity, R.layout.feedback_dialog, null);
        final EditText feedbackEdit = (EditText) feedbackView.findViewById(R.id.feedback_msg);
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setCustomTitle(buildFeedbackTitle(activity))
                .setView(feedbackView)
                .setPositiveButton(R.string.feedback_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field only closes the dialog; otherwise the email is sent.
                        if (TextUtils.isEmpty(feedbackEdit.getText())) {
                            dialog.dismiss();
                        } else {
                            StringBuffer buffer = new StringBuffer();
                            // Example: page "home" and text "TV" give
                            // "page:home\ncast_device:TV\n".
                            buffer.append("page:").append(page).append("\n");
                            buffer.append("cast_device:").append(feedbackEdit.getText().toString()).append("\n");
                            sendFeedbackEmail(activity, buffer.toString());
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
        // getButton works here because show() was already called in the builder chain.
        final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check runs on the full text after each edit, so clearing the field disables
                // submit again.
                if (TextUtils.isEmpty(s)) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
            }
        });
        // Posted so the keyboard request runs after the edit field is attached to the shown
        // dialog.
        feedbackEdit.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(feedbackEdit, 0);
            }
        });
    }

    /**
     * Builds the custom title view: a bold feedback heading above a lighter, smaller subtitle.
     */
    private static View buildFeedbackTitle(final Activity activity) {
        LinearLayout linear = new LinearLayout(activity);
        linear.setOrientation(LinearLayout.VERTICAL);
        // The 24dp padding is applied on the left, top and right only; the bottom padding is 0.
        int ph = DisplayUtils.dpToPx(activity, 24);
        linear.setPadding(ph, ph, ph, 0);

        TextView feedbackTitle = new TextView(activity);
        feedbackTitle.setText(R.string.feedback);
        feedbackTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        feedbackTitle.setTextColor(Color.BLACK);
        // Both texts are black, with alpha 0.87 here for the heading and 0.54 for the subtitle.
        feedbackTitle.setAlpha(0.87f);
        TextPaint paint = feedbackTitle.getPaint();
        paint.setFakeBoldText(true);
        linear.addView(feedbackTitle);

        TextView feedbackSubTitle = new TextView(activity);
        feedbackSubTitle.setTextColor(Color.BLACK);
        feedbackSubTitle.setAlpha(0.54f);
        feedbackSubTitle.setText(R.string.feedback_subtitle_msg);
        feedbackSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        // The 16dp top margin separates the subtitle from the heading.
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParam.topMargin = DisplayUtils.dpToPx(activity, 16);
        feedbackSubTitle.setLayoutParams(layoutParam);
        linear.addView(feedbackSubTitle);

        return linear;
    }

    /**
     * Every structured form goes through here: the body is the built text, with no page info and
     * the fixed subject "XCast".
     */
    private static void sendFeedbackEmail(final Activity activity, final String condition) {
        TimeFormatter.sendEmail(activity, condition, null, "XCast");
    }

    /**
     * Shows the battery explanation view; "go to settings" opens the permission guide only when
     * the activity is a ControlActivity, and "not now" only closes the dialog.
     */
    public static void showBatteryDialog(final Activity activity) {
        new AlertDialog.Builder(activity, R.style.subtitle_dialog).setView(View.inflate(activity, R.layout.battery_view, null))
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A finishing or destroyed activity makes the click a no-op, and the
                        // dialog is left for the system to tear down.
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        dialogInterface.dismiss();
                        if (activity instanceof ControlActivity) {
                            ((ControlActivity) activity).requestPermissionGuide();
                        }
                    }
                }).setNegativeButton(R.string.feedback_not_now, null).show();
    }

    /**
     * Shows two radio-group questions and emails the chosen answers together with protocolType,
     * page and mediaType. Submit is enabled only once both groups have a checked button.
     */
    public static void showChoiceFeedback(final Activity activity, final String protocolType, final String page, final String mediaType) {
        View view = View.inflate(activity, R.layout.choice_feedback_layout, null);
        final RadioGroup castGroup = (RadioGroup) view.findViewById(R.id.cast_group);
        final RadioGroup deviceGroup = (RadioGroup) view.findViewById(R.id.device_group);
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.subtitle_dialog).setView(view)
                .setPositiveButton(R.string.feedback_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Converts each checked button ID into its position among the group's
                        // children.
                        int castIndex = castGroup.indexOfChild(castGroup.findViewById(castGroup.getCheckedRadioButtonId()));
                        int deviceIndex = deviceGroup.indexOfChild(deviceGroup.findViewById(deviceGroup.getCheckedRadioButtonId()));

                        StringBuffer buffer = new StringBuffer();
                        // Positions are written 1-based. Example: the second button in castGroup
                        // gives "restart_app:2".
                        buffer.append("restart_app:").append(castIndex + 1).append("\n");
                        buffer.append("reboot_device:").append(deviceIndex + 1).append("\n");
                        buffer.append("protocol:").append("" + protocolType).append("\n");
                        buffer.append("page:").append(page).append("\n");
                        buffer.append("media_type:").append(mediaType).append("\n");
                        sendFeedbackEmail(activity, buffer.toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        // While disabled, the button is drawn white at 12% alpha; it switches to the accent colour
        // at full alpha once enabled.
        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(Color.WHITE);
        button.setAlpha(0.12f);
        button.setEnabled(false);
        // One listener serves both groups and always checks both, so the order in which the user
        // answers does not matter.
        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (castGroup.getCheckedRadioButtonId() != -1 && deviceGroup.getCheckedRadioButtonId() != -1) {
                    button.setEnabled(true);
                    button.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                    button.setAlpha(1f);
                } else {
                    button.setEnabled(false);
                    button.setTextColor(Color.WHITE);
                    button.setAlpha(0.12f);
                }
            }
        };
        castGroup.setOnCheckedChangeListener(listener);
        deviceGroup.setOnCheckedChangeListener(listener);
    }

    /**
     * Shows a feedback dialog with an issue radio group and a cast-device text field, and emails
     * page, issue number and device text. Submit needs both a checked issue and non-empty text.
     * Focusing the field highlights its hint in the accent colour.
     */
    public static void showIssueFeedback(final Activity activity, final String page) {
        View feedbackView = View.inflate(activity, R.layout.view_issue, null);
        final RadioGroup issueGroup = (RadioGroup) feedbackView.findViewById(R.id.issue_group);
        final EditText feedbackEdit = (EditText) feedbackView.findViewById(R.id.feedback_msg);
        final TextView castDeviceHint = (TextView) feedbackView.findViewById(R.id.cast_device_hint);
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.feedback)
                .setView(feedbackView)
                .setPositiveButton(R.string.feedback_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("page:").append(page).append("\n");
                        // The issue is the 1-based position of the checked button, from
                        // selectedOptionIndex.
                        buffer.append("issue:").append(selectedOptionIndex(issueGroup)).append("\n");
                        // The device text is trimmed, and this last line has no trailing newline.
                        buffer.append("cast_device:").append(feedbackEdit.getText().toString().trim());
                        sendFeedbackEmail(activity, buffer.toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
        final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);
        // The radio listener and the text watcher each re-check both conditions, so submit tracks
        // whichever input changed last.
        issueGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i != -1 && !TextUtils.isEmpty(feedbackEdit.getText())) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }
        });
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && issueGroup.getCheckedRadioButtonId() != -1) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }
        });
        // The hint colour changes only on gaining focus and is not reset when focus is lost.
        feedbackEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    castDeviceHint.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                }
            }
        });
    }

    /**
     * Returns -1 for a null or empty group; otherwise returns the checked child's position plus
     * one. Example: with the third button checked, the result is 3.
     */
    private static int selectedOptionIndex(RadioGroup issueGroup) {
        if (issueGroup == null || issueGroup.getChildCount() == 0) return -1;
        int index = issueGroup.indexOfChild(issueGroup.findViewById(issueGroup.getCheckedRadioButtonId()));
        return index + 1;
    }
}
