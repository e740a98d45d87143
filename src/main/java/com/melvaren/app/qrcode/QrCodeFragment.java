/*
 * Shows a QR code image for a string kept in the fragment arguments under "extra.qrCode".
 * newInstance stores the string, onCreateView finds the image view, and onActivityCreated sets a
 * default size of half the screen width, renders the stored string through showQrCode and then
 * wires image clicks. showQrCode and onDetach both release the current bitmap through
 * onAmountClick, so qrBitmap holds one bitmap at a time. Clicks on the image reach clickListener
 * when one is set.
 */
package com.melvaren.app.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.resources.common.ColorRes;
import com.melvaren.lib.common.io.QrCodeUtils;
import com.melvaren.lib.common.logging.AnalyticsHub;

/**
 * @描述: 展示二维码的Fragment
 */
public final class QrCodeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = QrCodeFragment.class.getSimpleName();
    private int qrSize = 0;
    private ImageView qrCodeImageView;
    private QrClickListener clickListener;

    public static QrCodeFragment newInstance(String qrCode) {
        Bundle bundle = new Bundle();
        bundle.putString("extra.qrCode", qrCode);

        QrCodeFragment fragment = new QrCodeFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Must run after onCreateView because it uses qrCodeImageView; returns false only when no
     * bitmap is left to show.
     */
    public boolean showQrCode(String qrCode) {
        AnalyticsHub.recordEvent("展示二维码", true);
        boolean result = true;
        // Before layout the measured width is 0, so the half-screen default is kept; once
        // measured, the view width wins, e.g. a 540 px view gives a 540 x 540 code.
        int width = qrCodeImageView.getMeasuredWidth();
        if (width != 0) {
            qrSize = width;
        }
        onAmountClick();
        if (!TextUtils.isEmpty(qrCode)) {
            // Writing the string back into the arguments lets a later onActivityCreated redraw the
            // same code.
            getArguments().putString("extra.qrCode", qrCode);
            try {
                qrBitmap = QrCodeUtils.createQrCode(qrCode, qrSize, qrSize);
            } catch (com.google.zxing.WriterException e) {
                e.printStackTrace();
            }
        } else {
            // An empty string gets a plain white square of the same size instead of an encoded
            // code.
            qrBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
            qrBitmap.eraseColor(Color.WHITE);
        }
        if (qrBitmap != null) {
            qrCodeImageView.setImageBitmap(qrBitmap);
            AnalyticsHub.endTimedEvent("展示二维码", 1000L);
        } else {
            Log.w(TAG, "Could not encode barcode");
            result = false;
        }
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ColorRes.layout.fragment_qr_code_encode, container, false);
        qrCodeImageView = (ImageView) view.findViewById(ColorRes.id.qr_code_iv);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        qrSize = getActivity().getResources().getDisplayMetrics().widthPixels / 2;
        showQrCode(onDateClick());

        onTimeClick();
    }

    private String onDateClick() {
        Bundle arguments = getArguments();
        // Missing arguments or no stored string yield an empty string, which showQrCode turns into
        // a blank white square.
        return arguments == null ? "" : arguments.getString("extra.qrCode", "");
    }

    private Bitmap qrBitmap;
    private void onAmountClick() {
        if (qrBitmap != null) {
            // The view is cleared before recycle so it never draws a recycled bitmap.
            qrCodeImageView.setImageBitmap(null);
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    private void onTimeClick() {
        qrCodeImageView.setOnClickListener(this);
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ColorRes.id.qr_code_iv) {
            if (clickListener != null) {
                clickListener.onClick();
            }
        }
    }

    @Override
    public void onDetach() {
        onAmountClick();
        super.onDetach();
    }

    public interface QrClickListener {
        void onClick();
    }
}
