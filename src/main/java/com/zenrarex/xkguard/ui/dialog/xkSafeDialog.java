/*
 * Builds a dialog with this app's style from an optional title, top, main and sub text, an image,
 * up to two buttons and one embedded view. Setters on Builder only store values. create() inflates
 * dialog_xksafe and shows each section only when a value was set for it, so every setter has to
 * run before Show(). The embedded view is one instance that each new dialog reuses. For that
 * reason create(), Hide(), Dismiss() and cancel all empty its container, so the view never keeps
 * an old parent. A lone button is sized from the display width.
 */
package com.zenrarex.xkguard.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkMan;

public class xkSafeDialog extends Dialog {

    public xkSafeDialog(Context context) {
        super(context);
    }

    public xkSafeDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Every setter overwrites one field and returns the builder for chaining. The resource-ID
     * overloads resolve their text through the builder's context when they are called, not later
     * in create().
     */
    public static class Builder {
        private final Context context;
        private String titleText;
        private SpannableStringBuilder titleSpan;
        private String topText;
        private SpannableStringBuilder topSpan;
        private String messageText;
        private SpannableStringBuilder messageSpan;
        private String subText;
        private SpannableStringBuilder subSpan;
        private String positiveText;
        private OnClickListener positiveListener;
        private String negativeText;
        private OnClickListener negativeListener;
        /**
         * Resource ID of the image. 0 means the image view is hidden.
         */
        private int imageRes = 0;
        private boolean cancelable = true;
        /**
         * Background drawable resource for the positive button only. 0 keeps the layout's own
         * background.
         */
        private int buttonBackgroundRes = 0;
        /**
         * Color resource ID that create() resolves with getColor. 0 keeps the layout's text color.
         */
        private int buttonTextColor = 0;
        /**
         * Gravity for the main message only. 0 leaves the gravity set in the layout.
         */
        private int messageGravity = 0;
        /**
         * Only Show() sets this field. A dialog returned from a direct create() call is never
         * stored here, so Hide() and Dismiss() cannot reach it.
         */
        private Dialog dialog;
        /**
         * A single view instance that create() places into each new dialog. A view can have only
         * one parent, which is why the container is emptied before the view is reused.
         */
        private View contentView = null;
        /**
         * The container of the latest create() that has a custom view.
         */
        private LinearLayout viewContainer = null;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each call builds a new dialog and replaces the stored one. After two calls, Hide() and
         * Dismiss() act only on the second dialog.
         */
        public void Show() {
            dialog = create();
            dialog.setCancelable(cancelable);
            // The cancel listener is attached only when the dialog is cancelable. It empties the
            // container just as Hide() and Dismiss() do, so a back-key cancel also frees
            // contentView for the next create().
            if (cancelable) {
                dialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (viewContainer != null) {
                            viewContainer.removeAllViews();
                        }
                    }
                });
            }
            dialog.show();
        }

        /**
         * Empties the container even when no dialog was ever shown. Show() never re-shows the
         * hidden dialog; it always creates a fresh one.
         */
        public void Hide() {
            if (viewContainer != null) {
                viewContainer.removeAllViews();
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.hide();
            }
        }

        /**
         * Does nothing when Show() was never called. The container is emptied before the dialog is
         * dismissed, so contentView is detached first.
         */
        public void Dismiss() {
            if (dialog != null) {
                if (viewContainer != null) {
                    viewContainer.removeAllViews();
                }
                dialog.dismiss();
            }
        }

        public Builder SetCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder SetTitleMessage(String title) {
            this.titleText = title;
            return this;
        }

        public Builder SetTitleMessage(SpannableStringBuilder spannable) {
            this.titleSpan = spannable;
            return this;
        }

        /**
         * getText can return styled text, but toString() drops the styling. The result goes into
         * titleText, which create() prefers over any span.
         */
        public Builder SetTitleMessage(int resID) {
            this.titleText = this.context.getText(resID).toString();
            return this;
        }

        public Builder SetTopMessage(String topMessage) {
            this.topText = topMessage;
            return this;
        }

        public Builder SetTopMessage(SpannableStringBuilder spannable) {
            this.topSpan = spannable;
            return this;
        }

        public Builder SetTopMessage(int resID) {
            this.topText = this.context.getText(resID).toString();
            return this;
        }

        public Builder SetMessage(String message) {
            this.messageText = message;
            return this;
        }

        public Builder SetMessage(SpannableStringBuilder spannable) {
            this.messageSpan = spannable;
            return this;
        }

        public Builder SetMessage(int resID) {
            this.messageText = this.context.getText(resID).toString();
            return this;
        }

        public Builder SetSubMessage(String subText) {
            this.subText = subText;
            return this;
        }

        public Builder SetSubMessage(int resID) {
            this.subText = this.context.getText(resID).toString();
            return this;
        }

        public Builder SetSubMessage(SpannableStringBuilder spannable) {
            this.subSpan = spannable;
            return this;
        }

        /**
         * Any button background or text color set by an earlier call stays in place. Only the
         * four-argument overloads and the two style setters change those fields.
         */
        public Builder SetPositiveButton(int resID, OnClickListener listener) {
            this.positiveText = this.context.getText(resID).toString();
            this.positiveListener = listener;
            return this;
        }

        public Builder SetPositiveButton(String title, OnClickListener listener) {
            this.positiveText = title;
            this.positiveListener = listener;
            return this;
        }

        /**
         * backgroundRes is passed to setBackgroundResource, so it must be a resource ID, not an
         * ARGB value. These styles apply to the positive button only.
         */
        public Builder SetPositiveButton(String title, int backgroundRes, int textColor, OnClickListener listener) {
            this.positiveText = title;
            this.positiveListener = listener;
            this.buttonBackgroundRes = backgroundRes;
            this.buttonTextColor = textColor;
            return this;
        }

        public Builder SetPositiveButton(int resID, int backgroundRes, int textColor, OnClickListener listener) {
            this.positiveText = this.context.getText(resID).toString();
            this.positiveListener = listener;
            this.buttonBackgroundRes = backgroundRes;
            this.buttonTextColor = textColor;
            return this;
        }

        /**
         * Shares its field with the four-argument SetPositiveButton overloads. Whichever of them
         * runs last decides the positive button's background.
         */
        public Builder SetBtnBackgroundImg(int resID) {
            this.buttonBackgroundRes = resID;
            return this;
        }

        /**
         * Takes a color resource ID, not an ARGB value, because create() passes it to getColor.
         * Like the background, it styles only the positive button.
         */
        public Builder SetBtnTextColor(int resID) {
            this.buttonTextColor = resID;
            return this;
        }

        /**
         * The negative button has no styling fields, so it always keeps the look defined in the
         * layout.
         */
        public Builder setNegativeButton(int resID, OnClickListener listener) {
            this.negativeText = this.context.getText(resID).toString();
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String title, OnClickListener listener) {
            this.negativeText = title;
            this.negativeListener = listener;
            return this;
        }

        public Builder SetImg(int resID) {
            this.imageRes = resID;
            return this;
        }

        public Builder SetTextViewGravity(int gravity) {
            this.messageGravity = gravity;
            return this;
        }

        /**
         * The view is attached only in create(). With null, create() skips the container step
         * entirely.
         */
        public Builder SetView(View v) {
            this.contentView = v;
            return this;
        }

        public xkSafeDialog create() {
            // Builds a new dialog with the Dialog style on every call. The dialog is returned but
            // not stored in the dialog field.
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final xkSafeDialog dialog = new xkSafeDialog(this.context,
                    R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_xksafe, null);
            dialog.addContentView(layout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            if (contentView != null) {
                // Clears the container of a previous create(), so contentView loses its parent,
                // before contentView goes into this layout's container.
                if (viewContainer != null) {
                    viewContainer.removeAllViews();
                }
                // From here on, Hide(), Dismiss() and cancel clear this newest container.
                // Containers of older dialogs are no longer tracked.
                viewContainer = ((LinearLayout) layout.findViewById(R.id.ll_View));
                viewContainer.setVisibility(View.VISIBLE);
                viewContainer.addView(contentView);
            }

            // set the dialog title
            if (titleText != null) {
                ((TextView) layout.findViewById(R.id.tv_Title))
                        .setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.tv_Title))
                        .setText(titleText);
            } else if (titleSpan != null) {
                ((TextView) layout.findViewById(R.id.tv_Title))
                        .setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.tv_Title))
                        .setText(titleSpan);
            } else {
                ((TextView) layout.findViewById(R.id.tv_Title))
                        .setVisibility(View.GONE);
            }

            // set the dialog top message
            if (topText != null) {
                ((TextView) layout.findViewById(R.id.tv_Topmessage))
                        .setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.tv_Topmessage))
                        .setText(topText);
            } else if (topSpan != null) {
                ((TextView) layout.findViewById(R.id.tv_Topmessage))
                        .setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.tv_Topmessage))
                        .setText(topSpan);
            } else {
                ((TextView) layout.findViewById(R.id.tv_Topmessage))
                        .setVisibility(View.GONE);
            }

            // set the image
            if (imageRes != 0) {
                ((ImageView) layout.findViewById(R.id.iv_img))
                        .setVisibility(View.VISIBLE);
                ((ImageView) layout.findViewById(R.id.iv_img))
                        .setImageResource(imageRes);
            } else {
                ((ImageView) layout.findViewById(R.id.iv_img))
                        .setVisibility(View.GONE);
            }

            // set the dialog message
            if (messageText != null) {
                // messageText wins over messageSpan when both are set, the same order the title,
                // top and sub sections use. Gravity is applied in either branch, but only when it
                // is nonzero.
                TextView tmpv = ((TextView) layout.findViewById(R.id.tv_message));
                tmpv.setVisibility(View.VISIBLE);
                tmpv.setText(messageText);
                if (messageGravity != 0) {
                    tmpv.setGravity(messageGravity);
                }
            } else if (messageSpan != null) {
                TextView tmpv = ((TextView) layout.findViewById(R.id.tv_message));
                tmpv.setVisibility(View.VISIBLE);
                tmpv.setText(messageSpan);
                if (messageGravity != 0) {
                    tmpv.setGravity(messageGravity);
                }
            } else {
                ((TextView) layout.findViewById(R.id.tv_message))
                        .setVisibility(View.GONE);
            }

            // set the dialog submessage
            if (subText != null) {
                TextView tmpv = ((TextView) layout
                        .findViewById(R.id.tv_submessage));
                // OR-ing adds fake bold while keeping the flags the view already has. The sub
                // message therefore renders bold whether it was set as plain text or as a span.
                tmpv.setPaintFlags(tmpv.getPaintFlags()
                        | Paint.FAKE_BOLD_TEXT_FLAG);
                tmpv.setVisibility(View.VISIBLE);
                tmpv.setText(subText);
            } else if (subSpan != null) {
                TextView tmpv = ((TextView) layout
                        .findViewById(R.id.tv_submessage));
                tmpv.setPaintFlags(tmpv.getPaintFlags()
                        | Paint.FAKE_BOLD_TEXT_FLAG);
                tmpv.setVisibility(View.VISIBLE);
                tmpv.setText(subSpan);
            } else {
                ((TextView) layout.findViewById(R.id.tv_submessage))
                        .setVisibility(View.GONE);
            }

            // These flags record which buttons are shown, so the sizing step at the end can treat
            // a lone button differently.
            boolean isOKBtnVisible = false;
            boolean isCancelBtnVisible = false;

            // set the confirm button
            Button btnPositive = ((Button) layout.findViewById(R.id.btn_positive));
            if (this.positiveText != null) {
                isOKBtnVisible = true;
                btnPositive.setText(this.positiveText);
                btnPositive.setVisibility(View.VISIBLE);
                if (buttonBackgroundRes != 0) {
                    btnPositive.setBackgroundResource(buttonBackgroundRes);
                }

                if (buttonTextColor != 0) {
                    // getColor turns the resource ID into an ARGB int. A raw color passed in as
                    // the ID would not be a valid resource.
                    btnPositive.setTextColor(this.context.getResources().getColor(
                            buttonTextColor));
                }

                // The listener receives the dialog and BUTTON_POSITIVE. The click itself dismisses
                // nothing, so the listener must close the dialog if it should go away.
                if (this.positiveListener != null) {
                    btnPositive
                            .setOnClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                } else if (this.positiveListener == null) {
                    // With no listener, a click only dismisses the dialog. It does not empty the
                    // container the way Builder.Dismiss() does.
                    btnPositive
                            .setOnClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                }
            } else {
                ((Button) layout.findViewById(R.id.btn_positive))
                        .setVisibility(View.GONE);
            }

            // set the cancel button
            Button btnNegative = ((Button) layout.findViewById(R.id.btn_negative));
            if (this.negativeText != null) {
                isCancelBtnVisible = true;
                btnNegative.setText(this.negativeText);
                btnNegative.setVisibility(View.VISIBLE);

                // Works the same as the positive button, with BUTTON_NEGATIVE passed as the code.
                if (this.negativeListener != null) {
                    btnNegative
                            .setOnClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                } else if (this.negativeListener == null) {
                    btnNegative
                            .setOnClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                }
            } else {
                ((Button) layout.findViewById(R.id.btn_negative))
                        .setVisibility(View.GONE);
            }

            // When only the positive button is shown, it gets a fixed size with weight 0. Its
            // width is half of the display width minus two dp15 paddings and two dp20 margins. For
            // example, a 1080 px display with dp15 = 45 px and dp20 = 60 px gives (1080 - 90 -
            // 120) / 2 = 435 px. Its height is Dialog_Btn_Height, and layout_terms is hidden.
            if (isOKBtnVisible && !isCancelBtnVisible) {
                int padding = this.context.getResources().getDimensionPixelSize(R.dimen.dp15) * 2;
                int margin = this.context.getResources().getDimensionPixelSize(R.dimen.dp20) * 2;

                // The display is read through xkMan.GetContext() rather than the builder's
                // context. getDefaultDisplay().getWidth() gives the width in pixels.
                WindowManager mWindowManager = ((WindowManager) xkMan.GetContext()
                        .getSystemService(Context.WINDOW_SERVICE));
                int width = mWindowManager.getDefaultDisplay().getWidth();
                int layout_w = (width - padding - margin) / 2;
                int layout_h = this.context.getResources().getDimensionPixelSize(R.dimen.Dialog_Btn_Height);
                layout.findViewById(R.id.layout_terms).setVisibility(View.GONE);
                btnPositive.setLayoutParams(new LinearLayout.LayoutParams(layout_w, layout_h, 0.0f));
            } else if (!isOKBtnVisible && isCancelBtnVisible) {
                // Same sizing as the lone positive case, applied to a lone negative button.
                int padding = this.context.getResources().getDimensionPixelSize(R.dimen.dp15) * 2;
                int margin = this.context.getResources().getDimensionPixelSize(R.dimen.dp20) * 2;

                WindowManager mWindowManager = ((WindowManager) xkMan.GetContext()
                        .getSystemService(Context.WINDOW_SERVICE));
                int width = mWindowManager.getDefaultDisplay().getWidth();
                int layout_w = (width - padding - margin) / 2;
                int layout_h = this.context.getResources().getDimensionPixelSize(R.dimen.Dialog_Btn_Height);
                layout.findViewById(R.id.layout_terms).setVisibility(View.GONE);
                btnNegative.setLayoutParams(new LinearLayout.LayoutParams(layout_w, layout_h, 0.0f));
            } else {
                // With both buttons or neither, layout_terms stays visible and the buttons keep
                // the layout params from the layout.
                layout.findViewById(R.id.layout_terms).setVisibility(View.VISIBLE);
            }

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
