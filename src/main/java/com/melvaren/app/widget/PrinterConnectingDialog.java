/*
 * Shows a dialog that cannot be cancelled, with a pulsing animation while a printer connection is
 * in progress, then switches to a connected state and closes itself. onCreateDialog inflates the
 * layout and keeps references to the icons and the status text. onActivityCreated then starts the
 * scaling animation on the two frame images, and a caller ends it through showConnectedResult. The
 * CircleAnimator in printerConnector is shared by these steps, and onDismiss stops it however the
 * dialog closes.
 */
package com.melvaren.app.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.helper.CircleAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机连接提示对话框
 */
public class PrinterConnectingDialog extends DialogFragment {

    private ImageView connectedView;
    private ImageView connectingView;
    private ImageView closeView;
    private ImageView frameOneView;
    private ImageView frameTwoView;

    private TextView statusView;

    private Context context;
    private LayoutInflater inflater;
    private CircleAnimator printerConnector;

    /**
     * The framework calls this one when it recreates the dialog with its activity.
     */
    public PrinterConnectingDialog(){
    }

    /**
     * onCreateDialog takes the context and inflater again from getActivity(), so a dialog shown
     * again after its activity was recreated does not use the old activity.
     */
    public PrinterConnectingDialog(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    /**
     * Called from onActivityCreated, which comes after onCreateDialog, so all the view fields are
     * already set. Each call creates a new CircleAnimator over the two frame views, which scales
     * them from 1 to 1.7 with the timing set below.
     */
    private void startConnecting() {

        List<View> targetList = new ArrayList<>();
        targetList.add(frameOneView);
        targetList.add(frameTwoView);

        printerConnector = new CircleAnimator(targetList);
        connectingView.setVisibility(View.VISIBLE);
        connectedView.setVisibility(View.GONE);
        frameOneView.setVisibility(View.VISIBLE);
        frameTwoView.setVisibility(View.VISIBLE);
        printerConnector.setDuration(1000);
        printerConnector.setStartDelay(100);
        printerConnector.setEndScale(1.7f);
        printerConnector.setStartScale(1f);
        printerConnector.start();
    }

    /**
     * Call this only after startConnecting has run, because it calls stop on printerConnector
     * without a null check. new Handler() binds to the calling thread's Looper, so call it from a
     * thread that has one, normally the main thread. The dismiss is posted 1000 ms later so the
     * finished state stays visible for a second.
     */
    public void showConnectedResult(){

        printerConnector.stop();
        connectingView.setVisibility(View.GONE);
        connectedView.setVisibility(View.VISIBLE);
        frameOneView.setVisibility(View.GONE);
        frameTwoView.setVisibility(View.GONE);
        statusView.setText("连接完成!");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        },1000);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        startConnecting();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(com.melvaren.app.res.main.AppResources.LayoutRes.dialog_connect_printer,null);
        connectingView = (ImageView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.auto_connecting_iv);
        connectedView = (ImageView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.auto_connect_ok_tv);
        frameOneView = (ImageView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.auto_connecting_one_frame_tv);
        frameTwoView = (ImageView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.auto_connecting_two_frame_tv);
        statusView = (TextView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.auto_connect_status_tv);
        closeView = (ImageView)view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.auto_connect_close_iv);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrinterConnectingDialog.this.dismiss();
            }
        });

        // Back presses and outside taps do not close the dialog. Within this class, only the close
        // icon and the delayed dismiss in showConnectedResult close it.
        setCancelable(false);

        return new AlertDialog.Builder(context).setView(view).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // The null check covers a dialog that is dismissed before onActivityCreated has created
        // the animator.
        if(printerConnector != null){
            printerConnector.stop();
        }

        super.onDismiss(dialog);
    }
}
