/*
 * Bottom-anchored dialog that shows a RevokePrivacyView and acts on its buttons. Confirm sends a
 * revoke broadcast with a kill flag, closes the dialog and finishes the host task; cancel only
 * closes it. The view's remaining countdown seconds go into the saved instance state and are read
 * back when the view is rebuilt, and the countdown starts on resume.
 */
package com.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * 隐私协议撤销弹窗
 */
public final class RevokePrivacyDialogFragment extends DialogFragment implements RevokePrivacyView.RevokeListener {
    private RevokePrivacyView revokeView;

    @Override
    public final void onConfirm()
    {
        // The extra asks the receiver to end the app; the action name is the only link to whoever
        // handles it.
        final Intent intent = new Intent("cn.norvavio.moffice.ACTION_USER_REVOKE_PRIVACY_AGREEMENT");
        intent.putExtra("kill_app", true);

        // Any failure while sending is swallowed so the dialog still closes and the task still
        // ends.
        try {
            getContext().sendBroadcast(intent);
        } catch (Exception e) {
            // ignore
        }

        dismiss();

        // getActivity returns null once detached; finishAndRemoveTask also removes the task from
        // the recent-tasks list.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finishAndRemoveTask();
        }
    }

    @Override
    public final void onCancel() {
        this.dismiss();
    }


    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        this.revokeView = new RevokePrivacyView(getContext());

        this.revokeView.setListener(this);
        // The click listeners read the view's listener, which is this fragment, so confirm and
        // cancel clicks reach onConfirm and onCancel below.
        this.revokeView.confirmButton.setOnClickListener(new ConfirmClickListener(this.revokeView));
        this.revokeView.cancelButton.setOnClickListener(new CancelClickListener(this.revokeView));

        // Full width, bottom gravity and a transparent window background, so only the card's own
        // rounded drawable shows.
        final Window window = this.getDialog().getWindow();

        if (window != null) {

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Restores the seconds left before onResume starts the countdown from that value.
        if (savedInstanceState != null) {
            this.revokeView.restoreState(savedInstanceState);
        }

        return this.revokeView.getRootView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.revokeView != null) {
            this.revokeView.onResume();
        }
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // revokeView is created in onCreateView, which runs before state is saved; this stores the
        // seconds still left.
        this.revokeView.saveState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Applies the same window setup as onCreateView again once the dialog is started.
        final Window window = this.getDialog().getWindow();

        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
